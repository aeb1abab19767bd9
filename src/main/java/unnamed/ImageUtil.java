/*
 * Static drawing and text helpers for MIDP Graphics: clipped region and tile blitting, outlined
 * strings, sprite digits, word wrapping, scrolling text, background tiling and string splitting.
 * Helpers that narrow the clip reset it afterwards to the fixed 0,0,240,320 rectangle instead of
 * the caller's clip; drawAnchored is the exception and restores the clip it saved. Scrolling keeps
 * its state in static fields, so every caller shares one scroll position: scrollOffset for
 * one-line marquees, and scrollY with the cached wrap for drawFittedText. drawTileFrame and
 * drawImageTransformed go through drawClippedRotated and drawRegion, and drawFittedText wraps with
 * splitByWidth.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
    /**
     * Cache key for drawFittedText: wrappedLines and wrappedLineCount are recomputed only when the
     * text differs from this value.
     */
    private static String lastWrapSource = "";
    private static String[] wrappedLines;
    private static int wrappedLineCount;
    /**
     * Background tile for drawBackground, loaded once from /alpha_block.png and kept for later
     * calls.
     */
    public static Image alphaBlock = null;

    /**
     * Horizontal marquee offset shared by every drawScrollingString call; it drops 3 pixels per
     * call.
     */
    public static int scrollOffset = 0;
    /**
     * Vertical offset shared by drawFittedText; the wrapped block is drawn maxHeight plus this
     * value below startY.
     */
    public static int scrollY = 0;
    /**
     * Anchor used by drawDigitSprites; 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
     */
    public static int defaultAnchor = 20;

    /**
     * Draws a width×height region with a Sprite transform, clipped to the destination box.
     * Transforms 0-3 keep the region's orientation, while 4-7 turn it by 90 or 270 degrees and
     * swap its axes, so the clip uses height×width for them. Anchor 0 is treated by MIDP as
     * top-left.
     */
    public static void drawClippedRotated(Graphics g, Image img, int srcX,
                                          int srcY, int width,
                                          int height, int rotation,
                                          int destX, int dstY)
    {
        if (rotation < 4)
        {
            g.setClip(destX, dstY, width, height);
        }
        else
        {
            g.setClip(destX, dstY, height, width);
        }
	
	ImageUtil.drawRegion(g, img, srcX, srcY, width, height, rotation,
                              destX, dstY, 0);

        g.setClip(0,0,240,320);
    }

    /**
     * Picks frame frameIndex from a sheet of equal tiles numbered row by row. Example: a
     * 96-pixel-wide image with tileWidth 32 has 3 columns, so frame 4 is column 1, row 1: tx = 32,
     * ty = tileHeight. A tileWidth wider than the image gives 0 columns and an
     * ArithmeticException.
     */
    public static void drawTileFrame(Graphics g, Image img, int frameIndex,
                                     int tileWidth, int tileHeight,
                                     int rotation, int destX, int dstY)
    {
        int cols = img.getWidth() / tileWidth;
        int tx = frameIndex % cols * tileWidth;
        int ty = frameIndex / cols * tileHeight;
        drawClippedRotated(g, img, tx, ty, tileWidth, tileHeight,
                                     rotation, destX, dstY);
    }

    public static void drawImageTransformed(Graphics g, Image img,
                                            int destX, int dstY, int rotation)
    {
        // Rotation 0 draws the whole image directly at top-left; other transforms take the clipped
        // region path.
        if (rotation == 0)
        {
            g.drawImage(img, destX, dstY, 20);
        }
        else
        {
            drawClippedRotated(g, img, 0, 0, img.getWidth(),
                                         img.getHeight(), rotation, destX,
                                         dstY);
        }
    }

    /**
     * Returns null when the image cannot be created; the path is logged and the stack trace
     * printed.
     */
    public static Image loadImage(String path)
    {
        Image img = null;
        try
        {
            img = Image.createImage(path);
        }
        catch (Exception e)
        {
            GameController.log("错误的图片路径：" + path);
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Splits text into lines no wider than maxWidth in GameText.font, honouring real newlines and
     * literal backslash-n pairs. Example with 6-pixel characters and maxWidth 20: the width
     * reaches 24 at index 3 of "abcdef", so "abc" is closed and lineWidth restarts at 6; the
     * leftover "def" is added after the loop. Empty text gives an empty array.
     */
    public static String[] wrapText(String text, int maxWidth)
    {
        int escapeIndex = 0;
        int breakIndex = 0;
        int lineStart = 0;
        int lineWidth = 0;
        Vector vector = new Vector(90);
        // turn escaped "\n" sequences into real line breaks
        for (; (escapeIndex = text.indexOf("\\n")) != -1; text = (new StringBuffer())
                .append(text.substring(0, escapeIndex)).append("\n").append(text.substring(escapeIndex + 2, text.length()))
                .toString())
        {
        }
        for (int i = 0; i < text.length(); i++)
        {
            // '[' and ']' are markup and take no width
            if (text.charAt(i) != '[' && text.charAt(i) != ']')
            {
                lineWidth += GameText.font.charWidth(text.charAt(i));
            }
            // A line closes at the character that reaches maxWidth or at a newline; that character
            // opens the next line, so lineWidth restarts at its width.
            if (lineWidth >= maxWidth || text.charAt(i) == '\n')
            {
                
                breakIndex = i;
               
                // A closed line spans lineStart up to but not including the breaking character.
                vector.addElement(new String(text.substring(lineStart, breakIndex))); 
                
                lineStart = i; 
                lineWidth = GameText.font.charWidth(text.charAt(i));
            }
        }

        // breakIndex is still 0 when no break happened, so the whole text becomes the only line;
        // otherwise the tail starts at the last breaking character, skipping it if it is a
        // newline.
        if (breakIndex < text.length())
        {
            if(text.charAt(breakIndex) == '\n')breakIndex++;
            vector.addElement(new String(text.substring(breakIndex, text.length())));
        }
        String wrappedStrings[] = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++)
        {
            wrappedStrings[i] = (String) vector.elementAt(i);
            // Lines after a newline break begin with that '\n'; it is stripped from every line
            // except the last, which was already handled above. A break on the very first
            // character leaves an empty first line.
            if (i != vector.size() - 1 && wrappedStrings[i].length() > 0 && wrappedStrings[i].charAt(0) == '\n')
            {
                wrappedStrings[i] = wrappedStrings[i].substring(1, wrappedStrings[i].length());
            }
        }
        return wrappedStrings;
    }

    /**
     * Eight copies in outlineColor, shifted one pixel in each direction, form a one-pixel outline
     * under the fill. A negative outlineColor skips the outline.
     */
    public static void drawOutlinedString(Graphics g, String text, int x,
                                          int y, int fillColor,
                                          int outlineColor, int anchor)
    {
        if (outlineColor >= 0)
        {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
        }
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws each character from a horizontal strip of 11 equal cells, placing glyphs one pixel
     * apart. Each character is clipped to its cell and the strip is shifted left so the wanted
     * glyph lies under the clip. Example: a 110-pixel strip gives 10-pixel cells; "3" at index 0
     * draws the strip at startX - 30, and "/" at index 1 at startX + 11 - 100. Any other character
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static void drawDigitSprites(Graphics g, Image img, String text,
                                        int startX, int startY)
    {
        int textLength = text.length();
        // the strip holds the digits 0-9 followed by '/'
        int sprW = img.getWidth()/11;
        int sprH = img.getHeight();
        for (int index = 0; index < textLength; index++)
        {
            String digit = text.substring(index, index + 1);
            int posX = index * (sprW + 1) + startX;
            int posY = startY;
            int spritePos = 0;
            if(digit.equals("/")){
                spritePos = 10;
            }else{
                spritePos = Integer.parseInt(digit);
            }
            g.setClip(posX, posY, sprW, sprH);
            g.drawImage(img, posX - spritePos*sprW, posY, defaultAnchor); 
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Reads to the end of the stream in 64-byte chunks; the stream stays open for the caller to
     * close.
     */
    public static byte[] readAllBytes(InputStream is) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte tmp[] = new byte[64];
        for (int len = 0; (len = is.read(tmp)) != -1;)
        {
            baos.write(tmp, 0, len);   
        }
        baos.flush();
        byte buffer[] = baos.toByteArray();
        baos.close();
        return buffer;
    }

    /**
     * An interrupt ends the sleep early; the exception is printed, not rethrown.
     */
    public static void sleep(long timeout)
    {
        try
        {
            Thread.sleep(timeout);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Text that fits in maxW is drawn still. Longer text is clipped to maxW by one font height and
     * shifted by scrollOffset until it has moved half a box past its own end, then restarts at
     * maxW / 2. Example: textLen 200 and maxW 100 scroll while scrollOffset > -150, then jump to
     * 50.
     */
    public static void drawScrollingString(Graphics g, String text, int x,
                                           int y, int maxW)
    {
        int textLen = GameText.font.stringWidth(text);
        if (textLen > maxW)
        {
            g.setClip(x, y, maxW, GameText.fontHeight);
            g.drawString(text, x + scrollOffset, y, 20);
            g.setClip(0, 0, 240, 320);
            if (scrollOffset > -(textLen - (maxW >> 1)))
            {
                scrollOffset -= 3;
            }
            else
            {
                scrollOffset = maxW >> 1;
            }
        }
        else
        {
            g.drawString(text, x, y, 20);
        }
    }

    public static void drawBackground(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);

        if(alphaBlock == null){
            alphaBlock = ImageUtil.loadImage("/alpha_block.png");
        }else{
            tileImage(g, alphaBlock);
        }
        resetClip(g);
    }

    /**
     * Covers the 240×320 area from the origin with copies of img; the +1 adds a partial column and
     * row. Example: a 64×64 tile gives 4 columns and 6 rows. The current clip limits what appears.
     */
    private static void tileImage(Graphics g, Image img)
    {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int cols = 240 / imgW + 1;
        int rows = 320 / imgH + 1;
        for (int col = 0; col < cols; col++)
        {
            for (int row = 0; row < rows; row++)
            {
                g.drawImage(img, col * imgW, row * imgH, 20);
            }
        }
    }

    private static void resetClip(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
    }

    public static void drawRegion(Graphics g, Image img, int src_x, int src_y,
                                  int width, int height, int transform,
                                  int x_dest, int y_dest, int anchor)
    {
        g.drawRegion(img, src_x, src_y, width, height, transform, x_dest, y_dest,
                     anchor);
    }

    /**
     * Places the w×h region at (srcX, srcY) so its anchor point lands on (x, y), by clipping to
     * the target box and drawing the whole image offset by the source corner. A null image draws
     * nothing. Example: HCENTER | VCENTER with w 20 and h 10 at (100, 50) puts the top-left at
     * (90, 45).
     */
    public static void drawAnchored(Graphics g, int x, int y, Image img,
                                    int srcX, int srcY, int w, int h, int anchor)
    {
        if (img == null)return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Splits on every delimiter and keeps empty pieces. Examples with ",": "a,b," gives "a", "b"
     * and an empty last piece; ",a" gives an empty first piece and "a"; text with no delimiter
     * gives one piece holding all of it.
     */
    public static String[] split(String text, String delimiter)
    {
        ObjectList parts = new ObjectList();
        do
        {
        	int delimIndex = text.indexOf(delimiter);
        	if (delimIndex == -1)
        	{
        	    delimIndex = text.length();
        	}
        	parts.add(text.substring(0, delimIndex));
        	if (delimIndex == text.length())
        	{
        	    break;
        	}
        	text = text.substring(delimIndex + delimiter.length());
        	// A trailing delimiter leaves nothing to scan, so the empty final piece is added here
        	// before stopping.
        	if (text.equals(""))
        	{
        	    parts.add("");
        	    break;
        	}
        }
        while (true);
        String splitStrings[] = new String[parts.size];
        parts.toArray(splitStrings);
        return splitStrings;
    }

    /**
     * Draws text in a maxWidth×maxHeight box in the small system font and returns the height used:
     * one font height for a single line, or the line count times lineHeight + 1 for wrapped text.
     */
    public static int drawFittedText(Graphics g, int startX, int startY,
                                     int maxWidth, int maxHeight,
                                     String text, int anchor)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        g.setFont(font);
        // Text that fits on one line is centred unless LEFT (horizontal) or TOP (vertical) is set
        // in anchor, and is never scrolled.
        if (font.stringWidth(text) < maxWidth)
        {
            if ((anchor & Graphics.LEFT) == 0)
            {
                startX += maxWidth / 2 - font.stringWidth(text) / 2;
            }
            if ((anchor & Graphics.TOP) == 0)
            {
                startY += maxHeight / 2 - lineHeight / 2;
            }
            g.drawString(text, startX, startY, 20);
            return font.getHeight();
        }
        // re-wrap only when the text changed
        if (!lastWrapSource.equals(text))
        {
            wrappedLines = splitByWidth(text, maxWidth);
            wrappedLineCount = wrappedLines.length;
            lastWrapSource = text;
        }
        g.setClip(startX, startY, maxWidth, maxHeight);
        // With scrollY at 0 the first wrapped line starts at the bottom edge of the box and moves
        // up as scrollY falls.
        int offsetY = scrollY + maxHeight;
        for (int i = 0; i < wrappedLineCount; i++)
        {
            // Lines wholly above the box or starting below it are skipped; the clip hides partly
            // visible ones.
            if (startY + i * (lineHeight + 1) + offsetY < startY - lineHeight
                || startY + i * (lineHeight + 1) + offsetY > startY + maxHeight)
            {
                continue;
            }
            g.drawString(wrappedLines[i], startX,
                         (startY + i * (lineHeight + 1)) + offsetY, 20);
        }
        // A block taller than the box scrolls up one pixel per call and restarts from the bottom
        // once its last line has passed above startY.
        if (wrappedLineCount * (lineHeight + 1) > maxHeight)
        {
            scrollY--;
            if (wrappedLineCount * (lineHeight + 1) + offsetY < 0)
            {
        	scrollY = 0;
            }
        }
        else
        {
            // A block that fits is centred from the next call on, where offsetY becomes (maxHeight
            // - total) / 2. Example: maxHeight 60, lineHeight 12 and 3 lines give total 39,
            // scrollY = 10 - 60 = -50 and offsetY 10.
            scrollY = (maxHeight - wrappedLineCount * (lineHeight + 1)) / 2 -
                      maxHeight;
        }
        g.setClip(0, 0, 240, 320);
        return wrappedLineCount * (lineHeight + 1);
    }

    /**
     * Wraps text to maxW in the small system font, dropping newline characters. Example with
     * 6-pixel characters and maxW 20: "abcd" measures 24 at i = 4, so i falls back to 3, "abc" is
     * stored and the next line starts at "d"; "def" is added after the loop.
     */
    private static String[] splitByWidth(String text, int maxW)
    {
        Vector vector = new Vector();
        int lineW = 0;
        boolean newline = false;
        int lineStart = 0;
        int i = 0;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (; i <= text.length(); i++)
        {
            // The width is measured from the start of the line to i. On overflow, i steps back
            // one character so that the overflowing character starts the next line.
            lineW = font.stringWidth(text.substring(lineStart, i));
            if (lineW > maxW)
            {
                i--;
            }
            if (i < text.length())
            {
                newline = text.substring(i, i + 1).equals("\n");
            }
            if (lineW >= maxW || newline)
            {
                vector.addElement(text.substring(lineStart, i));
                lineStart = i;
            }
            if (newline)
            {
                // Steps past the newline so it opens no line of its own.
                lineStart++;
            }
        }

        // The loop ends with i one past the text length, hence i - 1 for the leftover line.
        if (lineW < maxW && i > lineStart + 1)
        {
            vector.addElement(text.substring(lineStart, i - 1));
        }
        String strings[] = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }
}
