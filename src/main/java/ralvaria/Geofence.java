package ralvaria;

import java.util.Vector;

/**
 * Registry of the offline map file (Large Mobile Map File). The open file is read by one
 * TileMapLoader, whose index registers a GeoGridCell for each tile group; the fences list those
 * groups and an instance holds their joint bounds.
 */
public final class Geofence {

  // Tile groups (GeoGridCell) of the open map file, in file order; a layer row's value indexes it.
  protected static Vector fences = new Vector();

  // Reader of the open map file; tiles are read through it by record number.
  protected static TileMapLoader loader = null;

  private static Geofence extent = null;
  private static boolean enabled = false;
  private static boolean busy = false;
  private static String openFile = null;

  protected double south;
  protected double north;
  protected double west;
  protected double east;

  /**
   * Adds a tile group and widens the bounds to cover it. GeoGridCell keeps the longitudes in
   * xMin/xMax and the latitudes in yMin/yMax.
   */
  protected static void register(GeoGridCell cell) {
    fences.addElement(cell);
    if (extent == null) {
      extent = new Geofence();
      extent.south = 90.0D;
      extent.north = -90.0D;
      extent.west = 180.0D;
      extent.east = -180.0D;
    }
    extent.south = Math.min(extent.south, Math.min(cell.yMin, cell.yMax));
    extent.north = Math.max(extent.north, Math.max(cell.yMin, cell.yMax));
    extent.west = Math.min(extent.west, Math.min(cell.xMax, cell.xMin));
    extent.east = Math.max(extent.east, Math.max(cell.xMax, cell.xMin));
  }

  /** Bounds of all tile groups, or null before any is registered. */
  protected static Geofence bounds() {
    return extent;
  }

  protected static boolean hasBounds() {
    return extent != null;
  }

  /** True when a tile group of the map file covers the point. */
  protected static boolean containsPoint(double lat, double lon) {
    return layerAt(lat, lon) != null;
  }

  /** The first tile group of the map file that covers the point, or null. */
  protected static GeoGridCell layerAt(double lat, double lon) {
    for (int i = 0; i < fences.size(); i++) {
      GeoGridCell cell = (GeoGridCell) fences.elementAt(i);
      if (cell.cellIndexAt(lon, lat) >= 0) return cell;
    }
    return null;
  }

  /** True while a map file is open and the offline map is the source. */
  protected static boolean isEnabled() {
    return enabled;
  }

  /** False while a map file is being opened. */
  protected static boolean isReady() {
    return !busy;
  }

  protected static boolean isLoaded() {
    return fences.size() > 0;
  }

  protected static boolean isBusy() {
    return busy;
  }

  /**
   * Opens the map file named by Settings.mapFileUrl, unless it is already open and no reload
   * is forced. Each open gets a new loader, which registers the file's tile groups again.
   */
  protected static void load(SplashCanvas splash, boolean forceReload) {
    String file = Settings.mapFileUrl;
    if (busy || file == null || file.length() == 0) return;
    if (enabled && !forceReload && file.equals(openFile)) return;

    busy = true;
    if (loader != null) loader.close2();
    fences.removeAllElements();
    extent = null;
    loader = new TileMapLoader();
    openFile = file;
    try {
      enabled = loader.open(file, splash, forceReload);
    } catch (Exception e) {
      Settings.logError(e.toString(), "GFL");
      enabled = false;
    }
    busy = false;
  }

  /**
   * Opens Settings.mapFileUrl as the offline map and keeps it at the top of the map history;
   * a file that cannot be opened is dropped from the history.
   */
  protected static void save(SplashCanvas splash, boolean forceReload) {
    if (busy) return;
    load(splash, forceReload);
    if (enabled) {
      Settings.addToHistory();
      Settings.mapSource = 0;
    } else {
      Settings.removeFromHistory(Settings.mapFileUrl);
    }
    Settings.settingsDirty = true;
  }

  /** An online tile source was chosen: the map file is closed and no longer the source. */
  protected static void update() {
    enabled = false;
    if (loader != null) loader.close2();
  }
}
