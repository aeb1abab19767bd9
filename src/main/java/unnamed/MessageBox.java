/*
 * Single shared dialog. show wraps text to 160 px, makes the box visible and sets
 * GameText.dialogOpen, and paint draws the box vertically centred. keyPressed closes the box on
 * keys 5, 6 and 7, and only 5 and 6 pass the returnState saved by show to the confirm handler of
 * the character menu.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
    public boolean visible;
    private static MessageBox instance;
    private String[] lines;
    private int textWidth;
    private int lineCount;
    private String leftText;
    private String rightText;
    /**
     * Code handed back to the character menu when the box is confirmed with key 5 or 6.
     */
    private int returnState;

    static {
        MessageBox.instance = null;
    }

    private MessageBox() {
        this.lines = null;
        this.textWidth = 160;
    }

    public static MessageBox getInstance() {
        if (MessageBox.instance == null) {
            MessageBox.instance = new MessageBox();
        }
        return MessageBox.instance;
    }

    public final void paint(final Graphics graphics) {
        if (this.visible && this.lines != null) {
            // The subtraction runs before the shift: three lines at fontHeight 16 give (320 - 48)
            // >>> 1 = 136 as the top of the text.
            final int textY = 320 - this.lines.length * GameText.fontHeight >>> 1;
            if (this.lineCount <= 1) {
                // A single line is drawn centred at x 120 with anchor 17 (TOP|HCENTER). With the
                // 160 px text width, the box spans x 30 to 210 and has 10 px of padding above and
                // below.
                BoxPainter.drawBox(graphics, 30, textY - 10, this.textWidth + 20, GameText.fontHeight + 20, 13536825);
                graphics.setColor(16777215);
                graphics.drawString(this.lines[0], 120, textY, 17);
            }
            else {
                BoxPainter.drawBox(graphics, 30, textY - 10, this.textWidth + 20, GameText.fontHeight * this.lineCount + 20, 13536825);
                for (int i = 0; i < this.lineCount; ++i) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.lines[i], 40, textY + i * GameText.fontHeight, 20);
                }
                // The left and right labels share the row of the last wrapped line; the right
                // label is anchored by its right edge (24 = TOP|RIGHT) at x 200.
                if (this.leftText != null) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.leftText, 40, textY + (this.lineCount - 1) * GameText.fontHeight, 20);
                }
                if (this.rightText != null) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.rightText, 200, textY + (this.lineCount - 1) * GameText.fontHeight, 24);
                }
            }
        }
    }

    public final void keyPressed(final int key) {
        switch (key) {
            case 5:
            case 6: {
                this.setVisible(false);
                GameText.dialogOpen = false;
                // The box is hidden before the handler runs, so a new box that the handler opens
                // through show stays visible.
                CondorHeroMidlet.gameCanvas.characterMenu.handleConfirmKey(returnState);
                break;
            }
            case 7: {
                GameText.dialogOpen = false;
                this.setVisible(false);
                break;
            }
        }
    }

    private void setLines(final String text) {
        this.lines = ImageUtil.wrapText(text, this.textWidth);
        this.lineCount = this.lines.length;
        this.setVisible(true);
        GameText.dialogOpen = true;
    }

    public final void show(final String text, final int returnState) {
        this.setLines(text);
        this.returnState = returnState;
    }

    /**
     * Hiding also clears both labels, so a later show starts without them.
     */
    private void setVisible(final boolean visible) {
        this.visible = visible;
        if (!this.visible) {
            this.clearTexts();
        }
    }

    private void clearTexts() {
        this.leftText = null;
        this.rightText = null;
    }
}
