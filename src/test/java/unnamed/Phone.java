package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A 240x320 phone: MicroEmulator 2.0.4 started in-process the way org.microemu.app.Headless starts it,
 * so the game is loaded (and rewritten) by MicroEmulator's MIDletClassLoader. Record stores are files in
 * {@link #rmsDir}, one fresh folder per Phone, kept across stop()/start().
 * Tests must reach the game only through get/set (never by naming game classes in test code).
 */
public class Phone {
    /**
     * These are the key codes of the emulator's buttons. button() looks them up, so a code the
     * device lacks throws.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // This is set when the class loads, before AWT is used, so screenshots need no display.
        System.setProperty("java.awt.headless", "true");
    }

    public final File rmsDir;
    private final String midletClass;
    private final File classes;
    private NoUiDisplayComponent display;
    private MIDlet midlet;
    /**
     * Only the repaint listener writes this, on the emulator's thread. volatile lets the test
     * thread see each count.
     */
    private volatile int frames;

    public Phone() throws Exception {
        // The phone.classes property chooses the game's class folder; the default is
        // target/classes.
        this("com.fenroto.client.CondorHeroMidlet", new File(System.getProperty("phone.classes", "target/classes")));
    }

    public Phone(String midletClass, File classes) throws Exception {
        this.midletClass = midletClass;
        this.classes = classes;
        // A new empty folder per Phone means each test starts with no saves. Tests that restart
        // reuse the same folder.
        rmsDir = Files.createTempDirectory("phone-rms").toFile();
    }

    /** Boots the emulator and the MIDlet (constructor + startApp), waits until its Displayable is shown. */
    public void start() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator and context in private fields, so they are reached by
        // reflection.
        Common emulator = (Common) field(headless, "emulator");
        display = (NoUiDisplayComponent) ((EmulatorContext) field(headless, "context")).getDisplayComponent();
        // The listener is added before the MIDlet starts, so the first frames are counted too.
        display.addDisplayRepaintListener(image -> frames++);
        // Overriding getSuiteFolder puts every record store in rmsDir.
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsDir;
            }
        });
        emulator.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320",
                "--appclasspath", classes.getAbsolutePath(), midletClass)),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // When the MIDlet fails to load, no MIDlet, or a different one, is current.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start, see the emulator log (target/surefire-reports/<TestClass>-output.txt)");
        }
        // The MIDlet gets up to 10 s to show its first Displayable.
        waitUntil(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() != null, 10000);
    }

    /** Ends the MIDlet the way MicroEmulator does before it starts another one (destroyApp(true)). */
    public void stop() throws Exception {
        // A MIDlet that already called notifyDestroyed is not destroyed a second time.
        if (midlet != null && !isDestroyed()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** True once the MIDlet has called notifyDestroyed() (or was stopped). */
    public boolean isDestroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Platform pause / resume, as MicroEmulator does when its window is iconified / restored. */
    public void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Key down on the device button with this MIDP key code (-1..-7, '0'..'9', '*', '#'). */
    public void press(int keyCode) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(keyCode), '\0');
    }

    /** Key up; the device delivers keyReleased 50 ms later, this waits for that. */
    public void release(int keyCode) throws InterruptedException {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(keyCode), '\0');
        // 100 ms covers the device's 50 ms delay before keyReleased.
        Thread.sleep(100);
    }

    /** Press, keep the key down for n painted frames, release. */
    public void hold(int keyCode, int n) throws InterruptedException {
        press(keyCode);
        waitFrames(n);
        release(keyCode);
    }

    /** A short key press (down for 2 frames). */
    public void tap(int keyCode) throws InterruptedException {
        hold(keyCode, 2);
    }

    /** Number of screen repaints so far (the game paints once per loop turn). */
    public int frames() {
        return frames;
    }

    /** Waits until n more frames were painted (or the MIDlet is gone). */
    public void waitFrames(int n) {
        // Frames count from now. A destroyed MIDlet ends the wait early, so a game that quits
        // cannot hang the test. The timeout is 10 s plus 1 s per frame: n = 5 gives 15 s.
        int end = frames + n;
        waitUntil(() -> frames >= end || isDestroyed(), 10000 + n * 1000L);
    }

    /** Polls the condition every 10 ms; AssertionError when it is still false after timeoutMillis. */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the first sleep, so one that is already true returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Static field of a game class, as loaded by the MIDlet's class loader. */
    public Object get(String className, String fieldName) {
        try {
            // A null receiver works only for static fields.
            return staticField(className, fieldName).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String className, String fieldName) {
        // Number covers byte, short and int fields; any other type throws ClassCastException.
        return ((Number) get(className, fieldName)).intValue();
    }

    public void set(String className, String fieldName, Object value) {
        try {
            staticField(className, fieldName).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A game class as loaded by the MIDlet's class loader (for reflection on instances). */
    public Class<?> gameClass(String className) throws ClassNotFoundException {
        // The class must come from the MIDlet's loader, where the live state is. A class with the
        // same name from the test class path would be a separate class with its own statics.
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    /** Records of a record store read from the files (record id i+1 at index i, null if deleted), or null if there is no such store. */
    public byte[][] records(String storeName) throws Exception {
        RecordStore store;
        try {
            // false means the store is not created; a missing store throws
            // RecordStoreNotFoundException.
            store = MIDletBridge.getRecordStoreManager().openRecordStore(storeName, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        try {
            // Record ids start at 1 and are never reused. For ids 1 to 3 with 2 deleted, this
            // gives length 3 and null at index 1.
            byte[][] records = new byte[store.getNextRecordID() - 1][];
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    records[id - 1] = store.getRecord(id);
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    records[id - 1] = null;
                }
            }
            return records;
        } finally {
            // Each open is matched by a close, so test reads leave the store's open count
            // unchanged.
            store.closeRecordStore();
        }
    }

    /** Writes what the display shows now as a PNG. */
    public void screenshot(File png) throws Exception {
        if (display == null || display.getDisplayImage() == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        BufferedImage image = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
        // The image is redrawn onto plain RGB, so the PNG has no alpha whatever type the emulator
        // image is.
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        // This creates target/screens on first use.
        png.getAbsoluteFile().getParentFile().mkdirs();
        ImageIO.write(copy, "png", png);
    }

    private Field staticField(String className, String fieldName) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Field f = gameClass(className).getDeclaredField(fieldName);
        f.setAccessible(true);
        return f;
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no button with key code " + keyCode);
    }

    /** An instance field of an object, e.g. field(get("com.fenroto.client.CondorHeroMidlet", "gameCanvas"), "splashY"). */
    public static Object field(Object owner, String name) throws Exception {
        // The runtime class is searched alone, so a field declared in a superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A numeric instance field of a game object, as an int. */
    public static int num(Object owner, String name) {
        try {
            return ((Number) field(owner, name)).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the splash: music on, past "press any key", to the title menu (screen 6). */
    public void toTitle() throws Exception {
        waitUntil(() -> getInt("unnamed.GameScreen", "screenState") == 100, 10000);
        Object canvas = get("com.fenroto.client.CondorHeroMidlet", "gameCanvas");
        Object splash = field(canvas, "introScreen");
        // FIRE is sent only once the intro has reached state 1.
        waitUntil(() -> num(splash, "state") == 1, 20000);
        tap(FIRE);
        waitUntil(() -> getInt("unnamed.GameScreen", "screenState") == 80 && num(canvas, "splashY") > 160, 30000);
        tap(FIRE);
        waitUntil(() -> getInt("unnamed.GameScreen", "screenState") == 6, 5000);
    }

    /** Title, new game, until the start scripts have played out on the map (screen 18, no script running). */
    public void newGameToMap() throws Exception {
        toTitle();
        tap(FIRE);
        // The start scripts get up to 60 s. ScriptEngine state 0 means no script is running.
        waitUntil(() -> getInt("unnamed.GameScreen", "screenState") == 18 && getInt("unnamed.ScriptEngine", "state") == 0, 60000);
    }

    /** No random fights on the walks that follow. */
    public void noRandomFights() {
        set("unnamed.GameScreen", "encounterEnabled", false);
        set("unnamed.GameScreen", "savedEncounterFlag", false);
    }
}
