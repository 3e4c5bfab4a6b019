package ralvaria;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 11-18 and 22 against the stand-in server: the account login, uploads, friends, waypoint
 * sync, route download, online routing, place search, cell position, raster and vector tiles.
 * What the server received is read back from its log, target/net/requests.log.
 */
public class WebLinkTest {

  private static final File LOG = new File("target/net/requests.log");

  /** Job 18: menu 92 Login sends the name and password, and the reply's account is stored. */
  @Test
  public void loginFromTheAccountMenuStoresTheDevice() throws Exception {
    Settings.licenseUser = "";
    login("walker", "walk123");
    await(() -> "1234567".equals(Settings.licenseUser));
    assertEquals("walker", Settings.licenseEmail);
    assertEquals("wk7391", Settings.licenseCode);
  }

  /** A wrong password brings the server's M| message and leaves the stored account as it was. */
  @Test
  public void wrongPasswordShowsTheServerMessage() throws Exception {
    online();
    Field alert = JourneyCanvas.class.getDeclaredField("pendingAlertTitle");
    alert.setAccessible(true);
    alert.set(null, "");
    login("walker", "wrong1");
    await(() -> "Login Failed".equals(alert.get(null)));
    assertEquals("1234567", Settings.licenseUser);
    assertEquals("wk7391", Settings.licenseCode);
  }

  /** Menu 92 "Enter TMJ Device Code Manually" stores the three account fields as typed. */
  @Test
  public void deviceCodeEnteredByHand() throws Exception {
    Emulator.choose(92, 3);
    Form form = (Form) screen();
    ((TextField) form.get(0)).setString("runner");
    ((TextField) form.get(1)).setString("3456789");
    ((TextField) form.get(2)).setString("rn5102");
    ok(form);
    assertEquals("runner", Settings.licenseEmail);
    assertEquals("3456789", Settings.licenseUser);
    assertEquals("rn5102", Settings.licenseCode);
    online();
  }

  /**
   * Job 14: with upload enabled the track goes to the server and its points are marked sent;
   * method 0 posts the data block, longer than the URL limit, with its length in ps=.
   */
  @Test
  public void uploadSendsTheTrack() throws Exception {
    long mark = sendTrack(52.2, 30);
    await(() -> count(since(mark), "loc[] = 52.2") == 30);
    await(() -> ((GeoPoint) TrackStore.trackPoints.elementAt(29)).hasFlag(4));
    assertTrue(((GeoPoint) TrackStore.trackPoints.elementAt(0)).hasFlag(4));
    String log = since(mark);
    assertTrue(log.indexOf(" new = y") >= 0); // in the URL or the posted block
    assertTrue(log.indexOf(" POST https://secure.webhost.example/store070.php5") >= 0);
    assertTrue(log.indexOf("  ps = ") >= 0 && log.indexOf("  (body) loc[] = 52.2") >= 0);
  }

  /** Method 2 sends everything in the URL, so a long track goes over several GET requests. */
  @Test
  public void getOnlyMethodSplitsTheTrack() throws Exception {
    Settings.waypointSymbolSet = 2;
    try {
      long mark = sendTrack(52.3, 40);
      await(() -> count(since(mark), "loc[] = 52.3") == 40);
      String log = since(mark);
      assertEquals(-1, log.indexOf(" POST "));
      assertEquals(0, count(log, "(body)"));
      assertTrue(count(log, " GET https://secure.webhost.example/") >= 2);
    } finally {
      Settings.waypointSymbolSet = 0;
    }
  }

  /** Job 15: a friend's position, sent from their phone, comes back as a flagged waypoint. */
  @Test
  public void friendsPositionBecomesAFlaggedWaypoint() throws Exception {
    online();
    InputStream in = new URL("https://secure.webhost.example/store070.php5?un=2345678"
        + "&liveloc=51.512345%2C-0.111111%2C5%2C010524%2C123456%2C0%2C0%2C0").openStream();
    in.close();
    Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    sent.clear();
    sent.set(2024, Calendar.MAY, 1, 12, 34, 56);
    await(() -> waypoint("cyclist", true) != null
        && Math.abs(waypoint("cyclist", true).location.latitude - 51.512345) < 1e-6);
    assertEquals(-0.111111, waypoint("cyclist", true).location.longitude, 1e-6);
    assertEquals(sent.getTime().getTime(), waypoint("cyclist", true).location.time, 999);
  }

  /**
   * Job 16: "Update Waypoints Now" sends the new waypoints (one at the position, one typed in with
   * no description) and brings back the account's waypoints of the synced groups; a group synced
   * within 50 km leaves out the far one.
   */
  @Test
  public void waypointSyncSendsAndReceives() throws Exception {
    String label = "Picnic " + System.currentTimeMillis() % 100000, typed = "Typed " + label.substring(7);
    enter(45, 43, label);
    enter(46, 178, "52.31", "-1.49", typed); // Enter Coords: a name and no description
    GeoPoint at = waypoint(typed, false).location; // View Coordinates: 0 m from itself
    assertEquals(0, GeoPoint.distance3d(at, GeoPoint.copyOf(at)), 1);
    Settings.waypointLevels[2] = 6;
    try {
      long mark = LOG.length();
      Emulator.choose(72, 14);
      await(() -> waypoint(label, false) != null && waypoint(label, false).kind > 0
          && waypoint(typed, false) != null && waypoint(typed, false).kind > 0);
      String log = since(mark);
      assertTrue(log.indexOf("wpu[] = W|0|") >= 0 && log.indexOf("|" + label + "|") >= 0);
      assertTrue(log.indexOf("|" + typed + "|nc|52.31|") >= 0);
      assertTrue(log.indexOf("  wpt[2] = 50") >= 0);
      assertNotNull(waypoint("Meeting point", false));
      // its time comes in epoch seconds: the stand-in's start, not 1970
      assertEquals(System.currentTimeMillis(), waypoint("Meeting point", false).location.time, 86400000L);
      assertEquals(-1, log.indexOf("Far hill"));
    } finally {
      Settings.waypointLevels[2] = 1;
    }
  }

  /** Job 12: the route list fills menu 20 and 19, and a chosen route replaces the route. */
  @Test
  public void downloadedRouteReplacesTheRoute() throws Exception {
    online();
    TrackStore.markers.removeAllElements();
    Emulator.choose(20, 85);
    await(() -> TrackStore.markers.size() == 2 && TrackStore.annotations.size() == 3);
    MenuList folders = new MenuList((short) 20, null, Emulator.canvas());
    assertEquals("Walks", ((SettingItem) folders.elementAt(1)).getText());
    MenuList routes = new MenuList((short) 19, (SettingItem) folders.elementAt(1), Emulator.canvas());
    assertEquals(2, routes.size());
    assertEquals("Westminster to Tower", ((SettingItem) routes.elementAt(0)).getText());
    TrackStore.clearRoute();
    fire(routes, 0);
    await(() -> TrackStore.routePoints.size() == 7);
    assertEquals("Westminster Bridge", ((MapPoint) TrackStore.routePoints.firstElement()).label);
    assertEquals(51.508530, ((MapPoint) TrackStore.routePoints.lastElement()).location.latitude, 1e-6);
  }

  /** Job 11: "Calculate Route" asks the server for a route between the ends of the route. */
  @Test
  public void onlineRouteReplacesTheRoute() throws Exception {
    online();
    TrackStore.clearRoute();
    TrackStore.insertRoutePoint(new MapPoint(51.500729, -0.124625, 0), -1, false);
    TrackStore.insertRoutePoint(new MapPoint(51.508530, -0.076132, 0), -1, false);
    long mark = LOG.length();
    Emulator.choose(79, 253);
    await(() -> TrackStore.routePoints.size() > 2);
    assertTrue(since(mark).indexOf("autorte = 51.50073|-0.124625|51.50853|-0.076132|") >= 0);
    assertEquals("Start", ((MapPoint) TrackStore.routePoints.firstElement()).label);
    assertEquals("Destination", ((MapPoint) TrackStore.routePoints.lastElement()).label);
    assertEquals(51.508530, ((MapPoint) TrackStore.routePoints.lastElement()).location.latitude, 1e-5);
  }

  /** Job 13: a place search lists the server's results on the waypoint screen's search tab. */
  @Test
  public void placeSearchListsTheResults() throws Exception {
    byte list = JourneyCanvas.activeListIndex;
    try {
      enter(80, 258, "Tower");
      await(() -> TrackStore.searchResults.size() == 5);
      assertEquals(1, Emulator.canvas().mode);
      assertEquals(9, JourneyCanvas.activeListIndex);
      assertNotNull(waypoint(TrackStore.searchResults, "Tower Bridge"));
    } finally {
      JourneyCanvas.activeListIndex = list; // the waypoint list's tab as it was
      TrackStore.rebuildCategoryList();
      Emulator.canvas().setMode((byte) 0);
    }
  }

  /** Job 17: without a GPS fix the position the server holds for the account becomes the app's. */
  @Test
  public void cellPositionWithoutAFix() throws Exception {
    Emulator.gps(false);
    BluetoothGpsReader.fixValid = false; // what a Bluetooth session's last sentence may have left
    online();
    long mark = LOG.length();
    JourneyTracker.currentPoint.latitude = 0;
    JourneyTracker.currentPoint.longitude = 0;
    await(() -> JourneyTracker.currentPoint.latitude != 0 && since(mark).indexOf("-> X|") >= 0);
    String x = since(mark).substring(since(mark).lastIndexOf("-> X|") + 5);
    assertEquals(Double.parseDouble(x.split("\\|")[0]), JourneyTracker.currentPoint.latitude, 1e-6);
    assertEquals(Double.parseDouble(x.split("\\|")[1]), JourneyTracker.currentPoint.longitude, 1e-6);
    assertEquals(4, BluetoothGpsReader.connectionType);
    GeoPoint place = new GeoPoint(JourneyTracker.currentPoint.latitude + 0.03, JourneyTracker.currentPoint.longitude,
        JourneyTracker.smoothedPoint.altitude); // the altitude X| takes from the last GPS reading
    assertEquals(3336, GeoPoint.distance3d(JourneyTracker.smoothedPoint, place), 20); // View Coordinates
  }

  /** Job 22: the map screen with an online source fetches tiles, shows them and caches them. */
  @Test
  public void mapScreenShowsRasterTiles() throws Exception {
    online();
    JourneyCanvas canvas = Emulator.canvas();
    fire(new MenuList((short) 82, null, canvas), 0);
    assertEquals(1, Settings.mapSource);
    long mark = LOG.length();
    mapScreen();
    int z = MapTile.getZoom();
    await(() -> MapTile.getTileInfo().indexOf("KB)") >= 0);
    String log = since(mark);
    assertTrue(log.indexOf(".tile.openstreetmap.org/" + z + "/") >= 0);
    String[] tile = log.substring(log.indexOf("PNG tile " + z + "/") + 9).split("[/\n]");
    assertNotNull(FileStore.load("tmjo:s1t256z" + z + "r" + tile[2] + "c" + tile[1]));
    /* The stand-in's tiles have one background colour per zoom; it shows around any panel */
    int w = JourneyCanvas.screenWidth, h = JourneyCanvas.screenHeight;
    Image shot = Image.createImage(w, h);
    canvas.paint(shot.getGraphics());
    int[] pixels = new int[w * h];
    shot.getRGB(pixels, 0, w, 0, 0, w, h);
    int background = java.awt.Color.getHSBColor((z * 0.137f) % 1f, 0.25f, 0.95f).getRGB();
    assertTrue(count(pixels, background) > w * h / 20);
    canvas.setMode((byte) 0);
  }

  /** Tiles are fetched only while the upload link is active and its last response was good. */
  @Test
  public void noTileDownloadsWhileTheLinkIsOff() throws Exception {
    online();
    Emulator.choose(5, 2);
    assertFalse(TMJ.connection.isActive());
    try {
      long mark = LOG.length();
      MapTile.setZoom(12);
      JourneyCanvas canvas = Emulator.canvas();
      mapScreen();
      canvas.paint(Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight).getGraphics());
      Thread.sleep(2000);
      assertEquals(-1, since(mark).indexOf("PNG tile 12/"));
    } finally {
      MapTile.setZoom(15);
      Emulator.canvas().setMode((byte) 0);
      online();
    }
  }

  /** The vector tile server answers NOLICENSE: "Trial Expired", and no further requests. */
  @Test
  public void vectorTileRequestEndsInTrialExpired() throws Exception {
    online();
    String url = "http://www.tilemaps.example/vector.php5";
    Settings.tileServerUrl = url;
    Settings.tileUrlStyle = 1;
    long mark = LOG.length();
    JourneyCanvas canvas = Emulator.canvas();
    canvas.setMode((byte) 3);
    await(() -> "TRIALEXPIRED".equals(Settings.tileServerUrl));
    assertTrue(since(mark).indexOf("GET http://www.tilemaps.example/vector.php5") >= 0);
    Thread.sleep(1000); // requests of other slots already under way land first
    for (int i = 0; i < TMJ.mapTiles.length; i++) {
      TMJ.mapTiles[i] = null;
    }
    long after = LOG.length();
    Thread.sleep(3000);
    assertEquals(-1, since(after).indexOf("tilemaps"));
    canvas.setMode((byte) 0);
  }

  /** Five failed requests in a row make the link back off; a good reply ends it. */
  @Test
  public void failuresBackOff() throws Exception {
    online();
    Field url = WebSync.class.getDeclaredField("secureServerUrl");
    url.setAccessible(true);
    Object good = url.get(null);
    long mark = LOG.length();
    url.set(null, "https://secure.webhost.example/missing.php5");
    try {
      await(() -> TMJ.connection.isBackingOff());
      assertTrue(count(since(mark), "GET https://secure.webhost.example/missing.php5") >= 5);
    } finally {
      url.set(null, good);
    }
    await(() -> !TMJ.connection.isBackingOff() && TMJ.connection.isLastResponseOk());
  }

  private static Runnable settings;

  @BeforeClass
  public static void keepSettings() throws Exception {
    settings = Emulator.keep(Settings.class);
  }

  /**
   * Upload off, the settings (the account among them) as they were, so the link goes idle; then
   * none of the track, waypoints and route sent or received here stay.
   */
  @AfterClass
  public static void offline() throws Exception {
    if (TMJ.connection.isActive()) {
      Emulator.choose(5, 2);
    }
    settings.run();
    await(() -> TMJ.connection.getStatusLog().indexOf('U') >= 0);
    Emulator.clearJourney();
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Goes online, clears the track (menu Clear/Track) and records n points northwards from lat, as
   * the tracker does; gives the server log's length before them.
   */
  private static long sendTrack(double lat, int n) throws Exception {
    online();
    TrackStore.clearTrack();
    long mark = LOG.length();
    for (int i = 0; i < n; i++) {
      TrackStore.addTrackPoint(new GeoPoint(lat + i * 0.001, -1.5, 80, System.currentTimeMillis()), true, true);
    }
    return mark;
  }

  /** Logs in as walker from menu 92 where needed, and enables upload (menu 5 item 2). */
  private static void online() throws Exception {
    Emulator.canvas();
    if (!"1234567".equals(Settings.licenseUser) || !"wk7391".equals(Settings.licenseCode)) {
      login("walker", "walk123");
      await(() -> "1234567".equals(Settings.licenseUser) && "wk7391".equals(Settings.licenseCode));
    }
    if (!TMJ.connection.isActive()) {
      Emulator.choose(5, 2);
    }
    await(() -> TMJ.connection.isLastResponseOk());
  }

  private static void login(String user, String password) throws Exception {
    Emulator.choose(92, 348);
    Form form = (Form) screen();
    ((TextField) form.get(0)).setString(user);
    ((TextField) form.get(1)).setString(password);
    ok(form);
  }

  /** The form or text box the app shows now. */
  private static Screen screen() throws Exception {
    for (int i = 0; i < 50; i++) {
      Displayable d = Display.getDisplay(Emulator.midlet()).getCurrent();
      if (d instanceof Screen) {
        return (Screen) d;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no form shown");
  }

  /** Gives the screen's OK command to its listener, as the soft key does. */
  private static void ok(Screen screen) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    Vector all = (Vector) commands.invoke(screen);
    for (int i = 0; i < all.size(); i++) {
      Command c = (Command) all.elementAt(i);
      if (c.getCommandType() == Command.OK) {
        ((CommandListener) listener.invoke(screen)).commandAction(c, screen);
      }
    }
    for (int i = 0; i < 50 && Display.getDisplay(Emulator.midlet()).getCurrent() == screen; i++) {
      Thread.sleep(100);
    }
  }

  /**
   * Goes online, opens the menus (which takes the position they act on), chooses a row that asks
   * for texts and enters them, one text box after the other.
   */
  private static void enter(int menu, int item, String... texts) throws Exception {
    online();
    Method update = JourneyCanvas.class.getDeclaredMethod("updateCurrentPosition");
    update.setAccessible(true);
    update.invoke(Emulator.canvas());
    Emulator.choose(menu, item);
    for (String text : texts) {
      TextBox box = (TextBox) screen();
      box.setString(text);
      ok(box);
    }
  }

  /** Key 6 opens the map screen; a first press may only close an alert on show. */
  private static void mapScreen() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    for (int i = 0; i < 3 && canvas.mode != 5; i++) {
      canvas.keyPressed(Settings.keyCodes[6]);
    }
    assertEquals(5, canvas.mode);
  }

  /** Works row `row` of a menu as the fire key does on it. */
  private static void fire(MenuList menu, int row) throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    Field current = JourneyCanvas.class.getDeclaredField("currentMenu");
    current.setAccessible(true);
    current.set(canvas, menu);
    menu.setSelectedIndex((short) row);
    Method apply = JourneyCanvas.class.getDeclaredMethod("applyItem", SettingItem.class);
    apply.setAccessible(true);
    apply.invoke(canvas, menu.getSelectedItem());
  }

  /** Waits up to 20 s for the condition, waking the web link (its next run) while it waits. */
  private static void await(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (condition.call()) {
        return;
      }
      TMJ.connection.wakeNow();
      Thread.sleep(200);
    }
    fail("timed out; web link status " + TMJ.connection.getStatusLog() + ", " + TrackStore.webStatus);
  }

  private static Waypoint2 waypoint(String label, boolean flagged) {
    Waypoint2 w = waypoint(TrackStore.waypoints, label);
    return w != null && w.flagged == flagged ? w : null;
  }

  private static Waypoint2 waypoint(Vector list, String label) {
    for (int i = 0; i < list.size(); i++) {
      if (((Waypoint2) list.elementAt(i)).label.equals(label)) {
        return (Waypoint2) list.elementAt(i);
      }
    }
    return null;
  }

  /** What the stand-in logged since the log had `mark` bytes. */
  private static String since(long mark) throws Exception {
    RandomAccessFile f = new RandomAccessFile(LOG, "r");
    try {
      byte[] b = new byte[(int) Math.max(0, f.length() - mark)];
      f.seek(mark);
      f.readFully(b);
      return new String(b, "UTF-8");
    } finally {
      f.close();
    }
  }

  private static int count(int[] pixels, int colour) {
    int n = 0;
    for (int i = 0; i < pixels.length; i++) {
      n += (pixels[i] | 0xff000000) == (colour | 0xff000000) ? 1 : 0;
    }
    return n;
  }

  private static int count(String text, String part) {
    int n = 0;
    for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
      n++;
    }
    return n;
  }
}
