package unnamed;

/**
 * Holds five fixed arrays, each sized 3 by the constructor.
 */
public final class IndexSet {

    public int[] positions;
    public int[] velocities;
    public int[] accelerations;
    public int[] rotations;
    public int[] scales;

    public IndexSet() {
        positions = new int[3];
        velocities = new int[3];
        accelerations = new int[3];
        rotations = new int[3];
        scales = new int[3];
    }
}
