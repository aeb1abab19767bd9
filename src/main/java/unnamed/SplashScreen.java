/*
 * Runs the opening sequence as a state machine driven by paint and keyPressed. State 0 shows the
 * game logo for 15 paint calls, and state 1 adds a sound prompt and waits for a key that turns
 * music on or off and enters state 2. State 2 plays the rows of animationSteps over the tiger
 * background. After the last row it sets GameScreen.screenState to 123 and drops its image
 * references.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
    private int state;
    private boolean started = true;
    private Image logo51Image;
    private Image logo52Image;
    private Image gameLogoImage;
    private Image soundPromptImage;
    private Image tigerBackgroundImage;
    private Image[] logoFrames;
    private int frameCounter;
    /**
     * Stamped by setState(2); paintStep compares currentTime against it to decide when to start
     * stepping.
     */
    public long stateStartTime;
    public long currentTime;
    /**
     * Row of animationSteps to paint next; it equals animationSteps.length once the animation is
     * done.
     */
    private int stepIndex = 0;
    private int stepDuration = 40;
    private int[] stepOffsets;
    private int[] logoMarkers;
    private int[] xPositions;
    private int[][] animationSteps;

    public SplashScreen()
    {
        // y offsets for ordinary frames; paintStep draws them at (offset + 320) >> 1.
        this.stepOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        // Markers that select what a code-5 slot draws, compared by value in paintStep.
        this.logoMarkers = new int[] { 18, 15, -2, 0 };
        // Default centre x of the three image slots, from left to right.
        this.xPositions = new int[] { 67, 120, 172 };
        // Each row is one animation frame given as three (image code, value) pairs, one per slot,
        // read at indices 2i and 2i+1. An image code of -1 leaves that slot empty, and paintStep
        // reads only these first six entries of a row.
        this.animationSteps = new int[][] {
                { 2, this.stepOffsets[6], 0, this.stepOffsets[6], 1, this.stepOffsets[6], 500 },
                { 2, this.stepOffsets[2], 0, this.stepOffsets[2], 1, this.stepOffsets[2], this.stepDuration },
                { 2, this.stepOffsets[1], 0, this.stepOffsets[1], 1, this.stepOffsets[1], this.stepDuration },
                { 2, this.stepOffsets[0], 0, this.stepOffsets[0], 1, this.stepOffsets[0], this.stepDuration, 2 },
                { -1, this.logoMarkers[0], -1, this.logoMarkers[0], -1, this.logoMarkers[0], this.stepDuration },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[0], -1, this.logoMarkers[0], this.stepDuration },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[1], -1, this.logoMarkers[0], this.stepDuration },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[2], -1, this.logoMarkers[0], this.stepDuration },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[3], -1, this.logoMarkers[0], this.stepDuration },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[0], -1, this.logoMarkers[0], this.stepDuration },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[1], 5, this.logoMarkers[0], this.stepDuration, 1 },
                { -1, this.logoMarkers[0], 5, this.logoMarkers[2], 5, this.logoMarkers[1], this.stepDuration },
                { 5, this.logoMarkers[0], 5, this.logoMarkers[3], 5, this.logoMarkers[2], this.stepDuration },
                { 5, this.logoMarkers[1], 5, this.logoMarkers[0], 5, this.logoMarkers[3], this.stepDuration },
                { 5, this.logoMarkers[2], 5, this.logoMarkers[1], 5, this.logoMarkers[0], this.stepDuration },
                { 5, this.logoMarkers[3], 5, this.logoMarkers[2], 5, this.logoMarkers[1], this.stepDuration },
                { 5, this.logoMarkers[0], 5, this.logoMarkers[3], 5, this.logoMarkers[2], this.stepDuration },
                { 5, this.logoMarkers[1], 5, this.logoMarkers[0], 5, this.logoMarkers[3], this.stepDuration },
                { 5, this.logoMarkers[2], 2, this.stepOffsets[0], 5, this.logoMarkers[0], this.stepDuration },
                { 5, this.logoMarkers[3], 2, this.stepOffsets[1], 5, this.logoMarkers[1], this.stepDuration },
                { 5, this.logoMarkers[0], 2, this.stepOffsets[2], 5, this.logoMarkers[2], this.stepDuration },
                { 5, this.logoMarkers[1], 2, this.stepOffsets[3], 5, this.logoMarkers[3], this.stepDuration },
                { 5, this.logoMarkers[2], 2, this.stepOffsets[4], 5, this.logoMarkers[0], this.stepDuration },
                { 5, this.logoMarkers[3], 2, this.stepOffsets[5], 5, this.logoMarkers[1], this.stepDuration },
                { 3, this.stepOffsets[0], 2, this.stepOffsets[6], 5, this.logoMarkers[2], this.stepDuration },
                { 3, this.stepOffsets[1], 2, this.stepOffsets[6], 5, this.logoMarkers[3], this.stepDuration },
                { 3, this.stepOffsets[2], 2, this.stepOffsets[6], 5, this.logoMarkers[0], this.stepDuration },
                { 3, this.stepOffsets[3], 2, this.stepOffsets[6], 5, this.logoMarkers[1], this.stepDuration },
                { 3, this.stepOffsets[4], 2, this.stepOffsets[6], 5, this.logoMarkers[2], this.stepDuration },
                { 3, this.stepOffsets[5], 2, this.stepOffsets[6], 5, this.logoMarkers[3], this.stepDuration },
                { 4, this.stepOffsets[0], 2, this.stepOffsets[6], 3, this.stepOffsets[6], this.stepDuration },
                { 4, this.stepOffsets[1], 2, this.stepOffsets[6], 3, this.stepOffsets[6], this.stepDuration },
                { 4, this.stepOffsets[2], 2, this.stepOffsets[6], 3, this.stepOffsets[6], this.stepDuration },
                { 4, this.stepOffsets[6], 2, this.stepOffsets[6], 3, this.stepOffsets[6], 1000 } };
        // The images must be loaded before the first paint, because state 0 already draws them.
        this.loadImages();
    }

    public final void paint(final Graphics g) {
        switch (this.state) {
            case 0: {
                // frameCounter counts paint calls, so state 0 lasts 15 of them whatever the frame
                // rate.
                ++this.frameCounter;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Anchor 3 (HCENTER|VCENTER) centres each image on the given point.
                g.drawImage(this.gameLogoImage, 120, 85, 3);
                g.drawImage(this.logoFrames[2], 120, 200, 3);
                if (this.frameCounter >= 15) {
                    this.setState(1);
                    this.frameCounter = 0;
                    break;
                }
                break;
            }
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.gameLogoImage, 120, 85, 3);
                g.drawImage(this.logoFrames[2], 120, 200, 3);
                // Anchor 33 (BOTTOM|HCENTER) sets the prompt on the bottom edge of the screen.
                g.drawImage(this.soundPromptImage, 120, 320, 33);
                System.out.println(new StringBuffer().append("tick").append(this.frameCounter).toString());
                break;
            }
            case 2: {
                // currentTime is refreshed before paintStep so that its timing check sees the time
                // of this frame.
                this.currentTime = System.currentTimeMillis();
                if (this.stepIndex < this.animationSteps.length) {
                    this.paintStep(g);
                    break;
                }
                // Reached on the paint after the final row; later paints in this state repeat this
                // branch.
                GameScreen.screenState = 123;
                this.releaseImages();
                break;
            }
        }
    }

    private void paintStep(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.tigerBackgroundImage, 120, 160, 3);
        for (int i = 0; i < 3; ++i) {
            // The image code of slot i; -1 skips the slot.
            if (this.animationSteps[this.stepIndex][i * 2] != -1) {
                int x = this.xPositions[i];
                // Codes 3 and 4 also index logoFrames, but they move the image to the left or
                // right slot position.
                if (this.animationSteps[this.stepIndex][i * 2] == 3) {
                    x = this.xPositions[0];
                }
                else if (this.animationSteps[this.stepIndex][i * 2] == 4) {
                    x = this.xPositions[2];
                }
                // Code 5 draws by marker instead: logoMarkers[0] shows logo51 with a small x
                // nudge, [1] shows logoFrames[5] at the x of the slot, and [2] shows logo52 one
                // pixel higher. [3] matches no branch, so the slot stays empty for that row.
                if (this.animationSteps[this.stepIndex][i * 2] == 5) {
                    final int[] xNudges = { 0, -1, -1 };
                    if (this.animationSteps[this.stepIndex][i * 2 + 1] == this.logoMarkers[0]) {
                        g.drawImage(this.logo51Image, x + xNudges[i], 160, 3);
                    }
                    else if (this.animationSteps[this.stepIndex][i * 2 + 1] == this.logoMarkers[1]) {
                        g.drawImage(this.logoFrames[this.animationSteps[this.stepIndex][i * 2]], x, 160, 3);
                    }
                    else if (this.animationSteps[this.stepIndex][i * 2 + 1] == this.logoMarkers[2]) {
                        g.drawImage(this.logo52Image, x + xNudges[i], 159, 3);
                    }
                }
                else {
                    // Other codes are frame indices, and their value sets y = (offset + 320) >> 1:
                    // offset 16 gives 168, and offset -3 gives 158 because the shift rounds down.
                    g.drawImage(this.logoFrames[this.animationSteps[this.stepIndex][i * 2]], x,
                            this.animationSteps[this.stepIndex][i * 2 + 1] + 320 >> 1, 3);
                }
            }
        }
        // stateStartTime is only set on entering state 2, so after the first second stepIndex
        // advances once per paint call.
        if (this.currentTime - this.stateStartTime > 1000L) {
            ++this.stepIndex;
        }
        // After the last row is drawn, the painting thread sleeps one second, holding that frame
        // before the next paint ends the splash.
        if (this.stepIndex == this.animationSteps.length) {
            try {
                Thread.sleep(1000L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void keyPressed(final int key) {
        // Only state 1 reacts to keys: 5, 6 and KEY_NUM5 turn music on, 7 turns it off, and either
        // choice starts the animation.
        switch (this.state) {
            case 1: {
                switch (key) {
                    case 5:
                    case 6:
                    case Canvas.KEY_NUM5: {
                        GameController.music.setMusicEnabled(true);
                        this.setState(2);
                        break;
                    }
                    case 7: {
                        GameController.music.setMusicEnabled(false);
                        this.setState(2);
                        break;
                    }
                    default: {}
                }
            }
        }
    }

    private void setState(final int state) {
        this.state = state;
        // Only state 2 needs a start time, since only paintStep measures elapsed time.
        if (state == 2) {
            this.stateStartTime = System.currentTimeMillis();
        }
    }

    private void loadImages() {
        this.logoFrames = new Image[6];
        for (int i = 0; i < 6; ++i) {
            // Builds the paths /logo/logo0.png to /logo/logo5.png, matching the six slots that
            // animation codes 0 to 5 index.
            this.logoFrames[i] = ImageUtil.loadImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        }
        this.logo51Image = ImageUtil.loadImage("/logo/logo51.png");
        this.logo52Image = ImageUtil.loadImage("/logo/logo52.png");
        this.gameLogoImage = ImageUtil.loadImage("/logo/gamelogo.png");
        this.soundPromptImage = ImageUtil.loadImage("/logo/soundAsk.png");
        this.tigerBackgroundImage = ImageUtil.loadImage("/logo/tigerbg.png");
    }

    /**
     * Dropping the references lets the images be garbage-collected after the splash ends; the
     * logoFrames array itself is kept.
     */
    private void releaseImages() {
        for (int i = 0; i < 6; ++i) {
            this.logoFrames[i] = null;
        }
        this.logo51Image = null;
        this.logo52Image = null;
        this.gameLogoImage = null;
        this.soundPromptImage = null;
        this.tigerBackgroundImage = null;
    }
}
