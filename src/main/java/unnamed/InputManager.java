/*
 * Shows one shared vertical menu of strings, centred on a 240 by 320 screen, and moves a highlight
 * through it by key. open supplies the items and resets the selection. It must run before draw or
 * handleKey, which both read items. draw recomputes the layout from the item count on each call.
 * handleKey wraps the selection and hides the menu on keys 5, 6, 7 or KEY_NUM5.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InputManager {
    private static InputManager instance = null;
    public boolean visible = false;
    public String[] items;
    public byte selectedIndex = 0;
    public int padding = 5;
    public int menuWidth = 150;
    public int menuHeight;
    /**
     * Shift binds looser than subtraction, so this is (240 - 150) >> 1 = 45. It and textX (45 + 75
     * = 120) rely on menuWidth being declared above them.
     */
    public int menuX = 240 - menuWidth >> 1;
    public int menuY;
    public int textX = menuX + menuWidth / 2;
    public int itemY;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;

    private InputManager() {}

    public static InputManager getInstance() {
        if (InputManager.instance == null) {
            InputManager.instance = new InputManager();
        }
        return InputManager.instance;
    }

    public final void draw(final Graphics graphics) {
        // Three items with a 16-pixel font give 3 * 21 + 15 = 78 pixels of height and menuY = (320
        // - 78) >> 1 = 121.
        this.menuHeight = this.items.length * (GameText.fontHeight + this.padding) + 3 * this.padding;
        this.menuY = 320 - this.menuHeight >> 1;
        BoxPainter.drawBox(graphics, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 13536825);
        graphics.setColor(16777215);
        for (int i = 0; i < this.items.length; ++i) {
            this.itemY = this.menuY + 2 * this.padding + i * (GameText.fontHeight + this.padding);
            graphics.drawString(this.items[i], this.textX, this.itemY, 17);
        }
        this.boxWidth = this.menuWidth - 40;
        this.boxHeight = GameText.fontHeight;
        this.boxX = this.menuX + (this.menuWidth - this.boxWidth >> 1);
        // The highlight box, 110 pixels wide from x = 65, sits on the same row as item
        // selectedIndex, framed by a second rectangle one pixel larger.
        this.boxY = this.menuY + 2 * this.padding + this.selectedIndex * (GameText.fontHeight + this.padding);
        graphics.setColor(12562834);
        graphics.drawRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        graphics.setColor(0);
        graphics.drawRect(this.boxX - 1, this.boxY - 1, this.boxWidth + 2, this.boxHeight + 2);
    }

    public final void handleKey(final int key) {
        System.out.println("keyCode = " + key);
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2: {
                // Moving up from the first item wraps to the last; moving down from the last wraps
                // to the first.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = (byte)(this.items.length - 1);
                    return;
                }
                break;
            }
            case 2:
            case Canvas.KEY_NUM8: {
                ++this.selectedIndex;
                if (this.selectedIndex > (byte)(this.items.length - 1)) {
                    this.selectedIndex = 0;
                    return;
                }
                break;
            }
            case 5:
            case 6:
            case Canvas.KEY_NUM5: {
                // useItem runs while the menu is still visible. selectedIndex isn't reset on
                // closing, only by open.
                if (CharacterMenu.screen == 3) {
                    CondorHeroMidlet.gameCanvas.useItem();
                }
                this.visible = false;
                return;
            }
            case 7: {
                this.visible = false;
            }
            default: {}
        }
    }

    public final void open(final String[] items) {
        this.visible = true;
        this.selectedIndex = 0;
        this.items = items;
    }
}
