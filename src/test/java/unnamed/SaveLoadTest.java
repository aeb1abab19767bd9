/*
 * Saves and loads games through the menus of a live phone and compares the game state before and
 * after. A save goes through openSlotList(1) and saveHere, and a load goes through openSlotList(2)
 * or the title's entry 1. The slot with index n is stored in record store "sd2_" + n, and the
 * tests read those files directly to check what was written. Because record files stay in the
 * phone's folder across stop() and start(), a save survives a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/** Saves from the in-game menu (系统 → 保存游戏), loads from the title (entry 1, screen 35) and from the menu (读取游戏). */
public class SaveLoadTest extends OnPhone {
    private static final String GS = "unnamed.GameScreen";
    private static final String SE = "unnamed.ScriptEngine";
    private static final String GC = "unnamed.GameController";
    private static final String CM = "unnamed.CharacterMenu";
    private static final int HERB = 64;

    @Test
    public void saveThenLoadFromTheTitleAfterARestart() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        // Distinct values make it clear that the loaded state came from this save.
        phone.set(GS, "gold", 555);
        ((int[]) phone.get(GS, "itemCounts"))[HERB] = 3;
        phone.hold(Phone.RIGHT, 60);
        phone.waitFrames(3);
        int[] saved = place();
        // A nonzero camera x means a load that reset the camera would fail the final comparison.
        assertNotEquals(0, saved[4]);
        assertNull(phone.records("sd2_2"));
        openSlotList(1);
        // Two steps down select the third slot, index 2, whose store is sd2_2.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        saveHere();
        assertEquals(1, phone.records("sd2_2").length);

        // Same Phone, same record folder: the save must outlive the restart.
        phone.stop();
        phone.start();
        phone.toTitle();
        phone.tap(Phone.RIGHT);
        key(Phone.FIRE, 35);
        String[] slots = (String[]) phone.get(GS, "slotDescs");
        assertEquals("\u4e09: village", slots[2]);
        assertEquals("\u4e00:  \u6ca1\u6709\u5b58\u6863", slots[0]);
        phone.screenshot(new File("target/screens/SaveLoadTest-title-slots.png"));
        // The first slot is empty, so choosing it keeps the load screen open.
        phone.tap(Phone.FIRE);
        phone.waitFrames(5);
        assertEquals(35, phone.getInt(GS, "screenState"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 18 && phone.getInt(SE, "state") == 0, 20000);
        phone.screenshot(new File("target/screens/SaveLoadTest-loaded.png"));
        assertEquals(555, phone.getInt(GS, "gold"));
        assertEquals(3, ((int[]) phone.get(GS, "itemCounts"))[HERB]);
        assertEquals("/1.pak", phone.get(GS, "pakName"));
        assertEquals("/1.s", phone.get(GS, "mapScript"));
        assertEquals(toList(saved), toList(place()));
    }

    @Test
    public void eachSlotKeepsItsPlaceAndLoadsFromTheInGameMenu() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        phone.hold(Phone.UP, 4);
        phone.hold(Phone.RIGHT, 60);
        phone.waitFrames(3);
        int[] saved = place();
        openSlotList(1);
        saveHere();
        // Walking right takes the player onto the next map, whose script is /2.s.
        phone.hold(Phone.RIGHT, 40);
        phone.waitUntil(() -> "/2.s".equals(phone.get(GS, "mapScript")) && phone.getInt(GS, "screenState") == 18
                && phone.getInt(SE, "state") == 0, 20000);
        // Slot one holds 800 gold, so waiting for 800 after the load shows the save was read.
        phone.set(GS, "gold", 1);
        openSlotList(1);
        phone.tap(Phone.DOWN);
        saveHere();
        String[] slots = (String[]) phone.get(GS, "slotDescs");
        assertEquals("\u4e00: village", slots[0]);
        assertEquals("\u4e8c: pass", slots[1]);
        openSlotList(2);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        // The third slot is empty, so choosing it leaves the slot list open.
        phone.tap(Phone.FIRE);
        phone.waitFrames(5);
        assertEquals(51, phone.getInt(CM, "screen"));
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 18 && phone.getInt(SE, "state") == 0
                && phone.getInt(GS, "gold") == 800, 20000);
        assertEquals("/1.s", phone.get(GS, "mapScript"));
        assertEquals(toList(saved), toList(place()));
    }

    /** A save that cannot be built (no scene title) leaves the slot's old save and says it failed. */
    @Test
    public void failedSaveKeepsTheOldOne() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        openSlotList(1);
        saveHere();
        byte[] old = phone.records("sd2_0")[0];
        // Without a scene title the save cannot be built.
        phone.set(GS, "saveTitle", null);
        openSlotList(1);
        phone.tap(Phone.FIRE);
        phone.waitFrames(3);
        phone.tap(Phone.FIRE);
        phone.waitFrames(3);
        Object box = phone.get(GC, "messageBox");
        assertEquals("\u5b58\u6863\u5931\u8d25\uff01", String.join("", (String[]) Phone.field(box, "lines")));
        key(Phone.FIRE, 18);
        // One record with the same bytes means the failed save neither added to nor overwrote the
        // old one.
        assertEquals(1, phone.records("sd2_0").length);
        assertArrayEquals(old, phone.records("sd2_0")[0]);
    }

    /** The sign's script stops the music (a track with no name); loading the save asks for the same track: it plays. */
    @Test
    public void stoppedTrackStartsWhenAskedForAgain() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        Object music = phone.get(GC, "music");
        assertNotNull(Phone.field(music, "player"));
        openSlotList(1);
        saveHere();
        // Walking up reaches the sign, whose script opens screen 10 and stops the music.
        phone.press(Phone.UP);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 10, 10000);
        phone.release(Phone.UP);
        assertNull(Phone.field(music, "player"));
        key(Phone.FIRE, 18);
        phone.waitUntil(() -> phone.getInt(SE, "state") == 0, 5000);
        openSlotList(2);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 18 && phone.getInt(SE, "state") == 0, 20000);
        // Loading asks for the same track the save holds, and it plays even though it was stopped.
        assertEquals("/town.mid", Phone.field(music, "currentTrack"));
        assertNotNull(Phone.field(music, "player"));
    }

    /** Key 7 on the map, 系统, then entry 1 (保存游戏) or 2 (读取游戏): the slot list, screen 51. */
    private void openSlotList(int entry) throws Exception {
        // Key 7 opens the ring, and one step up reaches the system entry.
        key(Phone.SOFT_RIGHT, 7);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(CM, "screen") == 5, 5000);
        for (int i = 0; i < entry; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(CM, "screen") == 51, 5000);
    }

    /** Confirm the slot, answer the question, close the success box: back on the map. */
    private void saveHere() throws Exception {
        // The first FIRE picks the slot and the second answers the question; the screenshots are
        // overwritten on each call.
        phone.tap(Phone.FIRE);
        phone.waitFrames(3);
        phone.screenshot(new File("target/screens/SaveLoadTest-ask.png"));
        phone.tap(Phone.FIRE);
        phone.waitFrames(3);
        phone.screenshot(new File("target/screens/SaveLoadTest-saved.png"));
        key(Phone.FIRE, 18);
    }

    /** Player x, y, facing, on-screen x, camera x, camera y. */
    private int[] place() throws Exception {
        // The order must match between saves and loads, because the arrays are compared whole.
        Object player = phone.get(GC, "player");
        return new int[] {Phone.num(player, "posX"), Phone.num(player, "posY"), Phone.num(player, "direction"), Phone.num(player, "screenX"),
                phone.getInt(GC, "cameraX"), phone.getInt(GC, "cameraY")};
    }

    private void key(int key, int screen) throws Exception {
        phone.tap(key);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == screen, 5000);
    }

    /**
     * Comparing as strings makes a failure show all six values.
     */
    private static String toList(int[] values) {
        return java.util.Arrays.toString(values);
    }

}
