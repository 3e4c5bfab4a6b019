package ralvaria;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 20, 21, 23 and 24: imports and exports through the file chooser (ActionScreen) and
 * FileTransferTask, the offline map file (Geofence, TileMapLoader) and the imported vector tile
 * (Tile, RouteRenderer). The sample files are written to the phone's root c/ by each test.
 */
public class FileJobsTest {

  private static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

  private static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

  private static Runnable settings;

  @BeforeClass
  public static void keepSettings() throws Exception {
    settings = Emulator.keep(Settings.class);
  }

  /**
   * The settings as they were (with an online map source the map file closes, as choosing one
   * does), and none of the vector tiles, waypoints, route and track imported here stay.
   */
  @AfterClass
  public static void putBack() throws Exception {
    settings.run();
    MapTile.updateTileSize();
    Tile.clearAll();
    Emulator.clearJourney();
  }

  // Job 20: an Ozi waypoint file chosen in the chooser of menu 37 goes into the row's group.
  @Test
  public void importsWaypointsChosenInTheFileChooser() throws Exception {
    write("Import.wpt", "OziExplorer Waypoint File Version 1.1\r\nWGS 84\r\nReserved 2\r\nmagellan\r\n"
        + "1,Mill,51.25,-1.5,33605.0, 58, 0, 3, 0, 65535,Old mill\u00a6by the river, 0, 0, 0, -777\r\n");
    Emulator.choose(37, 136);  // its last row: group 8
    pick("c/");
    pick("Import.wpt");
    await("FILE");
    Waypoint2 w = waypoint("Mill", 8);
    assertEquals(51.25, w.location.latitude, 1e-9);
    assertEquals(-1.5, w.location.longitude, 1e-9);
    assertEquals(58, w.iconType);
    assertEquals("Old mill\nby the river\u00a0", w.link);
    assertSame(Emulator.canvas(), current());
  }

  // Job 21: the export rows stay locked in the basic version; the chooser their row opens
  // (code 3, group 1) saves the Ozi waypoint file into the folder shown, and it imports back.
  @Test
  public void exportsWaypointsThroughTheChooserBehindTheLockedRow() throws Exception {
    assertFalse(((SettingItem) new MenuList((short) 63, null, Emulator.canvas()).elementAt(0)).isEnabled());
    TrackStore.addWaypoint(new Waypoint2("Cross, Inn", "pub", false, 0, 52.5, 0.25, 100, (byte) 47, 1), false, false);
    new ActionScreen(Emulator.midlet(), Emulator.canvas(), 3, 1).show();
    pick("c/");
    press("Save Here");
    await("FILE");
    assertTrue(read("TMJ Waypoints.wpt").indexOf(",Cross; Inn,52.5,0.25,33605.0000000, 47,") > 0);
    transfer("TMJ Waypoints.wpt", 1, 2);
    Waypoint2 back = waypoint("Cross; Inn", 2);
    assertEquals(0.25, back.location.longitude, 1e-9);
    assertEquals(47, back.iconType);
  }

  // Job 23: Locate Map File (menu 21) opens the map through Geofence and TileMapLoader, and the
  // map screen draws each tile where it lies.
  @Test
  public void opensAnOfflineMapFileAndDrawsItsTiles() throws Exception {
    writeMap("Test.map", COLOURS);
    Emulator.choose(21, 90);
    pick("c/");
    pick("Test.map");
    await("TMJP");
    assertTrue(Geofence.isEnabled());
    assertEquals("file:///c/Test.map", Settings.historyList[0]);
    assertEquals(0, Settings.mapSource);
    assertEquals(51.4, Geofence.bounds().south, 1e-9);
    assertTrue(Geofence.containsPoint(51.5, -0.1));
    assertFalse(Geofence.containsPoint(51.7, -0.1));
    assertArrayEquals(COLOURS, mapQuarters());
  }

  // Job 24: Import Vector Map (menu 41) puts the chosen .tmj tile in slot 4, and the plan screen
  // draws its elements.
  @Test
  public void importsAVectorTileAndDrawsItOnThePlanScreen() throws Exception {
    Files.write(new File(ROOT, "Test.tmj").toPath(), tile());
    Emulator.choose(41, 146);
    pick("c/");
    pick("Test.tmj");
    await("FILE");
    Tile tile = TMJ.mapTiles[4];
    assertTrue(tile.loaded);
    assertEquals(2, TMJ.tileStatus[4]);
    assertEquals(5000, tile.row);
    assertEquals("High Street", tile.items[2][0].getName());
    JourneyCanvas c = Emulator.canvas();
    Runnable view = Emulator.keep(c.mapScreen);
    Settings.sectionFlagsC[17] = false;
    c.mapScreen.latitude = 51.5;
    c.mapScreen.longitude = -0.1;
    c.mapScreen.zoom = 4000;
    Image screen = Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
    RouteRenderer.markDirty();
    c.mapScreen.paintMap(screen.getGraphics());
    view.run(); // the plan where and at the zoom it was
    int w = screen.getWidth(), h = screen.getHeight(), reds = 0;
    assertEquals(0x00FF00, pixel(screen, w / 2 + 5, h / 2 + 5));  // the disc at the tile's centre
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) reds += pixel(screen, x, y) == 0xFF0000 ? 1 : 0;
    }
    assertTrue(reds > 50);  // the street across it
  }

  @Test
  public void routesReadBackFromOziAndCsvFiles() throws Exception {
    TrackStore.clearRoute();
    MapPoint start = new MapPoint(51.5, -0.1, 0);
    start.label = "Start";
    start.state = 1;
    TrackStore.insertRoutePoint(start, -1, false);
    TrackStore.insertRoutePoint(new MapPoint(51.51, -0.11, 0), -1, false);
    TrackStore.insertRoutePoint(new MapPoint(51.52, -0.12, 0), -1, false);
    transfer("Route.rte", 4, 0);
    transfer("Route.csv", 16, 0);
    transfer("Route.rte", 2, 0);
    assertEquals(3, TrackStore.routePoints.size());
    assertEquals("Start", ((MapPoint) TrackStore.routePoints.elementAt(0)).label);
    assertEquals(-0.12, ((MapPoint) TrackStore.routePoints.elementAt(2)).location.longitude, 1e-9);
    transfer("Route.csv", 9, 0);
    assertEquals(3, TrackStore.routePoints.size());
    assertEquals("Start", ((MapPoint) TrackStore.routePoints.elementAt(0)).label);
    assertEquals("Destination", ((MapPoint) TrackStore.routePoints.elementAt(2)).label);
    // Only the points of the first route in an Ozi file are loaded.
    write("Two.rte", "h\r\nh\r\nh\r\nh\r\nR,1,A\r\nW,1,1,1,P,50.0,1.0,,0,0,3,0,65535,0,0,0\r\n"
        + "R,2,B\r\nW,2,1,1,P,40.0,2.0,,0,0,3,0,65535,0,0,0\r\nW,1,2,2,P,50.5,1.5,,0,0,3,0,65535,0,0,0\r\n");
    transfer("Two.rte", 2, 0);
    assertEquals(2, TrackStore.routePoints.size());
    assertEquals(50.5, ((MapPoint) TrackStore.routePoints.elementAt(1)).location.latitude, 1e-9);
    TrackStore.clearRoute();
  }

  @Test
  public void tracksReadBackFromCsvAndOziFilesAndExportAsGpxAndKml() throws Exception {
    write("Track.csv", "lat,lon,alt,time,section\r\n51.5,-0.1,10,20240101120000000,1\r\n"
        + "51.501,-0.101,12.5,20240101120010000,0\r\n51.502,-0.102,15,20240101120020500,1\r\n"
        + "51.503,-0.103,16,20240101120030000,0\r\n");
    TrackStore.clearTrack();
    Settings.appendOnImport = true;  // Append, here to an empty track
    transfer("Track.csv", 11, 0);
    Settings.appendOnImport = false;
    assertEquals(4, TrackStore.trackPoints.size());
    transfer("Track.csv", 11, 0);
    assertEquals(4, TrackStore.trackPoints.size());
    transfer("Out.csv", 10, 0);
    assertTrue(read("Out.csv").indexOf("\r\n51.50200000,-0.10200000,15.000,20240101120020500,1\r\n") > 0);
    transfer("Track.gpx", 6, 0);
    String gpx = read("Track.gpx");
    assertEquals(2, gpx.split("<trkseg>").length - 1);  // a new segment at the inner section start
    assertTrue(gpx.indexOf("<trkpt lat='51.50300000' lon='-0.10300000'><ele>16.000</ele><time>2024-01-01T12:00:30Z</time>") > 0);
    transfer("Track.kml", 7, 0);
    assertTrue(read("Track.kml").indexOf("    -0.10100000, 51.50100000, 12.500\r\n") > 0);
    transfer("Track.plt", 8, 0);
    transfer("Track.plt", 12, 0);
    GeoPoint p = (GeoPoint) TrackStore.trackPoints.elementAt(2);
    assertEquals(15, p.altitude, 0.01);  // written in feet
    assertEquals(1704110420500L, p.time, 1);  // written as days since 1899-12-30
    assertTrue(p.hasFlag(8) && p.hasFlag(4) && !((GeoPoint) TrackStore.trackPoints.elementAt(1)).hasFlag(8));
    // A point recorded but not yet stored is not stored again with the imported track.
    TrackStore.addTrackPoint(new GeoPoint(51.4, -0.1, 0, 0), true, true);
    transfer("Track.plt", 12, 0);
    TrackStore.flushTrackBuffer();
    TrackStore.trackPoints.removeAllElements();
    Settings.loadTrack(new SplashCanvas(null));
    assertEquals(4, TrackStore.trackPoints.size());
    // A CSV file of positions alone, some with an altitude.
    write("Short.csv", "lat,lon\r\n51.6,-0.2\r\n51.601,-0.201,20\r\n");
    transfer("Short.csv", 11, 0);
    assertEquals(2, TrackStore.trackPoints.size());
    assertEquals(20, ((GeoPoint) TrackStore.trackPoints.lastElement()).altitude, 0.01);
  }

  @Test
  public void waypointXmlExportsEscapeLabelsTagIconsAndKeepToTheGroup() throws Exception {
    TrackStore.addWaypoint(new Waypoint2("A<b> & 'c'", null, false, 0, 50.0, 1.0, 0, (byte) 40, 3), false, false);
    TrackStore.addWaypoint(new Waypoint2("Other", null, false, 0, 50.0, 1.0, 0, (byte) 40, 4), false, false);
    transfer("Points.osm", 14, 3);
    String osm = read("Points.osm");
    assertTrue(osm.indexOf("<tag k='shop' v='supermarket' />\r\n    <tag k='name' v='A&lt;b&gt; &amp; &apos;c&apos;' />") > 0);
    assertEquals(-1, osm.indexOf("Other"));
    transfer("Points.gpx", 15, 3);
    assertTrue(read("Points.gpx").indexOf("<wpt lat=\"50.0\" lon=\"1.0\">\r\n  <name>A&lt;b&gt; &amp; &apos;c&apos;</name>") > 0);
  }

  @Test
  public void unicodeOptionChoosesTheFileEncoding() throws Exception {
    boolean utf8 = Settings.useUtf8;
    TrackStore.addWaypoint(new Waypoint2("Caf\u00e9", null, false, 0, 48.0, 2.0, 0, (byte) 1, 5), false, false);
    try {
      Settings.useUtf8 = false;
      transfer("Latin.wpt", 3, 5);
      assertTrue(read("Latin.wpt").indexOf(",Caf\u00e9,48.0,") > 0);
      Settings.useUtf8 = true;
      transfer("Utf8.wpt", 3, 5);
      assertTrue(read("Utf8.wpt").indexOf(",Caf\u00c3\u00a9,48.0,") > 0);
      transfer("Utf8.wpt", 1, 6);
      waypoint("Caf\u00e9", 6);
    } finally {
      Settings.useUtf8 = utf8;
    }
  }

  @Test
  public void settingsBackupRestoresTheSettingsAndTheLogAndSummaryExport() throws Exception {
    String folder = Settings.logFolder;
    Settings.logFolder = "file:///c/Backup/";
    transfer("Settings.bak", 18, 0);
    Settings.logFolder = "file:///c/Other/";
    transfer("Settings.bak", 19, 0);
    assertEquals("file:///c/Backup/", Settings.logFolder);
    Settings.logFolder = folder;
    transfer("Event Log.txt", 17, 0);
    assertTrue(read("Event Log.txt").indexOf("Import/Export: file:///c/Settings.bak") > 0);
    transfer("Summary.txt", 20, 0);
    assertTrue(read("Summary.txt").startsWith("TMJ-Mobile v" + Settings.appVersion + " Status Report"));
  }

  @Test
  public void folderChooserStartsAtTheSettingsFolderListsFoldersOnlyAndStoresTheChoice() throws Exception {
    new File(ROOT, "Logs/Old").mkdirs();
    write("Logs/note.txt", "x");
    String folder = Settings.logFolder;
    Settings.logFolder = "file:///c/Logs/";
    Emulator.choose(32, 124);
    pick("..");
    listed("c/");
    pick("..");
    listed("Select Folder");
    pick("c/");
    pick("Logs/");
    List list = listed("c/Logs/");
    assertEquals(2, list.size());  // ".." and "Old/", not the file
    pick("Old/");
    press("Select");
    assertEquals("file:///c/Logs/Old/", Settings.logFolder);
    Settings.logFolder = folder;
  }

  @Test
  public void vectorTileImportRefusesMalformedFiles() throws Exception {
    String[] files = { "", "TM", "XYZ and more" };
    String[] alerts = { "Could not read from file", "File size too small", "Not a valid TMJ Vector file" };
    for (int i = 0; i < files.length; i++) {
      write("Bad.tmj", files[i]);
      transfer("Bad.tmj", 13, 0);
      assertNull(TMJ.mapTiles[4]);
      assertEquals(alerts[i], alertText());
    }
    byte[] tile = tile();
    byte[] cut = new byte[tile.length - 9];
    System.arraycopy(tile, 0, cut, 0, cut.length);
    Files.write(new File(ROOT, "Cut.tmj").toPath(), cut);
    transfer("Cut.tmj", 13, 0);
    assertFalse(TMJ.mapTiles[4].loaded);
  }

  @Test
  public void mapFilesThatCannotBeReadAreDroppedFromTheRecentMaps() throws Exception {
    write("Bad.map", "2,x,TILES\r");
    new File(ROOT, "Folder.map").mkdirs();  // exists, but reading it fails
    String[] maps = { "file:///c/Bad.map", "file:///c/Missing.map", "file:///c/Folder.map" };
    for (int i = 0; i < maps.length; i++) {
      Settings.mapFileUrl = maps[i];
      Settings.addToHistory();
      Geofence.save(null, true);
      assertFalse(Geofence.isEnabled());
      assertFalse(maps[i].equals(Settings.historyList[0]));
    }
  }

  // The header cached in the record store (Cache Recent Tiles) places the records as the file's
  // own header does; reading back and forth, with and without Alternate Map Loading (chunked skips).
  @Test
  public void mapRecordsAreFoundFromTheCachedHeaderAndWithChunkedSkips() throws Exception {
    writeMap("Cached.map", COLOURS);
    Settings.mapFileUrl = "file:///c/Cached.map";
    boolean cache = Settings.cacheRecentTiles, chunked = Settings.alternateMapLoading;
    try {
      Settings.cacheRecentTiles = true;
      Geofence.load(null, true);
      assertEquals("file:///c/Cached.map", Settings.cachedMapUrl);
      for (int k = 0; k < 2; k++) {
        Settings.alternateMapLoading = k == 1;
        Geofence.load(null, true);  // the header now comes from the record store
        int[] order = k == 0 ? new int[] { 3, 0, 2 } : new int[] { 2, 1 };
        for (int i = 0; i < order.length; i++) {
          assertEquals(COLOURS[order[i]], pixel(Geofence.loader.getTileImage(order[i]), 5, 5));
        }
        Settings.cacheRecentTiles = false;  // the second round reads the file alone
      }
    } finally {
      Settings.cacheRecentTiles = cache;
      Settings.alternateMapLoading = chunked;
    }
  }

  // The records of all groups are numbered on from one group to the next; the layer menu (34)
  // chooses the group the map screen draws.
  @Test
  public void theLayerMenuChoosesTheGroupOfTheMapFileToDraw() throws Exception {
    int[] second = { 0x00FFFF, 0xFF00FF, 0x808080, 0x000080 };
    int[] both = new int[8];
    System.arraycopy(COLOURS, 0, both, 0, 4);
    System.arraycopy(second, 0, both, 4, 4);
    writeMap("Layers.map", both);
    Settings.mapFileUrl = "file:///c/Layers.map";
    Geofence.save(null, true);
    assertEquals(2, Geofence.fences.size());
    Emulator.choose(34, 128);  // its last row: the second group
    assertArrayEquals(second, mapQuarters());
    Emulator.canvas().mapScreen.tileCode = 0;
  }

  // ---------------------------------------------------------------------------------------------

  private static Displayable current() {
    return Display.getDisplay(Emulator.midlet()).getCurrent();
  }

  /** Chooses the row of that name in the chooser shown, as the fire key does. */
  private static void pick(String name) throws Exception {
    for (int k = 0; k < 100; k++, Thread.sleep(50)) {
      if (!(current() instanceof List)) continue;
      List list = (List) current();
      for (int i = 0; i < list.size(); i++) {
        if (list.getString(i).equals(name)) {
          list.setSelectedIndex(i, true);
          MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
          Thread.sleep(100);
          return;
        }
      }
    }
    fail("no row " + name);
  }

  /** Waits until the chooser shown has listed the folder of that title. */
  private static List listed(String title) throws Exception {
    for (int k = 0; k < 100 && !title.equals(current().getTitle()); k++) Thread.sleep(50);
    assertEquals(title, current().getTitle());
    return (List) current();
  }

  /** Works the soft-key command of that label on the screen shown. */
  private static void press(String label) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    Vector all = (Vector) commands.invoke(current());
    for (int i = 0; i < all.size(); i++) {
      if (((Command) all.elementAt(i)).getLabel().equals(label)) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) all.elementAt(i), current());
        return;
      }
    }
    fail("no command " + label);
  }

  /** Waits until no thread whose name starts so is running. */
  private static void await(String prefix) throws Exception {
    for (int k = 0; k < 100; k++) {
      Thread.sleep(100);
      boolean busy = false;
      for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.isAlive() && t.getName().startsWith(prefix);
      if (!busy) return;
    }
    fail(prefix + " still running");
  }

  /** Runs one FileTransferTask operation on a file of the root c/ to its end. */
  private static void transfer(String name, int operation, int index) throws Exception {
    new FileTransferTask("file:///c/" + name, operation, index);
    await("FILE");
  }

  private static Waypoint2 waypoint(String label, int group) {
    for (int i = TrackStore.waypoints.size() - 1; i >= 0; i--) {
      Waypoint2 w = (Waypoint2) TrackStore.waypoints.elementAt(i);
      if (w.label.equals(label) && w.zoom == group) return w;
    }
    throw new AssertionError("no waypoint " + label + " in group " + group);
  }

  private static String alertText() throws Exception {
    java.lang.reflect.Field f = JourneyCanvas.class.getDeclaredField("pendingAlertText");
    f.setAccessible(true);
    return (String) f.get(null);
  }

  private static void write(String name, String text) throws Exception {
    ROOT.mkdirs();
    Files.write(new File(ROOT, name).toPath(), text.getBytes(Settings.useUtf8 && Settings.utf8Supported ? "UTF-8" : "ISO-8859-1"));
  }

  private static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(ROOT, name).toPath()), "ISO-8859-1");
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /**
   * A Large Mobile Map File of 2 x 2 PNG tiles per group (four colours each, NW, NE, SW, SE) over
   * 51.4..51.6 N, 0.2 W..0: a header line of comma-separated fields up to a carriage return, then
   * the records one after another.
   */
  private static void writeMap(String name, int[] colours) throws Exception {
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    StringBuffer header = new StringBuffer(colours.length / 4 + "," + colours.length);
    for (int i = 0; i < colours.length; i++) {
      if (i % 4 == 0) header.append(",TILES,Layer " + i / 4 + ",2,2,32,32,-0.2,51.4,0.0,51.6");
      java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
      for (int p = 0; p < 32 * 32; p++) image.setRGB(p % 32, p / 32, colours[i]);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(image, "png", png);
      header.append("," + png.size());
      png.writeTo(records);
    }
    write(name, header + "\r");
    Files.write(new File(ROOT, name).toPath(), records.toByteArray(), java.nio.file.StandardOpenOption.APPEND);
  }

  /** Paints the map screen centred on the map and gives the colours 16 px NW, NE, SW, SE of the centre. */
  private static int[] mapQuarters() throws Exception {
    JourneyCanvas c = Emulator.canvas();
    Settings.sectionFlagsE[17] = false;
    c.mapScreen.previewLatitude = 51.5;
    c.mapScreen.previewLongitude = -0.1;
    Image screen = Image.createImage(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
    c.mapScreen.paintZoom(screen.getGraphics());
    int x = screen.getWidth() / 2, y = screen.getHeight() / 2;
    return new int[] { pixel(screen, x - 16, y - 16), pixel(screen, x + 16, y - 16), pixel(screen, x - 16, y + 16), pixel(screen, x + 16, y + 16) };
  }

  /**
   * A vector tile as Tile parses it: "TMJ", version, two shorts, time, description, zoom, row,
   * column, the latitude range then the longitude range, and the elements: a green disc (type 0,
   * one node, radius 0.003 degrees) at the centre and a red street (type 1) with its name.
   * Node coordinates run from -30000 to 30000 across the tile.
   */
  private static byte[] tile() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("TMJ");
    out.writeShort(1001);
    out.writeShort(0);
    out.writeShort(0);
    out.writeLong(1700000000000L);
    out.writeUTF("Test tile");
    out.writeShort(14);
    out.writeInt(5000);
    out.writeInt(8000);
    out.writeDouble(51.49);
    out.writeDouble(51.51);
    out.writeDouble(-0.11);
    out.writeDouble(-0.09);
    out.writeInt(2);
    out.writeShort(0);  // type, colour, flags, index, size
    out.writeInt(0x00FF00);
    out.writeInt(0);
    out.writeInt(11);
    out.writeFloat(0.003F);
    out.writeShort(1);
    out.writeInt(0);
    out.writeShort(1);
    out.writeInt(0xFF0000);
    out.writeInt(1 << 5);  // named
    out.writeInt(12);
    out.writeFloat(2.0F);
    out.writeUTF("High Street");
    out.writeShort(2);
    out.writeShort(-30000);
    out.writeShort(-20000);
    out.writeShort(30000);
    out.writeShort(20000);
    return bytes.toByteArray();
  }
}
