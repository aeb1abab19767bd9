/*
 * Checks that a platform pause freezes the game: pause() calls pauseApp, and after a few frames
 * the game is on screen 105 with its music player released. Keys pressed while paused must not
 * move the player or leave that screen. Resuming takes startApp followed by a SOFT_LEFT tap, after
 * which the game returns to the screen it was paused on, whether the map or a fight, with music
 * again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The phone pauses the MIDlet (pauseApp -> hideNotify -> screen 105); key 6 resumes. */
public class PauseTest extends OnPhone {
    private static final String SCREEN = "unnamed.GameScreen";

    @Test
    public void pauseOnTheMapHoldsThePlayerAndKey6Resumes() throws Exception {
        phone.newGameToMap();
        Object player = phone.get("unnamed.GameController", "player");
        phone.pause();
        phone.waitFrames(3);
        assertEquals(105, screen());
        phone.screenshot(new File("target/screens/PauseTest-paused.png"));
        assertNull(Phone.field(music(), "player"));
        // Position before the paused key presses, compared after resuming.
        int x = Phone.num(player, "posX"), y = Phone.num(player, "posY");
        // Held keys during the pause must neither move the player nor change the screen.
        phone.hold(Phone.RIGHT, 5);
        phone.hold(Phone.FIRE, 2);
        assertEquals(105, screen());
        phone.resume();
        // SOFT_LEFT is key 6, which leaves the pause screen after startApp.
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil(() -> screen() == 18, 5000);
        phone.waitFrames(3);
        phone.screenshot(new File("target/screens/PauseTest-resumed.png"));
        assertEquals(x, Phone.num(player, "posX"));
        assertEquals(y, Phone.num(player, "posY"));
        assertNotNull(Phone.field(music(), "player"));
        phone.hold(Phone.RIGHT, 3);
        // Walking works again after the resume.
        assertTrue(Phone.num(player, "posX") > x);
    }

    @Test
    public void pauseInAFightComesBackToTheFight() throws Exception {
        phone.newGameToMap();
        phone.noRandomFights();
        // To the Ronin (data report: R24 D8 from the start) and through his words to the command menu.
        phone.hold(Phone.RIGHT, 24);
        phone.hold(Phone.DOWN, 10);
        // Taps through the dialogue at most 40 times, stopping once the fight screen shows its
        // command menu.
        for (int i = 0; i < 40 && !(screen() == 15 && phone.get(SCREEN, "actionMenu") != null); i++) {
            phone.tap(Phone.FIRE);
            phone.waitFrames(5);
        }
        assertEquals(-1, phone.getInt(SCREEN, "battleState"));
        phone.pause();
        phone.waitFrames(3);
        assertEquals(105, screen());
        assertNull(Phone.field(music(), "player"));
        phone.resume();
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil(() -> screen() == 15, 5000);
        assertNotNull(Phone.field(music(), "player"));
        phone.tap(Phone.FIRE);
        // A target being chosen shows the fight takes input again after the resume.
        phone.waitUntil(() -> phone.getInt(SCREEN, "enemyTarget") >= 0, 5000);
        phone.waitFrames(2);
        phone.screenshot(new File("target/screens/PauseTest-fight-resumed.png"));
    }

    private int screen() {
        return phone.getInt(SCREEN, "screenState");
    }

    private Object music() {
        return phone.get("unnamed.GameController", "music");
    }

}
