/*
 * Holds wrapped text for a panel centred on a 240x320 screen. The constructor decides whether the
 * text scrolls, and update moves it up by scrollSpeed on each call. paint draws the visible slice;
 * for scrolling text, once a full pass has ended, paint draws nothing and returns true.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CreditsPanel
{
    public String[] lines;
    public int areaWidth;
    public int areaHeight;
    public int lineHeight;
    public int scrollY;
    public int scrollSpeed;
    public Font font;
    public boolean scrolls;
    public boolean finished;

    public CreditsPanel(final String text, final int areaWidth, final int areaHeight, final int lineHeight, final int scrollSpeed, final Font font, final boolean scrolls) {
        this.finished = false;
        if (text == null) {
            return;
        }
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.lineHeight = lineHeight;
        this.scrollSpeed = scrollSpeed;
        this.font = font;
        this.lines = ImageUtil.wrapText(text, this.areaWidth);
        this.scrollY = 0;
        // Text taller than the area scrolls on its own and starts one line down: with lineHeight
        // 20, nine lines need 180 px, which is more than a 160 px area.
        if (this.lineHeight * this.lines.length > this.areaHeight) {
            this.scrolls = true;
            this.scrollY = this.lineHeight;
        }
        // A true scrolls argument overrides that start, so the text begins just below the bottom
        // edge of the area.
        if (scrolls) {
            this.scrolls = true;
            this.scrollY = this.areaHeight;
        }
    }

    public final void update() {
        if (this.scrolls) {
            this.scrollY -= this.scrollSpeed;
            // The pass ends once the last line has gone above the top: with lineHeight 20 and nine
            // lines, that is when scrollY reaches -180 or less. scrollY is then reset and finished
            // stays true.
            if (this.scrollY <= -this.lineHeight * this.lines.length) {
                this.scrollY = this.areaHeight;
                this.finished = true;
            }
        }
    }

    public final boolean paint(final Graphics g) {
        if (this.finished) {
            return true;
        }
        // The shift binds after the subtraction, so an areaWidth of 200 gives left = (240 - 200)
        // >> 1 = 20.
        final int left = 240 - this.areaWidth >> 1;
        final int top = 320 - this.areaHeight >> 1;
        BoxPainter.drawBox(g, 20, 20, 200, 280, 0);
        if (this.areaWidth == 160) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        g.setClip(left, top, this.areaWidth, this.areaHeight);
        g.setFont(this.font);
        g.setColor(16777215);
        for (int i = 0; i < this.lines.length; ++i) {
            // Anchor 20 (TOP|LEFT) places line i at lineHeight * i below the top, shifted by the
            // current scrollY.
            g.drawString(this.lines[i], left + 2, top + this.lineHeight * i + this.scrollY, 20);
        }
        g.setClip(0, 0, 240, 320);
        return false;
    }
}
