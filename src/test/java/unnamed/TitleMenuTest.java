/*
 * Checks the title menu's help, about, volume, visit and quit entries on a fresh phone for each
 * test. Tests step to an entry with choose() and read screenState, canvas fields and the sd2_music
 * record store by reflection. A listener registered once for the class collects MicroEmulator's
 * info messages, which is how a platformRequest for the portal address shows up; the quit test
 * expects none. Tests that destroy the MIDlet may start the phone again, and stop() closes
 * whatever is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The title menu's help, about, volume, visit and quit entries. */
public class TitleMenuTest {
    private static final String SCREEN = "unnamed.GameScreen";
    private static final String PORTAL = "http://wap.portal.example/?from=game";
    /**
     * The list is static because the listener is registered once for the class, and copy-on-write
     * lets the listener add while a waitUntil condition reads; start() clears it before each test.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();

    static {
        // MicroEmulator answers MIDlet.platformRequest with this info message ("... handle the following URL: ...").
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    private Phone phone;

    @Before
    public void start() throws Exception {
        messages.clear();
        phone = new Phone();
        phone.start();
    }

    @After
    public void stop() throws Exception {
        try {
            // A destroyed MIDlet is not captured, and finally still stops the phone if the capture
            // throws.
            if (!phone.isDestroyed()) {
                phone.screenshot(new File("target/screens/TitleMenuTest-last.png"));
            }
        } finally {
            phone.stop();
        }
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackReturnsToMenu() throws Exception {
        phone.toTitle();
        String[] texts = (String[]) phone.get("unnamed.GameText", "infoTexts");
        // Entries 2 and 3 show infoTexts[0] and [1]. Only the text up to the first newline is
        // compared with the panel's first line.
        for (int entry = 2; entry <= 3; entry++) {
            choose(entry);
            phone.waitUntil(() -> screen() == 36, 5000);
            phone.waitFrames(3);
            phone.screenshot(new File("target/screens/TitleMenuTest-info" + entry + ".png"));
            String[] lines = (String[]) Phone.field(Phone.field(canvas(), "helpPanel"), "lines");
            assertEquals(texts[entry - 2].substring(0, texts[entry - 2].indexOf('\n')), lines[0]);
            // FIRE keeps info screen 36 up; only SOFT_RIGHT returns to the menu on screen 6.
            phone.tap(Phone.FIRE);
            phone.waitFrames(2);
            assertEquals(36, screen());
            phone.tap(Phone.SOFT_RIGHT);
            phone.waitUntil(() -> screen() == 6, 5000);
        }
    }

    @Test
    public void volumeStepsAreStoredWrapAndSurviveARestart() throws Exception {
        phone.toTitle();
        choose(4);
        phone.waitUntil(() -> screen() == 33, 5000);
        // The record starts at 50, the value StartTest stores.
        assertEquals(50, storedVolume());
        phone.tap(Phone.DOWN);
        // Each step is written to the record at once: from 50 this press stores 0, and the next
        // DOWN wraps to 100.
        phone.tap(Phone.LEFT);
        phone.waitUntil(() -> storedVolume() == 0, 5000);
        phone.tap(Phone.DOWN);
        phone.waitUntil(() -> storedVolume() == 100, 5000);
        phone.waitFrames(2);
        phone.screenshot(new File("target/screens/TitleMenuTest-volume.png"));
        assertEquals(33, screen());
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil(() -> screen() == 6, 5000);
        // After a restart the music object's loaded volume must be the 100 that was stored last.
        phone.stop();
        phone.start();
        phone.toTitle();
        assertEquals(100, ((byte[]) Phone.field(phone.get("unnamed.GameController", "music"), "volume"))[0]);
    }

    @Test
    public void quitAsksTwiceThenDestroysTheMidlet() throws Exception {
        phone.toTitle();
        choose(6);
        // Screen 91 is the first confirmation; SOFT_RIGHT cancels back to 6 without destroying the
        // MIDlet.
        phone.waitUntil(() -> screen() == 91, 5000);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil(() -> screen() == 6, 5000);
        assertFalse(phone.isDestroyed());
        choose(6);
        phone.waitUntil(() -> screen() == 91, 5000);
        phone.tap(Phone.FIRE);
        // FIRE on 91 only advances exitStep to 1, a second confirmation, and leaves the MIDlet
        // running.
        phone.waitUntil(() -> Phone.num(canvas(), "exitStep") == 1, 5000);
        phone.waitFrames(2);
        phone.screenshot(new File("target/screens/TitleMenuTest-quit-step2.png"));
        assertFalse(phone.isDestroyed());
        // The thread is taken before the final tap so it can be checked to have ended once the
        // MIDlet is destroyed.
        Thread gameThread = (Thread) Phone.field(canvas(), "gameThread");
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil(() -> phone.isDestroyed() && !gameThread.isAlive(), 5000);
        // Quitting this way requests no URL.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void portalAddressIsRequestedThenTheGameQuits() throws Exception {
        phone.toTitle();
        choose(5);
        // Entry 5 asks on screen 90: SOFT_RIGHT declines, and SOFT_LEFT sends the platform request
        // and destroys the MIDlet.
        phone.waitUntil(() -> screen() == 90, 5000);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitUntil(() -> screen() == 6, 5000);
        choose(5);
        phone.waitUntil(() -> screen() == 90, 5000);
        phone.tap(Phone.SOFT_LEFT);
        phone.waitUntil(() -> phone.isDestroyed() && messages.size() == 1, 5000);
        assertTrue(messages.get(0), messages.get(0).endsWith(PORTAL));
        // The same address from the quit confirmation's second step.
        phone.start();
        phone.toTitle();
        choose(6);
        phone.waitUntil(() -> screen() == 91, 5000);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> Phone.num(canvas(), "exitStep") == 1, 5000);
        phone.tap(Phone.FIRE);
        phone.waitUntil(() -> phone.isDestroyed() && messages.size() == 2, 5000);
        assertTrue(messages.get(1), messages.get(1).endsWith(PORTAL));
    }

    /** Moves right through the title entries to entry n and presses FIRE. */
    private void choose(int n) throws Exception {
        // Each RIGHT is followed by a wait for menuIndex to change, so no taps are lost; an entry
        // that is never reached ends in a waitUntil timeout.
        while (Phone.num(canvas(), "menuIndex") != n) {
            int before = Phone.num(canvas(), "menuIndex");
            phone.tap(Phone.RIGHT);
            phone.waitUntil(() -> Phone.num(canvas(), "menuIndex") != before, 5000);
        }
        phone.tap(Phone.FIRE);
    }

    private int screen() {
        return phone.getInt(SCREEN, "screenState");
    }

    private int storedVolume() {
        try {
            // Checked exceptions from the record store are rethrown unchecked, so the method can
            // be used inside the waitUntil conditions.
            return phone.records("sd2_music")[0][0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object canvas() {
        return phone.get("com.fenroto.client.CondorHeroMidlet", "gameCanvas");
    }

}
