/*
 * Keeps three independent looping frame cursors, sized from sequences 0, 2 and 3 of the given
 * SpriteAnimation. Each next method advances its cursor before returning it and wraps at the
 * count, so with 4 frames the first calls return 1, 2, 3, 0. The counts are copied once in the
 * constructor.
 */
package unnamed;

public final class FrameCycler {
    private int cursor0;
    private int count0;
    private int cursor1;
    private int count1;
    private int cursor2;
    private int count2;
    public int atkBuffTurns;
    public int baseAttack;
    public int defBuffTurns;
    public int baseDefense;
    public int spdBuffTurns;
    public int baseSpeed;
    public int turnDamage;

    public FrameCycler(final SpriteAnimation spriteAnimation) {
        this.count0 = spriteAnimation.getFrameCount(0);
        this.count1 = spriteAnimation.getFrameCount(2);
        this.count2 = spriteAnimation.getFrameCount(3);
    }

    public final int nextFrame0() {
        ++this.cursor0;
        if (this.cursor0 >= this.count0) {
            this.cursor0 = 0;
        }
        return this.cursor0;
    }

    public final int nextFrame1() {
        ++this.cursor1;
        if (this.cursor1 >= this.count1) {
            this.cursor1 = 0;
        }
        return this.cursor1;
    }

    public final int nextFrame2() {
        ++this.cursor2;
        if (this.cursor2 >= this.count2) {
            this.cursor2 = 0;
        }
        return this.cursor2;
    }
}
