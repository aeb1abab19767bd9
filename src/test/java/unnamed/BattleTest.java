package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Fights as a player has them: the Ronin's scripted fight (walk R24 D8 from the start, `U` in /ronin.s) and a random
 * encounter on map 1; commands are chosen with the arrows and FIRE in the command menu 攻击 技能 防御 物品 逃跑.
 * GameController.random is reseeded just before a command wherever chance decides the result.
 */
public class BattleTest extends OnPhone {
    private static final String GS = "unnamed.GameScreen";
    private static final String SE = "unnamed.ScriptEngine";
    private static final int ATTACK = 0, SKILL = 1, DEFEND = 2, ITEM = 3, FLEE = 4;
    private static final int HERB = 64, TONIC = 65, BLADE = 3;

    @Rule
    public TestName name = new TestName();

    @Test
    public void fightWonByAttacks() throws Exception {
        newGameToMap();
        long exp = ((long[]) phone.get(GS, "roleExp"))[0];
        int gold = phone.getInt(GS, "gold");
        int[] items = ints("itemCounts");
        int herbs = items[HERB], tonics = items[TONIC];
        roninFight();
        shot("menu");
        Object ronin = enemies()[0];
        Random r = null;
        while (Phone.num(ronin, "hp") > 0) {
            awaitCommand();
            int hp = Phone.num(ronin, "hp");
            r = seed(3 + hp); // these seeds end the fight with both drops
            // Java's % keeps the sign, so the attack roll spans 91 to 109 percent and the defence
            // roll 90 to 100.
            int damage = ints("roleAttack")[0] * (100 + r.nextInt() % 10) / 100
                    - Phone.num(ronin, "defense") * (95 + r.nextInt() % 6) / 100;
            command(ATTACK);
            shot("target");
            phone.tap(Phone.FIRE);
            phone.waitUntil(() -> Phone.num(ronin, "hp") != hp, 5000);
            // HP never goes below 0, however large the blow.
            assertEquals(Math.max(0, hp - damage), Phone.num(ronin, "hp"));
        }
        r.nextInt(); // the experience roll, overridden by the fight's 40
        int money = 20 + Math.abs(r.nextInt()) % 4; // a fifth of the Ronin's 100 HP, plus up to a fifth of that
        assertTrue(Math.abs(r.nextInt()) % 100 < 40 && Math.abs(r.nextInt()) % 100 < 20); // drops: Herb 40 %, Tonic 20 %
        phone.waitUntil(() -> (Boolean) screen("resultShown"), 5000);
        phone.waitFrames(2);
        shot("result");
        List<String> lines = Arrays.asList((String[]) screen("resultLines"));
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("\u5f97\u5230\uff1aHerbX1", "\u5f97\u5230\uff1aTonicX1",
                "\u5f97\u5230\u94dc\u94b1\uff1a" + money, "Hero \u7ecf\u9a8c\uff1a40")));
        // Screen 18 is the map, the screen every walk in these tests starts from.
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 18, 10000);
        assertEquals(0, phone.getInt(GS, "battleState"));
        assertNull(phone.get(GS, "enemyRoles"));
        assertEquals(exp + 40, ((long[]) phone.get(GS, "roleExp"))[0]);
        assertEquals(1, ints("roleLevel")[0]);
        assertEquals(gold + money, phone.getInt(GS, "gold"));
        // items was read before the fight, so these two checks pass only while the game updates
        // that same array in place.
        assertEquals(herbs + 1, items[HERB]);
        assertEquals(tonics + 1, items[TONIC]);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 8, 5000);
        // The fight's closing dialog hands over the Blade and sets ronin to 1.
        talkUntil(18);
        phone.waitUntil(() -> ints("itemCounts")[BLADE] == 1, 5000);
        assertEquals(1, variable("ronin"));
    }

    @Test
    public void skillRefusedForWantOfMpThenUsed() throws Exception {
        newGameToMap();
        roninFight();
        Object ronin = enemies()[0];
        int[] mp = ints("roleMp");
        // 3 MP is one short of the 4 that Slash costs, so the skill must be refused.
        mp[0] = 3;
        command(SKILL);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 23, 5000);
        shot("skills");
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> "\u7075\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6280\u80fd\uff01"
                .equals(message()) && phone.getInt(GS, "screenState") == 10, 5000);
        shot("refused");
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 23, 5000);
        // A refused skill spends no MP and does no damage.
        assertEquals(3, mp[0]);
        assertEquals(100, Phone.num(ronin, "hp"));
        mp[0] = 40;
        phone.tap(Phone.FIRE);
        phone.waitFrames(1);
        // Reseeded after the skill is picked and before its target is confirmed, so the damage
        // roll draws from this seed.
        Random r = seed(11);
        // The roll spans -4 to 4, giving 28 to 31 damage.
        int damage = 30 * (100 + r.nextInt() % 5) / 100; // Slash: power 30 at level 1, MP 4
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> Phone.num(ronin, "hp") != 100, 5000);
        assertEquals(100 - damage, Phone.num(ronin, "hp"));
        // 40 - 4.
        assertEquals(36, mp[0]);
    }

    /** A herb from the item page on the hero at 40 HP; at speed 12 the hero's next turn comes before the Ronin's. */
    @Test
    public void itemUsedInFight() throws Exception {
        newGameToMap();
        // Set before the fight, when turn order is worked out.
        ints("roleSpeed")[0] = 12;
        roninFight();
        int herbs = ints("itemCounts")[HERB];
        ints("roleHp")[0] = 40;
        command(ITEM);
        phone.waitFrames(2);
        shot("items");
        phone.tap(Phone.FIRE);
        phone.waitFrames(2);
        shot("item-target");
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> ints("itemCounts")[HERB] == herbs - 1, 5000);
        awaitCommand();
        // 40 + 50: the herb restores 50, which stays below the maximum of 120.
        assertEquals(90, ints("roleHp")[0]);
    }

    /**
     * A random encounter on map 1 (enemies 4 and 5 from the map's list): attack the second of three foes picked with
     * an arrow, a flee that fails by chance, then one that succeeds; the step count starts again after it.
     */
    @Test
    public void fledRandomEncounter() throws Exception {
        newGameToMap();
        phone.press(Phone.RIGHT);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") != 18, 15000);
        // The encounter draws its foe count as abs(n % 3) + 1 from this first draw; 3 matches the
        // three foes checked below.
        seedWhere(n -> Math.abs(n % 3) + 1 == 3);
        phone.release(Phone.RIGHT);
        awaitCommand();
        shot("encounter");
        Object[] enemies = enemies();
        assertEquals(3, enemies.length);
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            int kind = Phone.num(enemies[i], "kind");
            assertTrue("enemy " + kind, kind == 4 || kind == 5);
            hp[i] = Phone.num(enemies[i], "hp");
        }
        command(ATTACK);
        phone.tap(Phone.UP); // from the first foe to the next
        phone.waitFrames(1);
        shot("second-foe");
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> Phone.num(enemies[1], "hp") < hp[1], 5000);
        // Only the chosen foe loses HP.
        assertEquals(hp[0], Phone.num(enemies[0], "hp"));
        assertEquals(hp[2], Phone.num(enemies[2], "hp"));
        awaitCommand();
        // Kept to show that a failed flee ends the turn and the next turn builds a new menu.
        Object menu = phone.get(GS, "actionMenu");
        // A draw of 50 or less makes the flee fail; the second flee below uses a draw over 50.
        seedWhere(n -> Math.abs(n % 100) <= 50);
        command(FLEE);
        phone.waitUntil(() -> "\u64a4\u9000\u5931\u8d25\uff01".equals(message()), 5000);
        awaitCommand();
        assertTrue(menu != phone.get(GS, "actionMenu")); // the turn was spent, the next one has its own menu
        // -1 while the fight goes on; 0 once it is over.
        assertEquals(-1, phone.getInt(GS, "battleState"));
        seedWhere(n -> Math.abs(n % 100) > 50);
        command(FLEE);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 18, 5000);
        assertEquals(0, phone.getInt(GS, "battleState"));
        assertNull(phone.get(GS, "enemyRoles"));
        // Twenty frames of walking start no fight, because the step count restarted.
        phone.hold(Phone.LEFT, 20);
        phone.waitFrames(2);
        assertEquals(18, phone.getInt(GS, "screenState"));
    }

    @Test
    public void lostFightRunsEndScript() throws Exception {
        newGameToMap();
        roninFight();
        Random r = seed(9);
        // Order matters: the defended blow comes first and takes the first four draws, the plain
        // blow the next four.
        int defended = blow(r, true);
        int plain = blow(r, false);
        command(DEFEND);
        phone.waitUntil(() -> phone.get(GS, "actionMenu") == null, 5000);
        awaitCommand(); // after the Ronin's two blows
        // The hero starts the fight with 120 HP.
        assertEquals(120 - defended - plain, ints("roleHp")[0]);
        // One HP, so the Ronin's next blow ends the fight.
        ints("roleHp")[0] = 1;
        command(DEFEND);
        awaitCommand(); // at equal speed the turns go H R R H H R R: the hero acts twice
        command(DEFEND);
        phone.waitUntil(() -> (Boolean) screen("resultShown") && num(screen("resultTimer")) < 10, 10000);
        phone.waitFrames(1);
        shot("lost");
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 8, 10000);
        assertEquals(0, phone.getInt(GS, "battleState"));
        assertTrue(((String[]) phone.get(GS, "dialogLines"))[0].startsWith("You fall"));
        talkUntil(18);
        phone.waitUntil(() -> phone.getInt(SE, "state") == 0, 10000);
        // The end script restores full HP and resets ronin to 0.
        assertEquals(120, ints("roleHp")[0]);
        assertEquals(0, variable("ronin"));
    }

    /**
     * Hero speed 12 against the Ronin's 4: the hero acts twice, then the Ronin. Defence 100 on both sides: every blow
     * falls to the floor of 1..10.
     */
    @Test
    public void damageFloorAndTurnOrderBySpeed() throws Exception {
        newGameToMap();
        ints("roleSpeed")[0] = 12;
        ints("roleDefense")[0] = 100;
        roninFight();
        Object ronin = enemies()[0];
        setField(ronin, "defense", 100);
        Random r = seed(3);
        // The attack and defence rolls are skipped: with defence 100 they give no positive damage,
        // so the floor draw decides it.
        r.nextInt();
        r.nextInt();
        // >>> 1 clears the sign bit, so the result is always 1 to 10.
        int first = (r.nextInt() >>> 1) % 10 + 1;
        command(ATTACK);
        phone.tap(Phone.FIRE);
        awaitCommand();
        assertEquals(100 - first, Phone.num(ronin, "hp"));
        // The hero acted twice before the Ronin, so his HP is still whole.
        assertEquals(120, ints("roleHp")[0]);
        r = seed(5);
        r.nextInt();
        r.nextInt();
        int second = (r.nextInt() >>> 1) % 10 + 1;
        for (int i = 0; i < 4; i++) {
            r.nextInt(); // the Ronin's choice between skill and blow, its target, the defence and attack rolls
        }
        int blow = (r.nextInt() >>> 1) % 10 + 1;
        command(ATTACK);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> ints("roleHp")[0] < 120, 10000);
        awaitCommand();
        assertEquals(100 - first - second, Phone.num(ronin, "hp"));
        assertEquals(120 - blow, ints("roleHp")[0]);
    }

    @Test
    public void levelUpFromExperience() throws Exception {
        newGameToMap();
        long[] exp = (long[]) phone.get(GS, "roleExp");
        // 130 + 40 from the fight = 170, past the 161 needed for level 2.
        exp[0] = 130;
        roninFight();
        // One HP left, so a single attack wins.
        setField(enemies()[0], "hp", 1);
        command(ATTACK);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> (Boolean) screen("resultShown") && num(screen("resultTimer")) < 10, 10000);
        phone.waitFrames(2);
        shot("level-up");
        assertEquals(170, exp[0]);
        assertEquals(2, ints("roleLevel")[0]);
        assertEquals(161, ((long[]) phone.get(GS, "roleLevelExp"))[0]); // (1 + 1) * 80 * (100 + 1) / 100
        assertEquals(129, ints("roleMaxHp")[0]);
        assertEquals("\u5347\u7ea7\u81f3\uff1a2", ((String[]) screen("levelUpLines"))[0]);
    }

    /** A foe of 20 HP: a fifth of it is 4, and the bonus drawn below a fifth of that (0) is none. */
    @Test
    public void goldFromAWeakFoe() throws Exception {
        newGameToMap();
        int gold = phone.getInt(GS, "gold");
        roninFight();
        // Gold follows maxHp, not the HP left: 20 / 5 = 4.
        setField(enemies()[0], "maxHp", 20);
        setField(enemies()[0], "hp", 1);
        command(ATTACK);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> (Boolean) screen("resultShown") && screen("resultLines") != null, 10000);
        assertTrue(Arrays.asList((String[]) screen("resultLines")).contains("\u5f97\u5230\u94dc\u94b1\uff1a4"));
        assertEquals(gold + 4, phone.getInt(GS, "gold"));
    }

    // ---- helpers

    private void newGameToMap() throws Exception {
        phone.toTitle();
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 18 && phone.getInt(SE, "state") == 0
                && variable("intro") == 1, 60000);
    }

    /** Walks into the Ronin, answers his line and the duel's opening line; ends at the first command menu. */
    private void roninFight() throws Exception {
        // Stops random encounters from breaking into the scripted walk.
        phone.noRandomFights();
        phone.hold(Phone.RIGHT, 24);
        phone.hold(Phone.DOWN, 8);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 8, 10000);
        talkUntil(9);
        talkUntil(15);
        awaitCommand();
    }

    private void awaitCommand() {
        // battleAction -1 means no command has been chosen for this turn yet.
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 15 && phone.get(GS, "actionMenu") != null
                && phone.getInt(GS, "battleAction") == -1, 20000);
    }

    /** Picks the command with the arrows and confirms it. */
    private void command(int index) throws Exception {
        // Relies on the cursor starting on the first command every turn.
        for (int i = 0; i < index; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
    }

    /** Confirms dialog pages until the screen is the given one. */
    private void talkUntil(int screen) throws Exception {
        // At most 20 pages; the assertion below fails if the screen is still not reached.
        for (int i = 0; i < 20 && phone.getInt(GS, "screenState") != screen; i++) {
            phone.tap(Phone.FIRE);
            phone.waitFrames(2);
        }
        assertEquals(screen, phone.getInt(GS, "screenState"));
    }

    /** Gives the game a Random with this seed; returns a twin for the test to predict its draws. */
    private Random seed(long seed) {
        // Two Randoms with the same seed give the same sequence of draws, so the twin predicts
        // every draw the game makes.
        phone.set("unnamed.GameController", "random", new Random(seed));
        return new Random(seed);
    }

    /** Seeds the game's Random so that its next nextInt() passes the test. */
    private void seedWhere(IntPredicate first) {
        long seed = 1;
        // Tries seeds 1, 2, 3 and so on; this never ends if no seed's first draw passes the test.
        while (!first.test(new Random(seed).nextInt())) {
            seed++;
        }
        seed(seed);
    }

    /**
     * The Ronin's next blow at the hero, drawn from the twin of the game's Random: its choice between skill and blow,
     * its target, the hero's defence roll (a quarter more when defending), its attack roll.
     */
    private int blow(Random r, boolean defending) {
        r.nextInt();
        r.nextInt();
        // The hero's defence roll spans 90 to 100 percent.
        int defence = ints("roleDefense")[0] * (95 + r.nextInt() % 6) / 100;
        if (defending) {
            // A quarter more, rounded down: 40 becomes 50.
            defence += defence / 4;
        }
        int damage = Phone.num(enemies()[0], "atkPower") * (100 + r.nextInt() % 10) / 100 - defence;
        // A blow must do real damage so the HP sums in the tests hold.
        assertTrue(damage > 0);
        return damage;
    }

    /** First line of the last message box. */
    private String message() {
        String[] lines = (String[]) phone.get(GS, "textMenuItems");
        // null when no message box is showing.
        return lines == null ? null : lines[0];
    }

    private Object[] enemies() {
        return (Object[]) phone.get(GS, "enemyRoles");
    }

    private int[] ints(String field) {
        return (int[]) phone.get(GS, field);
    }

    private Object screen(String field) {
        try {
            return Phone.field(phone.get("com.fenroto.client.CondorHeroMidlet", "gameCanvas"), field);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int variable(String var) {
        try {
            return (Integer) phone.gameClass(SE).getMethod("getVariable", String.class).invoke(null, var);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void shot(String shot) throws Exception {
        phone.screenshot(new File("target/screens/BattleTest-" + name.getMethodName() + "-" + shot + ".png"));
    }

    private static void setField(Object owner, String field, int value) throws Exception {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(owner, value);
    }

    private static int num(Object value) {
        return ((Number) value).intValue();
    }

}
