/*
 * Boots the MIDlet, answers the music question with FIRE, passes the press-any-key screen, and
 * checks that the title menu opens and the sound choice is stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** Boot, answer the music question with "yes", pass "press any key", reach the title menu. */
public class StartTest extends OnPhone {
    private static final String SCREEN = "unnamed.GameScreen";

    @Test
    public void musicOnThenTitle() throws Exception {
        phone.waitUntil(() -> phone.getInt(SCREEN, "screenState") == 100, 10000);
        Object canvas = phone.get("com.fenroto.client.CondorHeroMidlet", "gameCanvas");
        Object splash = Phone.field(canvas, "introScreen");
        // State 1 of the intro screen is the music question, and the boot may take up to twenty
        // seconds to reach it.
        phone.waitUntil(() -> Phone.num(splash, "state") == 1, 20000);
        phone.screenshot(new File("target/screens/StartTest-music.png"));
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(SCREEN, "screenState") == 80 && Phone.num(canvas, "splashY") > 160, 30000);
        phone.screenshot(new File("target/screens/StartTest-press-any-key.png"));
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.getInt(SCREEN, "screenState") == 6, 5000);
        assertFalse(phone.isDestroyed());
        byte[][] music = phone.records("sd2_music");
        // Answering yes stores one record whose first byte is 50, the same value the title menu's
        // volume screen reads at first.
        assertEquals(1, music.length);
        assertEquals(50, music[0][0]);
    }

}
