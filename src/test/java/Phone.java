import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/*
 * Test helper: runs the MIDlet S in MicroEmulator's headless runner on the phone of
 * stubs/device, presses that phone's buttons (the key codes its device file gives them) and reads the
 * game's static state. Each start loads S in a new MIDlet class loader, so the game starts
 * afresh, while the emulator and its record stores outlive it.
 */
final class Phone {
    private static ClassLoader game;

    private Phone() {
    }

    /** Starts S with no record stores left from earlier starts. */
    static void startClean() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--device", "device/device.xml", "--appclasspath", "target/classes", "S"});
            started(null);
            return;
        }
        stop();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        start();
    }

    /** Starts S again in the same emulator, so with the record stores of the last start. */
    static void start() throws Exception {
        stop();
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started(old);
    }

    private static void started(MIDlet old) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!running() || MIDletBridge.getCurrentMIDlet() == old) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("S did not start");
            }
            Thread.sleep(20);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("splashKeySent", Boolean.TRUE);
    }

    /** Whether S is the running MIDlet. */
    static boolean running() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && "S".equals(midlet.getClass().getName());
    }

    /** Ends the MIDlet the way the phone does: destroyApp, which stops the worker. */
    static void stop() throws Exception {
        if (running()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            Thread.sleep(200);
        }
    }

    /**
     * Presses and releases a button of the device (UP, SELECT, SOFT2, 5 ...): its key code, as the
     * device file sets it, goes to the canvas the way the emulator delivers keys.
     */
    static void press(String name) throws Exception {
        Device device = DeviceFactory.getDevice();
        J2SEButton button = button(device.getButtons(), name);
        if (button == null) {
            button = button(device.getSoftButtons(), name);
        }
        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        deliver(canvas, "keyPressed", button.getKeyCode());
        deliver(canvas, "keyReleased", button.getKeyCode());
        passes(2);
    }

    /**
     * Queues the key while the worker waits for a frame, which it cannot get while the canvas is
     * locked here: the worker sets its queue length back to 0 after its last check of it, so a
     * key queued in between would be lost.
     */
    private static void deliver(Object canvas, String method, int keyCode) throws Exception {
        synchronized (canvas) {
            set("needsRepaint", Boolean.TRUE);
            long end = System.currentTimeMillis() + 1000;
            while (!Boolean.TRUE.equals(get("repaintRequested")) && get("thread") != null
                    && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            canvas.getClass().getMethod(method, new Class[] {int.class}).invoke(canvas,
                    new Object[] {new Integer(keyCode)});
        }
        taken();
    }

    /** Waits until the worker has emptied its key queue. */
    private static void taken() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (getInt("keyQueueLength") > 0 && get("thread") != null && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    static void press(String name, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(name);
        }
    }

    private static J2SEButton button(Vector buttons, String name) {
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equals(name)) {
                return b;
            }
        }
        return null;
    }

    /** Waits until the worker has run n more passes of its loop (each pass ticks the clock). */
    static void passes(int n) throws Exception {
        int start = (Integer) get("clockTicks");
        long end = System.currentTimeMillis() + 5000;
        while ((Integer) get("clockTicks") - start < n && System.currentTimeMillis() < end && get("thread") != null) {
            Thread.sleep(5);
        }
    }

    static void waitFor(String field, Object value) throws Exception {
        waitFor(field, value, 10000);
    }

    static void waitFor(String field, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!value.equals(get(field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(field) + ", not " + value);
            }
            Thread.sleep(10);
        }
        // the value may change in the middle of a pass; the rest of that pass runs first
        passes(2);
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = game.loadClass("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A member of an object of the game, such as a player's score. */
    static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static String text(int id) throws Exception {
        return ((String[]) get("texts"))[id];
    }

    /** Page ids from the root of the menu stack up to the page on top. */
    static String pages() throws Exception {
        int[] stack = (int[]) get("menuStack");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= getInt("menuDepth"); i++) {
            sb.append(i == 0 ? "" : " ").append(stack[i]);
        }
        return sb.toString();
    }

    /** Record 1 of a record store, or null. */
    static byte[] record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static Object call(String method, Class[] types, Object[] args) throws Exception {
        Method m = game.loadClass("GameScreen").getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
