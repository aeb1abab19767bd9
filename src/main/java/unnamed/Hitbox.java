/*
 * Holds a rectangle, a damage amount and an active flag.
 */
package unnamed;

public final class Hitbox {
    public int x;
    public int y;
    public int width;
    public int height;
    public int damage;
    public boolean active;
}
