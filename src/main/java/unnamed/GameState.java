package unnamed;

/**
 * All static, so one level's data is shared by the whole program.
 */
public final class GameState {

    public static int[] levelData;
    public static int currentLevel;
    public static int[][] levelGrid;
    public static String levelName;
}
