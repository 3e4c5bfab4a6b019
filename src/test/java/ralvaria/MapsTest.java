package ralvaria;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The map view (Route, Plan, Navigation, Map and Visualisation screens) and the jobs worked on
 * them: waypoints (9), routes (10), coordinates and reports (33), track playback, keypad lock and
 * screenshot (36). Keys go through the canvas's keyPressed, menus open with the soft keys and rows
 * are chosen with the fire key, as on the phone; the internal GPS stand-in gives the position.
 */
public class MapsTest {

  /**
   * These are indexes into Settings.keyCodes, like the bare numbers passed to key(); the tests use
   * keys 3, 4, 5, 6 and 8 to open modes 2, 3, 4, 5 and 7, key 15 to pan one step right and key 13
   * to move a list cursor down.
   */
  private static final int FIRE = 16, MENU = 17, OPTIONS = 18, BACK = 19;
  /**
   * The app's canvas, fetched again before each test.
   */
  private JourneyCanvas c;

  @Before
  public void connectGps() throws Exception {
    c = Emulator.canvas();
    Emulator.gps(true);
    quiet();
  }

  @After
  public void home() throws Exception {
    // A test may end with the keypad locked, which would swallow every key of the next test, so
    // the flag is cleared directly.
    Field lock = JourneyCanvas.class.getDeclaredField("keypadLocked");
    lock.setAccessible(true);
    lock.setBoolean(c, false);
    quiet();
    // The edit and drag flags and the mode are reset on the event thread, where the app's own key
    // handling changes them.
    ui(new Runnable() {
      public void run() {
        c.inEditMode = false;
        c.dragging = false;
        c.setMode((byte) 0);
      }
    });
  }

  /** Leaves no GPS connected and none of the track, waypoints and route made here. */
  @AfterClass
  public static void disconnect() throws Exception {
    Emulator.gps(false);
    Emulator.clearJourney();
  }

  // --- helpers: the phone's keys, menus, text boxes and alerts ---

  private void ui(final Runnable r) throws Exception {
    // One-element arrays let the runnable hand its failure and its completion back to the test
    // thread.
    final Throwable[] failure = {null};
    final boolean[] done = {false};
    Display.getDisplay(Emulator.midlet()).callSerially(new Runnable() {
      public void run() {
        try {
          r.run();
        } catch (Throwable t) {
          // Any throwable is kept rather than let out, so done is still set and the test thread is
          // not left waiting until the timeout.
          failure[0] = t;
        }
        synchronized (done) {
          done[0] = true;
          done.notifyAll();
        }
      }
    });
    synchronized (done) {
      // Waits at most 20 × 500 ms = 10 s; the flag is tested before each wait, so a notify sent
      // before this thread waits is not missed.
      for (int i = 0; i < 20 && !done[0]; i++) done.wait(500);
    }
    assertTrue("the event thread is stuck", done[0]);
    // A failure inside the runnable is rethrown here, on the test thread, as an AssertionError.
    if (failure[0] != null) throw new AssertionError(failure[0]);
  }

  private void key(int command) throws Exception {
    // The code is looked up on the test thread; the press and the release are then delivered
    // together on the event thread.
    final int code = Settings.keyCodes[command];
    ui(new Runnable() {
      public void run() {
        c.keyPressed(code);
        c.keyReleased(code);
      }
    });
  }

  private static Object get(Object owner, String name) throws Exception {
    // Reads a JourneyCanvas field by reflection; an owner of null reads a static field.
    Field f = JourneyCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** Opens a soft key's menu, after closing any alert that would take the key. */
  private void open(int softKey) throws Exception {
    while (get(null, "activeAlert") != null) key(BACK);
    key(softKey);
  }

  /** Moves the open menu to the first row with this id (or, for -1, this title) and fires it. */
  private void pick(int itemId, String title) throws Exception {
    // The menu opened by the last key, read from the canvas's private currentMenu.
    MenuList menu = (MenuList) get(c, "currentMenu");
    assertNotNull("no menu open", menu);
    for (int i = 0; i < menu.size(); i++) {
      SettingItem item = (SettingItem) menu.elementAt(i);
      // An id of -1 matches any row and a null title matches any title; titles match by prefix, so
      // 'Edit ' catches that row whatever follows.
      if ((itemId < 0 || item.getItemId() == itemId) && (title == null || item.getTitle().startsWith(title))) {
        // Selecting the row and then firing follows the fire key's path, so the row runs through
        // the app's normal handling.
        menu.setSelectedIndex((short) i);
        key(FIRE);
        return;
      }
    }
    fail("menu " + menu.getTitle() + " has no row " + itemId + " " + title);
  }

  /** Types into the text box on show and presses its OK command. */
  private void type(String text) throws Exception {
    Displayable shown = null;
    // Polls up to 5 s for the text box, which appears after the menu row that asks for it.
    for (int i = 0; i < 50 && !(shown instanceof TextBox); i++, Thread.sleep(100))
      shown = Display.getDisplay(Emulator.midlet()).getCurrent();
    TextBox box = (TextBox) shown;
    box.setString(text);
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    Vector all = (Vector) commands.invoke(box);
    for (int i = 0; i < all.size(); i++) {
      Command command = (Command) all.elementAt(i);
      // Each OK-type command on the box is fired through the box's own listener.
      if (command.getCommandType() == Command.OK) ((CommandListener) listener.invoke(box)).commandAction(command, box);
    }
    // Waits up to 5 s for the box to leave the screen, so that a following type() does not fill
    // this same box again.
    for (int i = 0; i < 50 && Display.getDisplay(Emulator.midlet()).getCurrent() == box; i++) Thread.sleep(100);
  }

  /** The alert panel's title and text once it shows (within 5 s), then dismissed; null if none. */
  private String alert() throws Exception {
    // Waits up to 50 × 100 ms for an alert to appear.
    for (int i = 0; i < 50 && get(null, "activeAlert") == null; i++) Thread.sleep(100);
    Object panel = get(null, "activeAlert");
    if (panel == null) return null;
    Field lines = TextPanel.class.getDeclaredField("lines");
    lines.setAccessible(true);
    // The strings the tests expect begin with '[' and separate lines with ', '; non-breaking
    // spaces become plain ones so that plain text matches.
    String text = lines.get(panel).toString().replace('\u00A0', ' ');
    key(BACK);
    return text;
  }

  /** Closes menus and alerts, shown or queued. */
  private void quiet() throws Exception {
    // Waits up to 3 s for a queued alert to be shown, so the loop below dismisses it now rather
    // than letting it appear mid-test.
    for (int i = 0; i < 30 && ((Byte) get(null, "pendingAlertType")).byteValue() != 0; i++) Thread.sleep(100);
    while (get(null, "activeAlert") != null) key(BACK);
    // One BACK leaves edit mode.
    if (c.inEditMode) key(BACK);
  }

  /** What entered the event log (newest first) since it read before. */
  private static String logSince(String before) {
    // The log is newest first, so entries added since are its leading characters: a 100-character
    // log grown to 140 gives the first 40, and if the log shrank, Math.max makes the result empty.
    String now = Settings.getLogText();
    return now.substring(0, Math.max(0, now.length() - before.length()));
  }

  /**
   * A new default-type waypoint named name through the plan's options menu: at the position
   * (following it), or else at the map centre panned one step right of it.
   */
  private Waypoint2 newWaypoint(boolean here, String name) throws Exception {
    // Opens the Plan and fires to follow the position; panning one step right then moves the map
    // centre away from it.
    key(4);
    key(FIRE);
    if (!here) key(15);
    open(OPTIONS);
    // Opens the location submenu, then row 169, then the Default type row: 43 for the position and
    // 42 for the map centre.
    pick(-1, here ? "Current Location" : "Map Location");
    pick(169, null);
    pick(here ? 43 : 42, "Default");
    type(name);
    // The new waypoint is taken to be the last one appended.
    return (Waypoint2) TrackStore.waypoints.lastElement();
  }

  /** The current screen drawn by the map view into an off-screen image. */
  private Image screen() throws Exception {
    // The image has the canvas's screen size and is drawn by the mapScreen routine for the current
    // mode; other modes leave it blank.
    final Image image = Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
    ui(new Runnable() {
      public void run() {
        // Mode 2 is the Route screen, 3 the Plan, 4 Navigation, 5 the Map and 7 Visualisation, as
        // the select-screen test pairs them.
        if (c.mode == 2) c.mapScreen.paintHelp(image.getGraphics());
        if (c.mode == 3) c.mapScreen.paintMap(image.getGraphics());
        if (c.mode == 4) c.mapScreen.paintInteractive(image.getGraphics());
        if (c.mode == 5) c.mapScreen.paintZoomProfile(image.getGraphics());
        if (c.mode == 7) c.mapScreen.paintTrackHistory(image.getGraphics());
      }
    });
    return image;
  }

  /** Centre {x, y} of the pixels of colour number colour, or null when there are none. */
  private static int[] find(Image image, int colour) {
    int w = image.getWidth(), h = image.getHeight(), n = 0, sx = 0, sy = 0;
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      // Only the low 24 RGB bits are compared, ignoring alpha, against the colour number's value
      // from Settings.colorFor.
      if ((rgb[i] & 0xFFFFFF) == (Settings.colorFor(colour) & 0xFFFFFF)) {
        n++;
        // Pixel index i sits at x = i % w and y = i / w; for example, matches at (10, 4) and (12,
        // 6) give the centre (11, 5).
        sx += i % w;
        sy += i / w;
      }
    }
    return n == 0 ? null : new int[] {sx / n, sy / n};
  }

  // --- the screens ---

  @Test
  public void selectScreenRowsAndShortcutKeysOpenTheMapScreens() throws Exception {
    // Rows of select-screen row 126 paired with the shortcut keys that reach the same modes.
    int[] rows = {2, 3, 4, 5, 7};
    int[] keys = {3, 4, 5, 6, 8};
    for (int i = 0; i < rows.length; i++) {
      open(MENU);
      pick(-1, "Display");
      pick(-1, "Select Screen");
      pick(126, new String[] {"Route", "Plan", "Navigation", "Map", "Visualisation"}[i]);
      assertEquals(rows[i], c.mode);
      // Key 1 returns to mode 0, as the keypad test also shows, so the shortcut key must open the
      // screen anew.
      key(1);
      key(keys[i]);
      assertEquals(rows[i], c.mode);
      // A full paint of each screen must add no 'Err:' entry to the event log.
      String log = Settings.getLogText();
      final Image shot = Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
      ui(new Runnable() {
        public void run() {
          c.paint(shot.getGraphics());
        }
      });
      assertEquals(-1, logSince(log).indexOf("Err:"));
    }
  }

  @Test
  public void waypointAndRouteShowOnThePlanAndMoveWithPanAndZoom() throws Exception {
    Emulator.clearWaypoints();
    Emulator.clearRoute();
    // The waypoint goes one pan step right of the position, and then two route points are added:
    // the map centre, and the centre after key 12 pans.
    newWaypoint(false, "Centre");
    open(OPTIONS);
    pick(-1, "Map Location");
    pick(44, null);
    key(12);
    open(OPTIONS);
    pick(-1, "Map Location");
    pick(44, null);
    // After that pan the waypoint marker (colour 8) sits one step (screenHeight/8) below the
    // centre, and the pixel halfway to it, screenHeight/16 below the centre, must have route
    // colour 16.
    Image before = screen();
    int[] marker = find(before, 8);
    int[] routeLine = new int[1];
    before.getRGB(routeLine, 0, 1, JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2 + JourneyCanvas.screenHeight / 16, 1, 1);
    assertEquals(Settings.colorFor(16), routeLine[0] & 0xFFFFFF);
    assertEquals(JourneyCanvas.screenWidth / 2, marker[0], 2);
    assertEquals(JourneyCanvas.screenHeight / 2 + JourneyCanvas.screenHeight / 8, marker[1], 2);
    // Key 15 pans one step right, so the marker moves left by the step, which is screenHeight/8 in
    // this direction too.
    key(15);
    int[] panned = find(screen(), 8);
    assertEquals(marker[0] - JourneyCanvas.screenHeight / 8, panned[0], 2);
    assertEquals(marker[1], panned[1], 2);
    // Key 11 zooms by 3/2 about the centre: a marker d pixels from the centre moves to 3d/2 pixels
    // from it.
    key(11);
    int[] zoomed = find(screen(), 8);
    assertEquals(JourneyCanvas.screenWidth / 2 + (panned[0] - JourneyCanvas.screenWidth / 2) * 3 / 2, zoomed[0], 2);
    // Key 6 opens the Map screen; after fire and one pan, a second pan must again move the marker
    // left by one step.
    key(6);
    key(FIRE);
    key(15);
    int[] onMap = find(screen(), 8);
    key(15);
    assertEquals(onMap[0] - JourneyCanvas.screenHeight / 8, find(screen(), 8)[0], 2);
  }

  /** A default-type waypoint at typed coordinates, through the waypoint list's menu. */
  private Waypoint2 typedWaypoint(double lat, double lon, String name) throws Exception {
    // Opens the waypoint list (key 2), then options, 'New Waypoint: Enter' (169) and the Default
    // type (178); latitude, longitude and name then go into three successive text boxes.
    key(2);
    open(OPTIONS);
    pick(169, "New Waypoint: Enter");
    pick(178, "Default");
    type(String.valueOf(lat));
    type(String.valueOf(lon));
    type(name);
    return (Waypoint2) TrackStore.waypoints.lastElement();
  }

  @Test
  public void navigationTurnsTheDirectionOfTravelUpAndRotatesWithTheKeys() throws Exception {
    Emulator.clearWaypoints();
    Emulator.clearRoute();
    key(5);
    key(FIRE);
    GeoPoint here = JourneyTracker.smoothedPoint;
    double heading = Math.toRadians(TrackStore.headingDegrees);
    // The distance that screenHeight/4 pixels cover at the current rawZoom, using 111319 m per
    // degree of latitude and the aspect ratio.
    double metres = JourneyCanvas.screenHeight / 4 * 111319 * Geodesy.aspectRatio / c.mapScreen.rawZoom;
    // The offset is north by cos(heading) and east by sin(heading), with longitude divided by the
    // aspect ratio, so the waypoint lies straight ahead along the direction of travel.
    typedWaypoint(here.latitude + metres * Math.cos(heading) / 111319,
        here.longitude + metres * Math.sin(heading) / 111319 / Geodesy.aspectRatio, "Ahead");
    key(5);
    Image image = screen();
    int[] position = find(image, 17), ahead = find(image, 8);
    // With travel pointing up, the waypoint marker must be more than 10 px above the position
    // (colour 17) and horizontally within a third of that gap.
    assertTrue(ahead[1] < position[1] - 10);
    assertEquals(position[0], ahead[0], (position[1] - ahead[1]) / 3);
    // Key 14 rotates the view, moving the marker ahead more than 3 px to the left.
    key(14);
    assertTrue(find(screen(), 8)[0] < ahead[0] - 3);
  }

  /** Forces recorded track points (Tools, Start New Track Section) until there are count. */
  private void track(int count) throws Exception {
    // Makes up to 30 tries, each starting a new section and waiting 1.1 s for the next fix to be
    // recorded.
    for (int i = 0; i < 30 && TrackStore.trackPoints.size() < count; i++) {
      Emulator.choose(18, 48);
      Thread.sleep(1100);
    }
    assertTrue(TrackStore.trackPoints.size() >= count);
  }

  @Test
  public void visualisationPlaysBackJumpsToThePositionAndFitsTheTrack() throws Exception {
    track(5);
    // On the Visualisation screen, row 191 starts playback, which must be running at once and must
    // end within 10 s at index 4 or later, the fifth point.
    key(8);
    open(OPTIONS);
    pick(191, null);
    assertTrue(c.animating);
    for (int i = 0; i < 100 && c.animating; i++) Thread.sleep(100);
    assertTrue(c.mapScreen.trackIndex >= 4);
    open(OPTIONS);
    // Row 186 moves the centre to the smoothed position.
    pick(186, null);
    assertEquals(JourneyTracker.smoothedPoint.latitude, c.mapScreen.centerLatitude, 1e-4);
    open(OPTIONS);
    // Row 188 fits the whole track: view mode 1, with track colour 2 drawn and the view centred on
    // the first section's bounds.
    pick(188, null);
    assertEquals(1, c.mapScreen.viewMode);
    assertNotNull(find(screen(), 2));
    GeoBounds all = (GeoBounds) TrackStore.trackSections.firstElement();
    assertEquals(all.center.latitude, c.mapScreen.centerLatitude, 1e-4);
    key(14);
    // Key 14 turns the base bearing to -10°.
    assertEquals(-10.0F, c.mapScreen.baseBearing, 0.01F);
  }

  @Test
  public void lockedKeypadIgnoresKeysUntilStarThenMenu() throws Exception {
    key(4);
    open(MENU);
    pick(-1, "Display");
    // Row 20 of the Display menu locks the keypad, so key 1 is then ignored and the Plan (mode 3)
    // stays.
    pick(20, null);
    key(1);
    assertEquals(3, c.mode);
    // Key 10 followed by the MENU soft key unlocks the keypad, after which key 1 reaches mode 0.
    key(10);
    open(MENU);
    key(1);
    assertEquals(0, c.mode);
  }

  @Test
  public void screenshotRendersTheScreenOffScreen() throws Exception {
    key(4);
    String log = Settings.getLogText();
    // applyItem is private; it is invoked on the event thread with a bare row for id 163, and any
    // 'Err:' it logs fails the test.
    final Method apply = JourneyCanvas.class.getDeclaredMethod("applyItem", new Class[] {SettingItem.class});
    apply.setAccessible(true);
    ui(new Runnable() {
      public void run() {
        try {
          apply.invoke(c, new Object[] {new SettingItem(163, "Take Screenshot")});
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    assertEquals(-1, logSince(log).indexOf("Err:"));
  }

  // --- job 9: waypoints ---

  @Test
  public void waypointsAddedAtThePositionTheMapCentreAndTypedCoordinates() throws Exception {
    Emulator.clearWaypoints();
    // Creates waypoints at the position, at the map centre one step right, and at typed
    // coordinates; the typed name splits at the newline into label and link.
    Waypoint2 here = newWaypoint(true, "Here");
    assertEquals(JourneyTracker.smoothedPoint.latitude, here.location.latitude, 5e-4);
    assertEquals(JourneyTracker.smoothedPoint.longitude, here.location.longitude, 5e-4);
    Waypoint2 centre = newWaypoint(false, "Centre");
    // The waypoint at the centre takes mapScreen.latitude and longitude exactly.
    assertEquals(c.mapScreen.latitude, centre.location.latitude, 1e-9);
    assertEquals(c.mapScreen.longitude, centre.location.longitude, 1e-9);
    Waypoint2 typed = typedWaypoint(52.21, 0.14, "Typed\nBy the river");
    assertEquals(52.21, typed.location.latitude, 1e-9);
    assertEquals(0.14, typed.location.longitude, 1e-9);
    assertEquals("Typed", typed.label);
    assertEquals("By the river", typed.link);
    assertEquals(3, TrackStore.waypoints.size());
  }

  /** Moves the waypoint list's cursor to the waypoint named label. */
  private void cursorTo(String label) throws Exception {
    // Opens the list and steps down with key 13, at most once per filtered waypoint, reading the
    // private listIndex each time.
    key(2);
    for (int i = 0; i < TrackStore.filteredWaypoints.size(); i++) {
      int row = ((Integer) get(c, "listIndex")).intValue();
      if (((Waypoint2) TrackStore.filteredWaypoints.elementAt(row)).label.equals(label)) return;
      key(13);
    }
    fail(label + " not in the list");
  }

  private void edit(int itemId) throws Exception {
    open(OPTIONS);
    // The row starting 'Edit ' opens the edit submenu for the waypoint under the cursor, and
    // itemId picks the field.
    pick(-1, "Edit ");
    pick(itemId, null);
  }

  @Test
  public void waypointEditedThroughItsMenu() throws Exception {
    Emulator.clearWaypoints();
    Waypoint2 wp = typedWaypoint(52.2, 0.13, "Old");
    cursorTo("Old");
    edit(50);
    type("New Name");
    edit(223);
    type("Two\nlines");
    edit(51);
    // 52 12 36 N is 52 + 12/60 + 36/3600 = 52.21, and 0 7 30 W below is -(7/60 + 30/3600) =
    // -0.125.
    type("52 12 36 N");
    edit(52);
    type("0 7 30 W");
    edit(270);
    type("35");
    edit(270);
    type("about 40");  // not a number: the altitude stays
    edit(53);
    pick(75, "Cafe");
    // BACK leaves the type picker, and likewise the group picker below.
    key(BACK);
    edit(131);
    pick(132, "Group 2");
    key(BACK);
    assertEquals("New Name", wp.label);
    // The stored description ends with a non-breaking space after the typed text.
    assertEquals("Two\nlines\u00A0", wp.link);
    assertEquals(52.21, wp.location.latitude, 1e-9);
    assertEquals(-0.125, wp.location.longitude, 1e-9);
    assertEquals(35.0F, wp.location.altitude, 0.01F);
    assertEquals("Cafe", Settings.categoryNames[wp.iconType]);
    // The chosen group is kept in the waypoint's zoom field.
    assertEquals(2, wp.zoom);
  }

  @Test
  public void waypointSelectedFromTheListShownOnTheMapNearestChosenAndDeleted() throws Exception {
    Emulator.clearWaypoints();
    Waypoint2 far = typedWaypoint(52.21, 0.14, "Far");
    Waypoint2 near = newWaypoint(true, "Near");
    cursorTo("Far");
    // Fire on the list toggles the active waypoint, first on and then off.
    key(FIRE);
    assertSame(far, TrackStore.activeWaypoint);
    key(FIRE);
    assertNull(TrackStore.activeWaypoint);
    // Key 10 shows the listed waypoint on the Plan, centred on its latitude.
    key(10);
    assertEquals(3, c.mode);
    assertEquals(52.21, c.mapScreen.latitude, 1e-9);
    open(MENU);
    pick(-1, "Tools");
    // Tools, then row 205 and row 208 make the nearest waypoint active, here the one at the
    // position.
    pick(205, null);
    pick(208, null);
    assertSame(near, TrackStore.activeWaypoint);
    cursorTo("Far");
    open(OPTIONS);
    // Row 54 deletes the waypoint under the cursor from both the full and the filtered list.
    pick(54, null);
    assertEquals(1, TrackStore.waypoints.size());
    assertFalse(TrackStore.filteredWaypoints.contains(far));
  }

  @Test
  public void proximityAndReachedAlertsForAWaypointNearby() throws Exception {
    Emulator.clearWaypoints();
    newWaypoint(true, "Gate");
    try {
      open(MENU);
      pick(-1, "Tools");
      pick(205, null);
      // Row 214 is fired and BACK closes the menu, after which the proximity alert for the
      // waypoint at the position must show.
      pick(214, null);
      key(BACK);
      assertTrue(alert().indexOf("Proximity Alert, Waypoint: , Gate") >= 0);
      open(MENU);
      pick(-1, "Tools");
      pick(205, null);
      pick(228, null);
      // Row 228 is fired twice before row 208 chooses the nearest waypoint, which is then reported
      // reached; finally resets proximityAlerts and waypointAlertMode.
      pick(228, null);
      pick(208, null);
      assertTrue(alert().indexOf("Waypoint Reached, Waypoint: , Gate") >= 0);
    } finally {
      Settings.proximityAlerts = false;
      Settings.waypointAlertMode = 0;
    }
  }

  @Test
  public void typeAndGroupFiltersHideWaypointsFromTheMap() throws Exception {
    Emulator.clearWaypoints();
    newWaypoint(false, "Shown");
    assertNotNull(find(screen(), 8));
    open(OPTIONS);
    pick(-1, "Waypoint Options");
    pick(-1, "Select Types");
    // Row 79 toggles a type: the first pick hides the Default marker and the second shows it
    // again; row 133 does the same for groups.
    pick(79, "Default");
    assertNull(find(screen(), 8));
    pick(79, "Default");
    assertNotNull(find(screen(), 8));
    key(14);
    pick(134, null);
    pick(133, "Group 1");
    assertNull(find(screen(), 8));
    pick(133, "Group 1");
    assertNotNull(find(screen(), 8));
  }

  @Test
  public void basicVersionKeepsAtMostFifteenWaypoints() throws Exception {
    // The test runs unregistered; of 16 attempts, 15 waypoints are kept and the refusal raises the
    // limit alert.
    assertFalse(Settings.registered);
    Emulator.clearWaypoints();
    for (int i = 0; i < 16; i++) newWaypoint(true, "W" + i);
    assertEquals(15, TrackStore.waypoints.size());
    assertTrue(alert().startsWith("[15 Waypoints Limit"));
  }

  @Test
  public void panningOntoAWaypointSelectsItForTheMenus() throws Exception {
    Emulator.clearWaypoints();
    Waypoint2 wp = newWaypoint(false, "Picked");
    // Two key-12 pans move the centre off the waypoint, so the options menu offers the plain Map
    // Location submenu; two key-13 pans come back onto it, and its name then heads a submenu.
    key(12);
    key(12);
    screen();
    open(OPTIONS);
    pick(-1, "Map Location");
    key(BACK);
    key(13);
    key(13);
    screen();
    open(OPTIONS);
    pick(-1, "Picked");
    pick(168, "Select");
    assertSame(wp, TrackStore.activeWaypoint);
  }

  /** On a touch screen the soft buttons are drawn while none is pressed, so they can be found. */
  @Test
  public void softButtonsShowWhileNoneIsPressed() throws Exception {
    final Field field = JourneyCanvas.class.getDeclaredField("softButtons");
    field.setAccessible(true);
    // A static array of buttons; null means no touch screen, which fails the assertion below.
    final SoftButton[] buttons = (SoftButton[]) field.get(null);
    assertNotNull("a touch screen", buttons);
    final Image with = Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
    final Image without = Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
    ui(new Runnable() {
      public void run() {
        try {
          c.paint(with.getGraphics());
          // The same paint without the buttons, after which the array is put back in the same
          // event-thread run, so no other paint sees it null.
          field.set(null, null);
          c.paint(without.getGraphics());
          field.set(null, buttons);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    });
    int w = with.getWidth(), h = with.getHeight(), differ = 0;
    int[] a = new int[w * h], b = new int[w * h];
    with.getRGB(a, 0, w, 0, 0, w, h);
    without.getRGB(b, 0, w, 0, 0, w, h);
    for (int i = 0; i < a.length; i++) {
      // Counts the pixels inside the first (MENU) button that differ between the two paints.
      if (buttons[0].contains(i % w, i / w) && a[i] != b[i]) differ++;
    }
    assertTrue("the MENU button is drawn", differ > 0);
  }

  @Test
  public void aPressWhereAWaypointIsDrawnSelectsIt() throws Exception {
    Emulator.clearWaypoints();
    Waypoint2 wp = newWaypoint(false, "Tapped");
    // Pans one step right and one step up so the marker is off the centre, then presses exactly on
    // its drawn pixels.
    key(15);
    key(12);
    final int[] at = find(screen(), 8);
    ui(new Runnable() {
      public void run() {
        c.pointerPressed(at[0], at[1]);
      }
    });
    screen();
    // A press on the marker selects the waypoint, while a press 12 px to its right clears the
    // selection.
    assertTrue(c.mapScreen.selectedElement.isRoute());
    assertSame(wp, c.mapScreen.selectedElement.route);
    ui(new Runnable() {
      public void run() {
        c.pointerReleased(at[0], at[1]);
        c.pointerPressed(at[0] + 12, at[1]);
      }
    });
    screen();
    assertFalse(c.mapScreen.selectedElement.isSet());
    ui(new Runnable() {
      public void run() {
        // Releases the second press so no pointer is left held down.
        c.pointerReleased(at[0] + 12, at[1]);
      }
    });
  }

  // --- job 10: routes ---

  private MapPoint point(int index) {
    return (MapPoint) TrackStore.routePoints.elementAt(index);
  }

  /** A new route of map centres appended from the plan, panned with panKey between them. */
  private void routeOfMapCentres(int points, int panKey) throws Exception {
    // Starts from an empty route on the Plan panned one step right, then appends the map centre
    // (row 44) and pans with panKey, once per point.
    Emulator.clearRoute();
    key(4);
    key(15);
    for (int i = 0; i < points; i++) {
      open(OPTIONS);
      pick(-1, "Map Location");
      pick(44, null);
      key(panKey);
    }
  }

  /** Opens the route screen and moves its selection down to route point index. */
  private void routeScreenAt(int index) throws Exception {
    key(3);
    // Opens the Route screen (key 3), then key 13 moves the selection down, at most size + 1
    // times, until it reaches index.
    for (int i = 0; i <= TrackStore.routePoints.size() && c.mapScreen.selection != index; i++) key(13);
    assertEquals(index, c.mapScreen.selection);
  }

  @Test
  public void routeBuiltFromTheMapCentreThePositionAndAWaypoint() throws Exception {
    Emulator.clearRoute();
    Emulator.clearWaypoints();
    Waypoint2 wp = typedWaypoint(52.21, 0.14, "Via");
    key(4);
    key(15);
    open(OPTIONS);
    pick(-1, "Map Location");
    pick(44, null);
    // Row 44 appends the map centre; fire then follows the position so that row 47 appends it, and
    // row 55 from the list appends the waypoint.
    assertEquals(c.mapScreen.longitude, point(0).location.longitude, 1e-9);
    key(FIRE);
    open(OPTIONS);
    pick(-1, "Current Location");
    pick(47, null);
    assertEquals(JourneyTracker.smoothedPoint.longitude, point(1).location.longitude, 5e-4);
    cursorTo("Via");
    open(OPTIONS);
    pick(55, null);
    assertEquals(wp.location.latitude, point(2).location.latitude, 1e-9);
    assertEquals(3, TrackStore.routePoints.size());
  }

  @Test
  public void pointInsertedBeforeTheNextRoutePointBecomesTheNextOneAndAfterItFollowsIt() throws Exception {
    routeOfMapCentres(2, 12);
    MapPoint second = point(1);
    routeScreenAt(1);
    // Fire on the selected route point makes it the next one.
    key(FIRE);
    assertSame(second, TrackStore.activeRoutePoint);
    key(4);
    open(OPTIONS);
    pick(-1, "Map Location");
    // Row 45 inserts the map centre before the next point and becomes the next point itself at
    // index 1. Row 46 then inserts after it, giving p0, before, after, second, so second ends up
    // at index 3.
    pick(45, null);
    assertEquals(1, TrackStore.activeRouteIndex);
    assertEquals(c.mapScreen.latitude, TrackStore.activeRoutePoint.location.latitude, 1e-9);
    open(OPTIONS);
    pick(-1, "Map Location");
    pick(46, null);
    assertEquals(4, TrackStore.routePoints.size());
    assertSame(second, point(3));
  }

  @Test
  public void routePointsMovedEditedSplitReversedDeletedAndCleared() throws Exception {
    routeOfMapCentres(3, 15);
    MapPoint a = point(0), b = point(1), d = point(2);
    routeScreenAt(1);
    open(OPTIONS);
    // Row 60 moves the selected point up and row 61 moves it down, and the selection follows b
    // each time.
    pick(60, null);
    assertSame(b, point(0));
    open(OPTIONS);
    pick(61, null);
    assertSame(b, point(1));
    double lat = b.location.latitude;
    open(OPTIONS);
    // Row 182 starts dragging; key 12 moves the point by raising its latitude by 3 / displayScale,
    // and fire drops it.
    pick(182, null);
    assertTrue(c.dragging);
    key(12);
    key(FIRE);
    assertFalse(c.dragging);
    assertEquals(lat + 3.0 / c.mapScreen.displayScale, b.location.latitude, 1e-7);
    open(OPTIONS);
    // Row 62 is followed by BACK, and b must still be visible afterwards.
    pick(62, null);
    key(BACK);
    assertTrue(b.visible);
    open(OPTIONS);
    // Row 64 reverses the route, putting d at the front and a at the back.
    pick(64, null);
    assertSame(d, point(0));
    assertSame(a, point(2));
    open(OPTIONS);
    // Row 63 deletes b, then row 18 clears the route, which is polled for up to 5 s before
    // checking that it is empty.
    pick(63, null);
    assertEquals(2, TrackStore.routePoints.size());
    assertFalse(TrackStore.routePoints.contains(b));
    open(OPTIONS);
    pick(18, null);
    for (int i = 0; i < 50 && TrackStore.routePoints.size() > 0; i++) Thread.sleep(100);
    assertEquals(0, TrackStore.routePoints.size());
  }

  @Test
  public void circularRouteMovesTheFirstPointUpToTheEnd() throws Exception {
    routeOfMapCentres(3, 15);
    MapPoint first = point(0);
    routeScreenAt(0);
    open(OPTIONS);
    // Row 66 turns circularRoute on; BACK closes the menu, and finally turns the setting off
    // again.
    pick(66, null);
    key(BACK);
    try {
      assertTrue(Settings.circularRoute);
      open(OPTIONS);
      // On a circular route, moving the first point up wraps it to the end, and the selection
      // follows it to index 2.
      pick(60, null);
      assertSame(first, point(2));
      assertEquals(2, c.mapScreen.selection);
    } finally {
      Settings.circularRoute = false;
    }
  }

  /**
   * Route points at the position, the first made the next one from the route screen; state 1 is
   * what a route downloaded from the server leaves.
   */
  private void followRouteHere(int points, int state) throws Exception {
    // Every point is the current location, so each one counts as reached as soon as following
    // starts.
    Emulator.clearRoute();
    key(4);
    key(FIRE);
    for (int i = 0; i < points; i++) {
      open(OPTIONS);
      pick(-1, "Current Location");
      pick(47, null);
    }
    // routeState is set before the first point is activated, so following runs in that state.
    TrackStore.routeState = (byte) state;
    routeScreenAt(0);
    key(FIRE);
    assertSame(point(0), TrackStore.activeRoutePoint);
  }

  @Test
  public void followingARouteReportsEachRoutePointAndTheEnd() throws Exception {
    followRouteHere(2, 0);
    // Both points are at the position: first the next-point alert shows, then the completion
    // alert, after which no point is active.
    assertTrue(alert().startsWith("[Routepoint Reached, Next routepoint"));
    assertTrue(alert().startsWith("[Routepoint Reached, Route complete!"));
    assertNull(TrackStore.activeRoutePoint);
  }

  @Test
  public void followingADownloadedRouteReportsTheDestinationAndRecalculatesOffRoute() throws Exception {
    followRouteHere(1, 1);
    // Waits up to 10 s for the single point to be reached.
    for (int i = 0; i < 100 && TrackStore.activeRoutePoint != null; i++) Thread.sleep(100);
    String reached = alert();
    assertTrue(reached, reached.startsWith("[Routing Complete, Destination"));
    Emulator.clearRoute();
    Emulator.clearWaypoints();
    // 0.01° north is about 1.1 km, so the position lies off the route to this waypoint.
    typedWaypoint(JourneyTracker.smoothedPoint.latitude + 0.01, JourneyTracker.smoothedPoint.longitude, "Away");
    open(OPTIONS);
    pick(55, null);
    routeScreenAt(0);
    key(FIRE);
    TrackStore.routeState = 1;
    String log = Settings.getLogText();
    open(OPTIONS);
    pick(-1, "Online Routing");
    // Row 268 under Online Routing is fired, and a 'Rte dev- Find Closest' log entry must follow;
    // finally resets autoRecalcRoute and the route state.
    pick(268, null);
    key(BACK);
    try {
      for (int i = 0; i < 100 && logSince(log).indexOf("Rte dev- Find Closest") < 0; i++) Thread.sleep(100);
      assertTrue(logSince(log).indexOf("Rte dev- Find Closest") >= 0);
    } finally {
      Settings.autoRecalcRoute = false;
      TrackStore.resetRouteState();
    }
  }

  // --- job 33: coordinates and reports ---

  @Test
  public void viewCoordinatesGivesTheUkGridUtmAndSunTimes() throws Exception {
    Emulator.clearWaypoints();
    typedWaypoint(52.2, 0.13, "Spot");
    open(OPTIONS);
    // Row 247 views the coordinates of the waypoint at 52.2, 0.13: the UK grid reference, UTM, and
    // sunrise and sunset.
    pick(247, null);
    String text = alert();
    assertTrue(text, text.indexOf("UK National Grid: TL 456 578 , (545666,257890)") >= 0);
    assertTrue(text, text.indexOf("UTM (WGS84 Datum): , Z31 303873E 5787166N") >= 0);
    assertTrue(text, text.indexOf("Sunrise") >= 0 && text.indexOf("Sunset") >= 0);
    String noon = TrackStore.buildSunTimesText(51.5, 0, 1774094400000L); // 21 March 2026, 12:00 UTC
    // At noon the sun-times text carries no '(Set)' marker.
    assertTrue(noon, noon.indexOf("(Set)") < 0);
  }

  @Test
  public void trackReportEventLogAndAboutShowTheirTexts() throws Exception {
    open(MENU);
    pick(-1, "Tools");
    // Tools row 295 is the track report; main-menu row 5 gives the About text naming the build,
    // and choose(68, 84) opens the event log, which holds a 'Started' entry.
    pick(295, null);
    assertTrue(alert().startsWith("[Track Report, TMJ-Mobile v"));
    open(MENU);
    pick(5, null);
    assertTrue(alert().indexOf(Settings.registered ? "(FULL VERSION)" : "(BASIC VERSION)") >= 0);
    Emulator.choose(68, 84);
    assertTrue(alert().indexOf("Started") >= 0);
  }
}
