/*
 * Drives the GPS features as a user would: it fires menu rows through Emulator.choose, presses
 * commands on the screens they open, and polls shared static state in Settings, TrackStore,
 * BluetoothGpsReader and DeviceScanner with waitFor until the background readers catch up. Private
 * fields and methods of JourneyCanvas and of the lcdui Displayable are reached by reflection.
 * Tests that switch to the Bluetooth source switch back to the internal GPS in finally. Log files
 * are read from the host folders behind the emulated file system.
 */
package ralvaria;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Jobs 3-7: the three GPS sources (internal, Bluetooth found by a search, manual comm: URL), the
 * NMEA log replay and the GPS data log, worked from their menu rows. The licence expiry (2010)
 * stays in force: a Bluetooth, comm: or file session ends after its first read, and the run loop
 * connects again.
 */
public class GpsTest {

  private static final File PHONE_C = new File("target/home/.microemulator/filesystem/c");

  @Test
  public void internalGpsMovesThePositionOnTheInfoScreenAndTheTrack() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    Emulator.gps(false);
    // The track's point count before connecting; a later rise shows that a new point was recorded.
    final int points = TrackStore.trackPointCount;
    Emulator.choose(9, 16); // Connect Int.GPS
    try {
      waitFor("a fix", () -> BluetoothGpsReader.fixValid);
      // Captured after the first fix; the next wait passes only once a later fix changes the CO1
      // text.
      final String shown = Formatter.fieldValue(Settings.fieldCode("CO1"));
      waitFor("the position to move", () -> !Formatter.fieldValue(Settings.fieldCode("CO1")).equals(shown));
      waitFor("a track point", () -> TrackStore.trackPointCount > points);
      assertEquals(52.2, ((GeoPoint) TrackStore.trackPoints.lastElement()).latitude, 0.01);
      assertEquals(0, canvas.mode);
    } finally {
      Emulator.choose(9, 16); // Disconnect
    }
  }

  @Test
  public void bluetoothSearchFindsTheGpsAndTheRunLoopConnectsAgainAfterTheSessionEnds() throws Exception {
    Emulator.canvas();
    useInternalGps(false);
    try {
      Emulator.choose(91, 16); // Search for BT-GPS...
      // The search shows its List as the current screen, and the same List is reused for the
      // service step, which is why its title is polled.
      final List list = (List) current();
      waitFor("the device", () -> list.size() > 0 && list.getString(0).equals("BT GPS"));
      press(list, List.SELECT_COMMAND);
      waitFor("its service", () -> list.getTitle().equals("Select GPS Service"));
      // The recent-device entry is the shown name, then '#', then the service URL from the list's
      // first row.
      final String url = "BT GPS#" + list.getString(0);
      assertTrue(url, url.startsWith("BT GPS#btspp://0B1000000001:1;"));
      press(list, List.SELECT_COMMAND);
      waitFor("the recent device", () -> url.equals(Settings.recentGpsDevices[0]));
      final Field reader = JourneyCanvas.class.getDeclaredField("btGpsReader");
      reader.setAccessible(true);
      // The reader held at selection time, which may be null; a later reader that is non-null and
      // a different object shows the run loop connected again after the limited session ended.
      final Object first = reader.get(Emulator.canvas());
      waitFor("a new connection", () -> reader.get(Emulator.canvas()) != null && reader.get(Emulator.canvas()) != first);
      assertSame(Emulator.canvas(), Display.getDisplay(Emulator.midlet()).getCurrent());
      boolean listed = false;
      // A fresh menu 91 is built to check that the chosen device now appears as a row with id 343.
      MenuList menu = new MenuList((short) 91, null, Emulator.canvas());
      for (int i = 0; i < menu.size(); i++) {
        SettingItem row = (SettingItem) menu.elementAt(i);
        listed |= row.getItemId() == 343 && row.getPlainText().equals("BT GPS");
      }
      assertTrue("menu 91 lists the device", listed);
    } finally {
      useInternalGps(true);
    }
  }

  /**
   * DeviceScanner: a search started while another inquiry runs fails, and starts again once that
   * search is cancelled; so does a cancelled one; and a device whose name was not read is kept
   * under its address.
   */
  @Test
  public void deviceSearchesStartedAgainFindTheServiceAlsoOfADeviceWithoutAName() throws Exception {
    Emulator.canvas();
    // The log is newest first, so anything written from here on lies in the first now.length() -
    // log.length() characters of a later read.
    final String log = Settings.getLogText();
    final DeviceScanner first = new DeviceScanner();
    Thread.sleep(1000);
    final DeviceScanner second = new DeviceScanner(); // the first inquiry still runs
    waitFor("the second inquiry to fail", () -> {
      String now = Settings.getLogText(); // newest first
      int at = now.indexOf("BluetoothStateException");
      // For example, with a 200-character log grown to 260, the exception counts as new only
      // before index 60.
      return at >= 0 && at < now.length() - log.length();
    });
    waitFor("the first device", () -> first.getDeviceCount() > 0);
    first.cancel();
    second.restartSearch();
    waitFor("the device", () -> second.getDeviceCount() > 0);
    // Blanking the first name before selecting means the URL check below expects the device
    // address where the name would be.
    second.getDeviceNames()[0] = null;
    second.selectDevice(0);
    waitFor("its service", second::isSearchDone);
    assertTrue(DeviceScanner.selectedDeviceUrl, DeviceScanner.selectedDeviceUrl.startsWith("0B1000000001#btspp://0B1000000001:1;"));
    final String[] names = first.getDeviceNames();
    first.restartSearch();
    // A restarted search yields a new names array, so this identity check tells the fresh results
    // from the old ones.
    waitFor("the device again", () -> first.getDeviceNames() != names && first.getDeviceCount() > 0);
    first.selectDevice(0);
    waitFor("its service again", first::isSearchDone);
    assertTrue(DeviceScanner.selectedDeviceUrl, DeviceScanner.selectedDeviceUrl.startsWith("BT GPS#btspp://"));
  }

  /** A connection wanted after the internal GPS was switched on and off goes to the recent device. */
  @Test
  public void wantedConnectionAfterTheInternalGpsWasSwitchedOnAndOffGoesToTheRecentDevice() throws Exception {
    Emulator.canvas();
    // The source is switched on and off with no reader present, and again below with one present.
    useInternalGps(false);
    useInternalGps(true);
    useInternalGps(false);
    String recent = Settings.recentGpsDevices[0];
    // Auto-connect is pointed at a serial URL in the 'name#url' form; the old entry is restored in
    // finally.
    Settings.recentGpsDevices[0] = "comm:COM0;baudrate=4800#comm:COM0;baudrate=4800";
    try {
      Settings.gpsRequested = true; // as Auto-Connect read from the settings sets it
      final Field reader = JourneyCanvas.class.getDeclaredField("btGpsReader");
      reader.setAccessible(true);
      // Once a reader exists, toggling the internal GPS on and off must leave the Bluetooth row
      // enabled and showing the search text again.
      waitFor("a reader for the recent device", () -> reader.get(Emulator.canvas()) != null);
      useInternalGps(true);
      useInternalGps(false);
      assertTrue(JourneyCanvas.btGpsItem.isEnabled());
      assertEquals("Search for BT-GPS...", JourneyCanvas.btGpsItem.getPlainText());
    } finally {
      Settings.recentGpsDevices[0] = recent;
      useInternalGps(true);
    }
  }

  @Test
  public void manualCommUrlStartsTheReceiverAndItsFixReachesTheInfoScreen() throws Exception {
    Emulator.canvas();
    useInternalGps(false);
    short buffer = Settings.mapMaxSize;
    Settings.mapMaxSize = 512; // BT Buffer (menu 88, item 301) at its largest: one read holds a fix
    // Reset so that type 3 below can only come from the new serial connection.
    BluetoothGpsReader.connectionType = 0;
    // A fix stamped up to one second before this line still passes the time check below.
    final long start = System.currentTimeMillis() - 1000;
    try {
      Emulator.choose(9, 148); // Enter Manual Connection URL
      TextBox box = (TextBox) current();
      box.setString("comm:COM0;baudrate=4800");
      press(box, "OK");
      waitFor("a fix from the serial port", () -> BluetoothGpsReader.connectionType == 3
          && JourneyTracker.currentPoint.time > start);
      assertTrue(Formatter.fieldValue(1), Formatter.fieldValue(1).startsWith("N52\u00b012'"));
      // A typed URL is stored with itself as both the name and the URL.
      assertEquals("comm:COM0;baudrate=4800#comm:COM0;baudrate=4800", Settings.recentGpsDevices[0]);
    } finally {
      Settings.mapMaxSize = buffer;
      useInternalGps(true);
    }
  }

  @Test
  public void replayReadsTheChosenLogFile() throws Exception {
    Emulator.canvas();
    PHONE_C.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(PHONE_C, "replay.nmea"));
    // Two NMEA sentences, GGA then RMC, with CRLF endings, written as ASCII bytes for the replay
    // to read.
    out.write(("$GPGGA,120000.000,5212.0000,N,00007.8000,E,1,08,1.0,12.0,M,47.0,M,,*6D\r\n"
        + "$GPRMC,120000.000,A,5212.0000,N,00007.8000,E,9.7,80.5,010110,,*39\r\n").getBytes("US-ASCII"));
    out.close();
    useInternalGps(false);
    // The counter before the replay; a growth of at least 48 bytes shows that a block of the file
    // was read.
    final long bytes = TrackStore.gpsBytesRead;
    try {
      Emulator.choose(9, 269); // Replay Log File
      List list = (List) current();
      open(list, "c/");
      open(list, "replay.nmea");
      waitFor("the file as source", () -> "replay.nmea#file:///c/replay.nmea".equals(Settings.recentGpsDevices[0]));
      waitFor("a block read", () -> TrackStore.gpsBytesRead >= bytes + 48);
    } finally {
      useInternalGps(true);
    }
  }

  @Test
  public void gpxLogOfTheTrackIsWrittenAndClosed() throws Exception {
    Emulator.canvas();
    Emulator.gps(false);
    // Only files whose names start with 'TMJ Log' count as logs, so deleting them first makes
    // log() read the one this test writes.
    deleteLogs(PHONE_C);
    Emulator.choose(32, 124); // Log Folder...
    List list = (List) current();
    open(list, "c/");
    // The file list retitles itself with the folder once it is entered, and Select then takes that
    // folder.
    waitFor("folder c/", () -> list.getTitle().equals("c/"));
    press(list, "Select");
    assertEquals("file:///c/", Settings.logFolder);
    // Index 2 of the Log Type row is GPX.
    chooseValue(32, 122, 2); // Log Type: GPX
    // Row 336 toggles, so it is chosen only when the setting is off; the check below needs the
    // network signal element.
    if (!Settings.logNetworkInfo) Emulator.choose(32, 336); // Include CellID/Signal
    // Log Active toggles too, so the finally block chooses it again to turn it off.
    Emulator.choose(32, 337); // Log Active
    try {
      assertTrue(Settings.logEnabled);
      Emulator.choose(18, 48); // Start New Track Section: the next fix is recorded
      Emulator.choose(9, 16); // Connect Int.GPS
      try {
        waitFor("a logged point", () -> log(PHONE_C).indexOf("<trkpt lat=\"52.2") > 0);
      } finally {
        Emulator.choose(9, 16); // Disconnect closes the log
      }
      String gpx = log(PHONE_C);
      assertTrue(gpx, gpx.startsWith("<?xml") && gpx.indexOf("<network_signalstrength>") > 0);
      // After the disconnect, the file must end with the closing trkseg, trk and gpx tags.
      assertTrue(gpx, gpx.endsWith("</trkpt>\r\n</trkseg>\n</trk>\n</gpx>\n"));
    } finally {
      Emulator.choose(32, 337); // Log Active off
    }
  }

  /** A GPX log opened again continues in a new segment before the closing tags it rewrites. */
  @Test
  public void reopenedGpxLogKeepsOneClosingTrailer() throws Exception {
    Emulator.canvas();
    File folder = new File("target/home/.microemulator/filesystem/e");
    folder.mkdirs();
    deleteLogs(folder);
    String logFolder = Settings.logFolder;
    byte format = Settings.logFormat;
    // The log settings are set directly rather than through menus, and they are put back in
    // finally.
    Settings.logFolder = "file:///e/";
    Settings.logFormat = 2;
    Settings.logEnabled = true;
    try {
      for (int i = 0; i < 2; i++) {
        // The second point, at 52.201, is written with seven decimals as 52.2010000, which is what
        // the check below looks for.
        Settings.logTrackPoint(new GeoPoint(52.2 + i / 1000.0, 0.13, 12, System.currentTimeMillis()), false);
        Settings.closeLog();
      }
    } finally {
      Settings.logEnabled = false;
      Settings.logFolder = logFolder;
      Settings.logFormat = format;
    }
    String gpx = log(folder);
    // Reopening must start a new trkseg after the first point and write the trailer only once, so
    // '</gpx>' has one occurrence.
    assertTrue(gpx, gpx.indexOf("</trkpt>\r\n</trkseg>\n<trkseg>\n<trkpt lat=\"52.2010000\"") > 0);
    assertTrue(gpx, gpx.endsWith("</trkpt>\r\n</trkseg>\n</trk>\n</gpx>\n"));
    assertEquals(gpx.indexOf("</gpx>"), gpx.lastIndexOf("</gpx>"));
  }

  /** Menu 88 item 330 switches between the internal and the Bluetooth GPS. */
  private static void useInternalGps(boolean internal) throws Exception {
    // Row 330 flips the source, so it is chosen only when the setting differs from the one wanted.
    if (Settings.internalGps != internal) Emulator.choose(88, 330);
  }

  private static Displayable current() throws Exception {
    // Polls up to 50 times, 100 ms apart (5 s), for any screen other than the canvas; after that
    // it returns whatever is current, canvas or not.
    for (int i = 0; i < 50; i++) {
      Displayable d = Display.getDisplay(Emulator.midlet()).getCurrent();
      if (!(d instanceof JourneyCanvas)) return d;
      Thread.sleep(100);
    }
    return Display.getDisplay(Emulator.midlet()).getCurrent();
  }

  /** Chooses the row of a file list once it is listed, as the fire key does. */
  private static void open(final List list, final String row) throws Exception {
    waitFor(row, () -> {
      for (int i = 0; i < list.size(); i++) {
        if (list.getString(i).equals(row)) {
          // The row is selected inside the poll as soon as it is listed, so the select command
          // below acts on it.
          list.setSelectedIndex(i, true);
          return true;
        }
      }
      return false;
    });
    press(list, List.SELECT_COMMAND);
  }

  private static void press(Displayable screen, Object command) throws Exception {
    // The emulator's Displayable keeps its commands and listener behind non-public methods, which
    // are reached by reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    // A Command argument such as List.SELECT_COMMAND is used as it is; a String picks the added
    // command whose label equals it.
    Command chosen = command instanceof Command ? (Command) command : null;
    Vector all = (Vector) commands.invoke(screen);
    for (int i = 0; i < all.size(); i++) {
      if (((Command) all.elementAt(i)).getLabel().equals(command)) chosen = (Command) all.elementAt(i);
    }
    ((CommandListener) listener.invoke(screen)).commandAction(chosen, screen);
  }

  /** Works a choice row with its value set to the given index, as left/right then fire do. */
  private static void chooseValue(int menuId, int itemId, int index) throws Exception {
    // A fresh menu supplies the row; it is installed as the canvas's current menu so that
    // applyItem acts as if the user had fired the row there.
    MenuList menu = new MenuList((short) menuId, null, Emulator.canvas());
    for (int i = 0; i < menu.size(); i++) {
      SettingItem row = (SettingItem) menu.elementAt(i);
      // Rows with other ids are skipped; for the match, nextChoice steps the value as left/right
      // would until it reaches index.
      if (row.getItemId() != itemId) continue;
      while (row.getSelectedIndex() != index) row.nextChoice(0);
      Field currentMenu = JourneyCanvas.class.getDeclaredField("currentMenu");
      currentMenu.setAccessible(true);
      currentMenu.set(Emulator.canvas(), menu);
      Method apply = JourneyCanvas.class.getDeclaredMethod("applyItem", SettingItem.class);
      apply.setAccessible(true);
      apply.invoke(Emulator.canvas(), row);
    }
  }

  private static void deleteLogs(File folder) {
    File[] files = folder.listFiles();
    // listFiles gives null for a missing folder, which this loop treats as empty.
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].getName().startsWith("TMJ Log")) files[i].delete();
    }
  }

  private static String log(File folder) throws Exception {
    File[] files = folder.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      // Returns the first log found, decoded as UTF-8, or an empty string when there is none, so
      // content checks fail instead of throwing.
      if (files[i].getName().startsWith("TMJ Log")) return new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
    }
    return "";
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // 400 polls 100 ms apart make up the 40 s named in the failure message.
    for (int i = 0; i < 400; i++) {
      if (condition.call()) return;
      Thread.sleep(100);
    }
    fail("no " + what + " within 40 s");
  }
}
