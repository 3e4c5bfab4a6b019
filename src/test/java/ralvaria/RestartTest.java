package ralvaria;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 2, 19, 34 and 35: what Exit saves the next start reads back; Exit asks first when told to;
 * settings and connection settings set from their rows survive a restart; an invalid unlock code
 * is refused and counted.
 */
public class RestartTest {

  /** Rows of the Units, Shortcut Keys, More Settings, Activity Profile and Backlight menus. */
  private static final int[][] ROWS = { { 23, 98 }, { 23, 99 }, { 23, 96 }, { 23, 97 }, { 23, 292 },
      { 23, 281 }, { 73, 239 }, { 73, 289 }, { 87, 312 }, { 87, 313 }, { 87, 341 }, { 87, 322 },
      { 87, 326 }, { 54, 264 }, { 90, 338 } };

  private Runnable settings;

  /** The settings as they were, put back after each test. */
  @Before
  public void keepSettings() throws Exception {
    settings = Emulator.keep(Settings.class);
  }

  @After
  public void putBack() throws Exception {
    settings.run();
  }

  @Test
  public void settingsSetFromTheirRowsAreFoundAfterARestart() throws Exception {
    String[] set = new String[ROWS.length];
    for (int i = 0; i < ROWS.length; i++) {
      set[i] = step(ROWS[i][0], ROWS[i][1]);
    }
    saveSettingsAsExitDoes();
    for (int i = 0; i < ROWS.length; i++) {
      assertFalse(set[i], set[i].equals(step(ROWS[i][0], ROWS[i][1])));
    }
    loadSettingsAsStartDoes();
    for (int i = 0; i < ROWS.length; i++) {
      assertEquals(set[i], shown(ROWS[i][0], ROWS[i][1]));
    }
  }

  @Test
  public void connectionSettingsAreKept() throws Exception {
    setConnection("My Apn", "0080");
    assertEquals("my.apn", Settings.apnName);
    assertEquals("80", Settings.apnPort);
    saveSettingsAsExitDoes();
    setConnection("other", "81");
    loadSettingsAsStartDoes();
    assertEquals("my.apn", Settings.apnName);
    assertEquals("80", Settings.apnPort);
  }

  @Test
  public void exitAsksFirstWhenConfirmOnExitIsSet() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    if (!Settings.confirmExit) Emulator.choose(87, 334);
    assertTrue(Settings.confirmExit);
    Emulator.choose(1, 1);
    Displayable dialog = screen();
    assertEquals("Exit TMJ-Mobile?", ((Alert) dialog).getTitle());
    press(dialog, "Back");
    assertTrue(canvas.running);
    Emulator.choose(87, 334);
    assertFalse(Settings.confirmExit);
  }

  @Test
  public void whatExitSavesTheNextStartLoads() throws Exception {
    Emulator.canvas();
    try {
      TrackStore.addWaypoint(new Waypoint2("Saved at exit", "note", false, 0, 51.5, -0.12, 30, 21, 1), true, false);
      TrackStore.saveWaypoints(true, true); // an earlier exit: the next exit's save replaces it
      TrackStore.addWaypoint(new Waypoint2("Saved at exit", "later", false, 0, 51.4, -0.11, 20, 22, 1), true, false);
      TrackStore.clearRoute();
      MapPoint a = new MapPoint(51.5, -0.12, 10), b = new MapPoint(51.6, -0.13, 20);
      a.label = "Start";
      a.state = 1;
      b.label = "End";
      TrackStore.insertRoutePoint(a, -1, false);
      TrackStore.insertRoutePoint(b, -1, false);
      String waypoints = waypointList();
      // destroyApp's saves of the waypoints and the route
      TrackStore.saveWaypoints(true, true);
      TrackStore.saveRoute(true);
      // the next start: memory is empty, SplashCanvas loads them
      TrackStore.waypoints.removeAllElements();
      TrackStore.routePoints.removeAllElements();
      SplashCanvas splash = new SplashCanvas(null);
      Settings.loadWaypoints(splash);
      Settings.loadRoute(splash);
      TrackStore.rebuildDisplayWaypoints();
      assertEquals(waypoints, waypointList());
      assertEquals(2, TrackStore.routePoints.size());
      MapPoint end = (MapPoint) TrackStore.routePoints.elementAt(1);
      assertEquals("End", end.label);
      assertEquals(51.6, end.location.latitude, 1e-5);
      assertEquals(1, ((MapPoint) TrackStore.routePoints.elementAt(0)).state);
    } finally {
      for (int i = TrackStore.waypoints.size() - 1; i >= 0; i--) {
        if (((Waypoint2) TrackStore.waypoints.elementAt(i)).label.equals("Saved at exit")) TrackStore.removeWaypoint(i);
      }
      TrackStore.clearRoute();
    }
  }

  @Test
  public void anInvalidUnlockCodeIsRefusedAndCountedAndTheRowHidesAfterThree() throws Exception {
    Emulator.canvas();
    Settings.invalidCodeCount = 0;
    for (int i = 1; i <= 3; i++) {
      Emulator.choose(52, 300);
      TextBox box = (TextBox) screen();
      box.setString("A0365" + "12345678901");
      press(box, "Register");
      assertFalse(Settings.registered);
      assertNull(Settings.licenseHash);
      assertEquals(i, Settings.invalidCodeCount);
    }
    try {
      row(52, 300);
      fail("the unlock code row is still offered");
    } catch (IllegalArgumentException hidden) {
    }
    Settings.invalidCodeCount = 0;
  }

  /** The row itemId of menu menuId as the menu shows it now. */
  private static SettingItem row(int menuId, int itemId) throws Exception {
    MenuList menu = new MenuList((short) menuId, null, Emulator.canvas());
    for (int i = 0; i < menu.size(); i++) {
      if (((SettingItem) menu.elementAt(i)).getItemId() == itemId) return (SettingItem) menu.elementAt(i);
    }
    throw new IllegalArgumentException("menu " + menuId + " has no row " + itemId);
  }

  /** Moves the row to its next value (or ticks it) as the right key does; returns what it shows. */
  private static String step(int menuId, int itemId) throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    MenuList menu = new MenuList((short) menuId, null, canvas);
    SettingItem item = null;
    for (int i = menu.size() - 1; i >= 0; i--) {
      if (((SettingItem) menu.elementAt(i)).getItemId() == itemId) {
        item = (SettingItem) menu.elementAt(i);
        menu.setSelectedIndex((short) i);
      }
    }
    if (item.isChoice()) item.nextChoice(0);
    if (item.isComposite()) item.increaseNumber(0);
    Field current = JourneyCanvas.class.getDeclaredField("currentMenu");
    current.setAccessible(true);
    current.set(canvas, menu);
    Method apply = JourneyCanvas.class.getDeclaredMethod("applyItem", new Class[] { SettingItem.class });
    apply.setAccessible(true);
    apply.invoke(canvas, new Object[] { item });
    return shown(menuId, itemId);
  }

  /** What the row shows: its text and value, or its text and tick. */
  private static String shown(int menuId, int itemId) throws Exception {
    SettingItem item = row(menuId, itemId);
    return item + (item.isNumeric() ? " " + item.isWrap() : "");
  }

  /** TMJ.destroyApp's settings step. */
  private static void saveSettingsAsExitDoes() {
    Settings.saveSettings((OutputStream) null, true);
    Settings.savePosition((OutputStream) null);
  }

  /** SplashCanvas's first step, then the JourneyCanvas constructor's profile. */
  private static void loadSettingsAsStartDoes() {
    Settings.loadSettings(new SplashCanvas(null));
    Settings.loadProfile(Settings.profileIndex);
  }

  /** Menu 87, Connection Settings: APN name and port typed in, then Save. */
  private static void setConnection(String name, String port) throws Exception {
    Emulator.choose(87, 349);
    Form form = (Form) screen();
    ((TextField) form.get(0)).setString(name);
    ((TextField) form.get(2)).setString(port);
    press(form, "Save");
  }

  private static String waypointList() {
    StringBuffer list = new StringBuffer();
    for (int i = 0; i < TrackStore.waypoints.size(); i++) {
      Waypoint2 w = (Waypoint2) TrackStore.waypoints.elementAt(i);
      if (!w.flagged) list.append(w.label + "|" + w.link + "|" + w.kind + "|" + w.iconType + "|" + w.zoom + "\n");
    }
    return list.toString();
  }

  /** The screen shown over the main canvas. */
  private static Displayable screen() throws Exception {
    Display display = Display.getDisplay(Emulator.midlet());
    for (int i = 0; i < 50 && display.getCurrent() instanceof JourneyCanvas; i++) Thread.sleep(100);
    return display.getCurrent();
  }

  /** Presses the soft key labelled label on screen s, then waits for the main canvas. */
  private static void press(Displayable s, String label) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    Vector all = (Vector) commands.invoke(s);
    for (int i = 0; i < all.size(); i++) {
      Command c = (Command) all.elementAt(i);
      if (c.getLabel().equals(label)) ((CommandListener) listener.invoke(s)).commandAction(c, s);
    }
    Display display = Display.getDisplay(Emulator.midlet());
    for (int i = 0; i < 50 && !(display.getCurrent() instanceof JourneyCanvas); i++) Thread.sleep(100);
  }
}
