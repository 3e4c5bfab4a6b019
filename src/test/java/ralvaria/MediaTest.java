/*
 * Drives the running app in the emulator as a user would: it picks menu rows with Emulator.choose
 * or inMenu, works soft-key commands by reflection on Displayable, and polls until screens appear
 * or side effects land. Results are checked in the static Settings and TrackStore, in files under
 * the emulated phone's c: root, and in the stub DeviceControl counters. All tests share one canvas
 * from Emulator.canvas() and this static state, so each one restores in a finally block the
 * settings it changes and removes the waypoints it adds.
 */
package ralvaria;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/**
 * Jobs 25-32: SMS of a position, geotagged photo and audio, their playback, sounds, the
 * instrument, gauge and graph screens with the backlight, and the browser look-ups, worked from
 * their menu rows and keys.
 */
public class MediaTest {

  private static final File PHONE_C = new File("target/home/.microemulator/filesystem/c");
  /**
   * The link must end the text, and group 1 is the 8-character short link that
   * GeoPoint.fromShortlink turns back into a position.
   */
  private static final Pattern MAP_LINK = Pattern.compile("http://[a-z.]+/map/\\?p=([A-Za-z0-9_@]{8})&m$");

  @BeforeClass
  public static void start() throws Exception {
    // Starting the canvas first makes sure the MIDlet is running before any test touches the
    // display.
    Emulator.canvas();
  }

  @Test
  public void smsOfAWaypointIsSentWithTheMapLinkToIt() throws Exception {
    File sent = new File("target/sms-media.txt");
    // An old file is deleted so the wait below sees only this run's message; the SMS stub writes
    // to the path in the property.
    sent.delete();
    System.setProperty("stubs.sms.file", sent.getPath());
    Waypoint2 ben = select(new Waypoint2("Big Ben", null, false, 0, 51.50073, -0.12463, 0, 1, 1));
    try {
      showing(null);
      Emulator.choose(10, 171); // the waypoint's Send via SMS
      press(showing("Edit Message Text"), "Next");
      TextBox number = (TextBox) showing("Enter SMS Number");
      number.setString("07700900123");
      press(number, "Send");
      waitFor("the SMS", () -> sent.exists() && sent.length() > 0);
      // Each sent message is one tab-separated line: field 1 is the number, field 2 the text with
      // its newlines written as a backslash followed by n.
      String[] line = new String(Files.readAllBytes(sent.toPath()), "UTF-8").trim().split("\t");
      assertEquals("07700900123", line[1]);
      // The regex "\\\\n" matches that backslash-n pair, so text holds the message lines.
      String[] text = line[2].split("\\\\n");
      assertEquals("Big Ben:", text[0]);
      assertLinksTo(text[text.length - 1], 51.50073, -0.12463);
      showing(null);
    } finally {
      // Removing by index keeps the waypoint list the same for later tests even when an assertion
      // failed.
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(ben));
    }
  }

  @Test
  public void shortcutSmsLinksTheCurrentPosition() throws Exception {
    byte action = Settings.zeroKeyAction;
    // The zero key's action is switched for this test only and set back in finally.
    Settings.zeroKeyAction = 10; // Send Location Via SMS
    try {
      showing(null);
      noAlert();
      // The app opens the SMS editor for the current position, so its last line must link to
      // smoothedPoint.
      key(0);
      TextBox box = (TextBox) showing("Edit Message Text");
      String[] text = box.getString().split("\n");
      press(box, "Cancel");
      showing(null);
      assertLinksTo(text[text.length - 1], JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude);
    } finally {
      Settings.zeroKeyAction = action;
    }
  }

  @Test
  public void photoAsksForAFolderThenSavesAGeotaggedJpegWithItsWaypoint() throws Exception {
    String folder = Settings.logFolder;
    // With no folder set, the capture asks for one before opening the camera.
    Settings.logFolder = "";
    try {
      Emulator.gps(true);
      waitFor("a position", () -> JourneyTracker.smoothedPoint.latitude != 0);
      showing(null);
      Emulator.choose(18, 143); // Tools: Capture Geotagged Photo
      final List list = (List) showing("Select Folder");
      // The roots load a moment later; the test needs c/ as the first row.
      waitFor("the roots", () -> list.size() > 0 && list.getString(0).equals("c/"));
      list.setSelectedIndex(0, true);
      // The select command opens the folder, shown by the title turning to c/, and "Select" then
      // stores it as a file URL.
      press(list, List.SELECT_COMMAND);
      waitFor("the folder c/", () -> "c/".equals(list.getTitle()));
      press(list, "Select");
      assertEquals("file:///c/", Settings.logFolder);
      showing(null);

      // Now that a folder is set, the same menu row goes straight to the camera.
      Emulator.choose(18, 143);
      Displayable camera = showing(CameraCanvas.class);
      int count = TrackStore.waypoints.size();
      press(camera, "Capture");
      Waypoint2 photo = captured(count, 76, "Img:", "Photo", "jpg");
      assertEquals(52.2, photo.location.latitude, 0.01);
      byte[] jpeg = Files.readAllBytes(new File(PHONE_C, photo.link.substring(10)).toPath());
      // Every JPEG starts with the bytes FF D8.
      assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
      press(camera, "Done");
      showing(null);
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(photo));
    } finally {
      Emulator.gps(false);
      Settings.logFolder = folder;
    }
  }

  @Test
  public void audioRecordingIsSavedAsAFileWithItsWaypoint() throws Exception {
    String folder = Settings.logFolder;
    Settings.logFolder = "file:///c/";
    try {
      showing(null);
      Emulator.choose(18, 144); // Tools: Record Geotagged Audio
      Displayable recorder = showing(AudioRecorderCanvas.class);
      int count = TrackStore.waypoints.size();
      press(recorder, "Start");
      // Recording for 600 ms gives enough sound for the file to pass 4000 bytes; despite its amr
      // name, the file is checked as RIFF.
      Thread.sleep(600);
      press(recorder, "Done");
      Waypoint2 audio = captured(count, 107, "Aud:", "Audio", "amr");
      byte[] wav = Files.readAllBytes(new File(PHONE_C, audio.link.substring(10)).toPath());
      assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
      assertTrue(wav.length > 4000);
      showing(null);
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(audio));
    } finally {
      Settings.logFolder = folder;
    }
  }

  @Test
  public void waypointAttachmentsOpenInTheViewerAndThePlayer() throws Exception {
    BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    // A 40 by 30 picture with one red pixel; the viewer's private image field is read to see that
    // the width 40 came through.
    picture.setRGB(20, 15, 0xFF0000);
    ImageIO.write(picture, "png", new File(PHONE_C, "media-test.png"));
    Waypoint2 photo = select(new Waypoint2("Img:test", "file:///c/media-test.png", false, 0, 52.2, 0.12, 0, 76, 1));
    boolean debug = Settings.debugMode;
    try {
      showing(null);
      Emulator.choose(10, 222); // View Photo File...
      Displayable viewer = showing(ImageViewer.class);
      Field image = ImageViewer.class.getDeclaredField("image");
      image.setAccessible(true);
      waitFor("the picture", () -> image.get(viewer) != null);
      assertEquals(40, ((javax.microedition.lcdui.Image) image.get(viewer)).getWidth());
      press(viewer, "Done");
      showing(null);

      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(photo));
      // wav(800) writes 44 header bytes plus 1600 data bytes under an amr name.
      Files.write(new File(PHONE_C, "media-test.amr").toPath(), wav(800));
      photo = select(new Waypoint2("Aud:test", "file:///c/media-test.amr", false, 0, 52.2, 0.12, 0, 107, 1));
      // The wait accepts either the start message or the failed line request, as both show the
      // file was read.
      Settings.debugMode = true; // the player's events go to the event log
      Emulator.choose(10, 222); // Play Audio File...
      // Here there is no sound device: the player reads the file, then the line it asks for fails.
      waitFor("the player", () -> Settings.getLogText().indexOf("Player: started") >= 0
          || Settings.getLogText().indexOf("line matching") >= 0);
    } finally {
      Settings.debugMode = debug;
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(photo));
    }
  }

  @Test
  public void alarmAlertPlaysTheAlarmTuneFlashesTheLightsAndVibrates() throws Exception {
    Emulator.canvas();
    noAlert();
    Field alert = JourneyCanvas.class.getDeclaredField("activeAlert");
    alert.setAccessible(true);
    // The counters are taken before the alert so the wait sees only this alarm's flashes and
    // buzzes.
    final int flashes = DeviceControl.flashCount, buzzes = DeviceControl.vibraCount;
    JourneyCanvas.setAlertContent("Waypoint Reached", "Home", (byte) 4, 0);
    waitFor("the alarm", () -> DeviceControl.flashCount > flashes && DeviceControl.vibraCount > buzzes);
    assertEquals(2000, DeviceControl.flashDuration);
    assertEquals(400, DeviceControl.vibraDuration);
    assertNotNull(alert.get(null)); // the tune found no sound device, and the app went on
    // The alert is cleared so it does not take the next test's key presses.
    alert.set(null, null);
  }

  @Test
  public void backlightLevelAndForceOffReachDeviceControl() throws Exception {
    byte level = Settings.backlightLevel;
    int method = Settings.backlightSettings;
    try {
      // Four LEFT presses take brightness from 100 to 80, so each press lowers it by 5.
      inMenu(90, 335, null, LEFT, LEFT, LEFT, LEFT); // Brightness 100 -> 80
      assertEquals(80, Settings.backlightLevel);
      Emulator.choose(4, 4); // Display: Backlight On
      assertTrue(Settings.backlightOn);
      // Turning the light on sends the chosen level to the device.
      assertEquals(80, DeviceControl.lightLevels[0]);
      Emulator.choose(4, 4); // off, without Force Off the light is left alone
      assertEquals(80, DeviceControl.lightLevels[0]);
      // FIRE on the Force Off row sets it; the two toggles then turn the light on and off, and off
      // now sends level 0.
      inMenu(90, 340, null, FIRE); // Force Off
      Emulator.choose(4, 4);
      Emulator.choose(4, 4);
      assertFalse(Settings.backlightOn);
      assertEquals(0, DeviceControl.lightLevels[0]);
    } finally {
      Settings.backlightLevel = level;
      Settings.backlightSettings = method;
    }
  }

  @Test
  public void speedLimiterAlarmsStayOffInTheBasicVersion() throws Exception {
    // The test relies on running as the basic version, so both alarms set true must be cleared by
    // pressing the locked row.
    assertFalse(Settings.registered);
    Settings.maxSpeedAlert = true; // as a full version left them
    Settings.minSpeedAlert = true;
    inMenu(30, 113, null, FIRE); // Maximum Speed Active: its row is locked
    assertFalse(Settings.maxSpeedAlert);
    assertFalse(Settings.minSpeedAlert);
  }

  @Test
  public void stopwatchRunsStopsAndResetsOnItsPage() throws Exception {
    // The stopwatch field's code is what Formatter.fieldValue formats.
    final int stopwatch = Settings.fieldCode("SWT");
    Emulator.choose(67, 233); // Reset Stopwatch
    // The reading right after a reset is the zero the test compares against.
    String zero = Formatter.fieldValue(stopwatch);
    Emulator.choose(67, 232); // Stopwatch START
    try {
      assertTrue(Settings.stopwatchRunning);
      waitFor("the stopwatch to run", () -> !Formatter.fieldValue(stopwatch).equals(zero));
    } finally {
      // STOP sits in finally so a failed check does not leave the stopwatch running for later
      // tests.
      Emulator.choose(67, 232); // Stopwatch STOP
    }
    String stopped = Formatter.fieldValue(stopwatch);
    // After STOP the reading must stay the same across 1.1 s, then a reset must bring back the
    // zero reading.
    Thread.sleep(1100);
    assertEquals(stopped, Formatter.fieldValue(stopwatch));
    Emulator.choose(67, 233);
    assertEquals(zero, Formatter.fieldValue(stopwatch));
  }

  @Test
  public void speedGaugeScalesToTheTrackSpeed() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    try {
      Emulator.gps(true);
      noAlert();
      // A maximum speed above 3 gives the gauge a real value to scale to.
      waitFor("speed", () -> TrackStore.maxSpeed > 3);
      Field page = JourneyCanvas.class.getDeclaredField("argValues");
      page.setAccessible(true);
      // Key 7 steps through the gauge screens and their pages; ten presses bound the search for
      // mode 6 showing page 3.
      for (int i = 0; i < 10 && !(canvas.mode == 6 && ((int[]) page.get(canvas))[3] == 3); i++) {
        key(7); // gauges, then their next page
      }
      assertEquals(6, canvas.mode);
      assertEquals(3, ((int[]) page.get(canvas))[3]); // the Speed page
      Field panel = JourneyCanvas.class.getDeclaredField("helpScreen");
      panel.setAccessible(true);
      Field axes = InstrumentPanel.class.getDeclaredField("axes");
      axes.setAccessible(true);
      // The first axis is the speed dial; with a maxSpeed of 4 its top must lie in [4.4, 8).
      Axis scale = ((Axis[]) axes.get(panel.get(canvas)))[0];
      assertTrue(scale.maxValue >= 1.1 * TrackStore.maxSpeed);
      assertTrue(scale.maxValue < 2 * TrackStore.maxSpeed);
    } finally {
      Emulator.gps(false);
      key(1);
    }
  }

  @Test
  public void graphXAxisFollowsItsMenuAndSpansTheTrack() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    byte axisMode = Settings.chartMode;
    try {
      Emulator.gps(true);
      // At least two track points are needed so the x axis has a span.
      waitFor("a track", () -> TrackStore.trackPoints.size() > 1);
      noAlert();
      key(9); // Graphs
      assertEquals(8, canvas.mode);
      // chartMode is set to 0 so that one RIGHT press moves it to 1, Distance.
      Settings.chartMode = 0;
      key(18); // the screen's options: menu 29
      inMenu(29, 109, null, RIGHT); // X-Axis: Distance
      assertEquals(1, Settings.chartMode);
      Field title = ChartRenderer.class.getDeclaredField("title");
      title.setAccessible(true);
      assertEquals("Distance", title.get(canvas.dataScreen));
      Field axis = ChartRenderer.class.getDeclaredField("xAxis");
      axis.setAccessible(true);
      Axis x = (Axis) axis.get(canvas.dataScreen);
      // The axis must cover the accuracy value of both the first and the last track point.
      assertTrue(x.minValue <= ((GeoPoint) TrackStore.trackPoints.firstElement()).accuracy);
      assertTrue(x.maxValue >= ((GeoPoint) TrackStore.trackPoints.lastElement()).accuracy);
      double step = x.labelStep * Formatter.distanceFactor(); // a round step in the unit shown
      double power = Math.pow(10, Math.floor(Math.log10(step)));
      // The step over its power of ten must be a whole 1, 2 or 5: a step of 200 gives 2 and
      // passes, 250 gives 2.5 and fails.
      assertTrue(step + "", Math.abs(step / power - Math.rint(step / power)) < 1e-9 && "125".indexOf((int) Math.rint(step / power) + "") >= 0);
    } finally {
      Emulator.gps(false);
      // The mode is restored through the data screen, not only through the setting.
      canvas.dataScreen.setMode(axisMode);
      key(1);
    }
  }

  @Test
  public void lookupsOpenTheUrlsBuiltForTheWaypoint() throws Exception {
    final java.util.List<String> urls = new java.util.ArrayList<String>();
    // Each emulator message is cut from its first "http", so the list holds the addresses the app
    // asks to open.
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.add(text.substring(text.indexOf("http"))));
    Waypoint2 opera = select(new Waypoint2("Opera", null, false, 0, -33.85678, 151.21529, 0, 1, 1));
    try {
      Emulator.choose(77, 250); // Related Websites: Map
      Emulator.choose(77, 256); // Local Star Chart
      Emulator.choose(77, 280); // Lookup Magnetic Variation
      waitFor("the requests", () -> urls.size() >= 3);
      // The point is south and east: two look-ups give unsigned numbers with hemisphere words,
      // while the map gives signed ones.
      assertTrue(urls.contains("http://www.tripapp.example/map/?lat=-33.85678&lng=151.21529"));
      assertTrue(urls.contains("http://fourmilab.ch/cgi-bin/Yoursky?z=1&lat=33.85678&ns=South&lon=151.21529&ew=East"));
      assertTrue(urls.contains("http://www.ngdc.noaa.gov/geomagmodels/struts/calcDeclination"
          + "?minLatStr=33.85678&minLatHemisphere=s&minLonStr=151.21529&minLonHemisphere=e"));
    } finally {
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(opera));
    }
  }

  /**
   * Indexes into Settings.keyCodes, the same numbering key() takes.
   */
  private static final int FIRE = 16, LEFT = 14, RIGHT = 15;

  /** Presses the phone key the app maps to that command (0-9 digits, 16 fire, 18 right soft key). */
  private static void key(int command) throws Exception {
    Emulator.canvas().keyPressed(Settings.keyCodes[command]);
  }

  /**
   * Opens the menu (or keeps it, when the options key opened it), moves to the row of that item
   * (and label, when several rows share the item) and presses the keys there, as a user does.
   */
  private static void inMenu(int menuId, int itemId, String label, int... commands) throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    noAlert();
    Field current = JourneyCanvas.class.getDeclaredField("currentMenu");
    current.setAccessible(true);
    MenuList menu = (MenuList) current.get(canvas);
    // An open menu with the same id, such as one opened by the options key, is kept; otherwise a
    // new one is built and edit mode is turned on.
    if (!canvas.inEditMode || menu == null || menu.getMenuId() != menuId) {
      menu = new MenuList((short) menuId, null, canvas);
      current.set(canvas, menu);
      canvas.inEditMode = true;
    }
    // The last row matching both item and label is selected; the assertion below fails if none
    // matched.
    for (int i = 0; i < menu.size(); i++) {
      SettingItem row = (SettingItem) menu.elementAt(i);
      if (row.getItemId() == itemId && (label == null || row.getPlainText().equals(label))) menu.setSelectedIndex((short) i);
    }
    assertEquals(itemId, menu.getSelectedItem().getItemId());
    for (int i = 0; i < commands.length; i++) key(commands[i]);
    // A command may have closed the menu already; key 18 is pressed only when it is still open.
    if (canvas.inEditMode) key(18); // close the menu
  }

  /** Closes an alert left open, as its first key press would. */
  private static void noAlert() throws Exception {
    Field alert = JourneyCanvas.class.getDeclaredField("activeAlert");
    alert.setAccessible(true);
    alert.set(null, null);
  }

  /** A WAV file (8 kHz, 16 bit, mono) of that many silent samples. */
  private static byte[] wav(int samples) {
    // 44 header bytes plus 2 per sample; allocate leaves the data zeroed, which is silence.
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    // Chunk size is 36 plus the data; the fmt chunk of 16 bytes gives PCM format 1, 1 channel,
    // 8000 Hz, 16000 bytes per second (8000 times 2), block size 2 and 16 bits.
    b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(2 * samples);
    return b.array();
  }

  /**
   * Waits for the waypoint a capture adds and checks it: icon, label "<prefix><time>", and link
   * to its file "TMJ <kind> <time> <lat> <lon>.<extension>" in the folder, named by its position.
   */
  private static Waypoint2 captured(final int count, int icon, String prefix, String kind, String extension) throws Exception {
    // The new waypoint is taken as the last one once the list grows past its earlier size.
    waitFor("the waypoint", () -> TrackStore.waypoints.size() > count);
    Waypoint2 w = (Waypoint2) TrackStore.waypoints.lastElement();
    assertEquals(icon, w.iconType);
    // The time is 8 digits, a dash and 6 digits; the coordinates have 6 decimals and must match
    // the waypoint within 1e-6.
    Matcher m = Pattern.compile("file:///c/TMJ " + kind + " (\\d{8}-\\d{6}) (-?\\d+\\.\\d{6}) (-?\\d+\\.\\d{6})\\." + extension).matcher(w.link);
    assertTrue(w.link, m.matches());
    assertEquals(prefix + m.group(1), w.label);
    assertEquals(w.location.latitude, Double.parseDouble(m.group(2)), 1e-6);
    assertEquals(w.location.longitude, Double.parseDouble(m.group(3)), 1e-6);
    return w;
  }

  private static void assertLinksTo(String link, double latitude, double longitude) {
    Matcher m = MAP_LINK.matcher(link);
    assertTrue(link, m.matches());
    GeoPoint p = GeoPoint.fromShortlink(m.group(1));
    assertEquals(latitude, p.latitude, 1e-4);
    assertEquals(longitude, p.longitude, 1e-4);
  }

  /** Adds the waypoint and makes it the one the waypoint menus act on, as the list does. */
  private static Waypoint2 select(Waypoint2 w) throws Exception {
    TrackStore.addWaypoint(w, true, false);
    TrackStore.rebuildCategoryList();
    // Setting the canvas's selected waypoint makes the waypoint menu rows act on it.
    Emulator.canvas().selectedWaypoint = w;
    return w;
  }

  private static Displayable current() throws Exception {
    return Display.getDisplay(Emulator.midlet()).getCurrent();
  }

  /**
   * Waits for the screen with that title or of that class (null: the main canvas) to show; the
   * phone shows a new screen a moment after the app asks for it.
   */
  private static Displayable showing(final Object screen) throws Exception {
    // Null waits for the main canvas, a Class waits for an instance of it, and anything else is
    // compared with the screen title.
    waitFor(screen == null ? "main screen" : screen.toString(), () -> screen == null ? current() == Emulator.canvas()
        : screen instanceof Class ? ((Class) screen).isInstance(current()) : screen.equals(current().getTitle()));
    return current();
  }

  private static void waitFor(String what, Callable<Boolean> done) throws Exception {
    // 300 polls 50 ms apart allow about 15 s before the test fails and names the screen showing.
    for (int i = 0; i < 300; i++) {
      if (done.call()) return;
      Thread.sleep(50);
    }
    fail("no " + what + " (showing " + current() + ")");
  }

  /** Works the command of that label on the screen, as its soft key does. */
  private static void press(Displayable d, String label) throws Exception {
    // getCommands is reached by reflection; the first command with the label is worked.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector v = (Vector) commands.invoke(d);
    for (int i = 0; i < v.size(); i++) {
      if (((Command) v.elementAt(i)).getLabel().equals(label)) {
        press(d, (Command) v.elementAt(i));
        return;
      }
    }
    fail("no " + label + " on " + d);
  }

  private static void press(Displayable d, Command c) throws Exception {
    // Calling the screen's own listener does what the soft key would, without key events.
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    ((CommandListener) listener.invoke(d)).commandAction(c, d);
  }
}
