package ralvaria;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts, once for the whole test run, what ./start starts: the stand-in server, and the MIDlet
 * in MicroEmulator (headless, record stores in memory) with its Bluetooth GPS, then waits for
 * the main canvas. Tests then work the app as its menus do.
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
}
