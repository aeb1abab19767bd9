/*
 * Drives the in-game character menu on a fresh phone: each test starts a new game on the map with
 * random fights off, opens one ring entry through openRingEntry, then steps through it with key(),
 * which waits two painted frames after every tap so the game loop has acted before state is read.
 * Arrays fetched by reflection are the game's own array objects, so writing hp[0] or counts[id]
 * changes the running game, and later reads show the game's own updates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** The in-game menu (key 7 on the map): items, equipment, skills and the system page. */
public class MenuTest extends OnPhone {
    private static final String SCREEN = "unnamed.GameScreen";
    private static final String MENU = "unnamed.CharacterMenu";
    /**
     * Item ids used as indexes into itemCounts and the itemTable value arrays.
     */
    private static final int HERB = 64, ROBE = 1, SWORD = 2, BLADE = 3;

    @Test
    public void herbHealsUpToMaxAndGearIsRefused() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        // Index 0 of each role array is the first party member, the one the menus act on.
        int[] hp = (int[]) phone.get(SCREEN, "roleHp");
        int max = ((int[]) phone.get(SCREEN, "roleMaxHp"))[0];
        int[] counts = (int[]) phone.get(SCREEN, "itemCounts");
        // The heal amount is read from the item table, so the assertions follow the game data
        // rather than a fixed number.
        int herbHp = ((short[]) Phone.field(phone.get(SCREEN, "itemTable"), "hpValues"))[HERB];
        // The first check expects exactly 30 + herbHp, so it holds only while that sum stays at or
        // below max.
        hp[0] = 30;
        openRingEntry(3);
        assertEquals(3, phone.getInt(MENU, "screen"));

        // Choosing the sword shows a refusal; the next FIRE closes the box, and the count is
        // unchanged because nothing was used.
        key(Phone.FIRE);                                // first row: the sword
        assertEquals("武器装备无法在此使用！", message());
        key(Phone.FIRE);
        assertEquals(1, counts[SWORD]);

        key(Phone.DOWN);
        key(Phone.FIRE);                                // herb -> pick a member
        assertTrue((Boolean) Phone.field(phone.get("unnamed.GameController", "targetMenu"), "visible"));
        key(Phone.FIRE);
        assertEquals(30 + herbHp, hp[0]);
        // Two herbs at the start: one is used here, and the second is used below.
        assertEquals(1, counts[HERB]);
        phone.screenshot(new File("target/screens/MenuTest-herb.png"));

        // With 10 HP missing and a heal of at least 10, the result is clamped: for example, max
        // 100 gives 90, then 90 + herbHp is capped at 100.
        hp[0] = max - 10;
        // The cursor still rests on the herb row, so one FIRE opens the target list and the next
        // applies the herb.
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals(max, hp[0]);
        assertEquals(0, counts[HERB]);

        key(Phone.SOFT_RIGHT);                          // back to the ring, then to the map
        assertEquals(0, phone.getInt(MENU, "screen"));
        key(Phone.SOFT_RIGHT);
        assertEquals(18, phone.getInt(SCREEN, "screenState"));
    }

    @Test
    public void swordAddsAttackUntilTakenOffAndBladeNeedsLevel() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        int[] atk = (int[]) phone.get(SCREEN, "roleAttack");
        // Row of member 0; slot 2 is the weapon slot, and -1 in a slot means empty.
        byte[] equip = ((byte[][]) phone.get(SCREEN, "roleEquip"))[0];
        int bonus = ((short[]) Phone.field(phone.get(SCREEN, "itemTable"), "attackValues"))[SWORD];
        ((int[]) phone.get(SCREEN, "itemCounts"))[BLADE] = 1;   // the Ronin's blade, level 5
        int base = atk[0];
        openRingEntry(2);
        key(Phone.DOWN);
        key(Phone.DOWN);                                // weapon slot
        key(Phone.FIRE);                                // list: Sword, Blade, unequip
        phone.screenshot(new File("target/screens/MenuTest-weapons.png"));
        key(Phone.FIRE);
        assertEquals(SWORD, equip[2]);
        assertEquals(base + bonus, atk[0]);

        // The equipped sword is left out of the reopened list, so its first row is now the Blade.
        key(Phone.FIRE);                                // list: Blade, unequip
        key(Phone.FIRE);
        assertEquals("等级不足无法装备", message());
        assertEquals(SWORD, equip[2]);
        assertEquals(base + bonus, atk[0]);
        // Closes the level message before the list is reopened for unequipping.
        key(Phone.FIRE);

        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);                                // unequip
        assertEquals(-1, equip[2]);
        // Unequipping takes the sword's bonus back off the attack value.
        assertEquals(base, atk[0]);
    }

    /** Five weapons and unequip: the list scrolls, and the row shown highlighted is the one equipped. */
    @Test
    public void scrolledGearListEquipsTheHighlightedRow() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        byte[] equip = ((byte[][]) phone.get(SCREEN, "roleEquip"))[0];
        int[] counts = (int[]) phone.get(SCREEN, "itemCounts");
        short[] types = (short[]) Phone.field(phone.get(SCREEN, "itemTable"), "typeValues");
        // Type 2 is the value that puts these ids into the weapon list.
        for (int id = 4; id <= 6; id++) {               // unused ids made weapons: Sword, Blade, 4, 5, 6, unequip
            types[id] = 2;
            counts[id] = 1;
        }
        counts[BLADE] = 1;
        counts[ROBE] = 1;
        openRingEntry(2);
        key(Phone.DOWN);
        key(Phone.DOWN);                                // weapon slot
        key(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            key(Phone.DOWN);                            // the fourth step scrolls by one: id 6 on the last row
        }
        phone.screenshot(new File("target/screens/MenuTest-scrolled.png"));
        // Equipping id 6 shows the choice counts the scroll offset together with the highlighted
        // row.
        key(Phone.FIRE);
        assertEquals(6, equip[2]);

        key(Phone.UP);                                  // body slot: Robe, unequip; the list opens at its top
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals(ROBE, equip[1]);
    }

    @Test
    public void mendHealsOnTheMapAndOtherSkillsAreRefused() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        int[] hp = (int[]) phone.get(SCREEN, "roleHp");
        int[] mp = (int[]) phone.get(SCREEN, "roleMp");
        Object table = phone.get(SCREEN, "skillTable");
        // Index of Mend in the skill table arrays.
        int mend = 1;
        int cost = ((short[]) Phone.field(table, "mpCosts"))[mend];
        int power = ((short[]) Phone.field(table, "powers"))[mend];
        hp[0] = 30;
        mp[0] = 40;
        openRingEntry(1);
        assertEquals(7, phone.getInt(MENU, "screen"));

        key(Phone.FIRE);                                // Slash: a fight-only skill
        assertEquals("该技能只能在战斗场景中使用!", message());
        key(Phone.FIRE);
        key(Phone.DOWN);                                // Mend
        // One point short of the cost, the skill is refused before any HP changes.
        mp[0] = cost - 1;
        key(Phone.FIRE);
        assertEquals("魔法不足！", message());
        key(Phone.FIRE);
        Object hero = ((Vector<?>) phone.get(SCREEN, "party")).elementAt(0);
        hero.getClass().getField("dead").setBoolean(hero, true);
        // Mana is still short here, yet the death message is shown, so the dead check comes before
        // the mana check.
        key(Phone.FIRE);
        assertEquals("角色死亡，无法使用技能！", message());
        key(Phone.FIRE);
        hero.getClass().getField("dead").setBoolean(hero, false);
        // None of the refused attempts changed HP.
        assertEquals(30, hp[0]);

        // With mana restored, the cursor is still on Mend, so FIRE opens its target list.
        mp[0] = 40;
        key(Phone.FIRE);                                // target list: Hero
        key(Phone.FIRE);
        assertEquals(30 + power, hp[0]);
        assertEquals(40 - cost, mp[0]);
        assertEquals("使用技能：Mend", message());
    }

    @Test
    public void systemKeepsOrRestoresVolumeAndGoesBackToTitle() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        Object music = phone.get("unnamed.GameController", "music");
        // Entry 5 is reached by one step up the ring.
        openRingEntry(5);
        assertEquals(5, phone.getInt(MENU, "screen"));
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);                                // settings
        assertEquals(52, phone.getInt(MENU, "screen"));
        // One RIGHT raises the volume from the stored 50 to 75.
        key(Phone.RIGHT);
        assertEquals(75, music.getClass().getMethod("getVolume").invoke(music));
        key(Phone.SOFT_RIGHT);                          // back: the stored level again
        assertEquals(50, music.getClass().getMethod("getVolume").invoke(music));
        // Reopens settings from the same row, and RIGHT raises the volume to 75 again before
        // confirming.
        key(Phone.FIRE);
        key(Phone.RIGHT);
        key(Phone.FIRE);                                // confirm: kept and stored
        assertEquals(5, phone.getInt(MENU, "screen"));
        assertEquals(75, music.getClass().getMethod("getVolume").invoke(music));
        // Index 0 is record id 1; its first byte holds the volume level.
        assertEquals(75, phone.records("sd2_music")[0][0]);

        // The row below settings leads back to the title: the first FIRE chooses it and the second
        // confirms.
        key(Phone.DOWN);                                // back to the title
        key(Phone.FIRE);
        key(Phone.FIRE);
        Object canvas = phone.get("com.fenroto.client.CondorHeroMidlet", "gameCanvas");
        // The same splash wait toTitle uses, since the return passes through the splash screen.
        phone.waitUntil(() -> phone.getInt(SCREEN, "screenState") == 80 && Phone.num(canvas, "splashY") > 160, 30000);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(SCREEN, "screenState") == 6, 5000);
        phone.screenshot(new File("target/screens/MenuTest-title.png"));
        // The menu must be inactive once the title is shown, or its keys would still be handled.
        assertFalse((Boolean) Phone.field(Phone.field(canvas, "characterMenu"), "active"));
    }

    /** Key 7 on the map, turn the ring down to the entry (5 = one step up), open it. */
    private void openRingEntry(int entry) throws Exception {
        // For example, entry 3 gives three DOWN steps then FIRE, and entry 0 opens the first entry
        // with no step. The loop condition keeps entry 5 from also stepping down.
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil(() -> phone.getInt(SCREEN, "screenState") == 7, 3000);
        if (entry == 5) {
            key(Phone.UP);
        }
        for (int i = 0; i < entry && entry != 5; i++) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
    }

    /** A key, then two painted frames so the game loop has handled it. */
    private void key(int k) throws Exception {
        phone.tap(k);
        phone.waitFrames(2);
    }

    /** The text of the open MessageBox. */
    private String message() throws Exception {
        // Asserting that the box is visible makes a missing message fail here instead of returning
        // old lines; the lines are joined with no separator.
        Object box = phone.get("unnamed.GameController", "messageBox");
        assertTrue((Boolean) Phone.field(box, "visible"));
        return String.join("", (String[]) Phone.field(box, "lines"));
    }

}
