import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet AstralMobile in MicroEmulator without a window, the way the program starts
 * (one per JVM: surefire forks a fresh JVM for each test class), and drives it: keys, fields, RMS.
 */
public class MidletHarness {
    /** MicroEmulator key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, KEY0 = 48;

    public static AstralMobile midlet;
    public static Displayable canvas;

    /** Starts the MIDlet (once) and waits until its canvas is current. */
    public static synchronized void start() {
        if (canvas != null) {
            return;
        }
        // --propertiesjad gives getAppProperty the MIDlet attributes (the JAR's manifest)
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/jad/AstralMobile.jad", "--appclassloader", "system", "AstralMobile"}));
        t.setDaemon(true);
        t.start();
        if (!waitFor(() -> AstralMobile.instance != null && display() != null && display().getCurrent() != null, 20000)) {
            throw new AssertionError("the MIDlet did not start or its canvas did not become current");
        }
        midlet = AstralMobile.instance;
        canvas = display().getCurrent();
    }

    /**
     * Starts the MIDlet anew in the same emulator, which keeps its memory record store, as the
     * emulator's launcher does after the MIDlet has ended.
     */
    public static synchronized void restart() {
        AstralMobile old = AstralMobile.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        if (!waitFor(() -> AstralMobile.instance != old && display().getCurrent() instanceof GameScreen, 20000)) {
            throw new AssertionError("the MIDlet did not start anew");
        }
        midlet = AstralMobile.instance;
        canvas = display().getCurrent();
    }

    /** Waits for the sound prompt, answers it with key (LEFT_SOFT "Yes", RIGHT_SOFT "No") and waits for the menu. */
    public static void toMenu(int key) {
        if (!inState(1, 6, 10000)) {
            throw new AssertionError("no sound prompt");
        }
        press(key);
        if (!inState(2, 2, 3000)) {
            throw new AssertionError("no main menu after the sound prompt");
        }
    }

    /** Waits out the level's "Level N" screen and its text, if any (Next), until play runs. */
    public static void toPlay() {
        assertTrue("level text or play", waitFor(() -> getInt("screenState") == 6
                && (getInt("playStep") == 3 || getInt("screenStep") == 2), 8000));
        if (getInt("playStep") != 3) {
            press(FIRE);
        }
        assertTrue("playing", waitFor(() -> getInt("playStep") == 3, 3000));
    }

    /**
     * With levels up to reached (standing in for play), Start offers New Game / Continue, and Continue
     * opens level select showing the highest level reached.
     */
    public static void continueToLevelSelect(int reached) {
        set("reachedLevel", (byte) reached);
        press(FIRE);
        assertTrue("New Game / Continue", inState(2, 3, 2000));
        press(DOWN);
        sleep(200);
        press(LEFT_SOFT);
        assertTrue("level select", waitFor(() -> getInt("screenState") == 2
                && getInt("screenStep") == 11 && getInt("subStep") == 1, 2000));
        assertEquals(reached, getInt("columnIndex"));
    }

    /** Whether screenState and screenStep reach the given values within timeoutMillis. */
    public static boolean inState(int screenState, int screenStep, long timeoutMillis) {
        return waitFor(() -> getInt("screenState") == screenState && getInt("screenStep") == screenStep, timeoutMillis);
    }

    /** Moves the main menu's highlight down to item index, waiting out the menu's key repeat delay. */
    public static void highlight(int index) {
        for (int i = 0; i < 6 && getInt("menuIndex") != index; i++) {
            press(DOWN);
            sleep(200);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(AstralMobile.instance).getDisplayAccess();
    }

    /** Presses and releases a key as MicroEmulator's keyboard does, holding it over two 62 ms frames. */
    public static void press(int keyCode) {
        DisplayAccess display = display(); // the same display even when the press ends the MIDlet
        display.keyPressed(keyCode);
        sleep(150);
        display.keyReleased(keyCode);
        sleep(100);
    }

    /** The current screen (Displayable) of the MIDlet. */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** A field of the canvas by name (private or inherited). */
    public static Object get(String name) {
        return get(canvas, name);
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** A field of an object, or a static field when owner is a Class. */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of the canvas, standing in for what play would have set. */
    public static void set(String name, Object value) {
        try {
            field(canvas, name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Polls the condition every 20 ms; false when it did not hold within timeoutMillis. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** The records of a record store (index 0 = record id 1), or null when the store does not exist. */
    public static byte[][] records(String storeName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            try {
                byte[][] out = new byte[rs.getNextRecordID() - 1][];
                for (int id = 1; id <= out.length; id++) {
                    try {
                        out[id - 1] = rs.getRecord(id);
                    } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                        // a deleted record stays null
                    }
                }
                return out;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
