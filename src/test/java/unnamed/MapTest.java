package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** A new game from the title, walking on the start map, the Elder's dialog and choice, a companion and the second map. */
public class MapTest extends OnPhone {
    private static final String SCREEN = "unnamed.GameScreen";
    private static final String SCRIPT = "unnamed.ScriptEngine";
    private static final String GC = "unnamed.GameController";
    private Object canvas;

    @Test
    public void newGameReachesStartMap() throws Exception {
        newGame();
        // the intro's two-line message: each line fits the box it is drawn in
        phone.waitUntil(() -> screen() == 10 && phone.get(SCREEN, "textMenu") != null, 20000);
        phone.waitFrames(2);
        phone.screenshot(new File("target/screens/MapTest-message.png"));
        Object box = phone.get(SCREEN, "textMenu");
        Font font = (Font) phone.get("unnamed.GameText", "font");
        String[] lines = (String[]) phone.get(SCREEN, "textMenuItems");
        assertEquals(2, lines.length);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= Phone.num(box, "cellWidth"));
        }
        toMap();
        assertEquals(30, Phone.num(phone.get(GC, "map"), "cellXCount"));
        assertEquals("/1.s", phone.get(SCREEN, "mapScript"));
        // /1.s puts the player on (4,4) facing down, then its intro walks it one cell down
        assertEquals(4 * 16, Phone.num(player(), "posX"));
        assertEquals(5 * 16, Phone.num(player(), "posY"));
        assertEquals(1, Phone.num(player(), "direction"));
        assertEquals(0, phone.getInt(GC, "cameraX"));
        assertEquals(0, phone.getInt(GC, "cameraY"));
        assertEquals(800, phone.getInt(SCREEN, "gold"));
        phone.screenshot(new File("target/screens/MapTest-start.png"));
    }

    @Test
    public void walkScrollsTheCameraAndWallsStop() throws Exception {
        newGameToMap();
        phone.press(Phone.RIGHT);
        phone.waitUntil(() -> Phone.num(player(), "posX") >= 160, 10000);
        phone.release(Phone.RIGHT);
        int x = Phone.num(player(), "posX");
        phone.waitFrames(4);
        assertEquals(x, Phone.num(player(), "posX"));
        assertEquals(80, Phone.num(player(), "posY"));
        // past the middle the camera follows: the player stays at x 112 on the screen
        assertEquals(112, x + phone.getInt(GC, "cameraX"));
        phone.screenshot(new File("target/screens/MapTest-right.png"));

        phone.press(Phone.LEFT);
        phone.waitUntil(() -> Phone.num(player(), "posX") <= 12, 10000);
        phone.waitFrames(5);
        phone.screenshot(new File("target/screens/MapTest-wall.png"));
        phone.release(Phone.LEFT);
        // the border column is blocked: the 8 px wide body (posX+4) stops at its edge
        assertEquals(12, Phone.num(player(), "posX"));
        assertEquals(0, phone.getInt(GC, "cameraX"));
    }

    @Test
    public void elderDialogAndChoiceGiveGold() throws Exception {
        newGameToMap();
        phone.press(Phone.DOWN);
        phone.waitUntil(() -> screen() == 8, 10000);
        phone.release(Phone.DOWN);
        assertEquals("Elder", phone.get(SCREEN, "dialogTitle"));
        confirmUntil(106);
        phone.screenshot(new File("target/screens/MapTest-choice.png"));
        phone.tap(Phone.FIRE);                          // "Coins"
        phone.waitUntil(() -> screen() == 10, 5000);
        phone.screenshot(new File("target/screens/MapTest-coins.png"));
        assertEquals(900, phone.getInt(SCREEN, "gold"));
        assertEquals("900", variables().get("money"));
        assertEquals("0", variables().get("choice"));
        confirmUntil(18);
        phone.waitUntil(() -> phone.getInt(SCRIPT, "state") == 0, 5000);

        phone.tap(Phone.DOWN);                          // talk again: gift=1 now skips the choice
        phone.waitUntil(() -> screen() == 8, 5000);
        assertEquals("Safe travels.", ((String[]) phone.get(SCREEN, "dialogLines"))[0]);
        confirmUntil(18);
        assertEquals(900, phone.getInt(SCREEN, "gold"));
    }

    @Test
    public void companionJoinsAndFollowsOntoTheSecondMap() throws Exception {
        newGameToMap();
        walkUntil(Phone.RIGHT, () -> Phone.num(player(), "posX") == 13 * 16);
        walkUntil(Phone.DOWN, () -> phone.getInt(SCREEN, "facingNpc") == 4);
        phone.tap(Phone.FIRE);                          // Mei talks on key 5 only
        phone.waitUntil(() -> screen() == 8, 5000);
        confirmUntil(10);
        phone.waitUntil(() -> screen() == 18 && phone.getInt(SCRIPT, "state") == 0, 5000);
        assertEquals(2, party().size());
        assertEquals("2", variables().get("R1"));
        phone.tap(Phone.FIRE);                          // still facing her: she does not join twice
        phone.waitFrames(5);
        assertEquals(2, party().size());

        walkUntil(Phone.UP, () -> Phone.num(player(), "posY") == 4 * 16);
        phone.press(Phone.RIGHT);
        phone.waitUntil(() -> screen() == 16, 20000);
        phone.release(Phone.RIGHT);
        phone.waitUntil(() -> screen() == 18 && phone.getInt(SCRIPT, "state") == 0, 10000);
        assertEquals(20, Phone.num(phone.get(GC, "map"), "cellXCount"));
        assertEquals(3 * 16, Phone.num(player(), "posX"));
        assertEquals(4 * 16, Phone.num(player(), "posY"));
        assertEquals(2, party().size());

        phone.hold(Phone.RIGHT, 8);
        phone.screenshot(new File("target/screens/MapTest-map2.png"));
        Object mei = party().elementAt(1);
        assertEquals(1, Phone.num(mei, "kind"));
        assertTrue(Phone.num(player(), "posX") > 3 * 16 + 16);
        assertEquals(Phone.num(player(), "posY"), Phone.num(mei, "posY"));
        assertEquals(Phone.num(player(), "posX") - 8, Phone.num(mei, "posX"));   // two steps behind
    }

    @Test
    public void upperTilesAndObjectsFromLaterTileImages() throws Exception {
        newGameToMap();
        // map 1's cell (8,2) has an upper frame (the mark) from its second tile image
        assertEquals(0xC8B040, pixel(8 * 16 + 8, 2 * 16 + 8));
        // a map of objects whose one object is drawn from tile image 8
        startScript("\u0003/3.map,/tiles.png", "\u00005,5", "\u0019");
        phone.waitUntil(() -> screen() == 18 && phone.getInt(SCRIPT, "state") == 0, 10000);
        assertEquals(15, Phone.num(phone.get(GC, "map"), "cellXCount"));
        phone.waitFrames(3);
        assertEquals(0x4A8C3A, pixel(64 + 8, 64 + 8));
    }

    @Test
    public void messageWithALeadingBreakAndAGroupWalk() throws Exception {
        newGameToMap();
        // a line break ("\n" in script text) before the first word gives a blank first line
        startScript("\u0004\\nWelcome back.,0,false,false");
        phone.waitUntil(() -> screen() == 10, 5000);
        assertArrayEquals(new String[] {"", "Welcome back."}, (String[]) phone.get(SCREEN, "textMenuItems"));
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> screen() == 18 && phone.getInt(SCRIPT, "state") == 0, 5000);

        // two Guards added one after the other walk one cell on one 'i' line: the first is found
        // by name, the second is the one added after it; each walks its one cell down
        startScript("\f9,d,20,4,false,false,,0,0", "\f9,d,22,4,false,false,,0,0",
                "iGuard,d,1,false,true,Guard,d,1,false,false");
        phone.waitUntil(() -> phone.getInt(SCRIPT, "state") == 0 && !(Boolean) phone.get(SCREEN, "replaying"), 10000);
        int guards = 0;
        for (Object npc : (Vector<?>) phone.get(SCRIPT, "npcs")) {
            if ("Guard".equals(Phone.field(npc, "displayName"))) {
                assertEquals((20 + 2 * guards++) * 16, Phone.num(npc, "posX"));
                assertEquals(5 * 16, Phone.num(npc, "posY"));
            }
        }
        assertEquals(2, guards);
    }

    private void newGameToMap() throws Exception {
        newGame();
        toMap();
    }

    /** Title, "new game", skip the caption with the right soft key. */
    private void newGame() throws Exception {
        phone.toTitle();
        canvas = phone.get("com.fenroto.client.CondorHeroMidlet", "gameCanvas");
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> bubble() != null, 20000);
        phone.screenshot(new File("target/screens/MapTest-caption.png"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitFrames(2);
        assertNull(bubble());
    }

    /** Waits for the intro to end on the map, then turns random fights off. */
    private void toMap() {
        phone.waitUntil(() -> screen() == 18 && phone.getInt(SCRIPT, "state") == 0, 20000);
        phone.noRandomFights();
    }

    private void walkUntil(int key, java.util.function.BooleanSupplier there) throws Exception {
        phone.press(key);
        phone.waitUntil(there, 15000);
        phone.release(key);
    }

    /** Confirm (key 5) until the given screen shows. */
    private void confirmUntil(int state) throws Exception {
        for (int i = 0; i < 6 && screen() != state; i++) {
            phone.tap(Phone.FIRE);
            phone.waitFrames(2);
        }
        assertEquals(state, screen());
    }

    /** Runs these script lines on the map, as the game loop steps them. */
    private void startScript(String... lines) {
        phone.set(SCRIPT, "scriptLines", new Vector<>(Arrays.asList(lines)));
        phone.set(SCRIPT, "scrPos", 0);
        phone.set(SCRIPT, "state", 1);
    }

    /** The colour (0xRRGGBB) shown at (x, y). */
    private int pixel(int x, int y) throws Exception {
        File png = new File("target/screens/MapTest-pixel.png");
        phone.screenshot(png);
        return ImageIO.read(png).getRGB(x, y) & 0xFFFFFF;
    }

    private Object bubble() {
        try {
            return Phone.field(canvas, "textBubble");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int screen() {
        return phone.getInt(SCREEN, "screenState");
    }

    private Object player() {
        return phone.get(GC, "player");
    }

    private Vector<?> party() {
        return (Vector<?>) phone.get(SCREEN, "party");
    }

    private Hashtable<?, ?> variables() {
        return (Hashtable<?, ?>) phone.get(SCRIPT, "variables");
    }

}
