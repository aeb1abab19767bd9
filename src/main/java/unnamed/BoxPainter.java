/*
 * Paints outlined rectangles: drawBox fills with the caller's colour and borders in colour 0, and
 * drawSelectedBox uses its own fixed fill and border colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoxPainter
{
    public static void drawBox(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        // drawRect outlines one pixel wider and taller than the area fillRect covers.
        g.drawRect(x, y, width, height);
    }

    public static void drawSelectedBox(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(13536825);
        g.fillRect(x, y, width, height);
        g.setColor(16776960);
        g.drawRect(x, y, width, height);
    }
}
