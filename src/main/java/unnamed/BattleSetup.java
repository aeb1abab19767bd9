package unnamed;

/**
 * The enemies of a scripted battle: five fixed arrays, each sized 3 by the constructor.
 */
public final class BattleSetup {

    /**
     * The five arrays run side by side: index i in each describes the same enemy slot, 0 to 2.
     */
    public int[] enemyIds;
    public int[] enemySkillIds;
    public int[] enemySkillChances;
    public int[] enemyHp;
    public int[] enemyMp;

    public BattleSetup() {
        enemyIds = new int[3];
        enemySkillIds = new int[3];
        enemySkillChances = new int[3];
        enemyHp = new int[3];
        enemyMp = new int[3];
    }
}
