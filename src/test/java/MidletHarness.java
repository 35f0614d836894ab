import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(AstralMobile.instance).getDisplayAccess();
    }

    /** Presses and releases a key as MicroEmulator's keyboard does, holding it over two 62 ms frames. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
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
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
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
