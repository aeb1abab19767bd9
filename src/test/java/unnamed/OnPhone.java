package unnamed;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/** Starts the game on a fresh Phone before each test; after it, keeps a screenshot of the last screen and stops. */
public abstract class OnPhone {
    protected Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.start();
    }

    @After
    public void stop() throws Exception {
        try {
            // The screenshot is in try, so a failing one ("nothing painted yet") still stops the
            // MIDlet before the next test.
            phone.screenshot(new File("target/screens/" + getClass().getSimpleName() + "-last.png"));
        } finally {
            phone.stop();
        }
    }
}
