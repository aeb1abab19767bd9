/*
 * Drives the Merchant's shop through the phone's keys and checks gold, the Herb count at index 64
 * and the list menu's labels by reflection. Each test starts a new game and walks to the Merchant.
 * It then moves screen by screen with key(), which waits for the expected screen before the next
 * tap, so no tap lands on a screen that is still changing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** The Merchant's shop: screens 109 (buy/sell), 112 (list), 111 (options), messages on 10. Herb is item 64, price 20. */
public class ShopTest extends OnPhone {
    private static final String GS = "unnamed.GameScreen";
    private static final String SE = "unnamed.ScriptEngine";
    private static final int HERB = 64;

    @Test
    public void buyThenSellAtTheMerchant() throws Exception {
        openShop();
        phone.screenshot(new File("target/screens/ShopTest-109.png"));
        int herbs = herbs();
        // FIRE on the first entry of screen 109 opens the buy list, whose labels pair each item
        // with its buying price.
        key(Phone.FIRE, 112);
        assertArrayEquals(new String[] {"Herb / 20\u6587", "Tonic / 30\u6587", "Sword / 120\u6587"}, listLabels());
        phone.screenshot(new File("target/screens/ShopTest-buy-list.png"));
        key(Phone.FIRE, 111);
        key(Phone.FIRE, 10);
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", message());
        // The Herb costs 20, so 780 means gold stood at 800 before the purchase.
        assertEquals(780, phone.getInt(GS, "gold"));
        assertEquals(herbs + 1, herbs());
        // FIRE leaves the message for the list and FIRE reopens options; two SOFT_RIGHT presses
        // then back out to 109, so DOWN can pick the second entry.
        key(Phone.FIRE, 112);
        key(Phone.FIRE, 111);
        key(Phone.SOFT_RIGHT, 112);
        key(Phone.SOFT_RIGHT, 109);
        phone.tap(Phone.DOWN);
        key(Phone.FIRE, 112);
        // Sell prices are half the buy prices: the Sword goes from 120 to 60 and the Herb from 20
        // to 10. The Herb label shows the count just raised by one.
        assertArrayEquals(new String[] {"Sword\u00d71 / 60\u6587", "Herb\u00d7" + (herbs + 1) + " / 10\u6587"}, listLabels());
        phone.screenshot(new File("target/screens/ShopTest-sell-list.png"));
        // DOWN moves to the Herb, the second line of the sell list.
        phone.tap(Phone.DOWN);
        key(Phone.FIRE, 111);
        key(Phone.FIRE, 10);
        assertEquals("\u5356\u51fa\u6210\u529f\uff01", message());
        // Selling one Herb for 10 lifts 780 to 790 and brings the count back to where it started.
        assertEquals(790, phone.getInt(GS, "gold"));
        assertEquals(herbs, herbs());
        key(Phone.FIRE, 112);
        assertArrayEquals(new String[] {"Sword\u00d71 / 60\u6587", "Herb\u00d7" + herbs + " / 10\u6587"}, listLabels());
        key(Phone.SOFT_RIGHT, 109);
        key(Phone.SOFT_RIGHT, 18);
    }

    @Test
    public void buyingIsRefusedWithTooLittleGoldOrNinetyNineHeld() throws Exception {
        openShop();
        int herbs = herbs();
        key(Phone.FIRE, 112);
        // Gold is set while the list is open, so the options step sees 19, one short of the Herb's
        // 20.
        phone.set(GS, "gold", 19);
        key(Phone.FIRE, 111);
        key(Phone.FIRE, 10);
        assertEquals("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", message());
        // A refused buy changes neither gold nor the count.
        assertEquals(19, phone.getInt(GS, "gold"));
        assertEquals(herbs, herbs());
        key(Phone.FIRE, 112);
        // Gold is enough again, but with 99 Herbs already held the buy is refused with a different
        // message.
        phone.set(GS, "gold", 800);
        ((int[]) phone.get(GS, "itemCounts"))[HERB] = 99;
        key(Phone.FIRE, 111);
        key(Phone.FIRE, 10);
        assertEquals("\u6570\u91cf\u5df2\u6ee1\uff01", message());
        assertEquals(800, phone.getInt(GS, "gold"));
        assertEquals(99, herbs());
    }

    @Test
    public void sellListLeavesOutWornAndUnsellableItems() throws Exception {
        // The counts are set on the map before talking, so the sell list is built from them. The
        // Sword is both held and equipped, and the Angel is held but unsellable.
        phone.newGameToMap();
        int[] counts = (int[]) phone.get(GS, "itemCounts");
        counts[0] = 1;      // Cap, 40
        counts[HERB] = 2;
        counts[76] = 1;     // Angel, cannot be sold
        counts[2] = 1;      // Sword, worn
        ((byte[][]) phone.get(GS, "roleEquip"))[0][2] = 2;
        talkToMerchant();
        phone.tap(Phone.DOWN);
        key(Phone.FIRE, 112);
        // Only the sellable, unworn items remain, each at half price: the Cap goes from 40 to 20.
        assertArrayEquals(new String[] {"Cap\u00d71 / 20\u6587", "Herb\u00d72 / 10\u6587"}, listLabels());
    }

    private void openShop() throws Exception {
        phone.newGameToMap();
        talkToMerchant();
    }

    /** Right 12 steps, down into the Merchant: his line, then the shop's first screen. */
    private void talkToMerchant() throws Exception {
        phone.hold(Phone.RIGHT, 12);
        phone.hold(Phone.DOWN, 8);
        // The test waits for the Merchant's line on screen 8 with dialogWait set before pressing
        // FIRE, so the tap is not spent during the walk.
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == 8 && (Boolean) phone.get(GS, "dialogWait"), 5000);
        key(Phone.FIRE, 109);
    }

    /**
     * Taps once, then blocks for up to five seconds until screenState equals the given screen.
     */
    private void key(int key, int screen) throws Exception {
        phone.tap(key);
        phone.waitUntil(() -> phone.getInt(GS, "screenState") == screen, 5000);
    }

    private String[] listLabels() throws Exception {
        // Reads the items array of the canvas's list menu, which holds the labels as the menu has
        // them.
        return (String[]) Phone.field(Phone.field(phone.get("com.fenroto.client.CondorHeroMidlet", "gameCanvas"), "itemListMenu"), "items");
    }

    private String message() {
        // Returns the first line of the text menu, which carries the message shown on screen 10.
        return ((String[]) phone.get(GS, "textMenuItems"))[0];
    }

    private int herbs() {
        return ((int[]) phone.get(GS, "itemCounts"))[HERB];
    }

}
