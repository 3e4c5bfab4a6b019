package stubs;

import java.io.File;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Launcher of the phone with its Bluetooth GPS in one JVM: starts bluecove's in-process emulator
 * server, makes the phone's Bluetooth device (the default stack of every thread) and then a second
 * device, the stand-in Bluetooth GPS "BT GPS": discoverable, with a serial port service (UUID
 * 0x1101) that sends the NMEA sentences of stubs.Track once a second to whoever connects. Then it
 * runs MicroEmulator: "stubs.Phone headless ARGS" runs org.microemu.app.Headless ARGS, any other
 * first word (e.g. "main") org.microemu.app.Main ARGS.
 * Defaults it sets when the run has not: bluecove.stack=emulator,
 * bluecove.emulator.properties=stubs/data/bluecove.emulator.properties (names the GPS),
 * microedition.commports=COM0, video.snapshot.encodings="encoding=jpeg encoding=png".
 */
public class Phone implements Runnable {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: stubs.Phone headless|main <MicroEmulator arguments>");
            System.exit(2);
        }
        setDefault("bluecove.stack", "emulator");
        if (new File("stubs/data/bluecove.emulator.properties").exists())
            setDefault("bluecove.emulator.properties", "stubs/data/bluecove.emulator.properties");
        setDefault("microedition.commports", "COM0");
        setDefault("video.snapshot.encodings", "encoding=jpeg encoding=png");
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        LocalDevice.getLocalDevice();
        EmulatorTestsHelper.runNewEmulatorStack(new Phone());
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        if (args[0].equalsIgnoreCase("headless")) org.microemu.app.Headless.main(rest);
        else org.microemu.app.Main.main(rest);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    /** The Bluetooth GPS, on its own stack: serves one connection at a time, as a GPS receiver does. */
    public void run() {
        final Object stack;
        try {
            stack = BlueCoveImpl.getThreadBluetoothStackID();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Thread gps = new Thread("BT GPS") {
            public void run() {
                try {
                    BlueCoveImpl.setThreadBluetoothStackID(stack);
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector
                            .open("btspp://localhost:1101;name=BT GPS");
                    while (true) {
                        StreamConnection link = service.acceptAndOpen();
                        NmeaStream nmea = new NmeaStream();
                        OutputStream out = link.openOutputStream();
                        byte[] b = new byte[512];
                        try {
                            for (int n; (n = nmea.read(b, 0, b.length)) > 0;) {
                                out.write(b, 0, n);
                                out.flush();
                            }
                        } catch (Exception e) {
                            // the phone closed the link
                        }
                        link.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        gps.setDaemon(true);
        gps.start();
    }
}
