package ralvaria;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/**
 * Jobs 25-32: SMS of a position, geotagged photo and audio, their playback, sounds, the
 * instrument, gauge and graph screens with the backlight, and the browser look-ups, worked from
 * their menu rows and keys.
 */
public class MediaTest {

  private static final File PHONE_C = new File("target/home/.microemulator/filesystem/c");
  private static final Pattern MAP_LINK = Pattern.compile("http://[a-z.]+/map/\\?p=([A-Za-z0-9_@]{8})&m$");

  @Test
  public void smsOfAWaypointIsSentWithTheMapLinkToIt() throws Exception {
    File sent = new File("target/sms-media.txt");
    sent.delete();
    System.setProperty("stubs.sms.file", sent.getPath());
    Waypoint2 ben = select(new Waypoint2("Big Ben", null, false, 0, 51.50073, -0.12463, 0, 1, 1));
    try {
      Emulator.choose(10, 171); // the waypoint's Send via SMS
      press(showing("Edit Message Text"), "Next");
      TextBox number = (TextBox) showing("Enter SMS Number");
      number.setString("07700900123");
      press(number, "Send");
      waitFor("the SMS", () -> sent.exists() && sent.length() > 0);
      String[] line = new String(Files.readAllBytes(sent.toPath()), "UTF-8").trim().split("\t");
      assertEquals("07700900123", line[1]);
      String[] text = line[2].split("\\\\n");
      assertEquals("Big Ben:", text[0]);
      assertLinksTo(text[text.length - 1], 51.50073, -0.12463);
      showing(null);
    } finally {
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(ben));
    }
  }

  @Test
  public void shortcutSmsLinksTheCurrentPosition() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    byte action = Settings.zeroKeyAction;
    Settings.zeroKeyAction = 10; // Send Location Via SMS
    try {
      showing(null);
      canvas.keyPressed(Settings.keyCodes[0]); // a first key may only close an alert
      if (!(showingSoon() instanceof TextBox)) canvas.keyPressed(Settings.keyCodes[0]);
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
    Settings.logFolder = "";
    Emulator.choose(9, 16); // Connect Int.GPS
    try {
      waitFor("a fix", () -> BluetoothGpsReader.fixValid && JourneyTracker.smoothedPoint.latitude != 0);
      showing(null);
      Emulator.choose(18, 143); // Tools: Capture Geotagged Photo
      final List list = (List) showing("Select Folder");
      waitFor("the roots", () -> list.size() > 0 && list.getString(0).equals("c/"));
      list.setSelectedIndex(0, true);
      press(list, List.SELECT_COMMAND);
      waitFor("the folder c/", () -> "c/".equals(list.getTitle()));
      press(list, "Select");
      assertEquals("file:///c/", Settings.logFolder);
      showing(null);

      Emulator.choose(18, 143);
      Displayable camera = showing("camera");
      int count = TrackStore.waypoints.size();
      press(camera, "Capture");
      waitFor("the waypoint", () -> TrackStore.waypoints.size() > count);
      Waypoint2 photo = (Waypoint2) TrackStore.waypoints.lastElement();
      assertEquals(76, photo.iconType);
      Matcher m = Pattern.compile("file:///c/TMJ Photo (\\d{8}-\\d{6}) (-?\\d+\\.\\d{6}) (-?\\d+\\.\\d{6})\\.jpg").matcher(photo.link);
      assertTrue(photo.link, m.matches());
      assertEquals("Img:" + m.group(1), photo.label);
      assertEquals(photo.location.latitude, Double.parseDouble(m.group(2)), 1e-6);
      assertEquals(photo.location.longitude, Double.parseDouble(m.group(3)), 1e-6);
      assertEquals(52.2, photo.location.latitude, 0.01);
      byte[] jpeg = Files.readAllBytes(new File(PHONE_C, photo.link.substring(10)).toPath());
      assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
      press(camera, "Done");
      showing(null);
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(photo));
    } finally {
      Emulator.choose(9, 16); // Disconnect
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
      Displayable recorder = showing("recorder");
      int count = TrackStore.waypoints.size();
      press(recorder, "Start");
      Thread.sleep(600);
      press(recorder, "Done");
      waitFor("the waypoint", () -> TrackStore.waypoints.size() > count);
      Waypoint2 audio = (Waypoint2) TrackStore.waypoints.lastElement();
      assertEquals(107, audio.iconType);
      Matcher m = Pattern.compile("file:///c/TMJ Audio (\\d{8}-\\d{6}) -?\\d+\\.\\d{6} -?\\d+\\.\\d{6}\\.amr").matcher(audio.link);
      assertTrue(audio.link, m.matches());
      assertEquals("Aud:" + m.group(1), audio.label);
      byte[] wav = Files.readAllBytes(new File(PHONE_C, audio.link.substring(10)).toPath());
      assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
      assertTrue(wav.length > 4000);
      showing(null);
      TrackStore.removeWaypoint(TrackStore.waypoints.indexOf(audio));
    } finally {
      Settings.logFolder = folder;
    }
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
    Emulator.canvas().selectedWaypoint = w;
    return w;
  }

  private static Displayable current() throws Exception {
    return Display.getDisplay(Emulator.midlet()).getCurrent();
  }

  /**
   * Waits for the screen with that title (a canvas: "camera", "recorder", "viewer"; null: the
   * main canvas) to show; the phone shows a new screen a moment after the app asks for it.
   */
  private static Displayable showing(final String title) throws Exception {
    waitFor(title == null ? "the main screen" : title, () -> title == null ? current() == Emulator.canvas()
        : title.equals(current().getTitle()) || current().getClass().getSimpleName().toLowerCase().indexOf(title.substring(1)) > 0);
    return current();
  }

  private static Displayable showingSoon() throws Exception {
    Thread.sleep(300);
    return current();
  }

  private static void waitFor(String what, Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 300; i++) {
      if (done.call()) return;
      Thread.sleep(50);
    }
    fail("no " + what + " (showing " + current() + ")");
  }

  /** Works the command of that label on the screen, as its soft key does. */
  private static void press(Displayable d, String label) throws Exception {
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
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    listener.setAccessible(true);
    ((CommandListener) listener.invoke(d)).commandAction(c, d);
  }
}
