package ralvaria;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts, once for the whole test run, what ./start starts: the stand-in server, and the MIDlet
 * in MicroEmulator (headless, record stores in memory) with its Bluetooth GPS, then waits for
 * the main canvas. Tests then work the app as its menus do, and put back the shared state they
 * change (GPS connection, settings, waypoints, route, track) with the helpers below.
 */
final class Emulator {

    private static JourneyCanvas canvas;

    static synchronized JourneyCanvas canvas() throws Exception {
        if (canvas == null) {
            String net = "target/net";
            new ProcessBuilder("stubs/server/setup", net).redirectErrorStream(true)
                    .redirectOutput(new java.io.File("target/setup.log")).start().waitFor();
            stubs.server.StandInServer.main(new String[] { "--keystore", net + "/server.p12",
                    "--log", net + "/requests.log" });
            stubs.Phone.main(new String[] { "headless", "--rms", "memory", "--appclassloader", "system",
                    "ralvaria.TMJ", "--propertiesjad", "src/main/jad/TMJ.jad" });
            for (int i = 0; i < 600 && canvas == null; i++) {
                Thread.sleep(100);
                Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                if (d instanceof JourneyCanvas) canvas = (JourneyCanvas) d;
            }
            if (canvas == null) throw new IllegalStateException("the main canvas never showed");
        }
        return canvas;
    }

    static TMJ midlet() {
        return (TMJ) MIDletBridge.getCurrentMIDlet();
    }

    /** Opens menu menuId and chooses the row itemId in it, as the fire key on that row does. */
    static void choose(int menuId, int itemId) throws Exception {
        JourneyCanvas c = canvas();
        MenuList menu = new MenuList((short) menuId, null, c);
        int row = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (((SettingItem) menu.elementAt(i)).getItemId() == itemId) row = i;
        }
        if (row < 0) throw new IllegalArgumentException("menu " + menuId + " has no row " + itemId);
        java.lang.reflect.Field current = JourneyCanvas.class.getDeclaredField("currentMenu");
        current.setAccessible(true);
        current.set(c, menu);
        menu.setSelectedIndex((short) row);
        Method apply = JourneyCanvas.class.getDeclaredMethod("applyItem", new Class[] { SettingItem.class });
        apply.setAccessible(true);
        apply.invoke(c, new Object[] { menu.getSelectedItem() });
    }

    /**
     * Connects the internal GPS (menu 9, Connect Int.GPS, choosing the internal GPS first where
     * the Bluetooth one is chosen) and waits for its fix, or disconnects it and waits for its
     * reader to end and let go of the fix; nothing when it is so already.
     */
    static void gps(boolean on) throws Exception {
        JourneyCanvas c = canvas();
        if (!Settings.internalGps) choose(88, 330);
        Field reader = JourneyCanvas.class.getDeclaredField("gpsReader");
        reader.setAccessible(true);
        if ((reader.get(c) != null) != on) {
            for (int i = 0; on && i < 100 && readerRuns(); i++) Thread.sleep(100); // one told to stop ends first
            choose(9, 16);
        }
        for (int i = 0; i < 200 && !gpsIs(on); i++) Thread.sleep(100);
        if (!gpsIs(on)) throw new AssertionError(on ? "no GPS fix" : "the GPS reader goes on after Disconnect");
    }

    private static boolean gpsIs(boolean on) {
        return on ? BluetoothGpsReader.fixValid && BluetoothGpsReader.sentenceReceived
                : !readerRuns() && !BluetoothGpsReader.sentenceReceived;
    }

    /** Whether an internal GPS reader's thread runs (one told to stop ends after its sleep). */
    private static boolean readerRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals(GpsReader.class.getName()) && e.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    /** Clears all waypoints (menu 39, Clear all groups) and waits for it. */
    static void clearWaypoints() throws Exception {
        choose(39, 138);
        for (int i = 0; i < 50 && TrackStore.waypoints.size() > 0; i++) Thread.sleep(100);
        if (TrackStore.waypoints.size() > 0) throw new AssertionError("waypoints left after Clear");
    }

    /** Empties the track, then clears all waypoints and the route through their rows (below). */
    static void clearJourney() throws Exception {
        TrackStore.clearTrack();
        clearWaypoints();
        clearRoute();
    }

    /** Clears the route (menu 2, Clear Route) and waits for it. */
    static void clearRoute() throws Exception {
        choose(2, 18);
        for (int i = 0; i < 50 && TrackStore.routePoints.size() > 0; i++) Thread.sleep(100);
        if (TrackStore.routePoints.size() > 0) throw new AssertionError("route left after Clear");
    }

    /**
     * Keeps the values of the fields of owner (a class: its static fields; else the object's own)
     * as they are now in the running app, array contents copied; running the result puts them
     * back (array contents into the arrays the app holds, where they fit).
     */
    static Runnable keep(Object owner) throws Exception {
        canvas();
        final Object target = owner instanceof Class ? null : owner;
        final Map<Field, Object> kept = new HashMap<Field, Object>();
        for (Field f : (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) == (target == null) && !f.isSynthetic()) {
                f.setAccessible(true);
                kept.put(f, copy(f.get(target)));
            }
        }
        return new Runnable() {
            public void run() {
                try {
                    for (Map.Entry<Field, Object> e : kept.entrySet()) {
                        Field f = e.getKey();
                        Object now = f.get(target), was = e.getValue();
                        if (was != null && was.getClass().isArray() && now != null && now.getClass() == was.getClass()
                                && Array.getLength(now) == Array.getLength(was)) {
                            System.arraycopy(copy(was), 0, now, 0, Array.getLength(was));
                        } else if (!Modifier.isFinal(f.getModifiers())) {
                            f.set(target, copy(was));
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) return value;
        int n = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) Array.set(copy, i, copy(Array.get(value, i)));
        return copy;
    }
}
