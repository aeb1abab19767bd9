/*
 * Shows wrapped text in a clipped area and scrolls it upward when it does not fit. The constructor
 * and setText wrap the text and choose between a fixed and a scrolling layout. Each paint draws
 * the lines and then moves them 3 px up, so the scroll speed follows the paint rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
    private String[] lines;
    private int totalHeight;
    private int lineCount;
    private int scrollOffset;
    private int areaWidth;
    private int areaHeight;
    private boolean hasText;
    private boolean scrolling;

    public ScrollingText(final String text, final int areaWidth, final int areaHeight) {
        this.scrollOffset = 0;
        this.hasText = false;
        this.scrolling = false;
        if (text == null) {
            this.hasText = false;
            return;
        }
        this.hasText = true;
        this.lines = ImageUtil.wrapText(text, areaWidth);
        this.lineCount = this.lines.length;
        this.totalHeight = this.lineCount * GameText.fontHeight;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        // Text counts as fitting only when it is strictly shorter than the area; otherwise it
        // starts half an area down, for example 10 lines at fontHeight 16 give 160 px, and a 120
        // px area starts at offset 60.
        if (this.totalHeight < this.areaHeight) {
            this.scrolling = false;
            this.scrollOffset = 0;
        }
        else {
            this.scrolling = true;
            this.scrollOffset = this.areaHeight >> 1;
        }
    }

    public final void setText(final String text, final int areaWidth, final int areaHeight) {
        // A null text only hides the widget; the previous lines and scroll state are kept.
        if (text == null) {
            this.hasText = false;
            return;
        }
        this.hasText = true;
        this.lines = ImageUtil.wrapText(text, areaWidth);
        this.lineCount = this.lines.length;
        this.totalHeight = this.lineCount * GameText.fontHeight;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        if (this.totalHeight < this.areaHeight) {
            this.scrolling = false;
            this.scrollOffset = 0;
        }
        else {
            this.scrolling = true;
            this.scrollOffset = this.areaHeight >> 1;
        }
    }

    public final void paint(final Graphics g, final int clipX, final int clipY, final int color) {
        if (!this.hasText) {
            return;
        }
        g.setClip(clipX, clipY, this.areaWidth, this.areaHeight);
        g.setColor(color);
        for (int i = 0; i < this.lineCount; ++i) {
            g.drawString(this.lines[i], clipX, clipY + this.scrollOffset + i * GameText.fontHeight, 20);
        }
        // The clip is reset to the full 240x320 screen for later drawing.
        g.setClip(0, 0, 240, 320);
        if (this.scrolling) {
            this.scrollOffset -= 3;
            // With totalHeight 160, the offset wraps back to half the area height once it drops
            // below -160, which is when the last line has left the top.
            if (this.scrollOffset < -this.totalHeight) {
                this.scrollOffset = this.areaHeight >> 1;
            }
        }
    }
}
