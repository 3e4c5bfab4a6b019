/*
 * Turns menu selections on the journey canvas into actions: one dispatcher maps each setting
 * item's id to a settings form, confirmation dialog, action screen, input screen, alert,
 * background ActionThread or a direct change to static state held in Settings, TrackStore, MapView
 * and JourneyTracker. The byte mode field decides which MapView centre (map, tile, overview or
 * detail) a command works on. resolvePoint uses the item's index in the same way to pick the point
 * that coordinate and routing commands target. Both resolvePoint and updateCurrentPosition read
 * the tracker's fixes, averaging the accumulated sum point when debug markers are on and otherwise
 * using the smoothed point. Licence, session and solar results use the static nowMs, so they are
 * only as current as that value.
 */
package ralvaria;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class JourneyCanvas extends Canvas implements Runnable
{
    /**
     * Static default width in pixels, shared by every instance.
     */
    protected static int screenWidth = 176;
    private Font smallBoldFont = Font.getFont(0, 1, 8);
    protected static short baseSize = 16;
    private int savedIndex;
    private int savedOffset;
    private double savedRatio;
    /**
     * Last action code; the about command compares it with 11 to tell moveSelection whether the
     * same action is being repeated.
     */
    private int lastAction = 0;
    private boolean followingLive = false;
    private boolean followingPaused = false;
    /**
     * Filled by updateCurrentPosition with a fresh copy, so later edits to it never touch the
     * tracker's own points.
     */
    protected GeoPoint currentPosition;
    /**
     * Waypoint the waypoint commands act on; several cases pass its position in
     * TrackStore.waypoints, which is -1 when it is not in that list.
     */
    protected Waypoint selectedWaypoint;
    private GpsReader gpsReader = null;
    private BluetoothGpsReader bluetoothReader;
    private MIDlet midlet;
    /**
     * Display mode; the shown code tests 1, 3, 4, 5 and 7, and 3, 4, 5 and 7 each pick a different
     * MapView centre for location-based commands.
     */
    protected byte mode = 0;
    /**
     * Current time in milliseconds, read for the licence expiry check, the session duration and
     * the solar calculation.
     */
    protected static long nowMs;
    /**
     * Index of the active list; command 178 uses it as the new waypoint's icon when it lies
     * between 1 and 8.
     */
    protected static byte activeListIndex;
    protected MapView mapView = null;

    /**
     * Runs the command for the item's id and returns true, or returns false for an unknown id so
     * the caller can handle it itself. Each case either opens a screen with this canvas as its
     * owner, starts an ActionThread with a short action code and optional index, or changes shared
     * settings in place.
     */
    private boolean handleMenuCommand(SettingItem item) {
        SettingsForm settingsForm = null;
        ConfirmDialog confirmDialog = null;
        ActionScreen actionScreen = null;
        ImageViewer imageViewer = null;
        InputScreen inputScreen = null;
        switch (item.getItemId()) {
            case 3:
                (settingsForm = new SettingsForm(this, 1)).show(this.midlet);
                break;

            case 5:
                String text;
                {
                    // Builds the about text: licence state first, then vendor, version, device,
                    // storage, session length and port details, all joined into one alert.
                    text = Settings.registered ? new StringBuffer().append(" (FULL VERSION)\n\nLicensed until ").append(Formatter.formatDate(new Date(Settings.licenseExpiry), 1, true)).toString() : " (BASIC VERSION)\n";
                    // Show the registration code when unregistered or when the licence runs out within a week
                    if (!Settings.registered || Settings.licenseExpiry < JourneyCanvas.nowMs + 604800000L) {
                        text = new StringBuffer().append(text).append("\nREG CODE: ").append(Settings.licenseKey).toString();
                    }
                    if (!Settings.registered) {
                        text = new StringBuffer().append(text).append("\nPlease see www.routeapp.example for details on how to upgrade to the full version").toString();
                    }
                    // Session duration is nowMs minus the session start; for example 5400000 ms
                    // apart is formatted as one and a half hours.
                    showAlert("RouteApp-Mobile", (new StringBuffer()).append("(c) RouteApp Ltd, 2009\n").append(this.midlet.getAppProperty("MIDlet-Vendor")).append("\nv").append(this.midlet.getAppProperty("MIDlet-Version")).append(text).append("\n\nOnline Map Data (c) OpenStreetMap.org").append("\n\nOnline Routing & Geocoding Powered by CloudMade Map Services").append("\n\nDevice: ").append(System.getProperty("microedition.platform")).append("\nMemory: ").append(TrackStore.buildStorageSummary()).append("\n\nSession duration: ").append(Formatter.formatDuration(JourneyCanvas.nowMs - Settings.sessionStartMs)).append("\n\nCell Info: ").append(0).append("-").append(0).append("-").append(0).append("-").append(0).append("\nSignal Strength: ").append("n/a").append("\nBattery Level: ").append("n/a").append("\n\nCom ports: ").append(System.getProperty("microedition.commports")).append("\n\n").append(Settings.proximityAlertActive ? Settings.runSpeedTest() : "").append("\n\n").toString(), (byte)7, 0);
                    this.moveSelection(11, this.lastAction == 11);
                }
                break;

            case 9:
                // The cache can only be cleared by the background action when no folder URL is
                // set; otherwise the tiles are plain files and the alert tells the user where to
                // delete them.
                if (Settings.webUrl == null) {
                    new ActionThread(this, (short)4);
                } else {
                    showAlert("Cannot Clear Cache", (new StringBuffer()).append("You have set RouteApp to store the Map Tile Cache on the phones memory card rather than in RouteApps private 'memory store'. To clear this cache the files should be manually deleted from the cache folder (").append(Settings.webUrl).append(").\n").toString(), (byte)1, 0);
                }
                break;

            case 17:
                // When Settings.autoRotate is true the action goes through a confirmation dialog
                // with its own code; otherwise ActionThread 1 runs at once. Cases 18, 138 and 287
                // follow the same pattern.
                if (Settings.autoRotate) {
                    (confirmDialog = new ConfirmDialog(this.midlet, this, 1, AlertType.CONFIRMATION)).show();
                } else {
                    new ActionThread(this, (short)1);
                }
                break;

            case 18:
                if (Settings.autoRotate) {
                    (confirmDialog = new ConfirmDialog(this.midlet, this, 2, AlertType.CONFIRMATION)).show();
                } else {
                    new ActionThread(this, (short)3);
                }
                break;

            case 42:
                // The input screen type follows the display mode: 6 in mode 3, 15 in mode 7 and 5
                // in every other mode, each given the item's index.
                if (mode == 3) {
                    inputScreen = new InputScreen(this.midlet, this, 6, item.getNoneIndex());
                } else if (mode == 7) {
                    inputScreen = new InputScreen(this.midlet, this, 15, item.getNoneIndex());
                } else {
                    inputScreen = new InputScreen(this.midlet, this, 5, item.getNoneIndex());
                }
                inputScreen.show();
                break;

            case 43:
                (inputScreen = new InputScreen(this.midlet, this, 1, item.getNoneIndex())).show();
                break;

            case 45:
                {
                    // Inserts the point before the active route point, or at index 0 when none is
                    // active. With an empty route list Math.min(-1, 0) gives -1 instead.
                    int waypointIndex = TrackStore.activeRouteIndex >= 0 ? TrackStore.activeRouteIndex : Math.min(TrackStore.routePoints.size() - 1, 0);
                    if (mode == 3) {
                        // Mode 3 uses the map centre; every other mode uses the tile centre.
                        TrackStore.insertRoutePoint(new MapPoint(mapView.mapLat, mapView.mapLon, 0.0D), waypointIndex, true);
                    } else {
                        TrackStore.insertRoutePoint(new MapPoint(mapView.tileLat, mapView.tileLon, 0.0D), waypointIndex, true);
                    }
                }
                break;

            case 46:
                {
                    // Inserts after the active route point, or at index 1 when none is active.
                    // Math.min caps that at the last index, so a one-point list gives 0 and an
                    // empty list gives -1.
                    int waypointIndex = TrackStore.activeRouteIndex >= 0 ? (TrackStore.activeRouteIndex + 1) : Math.min(TrackStore.routePoints.size() - 1, 1);
                    if (mode == 3) {
                        TrackStore.insertRoutePoint(new MapPoint(mapView.mapLat, mapView.mapLon, 0.0D), waypointIndex, true);
                    } else {
                        TrackStore.insertRoutePoint(new MapPoint(mapView.tileLat, mapView.tileLon, 0.0D), waypointIndex, true);
                    }
                }
                break;

            case 50:
                (inputScreen = new InputScreen(this.midlet, this, 2, TrackStore.waypoints.indexOf(this.selectedWaypoint))).show();
                break;

            case 51:
                (inputScreen = new InputScreen(this.midlet, this, 3, TrackStore.waypoints.indexOf(this.selectedWaypoint))).show();
                break;

            case 52:
                (inputScreen = new InputScreen(this.midlet, this, 4, TrackStore.waypoints.indexOf(this.selectedWaypoint))).show();
                break;

            case 67:
                (actionScreen = new ActionScreen(this.midlet, this, 2, null)).show();
                break;

            case 69:
                (actionScreen = new ActionScreen(this.midlet, this, 4, null)).show();
                break;

            case 71:
                (actionScreen = new ActionScreen(this.midlet, this, 8, null)).show();
                break;

            case 72:
                (actionScreen = new ActionScreen(this.midlet, this, 6, null)).show();
                break;

            case 73:
                (actionScreen = new ActionScreen(this.midlet, this, 7, null)).show();
                break;

            case 76:
                new ActionThread(this, (short)5);
                break;

            case 82:
                (actionScreen = new ActionScreen(this.midlet, this, 9, null)).show();
                break;

            case 84:
                showAlert("Event Log", Settings.getLogText(), (byte)7, 0);
                break;

            case 89:
                // Picks the history entry by the item's index. Both pan offsets are zeroed before
                // ActionThread 6 runs so the old pan does not shift the new view.
                Settings.lastHistoryItem = Settings.historyList[item.getNoneIndex()];
                MapView.offsetX = 0.0F;
                MapView.offsetY = 0.0F;
                new ActionThread(this, (short)6);
                break;

            case 90:
                (actionScreen = new ActionScreen(this.midlet, this, 5, null)).show();
                break;

            case 92:
                // Cases 92 and 103 pass the item's index to the background action rather than
                // opening a screen.
                new ActionThread(this, (short)8, item.getNoneIndex());
                break;

            case 103:
                new ActionThread(this, (short)9, item.getNoneIndex());
                break;

            case 124:
                (actionScreen = new ActionScreen(this.midlet, this, 10, Settings.logFolder)).show();
                break;

            case 136:
                (actionScreen = new ActionScreen(this.midlet, this, 1, item.getNoneIndex())).show();
                break;

            case 137:
                (actionScreen = new ActionScreen(this.midlet, this, 3, item.getNoneIndex())).show();
                break;

            case 138:
                if (Settings.autoRotate) {
                    (confirmDialog = new ConfirmDialog(this.midlet, this, 3, AlertType.CONFIRMATION, item.getNoneIndex())).show();
                } else {
                    new ActionThread(this, (short)2, item.getNoneIndex());
                }
                break;

            case 139:
                (actionScreen = new ActionScreen(this.midlet, this, 11, null)).show();
                break;

            case 140:
                (actionScreen = new ActionScreen(this.midlet, this, 12, null)).show();
                break;

            case 141:
                (actionScreen = new ActionScreen(this.midlet, this, 13, null)).show();
                break;

            case 146:
                (actionScreen = new ActionScreen(this.midlet, this, 14, null)).show();
                break;

            case 148:
                String storedUrl = Settings.favoritesList[0];
                if (storedUrl != null && storedUrl.indexOf("#") >= 0) {
                    storedUrl.substring(storedUrl.indexOf("#") + 1);
                }
                (inputScreen = new InputScreen(this.midlet, this, 10, "Enter Connector URL", DeviceScanner.serviceUrl)).show();
                break;

            case 149:
                // In mode 5 the tiles are refreshed straight away on this thread; in any other
                // mode ActionThread 10 does the work.
                if (mode == 5) {
                    MapTile.refreshTiles();
                } else {
                    new ActionThread(this, (short)10);
                }
                break;

            case 161:
                // Tile details come from MapTile only in mode 5 with a profile above 0; otherwise
                // Tile.describeTiles builds the status text.
                if ((mode == 5) && (Settings.currentProfile > 0)) {
                    showAlert("Map Status", MapTile.getTileInfo(), (byte)7, 0);
                } else {
                    showAlert("Map Status", Tile.describeTiles(true), (byte)7, 0);
                }
                break;

            case 170:
                // Builds a shareable message from the smoothed fix, with hemisphere-labelled
                // latitude and longitude and a map link to compact coordinates, then opens it in
                // an editable input screen of type 11.
                text = (new StringBuffer()).append("My current location:\nLat: ").append(Formatter.formatLatLon(JourneyTracker.smoothedPoint.latitude, "NS", true)).append("\nLng: ").append(Formatter.formatLatLon(JourneyTracker.smoothedPoint.longitude, "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 8)).append("&m").toString();
                (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                break;

            case 171:
                Waypoint waypoint2 = this.selectedWaypoint;
                // Same message format as the current-location share, but for the selected
                // waypoint, with its label as the heading.
                text = (new StringBuffer()).append(waypoint2.label).append(":\n").append("Lat: ").append(Formatter.formatLatLon(waypoint2.location.latitude, "NS", true)).append("\nLng: ").append(Formatter.formatLatLon(waypoint2.location.longitude, "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(waypoint2.location.latitude, waypoint2.location.longitude, 8)).append("&m").toString();
                (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                break;

            case 174:
                double mapLat, mapLon;
                // Picks the centre that belongs to the current mode: tile in 5, overview in 4,
                // detail in 7 and the map centre in any other mode.
                if (mode == 5) {
                    mapLat = mapView.tileLat;
                    mapLon = mapView.tileLon;
                } else if (mode == 4) {
                    mapLat = mapView.overviewLat;
                    mapLon = mapView.overviewLon;
                } else if (mode == 7) {
                    mapLat = mapView.detailLat;
                    mapLon = mapView.detailLon;
                } else {
                    mapLat = mapView.mapLat;
                    mapLon = mapView.mapLon;
                }
                text = (new StringBuffer()).append("Lat: ").append(Formatter.formatLatLon(mapLat, "NS", true)).append("\nLng: ").append(Formatter.formatLatLon(mapLon, "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(mapLat, mapLon, 8)).append("&m").toString();
                (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                break;

            case 178:
                // The new waypoint gets an empty label and the item's index. Its icon is
                // activeListIndex only in mode 1 with a value from 1 to 8; for example, index 4 in
                // mode 1 gives icon 4, and any other case gives icon 1.
                int iconId = mode == 1 && JourneyCanvas.activeListIndex > 0 && JourneyCanvas.activeListIndex < 9 ? (int)JourneyCanvas.activeListIndex : 1;
                (inputScreen = new InputScreen(this.midlet, this, null, 14, new Waypoint("", null, false, 0, 0.0D, 0.0D, 0.0D, item.getNoneIndex(), iconId), 0)).show();
                break;

            case 183:
                (actionScreen = new ActionScreen(this.midlet, this, 15, item.getNoneIndex())).show();
                break;

            case 192:
                (actionScreen = new ActionScreen(this.midlet, this, 22, null)).show();
                break;

            case 210:
                (actionScreen = new ActionScreen(this.midlet, this, 16, item.getNoneIndex())).show();
                break;

            case 211:
                (actionScreen = new ActionScreen(this.midlet, this, 17, null)).show();
                break;

            case 222:
                Waypoint waypoint3 = this.selectedWaypoint;
                // Sends the selected waypoint's link to a handler chosen by link type: 1 shows it
                // as alert text, 2 hands it to the platform, 3 plays it as audio and 4 shows it as
                // an image. Any other type does nothing.
                switch (waypoint3.getLinkType()) {
                    case 1:
                        this.showAlert(waypoint3.label, waypoint3.link, (byte)7, waypoint3.iconType);
                        break;

                    case 2:
                        // A failure to start the platform request is only logged, so the menu
                        // keeps working.
                        try {
                            this.midlet.platformRequest(waypoint3.link);
                        } catch (Exception e) {
                            Settings.logMessage("Cannot Start Browser!");
                        }
                        break;

                    case 3:
                        new AudioPlayer(waypoint3.link);
                        break;

                    case 4:
                        (imageViewer = new ImageViewer()).showImage(this.midlet, waypoint3.link);
                        break;
                }
                break;

            case 223:
                (inputScreen = new InputScreen(this.midlet, this, 16, TrackStore.waypoints.indexOf(this.selectedWaypoint))).show();
                break;

            case 230:
                (actionScreen = new ActionScreen(this.midlet, this, 23, null)).show();
                break;

            case 244:
                // The message is built only when the selected point of interest has a position;
                // otherwise the command does nothing.
                if (mapView.selectedPoi.hasPosition()) {
                    text = (new StringBuffer()).append(mapView.selectedPoi.getName()).append(":\n").append("Lat: ").append(Formatter.formatLatLon(mapView.selectedPoi.getLatitude(), "NS", true)).append("\nLng: ").append(Formatter.formatLatLon(mapView.selectedPoi.getLongitude(), "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(mapView.selectedPoi.getLatitude(), mapView.selectedPoi.getLongitude(), 8)).append("&m").toString();
                    (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                }
                break;

            case 247:
                // Builds a full report for the resolved point: both coordinate styles, altitude,
                // grid and UTM forms, distances and solar times.
                GeoPoint point = this.resolvePoint(item);
                StringBuffer sb = new StringBuffer(50);
                sb.append((new StringBuffer()).append("Lat: ").append(Formatter.formatLatLon(point.latitude, "NS", false)).append(" (").append(Formatter.formatDecimal(point.latitude, 7)).append(")\n").toString());
                sb.append((new StringBuffer()).append("Lng: ").append(Formatter.formatLatLon(point.longitude, "EW", false)).append(" (").append(Formatter.formatDecimal(point.longitude, 7)).append(")\n").toString());
                // An altitude of exactly 0 is taken as unknown, and the line is left out.
                if (point.altitude != 0.0F) {
                    sb.append((new StringBuffer()).append("Alt: ").append(Formatter.formatAltitude(point.altitude)).append("\n").toString());
                }
                sb.append((new StringBuffer()).append("\nUK National Grid: ").append(TextPanel.formatCoordinate(point.latitude, point.longitude, 1)).append("\n").toString());
                sb.append((new StringBuffer()).append("(").append(TextPanel.formatCoordinate(point.latitude, point.longitude, 3)).append(")\n\n").toString());
                sb.append((new StringBuffer()).append("UTM (WGS84 Datum):\n").append(TextPanel.formatCoordinate(point.latitude, point.longitude, 4)).append("\n\n").toString());
                sb.append((new StringBuffer()).append("UTM (ED50 Datum):\n").append(TextPanel.formatCoordinate(point.latitude, point.longitude, 5)).append("\n\n").toString());
                sb.append((new StringBuffer()).append("DISTANCE:\nFrom Current Loc: ").append(Formatter.formatDistance(GeoPoint.distance3d(JourneyTracker.smoothedPoint, point))).append(" ").append(Formatter.formatBearing(GeoPoint.bearing(JourneyTracker.smoothedPoint, point), true)).append("\n").toString());
                // The second distance line appears only while an active waypoint exists.
                if (TrackStore.activeWaypoint != null) {
                    sb.append((new StringBuffer()).append("From ").append(TrackStore.activeWaypoint.getName()).append(": ").append(Formatter.formatDistance(GeoPoint.distance3d(TrackStore.activeWaypoint.location, point))).append(" ").append(Formatter.formatBearing(GeoPoint.bearing(TrackStore.activeWaypoint.location, point), true)).append("\n").toString());
                }

                sb.append((new StringBuffer()).append("\nSOLAR INFORMATION:\n").append(TrackStore.buildSunTimesText(point.latitude, point.longitude, JourneyCanvas.nowMs)).append("\n\n\n").toString());
                showAlert("Coordinates", sb.toString(), (byte)7, 41);
                break;

            case 258:
                (inputScreen = new InputScreen(this.midlet, this, 17, 0)).show();
                break;

            case 259:
                (inputScreen = new InputScreen(this.midlet, this, 17, 1)).show();
                break;

            case 260:
                // Moves both the vector-map centre and the tile centre to the chosen search
                // result, so whichever mode is chosen below opens on it.
                mapView.mapLat = ((Waypoint) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.latitude;
                mapView.mapLon = ((Waypoint) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.longitude;
                mapView.tileLat = ((Waypoint) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.latitude;
                mapView.tileLon = ((Waypoint) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.longitude;
                // Use the tile map where a tile area covers the point, otherwise the vector map
                if (Geofence.zones.size() > 0 && Geofence.contains(mapView.mapLat, mapView.mapLon)) {
                    Settings.tileModeHints[17] = false;
                    this.setMode((byte)5);
                } else {
                    Settings.mapModeHints[17] = false;
                    this.setMode((byte)3);
                    // The vector map's scale is rebuilt from its zoom and the latitude factor for
                    // the new centre, because that factor changes with latitude.
                    MapView.updateLatitudeScale(mapView.mapLat);
                    mapView.scale = mapView.zoomScale * MapView.latitudeScale;
                }
                break;

            case 262:
                (actionScreen = new ActionScreen(this.midlet, this, 18, null)).show();
                break;

            case 265:
                GeoPoint target = this.resolvePoint(item);
                // Asks for a route from the smoothed current fix to the resolved point.
                TMJ.connection.requestRoute(JourneyTracker.smoothedPoint, target, true, false);
                break;

            case 269:
                (actionScreen = new ActionScreen(this.midlet, this, 19, null)).show();
                break;

            case 270:
                (inputScreen = new InputScreen(this.midlet, this, 18, TrackStore.waypoints.indexOf(this.selectedWaypoint))).show();
                break;

            case 271:
                // Asks for a route from the resolved point to the active waypoint; the third
                // argument is true only when an active route point exists. With no active waypoint
                // nothing is sent.
                GeoPoint destination = this.resolvePoint(item);
                if (TrackStore.activeWaypoint != null) {
                    TMJ.connection.requestRoute(destination, TrackStore.activeWaypoint.location, TrackStore.activeRoutePoint != null, false);
                }
                break;

            case 272:
                (actionScreen = new ActionScreen(this.midlet, this, 20, Settings.tileServerUrl)).show();
                break;

            case 282:
                (inputScreen = new InputScreen(this.midlet, this, 19, 0)).show();
                break;

            case 285:
                (inputScreen = new InputScreen(this.midlet, this, 9, -1)).show();
                break;

            case 286:
                (actionScreen = new ActionScreen(this.midlet, this, 21, Settings.webUrl)).show();
                break;

            case 287:
                if (Settings.autoRotate) {
                    (confirmDialog = new ConfirmDialog(this.midlet, this, 5, AlertType.CONFIRMATION)).show();
                } else {
                    // Without confirmation the folder URL is cleared first, so the same background
                    // action as command 9 then clears the cache.
                    Settings.webUrl = null;
                    new ActionThread(this, (short)4);
                }
                break;

            case 295:
                showAlert("Track Report", TrackStore.buildTrackReport(), (byte)7, 0);
                break;

            case 300:
                (inputScreen = new InputScreen(this.midlet, this, 20, 0)).show();
                break;

            case 305:
                (actionScreen = new ActionScreen(this.midlet, this, 24, null)).show();
                break;

            case 330:
                // Toggles Settings.showMapOverlay. Both directions stop recording and close the
                // log before flipping the flag and marking the settings for saving.
                if (!Settings.showMapOverlay) {
                    Settings.recordingFlag = false;
                    // Switching the flag on also stops any Bluetooth reader and clears the
                    // scanner's service and device URLs, so a later connection starts again from
                    // scratch.
                    if (this.bluetoothReader != null) {
                        this.bluetoothReader.stop();
                    }
                    Settings.closeLog();
                    Settings.showMapOverlay = true;
                    DeviceScanner.serviceUrl = "";
                    DeviceScanner.selectedDeviceUrl = null;
                    this.bluetoothReader = null;
                } else if (Settings.showMapOverlay) {
                    if ((this.gpsReader) != null) {
                        (this.gpsReader).running = false;
                        this.gpsReader = null;
                    }
                    Settings.recordingFlag = false;
                    Settings.closeLog();
                    Settings.showMapOverlay = false;
                }
                Settings.settingsDirty = true;
                break;

            case 348:
                (settingsForm = new SettingsForm(this, 2)).show(this.midlet);
                break;

            case 349:
                (settingsForm = new SettingsForm(this, 3)).show(this.midlet);
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Sets currentPosition from the tracker, using the average of the summed samples when debug
     * markers are on and any samples exist, and the smoothed fix otherwise.
     */
    private void updateCurrentPosition () {
        // sumPoint holds accumulated coordinates; dividing by the sample count gives the average
        if (Settings.debugMode && Settings.showMarkers && JourneyTracker.sumPoint.time > 0L) {
            // The time field of sumPoint serves as the sample count. For example, time 4 and
            // latitude 204.0 give 51.0. The copy keeps this division from changing the running
            // sums.
            currentPosition = JourneyTracker.sumPoint.copyPoint();
            currentPosition.latitude /= (double)currentPosition.time;
            currentPosition.longitude /= (double)currentPosition.time;
            currentPosition.altitude /= (float)currentPosition.time;
        } else {
            currentPosition = JourneyTracker.smoothedPoint.copyPoint();
        }
    }

    /**
     * Chooses the point a command targets from the item's index. 3, 5 and 7 give the map, tile and
     * detail centres, which match the modes that use them. -1 gives the selected waypoint and -2
     * the selected point of interest. Any other index, or -1 or -2 with nothing selected, falls
     * back to the current position.
     */
    private GeoPoint resolvePoint(SettingItem item) {
        GeoPoint point = new GeoPoint();
        if (item.getNoneIndex() == 3) {
            point = new GeoPoint(mapView.mapLat, mapView.mapLon, 0.0D);
        } else if (item.getNoneIndex() == 5) {
            point = new GeoPoint(mapView.tileLat, mapView.tileLon, 0.0D);
        } else if (item.getNoneIndex() == 7) {
            point = new GeoPoint(mapView.detailLat, mapView.detailLon, 0.0D);
        } else if ((item.getNoneIndex() == -1) && (this.selectedWaypoint != null)) {
            // The waypoint keeps its own altitude, while the map-centre points get altitude 0.
            point = new GeoPoint(this.selectedWaypoint.getX(), this.selectedWaypoint.getY(), this.selectedWaypoint.location.altitude);
        } else if ((item.getNoneIndex() == -2) && (mapView.selectedPoi != null)) {
            point = new GeoPoint(mapView.selectedPoi.getLatitude(), mapView.selectedPoi.getLongitude(), 0.0D);
        } else if (Settings.debugMode && Settings.showMarkers) {
            // Same averaging as updateCurrentPosition: each summed coordinate is divided by the
            // count held in time.
            point = new GeoPoint(JourneyTracker.sumPoint.latitude / JourneyTracker.sumPoint.time, JourneyTracker.sumPoint.longitude / JourneyTracker.sumPoint.time, JourneyTracker.sumPoint.altitude / JourneyTracker.sumPoint.time);
        } else {
            // Fills the new point from the smoothed fix through GeoPoint.copyInto, rather than
            // returning the tracker's own point object.
            GeoPoint.copyInto(JourneyTracker.smoothedPoint, point);
        }
        return point;
    }

    /**
     * Looks up one colour in the row for the selected colour scheme; index selects the entry
     * within that row.
     */
    private static int getThemeColor(int index) {
        return Settings.colorSchemes[Settings.colorScheme][index];
    }
}
