package unnamed;

/**
 * The enemies of a scripted battle: five fixed arrays, each sized 3 by the constructor.
 */
public final class BattleSetup {

    public int[] enemyIds;
    public int[] enemyLevels;
    public int[] enemyCounts;
    public int[] enemyHp;
    public int[] enemyMp;

    public BattleSetup() {
        enemyIds = new int[3];
        enemyLevels = new int[3];
        enemyCounts = new int[3];
        enemyHp = new int[3];
        enemyMp = new int[3];
    }
}
