package unnamed;

/**
 * All static, so one map's data is shared by the whole program.
 */
public final class GameState {

    public static int[] encounterEnemies;
    public static int dropEntryCount;
    public static int[][] dropTable;
    public static String tileImageName;
}
