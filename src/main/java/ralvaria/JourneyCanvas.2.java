/*
 * Holds the state of the app's main canvas: fonts, sizes, gesture and scroll values, the current
 * menu stack, and the links to the map and chart views. The method shown here is the dispatcher
 * for an activated SettingItem. It tries the item kinds in a fixed order: quit, checkbox
 * (isNumeric), choice list (hasFlags), value entry (hasValue), upload toggle, the two GPS prompts,
 * and submenu. It then hands anything left to handleCommand2 and handleCommand3. Most branches
 * write a static Settings field, set settingsDirty, and then redraw (DisplayRefresher, mapScreen)
 * or rebuild currentMenu so the change is shown at once.
 */
package ralvaria;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas subclass that is also Runnable. The running flag cleared by the quit item is the only
 * loop-control state visible here; no run body is shown.
 */
public final class JourneyCanvas extends Canvas implements Runnable {

    /**
     * These screen dimensions are static and not final. A change made through one instance is seen
     * by every instance.
     */
    protected static int defaultWidth = 176;
    protected static int largeScreenHeight = 320;
    protected static int screenHeight2 = 240;
    /**
     * The Font.getFont arguments are MIDP face, style and size constants: face 0 is system, style
     * 0 is plain, size 8 is small.
     */
    protected Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Size 16 is the MIDP large size, in the plain system face.
     */
    private Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Style 1 is bold, so this is the small bold variant of smallFont.
     */
    protected Font smallBoldFont = Font.getFont(0, 1, 8);
    /**
     * Size 0 is the MIDP medium size, with bold style.
     */
    protected Font boldFont = Font.getFont(0, 1, 0);
    /**
     * The menu fonts start with the same face, style and size as smallFont and smallBoldFont, but
     * they are separate fields, so one set can be replaced without touching the other.
     */
    private Font menuFont = Font.getFont(0, 0, 8);
    private Font menuBoldFont = Font.getFont(0, 1, 8);
    protected static short smallIconSize = 16;
    protected static short mediumIconSize = 24;
    protected static short largeIconSize = 32;
    protected static short buttonSize = 32;
    private int arrowDeltaY;
    private int arrowBaseY;
    private int frameCounter3;
    private int tapStartX2;
    private int gridRow;
    private int gridColumn;
    private int tapStartY;
    private int contentHeight;
    private int contentWidth;
    private int scrollOffset;
    private String statusText = null;
    private double cosBearing;
    private double sinBearing;
    private double tempPressure;
    private double lastAltitude;
    boolean needsRedraw = true;
    private String currentSpeedLine;
    private String currentDistanceLine;
    /**
     * Static and allocated once at class load with 1800 slots, so all instances share the same
     * buffer. Any index must stay in 0..1799.
     */
    protected static float[] profileValues = new float[1800];
    private boolean busy = false;
    protected boolean animating = false;
    protected boolean cursorVisible = false;
    protected boolean debugMode = false;
    protected boolean gestureDone = false;
    protected boolean redrawPending = false;
    private byte pressedKey = 0;
    private byte charWidth = 20;
    protected boolean inEditMode = false;
    protected boolean showMenuBar = true;
    private short typeChar = 0;
    private int visibleRows = 5;
    private int typeSlot = 0;
    /**
     * Both prompts are matched by reference in handleCommand (item == gpsSearchPrompt). The very
     * instances stored here must be the ones placed into menus, because an equal but separate
     * SettingItem would fall through to the submenu and handleCommand2/3 paths.
     */
    protected static SettingItem gpsSearchPrompt;
    protected static SettingItem disconnectPrompt;
    /**
     * Top of the menu stack. A submenu is pushed by linking it to this value with setParent and
     * then replacing it. Many settings branches call buildMenu on it without a null check, so it
     * must be set whenever a setting item can be activated.
     */
    private MenuList currentMenu = null;
    protected Vector menuItems = null;
    protected GeoPoint currentPosition;
    protected GeoPoint anchorPoint;
    /**
     * Read when menu 12 is opened to preselect its type entry, so it must be non-null by then.
     */
    protected Waypoint2 selectedWaypoint;
    private long lastKeyTime = 0L;
    private long keyRepeatDelay = 10000L;
    private static long actionStartTime = 0L;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private short minRowHeight = 16;
    private short maxRowHeight = 32;
    /**
     * Non-null while the internal GPS reader started by disconnectPrompt is active. The prompt
     * toggles between creating a reader and stopping it.
     */
    private GpsReader activeOverlay = null;
    protected static Image backgroundImage;
    protected static Image logoImage;
    /**
     * Non-null while a Bluetooth reader is active. gpsSearchPrompt opens a search screen only when
     * this is null, and otherwise stops the reader.
     */
    private BluetoothGpsReader activeScreen;
    private MIDlet midlet;
    protected boolean running = true;
    private Font customFont = null;
    /**
     * Selects which Settings section-flag array the checkbox and choice branches write. Values 4,
     * 7, 5, 2 and, for checkboxes only, 8 pick their own arrays; any other value uses
     * sectionFlagsC.
     */
    protected byte mode = 0;
    private byte rowCount = 5;
    private byte columns = 1;
    private byte gridColumns = 4;
    private byte gridRows = 4;
    private byte pageCount = 1;
    private int panelWidth = 80;
    private int panelHeight = 40;
    private int panelX = 0;
    private int panelY = 0;
    private byte dragAxis = 0;
    private byte pressAction = 0;
    /**
     * Fixed length 20; any index used must stay in 0..19.
     */
    private int[] actionParams = new int[20];
    private static int frameCount;
    protected static long currentTime;
    private static long lastFrameTime;
    private static long startTime;
    protected static int frameCounter2;
    private static int animationStart;
    private static int animationTarget;
    protected static byte screenOrientation;
    protected boolean lockProfileScroll = false;
    private int listIndex = 0;
    private int listPageSize = 40;
    private int colorIndex = 0;
    private short listVisibleCount = 10;
    private static byte alertTimeout;
    /**
     * Dereferenced without a null check by choice item 109, so it must be assigned before that
     * item can be chosen.
     */
    protected ChartRenderer chartRenderer = null;
    /**
     * Dereferenced without null checks by several items (6, 62, 158, 172, 284, and 156 in mode 7),
     * so it must be assigned before those menus are reachable.
     */
    protected MapScreen mapScreen = null;

    /**
     * Branch order matters. An item that matches an earlier test returns there and never reaches a
     * later one. For example, an id that is used both as a checkbox and as a choice runs only the
     * branch for the kind the item reports.
     */
    private void handleCommand(SettingItem item) {
        // Item 1 only clears the running flag. When full-track logging is on, it returns with the
        // flag untouched, and the confirmation dialog, built with code 6, takes over.
        if (item.getItemId() == 1) {
            if (Settings.logFullTrack) {
                // Ask for confirmation first
                new ConfirmDialog(midlet, this, 6, AlertType.CONFIRMATION).show();
                return;
            }
            running = false;
            return;
        }

        // Checkbox items: the check state is held in the item's wrap flag.
        if (item.isNumeric()) {
            // The state is flipped before any branch runs, so every branch below reads the new
            // state. Reading it before the flip would store the inverse.
            item.setWrap(!item.isWrap());
            SettingItem menuItem = item;
            JourneyCanvas canvas = this;
            // Set once up front, so every checkbox change is marked for saving even when no branch
            // matches the id.
            Settings.settingsDirty = true;
            if (menuItem.getItemId() == 13) {
                // Turning recording off also clears recordingFlag. Turning it on leaves
                // recordingFlag as it was.
                Settings.recordingOn = menuItem.isWrap();
                if (!Settings.recordingOn) {
                    Settings.recordingFlag = false;
                }
            } else if (menuItem.getItemId() == 4) {
                Settings.nightMode = menuItem.isWrap();
                // The renderer's lighting is switched at once, in step with the stored flag.
                ChartRenderer.setLights(Settings.nightMode);
            } else if (menuItem.getItemId() == 7) {
                Settings.proximityAlertActive = menuItem.isWrap();
            } else if (menuItem.getItemId() == 108) {
                Settings.trackLogEnabled = menuItem.isWrap();
            } else if (menuItem.getItemId() == 224) {
                Settings.showPace = menuItem.isWrap();
            } else if (menuItem.getItemId() == 6) {
                // Stores 1 for checked and 0 for unchecked. The redraw, map refresh and leaving
                // edit mode are needed because the whole colour style changes.
                Settings.colorStyle = menuItem.isWrap() ? 1 : 0;
                DisplayRefresher.refresh();
                canvas.mapScreen.refreshView();
                canvas.inEditMode = false;
            } else if (menuItem.getItemId() == 107) {
                Settings.showInfoPanel = menuItem.isWrap();
                canvas.inEditMode = false;
            } else if (menuItem.getItemId() == 21) {
                Settings.autoZoom = menuItem.isWrap();
                // The menu is rebuilt because other entries depend on this flag.
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 277) {
                Settings.showAltitudeGraph = menuItem.isWrap();
                // The tile cache is cleared and reloaded so the new setting applies to tiles
                // already shown.
                MapTile.clearCache();
                MapTile.reload();
            } else if (menuItem.getItemId() == 278) {
                Settings.showWaypointSymbols = menuItem.isWrap();
                // Only layer 0 is reloaded, not the whole cache.
                MapTile.reloadLayer(0);
            } else if (menuItem.getItemId() == 297) {
                Settings.showTrackMarkers = menuItem.isWrap();
            } else if (menuItem.getItemId() == 298) {
                Settings.showWaypointLabels = menuItem.isWrap();
            } else if (menuItem.getItemId() == 308) {
                Settings.showRoutePoints = menuItem.isWrap();
            } else if (menuItem.getItemId() == 337) {
                Settings.showMapCompass = menuItem.isWrap();
                if (!Settings.showMapCompass) {
                    // Turning this off also closes the log; turning it on opens nothing here.
                    Settings.closeLog();
                }
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 22) {
                Settings.showLabels = menuItem.isWrap();
            } else if (menuItem.getItemId() == 116) {
                Settings.showAltitude = menuItem.isWrap();
            } else if (menuItem.getItemId() == 275) {
                Settings.showNorthArrow = menuItem.isWrap();
            } else if (menuItem.getItemId() == 130) {
                Settings.recalcOnStart = menuItem.isWrap();
            } else if (menuItem.getItemId() == 268) {
                Settings.showAltitudeTrace = menuItem.isWrap();
            } else if (menuItem.getItemId() == 273) {
                Settings.showHeadingRing = menuItem.isWrap();
            } else if (menuItem.getItemId() == 296) {
                Settings.showDebugInfo = menuItem.isWrap();
            } else if (menuItem.getItemId() == 129) {
                Settings.drawRoute = menuItem.isWrap();
            } else if (menuItem.getItemId() == 142) {
                Settings.hideStatusBar = menuItem.isWrap();
            } else if (menuItem.getItemId() == 66) {
                Settings.keepAwake = menuItem.isWrap();
            } else if (menuItem.getItemId() == 231) {
                Settings.profileEnabled = menuItem.isWrap();
            } else if (menuItem.getItemId() == 307) {
                Settings.showCompassOverlay = menuItem.isWrap();
            } else if (menuItem.getItemId() == 112) {
                Settings.showCompassRose = menuItem.isWrap();
            } else if (menuItem.getItemId() == 113) {
                Settings.overlayOn = menuItem.isWrap();
            } else if (menuItem.getItemId() == 214) {
                Settings.showWaypointNames = menuItem.isWrap();
                if (Settings.showWaypointNames) {
                    // The nearby-waypoint list is refreshed only when the option is switched on.
                    TrackStore.updateNearbyWaypoints();
                }
            } else if (menuItem.getItemId() == 176) {
                Settings.showGpsPosition = menuItem.isWrap();
            } else if (menuItem.getItemId() == 189) {
                Settings.showClock = menuItem.isWrap();
            } else if (menuItem.getItemId() == 220) {
                Settings.showMarkers = menuItem.isWrap();
            } else if (menuItem.getItemId() == 212) {
                Settings.fullScreen = menuItem.isWrap();
            } else if (menuItem.getItemId() == 213) {
                Settings.invertColors = menuItem.isWrap();
            } else if (menuItem.getItemId() == 290) {
                // XOR toggles one bit chosen by the item's getNoneIndex. For example, index 2
                // flips bit value 4, and the same item activated twice restores the mask.
                Settings.colorMask ^= 1 << menuItem.getNoneIndex();
            } else if (menuItem.getItemId() == 62) {
                // The selection index is bounds-checked against routePoints first. With no valid
                // selection, the toggle changes the item's state but writes nothing to a point.
                if (canvas.mapScreen.selectedIndex >= 0
                        && canvas.mapScreen.selectedIndex < TrackStore.routePoints.size()) {
                    ((MapPoint) TrackStore.routePoints.elementAt(canvas.mapScreen.selectedIndex))
                            .visible = menuItem.isWrap();
                }
            } else if (menuItem.getItemId() == 185) {
                // These ids write fixed slots of sectionFlagsH no matter which mode is active.
                Settings.sectionFlagsH[13] = menuItem.isWrap();
            } else if (menuItem.getItemId() == 157) {
                Settings.sectionFlagsH[6] = menuItem.isWrap();
            } else if (menuItem.getItemId() == 166) {
                Settings.sectionFlagsH[8] = menuItem.isWrap();
            } else if (menuItem.getItemId() == 219) {
                Settings.sectionFlagsH[15] = menuItem.isWrap();
            } else if (menuItem.getItemId() == 241) {
                Settings.sectionFlagsH[16] = menuItem.isWrap();
            } else if (menuItem.getItemId() == 328) {
                Settings.showTrackDetails = menuItem.isWrap();
            } else if (menuItem.getItemId() == 329) {
                Settings.showLiveUsers = menuItem.isWrap();
            } else if (menuItem.getItemId() == 331) {
                Settings.legacyLayout = menuItem.isWrap();
            } else if (menuItem.getItemId() == 336) {
                Settings.logNetworkInfo = menuItem.isWrap();
            } else if (menuItem.getItemId() == 339) {
                // Bit 0 follows the check state
                Settings.drawLimit = (Settings.drawLimit | 1)
                        ^ (menuItem.isWrap() ? 0 : 1);
            } else if (menuItem.getItemId() == 340) {
                // Bit 1 follows the check state
                Settings.drawLimit = (Settings.drawLimit | 2)
                        ^ (menuItem.isWrap() ? 0 : 2);
            } else {
                // Ids not matched above fall into this mode-dependent group. Mode 8 has its own
                // array here, but not in the choice-list branch further down.
                Settings.settingsDirty = true;
                boolean[] flags;
                if (canvas.mode == 4) {
                    flags = Settings.sectionFlagsD;
                } else if (canvas.mode == 7) {
                    flags = Settings.sectionFlagsF;
                } else if (canvas.mode == 5) {
                    flags = Settings.sectionFlagsE;
                } else if (canvas.mode == 2) {
                    flags = Settings.visibleSectionsB;
                } else if (canvas.mode == 8) {
                    flags = Settings.sectionFlagsG;
                } else {
                    flags = Settings.sectionFlagsC;
                }
                // The slot numbers do not follow id order. Each id maps to one fixed index in
                // whichever array the mode picked.
                if (menuItem.getItemId() == 23) {
                    flags[0] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 24) {
                    flags[1] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 294) {
                    Settings.showSatellites = menuItem.isWrap();
                } else if (menuItem.getItemId() == 25) {
                    flags[15] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 26) {
                    flags[2] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 293) {
                    flags[26] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 78) {
                    flags[18] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 28) {
                    flags[3] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 27) {
                    flags[16] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 226) {
                    flags[25] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 227) {
                    Settings.showSpeed = menuItem.isWrap();
                } else if (menuItem.getItemId() == 30) {
                    flags[4] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 39) {
                    flags[6] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 83) {
                    flags[19] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 29) {
                    flags[14] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 120) {
                    // Writes the same slot as id 78 but also rebuilds the menu, because dependent
                    // entries change.
                    flags[18] = menuItem.isWrap();
                    canvas.currentMenu.buildMenu();
                } else if (menuItem.getItemId() == 190) {
                    flags[23] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 40) {
                    flags[8] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 33) {
                    flags[12] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 31) {
                    flags[5] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 37) {
                    flags[11] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 38) {
                    flags[13] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 36) {
                    flags[10] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 35) {
                    flags[9] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 317) {
                    Settings.showMapOverlay = menuItem.isWrap();
                } else if (menuItem.getItemId() == 318) {
                    Settings.showBearing = menuItem.isWrap();
                } else if (menuItem.getItemId() == 319) {
                    Settings.skipSmoothing = menuItem.isWrap();
                } else if (menuItem.getItemId() == 320) {
                    Settings.showTrafficInfo = menuItem.isWrap();
                } else if (menuItem.getItemId() == 321) {
                    Settings.showSpeedUnits = menuItem.isWrap();
                } else if (menuItem.getItemId() == 322) {
                    Settings.showCourse = menuItem.isWrap();
                } else if (menuItem.getItemId() == 323) {
                    Settings.useBigFont = menuItem.isWrap();
                } else if (menuItem.getItemId() == 333) {
                    Settings.showRouteNames = menuItem.isWrap();
                } else if (menuItem.getItemId() == 324) {
                    Settings.autoRotate = menuItem.isWrap();
                } else if (menuItem.getItemId() == 334) {
                    Settings.logFullTrack = menuItem.isWrap();
                } else if (menuItem.getItemId() == 325) {
                    Settings.confirmDelete = menuItem.isWrap();
                } else if (menuItem.getItemId() == 326) {
                    // Stored inverted: checking the item clears mapOrientationFixed.
                    Settings.mapOrientationFixed = !menuItem.isWrap();
                } else if (menuItem.getItemId() == 332) {
                    Settings.alertsEnabled = menuItem.isWrap();
                    if (!Settings.alertsEnabled) {
                        // A redraw is forced only when alerts are turned off.
                        DisplayRefresher.refresh();
                    }
                } else if (menuItem.getItemId() == 175) {
                    flags[21] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 156) {
                    // Checking this sets slot 22 and always clears 27 and 28. Unchecking also
                    // leaves those two cleared.
                    flags[22] = menuItem.isWrap();
                    flags[27] = false;
                    flags[28] = false;
                } else if (menuItem.getItemId() == 225) {
                    flags[24] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 283) {
                    Settings.sectionFlagsH[18] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 180) {
                    Settings.sectionFlagsH[11] = menuItem.isWrap();
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 218) {
                    Settings.sectionFlagsH[14] = menuItem.isWrap();
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 266) {
                    Settings.sectionFlagsH[17] = menuItem.isWrap();
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 151) {
                    Settings.sectionFlagsH[5] = menuItem.isWrap();
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 165) {
                    Settings.sectionFlagsH[7] = menuItem.isWrap();
                    // Slot 14 is kept as the opposite of slot 7. Checking this item clears 14, and
                    // unchecking sets it.
                    Settings.sectionFlagsH[14] = !Settings.sectionFlagsH[7];
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 152) {
                    Settings.sectionFlagsH[1] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 153) {
                    Settings.sectionFlagsH[2] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 288) {
                    Settings.sectionFlagsH[19] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 306) {
                    Settings.sectionFlagsH[20] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 179) {
                    Settings.sectionFlagsH[10] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 154) {
                    Settings.sectionFlagsH[3] = menuItem.isWrap();
                    // Slot 2 is forced to follow slot 3, whatever its own item set.
                    Settings.sectionFlagsH[2] = Settings.sectionFlagsH[3];
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 155) {
                    Settings.sectionFlagsH[4] = menuItem.isWrap();
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 184) {
                    Settings.sectionFlagsH[12] = menuItem.isWrap();
                    DisplayRefresher.refresh();
                } else if (menuItem.getItemId() == 235) {
                    Settings.showAccuracy = menuItem.isWrap();
                } else if (menuItem.getItemId() == 58) {
                    Settings.tripFlags[2] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 57) {
                    Settings.tripFlags[1] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 79) {
                    // This one ignores the check state and flips the stored entry at the item's
                    // index.
                    Settings.keyStates[menuItem.getNoneIndex()] =
                            !Settings.keyStates[menuItem.getNoneIndex()];
                } else if (menuItem.getItemId() == 94) {
                    Settings.useUtf8 = menuItem.isWrap();
                } else if (menuItem.getItemId() == 206) {
                    Settings.pageVisibilityB[menuItem.getNoneIndex()] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 207) {
                    Settings.pageVisibilityC[menuItem.getNoneIndex()] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 133) {
                    Settings.pageVisibilityA[menuItem.getNoneIndex()] = menuItem.isWrap();
                    // Display waypoints are rebuilt because the page visibility they depend on has
                    // changed.
                    TrackStore.rebuildDisplayWaypoints();
                }
            }
            return;
        }

        // Choice-list items: getSelectedIndex is the chosen row, starting at 0.
        if (item.hasFlags()) {
            SettingItem menuItem = item;
            JourneyCanvas canvas = this;
            boolean[] flags;
            // Unlike the checkbox branch, mode 8 falls to sectionFlagsC here.
            if (mode == 4) {
                flags = Settings.sectionFlagsD;
            } else if (canvas.mode == 7) {
                flags = Settings.sectionFlagsF;
            } else if (canvas.mode == 5) {
                flags = Settings.sectionFlagsE;
            } else if (canvas.mode == 2) {
                flags = Settings.visibleSectionsB;
            } else {
                flags = Settings.sectionFlagsC;
            }
            Settings.settingsDirty = true;
            if (menuItem.getItemId() == 91) {
                // One list drives two flags. Row 0 sets 5 only, row 1 sets both, and any other row
                // clears both.
                if (menuItem.getSelectedIndex() == 0) {
                    flags[5] = true;
                    flags[20] = false;
                } else if (menuItem.getSelectedIndex() == 1) {
                    flags[5] = true;
                    flags[20] = true;
                } else {
                    flags[5] = false;
                    flags[20] = false;
                }
            } else if (menuItem.getItemId() == 96) {
                // Most choice rows are stored directly as a byte index. Callers rely on the list
                // having fewer than 128 rows, so the cast keeps the value.
                Settings.mapDetail = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 98) {
                Settings.mapZoomLevel = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 97) {
                Settings.textSize = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 99) {
                Settings.units = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 106) {
                Settings.headingMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 251) {
                Settings.unitSystem = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 281) {
                Settings.trackStyle = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 292) {
                Settings.routeStyle = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 314) {
                // Buffer size is 256 times GeoPoint.power(2, index), so the row index scales the
                // base value.
                Settings.bufferSize = 256 * GeoPoint.power(2, menuItem.getSelectedIndex());
            } else if (menuItem.getItemId() == 284) {
                Settings.colorScheme = (byte) menuItem.getSelectedIndex();
                canvas.mapScreen.refreshView();
                DisplayRefresher.refresh();
            } else if (menuItem.getItemId() == 252) {
                Settings.distanceUnit = (byte) menuItem.getSelectedIndex();
                // The profile is saved at once with true as its second argument.
                Settings.saveProfile(Settings.mapType, true);
            } else if (menuItem.getItemId() == 246) {
                Settings.gridColor = (byte) menuItem.getSelectedIndex();
                // Zeroing the last update time makes the grid due for an update on the next check.
                TrackStore.lastGridUpdateSeconds = 0;
            } else if (menuItem.getItemId() == 242) {
                if (Settings.colorStyle == 0) {
                    // Rows are offset by 3, so row 0 stores -3, row 3 stores 0 and row 6 stores 3.
                    // colorStyle at the time of selection decides whether the day or night value
                    // is written.
                    Settings.brightnessDay = (byte) (menuItem.getSelectedIndex() - 3);
                } else {
                    Settings.brightnessNight = (byte) (menuItem.getSelectedIndex() - 3);
                }
            } else if (menuItem.getItemId() == 239) {
                // A negative item index means the default mode; otherwise the per-entry array slot
                // at that index is written.
                if (menuItem.getNoneIndex() < 0) {
                    Settings.defaultThresholdMode = (byte) menuItem.getSelectedIndex();
                } else {
                    Settings.thresholdModes[menuItem.getNoneIndex()] = (byte) menuItem.getSelectedIndex();
                }
            } else if (menuItem.getItemId() == 309) {
                // Row index maps to this table, for example row 3 gives 15 and row 14 gives 3600.
                // The row must be in 0..14.
                short[] intervals = new short[]{1, 5, 10, 15, 20, 30, 45, 60, 90, 180, 300, 600, 900, 1800, 3600};
                Settings.logInterval = intervals[menuItem.getSelectedIndex()];
            } else if (menuItem.getItemId() == 172) {
                Settings.layoutStyle = (byte) menuItem.getSelectedIndex();
                DisplayRefresher.refresh();
                // The view is reset before it is refreshed, so the refresh works on the new
                // layout.
                canvas.mapScreen.resetView();
                canvas.mapScreen.refreshView();
            } else if (menuItem.getItemId() == 237) {
                Settings.startMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 289) {
                Settings.labelMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 234) {
                Settings.alertDistances[menuItem.getNoneIndex()] = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 122) {
                Settings.menuStyle = (byte) menuItem.getSelectedIndex();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 342) {
                Settings.menuFontSize = (byte) menuItem.getSelectedIndex();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 123) {
                Settings.sortOrder = menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 261) {
                Settings.mapSource = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 167) {
                Settings.columnCount = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 215) {
                Settings.gridSize = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 228) {
                Settings.symbolSize = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 156) {
                // Rows build up the three flags: row 0 clears all, row 1 sets 22, row 2 sets 22
                // and 27, and row 3 sets all three.
                flags[22] = menuItem.getSelectedIndex() > 0;
                flags[27] = menuItem.getSelectedIndex() > 1;
                flags[28] = menuItem.getSelectedIndex() == 3;
                // In mode 7 the flags are sectionFlagsF, so the cap just written picks the limit.
                // For example, with slot 28 set, a speedCap of 80 becomes 72, while 50 stays 50.
                if (canvas.mode == 7) {
                    canvas.mapScreen.speedCap = Math.min(Settings.sectionFlagsF[28] ? 72.0F : 60.0F,
                            canvas.mapScreen.speedCap);
                }
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 158) {
                Settings.displayStyle = (byte) menuItem.getSelectedIndex();
                canvas.mapScreen.refreshView();
                DisplayRefresher.refresh();
                canvas.mapScreen.resetView();
            } else if (menuItem.getItemId() == 181) {
                Settings.statusBarMode = (byte) menuItem.getSelectedIndex();
                DisplayRefresher.refresh();
            } else if (menuItem.getItemId() == 109) {
                canvas.chartRenderer.setMode((byte) menuItem.getSelectedIndex());
            } else if (menuItem.getItemId() == 135) {
                // gpsMode takes the row, and gpsTimeout is 10 for row 0 and 3 for any other row.
                Settings.gpsTimeout = (Settings.gpsMode = menuItem.getSelectedIndex()) == 0 ? 10 : 3;
            } else if (menuItem.getItemId() == 341) {
                Settings.menuLayout = (byte) menuItem.getSelectedIndex();
                // Layout is recomputed first, so updateScroll uses the new visibleRows while
                // keeping the current scroll top.
                canvas.computeLayout();
                canvas.currentMenu.updateScroll(canvas.currentMenu.getScrollTop(),
                        canvas.visibleRows, false);
            } else if (menuItem.getItemId() == 196) {
                // The old profile is saved with false before mapType changes. The new type is then
                // assigned and loaded in one expression, so later saves use the new type.
                Settings.saveProfile(Settings.mapType, false);
                Settings.loadProfile(Settings.mapType = (byte) menuItem.getSelectedIndex());
                canvas.currentMenu.buildMenu();
                // After switching profiles the menu is rebuilt and then disabled, with
                // notify-on-clear set.
                canvas.currentMenu.setEnabled(false);
                canvas.currentMenu.setNotifyOnClear();
            }
            return;
        }

        // Value-entry items: getValue is the entered number.
        if (item.hasValue()) {
            SettingItem menuItem = item;
            JourneyCanvas canvas = this;
            Settings.settingsDirty = true;
            if (menuItem.getItemId() == 197) {
                // Each of these profile values is saved to the current mapType's profile at once
                // and the menu is rebuilt, so the shown text matches the stored value.
                Settings.profileInterval = menuItem.getValue();
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 198) {
                Settings.profileStopTime = menuItem.getValue();
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 264) {
                Settings.distanceLimit = (short) menuItem.getValue();
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 201) {
                Settings.profileFilter = menuItem.getValue();
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 200) {
                if (Settings.units == 4) {
                    // The stored value is the entry divided by 3.6 and then by 10. For example, 36
                    // gives 36 / 3.6 / 10 = 1.0. Unit 5 also multiplies by 1.609344, and other
                    // units divide by Formatter.unitFactor.
                    Settings.profileVerticalSpeed = (float) (menuItem.getValue() / 3.6 / 10.0);
                } else if (Settings.units == 5) {
                    Settings.profileVerticalSpeed = (float) (menuItem.getValue() / 3.6 * 1.609344 / 10.0);
                } else {
                    Settings.profileVerticalSpeed = (float) (menuItem.getValue() / Formatter.unitFactor() / 10.0);
                }
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 202) {
                Settings.profileDistance = menuItem.getValue();
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 199) {
                Settings.recordMinDistance = menuItem.getValue();
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 279) {
                Settings.waypointSymbolSet = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 291) {
                Settings.zoomSetting = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 203) {
                if (Settings.units == 4) {
                    // The same unit handling as the speed above, without the extra divide by 10.
                    // For example, unit 4 with 18 gives 5.0.
                    Settings.profileAccuracy = (float) (menuItem.getValue() / 3.6);
                } else if (Settings.units == 5) {
                    Settings.profileAccuracy = (float) (menuItem.getValue() / 3.6 * 1.609344);
                } else {
                    Settings.profileAccuracy = (float) (menuItem.getValue() / Formatter.unitFactor());
                }
                Settings.saveProfile(Settings.mapType, true);
                canvas.currentMenu.buildMenu();
                // Notify-on-clear is set after the rebuild for this item only.
                canvas.currentMenu.setNotifyOnClear();
            } else if (menuItem.getItemId() == 114) {
                if (Settings.units == 4) {
                    // For unit modes 4 and 5 the entry is taken as a per-distance value and
                    // inverted. For example, 5 gives 1000 / 5 / 60 ≈ 3.33, and with 1609.344 it
                    // gives ≈ 5.36. An entry of 0 would give infinity in double arithmetic.
                    TrackStore.minTargetSpeed = 1000.0 / menuItem.getValue() / 60.0;
                } else if (Settings.units == 5) {
                    TrackStore.minTargetSpeed = 1609.344 / menuItem.getValue() / 60.0;
                } else {
                    TrackStore.minTargetSpeed = menuItem.getValue() / Formatter.unitFactor();
                }
            } else if (menuItem.getItemId() == 115) {
                if (Settings.units == 4) {
                    TrackStore.defaultTargetSpeed = 1000.0 / menuItem.getValue() / 60.0;
                } else if (Settings.units == 5) {
                    TrackStore.defaultTargetSpeed = 1609.344 / menuItem.getValue() / 60.0;
                } else {
                    TrackStore.defaultTargetSpeed = menuItem.getValue() / Formatter.unitFactor();
                }
            } else if (menuItem.getItemId() == 216) {
                Settings.smoothing = menuItem.getValue();
            } else if (menuItem.getItemId() == 229) {
                Settings.mapPointLimit = menuItem.getValue();
            } else if (menuItem.getItemId() == 238) {
                // This reads getSelectedIndex rather than getValue. The result goes into slot 27
                // plus the item's index.
                int value = menuItem.getSelectedIndex();
                Settings.thresholds[27 + menuItem.getNoneIndex()] = value;
                // A value already used by one of the first 19 entries is cleared
                for (int i = 0; i < 19; i++) {
                    if (value == Settings.thresholds[i]) {
                        Settings.thresholds[27 + menuItem.getNoneIndex()] = 0;
                        break;
                    }
                }
            } else if (menuItem.getItemId() == 301) {
                Settings.mapMaxSize = (short) menuItem.getValue();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 302) {
                Settings.labelOffset = (short) menuItem.getValue();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 303) {
                Settings.markerSize = (short) menuItem.getValue();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 310) {
                Settings.lineWidth = (short) menuItem.getValue();
            } else if (menuItem.getItemId() == 316) {
                int[] settingValues = new int[]{60003, 60002, 25000, 25003, 25002};
                // The entry picks a table row from 1 upward, wrapping every 5. For example, 1
                // picks 60003 and 7 picks 60002.
                Settings.drawLimit = settingValues[(menuItem.getValue() - 1) % settingValues.length];
            } else if (menuItem.getItemId() == 338) {
                // Keeps the low three digits and replaces the thousands part. For example, 25003
                // with an entry of 40 becomes 3 + 40000 = 40003.
                Settings.drawLimit =
                        Settings.drawLimit % 1000 + menuItem.getValue() * 1000;
                // Schedules a target 5 frames past the current static frame counter.
                animationTarget = frameCounter2 + 5;
            } else if (menuItem.getItemId() == 311) {
                Settings.mapZoom = menuItem.getValue();
            } else if (menuItem.getItemId() == 312) {
                Settings.zoomStep = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 335) {
                Settings.zoomLimit = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 313) {
                Settings.refreshDelay = menuItem.getValue();
            } else if (menuItem.getItemId() == 315) {
                Settings.screenRefresh = menuItem.getValue();
            }
            return;
        }

        // Item 2 toggles upload. While uploading, it turns upload off and relabels the item.
        if (item.getItemId() == 2) {
            if (TMJ.connection.isUploading()) {
                TMJ.connection.disableUpload();
                item.setText("Enable Upload");
                return;
            }
            // Upload is enabled only when the code and email have at least 3 characters and the
            // user at least 1. Otherwise the alert below is shown and nothing changes.
            if (Settings.licenseCode != null &&
                    Settings.licenseCode.length() >= 3 &&
                    Settings.licenseUser != null &&
                    Settings.licenseUser.length() >= 1 &&
                    Settings.licenseEmail != null &&
                    Settings.licenseEmail.length() >= 3) {
                TMJ.connection.enableUpload();
                item.setText("Disable Upload");
                if (!Settings.showLabels) {
                    // With labels off, the flagged index is moved to the current end of the track
                    // list, so points recorded earlier are passed over.
                    TrackStore.lastFlaggedIndex = TrackStore.trackPoints.size();
                }
                // Failed tiles are dropped after enabling upload, so they can be requested again.
                MapTile.removeFailedTiles();
                return;
            }
            // Alert type 1 and timeout 0 are passed through to showAlert.
            showAlert("Settings Incomplete!", "Please enter your Username, Device Code and Device Password in Menu/Settings/Other Settings, as given in your Registration Email. These are used to identify your device when communicating with the website. If you have not yet registered please see the website at www.route-logger.example for further information.", (byte) 1, 0);
            return;
        }

        if (item == gpsSearchPrompt) {
            // With no Bluetooth reader active, a search screen is opened. Otherwise recording is
            // stopped, the reader is stopped and the log is closed, in that order.
            if (activeScreen == null) {
                new GpsSearchScreen(midlet, this);
                return;
            }
            Settings.recordingFlag = false;
            activeScreen.stop();
            Settings.closeLog();
            return;
        }

        if (item == disconnectPrompt) {
            // Starts the internal reader and sets recordingFlag, or, when one is running, clears
            // its running flag and drops the reference. The prompt text is switched each time, so
            // it always offers the opposite action.
            if (activeOverlay == null) {
                activeOverlay = new GpsReader(this);
                Settings.recordingFlag = true;
                disconnectPrompt.setText("Disconnect");
                return;
            }
            GpsReader overlay = activeOverlay;
            overlay.running = false;
            activeOverlay = null;
            Settings.recordingFlag = false;
            // The log is closed after recording is cleared, so no further point is logged into it.
            Settings.closeLog();
            disconnectPrompt.setText("Connect Int.GPS");
            return;
        }

        // Pushes a submenu built from the item's flags. The old menu becomes its parent, so going
        // back can restore it.
        if (item.hasSubmenu()) {
            MenuList subMenu = new MenuList(item.getFlags(), item, this);
            inEditMode = true;
            subMenu.setParent(currentMenu);
            currentMenu = subMenu;
            // Records when the submenu opened, using the static frame time.
            actionStartTime = currentTime;
            // In menu 12 the row whose index equals the waypoint's type is selected, found by a
            // linear scan. If no row matches, row 0 is selected.
            if (currentMenu.getMenuId() == 12) {
                // Preselect the entry matching the selected waypoint's type
                short typeIndex = selectedWaypoint.typeIndex;
                int selected = 0;
                for (int i = 0; i < currentMenu.size(); i++) {
                    if (((SettingItem) currentMenu.elementAt(i)).getNoneIndex() == typeIndex) {
                        selected = i;
                        break;
                    }
                }
                currentMenu.select((short) selected);
                return;
            }
            if (currentMenu.getMenuId() == 66) {
                // Menu 66 reopens at the last stored selection.
                currentMenu.select((short) Settings.lastMenuSelection);
            }
            return;
        }

        // Items not handled above go to the two further handlers in turn. A true result means
        // handled and stops the chain, and if both return false the item is ignored.
        if (handleCommand2(item)) {
            return;
        }
        if (handleCommand3(item)) {
            return;
        }
    }
}
