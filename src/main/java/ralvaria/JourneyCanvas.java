/*
 * Drives the application's main screen. The constructor measures fonts, builds trigonometry
 * tables, fills default key bindings, loads icon images, creates the renderer, instrument and
 * geodesy helpers, and starts a worker thread running run. setMode switches between screen modes 0
 * to 8 and rebuilds the touch buttons for the chosen mode. The run loop does several jobs on each
 * pass: it updates the static clock, cycles screens on a timer, saves settings every 30 seconds,
 * connects or drops the GPS receiver, shows alerts queued by other threads, advances track
 * playback and requests repaints. Once running turns false, it stops recording, GPS and sync, and
 * destroys the MIDlet.
 */
package ralvaria;

import com.nokia.mid.ui.DeviceControl;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is also the Runnable for its own worker thread. Many fields are static, so the clock,
 * the pending alert and the touch buttons are shared across instances and outlive a single canvas.
 */
public final class JourneyCanvas extends Canvas implements Runnable {

    /**
     * These are default dimensions. setMode places every touch button relative to them, so they
     * must be current before setMode runs.
     */
    /**
     * These screen dimensions are static and not final. A change made through one instance is seen
     * by every instance.
     */
	// screen size in pixels
    /**
     * Static default width in pixels, shared by every instance.
     */
    /**
     * These are static defaults that computeLayout overwrites, shared by every instance.
     */
    /**
     * Default screen size in pixels that all layout arithmetic divides up; for example, a 4-row
     * grid gets (220-24)/4 = 49-pixel-high tiles.
     */
    /**
     * Default screen size in pixels; every layout sum below reads these statics, so changing them
     * moves all boxes.
     */
	/**
	 * Layout sizes used by the hit tests below; screenHeight2 sets the scale of the 3x3 grid and
	 * of the drag step sizes rather than any drawn height.
	 */
    // Display dimensions
	/**
	 * Static defaults; showAlert passes screenWidth and screenHeight to every TextPanel it builds.
	 */
    protected static int screenWidth = 176;
    protected static int screenHeight = 220;

    /**
     * This pair always holds the longer side as width and the shorter side as height, whatever the
     * orientation.
     */
    protected static int largeScreenHeight = 320;
    /**
     * The constructor compares this against 300 to decide whether the 48-pixel waypoint icons are
     * loaded.
     */
    protected static int screenHeight2 = 240;

    /**
     * The Font.getFont arguments are MIDP face, style and size constants: face 0 is system, style
     * 0 is plain, size 8 is small.
     */
	/**
	 * In MIDP terms face 0 is the system face, style 0 plain and 1 bold, size 8 small and 16
	 * large.
	 */
    /**
     * The MIDP Font constants here are face 0 = FACE_SYSTEM, style 0 = plain and 1 = bold, and
     * size 8 = small, 0 = medium and 16 = large. drawSplitTextWidth relies on these size values
     * when it steps a font down.
     */
    // Font objects
    protected Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Size 16 is the MIDP large size, in the plain system face.
     */
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * Style 1 is bold, so this is the small bold variant of smallFont.
     */
    protected Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Size 0 is the MIDP medium size, with bold style.
     */
    protected Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    protected Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * The menu fonts start with the same face, style and size as smallFont and smallBoldFont, but
     * they are separate fields, so one set can be replaced without touching the other.
     */
    private Font fanF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font dataF = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The constructor overwrites this with the small font height before computeLayout is called.
     * 16 is only the value before that.
     */
    /**
     * Pixel sizes that serve both as layout steps (header bar height, debug row spacing) and as
     * the thresholds that pick tile fonts in paint.
     */
    /**
     * Row pitches used by the list: fontHeight is the wrapped-text line height, fontHeight4 the
     * height of one item row.
     */
    // Row/header metrics
    protected static short cellSizeSmall = 16;

    /**
     * The constructor replaces this with the medium font height.
     */
    /**
     * Height of the tab strip. It is also reused inside each row as the offset to the label
     * baseline (cellY + headerHeight - 3).
     */
    protected static short headerHeight = 24;

    /**
     * The constructor replaces this with the large font height.
     */
    protected static short cellSizeLarge = 32;

    protected static short fontHeight4 = 32;

    /**
     * Extra vertical offset added to every item row; when non-zero, separator lines are also drawn
     * between rows of non-top-level lists.
     */
    private static byte style = 0;
    /**
     * Scratch coordinates rewritten for every tile and overlay within one paint call; they carry
     * no meaning between frames.
     */
    // Runtime state
    private int centerX;
    private int cellX;
    private int align;
    private int centerY;
    private int cellY;
    /**
     * Width of the left column that holds the short distance and the arrow: the small bold width
     * of "1999km" plus cellX. It is recomputed on every paint.
     */
    private int mapLeft;
    private int textY;
    private int distanceColumnWidth;
    /**
     * Reused as scratch: it holds a string's pixel width while wrapping tile text and serves as
     * the loop index while drawing soft buttons.
     */
    private int mapTop;
    private int textWidth;
    private int boxY;
    private int lastKeyCount;
    /**
     * Scratch slot for direct digit selection in a menu; -1 means the key named no item.
     */
    private int mapRight;
    private int labelCutIndex;
    private int bStart;
    private int selectedIndex;
    private int dragStartX2;
    private int mapBottom;
    private int align2;
    private int arrowTipY;
    private int cursorX;
    private int valueWidth;
    private int arrowDeltaX;
    private int cursorY;
    private int selectedColor;
    private int arrowDeltaY;
    private int color;
    private int arrowBaseX;
    private int scratch;
    private int arrowBaseY;
    private int dragEndX;
    private int refreshCounter;
    /**
     * Despite its name, this holds the pixel width of one collapsed tab in the header.
     */
    private int dragEndY;
    private int tabWidth;
    /**
     * First tab index to draw: 0 when AppState.defaultWaypointCount is positive, otherwise 1,
     * which hides tab 0.
     */
    private int panX;
    private int cutIndex;
    /**
     * One past the last tab index: 10 when search results exist (adding tab 9), otherwise 9.
     */
    private int panY;
    private int frameCounter3;
    /**
     * Number of visible tabs. The active tab gets whatever width the frameCount - 1 collapsed tabs
     * leave over.
     */
    private int scrollOffset;
    private int frameCount;
    private int rowHeight;
    private int itemColor;
    private int columnWidth;
    private String statusText = null;
    private double minLat;
    private double lastDistance;
    private double minLon;
    private double cosBearing;
    private double maxLat;
    private double distance;
    private double bearingRadians;
    private double maxLon;
    private double arrowLength;
    private double centerLat;
    private double altitude;
    private double centerLon;
    private double arrowOffset;
    private boolean boundsValid;
    private boolean highlighted;
    /**
     * Set when the canvas should be repainted.
     */
    /**
     * Set after switching to modes 3, 4 and 7 so those screens rebuild their drawing.
     */
    boolean needsRedraw = true;
    private String titleText;
    private String processingBuffer;
    private String subtitleText;
    private String processingBuffer2;
    private String footerText;
    private String processingBuffer3;
    // sine and cosine lookup tables in steps of 0.2 degrees
    /**
     * Static and allocated once at class load with 1800 slots, so all instances share the same
     * buffer. Any index must stay in 0..1799.
     */
    /**
     * 4 × 450 = 1800 floats, allocated once when the class loads and shared by every instance
     * because the field is static.
     */
    protected static float[] sinTable = new float[1800];
    /**
     * drawScrollingText reads only indices 0 to 355 in steps of 5, because it takes 5 * k modulo
     * 360.
     */
    protected static float[] cosTable = new float[1800];
    /**
     * The only message box; while it is full screen it replaces the whole base layer, and it is
     * cleared once its deadline has passed.
     */
	/**
	 * When set, presses go to this alert, vertical drags scroll it and a tap dismisses it.
	 */
    /** Non-null while a text panel is showing; key events go to it first. */
	/**
	 * Shared by all instances; showAlert reads it before replacing it, so it can tell whether an
	 * alert was already showing.
	 */
    private static TextPanel activeAlert = null;
    /**
     * Set to true at the start of paint and back to false at the end, so it reads true only while
     * a frame is being drawn.
     */
    /**
     * While true, auto-repeated keys do not queue a repaint at the end of processKey.
     */
    private boolean busy = false;
    /**
     * In route mode 2, the arrow commands 12–15 move the selected route point's coordinates
     * instead of the selection; any other command that falls through the inner switch clears it.
     */
    protected boolean fullRedraw = false;
    protected boolean dragging = false;
    /**
     * Changes how command 8 cycles mapScreen.modeIndex in mode 7: with it set, only 0 and 2
     * alternate.
     */
    protected boolean animating = false;
    protected boolean blinkState = false;
    /**
     * Cleared whenever commands 4, 5, 6 or 8 switch into a map mode.
     */
    protected boolean dragActive = false;
    protected boolean clearRequested = false;
    protected boolean zoomActive = false;
    protected boolean debugMode = false;
    private boolean keyRepeat = false;
	private boolean awaitingKeyMap = false;
    protected boolean showCompass = false;
    protected boolean showDebugHUD = false;
	protected boolean gestureDone = false;
    protected boolean showTrack = false;
	/**
	 * Set when a press has already been handled (a grid cell, or going back or closing a menu), so
	 * the drag and release of the same gesture return at once.
	 */
    private boolean layoutDirty = false;
	private boolean connecting = false;
    /**
     * Frame count during which the profile-name banner is shown; each painted frame lowers it by
     * one.
     */
	/**
	 * Command 12 switches profile only while this is positive, and always sets it back to 4.
	 */
    private byte profileTimer = 0;
    /**
     * Width kept for the "1." to "0." shortcut numbers; item text is shifted right by this much
     * when numbers are shown.
     */
    private byte zoomStep = 20;
    private byte regionW = 20;
    /**
     * Index of the highlighted main-menu tile; -1 matches none of the tile indexes 0 to 8, so no
     * tile is highlighted.
     */
	/**
	 * -1 means the grid overlay is closed; 0 to 8 is the selected cell, counted row by row.
	 */
    /**
     * A value of -1 means focus mode is off; 0–8 are cells of a 3 × 3 grid stepped by the arrow
     * commands, and digits or select turn a cell into a display mode.
     */
	/** Item focus remembered when editing is left */
    private byte focusIndex = -1;
    /**
     * Last action code; the about command compares it with 11 to tell moveSelection whether the
     * same action is being repeated.
     */
    /**
     * Previous command that reached the end of processKey; compared with the next non-repeat
     * command to count same-key presses.
     */
	/**
	 * Compared with the incoming command in case 11 of runCommand to detect a repeated press.
	 */
    private int scrollY = 0;
    private int lastAction = 0;
    protected int listOffset = 0;
    protected int paintCount = 0;
    /** True while the menu is open. */
    protected boolean inEditMode = false;
    /**
     * When set, every key is consumed by the short state sequence at the top of processKey until
     * command 26 or the exit keys clear it.
     */
    private boolean leftPressed = false;
    private boolean keypadLocked = false;
    /**
     * Part of the keypad lock sequence: set by commands 10, 22 or 23, after which 17, 18, 3 or
     * 21 leave the sequence.
     */
    private boolean rightPressed = false;
    private boolean unlockStarted = false;
    /**
     * Toggled by keys inside the keypad lock sequence that are not exit keys.
     */
    private boolean firePressed = false;
    private boolean showUnlockHint = false;
    protected boolean autoCenter = true;
    protected boolean canDraw = true;
	/**
	 * Holds the lock count changed by acquireLock and releaseLock, despite its name.
	 */
    private short scrollIndex = 0;
    private short keyCode = 0;
    /**
     * This is the item checkExpiry scrolls the licence menu to when it opens that menu.
     */
    /**
     * Number of item rows shown at once before the list scrolls.
     */
    /**
     * Number of menu rows on screen, used to wrap, page and scroll currentMenu.
     */
    private int visibleRows = 5;
    private int menuScroll = 0;
    private int lastKeyCode = 0;
    /**
     * The text and enabled flag of these menu items follow the GPS connection state. run rewrites
     * them as a reader is created, connects or stops.
     */
    /**
     * Both prompts are matched by reference in handleCommand (item == gpsSearchPrompt). The very
     * instances stored here must be the ones placed into menus, because an equal but separate
     * SettingItem would fall through to the submenu and handleCommand2/3 paths.
     */
    protected static SettingItem btGpsItem;
    protected static SettingItem disconnectPrompt;
    /**
     * Top of the menu stack. A submenu is pushed by linking it to this value with setParent and
     * then replacing it. Many settings branches call buildMenu on it without a null check, so it
     * must be set whenever a setting item can be activated.
     */
	/**
	 * Must be non-null before any case that calls buildMenu or setCheckedByValue; case 217
	 * replaces it with a fresh MenuList.
	 */
    /**
     * Only when the list being drawn is this menu does drawListPage also paint its parent behind
     * it.
     */
    /** The menu currently shown. */
	/** Menu currently shown, if any */
    private MenuList currentMenu = null;
	/**
	 * Holds MapElement objects that case 159 indexes by the clicked item's value.
	 */
    /**
     * Waypoints looked up by an item's getNoneIndex value when its start value is 12.
     */
    /**
     * Released together with the menu chain whenever the menu closes.
     */
    protected Vector menuItems = null;
    /**
     * Filled by updateCurrentPosition with a fresh copy, so later edits to it never touch the
     * tracker's own points.
     */
    protected GeoPoint currentPosition;
    protected GeoPoint anchorPoint;
    /**
     * Read when menu 12 is opened to preselect its type entry, so it must be non-null by then.
     */
    /**
     * Waypoint the waypoint commands act on; several cases pass its position in
     * TrackStore.waypoints, which is -1 when it is not in that list.
     */
    /**
     * Taken from the waypoint list cursor when a menu opens with command 17 or 18, so menu items
     * can act on it.
     */
    protected Waypoint2 selectedWaypoint;
    /**
     * This records when the last Bluetooth reader was discarded. The reconnect delay is measured
     * from this time.
     */
    private long lastConnectTime = 0L;
    /**
     * This starts at 10 seconds. It drops to 1 second once a connection has succeeded, so any
     * later reconnect is retried sooner.
     */
    private long reconnectDelay = 10000L;
    /**
     * This copies currentTime in the constructor.
     */
	/**
	 * Static, so the time stamp written by case 217 is shared by all instances.
	 */
    /**
     * Reference time for text animation. Scroll offsets grow with currentTime - actionStartTime.
     */
    /**
     * Stamped with currentTime after navigation and screen-switch keys; it is static, so other
     * code can read when the user last moved.
     */
	/**
	 * Set to currentTime whenever runCommand opens an editing menu.
	 */
    private static long actionStartTime = 0L;
    private int touchX = 0;
	private int dragStartX = 0;
    private int touchY = 0;
	private int dragStartY = 0;
    private float scaleX;
	private float dragStartValue;
    private float scaleY;
	private float dragStartOffset;
    private short buttonHeight = 16;
    private short buttonWidth = 32;
	/**
	 * Reset on every press to activeSlot / 2 (8 px with the default 16), to rowHeight inside a
	 * menu, and halved again to 4 in modes 0 and 6.
	 */
	private byte dragThreshold = 20;
	private SoftButton activeSlide = null;
    /**
     * Touch buttons are stored by slot, and the array is null on devices without pointer events.
     * Slots 0 to 2 are shared by all modes and slots 3 to 7 depend on the mode. setMode never
     * fills slots 8 and 9.
     */
    private static SoftButton[] softButtons = null;
    /**
     * Non-null while the internal GPS reader started by disconnectPrompt is active. The prompt
     * toggles between creating a reader and stopping it.
     */
    private GpsReader gpsReader = null;
    protected Image positionImage1 = null;
    protected Image positionImage2 = null;
    /**
     * Icon sheet read in square cells of size pixels, eight cells per row, as the icon code below
     * indexes it.
     */
    protected static Image largeWaypointIcons;
    protected static Image smallWaypointIcons;
    /**
     * Indexed by lookupValue(15), which must therefore yield 0 or 1, and the chosen image must be
     * loaded before fillBackgroundTiles runs.
     */
    private Image[] backgroundTiles = new Image[2];
    /**
     * Non-null while a Bluetooth reader is active. gpsSearchPrompt opens a search screen only when
     * this is null, and otherwise stops the reader.
     */
    private BluetoothGpsReader btGpsReader;
    private long freeMemoryAtStart = 0L;
    private MIDlet midlet;
    protected boolean running = true;
    private Font customSmallFont = null;
    private Font labelFont = null;
    private Font customMediumFont = null;
    private Font dataFont = null;
    private Font customLargeFont = null;
    private Font tileFont = null;
    private int lastBlinkState = 0;
    /**
     * Selects which Settings section-flag array the checkbox and choice branches write. Values 4,
     * 7, 5, 2 and, for checkboxes only, 8 pick their own arrays; any other value uses
     * sectionFlagsC.
     */
	/**
	 * Cases below treat 3, 5, 7 and 8 as distinct screens, each with its own centre fields or
	 * selection index.
	 */
    /**
     * Display mode; the shown code tests 1, 3, 4, 5 and 7, and 3, 4, 5 and 7 each pick a different
     * MapView centre for location-based commands.
     */
    /**
     * Selects the base layer: 0 is the tile grid, 1 the waypoint list, 3/5/2/4/7 map views, 6
     * help, 8 the data chart, 9 a plain fill, and 10 draws no base layer.
     */
    /**
     * Current display mode. Values 0–8 select the per-screen handler, and command 18 also maps
     * mode 10 to a menu.
     */
	/** User Interface run mode */
    protected byte mode = 0;
    /**
     * This holds the last of the two modes, 3 or 5, that setMode entered.
     */
    /**
     * Starts at 5; the waypoint list compares it with 5 to decide whether "show on map" opens mode
     * 5 or mode 3.
     */
    private byte lastMapMode = 5;
    /**
     * Slot 0 holds the selected info page and slot 3 the selected gauge page. The automatic screen
     * cycle in run reads and writes both.
     */
	/**
	 * Holds values passed in from menu items: case 145 writes index 0 and case 344 writes index 3.
	 */
    /**
     * Element 0 is the current page, used to pick the header highlight slot and the special WPT
     * and route titles.
     */
    /**
     * Slot 0 holds the slide index for mode 0, cycled over Settings.slideDefs. Slot 3 holds the
     * grid page for mode 6, cycled over Settings.gridDefs.
     */
	/**
	 * Element 0 is the index of the selected slide in Settings.unusedList.
	 */
    private int[] argValues = new int[10];
    /**
     * Grid shape: cellCount tiles are laid out over a columns-by-rows grid, and a tile may span
     * several cells.
     */
	/**
	 * columnCount2, columns, columnCount and cellCount are refilled from tokens 4 to 7 of the
	 * slide entry; cellCount bounds the loop that fills actionCodes.
	 */
    private byte columns = 1;
    private byte columnCount = 4;
    private byte cellCount = 4;
    private byte layoutStyle = 1;
    private int cellWidth = 80;
    private int cellHeight = 40;
    private int backColor = 0;
    private int foreColor = 16777215;
	// Last pointer position
	private int colorIndex = 0;
	/**
	 * Together with colorIndex, holds the pointer position of the last press or drag event that
	 * got past the threshold check.
	 */
	private int cursorEnd = 0;
    /**
     * While this is non-zero, soft buttons are not drawn.
     */
	/**
	 * 0 until the first drag past the threshold, then 1 for horizontal or 2 for vertical; still 0
	 * at release means the gesture was a tap.
	 */
    private byte dragAxis = 0;
	/**
	 * 1 when a press already moved the list selection, so the release does not also select; 2 when
	 * a mode 2 press fell on the other half of the screen.
	 */
    private byte pressAction = 0;
    /**
     * Per-tile arrays: actionCodes picks which Formatter label and value a tile shows, and
     * actionParams gives how many grid cells the tile spans horizontally.
     */
	/**
	 * A slide may define at most 20 cells, because loadSlideData writes one entry here and in
	 * actionParams per cell.
	 */
    protected int[] actionCodes = new int[20];
    /**
     * Fixed length 20; any index used must stay in 0..19.
     */
    private int[] actionParams = new int[20];
    private String title = "";
	private String debugText = null;
    /**
     * Cleared at the start of every key command.
     */
	/**
	 * Commands that confirm a change set flashMessage and set autoRefreshTimer to frameCounter2 +
	 * 2.
	 */
    private static String flashMessage;
    private static int autoRefreshTimer;
    /**
     * This is the pause between passes of run. run recomputes it on every pass.
     */
    private static long sleepInterval;
    /**
     * Current time in milliseconds, read for the licence expiry check, the session duration and
     * the solar calculation.
     */
    /**
     * Clock read by drawWaypointList for recency colors and the 4-second link/coordinate toggle,
     * and by drawScrollingText for animation.
     */
    /** Set to the current time at the start of each key command. */
    protected static long currentTime;
    private static long lastRepaintTime;
    /**
     * Time of the previous key. It is compared with Settings.keyLockTimeout to detect idle time and
     * is passed to letter search.
     */
    private static long lastEventTime;
    /**
     * Set to 500 ms after each key press in route mode 2.
     */
    protected static long deadlineTime;
    private static long lastPressTime;
    /**
     * This is the wall clock in whole seconds, refreshed on each pass of run. The lights,
     * auto-screen and save timers compare against it.
     */
    protected static int frameCounter2;
    /**
     * This is the second after which run moves to the next screen. Zero leaves cycling off, and
     * after each step the value is pushed gridSize seconds ahead.
     */
	/**
	 * Case 164 sets this to 1 after leaving edit mode.
	 */
	private static int inputState;
    /**
     * This is the second after which night mode renews the lights.
     */
    private static int nextLightsTime;
    /**
     * While this is above zero, run uses a fixed 990 ms pass.
     */
    /**
     * Repeat acceleration from 0 to 100. It resets to 0 on a fresh press and is passed as a step
     * size to menu items and screen handlers.
     */
    protected static byte alertType;
    /**
     * Counts consecutive fresh presses of the same command, wrapping at 100. Modes 3 and 8 use its
     * parity to alternate between two actions.
     */
    private static byte lastAlertType;
    /**
     * Index of the active list; command 178 uses it as the new waypoint's icon when it lies
     * between 1 and 8.
     */
    /**
     * Index of the active tab. It also picks the row color scheme: tab 0 and tab 9 use
     * channel-swapped variants.
     */
    /**
     * Waypoint category 0–9 shown in list mode 1. It also indexes menuSlots and is static, so
     * TrackStore.rebuildCategoryList can use it.
     */
    protected static byte activeListIndex;
    protected boolean suspended = false;
    /**
     * Sort direction for the waypoint list, flipped by command 2 while the list is showing.
     */
    private boolean ascending = true;
    /**
     * Cursor row in TrackStore.filteredWaypoints. It persists across modes, so menus opened
     * elsewhere still pick up this waypoint.
     */
    private int listIndex = 0;
    /**
     * Extra height added to rows below the expanded one. It is reset to 0 each paint and set to 2
     * * itemStep once the selected row is drawn.
     */
    private int listPageSize = 40;
    /**
     * Index in filteredWaypoints of the first visible row. It is kept between paints, so the
     * window stays put while the selection moves inside it.
     */
    /**
     * First visible list row; kept so that listIndex lies within listScrollTop to listScrollTop +
     * listVisibleCount - 1.
     */
    private int listScrollTop = 0;
    private short listVisibleCount = 10;
    protected static byte selectedIconSize;
    protected static byte normalIconSize;
    /**
     * Height in pixels of one collapsed row. The expanded row is three times this.
     */
    private byte itemStep = 20;
	/**
	 * Holds the listIndex to restore for each activeListIndex when a horizontal drag switches
	 * lists.
	 */
    /**
     * Saved cursor row per waypoint category, one slot for each of the 10 activeListIndex values,
     * restored when the category changes.
     */
    private short[] menuSlots = new short[10];
    /**
     * These hold an alert queued for the run thread. A nonzero pendingAlertType marks the alert as
     * waiting, and run shows it and then resets the type to zero. Title, text and timeout must
     * therefore be stored before the type.
     */
    private static String pendingAlertTitle;
    private static String pendingAlertText;
    private static byte pendingAlertType;
    private static byte pendingAlertTimeout;
    /**
     * Dereferenced without a null check by choice item 109, so it must be assigned before that
     * item can be chosen.
     */
    /**
     * Screen objects that receive the command once this canvas has routed it by mode: dataScreen
     * for mode 8, helpScreen for mode 6, and mapScreen for modes 2–5 and 7.
     */
    protected ChartRenderer dataScreen = null;
    private InstrumentPanel helpScreen = null;
    /**
     * Dereferenced without null checks by several items (6, 62, 158, 172, 284, and 156 in mode 7),
     * so it must be assigned before those menus are reachable.
     */
    protected Geodesy mapScreen = null;
    /**
     * Settings.checkRegistration accepts a licence only if its expiry is later than this time (ms).
     */
    protected static long minimumExpiry;

    static {
        int[] colors = new int[]{0x008800, 0x00ff00, 0xffff00, 0xff0000, 0xdd0000};
        largeWaypointIcons = null;
        smallWaypointIcons = null;
        flashMessage = null;
        autoRefreshTimer = 0;
        sleepInterval = 990L;
        currentTime = 0L;
        lastRepaintTime = 0L;
        // This is set at class load, not when a canvas is created.
        lastEventTime = System.currentTimeMillis();
        // This is three seconds after the class is loaded.
        deadlineTime = System.currentTimeMillis() + 3000L;
        lastPressTime = 0L;
        frameCounter2 = 0;
        inputState = 0;
        nextLightsTime = 0;
        alertType = 0;
        lastAlertType = 0;
        activeListIndex = 1;
        selectedIconSize = 32;
        normalIconSize = 16;
        pendingAlertTitle = "";
        pendingAlertText = "";
        pendingAlertType = 0;
        pendingAlertTimeout = 0;
    }

    /**
     * Order matters in this constructor. The static cell sizes come from font heights before
     * computeLayout is called, and TMJ.connection is created before the worker thread starts
     * because run reads it. setMode(0) comes last, so its buttons use the final layout.
     */
    public JourneyCanvas(MIDlet midlet) {

        Settings.logMessage("Initialising...");

        this.midlet = midlet;
        this.setFullScreenMode(true);

        cellSizeSmall = (short) this.smallFont.getHeight();
        headerHeight = (short) this.mediumFont.getHeight();
        cellSizeLarge = (short) this.largeFont.getHeight();
        computeLayout();

        // Touch buttons exist only on pointer devices. Elsewhere softButtons stays null, and
        // setMode skips building them.
        if (this.hasPointerEvents()) {
            softButtons = new SoftButton[10];
        }

        // In this class only run writes currentTime, and run has not started for this canvas yet.
        // This therefore copies the value left by an earlier loop, or zero.
        actionStartTime = currentTime;
        // Entry i holds the value for i/5 degrees, so 1800 entries cover 0 to 359.8 degrees. For
        // example, i = 450 is 90 degrees, giving sin 1 and cos 0, because toRadians(i)/5 equals
        // toRadians(i/5).
        for (int i = 1799; i >= 0; i--) {
            cosTable[i] = (float) Math.cos(Math.toRadians((double) i) / 5.0);
            sinTable[i] = (float) Math.sin(Math.toRadians((double) i) / 5.0);
        }

        // Every key state starts as true.
        for (int i = 0; i < Settings.visibleIconTypes.length; i++) {
            Settings.visibleIconTypes[i] = true;
        }

        // start with the first category that holds waypoints
        for (byte b = 1; b <= 8; b++) {
            // If no category from 1 to 8 has waypoints, selectedCategory keeps its static default
            // of 1.
            if (TrackStore.categoryCounts[b] > 0) {
                activeListIndex = b;
                break;
            }
        }

        // Entries 27 and 28 are cleared in all five section flag arrays on every start, whatever
        // was stored before.
        Settings.sectionFlagsF[27] = false;
        Settings.sectionFlagsF[28] = false;
        Settings.visibleSectionsB[27] = false;
        Settings.visibleSectionsB[28] = false;
        Settings.sectionFlagsC[27] = false;
        Settings.sectionFlagsC[28] = false;
        Settings.sectionFlagsD[27] = false;
        Settings.sectionFlagsD[28] = false;
        Settings.sectionFlagsE[27] = false;
        Settings.sectionFlagsE[28] = false;

        // keepText is called on both items at creation. run later changes their text as the
        // connection state moves.
        btGpsItem = new SettingItem(16, "Search for BT-GPS...");
        btGpsItem.keepText();
        disconnectPrompt = new SettingItem(16, "Connect Int.GPS");
        disconnectPrompt.keepText();

        // A zero entry means no key is bound. Slots 12 to 16 then take the device codes for the
        // UP, DOWN, LEFT, RIGHT and FIRE game actions, and bindings already stored are left alone.
        if (Settings.keyCodes[12] == 0) {
            Settings.keyCodes[12] = this.getKeyCode(UP);
        }
        if (Settings.keyCodes[13] == 0) {
            Settings.keyCodes[13] = this.getKeyCode(DOWN);
        }
        if (Settings.keyCodes[14] == 0) {
            Settings.keyCodes[14] = this.getKeyCode(LEFT);
        }
        if (Settings.keyCodes[15] == 0) {
            Settings.keyCodes[15] = this.getKeyCode(RIGHT);
        }
        if (Settings.keyCodes[16] == 0) {
            Settings.keyCodes[16] = this.getKeyCode(FIRE);
        }
        // Slots 17 and 18 get fixed codes only when they are unset.
        if (Settings.keyCodes[17] == 0) {
            Settings.keyCodes[17] = -6;
        }
        if (Settings.keyCodes[18] == 0) {
            Settings.keyCodes[18] = -7;
        }

        buildSlideList();
        loadSlideData();

        // This is created before the worker thread, so run finds TMJ.connection non-null both for
        // auto sync and at shutdown.
        TMJ.connection = new WebSync(this);

        try {
            // The thread is named TMJC and runs this canvas's run method.
            Thread thread1;
            (thread1 = new Thread(this, "TMJC")).start();
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        try {
            this.positionImage1 = Image.createImage("/res/position1.png");
            this.positionImage2 = Image.createImage("/res/position2.png");
            this.backgroundTiles[0] = Image.createImage("/res/shade0.png");
            this.backgroundTiles[1] = Image.createImage("/res/shade1.png");
            try {

                // The 24-pixel strip is tried first. The assignment inside the condition also
                // stores in Settings.cacheEnabled whether screenHeight2 exceeds 300. Taller
                // screens keep this strip as the small icons and add the 48-pixel strip as the
                // large ones. Otherwise both are replaced by wpts and wptl.
                smallWaypointIcons = Image.createImage("/res/wpt8_24.png");

                if (Settings.cacheEnabled = screenHeight2 > 300) {
                    largeWaypointIcons = Image.createImage("/res/wpt8_48.png");
                } else {
                    smallWaypointIcons = Image.createImage("/res/wpts.png");
                    largeWaypointIcons = Image.createImage("/res/wptl.png");
                }

            } catch (Exception exception2) {
                // Any failure while loading the preferred strips falls back to the basic pair.
                smallWaypointIcons = Image.createImage("/res/wpts.png");
                largeWaypointIcons = Image.createImage("/res/wptl.png");
            }
            // Blank 8-by-8 images keep the width divisions below and later drawing from hitting
            // null. They give icon sizes of 1 pixel.
            if (largeWaypointIcons == null) {
                largeWaypointIcons = Image.createImage(8, 8);
            }
            if (smallWaypointIcons == null) {
                smallWaypointIcons = Image.createImage(8, 8);
            }
            // icon strips hold 8 icons side by side
            selectedIconSize = (byte) (largeWaypointIcons.getWidth() / 8);
            // A strip 192 pixels wide yields 24-pixel icons. The byte cast limits sizes to 127.
            normalIconSize = (byte) (smallWaypointIcons.getWidth() / 8);

        } catch (Exception exception3) {
            // A failure here is logged with the tag CLI, and the rest of the constructor still
            // runs.
            Settings.logError(exception3.toString(), "CLI");
        }
        // With alerts disabled, option flag 14 is forced off.
        if (!Settings.vectorMapsEnabled) {
            Settings.sectionFlagsH[14] = false;
        }
        // The ActionThread is started only below 500 waypoints. It gets action 12 and argument 3
        // while includeExtra is set, or 2 otherwise.
        if (TrackStore.waypoints.size() < 500) {
            new ActionThread(this, (short) 12, 2 + (this.ascending ? 1 : 0));
        }
        // These helpers are built after the images and before setMode. sizeChanged calls geodesy,
        // and the auto-screen cycle calls instrumentPanel.
        this.dataScreen = new ChartRenderer(this);
        this.helpScreen = new InstrumentPanel(this);
        this.mapScreen = new Geodesy(this);
        // This loads the profile for the current map type.
        Settings.loadProfile(Settings.profileIndex);

        // A positive target value selects auto mode 4.
        if (Settings.targetSpeed > 0f) {
            this.profileTimer = 4;
        }
        // Track sections are rebuilt before the first screen is shown.
        TrackStore.rebuildTrackSections();
        setMode((byte) 0);
    }

    /**
     * When the expiry date is within a week, this shows a warning, with one wording when
     * registered and another when not. Otherwise, if the licence code, user or email is null or
     * empty, it opens menu type 92 instead. The warning path never opens that menu.
     */
    protected final void checkExpiry() {
        // warn during the last week before expiry
        if (System.currentTimeMillis() > Settings.licenseExpiry - 604800000L) {
            if (Settings.registered) {
                showAlert("Expiry Warning!",
                        "Please note that your TMJ-Mobile license will expire on "
                        + Formatter.formatDate(new Date(Settings.licenseExpiry), 1, true)
                        + ". Please visit www.gps-logger.example/mobile to renew the license.", (byte) 1, 0);
            } else {
                showAlert("Expiry Warning!",
                        "Please note that this beta version of TMJ-Mobile will expire on "
                        + Formatter.formatDate(new Date(Settings.licenseExpiry), 1, true)
                        + ". Please visit www.gps-logger.example/mobile to download the latest version.", (byte) 1, 0);
            }
        } else if (Settings.licenseCode == null || Settings.licenseCode.equals("")
                || Settings.licenseUser == null || Settings.licenseUser.equals("")
                || Settings.licenseEmail == null || Settings.licenseEmail.equals("")) {
            // The menu is opened as type 92, scrolled to menuSelection, and menuOpen is set.
            this.currentMenu = new MenuList((short) 92, null, this, false, true);
            this.currentMenu.scrollToChecked(this.visibleRows);
            this.inEditMode = true;
        }
    }

    /**
     * Stores the mode, clears the button selection and remembers modes 3 and 5 in lastMapMode. On
     * touch devices it then rebuilds the buttons. Slots 0 to 2 are common, and slots 3 to 7 are
     * cleared and refilled for the new mode so that no button from the previous mode remains.
     */
    protected final void setMode(byte mode) {
        this.mode = mode;

        this.focusIndex = -1;

        if (this.mode == 5 || this.mode == 3) {
            this.lastMapMode = this.mode;
        }
        if (softButtons != null) {
            Font font = this.dataF;
            // The last argument combines the Graphics anchor constants: 32|4 is BOTTOM|LEFT, 16|4
            // TOP|LEFT, 32|1 BOTTOM|HCENTER, 32|8 BOTTOM|RIGHT, 16|8 TOP|RIGHT, 16|1 TOP|HCENTER
            // and 2|4 VCENTER|LEFT. The x and y given are the screen edge or midpoint each button
            // attaches to.
            softButtons[0] = new SoftButton("MENU", 17, font, 0, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 4);
            softButtons[1] = new SoftButton("SCREEN", -1, font, 0, 0, this.buttonWidth, this.buttonHeight, 16 | 4);
            // Square buttons use buttonHeight for both width and height.
            softButtons[2] = new SoftButton("^", -2, font, screenWidth / 2, screenHeight, this.buttonHeight, this.buttonHeight, 32 | 1);
            softButtons[3] = null;
            softButtons[4] = null;
            softButtons[5] = null;
            softButtons[6] = null;
            softButtons[7] = null;
            if (this.mode == 0) {
                // Mode 0 adds only the bottom-right label button.
                softButtons[3] = new SoftButton("INFO", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);


            } else if (this.mode == 1) {
                softButtons[3] = new SoftButton("WAYPTS", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("SEARCH", 11, font, screenWidth, 0, this.buttonWidth, this.buttonHeight, 16 | 8);
                // Its y of buttonHeight puts it directly under the top-right button, so the two
                // stack.
                softButtons[5] = new SoftButton("VIEW", 10, font, screenWidth, this.buttonHeight, this.buttonWidth, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("SORT", 2, font, 0, screenHeight / 2, this.buttonHeight, this.buttonHeight, 2 | 4);


            } else if (this.mode == 2) {
                softButtons[3] = new SoftButton("ROUTE", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);


            } else if (this.mode == 3) {
                softButtons[3] = new SoftButton("PLAN", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                // This centred button sits at the top edge. Modes 3, 4, 5, 7 and 8 share it.
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);


            } else if (this.mode == 4) {
                softButtons[3] = new SoftButton("NAV", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);


            } else if (this.mode == 5) {
                softButtons[3] = new SoftButton("MAP", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("L+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("L-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);


            } else if (this.mode == 6) {
                softButtons[3] = new SoftButton("GAUGES", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);

            } else if (this.mode == 7) {
                softButtons[3] = new SoftButton("VIS", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);
                // This mode-specific button sits at the vertical middle of the left edge.
                softButtons[7] = new SoftButton("MODE", 8, font, 0, screenHeight / 2, this.buttonWidth, this.buttonHeight, 2 | 4);


            } else if (this.mode == 8) {
                softButtons[3] = new SoftButton("GRAPHS", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);
                softButtons[7] = new SoftButton("Y-AXIS", 12, font, 0, screenHeight / 2, this.buttonWidth, this.buttonHeight, 2 | 4);

            }


        }
    }

    /**
     * Recomputes the layout, lets geodesy adapt, then repaints. The touch buttons are not rebuilt
     * here, so their positions change only on the next setMode call.
     */
    public final void sizeChanged(int width, int height) {
        computeLayout();
        this.mapScreen.onSizeChanged();
        this.repaint();
    }

    /**
     * Each pass lasts sleepInterval, and the loop keeps going while running is true. Any exception
     * inside a pass is printed, and the loop continues with the next pass. Auto sync is activated
     * once, before the loop starts.
     */
    public final void run() {
        long elapsed = 0L;
        // The first settings save comes 30 seconds after the loop starts.
        int nextSaveTime = (int) (System.currentTimeMillis() / 1000L) + 30;

        try {
            // Free memory is recorded once, at thread start.
            this.freeMemoryAtStart = Runtime.getRuntime().freeMemory();
        } catch (Exception exception2) {
            Settings.logError(exception2.toString(), "GFM");
        }

        if (Settings.uploadAtStartup && this.running
                && TMJ.connection != null) {
            TMJ.connection.activate();
        }

        while (this.running) {
            try {
                long now = System.currentTimeMillis();
                // The static clock fields are refreshed first, because every timer below compares
                // against currentSecond.
                currentTime = now;
                frameCounter2 = (int) (now / 1000L);
                // With the backlight on the lights are renewed every backlightSettings/1000 seconds, for example
                // every 10 s when backlightSettings is 10000. This is skipped while suspended.
                if (Settings.backlightOn && !this.suspended
                        && nextLightsTime < frameCounter2) {
                    ChartRenderer.setLights(true);
                    nextLightsTime = frameCounter2 + Settings.backlightSettings / 1000;
                }

                // cycle automatically through the screens enabled in the mask
                if (inputState > 0 && frameCounter2 > inputState) {
                    JourneyCanvas jc = this;
                    // With colorMask zero, the screen does not change, but the timer is still
                    // rearmed below.
                    if (Settings.colorMask != 0) {
                        int i;
                        // Maps the current screen to its slot in one index space, where S is
                        // sectionDefs.length and G is gridDefs.length. Info pages take slots 0 to
                        // S-1, modes 1 to 5 take S to S+4, gauge pages start at S+5, and modes 7
                        // and 8 come last.
                        switch (jc.mode) {
                            case 0:
                                i = jc.argValues[0];
                                break;
                            case 1:
                                i = Settings.sectionDefs.length;
                                break;
                            case 2:
                                i = Settings.sectionDefs.length + 1;
                                break;
                            case 3:
                                i = Settings.sectionDefs.length + 2;
                                break;
                            case 4:
                                i = Settings.sectionDefs.length + 3;
                                break;
                            case 5:
                                i = Settings.sectionDefs.length + 4;
                                break;
                            case 6:
                                i = Settings.sectionDefs.length + 5 + jc.argValues[3];
                                break;
                            case 7:
                                i = Settings.sectionDefs.length + 5 + Settings.gridDefs.length;
                                break;
                            case 8:
                                i = Settings.sectionDefs.length + 6 + Settings.gridDefs.length;
                                break;
                            default:
                                i = 0;
                        }

                        while (true) {
                            // Steps forward, wrapping over S+7+G slots, until reaching a slot
                            // whose bit is set in colorMask. For example, with S = 3 and G = 2
                            // there are 12 slots. From mode 2 (slot 4), with only bits 4 and 9
                            // set, the next slot is 9, which is gauge page 9-5-3 = 1.
                            i = (i + 1) % (Settings.sectionDefs.length + 7 + Settings.gridDefs.length);
                            if ((1 << i & Settings.colorMask) != 0) {
                                break;
                            }
                        }

                        // The info or gauge page is loaded before setMode, so the new screen
                        // starts on the chosen page.
                        if (i < Settings.sectionDefs.length) {
                            jc.argValues[0] = i;
                            jc.loadSlideData();
                            jc.setMode((byte) 0);
                        } else if (i == Settings.sectionDefs.length) {
                            jc.setMode((byte) 1);
                        } else if (i == Settings.sectionDefs.length + 1) {
                            jc.setMode((byte) 2);
                        } else if (i == Settings.sectionDefs.length + 2) {
                            jc.setMode((byte) 3);
                        } else if (i == Settings.sectionDefs.length + 3) {
                            jc.setMode((byte) 4);
                        } else if (i == Settings.sectionDefs.length + 4) {
                            jc.setMode((byte) 5);
                        } else if (i < Settings.sectionDefs.length + 5 + Settings.gridDefs.length) {
                            jc.argValues[3] = i - 5 - Settings.sectionDefs.length;
                            jc.helpScreen.loadPage(jc.argValues[3]);
                            jc.setMode((byte) 6);
                        } else if (i == Settings.sectionDefs.length + 5 + Settings.gridDefs.length) {
                            jc.setMode((byte) 7);
                        } else if (i == Settings.sectionDefs.length + 6 + Settings.gridDefs.length) {
                            jc.setMode((byte) 8);
                        } else {
                            // Any slot that matches no case falls back to info page 0.
                            jc.argValues[0] = 0;
                            jc.setMode((byte) 0);
                        }
                    }
                    // The timer is rearmed gridSize seconds ahead after every step.
                    inputState = frameCounter2 + Settings.zoomSetting;
                }

                // Settings are written every 30 seconds. The null stream and false flag are passed
                // on as given.
                if (frameCounter2 > nextSaveTime) {
                    nextSaveTime = frameCounter2 + 30;
                    Settings.saveSettings((OutputStream) null, false);
                }

                // With internal GPS, a reader is created once recording is on and then kept. It is
                // stopped only after the loop ends.
                if (Settings.internalGps) {
                    if (this.gpsReader == null && Settings.gpsRequested) {
                        this.gpsReader = new GpsReader(this);
                        disconnectPrompt.setText("Disconnect");
                    }
                } else if (this.btGpsReader == null && Settings.gpsRequested
                        && !DeviceScanner.selectedDeviceUrl.equals("")) {
                    if (this.lastConnectTime + this.reconnectDelay < now) {
                        this.btGpsReader = new BluetoothGpsReader(DeviceScanner.selectedDeviceUrl);
                        btGpsItem.setText("GPS Connecting...");
                        btGpsItem.setEnabled(false);
                        // An open menu of type 91 is rebuilt, so it shows the new state of the GPS
                        // item.
                        if (this.currentMenu != null && this.currentMenu.getMenuId() == 91) {
                            this.currentMenu.buildMenu();
                        }
                    }
                } else if (this.btGpsReader != null) {
                    // A reader that has stopped running is discarded and the drop time is
                    // recorded. This starts the reconnect delay again.
                    if (!this.btGpsReader.running) {
                        this.btGpsReader.stop();
                        this.btGpsReader = null;
                        btGpsItem.setText("Search for BT-GPS...");
                        btGpsItem.setEnabled(true);
                        this.lastConnectTime = currentTime;
                    } else if (this.btGpsReader.connected) {
                        btGpsItem.setText("Disconnect GPS");
                        btGpsItem.setEnabled(true);
                        this.reconnectDelay = 1000L;
                    }
                } else if (this.btGpsReader == null && Settings.gpsRequested && Settings.recentGpsDevices[0] != null) {
                    DeviceScanner.selectedDeviceUrl = Settings.recentGpsDevices[0];
                }

                // Alerts queued by other threads are shown here, on the worker thread.
                if (pendingAlertType != 0) {
                    showAlert(pendingAlertTitle, pendingAlertText, pendingAlertType, pendingAlertTimeout);
                    pendingAlertType = 0;
                }

                // The pass length is 1.2 s while suspended, 990 ms while busy, 2.95 s when
                // columnCount is 0, and otherwise 990/columnCount; for example, 3 gives 330 ms.
                if (this.suspended) {
                    sleepInterval = 1200L;
                } else if (alertType > 0) {
                    sleepInterval = 990L;
                } else if (Settings.columnCount == 0) {
                    sleepInterval = 2950L;
                } else {
                    sleepInterval = 990 / Settings.columnCount;
                }
                // Playback only advances on screen mode 7.
                if (this.animating) {
                    if (this.mode == 7) {
                        if (!this.busy) {
                            if (this.mapScreen.trackIndex < TrackStore.trackPoints.size() - 1) {


                                // With flag 22, an active connection and upload enabled, a step is
                                // taken only when no tileStatus entry exceeds 2. Otherwise the step
                                // is skipped on this pass and tried again on the next.
                                if (Settings.sectionFlagsF[22]
                                        && TMJ.connection.isActive()
                                        && Settings.uploadEnabled) {
                                    int ready = 1;

                                    for (int c8 = 0; c8 < TMJ.tileStatus.length; c8++) {
                                        if (TMJ.tileStatus[c8] > 2) {
                                            ready = 0;
                                        }
                                    }

                                    if (ready != 0) {
                                        this.processKey(12, true);
                                    }
                                } else {
                                    this.processKey(12, true);
                                }
                            } else {
                                // Reaching the last track point ends playback.
                                this.animating = false;
                            }
                        }
                        // When columnCount is above 3, playback passes shrink to 100 ms, and
                        // serviceRepaints processes pending repaints at once. Otherwise each pass
                        // lasts 200 ms.
                        if (Settings.columnCount > 3) {
                            sleepInterval = 100L;
                            this.serviceRepaints();
                        } else {
                            sleepInterval = 200L;
                        }
                    } else {
                        // Leaving mode 7 ends playback, and the screen is repainted.
                        this.animating = false;
                        repaint();
                    }
                } else {
                    this.repaint();
                }

                try {
                    Thread.sleep(sleepInterval);
                } catch (Exception exception6) {
                }

                // The tracker advances by the pass length in units of 990 ms, so 330 ms gives one
                // third.
                JourneyTracker.advanceTime(sleepInterval / 990.0);
                // Proximity alerts are checked only with waypoint names shown, a valid fix and the
                // loop still running.
                if (Settings.proximityAlerts && BluetoothGpsReader.fixValid && this.running) {
                    TrackStore.checkProximityAlerts();
                }

            } catch (Exception exception7) {
                exception7.printStackTrace();
            }
        }
        // After the loop, a running stopwatch is closed according to stopwatchExitAction. Mode 1
        // stops it and sets stopwatchRunning back to true, mode 2 only stops it, and mode 3 stops
        // and resets it.
        if (Settings.stopwatchRunning) {
            if (Settings.stopwatchExitAction == 1) {
                TrackStore.setStopwatchRunning(false);
                Settings.stopwatchRunning = true;
            } else if (Settings.stopwatchExitAction == 2) {
                TrackStore.setStopwatchRunning(false);
            } else if (Settings.stopwatchExitAction == 3) {
                TrackStore.setStopwatchRunning(false);
                TrackStore.resetStopwatch();
            }
        }
        // The internal reader is told to stop through its running flag. A Bluetooth reader is
        // stopped only if it is still running, and its reference is cleared either way.
        if (Settings.internalGps) {
            if (this.gpsReader != null) {
                GpsReader reader;
                (reader = this.gpsReader).running = false;
                this.gpsReader = null;
            }
        } else {
            if (this.btGpsReader != null && this.btGpsReader.running) {
                this.btGpsReader.stop();
            }
            this.btGpsReader = null;
        }
        // Sync is deactivated, and destroyApp(true) runs last, after recording and GPS have been
        // stopped.
        if (TMJ.connection.isActive()) {
            TMJ.connection.deactivate();
        }
        ((TMJ) this.midlet).destroyApp(true);
    }

/*
 * Holds the state of the app's main canvas: fonts, sizes, gesture and scroll values, the current
 * menu stack, and the links to the map and chart views. The method shown here is the dispatcher
 * for an activated SettingItem. It tries the item kinds in a fixed order: quit, checkbox
 * (isNumeric), choice list (hasFlags), value entry (hasValue), upload toggle, the two GPS prompts,
 * and submenu. It then hands anything left to handleCommand2 and handleCommand3. Most branches
 * write a static Settings field, set settingsDirty, and then redraw (DisplayRefresher, mapScreen)
 * or rebuild currentMenu so the change is shown at once.
 */
/**
 * Canvas subclass that is also Runnable. The running flag cleared by the quit item is the only
 * loop-control state visible here; no run body is shown.
 */

    /**
     * Branch order matters. An item that matches an earlier test returns there and never reaches a
     * later one. For example, an id that is used both as a checkbox and as a choice runs only the
     * branch for the kind the item reports.
     */
    private void applyItem(SettingItem item) {
        // Item 1 only clears the running flag. When full-track logging is on, it returns with the
        // flag untouched, and the confirmation dialog, built with code 6, takes over.
        if (item.getItemId() == 1) {
            if (Settings.confirmExit) {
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
                // Turning Auto-Connect off also clears gpsRequested. Turning it on leaves
                // gpsRequested as it was.
                Settings.autoConnectGps = menuItem.isWrap();
                if (!Settings.autoConnectGps) {
                    Settings.gpsRequested = false;
                }
            } else if (menuItem.getItemId() == 4) {
                Settings.backlightOn = menuItem.isWrap();
                // The renderer's lighting is switched at once, in step with the stored flag.
                ChartRenderer.setLights(Settings.backlightOn);
            } else if (menuItem.getItemId() == 7) {
                Settings.debugMode = Settings.proximityAlertActive = menuItem.isWrap();
            } else if (menuItem.getItemId() == 108) {
                Settings.trackLogEnabled = menuItem.isWrap();
            } else if (menuItem.getItemId() == 224) {
                Settings.autoNightColours = menuItem.isWrap();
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
                Settings.uploadTrack = menuItem.isWrap();
                // The menu is rebuilt because other entries depend on this flag.
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 277) {
                Settings.useSmallTiles = menuItem.isWrap();
                // The tile cache is cleared and reloaded so the new setting applies to tiles
                // already shown.
                MapTile.clearCache();
                MapTile.reset();
            } else if (menuItem.getItemId() == 278) {
                Settings.skipZoomLevels = menuItem.isWrap();
                // Only layer 0 is reloaded, not the whole cache.
                MapTile.reloadLayer(0);
            } else if (menuItem.getItemId() == 297) {
                Settings.sendCellInfo = menuItem.isWrap();
            } else if (menuItem.getItemId() == 298) {
                Settings.cellIdLocation = menuItem.isWrap();
            } else if (menuItem.getItemId() == 308) {
                Settings.notifyCellLocation = menuItem.isWrap();
            } else if (menuItem.getItemId() == 337) {
                Settings.logEnabled = menuItem.isWrap();
                if (!Settings.logEnabled) {
                    // Turning this off also closes the log; turning it on opens nothing here.
                    Settings.closeLog();
                }
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 22) {
                Settings.sendFromStart = menuItem.isWrap();
            } else if (menuItem.getItemId() == 116) {
                Settings.uploadAtStartup = menuItem.isWrap();
            } else if (menuItem.getItemId() == 275) {
                Settings.sendLiveLocation = menuItem.isWrap();
            } else if (menuItem.getItemId() == 130) {
                Settings.autoKeyLock = menuItem.isWrap();
            } else if (menuItem.getItemId() == 268) {
                Settings.autoRecalcRoute = menuItem.isWrap();
            } else if (menuItem.getItemId() == 273) {
                Settings.voiceCommands = menuItem.isWrap();
            } else if (menuItem.getItemId() == 296) {
                Settings.showDebugInfo = menuItem.isWrap();
            } else if (menuItem.getItemId() == 129) {
                Settings.autoAdjustInterval = menuItem.isWrap();
            } else if (menuItem.getItemId() == 142) {
                Settings.sendOnNewPointOnly = menuItem.isWrap();
            } else if (menuItem.getItemId() == 66) {
                Settings.circularRoute = menuItem.isWrap();
            } else if (menuItem.getItemId() == 231) {
                Settings.profileEnabled = menuItem.isWrap();
            } else if (menuItem.getItemId() == 307) {
                Settings.autoHideLabels = menuItem.isWrap();
            } else if (menuItem.getItemId() == 112) {
                Settings.minSpeedAlert = menuItem.isWrap();
            } else if (menuItem.getItemId() == 113) {
                Settings.maxSpeedAlert = menuItem.isWrap();
            } else if (menuItem.getItemId() == 214) {
                Settings.proximityAlerts = menuItem.isWrap();
                if (Settings.proximityAlerts) {
                    // The nearby-waypoint list is refreshed only when the option is switched on.
                    TrackStore.calcNearby();
                }
            } else if (menuItem.getItemId() == 176) {
                Settings.autoUnpause = menuItem.isWrap();
            } else if (menuItem.getItemId() == 189) {
                Settings.linkGraphPages = menuItem.isWrap();
            } else if (menuItem.getItemId() == 220) {
                Settings.showAveragedWhenPaused = menuItem.isWrap();
            } else if (menuItem.getItemId() == 212) {
                Settings.fullScreen = menuItem.isWrap();
            } else if (menuItem.getItemId() == 213) {
                Settings.appendOnImport = menuItem.isWrap();
            } else if (menuItem.getItemId() == 290) {
                // XOR toggles one bit chosen by the item's getNoneIndex. For example, index 2
                // flips bit value 4, and the same item activated twice restores the mask.
                Settings.colorMask ^= 1 << menuItem.getNoneIndex();
            } else if (menuItem.getItemId() == 62) {
                // The selection index is bounds-checked against routePoints first. With no valid
                // selection, the toggle changes the item's state but writes nothing to a point.
                if (canvas.mapScreen.selection >= 0
                        && canvas.mapScreen.selection < TrackStore.routePoints.size()) {
                    ((MapPoint) TrackStore.routePoints.elementAt(canvas.mapScreen.selection))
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
                Settings.allowGpsCosts = menuItem.isWrap();
            } else if (menuItem.getItemId() == 329) {
                Settings.basicGpsCriteria = menuItem.isWrap();
            } else if (menuItem.getItemId() == 331) {
                Settings.parseNmea = menuItem.isWrap();
            } else if (menuItem.getItemId() == 336) {
                Settings.logNetworkInfo = menuItem.isWrap();
            } else if (menuItem.getItemId() == 339) {
                // Bit 0 follows the check state
                Settings.backlightSettings = (Settings.backlightSettings | 1)
                        ^ (menuItem.isWrap() ? 0 : 1);
            } else if (menuItem.getItemId() == 340) {
                // Bit 1 follows the check state
                Settings.backlightSettings = (Settings.backlightSettings | 2)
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
                    flags = Settings.featureFlags;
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
                    Settings.splitVertically = menuItem.isWrap();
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
                    Settings.syncPlanAndMap = menuItem.isWrap();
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
                    Settings.soundEnabled = menuItem.isWrap();
                } else if (menuItem.getItemId() == 318) {
                    Settings.routePointAlerts = menuItem.isWrap();
                } else if (menuItem.getItemId() == 319) {
                    Settings.cacheRecentTiles = menuItem.isWrap();
                } else if (menuItem.getItemId() == 320) {
                    Settings.useGpsSpeed = menuItem.isWrap();
                } else if (menuItem.getItemId() == 321) {
                    Settings.extraAltitudeSmoothing = menuItem.isWrap();
                } else if (menuItem.getItemId() == 322) {
                    Settings.gradientInEnergy = menuItem.isWrap();
                } else if (menuItem.getItemId() == 323) {
                    Settings.showSunOnGauges = menuItem.isWrap();
                } else if (menuItem.getItemId() == 333) {
                    Settings.darkGaugeBackground = menuItem.isWrap();
                } else if (menuItem.getItemId() == 324) {
                    Settings.confirmClear = menuItem.isWrap();
                } else if (menuItem.getItemId() == 334) {
                    Settings.confirmExit = menuItem.isWrap();
                } else if (menuItem.getItemId() == 325) {
                    Settings.alternateMapLoading = menuItem.isWrap();
                } else if (menuItem.getItemId() == 326) {
                    // Stored inverted: checking the item clears mapOrientationFixed.
                    Settings.mapOrientationFixed = !menuItem.isWrap();
                } else if (menuItem.getItemId() == 332) {
                    Settings.vectorMapsEnabled = menuItem.isWrap();
                    if (!Settings.vectorMapsEnabled) {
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
                    Settings.removeDistantWaypoints = menuItem.isWrap();
                } else if (menuItem.getItemId() == 58) {
                    Settings.tripFlags[2] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 57) {
                    Settings.tripFlags[1] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 79) {
                    // This one ignores the check state and flips the stored entry at the item's
                    // index.
                    Settings.visibleIconTypes[menuItem.getNoneIndex()] =
                            !Settings.visibleIconTypes[menuItem.getNoneIndex()];
                } else if (menuItem.getItemId() == 94) {
                    Settings.useUtf8 = menuItem.isWrap();
                } else if (menuItem.getItemId() == 206) {
                    Settings.nearestGroups[menuItem.getNoneIndex()] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 207) {
                    Settings.alertGroups[menuItem.getNoneIndex()] = menuItem.isWrap();
                } else if (menuItem.getItemId() == 133) {
                    Settings.visibleGroups[menuItem.getNoneIndex()] = menuItem.isWrap();
                    // Display waypoints are rebuilt because the page visibility they depend on has
                    // changed.
                    TrackStore.rebuildDisplayWaypoints();
                }
            }
            return;
        }

        // Choice-list items: getSelectedIndex is the chosen row, starting at 0.
        if (item.isChoice()) {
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
                Settings.altitudeUnit = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 98) {
                Settings.distanceUnit = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 97) {
                Settings.textSize = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 99) {
                Settings.units = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 106) {
                Settings.headingMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 251) {
                Settings.unitSystem = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 281) {
                Settings.magneticMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 292) {
                Settings.gradientUnit = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 314) {
                // Buffer size is 256 times GeoPoint.power(2, index), so the row index scales the
                // base value.
                Settings.logBufferSize = 256 * GeoPoint.power(2, menuItem.getSelectedIndex());
            } else if (menuItem.getItemId() == 284) {
                Settings.qualityLevel = (byte) menuItem.getSelectedIndex();
                canvas.mapScreen.refreshView();
                DisplayRefresher.refresh();
            } else if (menuItem.getItemId() == 252) {
                Settings.routingMethod = (byte) menuItem.getSelectedIndex();
                // The profile is saved at once with true as its second argument.
                Settings.saveProfile(Settings.profileIndex, true);
            } else if (menuItem.getItemId() == 246) {
                Settings.gridColor = (byte) menuItem.getSelectedIndex();
                // Zeroing the last update time makes the grid due for an update on the next check.
                TrackStore.lastGridUpdateSeconds = 0;
            } else if (menuItem.getItemId() == 242) {
                if (Settings.colorStyle == 0) {
                    // Rows are offset by 3, so row 0 stores -3, row 3 stores 0 and row 6 stores 3.
                    // colorStyle at the time of selection decides whether the day or night value
                    // is written.
                    Settings.dayBrightness = (byte) (menuItem.getSelectedIndex() - 3);
                } else {
                    Settings.nightBrightness = (byte) (menuItem.getSelectedIndex() - 3);
                }
            } else if (menuItem.getItemId() == 239) {
                // A negative item index means the default mode; otherwise the per-entry array slot
                // at that index is written.
                if (menuItem.getNoneIndex() < 0) {
                    Settings.zeroKeyAction = (byte) menuItem.getSelectedIndex();
                } else {
                    Settings.thresholdModes[menuItem.getNoneIndex()] = (byte) menuItem.getSelectedIndex();
                }
            } else if (menuItem.getItemId() == 309) {
                // Row index maps to this table, for example row 3 gives 15 and row 14 gives 3600.
                // The row must be in 0..14.
                short[] intervals = new short[]{1, 5, 10, 15, 20, 30, 45, 60, 90, 180, 300, 600, 900, 1800, 3600};
                Settings.logInterval = intervals[menuItem.getSelectedIndex()];
            } else if (menuItem.getItemId() == 172) {
                Settings.tileCount = (byte) menuItem.getSelectedIndex();
                DisplayRefresher.refresh();
                // The view is reset before it is refreshed, so the refresh works on the new
                // layout.
                canvas.mapScreen.resetView();
                canvas.mapScreen.refreshView();
            } else if (menuItem.getItemId() == 237) {
                Settings.stopwatchExitAction = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 289) {
                Settings.labelMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 234) {
                Settings.waypointLevels[menuItem.getNoneIndex()] = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 122) {
                Settings.logFormat = (byte) menuItem.getSelectedIndex();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 342) {
                Settings.sortIndex = (byte) menuItem.getSelectedIndex();
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 123) {
                Settings.logNameMode = menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 261) {
                Settings.searchRadiusIndex = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 167) {
                Settings.columnCount = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 215) {
                Settings.proximityMode = (byte) menuItem.getSelectedIndex();
            } else if (menuItem.getItemId() == 228) {
                Settings.waypointAlertMode = (byte) menuItem.getSelectedIndex();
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
                Settings.mapDetail = (byte) menuItem.getSelectedIndex();
                canvas.mapScreen.refreshView();
                DisplayRefresher.refresh();
                canvas.mapScreen.resetView();
            } else if (menuItem.getItemId() == 181) {
                Settings.contrastIndex = (byte) menuItem.getSelectedIndex();
                DisplayRefresher.refresh();
            } else if (menuItem.getItemId() == 109) {
                canvas.dataScreen.setMode((byte) menuItem.getSelectedIndex());
            } else if (menuItem.getItemId() == 135) {
                // alertStyle takes the row, and alertIntervalSec is 10 for row 0 and 3 for any other row.
                Settings.alertIntervalSec = (Settings.alertStyle = menuItem.getSelectedIndex()) == 0 ? 10 : 3;
            } else if (menuItem.getItemId() == 341) {
                Settings.fontSize = (byte) menuItem.getSelectedIndex();
                // Layout is recomputed first, so updateScroll uses the new visibleRows while
                // keeping the current scroll top.
                canvas.computeLayout();
                canvas.currentMenu.updateScroll(canvas.currentMenu.getScrollTop(),
                        canvas.visibleRows, false);
            } else if (menuItem.getItemId() == 196) {
                // The old profile is saved with false before profileIndex changes. The new type is then
                // assigned and loaded in one expression, so later saves use the new type.
                Settings.saveProfile(Settings.profileIndex, false);
                Settings.loadProfile(Settings.profileIndex = (byte) menuItem.getSelectedIndex());
                canvas.currentMenu.buildMenu();
                // After switching profiles the menu is rebuilt and then disabled, with
                // notify-on-clear set.
                canvas.currentMenu.setEnabled(false);
                canvas.currentMenu.setNotifyOnClear();
            }
            return;
        }

        // Value-entry items: getValue is the entered number.
        if (item.isComposite()) {
            SettingItem menuItem = item;
            JourneyCanvas canvas = this;
            Settings.settingsDirty = true;
            if (menuItem.getItemId() == 197) {
                // Each of these profile values is saved to the current profileIndex's profile at once
                // and the menu is rebuilt, so the shown text matches the stored value.
                Settings.profileInterval = menuItem.getValue();
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 198) {
                Settings.profileStopTime = menuItem.getValue();
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 264) {
                Settings.distanceLimit = (short) menuItem.getValue();
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 201) {
                Settings.profileFilter = menuItem.getValue();
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 200) {
                if (Settings.units == 4) {
                    // The stored value is the entry divided by 3.6 and then by 10. For example, 36
                    // gives 36 / 3.6 / 10 = 1.0. Unit 5 also multiplies by 1.609344, and other
                    // units divide by Formatter.speedFactor.
                    Settings.maxTrackSpeed = (float) (menuItem.getValue() / 3.6 / 10.0);
                } else if (Settings.units == 5) {
                    Settings.maxTrackSpeed = (float) (menuItem.getValue() / 3.6 * 1.609344 / 10.0);
                } else {
                    Settings.maxTrackSpeed = (float) (menuItem.getValue() / Formatter.speedFactor() / 10.0);
                }
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 202) {
                Settings.profileDistance = menuItem.getValue();
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 199) {
                Settings.recordMinDistance = menuItem.getValue();
                Settings.saveProfile(Settings.profileIndex, true);
                canvas.currentMenu.buildMenu();
            } else if (menuItem.getItemId() == 279) {
                Settings.waypointSymbolSet = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 291) {
                Settings.zoomSetting = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 203) {
                if (Settings.units == 4) {
                    // The same unit handling as the speed above, without the extra divide by 10.
                    // For example, unit 4 with 18 gives 5.0.
                    Settings.targetSpeed = (float) (menuItem.getValue() / 3.6);
                } else if (Settings.units == 5) {
                    Settings.targetSpeed = (float) (menuItem.getValue() / 3.6 * 1.609344);
                } else {
                    Settings.targetSpeed = (float) (menuItem.getValue() / Formatter.speedFactor());
                }
                Settings.saveProfile(Settings.profileIndex, true);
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
                    TrackStore.minTargetSpeed = menuItem.getValue() / Formatter.speedFactor();
                }
            } else if (menuItem.getItemId() == 115) {
                if (Settings.units == 4) {
                    TrackStore.defaultTargetSpeed = 1000.0 / menuItem.getValue() / 60.0;
                } else if (Settings.units == 5) {
                    TrackStore.defaultTargetSpeed = 1609.344 / menuItem.getValue() / 60.0;
                } else {
                    TrackStore.defaultTargetSpeed = menuItem.getValue() / Formatter.speedFactor();
                }
            } else if (menuItem.getItemId() == 216) {
                Settings.proximityRadius = menuItem.getValue();
            } else if (menuItem.getItemId() == 229) {
                Settings.mapPointLimit = menuItem.getValue();
            } else if (menuItem.getItemId() == 238) {
                // This reads getSelectedIndex rather than getValue. The result goes into slot 27
                // plus the item's index.
                int value = menuItem.getSelectedIndex();
                Settings.keyCodes[27 + menuItem.getNoneIndex()] = value;
                // A value already used by one of the first 19 entries is cleared
                for (int i = 0; i < 19; i++) {
                    if (value == Settings.keyCodes[i]) {
                        Settings.keyCodes[27 + menuItem.getNoneIndex()] = 0;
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
                Settings.backlightSettings = settingValues[(menuItem.getValue() - 1) % settingValues.length];
            } else if (menuItem.getItemId() == 338) {
                // Keeps the low three digits and replaces the thousands part. For example, 25003
                // with an entry of 40 becomes 3 + 40000 = 40003.
                Settings.backlightSettings =
                        Settings.backlightSettings % 1000 + menuItem.getValue() * 1000;
                // Schedules a target 5 frames past the current static frame counter.
                nextLightsTime = frameCounter2 + 5;
            } else if (menuItem.getItemId() == 311) {
                Settings.bodyWeight = menuItem.getValue();
            } else if (menuItem.getItemId() == 312) {
                Settings.soundVolume = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 335) {
                Settings.backlightLevel = (byte) menuItem.getValue();
            } else if (menuItem.getItemId() == 313) {
                Settings.keyLockTimeout = menuItem.getValue();
            } else if (menuItem.getItemId() == 315) {
                Settings.screenRefresh = menuItem.getValue();
            }
            return;
        }

        // Item 2 toggles upload. While uploading, it turns upload off and relabels the item.
        if (item.getItemId() == 2) {
            if (TMJ.connection.isActive()) {
                TMJ.connection.deactivate();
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
                TMJ.connection.activate();
                item.setText("Disable Upload");
                if (!Settings.sendFromStart) {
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

        if (item == btGpsItem) {
            // With no Bluetooth reader active, a search screen is opened. Otherwise recording is
            // stopped, the reader is stopped and the log is closed, in that order.
            if (btGpsReader == null) {
                new GpsSearchScreen(midlet, this);
                return;
            }
            Settings.gpsRequested = false;
            btGpsReader.stop();
            Settings.closeLog();
            return;
        }

        if (item == disconnectPrompt) {
            // Starts the internal reader and sets gpsRequested, or, when one is running, clears
            // its running flag and drops the reference. The prompt text is switched each time, so
            // it always offers the opposite action.
            if (gpsReader == null) {
                gpsReader = new GpsReader(this);
                Settings.gpsRequested = true;
                disconnectPrompt.setText("Disconnect");
                return;
            }
            GpsReader overlay = gpsReader;
            overlay.running = false;
            gpsReader = null;
            Settings.gpsRequested = false;
            // The log is closed after recording is cleared, so no further point is logged into it.
            Settings.closeLog();
            disconnectPrompt.setText("Connect Int.GPS");
            return;
        }

        // Pushes a submenu built from the item's flags. The old menu becomes its parent, so going
        // back can restore it.
        if (item.hasFlags()) {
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
                short typeIndex = selectedWaypoint.iconType;
                int selected = 0;
                for (int i = 0; i < currentMenu.size(); i++) {
                    if (((SettingItem) currentMenu.elementAt(i)).getNoneIndex() == typeIndex) {
                        selected = i;
                        break;
                    }
                }
                currentMenu.setSelectedIndex((short) selected);
                return;
            }
            if (currentMenu.getMenuId() == 66) {
                // Menu 66 reopens at the last stored selection.
                currentMenu.setSelectedIndex((short) Settings.pointSize);
            }
            return;
        }

        // Items not handled above go to the two further handlers in turn. A true result means
        // handled and stops the chain, and if both return false the item is ignored.
        if (handleCommand2(item)) {
            return;
        }
        if (handleMenuCommand(item)) {
            return;
        }
    }

/*
 * Handles the menu commands of a full-screen MIDP canvas for a journey-tracking app; the canvas
 * also holds the display state such as mode, fonts, edit and focus flags and the current
 * selection. handleCommand2 maps a clicked item's numeric id to one action: reordering or editing
 * route points in TrackStore, changing waypoint fields, moving the map centre held by the Geodesy
 * view, asking TMJ.connection for routes or waypoints, or opening a browser page built from a
 * resolved coordinate through the MIDlet. Many actions branch on mode, where 3, 5, 7 and 8 choose
 * which centre fields or selection index apply. Changes are shared through static fields of
 * Settings, TrackStore and Geodesy, and menus that show the changed state are rebuilt afterwards.
 */

	/**
	 * Returns true when the id matched a case and false otherwise; the item's getNoneIndex value
	 * carries the chosen option for list-style items.
	 */
	private boolean handleCommand2(SettingItem clickedItem) {
		switch (clickedItem.getItemId()) {
		case 14: // Request Waypoints from Server
			TMJ.connection.requestWaypoints();
			break;
		// Starts following and clears any earlier pause, so following is always resumed in the
		// live state.
		case 20:
			keypadLocked = true;
			unlockStarted = false;
			break;
		case 44: // Insert Map Center as Point
			// Mode 3 keeps its centre in the start fields, every other mode uses the pivot fields;
			// the inserted point gets altitude 0.
			if (mode == 3) {
				TrackStore.insertRoutePoint(new MapPoint(mapScreen.latitude,
						mapScreen.longitude, 0.0), -1, true);
			} else {
				TrackStore.insertRoutePoint(new MapPoint(mapScreen.previewLatitude,
						mapScreen.previewLongitude, 0.0), -1, true);
			}
			break;
		case 47: // Insert Current Position as Point
			TrackStore.insertRoutePoint(new MapPoint(currentPosition.latitude,
					currentPosition.longitude, currentPosition.altitude), -1, true);
			break;
		case 48: // Raise Mark Flag
			JourneyTracker.alertPending = true;
			JourneyTracker.splitPending = true;
			TrackStore.headingDegrees = TrackStore.travelBearing;
			TrackStore.smoothedSpeed = TrackStore.currentSpeed;
			TrackStore.peakSpeed = TrackStore.currentSpeed;
			break;
		case 54: // Delete Waypoint
			// With no waypoint selected this item does nothing.
			if (selectedWaypoint != null) {
				TrackStore.removeWaypoint(TrackStore.waypoints
						.indexOf(selectedWaypoint));
			}
			break;
		case 55: { // Insert Waypoint as Route Point
			GeoPoint latLon = selectedWaypoint.location;
			TrackStore.insertRoutePoint(
					new MapPoint(latLon.latitude, latLon.longitude,
							latLon.altitude), -1, true);
			break;
		}
		case 60: // Move Point Back
			// Swaps the selected point with the one before it and moves routeIndex with it, so the
			// selection follows the point: [A,B,C] at index 1 becomes [B,A,C] at index 0.
			if (mapScreen.selection > 0) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints
						.elementAt(mapScreen.selection);
				TrackStore.routePoints.setElementAt(
						(MapPoint) TrackStore.routePoints
								.elementAt(mapScreen.selection - 1),
						mapScreen.selection);
				TrackStore.routePoints.setElementAt(latLon,
						mapScreen.selection - 1);
				TrackStore.recalculateRoute();
				mapScreen.selection--;
			} else if (Settings.circularRoute && mapScreen.selection == 0) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints.firstElement();
				TrackStore.routePoints.removeElementAt(0);
				TrackStore.routePoints.addElement(latLon);
				TrackStore.recalculateRoute();
				mapScreen.selection = TrackStore.routePoints.size() - 1;
			}
			break;
		case 61: // Move Point Forward
			// Mirror of case 60; recalculateRoute runs after every reorder so derived route data
			// matches the new order.
			if (mapScreen.selection < TrackStore.routePoints.size() - 1) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints
						.elementAt(mapScreen.selection);
				TrackStore.routePoints.setElementAt(
						(MapPoint) TrackStore.routePoints
								.elementAt(mapScreen.selection + 1),
						mapScreen.selection);
				TrackStore.routePoints.setElementAt(latLon,
						mapScreen.selection + 1);
				TrackStore.recalculateRoute();
				mapScreen.selection++;
			} else if (Settings.circularRoute 
					&& mapScreen.selection == TrackStore.routePoints.size() - 1) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints.lastElement();
				TrackStore.routePoints
						.removeElementAt(TrackStore.routePoints.size() - 1);
				TrackStore.routePoints.insertElementAt(latLon, 0);
				TrackStore.recalculateRoute();
				mapScreen.selection = 0;
			}
			break;
		case 63:  // Delete Point
			// Out-of-range indexes, including -1, are ignored.
			if (mapScreen.selection >= 0 
				&& mapScreen.selection < TrackStore.routePoints.size()) {
				TrackStore.removeRoutePoint(mapScreen.selection);
			}
			break;
		case 64:
			TrackStore.reverseRoute();
			break;
		case 65:
			TrackStore.convertTrackToRoute();
			break;
		case 75: // Change Waypoint Type
			// Acts only when the chosen type differs, so picking the current type changes nothing;
			// kind is forced to zero or below and the change counter is raised, as in case 132.
			if (selectedWaypoint.iconType != clickedItem.getNoneIndex()) {
 				selectedWaypoint.iconType = (short) clickedItem.getNoneIndex();
				selectedWaypoint.kind = -java.lang.Math.abs(selectedWaypoint.kind);
				TrackStore.waypointChangeCount += 1;
				TrackStore.setCategoryFilter((byte)clickedItem.getNoneIndex());
				currentMenu.buildMenu();
			}
			break;
		case 80: // Enable All Key Alerts
			// Requires visibleIconTypes to hold at least 111 entries; the menu is rebuilt so its checks
			// show the new states.
			for (int f = 0; f < 111; f++) Settings.visibleIconTypes[f] = true;
			currentMenu.buildMenu();
			break;
		case 81: // Invert Key Alerts
			for (int f = 0; f < 111; f++) Settings.visibleIconTypes[f] = !Settings.visibleIconTypes[f];
			currentMenu.buildMenu();
			break;
		case 85:
			TMJ.connection.requestRoutes();
			break;
		case 86:
			// Passes the chosen route index and whether a route point is currently active.
			TMJ.connection.setRoute(
					clickedItem.getNoneIndex(), 
					TrackStore.activeRoutePoint != null);
			break;
		case 101: // Recenter Map on Current Location
			// The pan offset grows by how far the pivot moves before the pivot is overwritten:
			// pivot latitude 51.5 and current 51.4 adds 0.1 to panX.
			Geodesy.panX += mapScreen.previewLatitude - currentPosition.latitude;
			Geodesy.panY += mapScreen.previewLongitude - currentPosition.longitude;
			mapScreen.previewLatitude = currentPosition.latitude;
			mapScreen.previewLongitude = currentPosition.longitude;
			break;
		case 102: // Clear Map Offset
			Geodesy.panX = 0.0F;
			Geodesy.panY = 0.0F;
			break;
		case 110:
			// Mode 8 deletes the chart's selected point, mode 7 the map's track index point; a
			// negative index means nothing is selected, and other modes do nothing.
			if (mode == 8) {
				if (dataScreen.getSelected() >= 0) {
					TrackStore.removeTrackPoint(dataScreen.getSelected());
				}
			} else if (mode == 7 && mapScreen.trackIndex >= 0) {
				TrackStore.removeTrackPoint(mapScreen.trackIndex);
			}
			break;
		case 118:
			// Same selection rules as case 110, but starts or removes a section break there.
			if (mode == 8) {
				if (dataScreen.getSelected() >= 0) {
					TrackStore.toggleSectionBreak(dataScreen.getSelected());
				}
			} else if (mode == 7 && mapScreen.trackIndex >= 0) {
				TrackStore.toggleSectionBreak(mapScreen.trackIndex);
			}
			break;
		case 119: // Recenter at Track Point
			// The point is copied into both the start and pivot centres, then mode 5 is chosen
			// when geofences exist and mode 3 otherwise, clearing flag 17 in that mode's section
			// array.
			if ((mode == 8 && dataScreen.getSelected() >= 0)
					|| (mode == 7 && mapScreen.trackIndex >= 0)) {
				try {
					GeoPoint pt = (GeoPoint) TrackStore.trackPoints.elementAt(
						mode == 8 ? 
						dataScreen.getSelected() : mapScreen.trackIndex);
					mapScreen.latitude = pt.latitude;
					mapScreen.longitude = pt.longitude;
					mapScreen.previewLatitude = pt.latitude;
					mapScreen.previewLongitude = pt.longitude;
					if (Geofence.fences.size() > 0) {
						setMode((byte) 5);
						Settings.sectionFlagsE[17] = false;
					} else {
						setMode((byte) 3);
						Settings.sectionFlagsC[17] = false;
					}
				} catch (Exception e) {
				}
			}
			break;
		case 126:
			inEditMode = false;
			// Edit mode ends first, then the item's value is handled as a key code.
			processKey(clickedItem.getNoneIndex(), false);
			break;
		case 128: // Set Map Type
			// With a profile above 0 the value sets the tile zoom; with profile 0 it becomes a
			// tile code offset by 10000, so 3 gives 10003.
			if (Settings.mapSource > 0) {
				MapTile.setZoom(clickedItem.getNoneIndex());
			} else {
				mapScreen.tileCode = clickedItem.getNoneIndex() + 10000;
			}
			inEditMode = false;
			break;
		case 132: // Change Waypoint Range
			// Moves one count from the old range bucket to the new one so categoryCounts stays
			// consistent: range 2 to 4 decrements index 2 and increments index 4. The new value
			// must be a valid index into that array.
			if (selectedWaypoint.zoom != clickedItem.getNoneIndex()) {
				TrackStore.categoryCounts[selectedWaypoint.zoom]--;
				selectedWaypoint.zoom = (byte) clickedItem.getNoneIndex();
				TrackStore.categoryCounts[selectedWaypoint.zoom]++;
				selectedWaypoint.kind = -java.lang.Math.abs(selectedWaypoint.kind);
				// Display and category lists are rebuilt after the counts change so both reflect
				// the new range.
				TrackStore.rebuildDisplayWaypoints();
				TrackStore.rebuildCategoryList();
				TrackStore.waypointChangeCount += 1;
				currentMenu.buildMenu();
			}
			break;
		case 143:
			openNameDialog();
			break;
		case 144: // Record Voice Comment
			// A null or empty log folder shows an ActionScreen with code 10 instead of starting
			// the recorder.
			if (Settings.logFolder == null ||
					Settings.logFolder.equals("")) {
				ActionScreen loginMessage = new ActionScreen(
						midlet, this, 10,
						Settings.logFolder);
				loginMessage.show();
			} else {
				AudioRecorderCanvas recorder = new AudioRecorderCanvas(false, this);
				recorder.open(midlet);
			}
			break;
		case 145:
			// The value is stored before resetState and loadSlideData run, in that order.
			argValues[0] = clickedItem.getNoneIndex();
			resetState();
			loadSlideData();
			break;
		case 159: // Select Map Element from List
			// The item's value indexes menuItems; mode 3 recentres the start fields and mode 7 the
			// centre fields, and other modes ignore the item.
			if (mode == 3) {
				Settings.sectionFlagsC[17] = false;
				MapElement menuSelected = (MapElement) menuItems.elementAt(clickedItem.getNoneIndex());
				mapScreen.latitude = menuSelected.originX;
				mapScreen.longitude = menuSelected.originY;
				mapScreen.selectedElement.setWaypoint(menuSelected);
				// After selecting the element, its neighbours are attached to the selection.
				TileLoader.findRelated(mapScreen.selectedElement);
			} else if (mode == 7) {
				Settings.sectionFlagsF[17] = false;
				MapElement menuSelected = (MapElement) menuItems.elementAt(clickedItem.getNoneIndex());
				mapScreen.centerLatitude = menuSelected.originX;
				mapScreen.centerLongitude = menuSelected.originY;
				mapScreen.selectedElement.setWaypoint(menuSelected);
				TileLoader.findRelated(mapScreen.selectedElement);
			}
			break;
		case 162:
			TrackStore.resetTrackMarks();
			break;
		case 163: { // Screen shot
			// Renders the current frame into an off-screen image of screen size through paint.
			Image newImage = Image.createImage(screenWidth, screenHeight);
			paint(newImage.getGraphics());
			break;
		}
		case 164:
			inEditMode = false;
			inputState = 1;
			break;
		case 168: // Select map feature as Waypoint
			// Three outcomes: a locked selection that already is the active waypoint is cleared,
			// so the item toggles; another locked selection makes its waypoint active; an unlocked
			// one builds a new waypoint whose icon is the element index for type 9 and 31
			// otherwise.
			if (mapScreen.selectedElement.isSet()) {
				if (mapScreen.selectedElement.isRoute()
						&& mapScreen.selectedElement.matchesRoute(TrackStore.activeWaypoint)) {
					TrackStore.activeWaypoint = null;
				} else if (mapScreen.selectedElement.isRoute()) {
					TrackStore.setActiveWaypoint(mapScreen.selectedElement.route);
					// The bearing is refreshed after the active waypoint changes.
					JourneyTracker.updateWaypointBearing();
				} else {
					TrackStore.setActiveWaypoint(new Waypoint2(
							mapScreen.selectedElement.getName(), null, false, 0,
							mapScreen.selectedElement.getLatitude(), mapScreen.selectedElement.getLongitude(),
							mapScreen.selectedElement.getAltitude(), 
							mapScreen.selectedElement.waypoint.type == 9 ? 
								mapScreen.selectedElement.waypoint.index : 31, 
						1));
					JourneyTracker.updateWaypointBearing();				
				}
			}
			break; 
		case 173: // Pause or Unpause Track
			JourneyTracker.toggleRecording();
			// The label is set after the toggle so it offers the opposite of the new state.
			clickedItem.setText(
				Settings.trackPaused ? "Unpause Track" : "Pause Track");
			break;
		case 177: // Set Units Option
			Settings.units = (byte) clickedItem.getNoneIndex();
			// Moves the menu's check mark to the newly chosen unit.
			currentMenu.setCheckedByValue(Settings.units);
			break;
		case 182:
			dragging = true;
			break;
		case 186: // Reset Map Center to Smoothed Position
			// Also clears section F flag 17 and asks for a redraw.
			mapScreen.centerLatitude = JourneyTracker.smoothedPoint.latitude;
			mapScreen.centerLongitude = JourneyTracker.smoothedPoint.longitude;
			needsRedraw = true;
			Settings.sectionFlagsF[17] = false;
			break;
		case 188: // Reset Map View to Extents
			// Uses the first bounds entry, so boundsList must not be empty.
			mapScreen.centerLatitude = ((GeoBounds) TrackStore.trackSections.firstElement()).center.latitude;
			mapScreen.centerLongitude = ((GeoBounds) TrackStore.trackSections.firstElement()).center.longitude;
			// fitScale is the smaller screen side over the larger of the scaled latitude extent
			// and the longitude extent, divided by 1.5; for 176 by 220 with extents 0.02 and 0.04
			// this is 176 / 0.04 / 1.5, about 2933.
			mapScreen.tilt = 
				Math.min(screenHeight, screenWidth) 
				/ Math.max(
				(((GeoBounds) TrackStore.trackSections.firstElement()).extent.latitude / Geodesy.metersPerUnit),
						((GeoBounds) TrackStore.trackSections.firstElement()).extent.longitude)
						/ 1.5D;
			mapScreen.tiltDeg = mapScreen.tilt * Geodesy.metersPerUnit;
			needsRedraw = true;
			Settings.sectionFlagsF[17] = false;
			mapScreen.viewMode = 1;
			break;
		case 191: // Start Focus Animation
			// Only in mode 7 with at least two track points; view mode 1 is dropped to 0 first.
			if (mode == 7) {
				if (TrackStore.trackPoints.size() > 1) {
					if (mapScreen.viewMode == 1)
						mapScreen.viewMode = 0;
					// Restarts from the first point when within the last five points or when flag
					// 17 was off: with 20 points, index 16 restarts and index 15 continues.
					if (mapScreen.trackIndex > TrackStore.trackPoints.size() - 5 || 
						!Settings.sectionFlagsF[17]) {
						mapScreen.trackIndex = 0;
					}
					Settings.sectionFlagsF[17] = true;
					animating = true;
					inEditMode = false;
				}
			}
			break;
		case 204: // Reset Current Profile to Defaults
			// The profile for the current map type is reset and then loaded again, and the menu is
			// rebuilt to show the defaults.
			Settings.resetProfile(Settings.profileIndex);
			Settings.loadProfile(Settings.profileIndex);
			currentMenu.buildMenu();
			break;
		case 208:
			TrackStore.activateNearestWaypoint();
			break;
		case 209:
			// A failed platformRequest is only logged.
			try {
				midlet.platformRequest("http://www.tripapp.example/mobile");
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 217: // Open a new menu in edit mode
			// Records when the edit menu was opened, then opens a new MenuList with id 1 in edit
			// mode.
			actionStartTime = currentTime;
			currentMenu = new MenuList((short) 1, null, this);
			inEditMode = true;
			updateCurrentPosition();
			break;
		case 221: // Clear Route
			// Places the anchor at the current mode's view centre with altitude 0 and raises
			// clearRequested; modes other than 3, 5 and 7 do nothing.
			if (mode == 3) {
				anchorPoint = new GeoPoint(mapScreen.latitude,
						mapScreen.longitude, 0.0);
				clearRequested = true;
				Settings.sectionFlagsC[17] = false;
			} else if (mode == 5) {
				anchorPoint = new GeoPoint(mapScreen.previewLatitude, mapScreen.previewLongitude, 0.0);
				clearRequested = true;
				Settings.sectionFlagsE[17] = false;
			} else if (mode == 7) {
				anchorPoint = new GeoPoint(mapScreen.centerLatitude,
						mapScreen.centerLongitude, 0.0);
				Settings.sectionFlagsF[17] = false;
				clearRequested = true;
			}
			break;
		case 232: // Stopwatch start/stop
			// Passes the negation of Settings.stopwatchRunning.
			TrackStore.setStopwatchRunning(!Settings.stopwatchRunning);	
			break;
		case 233: // Reset Stopwatch
			TrackStore.resetStopwatch();
			break;
		case 236: // Open OSM data browser page
			// Only an unlocked selection with a positive id opens the page; isArea chooses which
			// query parameter name is used.
			if (mapScreen.selectedElement.isSet() 
				&& !mapScreen.selectedElement.isRoute()
				&& mapScreen.selectedElement.waypoint.getOsmId() > 0) {
				try {
					midlet.platformRequest("http://www.tripapp.example/mobile/osmbrowser.php5?" 
							+ (mapScreen.selectedElement.waypoint.isArea() ? "node=" : "way=")
							+ mapScreen.selectedElement.waypoint.getOsmId());
				} catch (Exception e) {
					Settings.logMessage("Cannot Start Browser!");
				}
			}
			break;
		case 240:
			awaitingKeyMap = true;
			break;
		case 243: // Insert selected Feature as Point
			// Uses the selection's coordinates with altitude 0.
			if (mapScreen.selectedElement.isSet()) {
				TrackStore.insertRoutePoint(new MapPoint(
					mapScreen.selectedElement.getLatitude(),
					mapScreen.selectedElement.getLongitude(), 0.0), -1, true);
			}
			break;
		case 245: // Panoramio
			// resolvePoint picks the coordinate for the item; any exception, including one from
			// resolvePoint, is logged. Casting to float gives shorter decimal text in the query.
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/panoramio.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&un=" + Settings.licenseUser);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 250: // Web Map
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/map/?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude));
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 253: // Start Turn by Turn Routing
			// One route point routes from the smoothed position to it, two or more route from the
			// first to the last, and an empty route does nothing.
			if (TrackStore.routePoints.size() == 1) {
					TMJ.connection.setAutoRoute(
						JourneyTracker.smoothedPoint,
						((MapPoint) TrackStore.routePoints.firstElement()).location,
						TrackStore.activeRoutePoint != null, 
						false);
				} else if (TrackStore.routePoints.size() > 1) {
					TMJ.connection.setAutoRoute(
						((MapPoint) TrackStore.routePoints
							.firstElement()).location,
						((MapPoint) TrackStore.routePoints
							.lastElement()).location,
						TrackStore.activeRoutePoint != null, 
						false);
				}
			break;
		case 254: // Find Wikipedia Articles
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/wikipedia.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&un=" + Settings.licenseUser);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 255: // Find Weather Report
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/weather.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&un=" + Settings.licenseUser);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 256: // Yoursky
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				// The query takes unsigned values plus hemisphere words: latitude -33.9 becomes
				// lat=33.9 with ns=South.
				midlet.platformRequest("http://fourmilab.ch/cgi-bin/Yoursky?z=1"
						+ "&lat=" + ((float) java.lang.Math.abs(currentPoint.latitude)) 
						+ "&ns=" + (currentPoint.latitude < 0.0 ? "South" : "North") 
						+ "&lon=" + ((float) java.lang.Math.abs(currentPoint.longitude)) 
						+ "&ew=" + (currentPoint.longitude < 0.0 ? "West" : "East"));
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 257: // Satellite Flares
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				// Altitude is appended unchanged as a double.
				midlet.platformRequest("http://www.heavens-above.com/iridium.asp"
						+ "?Dur=7&TZ=GMT"
						+ "&lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&alt=" + currentPoint.altitude);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 263: // Find Postcode
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/freethepostcode.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude));
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 267: // Save Active Feature as Waypoint
			// The new waypoint takes its type code from the selection.
			if (mapScreen.selectedElement.isSet()) {
				TrackStore.addWaypoint(new Waypoint2(
						mapScreen.selectedElement.getName(), null, false, 0,
						mapScreen.selectedElement.getLatitude(), mapScreen.selectedElement.getLongitude(),
						mapScreen.selectedElement.getAltitude(), mapScreen.selectedElement.getNumber(), 
						1), true, false);
			}
			break;
		case 274: // Select Map Profile
			// The tile cache is emptied right after the size changes, so tiles of the previous
			// profile do not stay in it.
			Settings.settingsDirty = true;
			Settings.mapSource = (byte) clickedItem.getNoneIndex();
			MapTile.updateTileSize();
			MapTile.clearCache();
			currentMenu.setCheckedByValue(Settings.mapSource);
			inEditMode = false;
			break;
		case 276:
			TMJ.connection.requestTest();
			break;
		case 280: // Calculate Declination
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				// Uses unsigned values with single-letter hemisphere codes, as in case 256.
				midlet.platformRequest("http://www.ngdc.noaa.gov/geomagmodels/struts/calcDeclination"
						+ "?minLatStr=" + ((float) java.lang.Math.abs(currentPoint.latitude)) 
						+ "&minLatHemisphere=" + (currentPoint.latitude < 0.0 ? "s" : "n") 
						+ "&minLonStr=" + ((float) java.lang.Math.abs(currentPoint.longitude)) 
						+ "&minLonHemisphere=" + (currentPoint.longitude < 0.0 ? "w" : "e"));
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 304: // Reset Map Options to Defaults
			// Restores marker, label and map size values, rebuilds the menu to show them and marks
			// settings for saving.
			Settings.markerSize = 50;
			Settings.labelOffset = 10;
			Settings.mapMaxSize = 64;
			currentMenu.buildMenu();
			Settings.settingsDirty = true;
			break;
		case 343: // Clear favourites, or use a favourite device for tracking
			// A negative value clears the favourites to three empty slots; otherwise, only while
			// activeScreen is null, the chosen device URL is picked and gpsRequested is set.
			if (clickedItem.getNoneIndex() < 0) {
				Settings.recentGpsDevices = new String[3];
				Settings.settingsDirty = true;
			} else if (btGpsReader == null) {
				DeviceScanner.selectedDeviceUrl = Settings.recentGpsDevices[clickedItem.getNoneIndex()];
				Settings.gpsRequested = true;
			}
			break;
		case 344:
			// The chosen page is kept in argValues[3] and loaded; helpScreen must be non-null
			// here.
			argValues[3] = clickedItem.getNoneIndex();
			helpScreen.loadPage(argValues[3]);
			break;
		case 345:
			inEditMode = false;
			// Leaves edit mode and stores the current mode as the focus index.
			focusIndex = mode;
			break;
		case 347: // Register
			try {
				// Uses the static coordinates of BluetoothGpsReader; the platform name is
				// URL-encoded since it may hold spaces.
				midlet.platformRequest("http://www.tripapp.example/register.php?simpleview=y"
						+ "&lat=" + ((float) BluetoothGpsReader.latitude)
						+ "&lng=" + ((float) BluetoothGpsReader.longitude)
						+ "&platform=" + WebSync.urlEncode(System.getProperty("microedition.platform")));
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		default:
			return false;
		}
		return true;
	}


	/** Shows the info page screen, where the page chosen from the menu is loaded */
	private void resetState() {
		setMode((byte) 0);
	}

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

    /**
     * Opens a map file as the offline map. Both pan offsets are zeroed before ActionThread 6 runs
     * so the old pan does not shift the new view.
     */
    protected final void openMapFile(String url) {
        Settings.mapFileUrl = url;
        Geodesy.panX = 0.0F;
        Geodesy.panY = 0.0F;
        new ActionThread(this, (short)6);
    }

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
                    if (!Settings.registered || Settings.licenseExpiry < JourneyCanvas.currentTime + 604800000L) {
                        text = new StringBuffer().append(text).append("\nREG CODE: ").append(Settings.deviceId).toString();
                    }
                    if (!Settings.registered) {
                        text = new StringBuffer().append(text).append("\nPlease see www.routeapp.example for details on how to upgrade to the full version").toString();
                    }
                    // Session duration is nowMs minus the session start; for example 5400000 ms
                    // apart is formatted as one and a half hours.
                    showAlert("RouteApp-Mobile", (new StringBuffer()).append("(c) RouteApp Ltd, 2009\n").append(this.midlet.getAppProperty("MIDlet-Vendor")).append("\nv").append(this.midlet.getAppProperty("MIDlet-Version")).append(text).append("\n\nOnline Map Data (c) OpenStreetMap.org").append("\n\nOnline Routing & Geocoding Powered by CloudMade Map Services").append("\n\nDevice: ").append(System.getProperty("microedition.platform")).append("\nMemory: ").append(TrackStore.buildStorageSummary()).append("\n\nSession duration: ").append(Formatter.formatDuration(JourneyCanvas.currentTime - Settings.sessionStartMs)).append("\n\nCell Info: ").append(0).append("-").append(0).append("-").append(0).append("-").append(0).append("\nSignal Strength: ").append("n/a").append("\nBattery Level: ").append("n/a").append("\n\nCom ports: ").append(System.getProperty("microedition.commports")).append("\n\n").append(Settings.proximityAlertActive ? Settings.runSpeedTest() : "").append("\n\n").toString(), (byte)7, 0);
                    this.moveSelection(11, this.lastAction == 11);
                }
                break;

            case 9:
                // The cache can only be cleared by the background action when no folder URL is
                // set; otherwise the tiles are plain files and the alert tells the user where to
                // delete them.
                if (Settings.tileCacheFolder == null) {
                    new ActionThread(this, (short)4);
                } else {
                    showAlert("Cannot Clear Cache", (new StringBuffer()).append("You have set RouteApp to store the Map Tile Cache on the phones memory card rather than in RouteApps private 'memory store'. To clear this cache the files should be manually deleted from the cache folder (").append(Settings.tileCacheFolder).append(").\n").toString(), (byte)1, 0);
                }
                break;

            case 17:
                // When Settings.confirmClear is true the action goes through a confirmation dialog
                // with its own code; otherwise ActionThread 1 runs at once. Cases 18, 138 and 287
                // follow the same pattern.
                if (Settings.confirmClear) {
                    (confirmDialog = new ConfirmDialog(this.midlet, this, 1, AlertType.CONFIRMATION)).show();
                } else {
                    new ActionThread(this, (short)1);
                }
                break;

            case 18:
                if (Settings.confirmClear) {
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
                        TrackStore.insertRoutePoint(new MapPoint(mapScreen.latitude, mapScreen.longitude, 0.0D), waypointIndex, true);
                    } else {
                        TrackStore.insertRoutePoint(new MapPoint(mapScreen.previewLatitude, mapScreen.previewLongitude, 0.0D), waypointIndex, true);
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
                        TrackStore.insertRoutePoint(new MapPoint(mapScreen.latitude, mapScreen.longitude, 0.0D), waypointIndex, true);
                    } else {
                        TrackStore.insertRoutePoint(new MapPoint(mapScreen.previewLatitude, mapScreen.previewLongitude, 0.0D), waypointIndex, true);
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
                // Picks the history entry by the item's index.
                openMapFile(Settings.historyList[item.getNoneIndex()]);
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
                if (Settings.confirmClear) {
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
                String storedUrl = Settings.recentGpsDevices[0];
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
                if ((mode == 5) && (Settings.mapSource > 0)) {
                    showAlert("Map Status", MapTile.getTileInfo(), (byte)7, 0);
                } else {
                    showAlert("Map Status", Tile.describeTiles(true), (byte)7, 0);
                }
                break;

            case 170:
                // Builds a shareable message from the smoothed fix, with hemisphere-labelled
                // latitude and longitude and a map link to compact coordinates, then opens it in
                // an editable input screen of type 11.
                text = (new StringBuffer()).append("My current location:\nLat: ").append(Formatter.formatCoordinate(JourneyTracker.smoothedPoint.latitude, "NS", true)).append("\nLng: ").append(Formatter.formatCoordinate(JourneyTracker.smoothedPoint.longitude, "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 8)).append("&m").toString();
                (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                break;

            case 171:
                Waypoint2 waypoint2 = this.selectedWaypoint;
                // Same message format as the current-location share, but for the selected
                // waypoint, with its label as the heading.
                text = (new StringBuffer()).append(waypoint2.label).append(":\n").append("Lat: ").append(Formatter.formatCoordinate(waypoint2.location.latitude, "NS", true)).append("\nLng: ").append(Formatter.formatCoordinate(waypoint2.location.longitude, "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(waypoint2.location.latitude, waypoint2.location.longitude, 8)).append("&m").toString();
                (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                break;

            case 174:
                double mapLat, mapLon;
                // Picks the centre that belongs to the current mode: tile in 5, overview in 4,
                // detail in 7 and the map centre in any other mode.
                if (mode == 5) {
                    mapLat = mapScreen.previewLatitude;
                    mapLon = mapScreen.previewLongitude;
                } else if (mode == 4) {
                    mapLat = mapScreen.overviewLat;
                    mapLon = mapScreen.overviewLon;
                } else if (mode == 7) {
                    mapLat = mapScreen.centerLatitude;
                    mapLon = mapScreen.centerLongitude;
                } else {
                    mapLat = mapScreen.latitude;
                    mapLon = mapScreen.longitude;
                }
                text = (new StringBuffer()).append("Lat: ").append(Formatter.formatCoordinate(mapLat, "NS", true)).append("\nLng: ").append(Formatter.formatCoordinate(mapLon, "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(mapLat, mapLon, 8)).append("&m").toString();
                (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                break;

            case 178:
                // The new waypoint gets an empty label and the item's index. Its icon is
                // activeListIndex only in mode 1 with a value from 1 to 8; for example, index 4 in
                // mode 1 gives icon 4, and any other case gives icon 1.
                int iconId = mode == 1 && JourneyCanvas.activeListIndex > 0 && JourneyCanvas.activeListIndex < 9 ? (int)JourneyCanvas.activeListIndex : 1;
                (inputScreen = new InputScreen(this.midlet, this, null, 14, new Waypoint2("", null, false, 0, 0.0D, 0.0D, 0.0D, item.getNoneIndex(), iconId), 0)).show();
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
                Waypoint2 waypoint3 = this.selectedWaypoint;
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
                if (mapScreen.selectedElement.isSet()) {
                    text = (new StringBuffer()).append(mapScreen.selectedElement.getName()).append(":\n").append("Lat: ").append(Formatter.formatCoordinate(mapScreen.selectedElement.getLatitude(), "NS", true)).append("\nLng: ").append(Formatter.formatCoordinate(mapScreen.selectedElement.getLongitude(), "EW", true)).append("\n").append("View on a map:\n").append("http://www.routeapp.example/map/?p=").append(Formatter.formatLatLonCompact(mapScreen.selectedElement.getLatitude(), mapScreen.selectedElement.getLongitude(), 8)).append("&m").toString();
                    (inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", text, null)).show();
                }
                break;

            case 247:
                // Builds a full report for the resolved point: both coordinate styles, altitude,
                // grid and UTM forms, distances and solar times.
                GeoPoint point = this.resolvePoint(item);
                StringBuffer sb = new StringBuffer(50);
                sb.append((new StringBuffer()).append("Lat: ").append(Formatter.formatCoordinate(point.latitude, "NS", false)).append(" (").append(Formatter.formatNumber(point.latitude, 7)).append(")\n").toString());
                sb.append((new StringBuffer()).append("Lng: ").append(Formatter.formatCoordinate(point.longitude, "EW", false)).append(" (").append(Formatter.formatNumber(point.longitude, 7)).append(")\n").toString());
                // An altitude of exactly 0 is taken as unknown, and the line is left out.
                if (point.altitude != 0.0F) {
                    sb.append((new StringBuffer()).append("Alt: ").append(Formatter.formatHeight(point.altitude)).append("\n").toString());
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

                sb.append((new StringBuffer()).append("\nSOLAR INFORMATION:\n").append(TrackStore.buildSunTimesText(point.latitude, point.longitude, JourneyCanvas.currentTime)).append("\n\n\n").toString());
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
                mapScreen.latitude = ((Waypoint2) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.latitude;
                mapScreen.longitude = ((Waypoint2) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.longitude;
                mapScreen.previewLatitude = ((Waypoint2) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.latitude;
                mapScreen.previewLongitude = ((Waypoint2) TrackStore.searchResults.elementAt(item.getNoneIndex())).location.longitude;
                // Use the tile map where a tile area covers the point, otherwise the vector map
                if (Geofence.fences.size() > 0 && Geofence.containsPoint(mapScreen.latitude, mapScreen.longitude)) {
                    Settings.sectionFlagsE[17] = false;
                    this.setMode((byte)5);
                } else {
                    Settings.sectionFlagsC[17] = false;
                    this.setMode((byte)3);
                    // The vector map's scale is rebuilt from its zoom and the latitude factor for
                    // the new centre, because that factor changes with latitude.
                    Geodesy.setLatitude(mapScreen.latitude);
                    mapScreen.scale = mapScreen.zoom * Geodesy.metersPerUnit;
                }
                break;

            case 262:
                (actionScreen = new ActionScreen(this.midlet, this, 18, null)).show();
                break;

            case 265:
                GeoPoint target = this.resolvePoint(item);
                // Asks for a route from the smoothed current fix to the resolved point.
                TMJ.connection.setAutoRoute(JourneyTracker.smoothedPoint, target, true, false);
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
                    TMJ.connection.setAutoRoute(destination, TrackStore.activeWaypoint.location, TrackStore.activeRoutePoint != null, false);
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
                (actionScreen = new ActionScreen(this.midlet, this, 21, Settings.tileCacheFolder)).show();
                break;

            case 287:
                if (Settings.confirmClear) {
                    (confirmDialog = new ConfirmDialog(this.midlet, this, 5, AlertType.CONFIRMATION)).show();
                } else {
                    // Without confirmation the folder URL is cleared first, so the same background
                    // action as command 9 then clears the cache.
                    Settings.tileCacheFolder = null;
                    new ActionThread(this, (short)4);
                }
                break;

            case 295:
                showAlert("Track Report", TrackStore.buildStatusReport(), (byte)7, 0);
                break;

            case 300:
                (inputScreen = new InputScreen(this.midlet, this, 20, 0)).show();
                break;

            case 305:
                (actionScreen = new ActionScreen(this.midlet, this, 24, null)).show();
                break;

            case 330:
                // Toggles Settings.internalGps. Both directions stop recording and close the
                // log before flipping the flag and marking the settings for saving.
                if (!Settings.internalGps) {
                    Settings.gpsRequested = false;
                    // Switching the flag on also stops any Bluetooth reader and clears the
                    // scanner's service and device URLs, so a later connection starts again from
                    // scratch.
                    if (this.btGpsReader != null) {
                        this.btGpsReader.stop();
                    }
                    Settings.closeLog();
                    Settings.internalGps = true;
                    DeviceScanner.serviceUrl = "";
                    DeviceScanner.selectedDeviceUrl = "";
                    this.btGpsReader = null;
                    // The run loop no longer sees the reader, so the search item is reset here.
                    btGpsItem.setText("Search for BT-GPS...");
                    btGpsItem.setEnabled(true);
                } else if (Settings.internalGps) {
                    if ((this.gpsReader) != null) {
                        (this.gpsReader).running = false;
                        this.gpsReader = null;
                    }
                    Settings.gpsRequested = false;
                    Settings.closeLog();
                    Settings.internalGps = false;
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
        if (Settings.debugMode && Settings.showAveragedWhenPaused && JourneyTracker.sumPoint.time > 0L) {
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
            point = new GeoPoint(mapScreen.latitude, mapScreen.longitude, 0.0D);
        } else if (item.getNoneIndex() == 5) {
            point = new GeoPoint(mapScreen.previewLatitude, mapScreen.previewLongitude, 0.0D);
        } else if (item.getNoneIndex() == 7) {
            point = new GeoPoint(mapScreen.centerLatitude, mapScreen.centerLongitude, 0.0D);
        } else if ((item.getNoneIndex() == -1) && (this.selectedWaypoint != null)) {
            // The waypoint keeps its own altitude, while the map-centre points get altitude 0.
            point = new GeoPoint(this.selectedWaypoint.getLatitude(), this.selectedWaypoint.getLongitude(), this.selectedWaypoint.location.altitude);
        } else if ((item.getNoneIndex() == -2) && (mapScreen.selectedElement != null)) {
            point = new GeoPoint(mapScreen.selectedElement.getLatitude(), mapScreen.selectedElement.getLongitude(), 0.0D);
        } else if (Settings.debugMode && Settings.showAveragedWhenPaused) {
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
    private static int lookupValue(int index) {
        return Settings.colorFor(index);
    }

/*
 * Derives the screen size, fonts and row metrics a canvas uses for layout from getWidth, getHeight
 * and Settings.altitudeUnit. computeLayout picks a font pair and row height first, then derives
 * row counts and column sizes from them. Last, it hands off to mapScreen if one is set, and calls
 * setMode.
 */
// The main LCDUI Canvas that draws the application's screens.

    // Recomputes screen size, fonts and row metrics from the current size setting.
    private void computeLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        TMJ.screenSize = (short) screenWidth;

        // For example, 176x220 gives 220 wide and 176 high.
        largeScreenHeight = Math.max(screenWidth, screenHeight);
        screenHeight2 = Math.min(screenWidth, screenHeight);

        // Values other than 1 to 4 fall through to the small-font default branch.
        if (Settings.fontSize == 2) {
            fanF = largeFont;
            dataF = largeBoldFont;
            fontHeight4 = (short) (cellSizeLarge + 5);
            style = 0;
            regionW = (byte) dataF.stringWidth("8.");
        } else if (Settings.fontSize == 1) {
            fanF = mediumFont;
            dataF = mediumBoldFont;
            fontHeight4 = (short) (headerHeight + 4);
            style = 0;
            regionW = (byte) dataF.stringWidth("8.");
        } else if (Settings.fontSize == 3) {
            fanF = largeFont;
            dataF = largeBoldFont;
            fontHeight4 = (short) (cellSizeLarge + headerHeight);
            // This offset is half of midRowHeight, so 12 with the default of 24.
            style = (byte) (headerHeight / 2);
            regionW = (byte) dataF.stringWidth("8.");
        } else if (Settings.fontSize == 4) {
            // This value is measured with the previous dataF and then replaced by the fanF width
            // below, so only the second one stays.
            regionW = (byte) dataF.stringWidth("8.");
            fanF = smallFont;
            dataF = smallFont;
            fontHeight4 = cellSizeSmall;
            style = 0;
            regionW = (byte) fanF.stringWidth("8.");
        } else {
            fanF = smallFont;
            dataF = smallBoldFont;
            fontHeight4 = (short) (cellSizeSmall + 3);
            style = 0;
            regionW = (byte) dataF.stringWidth("8.");
        }
        // For example, height 220 with the default row height of 19 gives 220/19 = 11, minus 2, so
        // 9 rows.
        visibleRows = screenHeight / fontHeight4 - 2;
        itemStep = (byte) (headerHeight + 2);
        // With the defaults, saveAlt is 26, so this gives (220-24)/26 = 7, minus 2, so 5.
        listVisibleCount = (short) ((screenHeight - headerHeight) / itemStep - 2);

        // The cast truncates, so a font height of 15 gives 37 here and 52 below.
        buttonHeight = (short) (dataF.getHeight() * 2.5);
        buttonWidth = (short) (dataF.getHeight() * 3.5);

        if (mapScreen != null) {
            mapScreen.computeLayout();
        }
        // The mode is unchanged and is passed only after every metric above is set.
        setMode(mode);
    }

/*
 * Renders each frame of the journey-tracking screen on a phone canvas. The frame is built from
 * shared static state kept in Settings, TrackStore, JourneyTracker and BluetoothGpsReader, plus
 * this instance's layout fields. The base layer depends on `mode`: either a grid of data tiles
 * with a page header, or a screen drawn by mapScreen, dataScreen, helpScreen or the waypoint list.
 * Overlays are then drawn on top in a fixed order (banners, warnings, one kind of menu, lock and
 * exit notices, debug readouts, then activity markers), so whatever is drawn later covers what
 * came before. Each layer has its own try block, so a failing layer is logged with a short tag and
 * the layers after it still draw.
 */


    /**
     * Runs once per repaint and reads only shared state; the only state it changes is frame
     * counters, timers, the blink marker, recentEventText and an expired messageBox.
     */
    public final void paint(Graphics g) {
        lastRepaintTime = currentTime = System.currentTimeMillis();
        // An alert level is dropped once more than 500 ms have passed since the last event.
        if(alertType > 0 && lastRepaintTime - lastEventTime > 500L) alertType = 0;
        // The debug HUD stays on until deadlineTime passes.
        showDebugHUD = deadlineTime > lastRepaintTime;
        // Wraps at 20000 so the counter never overflows; its value drives the one-pixel progress
        // dot drawn at the end of the frame.
        paintCount = (paintCount+1)%20000;
        busy = true;

        try {
            // A full-screen message box hides the base layer entirely, so none of it is drawn
            // underneath.
            if(activeAlert == null || !activeAlert.isFullScreen()) {
                if(mode == 0) {
                    // keep the section index within the available track sections
                    Settings.unusedIntA %= TrackStore.trackSections.size();
                    // With fewer than 3 sections, page cycling is turned off and the first section
                    // is always used.
                    if(TrackStore.trackSections.size() < 3) {
                        Settings.unusedIntA = 0;
                    }

                    // True unless the compass is shown with the HUD off; tile labels are drawn
                    // only when this is true, and it also raises the font-size thresholds below.
                    boolean largeDisplay = Settings.showMapCompass && !showDebugHUD ? false : true;
                    int titleTextColour;

                    // Style 0 uses the foreground colour for header text and shaded tiles; any
                    // other style uses the background colour for header text and a flat tile fill.
                    if(Settings.colorStyle == 0) {
                        titleTextColour = foreColor;
                    }
                    else {
                        titleTextColour = backColor;
                    }

                    g.setColor(backColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Example: 2 columns and 4 rows on 176x220 give cellWidth 88 and cellHeight
                    // (220-24)/4 = 49.
                    cellWidth = screenWidth/columns;
                    cellHeight = (screenHeight-headerHeight) / columnCount;

                    // Font tiers run from largest to smallest. With cellHeight 49 and labels on,
                    // the first test fails (49 > 24+32 = 56 is false) and the second passes (49 >
                    // 16+32 = 48), giving small bold labels and large bold data. Layout 4 always
                    // uses the small plain font.
                    if(layoutStyle != 4) {
                        if(cellHeight > headerHeight*(largeDisplay?1:0)+cellSizeLarge) {
                            labelFont = smallBoldFont;
                            dataFont  = largeBoldFont;
                            tileFont  = smallBoldFont;
                        }
                        else if(cellHeight > cellSizeSmall*(largeDisplay?1:0)+cellSizeLarge) {
                            labelFont = smallBoldFont;
                            dataFont  = largeBoldFont;
                            tileFont  = smallBoldFont;
                        }
                        else if(cellHeight > cellSizeSmall*(largeDisplay?1:0)+headerHeight+4) {
                            labelFont = smallBoldFont;
                            dataFont  = mediumBoldFont;
                            tileFont  = smallBoldFont;
                        }
                        else if(cellHeight > cellSizeSmall*(largeDisplay?2:1)) {
                            labelFont = smallFont;
                            dataFont  = smallBoldFont;
                            tileFont  = smallFont;
                        }
                        else {
                            labelFont = smallFont;
                            dataFont  = smallFont;
                            tileFont  = smallFont;
                        }
                    }
                    else {
                        labelFont = smallFont;
                        dataFont  = smallFont;
                        tileFont  = smallFont;
                    }

                    g.setColor(titleTextColour);
                    // The header bar is drawn first, then a lighter block marks the current page's
                    // slot.
                    g.fillRect(0, 0, screenWidth, cellSizeSmall+2);
                    g.setColor(Settings.lightenColor(titleTextColour));
                    // The header is split evenly among page titles. Example: 4 titles on page 2
                    // put the highlight at x = 2*176/4 = 88 with width 44.
                    g.fillRect(argValues[0]*screenWidth/Settings.unusedList.length, 0, screenWidth/Settings.unusedList.length, cellSizeSmall+2);
                    g.setColor(lookupValue(0));
                    g.setFont(smallBoldFont);
                    // Page 2 shows the active waypoint name and page 3 shows route progress; every
                    // other page shows the plain title.
                    if(argValues[0] == 2 && TrackStore.activeWaypoint != null) {
                        drawScrollingText(g, "WPT: "+TrackStore.activeWaypoint.getName(), screenWidth/2, 1, screenWidth, 1, 16, true);
                    }
                    else if(argValues[0] == 3 && TrackStore.routePoints.size() > 0) {
                        if(TrackStore.activeRoutePoint == null) {
                            g.drawString(title+" ("+TrackStore.routePoints.size()+" pts)", screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                        }
                        else if(TrackStore.routeState == 0) {
                            g.drawString(title+" ("+Formatter.fieldValue(44)+" complete)", screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                        }
                        else {
                            g.drawString(title+" (pt "+(TrackStore.activeRouteIndex+1)+" of "+TrackStore.routePoints.size()+")", screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                        }
                    }
                    else {
                        g.drawString(title, screenWidth/2, 1, Graphics.HCENTER|Graphics.TOP);
                    }

                    int offset = 0;

                    // offset counts grid cells already used, not tiles, so a tile that spans
                    // several cells pushes later tiles along. Example: with 2 columns and spans
                    // {2,1,1}, tile 0 fills row 0, tile 1 starts at offset 2 (x=0, second row),
                    // and tile 2 at offset 3 (x=88).
                    for(int tile = 0; tile < cellCount; tile++) {
                        cellX = (offset % columns)*cellWidth;
                        cellY = (offset / columns)*cellHeight+headerHeight;

                        if(Settings.colorStyle != 0) {
                            g.setColor(foreColor);
                            // The tile width is the spanned cells minus a gap of 1 pixel when
                            // there are more than 2 columns and 2 otherwise; the inner fill is
                            // inset a few more pixels to leave a border.
                            g.fillRoundRect(cellX+1, cellY, cellWidth*actionParams[tile]-(columns > 2 ? 1 : 2), cellHeight-1, 8, 8);
                            g.setColor(lookupValue(0));
                            g.fillRoundRect(cellX+2, cellY+1, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5), cellHeight-4, 7, 7);
                        }
                        else {
                            g.setColor(foreColor);
                            g.fillRoundRect(cellX+1, cellY, cellWidth*actionParams[tile]-(columns > 2 ? 1 : 2), cellHeight-1, 8, 8);
                            // Style 0 stacks three progressively lighter rounded fills, each
                            // smaller than the last, to shade the tile from top to bottom.
                            textY = cellSizeSmall/2;
                            g.setColor(0x00E3E3E3);
                            g.fillRoundRect(cellX+2, cellY+1, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5), cellHeight-4, 7, 7);
                            g.setColor(0x00F3F3F3);
                            g.fillRoundRect(cellX+2, cellY+3, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5)-3, cellHeight-textY, 7, 7);
                            g.setColor(0x00FFFFFF);
                            g.fillRoundRect(cellX+2, cellY+3, cellWidth*actionParams[tile]-(columns > 2 ? 4 : 5)-4, cellHeight/12, 7, 7);
                        }

                        // Moves cellX from the tile's left edge to its horizontal centre, because
                        // every text call below is centred on cellX.
                        cellX += cellWidth*actionParams[tile]/2;

                        if(largeDisplay) {
                            g.setColor(lookupValue(1));
                            g.setFont(labelFont);
                            g.drawString(Formatter.fieldLabel(actionCodes[tile]), cellX, cellY+1, Graphics.HCENTER|Graphics.TOP);
                        }

                        g.setFont(dataFont);
                        g.setColor(titleTextColour);

                        // Layout 4 wraps the value over as many lines as fit below the label, with
                        // at least one line; any text left after the last line is not drawn.
                        if(layoutStyle == 4) {
                            int lineNumber = 0;
                            int maxLines   = Math.max((cellHeight-labelFont.getHeight())/dataFont.getHeight(), 1);
                            String cellStr  = Formatter.fieldValue(actionCodes[tile]);

                            while(lineNumber < maxLines && cellStr.length() > 0) {
                                textWidth = dataFont.stringWidth(cellStr);
                                if(textWidth > cellWidth) {
                                    // Cuts in proportion to the overflow, minus 4 characters to
                                    // make room for the ellipsis. Example: a 30-character string
                                    // 120 pixels wide in an 88-pixel cell gives 30*88/120 - 4 = 18
                                    // characters plus "...", and the rest carries over to the next
                                    // line.
                                    labelCutIndex = cellStr.length()*cellWidth/textWidth-4;
                                    g.drawString(cellStr.substring(0, labelCutIndex)+"...", cellX, cellY+labelFont.getHeight()+(dataFont.getHeight()-1)*lineNumber, Graphics.HCENTER|Graphics.TOP);
                                    cellStr = cellStr.substring(labelCutIndex);
                                    lineNumber++;
                                }
                                else {
                                    g.drawString(cellStr, cellX, cellY+labelFont.getHeight()+(dataFont.getHeight()-1)*lineNumber, Graphics.HCENTER|Graphics.TOP);
                                    // Setting lineNumber to maxLines ends the loop once the
                                    // remaining text fits on one line.
                                    lineNumber = maxLines;
                                }
                            }
                        }
                        else if(layoutStyle == 5 && columns == actionParams[tile] && cellHeight-labelFont.getHeight()-8 > dataFont.getHeight()) {
                            String cellStr = Formatter.fieldValue(actionCodes[tile]);
                            textY = cellY+((largeDisplay?1:0)*labelFont.getHeight()+cellHeight)/2-1;
                            drawSplitLabel(g, cellStr, largeBoldFont, " ", cellX, textY, cellWidth*actionParams[tile]-4, cellHeight-(largeDisplay?1:0)*labelFont.getHeight()-8, Graphics.HCENTER, Graphics.VCENTER);
                        }
                        else {
                            String cellStr = Formatter.fieldValue(actionCodes[tile]);
                            // Centres the data baseline in the part of the tile below the label.
                            // Example, with a label baseline of 12 and a data baseline of 20 at
                            // cellY 24 and cellHeight 49: textY = 24 + 6 + 24 + 10 - 1 = 63.
                            textY = cellY+(largeDisplay?1:0)*labelFont.getBaselinePosition()/2+cellHeight/2+dataFont.getBaselinePosition()/2-1;
                            drawSplitTextWidth(g, cellStr, dataFont, tileFont, " ", cellX, textY, cellWidth*actionParams[tile]-1, Graphics.HCENTER, Graphics.BASELINE);
                        }

                        // Advances by the tile's span so the next tile starts after every cell
                        // this one covers.
                        offset += actionParams[tile];
                    }
                }
                else if(mode == 3) {
                    mapScreen.paintMap(g);
                }
                else if(mode == 1) {
                    drawWaypointList(g);
                }
                else if(mode == 6) {
                    helpScreen.paintCells(g);
                }
                else if(mode != 10) {
                    if(mode == 5) {
                        if(Settings.mapSource > 0) mapScreen.paintZoomProfile(g);
                        else                            mapScreen.paintZoom(g);
                    }
                    else if(mode == 2) {
                        mapScreen.paintHelp(g);
                    }
                    else if(mode == 4) {
                        mapScreen.paintInteractive(g);
                    }
                    else if(mode == 7) {
                        mapScreen.paintTrackHistory(g);
                    }
                    else if(mode == 8) {
                        dataScreen.paint(g);
                    }
                    else if(mode == 9) {
                        g.setColor(lookupValue(0));
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        } catch (Exception e) {
            Settings.logError(e.toString(), "P1");
            e.printStackTrace();
        }

        try {
            // The profile-name banner takes priority over the speed warning while its frame
            // countdown lasts.
            if(profileTimer > 0) {
                g.setFont(smallBoldFont);

                processingBuffer = "Profile: "+Settings.profileName;
                cellX = smallBoldFont.stringWidth(processingBuffer);

                g.setColor(0xFFFF00);
                g.fillRoundRect(screenWidth/2-cellX/2-8, screenHeight/4-6, cellX+16, cellSizeSmall+12, 8, 8);
                g.setColor(0x000000);
                g.drawRoundRect(screenWidth/2-cellX/2-8, screenHeight/4-6, cellX+16, cellSizeSmall+12, 8, 8);
                g.drawString(processingBuffer, screenWidth/2, screenHeight/4, Graphics.HCENTER|Graphics.TOP);
                profileTimer--;
            }
            else if(Settings.maxTrackSpeed > 0.1 && TrackStore.currentSpeed > Settings.maxTrackSpeed*1.05 && TrackStore.smoothedSpeed > Settings.maxTrackSpeed && JourneyTracker.smoothedPoint.time-JourneyTracker.anchorPoint.time > 1000*Settings.profileStopTime) {

                processingBuffer = "Profile: "+Settings.profileName;
                processingBuffer2 = "Max Speed: "+Formatter.formatSpeed(Settings.maxTrackSpeed, true);
                processingBuffer3 = "Curr.Speed: "+Formatter.formatSpeed(TrackStore.currentSpeed, true);
                // The box is sized to the widest of the three lines; the lines are drawn at one,
                // two and three cellSizeSmall steps starting a quarter of the way down the screen.
                cellX = Math.max(smallBoldFont.stringWidth(processingBuffer), Math.max(smallFont.stringWidth(processingBuffer2), smallBoldFont.stringWidth(processingBuffer3)));

                g.setColor(0xFF4444);
                g.fillRoundRect(screenWidth/2-cellX/2-4, screenHeight/4-2, cellX+8, cellSizeSmall*3+4, 7, 7);
                g.setColor(0x000000);
                g.drawRoundRect(screenWidth/2-cellX/2-4, screenHeight/4-2, cellX+8, cellSizeSmall*3+4, 7, 7);
                g.setFont(smallBoldFont);
                g.drawString(processingBuffer, screenWidth/2, screenHeight/4, Graphics.HCENTER|Graphics.TOP);
                g.drawString(processingBuffer3, screenWidth/2, screenHeight/4+(cellSizeSmall<<1), Graphics.HCENTER|Graphics.TOP);
                g.setFont(smallFont);
                g.drawString(processingBuffer2, screenWidth/2, screenHeight/4+cellSizeSmall, Graphics.HCENTER|Graphics.TOP);
            }
        } catch (Exception e) {}

        try {
            // Event text is shown while autoRefreshTimer exceeds autoRefreshTimer2; after that it
            // is set to null so later frames skip this test.
            if(flashMessage != null && autoRefreshTimer > frameCounter2) {
                g.setFont(smallBoldFont);
                drawHighlightedText(g, flashMessage, screenWidth/2, 4, Graphics.HCENTER|Graphics.TOP, lookupValue(1), lookupValue(0));
            }
            else if(flashMessage != null) flashMessage = null;
        } catch (Exception e) {}

        try {
            // When the last GPS data time is past Settings.licenseExpiry, a bordered panel filling
            // almost the whole screen covers everything drawn so far with a fixed notice.
            if(BluetoothGpsReader.lastDataTime.getTime() > Settings.licenseExpiry) {
                g.setColor(0xFFFF00);
                g.fillRoundRect(8, 8, screenWidth-16, screenHeight-16, 12, 12);
                g.setColor(0x000000);
                g.drawRoundRect(8, 8, screenWidth-16, screenHeight-16, 12, 12);
                g.drawRoundRect(10, 10, screenWidth-20, screenHeight-20, 10, 10);
                g.setFont(smallBoldFont);
                g.drawString("PROGRAM EXPIRED!", screenWidth/2, screenHeight/2-(cellSizeSmall<<2)-4, Graphics.HCENTER|Graphics.BASELINE);
                g.setFont(smallFont);
                g.drawString("This beta version of", screenWidth/2, screenHeight/2-cellSizeSmall*3, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("TMJ-Mobile has now", screenWidth/2, screenHeight/2-(cellSizeSmall<<1), Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("expired. Please visit", screenWidth/2, screenHeight/2-cellSizeSmall, Graphics.HCENTER|Graphics.BASELINE);
                g.setFont(smallBoldFont);
                g.drawString("http://www.", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("gpslogger", screenWidth/2, screenHeight/2+cellSizeSmall, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString(".example/mobile", screenWidth/2, screenHeight/2+(cellSizeSmall<<1), Graphics.HCENTER|Graphics.BASELINE);
                g.setFont(smallFont);
                g.drawString("to download the", screenWidth/2, screenHeight/2+cellSizeSmall*3, Graphics.HCENTER|Graphics.BASELINE);
                g.drawString("latest version.", screenWidth/2, screenHeight/2+(cellSizeSmall<<2), Graphics.HCENTER|Graphics.BASELINE);
            }
        } catch (Exception e) {
            Settings.logError(e.toString(), "P2");
        }

        if(Settings.trackPaused) {
            try {
                g.setFont(smallBoldFont);
                drawHighlightedText(g, "TRACK RECORDING PAUSED!", screenWidth/2, screenHeight*5/6, Graphics.HCENTER|Graphics.BOTTOM, 0xFF0000, lookupValue(1));

                if(Settings.autoUnpause) {
                    // The second line sits just below the pause warning and shows the distance
                    // moved from the anchor fix against the un-pause distance.
                    drawHighlightedText(g, "(WAITING FOR "+Formatter.formatDistance(GeoPoint.greatCircleDistance(JourneyTracker.smoothedPoint, JourneyTracker.anchorPoint))+" > "+Formatter.formatDistance((double) Settings.profileDistance)+")", screenWidth/2, screenHeight*5/6, Graphics.HCENTER|Graphics.TOP, 0xFF0000, lookupValue(1));
                }
            } catch (Exception e) {
                Settings.logError(e.toString(), "P2.5");
            }
        }

        // Only one of these is drawn per frame, in priority order: message box, alert menu, list
        // menu, then soft buttons.
        if(activeAlert != null) {
            try {
                activeAlert.isFullScreen();
                activeAlert.paint(g, lookupValue(1), lookupValue(0));
                // A deadline of 0 never expires here; a positive deadline clears the box on the
                // first frame drawn after it.
                if(activeAlert.deadline > 0L && activeAlert.deadline < currentTime) {
                    activeAlert = null;
                }
            } catch (Exception e) {
                Settings.logError(e.toString(), "P2.6");
            }
        }
        else if(focusIndex >= 0) {
            try {
                drawMainMenu(g);
            } catch (Exception e) {
                Settings.logError(e.toString(), "PSS");
            }
        }
        else if(inEditMode) {
            try {
                drawListPage(g, currentMenu, true);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P3");
            }
        }
        else if(softButtons != null && dragAxis == 0) {
            try {
                for(textWidth=0; textWidth < softButtons.length; textWidth++) {
                    // The selected button is drawn highlighted, and the last argument is true for
                    // 900 ms after the last press.
                    if(softButtons[textWidth] != null) softButtons[textWidth].draw(g, softButtons[textWidth] == activeSlide, currentTime-lastPressTime < 900L);
                }
            } catch (Exception e) {
                Settings.logError(e.toString(), "PB");
            }
        }

        if(keypadLocked && showUnlockHint) {
            try {
                g.setFont(smallBoldFont);
                g.setColor(lookupValue(13));
                g.fillRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                g.setColor(lookupValue(1));
                g.drawRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                // The unlock hint names the Menu key on devices that have one and the star key
                // otherwise.
                if(unlockStarted) g.drawString("Press (Menu) to", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
                else           g.drawString("Press (*) to",    screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
                g.drawString("Unlock Keypad",                 screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P4");
            }
        }

        if(awaitingKeyMap) {
            try {
                g.setFont(smallBoldFont);
                g.setColor(lookupValue(13));
                g.fillRoundRect(screenWidth/8, screenHeight/2-4, screenWidth*3/4, cellSizeSmall+8, 12, 12);
                g.setColor(lookupValue(1));
                g.drawRoundRect(screenWidth/8, screenHeight/2-4, screenWidth*3/4, cellSizeSmall+8, 12, 12);
                g.drawString("Waiting for Key Press...", screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P4-2");
            }
        }

        // The exit notice is drawn after the menus and lock notices so that it is on top of them
        // while the app shuts down.
        if(!running) {
            try {
                g.setFont(smallBoldFont);
                g.setColor(0xDDEEFF);
                g.fillRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                g.setColor(lookupValue(20));
                g.drawRoundRect(screenWidth/8, screenHeight/4, screenWidth*3/4, screenHeight/2, 12, 12);
                g.drawString("Exiting TMJ-Mobile",                                   screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.BOTTOM);
                g.drawString(((TMJ) midlet).statusText,                              screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.TOP);
                g.drawString("Please wait...",                                       screenWidth/2, screenHeight/2+cellSizeSmall, Graphics.HCENTER|Graphics.TOP);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P5");
            }
        }

        // Debug rows are shown only for 7 s after the last event. They stack upward from the
        // bottom edge in cellSizeSmall steps, and the optional buffer is drawn at the top-left
        // corner.
        if(Settings.debugMode && running && currentTime-lastEventTime < 7000L) {
            try {
                g.setFont(smallBoldFont);
                if(debugText != null) drawHighlightedText(g, debugText,                                            1, 1,                      Graphics.LEFT|Graphics.TOP, lookupValue(1), lookupValue(0));
                if(Settings.vectorMapsEnabled) drawHighlightedText(g, "VMP:"+Tile.describeTiles(false), 1, screenHeight-cellSizeSmall*6, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                drawHighlightedText(g, "LPS:"+TrackStore.lastFlaggedIndex,                                            1, screenHeight-cellSizeSmall*5, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                // MSPF is the time from the start of this paint call to this point, in
                // milliseconds, which gives the frame cost so far.
                drawHighlightedText(g, "MSPF:"+(System.currentTimeMillis()-lastRepaintTime)+" WPRX:"+TrackStore.nearbyWaypoints.size(),                          1, screenHeight-(cellSizeSmall<<2), Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                drawHighlightedText(g, "MEM:"+Formatter.fieldValue(30)+","+Formatter.formatSize(freeMemoryAtStart), 1, screenHeight-cellSizeSmall*3, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
                drawHighlightedText(g, "KC:"+lastKeyCode+", SPD:"+Formatter.formatNumber(TrackStore.smoothedSpeed, 1)+"/"+Formatter.formatNumber(TrackStore.peakSpeed, 1),  1, screenHeight-(cellSizeSmall<<1), Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));

                drawHighlightedText(g, "WEB:"+TMJ.connection.getStatusLog(), 1, screenHeight-cellSizeSmall, Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));

                drawHighlightedText(g, "CACHE:"+FileStore.entryCount+"/"+Formatter.formatSize(FileStore.usedSize)+"/"+Formatter.formatSize(FileStore.sizeLimit), 1, screenHeight,                  Graphics.LEFT|Graphics.BOTTOM, lookupValue(1), lookupValue(0));
            } catch (Exception e) {
                Settings.logError(e.toString(), "P6");
            }
        }

        // Draws two opposed red triangles in a small white box on the right edge to show that the
        // view can scroll.
        if(keyCode > 0) {
            try {
                g.setColor(0xFFFFFF);
                g.fillRoundRect(screenWidth-14, screenHeight/2-8, 12, 16, 3, 3);
                g.setColor(0xFF0000);

                // down and up arrows
                g.fillTriangle(screenWidth-12, screenHeight/2-6, screenWidth-8, screenHeight/2+2, screenWidth-4, screenHeight/2-6);
                g.fillTriangle(screenWidth-12, screenHeight/2+6, screenWidth-8, screenHeight/2-2, screenWidth-4, screenHeight/2+6);
            } catch (Exception e) {
                Settings.logError(e.toString(), "P7");
            }
        }

        // toggle the activity marker whenever new GPS data has arrived
        if(lastBlinkState != TrackStore.gpsBytesRead) {
            lastBlinkState = (int) TrackStore.gpsBytesRead;
            blinkState = !blinkState;
        }
        if(blinkState) {
            g.setColor(0xFF0000);
            g.fillRect(screenWidth-4, screenHeight-4, 4, 4);
        }

        // A one-pixel dot moves along the bottom row by one pixel per frame, in whatever colour
        // was set last, so each repaint can be seen on screen.
        g.fillRect(paintCount%screenWidth, screenHeight-1, 1, 1);

        // This line is reached only if the blink and dot steps above throw nothing, because they
        // are outside any try block.
        busy = false;
    }

/*
 * Paints menu screens on a MIDP canvas: a three-by-three grid of numbered tiles, and scrollable
 * lists of setting items with optional title bar, search text and wrapped text lines. The list
 * layout comes from the static screen size and font-height fields rather than from measured fonts,
 * so changing those statics moves every box and row. drawListPage paints the parent list behind
 * the current one before painting the current list itself. It also works through instance fields
 * (boxY, bStart, align2, scratch, highlighted and others) that are overwritten for each row, so
 * their values only hold within one row of one pass.
 */
    
    // Three-by-three grid of numbered tiles for the main screens
    private void drawMainMenu(Graphics g)
    {
        // With the default statics sz is 7 * 240 / 8 = 210 and each cell is 70; pos2 is (220 -
        // 210) / 2 = 5 and pos is (176 - 210) / 2 = -17, so with these values the grid is wider
        // than the default width.
        int sz = 7 * JourneyCanvas.screenHeight2 / 8;
        int cell = sz / 3;
        int pos = (JourneyCanvas.screenWidth - sz) / 2;
        int pos2 = (JourneyCanvas.screenHeight - sz) / 2;
        String[] labels = {"INFO", "WPTS", "ROUTE", "PLAN", "NAV", "MAP", "GAUGE", "VIS", "GRAPH"};
        int[] colors = {0xeeeeee, 0x88ff88, 0xffaa88, 0xff88ff, 0xffff00, 0xaaccff, 0x4444aa, 0xaa0044, 0x44aa44};
        
        for (int i = 0; i < 9; ++i) {
            // Tile i sits at column i % 3 and row i / 3, e.g. tile 5 is column 2, row 1.
            int x = pos + (i % 3) * cell;
            int y = pos2 + (i / 3) * cell;

            g.setColor(JourneyCanvas.lookupValue(13));
            // A shadow is drawn at offset sz / 40 (5 px for sz 210) and the coloured face at
            // offset sz / 80 (2 px), so the shadow shows at the lower right.
            g.fillRoundRect(x + sz / 40, y + sz / 40, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
            g.setColor(colors[i]);
            g.fillRoundRect(x + sz / 80, y + sz / 80, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
            
            if (i == focusIndex) {
                g.setColor(JourneyCanvas.lookupValue(1));
                g.drawRoundRect(x + sz / 80, y + sz / 80, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
                g.setColor(JourneyCanvas.lookupValue(2));
                // The inner panel is inset twice the shadow offset (10 px) and is 4 * 5 + 1 = 21
                // px smaller than the cell, i.e. 49 px for a 70 px cell.
                g.fillRoundRect(x + (sz / 40 << 1), y + (sz / 40 << 1), cell - (sz / 40 << 2) - 1, cell - (sz / 40 << 2) - 1, sz / 40 << 1, sz / 40 << 1);
                g.setColor(JourneyCanvas.lookupValue(21));
            } else {
                g.setColor(JourneyCanvas.lookupValue(1));
                g.drawRoundRect(x + sz / 80, y + sz / 80, cell - sz / 40, cell - sz / 40, sz / 40, sz / 40);
                g.setColor(JourneyCanvas.lookupValue(0));
                g.fillRoundRect(x + (sz / 40 << 1), y + (sz / 40 << 1), cell - (sz / 40 << 2) - 1, cell - (sz / 40 << 2) - 1, sz / 40 << 1, sz / 40 << 1);
                g.setColor(JourneyCanvas.lookupValue(1));
            }

            g.setFont(largeBoldFont);
            // The tile number's baseline is the cell centre, and the label below is drawn from the
            // top just under it, so the two stack about the centre line.
            g.drawString("" + (i + 1), x + cell / 2, y + cell / 2, Graphics.BASELINE | Graphics.HCENTER);
            g.setFont(smallBoldFont);
            g.drawString(labels[i], x + cell / 2, y + cell / 2 + sz / 80, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Draws a menu list; a submenu is drawn over its parent list
    private void drawListPage(final Graphics g, final MenuList menu, final boolean flag) {
        // Nothing is drawn unless list mode is on and a menu is given; flag marks the list that
        // has focus, which gets the highlight and a 4 px shift.
        if (!inEditMode || menu == null)
            return;
        
        int length;

        // Only the direct parent is painted, unfocused: the recursive call passes the parent,
        // which is not currentMenu, so the recursion stops after one level.
        if (menu.getParent() != null && menu == currentMenu)
            drawListPage(g, menu.getParent(), false);
        
        length = menu.size();
        // Runs before getScrollTop is read so that the visible window already contains the
        // selection.
        menu.keepSelectionVisible(visibleRows);
        
        int start;
        int first;
        int last;
        // When items overflow, the window starts at the scroll top and shows numberOfRows rows, so
        // every index up to scrollTop + numberOfRows - 1 must be a valid item.
        if (length > visibleRows) {
            start = 2 * fontHeight4;
            first = menu.getScrollTop();
            last = first + visibleRows;
        } else {
            // Short lists are centred vertically, shifted down half a row to leave space for the
            // title bar; with 3 items this is (220 - 96 + 32) / 2 = 78.
            start = (JourneyCanvas.screenHeight - length * fontHeight4 + fontHeight4) / 2;
            first = 0;
            last = length;
        }
        
        int dx = 0;
        
        // The focused list is drawn 4 px to the right of its parent, so the parent frame stays
        // visible beside it.
        if (flag) 
            dx = 4;
        
        if (flag)
            g.setColor(JourneyCanvas.lookupValue(1));
        else 
            g.setColor(JourneyCanvas.lookupValue(14));

        if (!menu.getTitle().equals("")) {
            // The title bar is a rounded box two rows tall that starts one row above the list; the
            // frame drawn next covers its lower half.
            g.fillRoundRect(4 + dx, start - 6 - fontHeight4, JourneyCanvas.screenWidth - 12, fontHeight4 * 2, fontHeight4, fontHeight4);
        }

        // The outer frame is width - 12 wide (164 px by default) and 12 px taller than the visible
        // rows; the inner fill is inset 2 px on every side.
        g.fillRect(4 + dx, start - 6, JourneyCanvas.screenWidth - 12, (last - first) * fontHeight4 + 12);
        
        if (flag) 
            g.setColor(JourneyCanvas.lookupValue(0));
        else 
            g.setColor(JourneyCanvas.lookupValue(13));
            
        g.fillRect(6 + dx, start - 4, JourneyCanvas.screenWidth - 16, (last - first) * fontHeight4 + 8);
        
        if (!menu.getTitle().equals("")) {
            g.setFont(dataF);
            g.setColor(JourneyCanvas.lookupValue(13));
            // The anchor arguments 1 and 16 equal Graphics.HCENTER and Graphics.TOP, matching the
            // centred x passed here; item rows pass 4, which equals Graphics.LEFT.
            drawScrollingText(g, menu.getTitle(), JourneyCanvas.screenWidth / 2 + dx - 2, start - 3 - fontHeight4 + style, JourneyCanvas.screenWidth - 16, 1, 16, true);
        }
        
        if (menu.isBuilt()) {
            // Lists that are built show the typed search text at the left of the title bar, or the
            // placeholder "abc" in another colour when nothing has been typed.
            if (menu.getSearchText().length() > 0) {
                g.setFont(dataF);
                g.setColor(JourneyCanvas.lookupValue(11));
                g.drawString(menu.getSearchText(), 8 + dx, start - 6 - fontHeight4, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setFont(fanF);
                g.setColor(JourneyCanvas.lookupValue(0));
                g.drawString("abc", 8 + dx, start - 6 - fontHeight4, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (menu.hasWrappedLines()) {
            final String[] array = menu.getWrappedLines();
            // The text and background colours of wrapped lines swap with the colour scheme.
            if (Settings.colorScheme == 0) {
                selectedColor = JourneyCanvas.lookupValue(1);
                color = 0xffffcc;
            } else {
                selectedColor = 0xffffcc;
                color = JourneyCanvas.lookupValue(0);
            }
            // Precedence gives (fontHeight4 - (n * fontHeight % fontHeight4)) / 2: an odd line
            // count n gives (32 - 16) / 2 = 8, an even count gives 32 / 2 = 16.
            align = (fontHeight4 - array.length * cellSizeSmall % fontHeight4) / 2;
            g.setFont(smallFont);
            for (int i = 0; i < array.length; ++i) {
                // Wrapped lines are 16 px tall but scroll by whole 32 px rows, so a scroll top of
                // 1 hides the first two lines.
                final int ty = i * cellSizeSmall - first * fontHeight4;
                final int bty = (i + 1) * cellSizeSmall;
                // A line is drawn only when it starts at or below the list top and its bottom edge
                // is less than last * fontHeight4.
                if (ty >= 0) {
                    if (bty < last * fontHeight4) {
                        g.setColor(color);
                        g.fillRect(8 + dx, start + ty + align, JourneyCanvas.screenWidth - 20, cellSizeSmall);
                        g.setColor(selectedColor);
                        // Empty lines still get their background bar but no text, since the check
                        // comes after the fill.
                        if (array[i].length() < 1) {
                            continue;
                        }
                        // A leading '>' marks a line shown in bold; the marker itself is removed
                        // before drawing.
                        if (array[i].charAt(0) == '>') {
                            g.setFont(smallBoldFont);
                            g.drawString(array[i].substring(1), 10 + dx + cellSizeSmall / 2, start + ty + align, Graphics.LEFT | Graphics.TOP);
                            g.setFont(smallFont);
                        }
                        else {
                            g.drawString(array[i], 10 + dx + cellSizeSmall / 2, start + ty + align, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }
        
        // Size of the check box, radio button and arrow markers on the right
        align2 = Math.min(3 * headerHeight / 4, (fontHeight4 - (style << 1) << 1) / 3);
        
        for (int l = first; l < last; ++l) {
                final int dl = l - first;
                final SettingItem item = menu.itemAt(l);
                // boxY is the row's top edge plus style, while bStart is the row's vertical
                // centre, used to centre icons and markers.
                boxY = start + dl * fontHeight4 + style;
                bStart = start + dl * fontHeight4 + fontHeight4 / 2;

                // Items with this id get no drawing at all, but their row slot is still kept
                // empty.
                if (item.getItemId() != 346) {

                    // Locked items get a line above the row, doubled when style is non-zero.
                    if (item.isLocked()) {
                        g.setColor(JourneyCanvas.lookupValue(1));
                        g.drawLine(6 + dx, boxY - 1 - style, JourneyCanvas.screenWidth - 11 + dx, boxY - 1 - style);
                        if (style > 0) {
                            g.drawLine(6 + dx, boxY - 2 - style, JourneyCanvas.screenWidth - 11 + dx, boxY - 2 - style);
                        }
                    } else if (style > 0 && !menu.topLevel) {
                        g.setColor(JourneyCanvas.lookupValue(13));
                            g.drawLine(6 + dx, boxY - 1 - style, JourneyCanvas.screenWidth - 11 + dx, boxY - 1 - style);
                    }

                    highlighted = false;
                    if (item.isEnabled()) {
                        // The highlight is drawn only in the focused list; the parent drawn behind
                        // shows no highlight bar.
                        if (l == menu.getSelectedIndex() && flag) {
                            g.setColor(JourneyCanvas.lookupValue(2));
                            if (menu.topLevel) {
                                g.fillRoundRect(8 + dx, boxY - style + 1, JourneyCanvas.screenWidth - 20, fontHeight4 - 3, fontHeight4 - 3, fontHeight4 - 3);
                            }
                            else {
                                g.fillRect(6 + dx, boxY - style, JourneyCanvas.screenWidth - 16, fontHeight4 - 1);
                            }
                            g.setColor(JourneyCanvas.lookupValue(0));
                            // highlighted goes to drawScrollingText so the selected row's text can
                            // be treated differently.
                            highlighted = true;
                        }
                        else if (menu.topLevel) {
                            g.setColor(JourneyCanvas.lookupValue(13));
                            g.fillRoundRect(8 + dx, boxY - style + 1, JourneyCanvas.screenWidth - 20, fontHeight4 - 3, fontHeight4 - 3, fontHeight4 - 3);
                            g.setColor(JourneyCanvas.lookupValue(2));
                            g.drawRoundRect(8 + dx, boxY - style + 1, JourneyCanvas.screenWidth - 20, fontHeight4 - 3, fontHeight4 - 3, fontHeight4 - 3);
                            g.setColor(JourneyCanvas.lookupValue(1));
                        }
                        else {
                            g.setColor(JourneyCanvas.lookupValue(1));
                        }
                    }
                    else {
                        if (l == menu.getSelectedIndex() && flag) {
                            g.setColor(JourneyCanvas.lookupValue(13));
                            g.fillRect(6 + dx, boxY - style, JourneyCanvas.screenWidth - 16, fontHeight4);
                            highlighted = true;
                        }
                        // Disabled items use a fixed colour for text and markers regardless of
                        // selection.
                        g.setColor(8421504);
                    }
                    g.setFont(dataF);
                    if (item.isActive() && item.getStartValue() == 1) {
                        // The icon index picks column index % 8 and row index / 8 of the sheet,
                        // e.g. index 10 with size 16 reads (32, 16), cropped to 15 x 15; the index
                        // is only used when it is between 0 and 132 and size is positive.
                        if (item.getNoneIndex() >= 0 && item.getNoneIndex() < 133 && selectedIconSize > 0) {
                            drawImageRegion(g, largeWaypointIcons, (item.getNoneIndex() % 8) * selectedIconSize, (item.getNoneIndex() / 8) * selectedIconSize, 15 * selectedIconSize / 16, 15 * selectedIconSize / 16, 7 + dx, bStart, 0x6);
                        }
                        drawScrollingText(g, item.toString(), 8 + dx + selectedIconSize, boxY + 1, JourneyCanvas.screenWidth - selectedIconSize - 16 - align2, 4, 16, highlighted);
                    }
                    else if (item.isActive() && item.getStartValue() == 12) {
                        MapElement waypoint = (MapElement) menuItems.elementAt(item.getNoneIndex());
                        // Append bearing and distance from the current position once
                        if (menu.isUnlocked() && !item.getTitle().endsWith(")")) {
                            // 0.0F means not yet cached, so a bearing of exactly zero is computed
                            // again on each pass; the distance is always computed fresh when the
                            // suffix is added.
                            if (item.cachedBearing == 0.0F) {
                                item.cachedBearing = (float) GeoPoint.initialBearing(JourneyTracker.smoothedPoint, waypoint.originX, waypoint.originY);
                            }
                            distance = GeoPoint.distanceToPoint(JourneyTracker.smoothedPoint, waypoint.originX, waypoint.originY);
                            item.setText(new StringBuffer().append(item.toString()).append("  (").append(Formatter.formatBearing(item.cachedBearing, true))
                                    .append(" ").append(Formatter.formatDistance(distance)).append(")").toString());
                        }
                        if (waypoint.type == 9 && selectedIconSize > 0) {
                            drawImageRegion(g, largeWaypointIcons, waypoint.index % 8 * selectedIconSize, waypoint.index / 8 * selectedIconSize, 15 * selectedIconSize / 16, 15 * selectedIconSize / 16, 7 + dx, bStart, 0x6);
                            drawScrollingText(g, item.toString(), 8 + dx + selectedIconSize, boxY + 1, JourneyCanvas.screenWidth - selectedIconSize - 20, 4, 16, highlighted);
                        }
                        else if (waypoint.isLine()) {
                            // Each marker branch saves the current colour in scratch and puts it
                            // back, so the item text keeps the row colour chosen above.
                            scratch = g.getColor();
                            g.setColor(waypoint.color);
                            g.fillRoundRect(7 + dx, bStart - selectedIconSize / 2 - 2, selectedIconSize - 4, selectedIconSize - 4, selectedIconSize / 4, selectedIconSize / 4);
                            g.setColor(0);
                            g.drawRoundRect(7 + dx, bStart - selectedIconSize / 2 - 2, selectedIconSize - 4, selectedIconSize - 4, selectedIconSize / 4, selectedIconSize / 4);
                            g.setColor(scratch);
                            drawScrollingText(g, item.toString(), 8 + dx + selectedIconSize, boxY + 1, JourneyCanvas.screenWidth - selectedIconSize - 20, 4, 16, highlighted);
                        }
                        else if (waypoint.type == 7) {
                            // This type always uses the sheet cell at column 4, row 1 (x = size <<
                            // 2, y = size).
                            drawImageRegion(g, largeWaypointIcons, selectedIconSize << 2, selectedIconSize, 15 * selectedIconSize / 16, 15 * selectedIconSize / 16, 7 + dx, bStart, 0x6);
                            drawScrollingText(g, item.toString(), 8 + dx + selectedIconSize, boxY + 1, JourneyCanvas.screenWidth - selectedIconSize - 20, 4, 16, highlighted);
                        }
                        else if (waypoint.type == 0) {
                            scratch = g.getColor();
                            g.setColor(waypoint.color);
                            g.fillArc(7 + dx, bStart - selectedIconSize / 2 - 2, selectedIconSize - 4, selectedIconSize - 4, 0, 360);
                            g.setColor(0);
                            g.drawArc(7 + dx, bStart - selectedIconSize / 2 - 2, selectedIconSize - 4, selectedIconSize - 4, 0, 360);
                            g.setColor(scratch);
                            drawScrollingText(g, item.toString(), 8 + dx + selectedIconSize, boxY + 1, JourneyCanvas.screenWidth - selectedIconSize - 20, 4, 16, highlighted);
                        }
                        else {
                            scratch = g.getColor();
                            g.setColor(waypoint.color);
                            g.fillRect(7 + dx, bStart - selectedIconSize / 2, selectedIconSize - 1, selectedIconSize - 1);
                            g.setColor(0);
                            g.drawRect(7 + dx, bStart - selectedIconSize / 2, selectedIconSize - 1, selectedIconSize - 1);
                            g.setColor(scratch);
                            // The square marker's text starts 3 px further right than in the other
                            // marker branches.
                            drawScrollingText(g, item.toString(), dx + selectedIconSize + 11, boxY + 1, JourneyCanvas.screenWidth - selectedIconSize - 20, 4, 16, highlighted);
                        }
                    }
                    else {
                        // Rows 1 to 9 are numbered, and a tenth row is numbered 0 only when the
                        // menu is enabled: (1 + 9) % 10 gives "0.".
                        if (menu.isLoading() && (l < 9 || (l < 10 && menu.isEnabled()))) {
                            g.drawString(String.valueOf((1 + l) % 10) + ".", 8 + dx + regionW, boxY + 1, Graphics.RIGHT | Graphics.TOP);
                        }
                            if (item.isNumeric() || item.isRanged()) {
                                g.setFont(fanF);
                            }
                        if (menu.isLoading()) {
                            // scratch is reused here as the text indent: charWidth when numbers
                            // are shown, 0 otherwise.
                            scratch = regionW;
                        }
                        else {
                            scratch = 0;
                        }
                            if (item.isChoice()) {
                                // The value is drawn right-aligned just left of the marker area,
                                // and the label's width shrinks by its width, e.g. with align2 18,
                                // no indent and a 40 px value the label gets 176 - 18 - 30 - 40 =
                                // 88 px.
                                valueWidth = dataF.stringWidth(item.getLabel());
                                g.drawString(item.getLabel(), dx + JourneyCanvas.screenWidth - align2 - 14, boxY + 1, Graphics.RIGHT | Graphics.TOP);
                                g.setFont(fanF);
                                drawScrollingText(g, item.getText() + ":", dx + scratch + 10, boxY + 1, JourneyCanvas.screenWidth - align2 - scratch - 30 - valueWidth, 4, 16, highlighted);
                            }
                            else if (item.isComposite()) {
                                // Same layout as a choice, with 4 px more gap and the item title
                                // used as the label.
                                valueWidth = dataF.stringWidth(item.getDisplayValue()) + 4;
                                g.drawString(item.getDisplayValue(), dx - 14 + JourneyCanvas.screenWidth - align2, boxY + 1, Graphics.RIGHT | Graphics.TOP);
                                g.setFont(fanF);
                                drawScrollingText(g, item.getTitle() + ":", dx + scratch + 10, boxY + 1, JourneyCanvas.screenWidth - align2 - scratch - 30 - valueWidth, 4, 16, highlighted);
                            }
                            else if (!item.hasFlags() && !item.isNumeric() && !item.isRanged()) {
                                // Top-level rows centre their text at mid-width (anchor 1) instead
                                // of starting at the left.
                                if (menu.topLevel) {
                                    drawScrollingText(g, item.toString(), dx + JourneyCanvas.screenWidth / 2, boxY + 1, JourneyCanvas.screenWidth - scratch - 20 - dx, 1, 16, highlighted);
                                }
                                else {
                                    drawScrollingText(g, item.toString(), dx + scratch + 10, boxY + 1, JourneyCanvas.screenWidth - scratch - 20 - dx, 4, 16, highlighted);
                                }
                            }
                            else {
                                // Numeric, ranged and flagged items keep room for the marker of
                                // width align2 on the right.
                                drawScrollingText(g, item.toString(), dx + scratch + 10, boxY + 1, JourneyCanvas.screenWidth - align2 - scratch - 12, 4, 16, highlighted);
                            }
                    }
                    if (item.hasFlags()) {
                        // Flagged items get a right-pointing arrow align2 wide ending 12 px from
                        // the right edge.
                        g.fillTriangle(dx + JourneyCanvas.screenWidth - align2 - 12, bStart - align2 / 2, dx + JourneyCanvas.screenWidth - align2 - 12, bStart + align2 / 2, dx + JourneyCanvas.screenWidth - 12, bStart);
                    }
                    if (item.isNumeric()) {
                        g.setColor(JourneyCanvas.lookupValue(0));
                        g.fillRect(JourneyCanvas.screenWidth - align2 - 14 + dx, bStart - align2 / 2, align2, align2);
                        g.setColor(item.isEnabled() ? JourneyCanvas.lookupValue(1) : 8421504);
                        g.drawRect(JourneyCanvas.screenWidth - align2 - 14 + dx, bStart - align2 / 2, align2, align2);
                        // When isWrap is true, a three-pixel-thick cross is drawn inside the
                        // numeric box: three parallel lines for each diagonal.
                        if (item.isWrap()) {
                            g.drawLine(dx + JourneyCanvas.screenWidth - align2 - 12, bStart - align2 / 2 + 2, dx + JourneyCanvas.screenWidth - 16, bStart + align2 / 2 - 2);
                            g.drawLine(dx + JourneyCanvas.screenWidth - align2 - 11, bStart - align2 / 2 + 2, dx + JourneyCanvas.screenWidth - 16, bStart + align2 / 2 - 3);
                            g.drawLine(dx + JourneyCanvas.screenWidth - align2 - 12, bStart - align2 / 2 + 3, dx + JourneyCanvas.screenWidth - 17, bStart + align2 / 2 - 2);
                            g.drawLine(dx + JourneyCanvas.screenWidth - align2 - 12, bStart + align2 / 2 - 2, dx + JourneyCanvas.screenWidth - 16, bStart - align2 / 2 + 2);
                            g.drawLine(dx + JourneyCanvas.screenWidth - align2 - 11, bStart + align2 / 2 - 2, dx + JourneyCanvas.screenWidth - 16, bStart - align2 / 2 + 3);
                            g.drawLine(dx + JourneyCanvas.screenWidth - align2 - 12, bStart + align2 / 2 - 3, dx + JourneyCanvas.screenWidth - 17, bStart - align2 / 2 + 2);
                        }
                    }
                    else if (item.isRanged()) {
                        g.setColor(JourneyCanvas.lookupValue(0));
                        g.fillArc(JourneyCanvas.screenWidth - align2 - 14 + dx, bStart - align2 / 2, align2, align2, 0, 360);
                        g.setColor(JourneyCanvas.lookupValue(1));
                        g.drawArc(JourneyCanvas.screenWidth - align2 - 14 + dx, bStart - align2 / 2, align2, align2, 0, 360);
                        // When isWrap is true, a ranged item's circle gets a filled inner dot
                        // inset 2 px.
                        if (item.isWrap()) {
                            g.drawArc(JourneyCanvas.screenWidth - align2 - 12 + dx, bStart - align2 / 2 + 2, align2 - 4, align2 - 4, 0, 360);
                            g.fillArc(JourneyCanvas.screenWidth - align2 - 12 + dx, bStart - align2 / 2 + 2, align2 - 4, align2 - 4, 0, 360);
                        }
                    }
                    else if (item.isChoice() || item.isComposite()) {
                        // Choice and composite markers are coloured by selection alone, in the
                        // focused list and in the parent drawn behind it.
                        g.setColor((l == menu.getSelectedIndex()) ? JourneyCanvas.lookupValue(13) : JourneyCanvas.lookupValue(14));
                        // Multiline items get a left-pointing triangle before the right arrow, the
                        // others a 2 px bar, so the marker reads as a pair.
                        if (item.isMultiline()) {
                            g.fillTriangle(dx + JourneyCanvas.screenWidth - align2 / 2 - 14, bStart + align2 / 2, dx + JourneyCanvas.screenWidth - align2 / 2 - 14, bStart - align2 / 2, dx + JourneyCanvas.screenWidth - align2 - 14, bStart);
                        }
                        else {
                            g.fillRect(dx + JourneyCanvas.screenWidth - align2 / 2 - 16, bStart - align2 / 2, 2, align2);
                        }
                        g.fillTriangle(dx + JourneyCanvas.screenWidth - align2 / 2 - 12, bStart - align2 / 2, dx + JourneyCanvas.screenWidth - align2 / 2 - 12, bStart + align2 / 2, dx + JourneyCanvas.screenWidth - 12, bStart);
                    }
                }
            }

        // An up arrow 16 px wide and 5 px tall at the list top shows that rows are hidden above.
        if (first > 0) {
            g.setColor(JourneyCanvas.lookupValue(1));
            g.fillTriangle(JourneyCanvas.screenWidth / 2, start - 3, JourneyCanvas.screenWidth / 2 - cellSizeSmall / 2, start + cellSizeSmall / 3 - 2, JourneyCanvas.screenWidth / 2 + cellSizeSmall / 2, start + cellSizeSmall / 3 - 2);
        }
        // The down arrow sits at the bottom of the full numberOfRows window; this branch is only
        // reached when the list overflows and that window is full.
        if (last < length) {
            g.setColor(JourneyCanvas.lookupValue(1));
            g.fillTriangle(JourneyCanvas.screenWidth / 2, visibleRows * fontHeight4 + start + 2, JourneyCanvas.screenWidth / 2 - cellSizeSmall / 2, visibleRows * fontHeight4 + start - cellSizeSmall / 3 + 1, JourneyCanvas.screenWidth / 2 + cellSizeSmall / 2, visibleRows * fontHeight4 + start - cellSizeSmall / 3 + 1);
        }
    }
    

/*
 * Draws a waypoint list screen on a MIDP Canvas. A strip of tabs runs across the top, and below it
 * a window of rows from AppState.filteredWaypoints. The row at listIndex is expanded to show
 * status text, an icon and a direction arrow, and a scroll bar is drawn when the list overflows.
 * Static helpers clip text and animate it when it is too wide, draw a string split at a separator
 * in two fonts, and tile a background image behind highlighted text. Animation comes from the
 * static currentTime, frameCounter2 and actionStartTime, so moving text only changes when those
 * values change between paints. Many int and double fields are scratch values that one drawing
 * step writes and the next step reads.
 */
/**
 * Layout is computed from the static screenWidth and screenHeight. These start at 176 by 220 and
 * are read by every fill, clip and centering calculation below.
 */

    /**
     * Paints the whole screen in this order: background, tab header, rows until the screen bottom
     * is passed, then either the scroll bar or the empty-list message. It reads AppState and
     * Settings directly and keeps listIndex and listScrollTop between paints.
     */
    private void drawWaypointList(final Graphics graphics) {
        graphics.setColor(lookupValue(0));
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(lookupValue(1));
        // This must be zeroed before the row loop, or every row would be shifted down by last
        // paint's expansion.
        listPageSize = 0;
        cellX = 2;
        distanceColumnWidth = smallBoldFont.stringWidth("1999km") + cellX;
        // Clamps the selection to the last waypoint. An empty list leaves listIndex at 0, and the
        // loop then draws only filler stripes.
        if (listIndex >= TrackStore.filteredWaypoints.size() ){
            listIndex = Math.max(0, TrackStore.filteredWaypoints.size()-1);
        }
        // Re-centres the window only when the selection has left it. For example, with 30
        // waypoints, listIndex 25 and 10 visible rows, the top becomes max(0, min(20, 20)) = 20.
        // With 5 waypoints the top is always clamped to 0. Row shading is then seeded from the
        // parity of listScrollTop.
        if (listIndex < listScrollTop || listIndex >= listScrollTop + listVisibleCount) {
            listScrollTop = Math.max(0, Math.min(listIndex - listVisibleCount / 2, TrackStore.filteredWaypoints.size() - listVisibleCount));
        }
        // rows alternate between two background shades
        boolean shadeRow = listScrollTop % 2 == 0;

        // Collapsed tab width is the width of "2. " on screens wider than 120 pixels, otherwise a
        // fixed 9 pixels.
        if (screenWidth > 120) {
            tabWidth = smallFont.stringWidth("2. ");
        } else {
            tabWidth = 9;
        }
        if (TrackStore.defaultWaypointCount > 0) {
            this.cutIndex = 0;
        } else {
            this.cutIndex = 1;
        }
        // one extra tab when there are search results
        if (TrackStore.searchResults.size() > 0) {
            frameCounter3 = 10;
        } else {
            frameCounter3 = 9;
        }
        // With tabs 0 to 8 shown, frameCount is 9. Without tab 0 and with search results (tabs 1
        // to 9) it is also 9.
        frameCount = frameCounter3 - this.cutIndex;

        graphics.setFont(smallFont);

        graphics.setColor(lookupValue(13));
        graphics.fillRect(0, 2, screenWidth, headerHeight - 3);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 4);
        graphics.drawLine(0, headerHeight - 1, screenWidth, headerHeight - 1);
        graphics.setColor(lookupValue(1));
        int tab = this.cutIndex;
        // Tabs up to the active one are packed from the left edge and later tabs from the right
        // edge. For example, width 176, tab width 12, 9 tabs and active tab 3 give tab 3 at x 36
        // with width 176 - 8 * 12 = 80, and tab 4 at 176 - 5 * 12 = 116, exactly where the active
        // tab ends.
        while (tab < frameCounter3) {
            if (tab <= activeListIndex) {
                dragStartX2 = (tab - this.cutIndex) * tabWidth;
            } else {
                dragStartX2 = screenWidth - (frameCounter3 - tab) * tabWidth;
            }
            if (tab == activeListIndex) {
                // Tabs 0 and 9 take the channel-swapped form of lookupValue(9). The row loop uses
                // the same transforms, so the list colors match the active tab.
                if (tab == 0) {
                    graphics.setColor(swapRedBlue(lookupValue(9)));
                } else if (tab == 9) {
                    graphics.setColor(swapGreenBlue(lookupValue(9)));
                } else {
                    graphics.setColor(lookupValue(10));
                }
                // The same expression screenWidth - (frameCount - 1) * selectedIndex gives the
                // active tab's width here, its right corner triangle, and its centred label.
                graphics.fillRect(dragStartX2 + 1, 0, screenWidth - (frameCount - 1) * tabWidth - 1, headerHeight);
                graphics.setColor(0);
                graphics.drawLine(dragStartX2, 2, dragStartX2, headerHeight - 2);
                graphics.fillTriangle(dragStartX2, 0, dragStartX2, 4, dragStartX2 + 4, 0);
                graphics.fillTriangle(dragStartX2 + (screenWidth - (frameCount - 1) * tabWidth), 0, dragStartX2 + (screenWidth - (frameCount - 1) * tabWidth), 3, dragStartX2 + (screenWidth - (frameCount - 1) * tabWidth) - 3, 0);
                graphics.setFont(smallBoldFont);
                graphics.setColor(lookupValue(1));

                // Indices below 9 show Settings.groupNames with AppState.categoryCounts, and index
                // 9 shows the search result count. x is the centre of the active tab.
                drawScrollingText( graphics, (tab < 9) ? (Settings.groupNames[tab] + " [" + TrackStore.categoryCounts[tab] + "]") : ("Search Results [" + TrackStore.searchResults.size() + "]"), dragStartX2 + (screenWidth - (frameCount - 1) * tabWidth)/2, headerHeight -1, screenWidth - (frameCount - 1) * tabWidth - 4, Graphics.HCENTER, Graphics.BOTTOM, true );

                graphics.setFont(smallFont);
            } else {
                graphics.setColor(0);
                graphics.drawLine(dragStartX2, 2, dragStartX2, headerHeight - 2);
                graphics.setColor(lookupValue(1));

                // Collapsed tabs show only a short marker: "L" for 0, "R" for 9, or the index
                // itself.
                graphics.drawString((tab == 0 ? "L" : (tab == 9) ? "R" : String.valueOf(tab)), dragStartX2 + tabWidth / 2, headerHeight, Graphics.BOTTOM | Graphics.HCENTER );
            }
            ++tab;

        }
        cellY = 0;
        int row = 0;
        // The loop tests the previous row's top, so it keeps drawing until a row starts at or past
        // the screen bottom. Rows beyond the list become filler stripes.
        while ( cellY < screenHeight) {
            // Example with itemStep 20 and headerHeight 24: row 0 starts at 24. If row 1 is
            // selected it starts at 44 and is 60 tall. Row 2 then starts at 24 + 40 + 40 = 104,
            // just below it.
            cellY = headerHeight + itemStep * row + listPageSize;
            // A real waypoint is drawn only if the row is inside the visible count and its index
            // lies inside the filtered list.
            if (row < listVisibleCount && row + listScrollTop < TrackStore.filteredWaypoints.size()) {
                // initCoords is called before any of the waypoint's fields are read below.
                final Waypoint2 waypoint;
                (waypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(row + listScrollTop)).initCoords();
                // Unflagged waypoints use lookupValue(1). Flagged ones use lookupValue(14) when
                // older than 86400000 ms (24 hours), lookupValue(1) when older than 300000 ms (5
                // minutes), and a fixed literal color when more recent.
                if (!waypoint.flagged) {
                    itemColor = lookupValue(1);
                } else if (waypoint.location.time < currentTime - 86400000L) {
                    itemColor = lookupValue(14);
                } else if (waypoint.location.time < currentTime - 300000L) {
                    itemColor = lookupValue(1);
                } else {
                    itemColor = 8912896;
                }
                if (row + listScrollTop == listIndex) {
                    // Setting this here both triples the selected row's height and shifts every
                    // later row down by two steps.
                    listPageSize = itemStep << 1;
                    if (TrackStore.activeWaypoint == waypoint) {
                        graphics.setColor(lookupValue(8));
                    } else {
                        graphics.setColor(lookupValue(11));
                    }

                    // The fill leaves a one-pixel gap at top and bottom, giving 58 pixels with
                    // itemStep 20. The outline starts at x = -1 so its left edge is off-screen.
                    graphics.fillRect( 0,
                                        cellY+1,
                                        screenWidth,
                                        itemStep + listPageSize -2);

                    graphics.setColor(lookupValue(1));
                    graphics.drawRect( -1,
                                        cellY+1,
                                        screenWidth,
                                        itemStep + listPageSize -2);

                    graphics.setFont(smallFont);
                    // alternate every 4 seconds between the link and the coordinates
                    switch ((int)((currentTime / 4000L) % 2L)) {
                        // Case 0 falls through to default when the link is null or empty, so the
                        // coordinates are shown instead of a blank line.
                        case 0: {
                            if (waypoint.link != null && waypoint.link.length() > 0) {
                                this.statusText = waypoint.link;
                                break;
                            }
                        }
                        default: {
                            // Altitude is appended only when it is not exactly 0.0f.
                            this.statusText = Formatter.formatCoordinate(waypoint.location.latitude, "NS") + "  " + Formatter.formatCoordinate(waypoint.location.longitude, "EW") + ((waypoint.location.altitude == 0.0f) ? "" : (" Alt=" + Formatter.formatHeight(waypoint.location.altitude)));
                            break;
                        }
                    }
                    // When another waypoint is active, the line is prefixed with the distance and
                    // bearing from this waypoint to it, separated by a bullet.
                    if (TrackStore.activeWaypoint != waypoint && TrackStore.activeWaypoint != null) {
                        this.statusText = "Dist. to " + TrackStore.activeWaypoint.getName() + " = " + Formatter.formatDistance(GeoPoint.greatCircleDistance(waypoint.location, TrackStore.activeWaypoint.location)) + " " + Formatter.formatBearing(GeoPoint.bearing(waypoint.location, TrackStore.activeWaypoint.location), true) + " \u2022 " + this.statusText;
                    }

                    // Status text goes on the lowest line of the expanded row, listPageSize pixels
                    // below its top.
                    drawScrollingText( graphics, this.statusText, distanceColumnWidth, cellY+listPageSize+1, screenWidth - distanceColumnWidth -3, Graphics.LEFT, Graphics.TOP, true );
                    // Flagged waypoints with a timestamp alternate between the time and the
                    // distance/bearing every 4 steps of frameCounter2. Others always show mapY
                    // through formatDistance and mapX through formatBearing.
                    if (waypoint.flagged && waypoint.location.time > 0L && frameCounter2 / 4 % 2 == 0) {
                        this.statusText = Formatter.formatDate(waypoint.location.time, 9);
                    } else {
                        this.statusText = Formatter.formatDistance(waypoint.mapY) + " " + Formatter.formatBearing(waypoint.mapX, true);
                    }
                    graphics.setColor(itemColor);
                    // Icons are drawn only for iconType 1 to 127, and only when an icon size is
                    // configured.
                    if (waypoint.iconType > 0 && waypoint.iconType < 128 && selectedIconSize > 0) {
                        graphics.setFont(mediumBoldFont);
                        // The sheet has 8 icons per row. For example, iconType 11 with size 32
                        // reads from (96, 32) and crops to 30 by 30 pixels (15/16 of the cell).
                        drawImageRegion( graphics,
                                        largeWaypointIcons,
                                selectedIconSize*(waypoint.iconType % 8),
                                selectedIconSize*(waypoint.iconType / 8),
                                (selectedIconSize*15)/16,
                                (selectedIconSize*15)/16,
                                           distanceColumnWidth + 2,
                                           cellY+headerHeight,
                                           Graphics.VCENTER | Graphics.HCENTER );

                        drawScrollingText( graphics,
                                waypoint.label,
                                distanceColumnWidth + selectedIconSize/2,
                                cellY+headerHeight-1,
                                screenWidth - distanceColumnWidth - selectedIconSize/2 - 3,
                                4, Graphics.BASELINE,
                                true);

                        graphics.setFont(smallBoldFont);
                        graphics.drawString( this.statusText,
                                distanceColumnWidth+ selectedIconSize/2,
                                   cellY+headerHeight+3,
                                   Graphics.TOP | Graphics.LEFT );
                    } else {
                        graphics.setFont(mediumBoldFont);
                        drawScrollingText( graphics, waypoint.label,
                                distanceColumnWidth,
                                cellY+headerHeight-1,
                                screenWidth - distanceColumnWidth - 3,
                                4, Graphics.BASELINE,
                                true);

                        graphics.setFont(smallBoldFont);
                        graphics.drawString(this.statusText, distanceColumnWidth, cellY+headerHeight+3, Graphics.TOP | Graphics.LEFT );
                    }
                    // direction arrow in the left column
                    this.bearingRadians = Math.toRadians(waypoint.mapX - TrackStore.travelBearing);
                    // The arrow angle is mapX minus TrackStore.travelBearing in radians. Here
                    // lastDistance holds its sine and cosBearing its cosine, so 0 points up and 90
                    // degrees points right on the downward-y screen.
                    graphics.setColor(lookupValue(1));
                    this.arrowLength = (distanceColumnWidth / 2);
                    this.altitude = (distanceColumnWidth / 2) - 2;
                    this.arrowOffset = (distanceColumnWidth / 6);
                    this.lastDistance = Math.sin(this.bearingRadians);
                    this.cosBearing = Math.cos(this.bearingRadians);
                    // Half the expanded row height: (20 + 40) / 2 = 30 with itemStep 20. This is
                    // the arrow's vertical centre.
                    refreshCounter = (itemStep + listPageSize) / 2;
                    // The two base points lie arrowOffset on either side of the column centre,
                    // perpendicular to the direction (cos, sin). The arrowDelta values step
                    // altitude pixels along the direction (sin, -cos).
                    dragStartX2 = distanceColumnWidth / 2 + (int)(this.arrowOffset * this.cosBearing);
                    arrowTipY = cellY + refreshCounter + (int)(this.arrowOffset * this.lastDistance);
                    arrowDeltaX = (int)(this.altitude * this.lastDistance);
                    arrowDeltaY = -(int)(this.altitude * this.cosBearing);
                    arrowBaseX = distanceColumnWidth / 2 - (int)(this.arrowOffset * this.cosBearing);
                    arrowBaseY = cellY + refreshCounter - (int)(this.arrowOffset * this.lastDistance);
                    // The first triangle has its base moved back by altitude and its tip half
                    // arrowLength ahead, forming the shaft. The second has its base at the centre
                    // and its tip a full arrowLength ahead, forming the head.
                    graphics.fillTriangle(dragStartX2 - arrowDeltaX, arrowTipY - arrowDeltaY, arrowBaseX - arrowDeltaX, arrowBaseY - arrowDeltaY, distanceColumnWidth / 2 + (int)(this.arrowLength * this.lastDistance) / 2, cellY + refreshCounter - (int)(this.arrowLength * this.cosBearing) / 2);
                    graphics.fillTriangle(dragStartX2, arrowTipY, arrowBaseX, arrowBaseY, distanceColumnWidth / 2 + (int)(this.arrowLength * this.lastDistance), cellY + refreshCounter - (int)(this.arrowLength * this.cosBearing));
                } else {
                    // Ordinary rows alternate between lookupValue(9) and lookupValue(10), swapped
                    // for tabs 0 and 9. The active waypoint overrides this with lookupValue(8).
                    if (activeListIndex == 0) {
                        if (shadeRow) {
                            graphics.setColor(swapRedBlue(lookupValue(9)));
                        } else {
                            graphics.setColor(swapRedBlue(lookupValue(10)));
                        }
                    } else if (activeListIndex == 9) {
                        if (shadeRow) {
                            graphics.setColor(swapGreenBlue(lookupValue(9)));
                        } else {
                            graphics.setColor(swapGreenBlue(lookupValue(10)));
                        }
                    } else if (shadeRow) {
                        graphics.setColor(lookupValue(9));
                    } else {
                        graphics.setColor(lookupValue(10));
                    }
                    // The active waypoint keeps its override color even in a collapsed row, and it
                    // also gets an outline.
                    if (TrackStore.activeWaypoint == waypoint) {
                        graphics.setColor(lookupValue(8));
                    }

                    graphics.fillRect( 0,
                                    cellY +1,
                                    screenWidth,
                                    itemStep -1);

                    graphics.setColor(lookupValue(1));
                    if (TrackStore.activeWaypoint == waypoint) {
                        graphics.drawRect( -1,
                                        cellY +1,
                                        screenWidth,
                                        itemStep -1);
                    }
                    graphics.setFont(smallFont);
                    // The short distance is right-aligned so it ends 2 pixels inside the left
                    // column, on the same baseline as the label.
                    graphics.drawString( Formatter.formatShortDistance(waypoint.mapY),
                                        distanceColumnWidth -2,
                                        cellY+headerHeight-3,
                                        Graphics.BASELINE | Graphics.RIGHT );
                    graphics.setColor(itemColor);
                    graphics.setFont(smallBoldFont);
                    // Collapsed rows use iconImage with normalIconSize and the same 8-per-row
                    // indexing. The label starts after the icon instead of at the column edge.
                    if (waypoint.iconType > 0 && waypoint.iconType < 128 && normalIconSize > 0) {
                        drawImageRegion( graphics,
                                smallWaypointIcons,
                                normalIconSize*(waypoint.iconType % 8),
                                normalIconSize*(waypoint.iconType / 8),
                                (normalIconSize*15)/16,
                                (normalIconSize*15)/16,
                                distanceColumnWidth -1+ normalIconSize/2,
                                cellY+(headerHeight << 1)/3,
                                Graphics.VCENTER | Graphics.HCENTER );

                        graphics.drawString(waypoint.label,
                                distanceColumnWidth + normalIconSize,
                                cellY+headerHeight-3,
                                Graphics.BASELINE | Graphics.LEFT );
                    } else {
                        graphics.drawString( waypoint.label,
                                            distanceColumnWidth,
                                            cellY+headerHeight-3,
                                            Graphics.BASELINE | Graphics.LEFT );
                    }
                    // Shading toggles only after collapsed and filler rows, not after the expanded
                    // row, so the stripes keep alternating around it.
                    shadeRow = (!shadeRow);
                }
            } else {
                // Filler rows below the list keep the stripe pattern, so the whole screen stays
                // covered.
                if (activeListIndex == 0) {
                    if (shadeRow) {
                        graphics.setColor(swapRedBlue(lookupValue(9)));
                    } else {
                        graphics.setColor(swapRedBlue(lookupValue(10)));
                    }
                } else if (activeListIndex == 9) {
                    if (shadeRow) {
                        graphics.setColor(swapGreenBlue(lookupValue(9)));
                    } else {
                        graphics.setColor(swapGreenBlue(lookupValue(10)));
                    }
                } else if (shadeRow) {
                    graphics.setColor(lookupValue(9));
                } else {
                    graphics.setColor(lookupValue(10));
                }

                graphics.fillRect( 0,
                        cellY +1,
                        screenWidth,
                        itemStep -1);
                shadeRow = (!shadeRow);
            }
            ++row;
        }
        // The scroll bar appears only when the list fills at least the window. This also keeps the
        // division by size below from seeing zero.
        if (TrackStore.filteredWaypoints.size() >= listVisibleCount) {
            // scroll bar
            graphics.setColor(lookupValue(9));
            graphics.fillRect( screenWidth-2,
				headerHeight,
				2,
				screenHeight - headerHeight);

            graphics.setColor(128);
            // The thumb's position and length scale by the list size. For example, a 196-pixel
            // track, 40 waypoints and top 20 give a thumb at y 24 + 98 = 122, 49 pixels long.
            graphics.fillRect( screenWidth-3,
				headerHeight + ((screenHeight - headerHeight )*listScrollTop)/TrackStore.filteredWaypoints.size(),
				3,
				((screenHeight - headerHeight )*listVisibleCount)/TrackStore.filteredWaypoints.size() );


            graphics.setColor(lookupValue(1));
            // Up and down triangles appear only when there are rows hidden above or below the
            // window.
            if (listScrollTop > 0){
                graphics.fillTriangle(  screenWidth -10,
					headerHeight,
					screenWidth -15,
					headerHeight + itemStep/3,
					screenWidth - 5,
					headerHeight + itemStep/3);
            }
            if (listScrollTop + listVisibleCount < TrackStore.filteredWaypoints.size()) {
                graphics.fillTriangle(  screenWidth - 10,
					screenHeight,
					screenWidth - 15,
					screenHeight - itemStep/3,
					screenWidth - 5,
					screenHeight - itemStep/3);
            }
        } else if (TrackStore.filteredWaypoints.size() == 0) {
            // With no waypoints the message is centred roughly halfway down the row area.
            graphics.setColor(lookupValue(14));
            graphics.setFont(smallFont);
            graphics.drawString( "{No Waypoints}", screenWidth/2, headerHeight + itemStep * (listVisibleCount/ 2) + mediumFont.getBaselinePosition(), Graphics.BASELINE | Graphics.HCENTER );
        }
    }

    // swaps the red and blue channels of an RGB color
    protected static int swapRedBlue(final int color) {
        // Bits above 23 are dropped. For example, 0x112233 becomes 0x332211.
        return ((color >> 16 & 0xFF) | (color >> 8 & 0xFF) << 8 | (color & 0xFF) << 16);
    }

    // rotates the channels of an RGB color: R<-G, G<-B, B<-R
    private static int swapGreenBlue(final int color) {
        // Bits above 23 are dropped. For example, 0x112233 gives 0x113322: red stays, and green
        // and blue trade places.
        return ((color >> 8 & 0xFF) | (color & 0xFF) << 8 | (color >> 16 & 0xFF) << 16);
    }

    /**
     * Draws text as two parts split at the first separator: the head in font and the tail in
     * suffixFont, placed side by side. It returns the total width used, or maxWidth when the text
     * was handed to drawScrollingText.
     */
    protected final int drawSplitTextWidth(final Graphics graphics, final String text, Font font, final Font suffixFont, final String separator, final int x, int y, final int maxWidth, final int align, final int anchor) {
        int stringWidth = 0;
        // A null separator, or a separator at index 0 or not found, sends the whole text down the
        // single-font branch.
        int stringSplitIndex = ( separator == null ? 0 : text.indexOf(separator));
        try {
            // Any exception in the try block is printed and swallowed. The return value is then
            // whatever stringWidth held when it was thrown.
            lastKeyCount = cellY + this.labelFont.getBaselinePosition() / 2 + this.cellHeight / 2 + this.dataFont.getBaselinePosition() / 2 - 1;
            if (stringSplitIndex > 0) {
                final String substring = text.substring(stringSplitIndex + 1);
                final String substring2 = text.substring(0, stringSplitIndex);
                // shrink the first font if the text does not fit
                if ((stringWidth = font.stringWidth(substring2) + suffixFont.stringWidth(substring)) > maxWidth && font.getSize() == 16) {
                    font = Font.getFont(font.getFace(), font.getStyle(), 0);
                    stringWidth = font.stringWidth(substring2) + suffixFont.stringWidth(substring);
                } else if (stringWidth > maxWidth && font.getSize() == 0) {
                    font = Font.getFont(font.getFace(), font.getStyle(), 8);
                    stringWidth = font.stringWidth(substring2) + suffixFont.stringWidth(substring);
                }
                int drawX;
                // Align 4 (LEFT) starts at x, align 8 (RIGHT) ends at x, and anything else centres
                // the combined width on x.
                if (align == 4) {
                    drawX = x;
                } else if (align == 8) {
                    drawX = x - stringWidth;
                } else {
                    drawX = x - stringWidth / 2;
                }
                graphics.setFont(font);
                // The head is anchored left at drawX, and the tail is anchored right at drawX +
                // stringWidth + 1, so the two parts abut.
                graphics.drawString(substring2, drawX, y, anchor | Graphics.LEFT);
                graphics.setFont(suffixFont);
                // When the sizes differ, the tail's y is moved by the baseline difference so both
                // parts line up under the chosen anchor.
                if (font.getSize() != suffixFont.getSize()) {
                    if (anchor == Graphics.BASELINE) {
                        --y;
                    } else if (anchor == Graphics.BOTTOM) {
                        y -= font.getBaselinePosition() - suffixFont.getBaselinePosition() - 2;
                    } else if (anchor == Graphics.TOP) {
                        y += font.getBaselinePosition() - suffixFont.getBaselinePosition() - 1;
                    }
                }
                // The tail is drawn with suffixFont as set above.
                graphics.drawString(substring, drawX + stringWidth + 1, y, anchor | Graphics.RIGHT);
            } else {
                // This branch measures with font but draws with the Graphics' current font unless
                // it shrinks one size, so callers set font beforehand.
                stringWidth = font.stringWidth(text);
                if (stringWidth > maxWidth && font.getSize() == 16) {
                    graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 0));
                    stringWidth = graphics.getFont().stringWidth(text);
                }

                if (stringWidth > maxWidth && font.getSize() == 0) {
                    graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 8));
                    stringWidth = graphics.getFont().stringWidth(text);
                }
                // Text still too wide after shrinking is passed to drawScrollingText clipped to
                // maxWidth, and the reported width is capped at maxWidth.
                if (stringWidth > maxWidth) {
                    stringWidth = maxWidth;
                    drawScrollingText( graphics,
                                        text,
                                        x,
                                        y,
                                        maxWidth,
                                        align,
                                        anchor,
                                        true );
                } else {
                    graphics.drawString( text, x, y, anchor | align);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringWidth;
    }

    /**
     * Draws the head in largeBoldFont at a size chosen by TextRenderer, followed by the tail in
     * font, centred on centerX. Without a split the whole text is centred.
     */
    protected final void drawSplitLabel(final Graphics graphics, final String text, final Font font, final String splitText, final int centerX, final int baseY, final int maxTotalWidth, final int bestFontSize, final int ignoredFlags, final int ignoredValue) {
        int splitIndex;
        if ( (splitIndex=text.indexOf(splitText)) > 0) {
            final String substring = text.substring(splitIndex + 1);
            final String substring2 = text.substring(0, splitIndex);
            final int stringWidth = font.stringWidth(substring);
            // Size is the smaller of two-thirds of bestFontSize and the space per head character,
            // rounded down to a multiple of 3. For example, best 30, total 150, tail 30 and a
            // 5-character head give min(20, 24) = 20, which becomes 18.
            final int min = 3*(Math.min((bestFontSize*2)/3, (maxTotalWidth - stringWidth ) / substring2.length())/3);
            final int measureText = TextRenderer.measureText(substring2, min, mediumBoldFont);
            final int leftX = centerX - (measureText + stringWidth)/2;
            TextRenderer.drawText(graphics, substring2, largeBoldFont, min, leftX , baseY, Graphics.LEFT, 2);
            graphics.setFont(font);
            graphics.drawString( substring,
                                leftX + measureText +1,
                                baseY - font.getBaselinePosition()/2,
                                Graphics.TOP | Graphics.LEFT );
        } else {
            // An empty text makes text.length() zero here, and the division throws
            // ArithmeticException.
            final int min = 3*(Math.min((bestFontSize*2)/3, maxTotalWidth / text.length())/3);
            TextRenderer.drawText(graphics, text, largeBoldFont, min, centerX , baseY, Graphics.HCENTER, 2);
        }
    }



    /**
     * Covers the rectangle with the background tile chosen by lookupValue(15). It draws one
     * cropped copy when the tile is large enough, otherwise it tiles and crops the last column and
     * row.
     */
    protected final void fillBackgroundTiles( final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (backgroundTiles[lookupValue(15)].getWidth() >= width && backgroundTiles[lookupValue(15)].getHeight() >= height) {
            drawImageRegion( graphics,
                            backgroundTiles[lookupValue(15)],
                            0,
                            0,
                            width,
                            height,
                            x,
                            y,
                            0
			     );
        } else {
            // For example, a 16 by 16 tile over a 40 by 20 area gives columns 16, 16 and 8 pixels
            // wide and rows 16 and 4 pixels high.
            int i = 0;
            while (i < width) {
                for (int j = 0; j < height; j += backgroundTiles[lookupValue(15)].getHeight()) {
                    drawImageRegion( graphics,
                                    backgroundTiles[lookupValue(15)],
                                    0,
                                    0,
                                    Math.min(width - i, backgroundTiles[lookupValue(15)].getWidth()),
                                    Math.min(height - j, backgroundTiles[lookupValue(15)].getHeight()),
                                    i + x,
                                    j + y,
                                    0
				);
                }
                i += backgroundTiles[lookupValue(15)].getWidth();
            }
        }
    }

    /**
     * Copies the region unrotated.
     */
    protected static void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY, final int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, destX, destY, anchor);
    }

    /**
     * Paints the background tiles under the text, two pixels wider than the text and two pixels
     * shorter than the font height, then draws the text in textColor.
     */
    protected final void drawHighlightedText( final Graphics graphics, final String text, final int x, final int y, final int anchor, final int textColor, final int backgroundColor) {
        final int stringWidth = graphics.getFont().stringWidth(text);
        graphics.setColor(backgroundColor);
        // Only these six anchors get a background. Any other anchor draws the text alone.
        if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == 0) {
            fillBackgroundTiles(graphics, x - 1, y + 1, stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
            fillBackgroundTiles(graphics, x - stringWidth - 1, y + 1, stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            fillBackgroundTiles(graphics, x - stringWidth / 2 - 1, y + 1, stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.BOTTOM | Graphics.HCENTER)) {
            fillBackgroundTiles(graphics, x - stringWidth / 2 - 1, y + 1 - graphics.getFont().getHeight(), stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            fillBackgroundTiles(graphics, x - 1, y + 1 - graphics.getFont().getHeight(), stringWidth + 2, graphics.getFont().getHeight() - 2);
        } else if (anchor == (Graphics.BASELINE | Graphics.RIGHT)) {
            fillBackgroundTiles(graphics, x - stringWidth - 1, y + 1 - graphics.getFont().getBaselinePosition(), stringWidth + 2, graphics.getFont().getHeight() - 2);
        }
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws text clipped to maxWidth; text that is too wide swings back and forth
    // (slightly too wide) or runs as a ticker (much too wide).
    protected static void drawScrollingText( final Graphics graphics, 
								final String s,
								final int x, 
								final int y, 
								final int maxWidth, 
								final int align,
								final int anchor, 
								boolean scrolling) {
        // Three cases: text that fits is drawn as is. Text overflowing by under 50 pixels swings
        // within a clip. Wider text runs as a looping ticker. For LEFT and RIGHT x is the box's
        // left edge, and for HCENTER it is the box's centre.
        final int stringWidth;
        // Align 8 (RIGHT) anchors at x + maxWidth, so the right edge of the box is used.
        if ((stringWidth = graphics.getFont().stringWidth(s)) <= maxWidth) {
            graphics.drawString(s, x + ((align == 8) ? maxWidth : 0), y, align | anchor);
        } else if (stringWidth < maxWidth + 50) {
            final String string = s + " ";
            final int stringWidth2 = graphics.getFont().stringWidth(string);
            int offset = 0; 

	    if ( scrolling ) {
		// The table index advances by 5 every 20 ms and wraps at 360, so one swing cycle lasts 72
		// steps or 1440 ms. When scrolling is false the offset stays 0 and the start of the text
		// shows.
		offset = (int)( ((1.0f - cosTable[(int)( (5L * ((currentTime -actionStartTime) / 20L))%360L )])*(stringWidth2 - maxWidth))/2.0f );
	    }

	    if ( align != Graphics.HCENTER ) {
		graphics.setClip(x, 0, maxWidth , screenHeight );
                graphics.drawString( string, 
					x - offset,
					y, 
					Graphics.LEFT | anchor);
		// The clip is reset to the full screen, not restored, so any clip the caller set is lost.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    } else {
		graphics.setClip(x -maxWidth/2, 0, maxWidth , screenHeight );
                graphics.drawString( string, 
					x - maxWidth/2 - offset,
					y, 
					Graphics.LEFT | anchor);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    }
        } else {
            // A bullet separator is appended, and the string is drawn twice so the part scrolled
            // off the left is already following on the right.
            final String string2 = s + "  \u2022  ";
            final int stringWidth3 = graphics.getFont().stringWidth(string2);

	    int offset = 0;
	    if ( scrolling ) {
		// The offset moves one pixel per 30 ms and wraps at one copy's width. For example, a
		// 300-pixel copy repeats every 9000 ms with no visible jump.
		offset = (int)(( currentTime - actionStartTime) / 30) % stringWidth3;
	    }
	    if ( align == Graphics.HCENTER ) {
		graphics.setClip(x -maxWidth/2, 0, maxWidth , screenHeight );
                // Both alignments draw from the box's left edge minus the offset, inside a clip
                // exactly maxWidth wide.
                graphics.drawString( string2 + string2, 
					x - maxWidth/2 - offset,
					y, 
					Graphics.LEFT | anchor );
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    } else {
		graphics.setClip(x, 0, maxWidth , screenHeight );
                graphics.drawString( string2 + string2, 
					x - offset,
					y, 
					Graphics.LEFT | anchor );
		graphics.setClip(0, 0, screenWidth, screenHeight);
	    }
        }
    }

/*
 * Turns key presses and touch gestures on the journey canvas into actions. Key codes are looked up
 * in Settings.thresholds, and the matching index goes to processKey. A press records where and
 * when it happened, then picks one target in a fixed order: the 3x3 grid overlay, the open menu,
 * an alert, a slide button, or the handler for the current mode. Drags stay idle until they pass
 * dragThreshold, then lock to one axis for the rest of the gesture. A release with no axis locked
 * counts as a tap. The connecting flag makes the drag and release of an already handled press do
 * nothing.
 */
/**
 * UI controller and main canvas; handles input, screen navigation, and coordinates between all UI components.
 */

	// Draws a string along the line (x1,y1)-(x2,y2), one character at a time
	protected static boolean drawSlantedString(Graphics g, String s, Font f, int x1, int y1, int x2, int y2) {
		if (s == null || s.length() == 0)
			return false;
		g.setFont(f);
		if (Settings.proximityAlertActive)
			g.drawLine(x1, y1, x2, y2);
		if (s.length() < 4) { // short labels are drawn level at the midpoint
			g.drawString(s, (x1 + x2) / 2, (y1 + y2) / 2, Graphics.HCENTER | Graphics.BASELINE);
			return true;
		}
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			int stringWidth = f.stringWidth(s);
			if (Math.abs(x1 - x2) < stringWidth) // line too short for the text
				return false;
			int baseLine = f.getHeight() / 2;

			// Swapping the ends makes x grow along the line, so xPosition can walk the characters
			// from left to right.
			byte xMultiplier = (byte) (x1 > x2 ? -1 : 1);
			if (xMultiplier < 0) {
				// draw from left to right
				int tempX = x2;
				x2 = x1;
				x1 = tempX;
				int tempY = y2;
				y2 = y1;
				y1 = tempY;
			}

			if (x2 < 0 || x1 > screenWidth)
				return false;
			float yRatio = (float) (y2 - y1) / (float) (x2 - x1);
			// Centres the text on the line's midpoint; e.g. (10,50)-(110,70) with a 40 px string
			// gives yRatio 0.2, xOffset 40 and yOffset (120 - 8) / 2 = 56.
			int xOffset = (x1 + x2 - stringWidth) / 2;
			int yOffset = (y1 + y2 - (int) (yRatio * stringWidth)) / 2;
			int xPosition = 0;
			for (int i = 0; i < s.length(); i++) {
				int characterWidth = f.charWidth(s.charAt(i));
				// Moving half the width before drawing and the rest (rounded up) after adds up to
				// exactly the width: 5 gives 2 + 3, 6 gives 3 + 3, so each HCENTER draw lands on
				// the character's centre.
				xPosition += characterWidth / 2;
				g.drawString(s.substring(i, i + 1), xOffset + xPosition, yOffset + (int) (yRatio * xPosition) - baseLine,
						Graphics.TOP | Graphics.HCENTER);
				if (Settings.proximityAlertActive)
					g.drawRect(xOffset + xPosition - characterWidth / 2,
							yOffset + (int) (yRatio * xPosition) - baseLine, characterWidth, baseLine * 2);
				xPosition += (characterWidth + 1) / 2;
			}
		} else {
			// Steep lines: upper-case characters stacked along the line
			String upperCase = s.toUpperCase();
			// Here dx/dy is between 0 and 1, so the baseline is scaled by 1 down to 0.6; a
			// baseline of 12 gives 12 on a vertical line and (int) 7.2 = 7 at 45 degrees.
			int charHeight = (int) (f.getBaselinePosition() * (2.5 - (double) Math.abs(x1 - x2) / (double) Math.abs(y1 - y2)) / 2.5);
			if (Math.abs(y1 - y2) < charHeight * upperCase.length()) // line too short for the text
				return false;
			int baseLine = f.getBaselinePosition() / 2;
			if (x2 < 0 || x1 > screenWidth)
				return false;
			float slope = (float) (x1 - x2) / (float) (y1 - y2);
			// Negating charHeight reverses the y stepping for these lines; the offsets below use
			// the signed value, so the stack stays centred.
			if (slope < -0.25)
				charHeight = -charHeight;
			// Centres the whole column of characters on the line's midpoint, using the signed
			// total height.
			int xOffset = (x1 + x2 - (int) (slope * charHeight * upperCase.length())) / 2;
			int yOffset = (y1 + y2 - charHeight * upperCase.length()) / 2;
			for (int i = 0; i < upperCase.length(); i++) {
				g.drawString(upperCase.substring(i, i + 1),
						xOffset + (int) (i * charHeight * slope),
						yOffset + i * charHeight - baseLine,
						Graphics.TOP | Graphics.HCENTER);
				if (Settings.proximityAlertActive)
					g.drawRect(xOffset + (int) (i * charHeight * slope) - 8,
							yOffset + i * charHeight - baseLine, 16, Math.abs(charHeight));
			}
		}
		return true;
	}

	protected final void keyPressed(int keyCode) {
		// Every key press clears the pointer input state and the finished-gesture flag.
		inputState = 0;
		gestureDone = false;
		lastKeyCode = keyCode;

		// A one-shot key-info mode: the next key is reported in an alert, with the name found at
		// the same index in Settings.keyNames, instead of being acted on.
		if (awaitingKeyMap) {
			String thisLabel = "None";
			for (int i = 0; i < Settings.keyCodes.length; i++) {
				if (Settings.keyCodes[i] == keyCode) {
					thisLabel = Settings.keyNames[i];
					break;
				}
			}
			showAlert("Key Info", "KeyCode=" + keyCode + "\nCurrently mapped to [" + thisLabel + "]\n", (byte) 1, 0);
			awaitingKeyMap = false;
		} else {
			// The first matching index goes to processKey; codes that are not mapped are ignored.
			for (int i = 0; i < Settings.keyCodes.length; i++) {
				if (Settings.keyCodes[i] == keyCode) {
					processKey(i, false);
					break;
				}
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		debugText = "Pressed: X=" + x + ",Y=" + y;
		currentTime = System.currentTimeMillis();
		awaitingKeyMap = false;
		colorIndex = x;
		cursorEnd = y;
		lastPressTime = currentTime;
		activeSlide = null;
		pressAction = 0;
		connecting = false;
		lastEventTime = lastPressTime;
		dragAxis = 0;
		// Each gesture starts from the default threshold; the branches below may raise or lower
		// it.
		dragThreshold = (byte) (buttonHeight / 2);
		inputState = 0;
		boolean showFrame = false;

		try {
			if (focusIndex >= 0) {
				// Select a cell of the 3x3 grid centred on the screen
				if (x >= screenWidth / 2 - screenHeight2 * 7 / 16 && x < screenWidth / 2 + screenHeight2 * 7 / 16
						&& y >= screenHeight / 2 - screenHeight2 * 7 / 16 && y < screenHeight / 2 + screenHeight2 * 7 / 16) {
					// With screenHeight2 240 the grid spans 105 px each side of centre and each
					// cell is 70 px; a press at (88,110) gives column 1 and row 1, so cell 1 + 3 =
					// 4, the centre.
					focusIndex = (byte) ((x - screenWidth / 2 + screenHeight2 * 7 / 16) / (screenHeight2 * 7 / 24)
							+ (y - +screenHeight / 2 + screenHeight2 * 7 / 16) / (screenHeight2 * 7 / 24) * 3);
				} else {
					focusIndex = -1;
					connecting = true;
				}
				showFrame = true;

			} else if (inEditMode) {
				int pixelFactor = fontHeight4;
				int topMargin;
				// A menu longer than visibleRows starts two rows down; a shorter one is centred,
				// e.g. 3 items give (220 - 96 + 32) / 2 = 78.
				if (currentMenu.size() > visibleRows)
					topMargin = fontHeight4 << 1;
				else
					topMargin = (((screenHeight - currentMenu.size() * fontHeight4) + fontHeight4) / 2);
				// The row is clamped to both the visible rows and the menu length, so a press
				// below the last item selects the last item.
				int keyIndex = Math.min(Math.min((y - topMargin) / pixelFactor, visibleRows - 1), currentMenu.size() - 1);
				// The hit band reaches a third of a row beyond the first and last rows; presses
				// outside it go back on the left half and close the menu otherwise.
				if (y > topMargin - fontHeight4 / 3 && (y < topMargin + Math.min(visibleRows, currentMenu.size()) * fontHeight4
						+ fontHeight4 / 3)) {
					currentMenu.setSelectedIndex((short) (currentMenu.getScrollTop() + keyIndex));
				} else if (currentMenu.getParent() != null && x < screenWidth / 2) {
					// Back to the parent menu
					if (!currentMenu.isFlagged()) {
						MenuList hidden = currentMenu;
						currentMenu = currentMenu.getParent();
						hidden.dispose();
					}
					connecting = true;
				} else {
					// Close the menu
					if (!currentMenu.isFlagged()) {
						inEditMode = false;
						currentMenu.dispose();
					}
					connecting = true;
				}
				showFrame = true;
				// Menu drags must move a full row before they count.
				dragThreshold = (byte) fontHeight4;
			} else if (activeAlert == null) {
				if (softButtons != null) {
					for (int i = 0; i < softButtons.length; i++) {
						if (softButtons[i] != null && softButtons[i].contains(x, y)) {
							activeSlide = softButtons[i];
							break;
						}
					}
				}
				if (activeSlide != null) {
					showFrame = true;
					animating = false;
					inputState = 0;
					clearRequested = false;
					awaitingKeyMap = false;
					dragging = false;
				} else if (mode == 3 && Settings.sectionFlagsC[24]) {
					mapScreen.panning = false;
					mapScreen.pressX = x;
					mapScreen.pressY = y;
					mapScreen.startFracY = (float) mapScreen.yToFraction(y, mapScreen.yMin, mapScreen.yMax);
					mapScreen.startFracX = (float) mapScreen.xToFraction(x, mapScreen.xMin, mapScreen.xMax);
					showFrame = true;
				} else if (mode == 1) {
					// A press below the selection moves it back two rows but never above the
					// current one; e.g. top 0, y 124, step 20 gives 5, and with listIndex 1 that
					// becomes 3.
					int scrollied = Math.max(0, listScrollTop + (y - headerHeight) / itemStep);
					if (scrollied > listIndex)
						scrollied = Math.max(listIndex, scrollied - 2);
					scrollied = Math.min(TrackStore.filteredWaypoints.size() - 1, scrollied);
					if (scrollied != listIndex) {
						listIndex = scrollied;
						pressAction = 1;
					}
					showFrame = true;
				} else if (mode == 2 && TrackStore.routePoints.size() > 0) {
					// With Settings.splitVertically the list is the left half of the screen,
					// otherwise the top half.
					if (Settings.splitVertically && x < screenWidth / 2
							|| !Settings.splitVertically && y < screenHeight / 2) {
						// A press during a drag only ends it; connecting makes the rest of the
						// gesture do nothing.
						if (dragging) {
							dragging = false;
							connecting = true;
						} else {
							int indexFound = Math.max(0, mapScreen.scrollTop + y / mapScreen.rowPixels);
							if (Settings.splitVertically && indexFound > mapScreen.selection)
								indexFound = Math.max(mapScreen.selection, indexFound - 2);
							indexFound = Math.min(TrackStore.routePoints.size() - 1, indexFound);
							if (indexFound != mapScreen.selection) {
								mapScreen.selection = indexFound;
								pressAction = 1;
							}
						}
						showFrame = true;
					} else {
						// A later vertical drag then moves selectedIndex, and a release while
						// dragging resets that point.
						pressAction = 2;
					}
				} else if (mode == 0 || mode == 6) {
					dragThreshold /= 2;
				}
			}
		} catch (Exception e) {
			// Errors are logged with the tag "PD", and the frame below is still repainted if one
			// was requested.
			Settings.logError(e.toString(), "PD");
		}

		if (showFrame) {
			repaint();
			// Paints the change before the handler returns, so the highlight shows before any drag
			// arrives.
			serviceRepaints();
		}
	}

	protected final void pointerDragged(int x, int y) {
		debugText = "Dragged: X=" + x + ",Y=" + y;
		lastEventTime = currentTime = System.currentTimeMillis();
		boolean showFrame = true;
		if (connecting)
			return;

		try {
			// Moves under the threshold are ignored while the menu, grid or a slide button is
			// active, or within 100 ms of the last event; otherwise the first drag event locks the
			// axis right away.
			if (dragAxis == 0 && ((inEditMode || focusIndex >= 0 || activeSlide != null || currentTime - lastPressTime < 100)
					&& Math.max(Math.abs(colorIndex - x), Math.abs(cursorEnd - y)) < dragThreshold)) {
				return;
			} else if (focusIndex >= 0) {
				// Dragging on the open grid cancels it instead of selecting a cell.
				focusIndex = -1;
				connecting = true;
				repaint();
			} else if (inEditMode) {
				if (dragAxis == 0) {
					// Stored in columns of screenHeight2 / 20 = 12 px; each drag event that lands
					// in another column changes the value by exactly one step, however far it
					// moved.
					dragStartX = x / (screenHeight2 / 20);
					dragStartY = cursorEnd;
					dragStartOffset = currentMenu.getScrollTop();
					dragStartValue = 0;
				} else if (dragAxis == 2) {
					// Vertical drag scrolls the menu
					short itemValue = (short) (dragStartOffset + (dragStartY - y) / fontHeight4);
					// A menu that fits on screen does not scroll, and no repaint is requested.
					if (visibleRows < currentMenu.size() && itemValue != currentMenu.getScrollTop()) {
						currentMenu.updateScroll(itemValue, visibleRows, false);
					} else {
						showFrame = false;
					}
				} else if (dragAxis == 1) {
					// Horizontal drag changes the value of the selected item
					int stepValue;
					stepValue = (x / (screenHeight2 / 20));
					if (stepValue > dragStartX) {
						if (currentMenu.getSelectedItem().isComposite()) {
							currentMenu.getSelectedItem().increaseNumber(0);
							applyItem(currentMenu.getSelectedItem());
						} else if (currentMenu.getSelectedItem().isChoice()) {
							currentMenu.getSelectedItem().nextChoice(0);
							applyItem(currentMenu.getSelectedItem());
						}
					} else if (stepValue < dragStartX) {
						if (currentMenu.getSelectedItem().isComposite()) {
							currentMenu.getSelectedItem().decrease(0);
							applyItem(currentMenu.getSelectedItem());
						} else if (currentMenu.getSelectedItem().isChoice()) {
							currentMenu.getSelectedItem().selectPrevious(0);
							applyItem(currentMenu.getSelectedItem());
						}
					}
					dragStartX = stepValue;
				}
			} else if (activeAlert != null) {
				if (dragAxis == 0) {
					dragStartX = colorIndex;
					dragStartY = cursorEnd;
					dragStartOffset = activeAlert.getTopLine();
				}
				// Scrolls the alert by whole lines from the line it showed when the drag started.
				activeAlert.setTopLine((int) (dragStartOffset + (dragStartY - y) / activeAlert.getLineHeight()));
			} else {
				if (mode == 3) {
					mapScreen.panning = true;
					// Each gesture method first gets true with the press point to set its origin,
					// then false with every new position.
					if (dragAxis == 0)
						mapScreen.panGesture(true, colorIndex, cursorEnd);
					mapScreen.panGesture(false, x, y);
				} else if (mode == 4) {
					if (dragAxis == 0)
						mapScreen.rotateGesture(true, colorIndex, cursorEnd);
					mapScreen.rotateGesture(false, x, y);
					if (busy)
						showFrame = false;
				} else if (mode == 5) {
					if (dragAxis == 0)
						mapScreen.zoomGesture(true, colorIndex, cursorEnd);
					mapScreen.zoomGesture(false, x, y);
				} else if (mode == 8) {
					if (dragAxis == 0)
						dataScreen.saveScroll(true, colorIndex);
					dataScreen.saveScroll(false, x);
				} else if (mode == 7) {
					if (dragAxis == 0)
						mapScreen.panGestureAxis(true, colorIndex, cursorEnd, dragAxis);
					mapScreen.panGestureAxis(false, x, y, dragAxis);
					if (busy)
						showFrame = false;
				} else if (mode == 1) {
					if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartOffset = listScrollTop;
						dragStartValue = activeListIndex;
					} else if (dragAxis == 1) {
						// Horizontal drag switches the list
						int itemValue = (int) (dragStartValue + (dragStartX - x) / (screenHeight2 / 10));
						// The lower bound is 1 when defaultWaypointCount is zero; the upper bound
						// is 8 when there are no search results and 9 otherwise.
						itemValue = Math.max(TrackStore.defaultWaypointCount == 0 ? 1 : 0, itemValue);
						itemValue = Math.min(TrackStore.searchResults.size() == 0 ? 8 : 9, itemValue);
						if (itemValue != activeListIndex) {
							activeListIndex = (byte) itemValue;
							// Restores the saved selection for the chosen list, then rebuilds and
							// re-sorts its contents.
							listIndex = menuSlots[activeListIndex];
							TrackStore.rebuildCategoryList();
							TrackStore.sortWaypoints(ascending, false);
						}
					} else {
						// Vertical drag scrolls the list, keeping the selection visible
						listScrollTop = Math.max(0,
								Math.max(
										listIndex - listVisibleCount + 1,
										Math.min((TrackStore.filteredWaypoints.size() - listVisibleCount),
												Math.min(listIndex, (int) dragStartOffset + (dragStartY - y) / itemStep)
												)));
					}
				} else if (mode == 2) {
					if (dragging) {
						if (dragAxis == 0)
							mapScreen.scrollGesture(true, colorIndex, cursorEnd);
						mapScreen.scrollGesture(false, x, y);
						if (busy)
							showFrame = false;
					} else if (pressAction == 2) {
						if (dragAxis == 0) {
							dragStartX = colorIndex;
							dragStartY = cursorEnd;
							dragStartOffset = mapScreen.selection;
						} else {
							// Each 12 px moved upward moves the selection one route point further,
							// clamped to the route.
							mapScreen.selection = Math.max(0, Math.min((TrackStore.routePoints.size() - 1),
									(int) dragStartOffset + (dragStartY - y) / (screenHeight2 / 20)));
						}
					} else if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartOffset = mapScreen.scrollTop;
					} else {
						// Keeps the selected point between the top row and the last row of the
						// page, and never scrolls past the end of the route or above 0.
						mapScreen.scrollTop = Math.max(0,
								Math.max(
										mapScreen.selection - mapScreen.pageRows + 1,
										Math.min(TrackStore.routePoints.size() - mapScreen.pageRows,
												Math.min(mapScreen.selection, (int) dragStartOffset + (dragStartY - y) / mapScreen.rowPixels)
												)));
					}
				} else if (mode == 0) {
					int keyIndex = argValues[0];
					if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartValue = argValues[0];
						dragStartOffset = Settings.unusedIntA;
					} else if (dragAxis == 1) {
						// Each 15 px (screenHeight2 / 16) moved to the left steps the index,
						// clamped to the range of Settings.unusedList.
						keyIndex = Math.max(0,
								Math.min((int) dragStartValue + (dragStartX - x) / (screenHeight2 / 16), Settings.unusedList.length - 1));
					} else {
						// Adding ten times the section count keeps the sum positive before the
						// modulo, so upward drags of up to ten full cycles (24 px a step) still
						// wrap correctly.
						Settings.unusedIntA = (((int) dragStartOffset + TrackStore.trackSections.size() * 10
								+ (y - dragStartY) / (screenHeight2 / 10)) % TrackStore.trackSections.size());
					}
					// Slide data is reloaded only when the index actually changes.
					if (keyIndex != argValues[0]) {
						argValues[0] = keyIndex;
						loadSlideData();
					}
				} else if (mode == 6) {
					int keyIndex = argValues[3];
					if (dragAxis == 0) {
						dragStartX = colorIndex;
						dragStartY = cursorEnd;
						dragStartOffset = argValues[3];
					} else if (dragAxis == 1) {
						// Cycles through the entries from index 2 on
						keyIndex = 2 + ((int) dragStartOffset - 2 + Settings.gridDefs.length * 5 - 10
								+ (x - dragStartX) / (screenHeight2 / 10)) % (Settings.gridDefs.length - 2);
					} else {
						// Alternates between 0 and 1 every 40 px (screenHeight2 / 6); adding 100
						// keeps the sum positive for upward drags.
						keyIndex = ((int) dragStartOffset + 100 + (y - dragStartY) / (screenHeight2 / 6)) % 2;
					}
					if (keyIndex != argValues[3]) {
						argValues[3] = keyIndex;
						helpScreen.loadPage(argValues[3]);
					}
				}
				// Limit repaints while dragging
				if (currentTime - lastRepaintTime < 100 || busy)
					showFrame = false;
			}
			// Decided from the first qualifying move only; e.g. moving 10 px across and 4 px down
			// locks the drag to horizontal.
			if (dragAxis == 0) {
				// Lock the drag to its dominant axis: 1 horizontal, 2 vertical
				dragAxis = (byte) (Math.abs(x - colorIndex) > Math.abs(y - cursorEnd) ? 1 : 2);
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "PD");
		}
		if (showFrame)
			repaint();
		// The early returns above skip this, so while the drag stays under the threshold it is
		// measured from the press point.
		colorIndex = x;
		cursorEnd = y;
		lastPressTime = currentTime;
	}

	protected final void pointerReleased(int x, int y) {
		debugText = "Released: X=" + x + ",Y=" + y;
		lastEventTime = currentTime;
		// Set on every release, whatever the gesture was.
		mapScreen.panning = true;
		try {
			if (connecting) {
				return;
			} else if (dragAxis == 0) {
				// A tap without dragging
				if (focusIndex >= 0) {
					// Grid cells 0 to 8 become key indexes 1 to 9.
					processKey(1 + focusIndex, false);
					focusIndex = -1;
				} else if (inEditMode) {
					processKey(16, false);
				} else if (activeAlert != null) {
					activeAlert = null;
				} else if (activeSlide != null) {
					// Button id -1 opens the grid with the current mode's cell selected; -2 opens
					// a new root menu; any other id goes to processKey as a key index.
					if (activeSlide.buttonId == -1) {
						inEditMode = false;
						focusIndex = mode;
						repaint();
					} else if (activeSlide.buttonId == -2) {
						currentMenu = new MenuList((short) 65, null, this);
						inEditMode = true;
					} else {
						processKey(activeSlide.buttonId, false);
					}
				} else if (mode == 1) {
					if (pressAction == 0)
						processKey(16, false);
				} else if (mode == 2) {
					if (pressAction == 0)
						processKey(16, false);
				} else if (mode == 0 || mode == 6) {
					// A tap on the right half sends key index 15, on the left half 14.
					if (x > screenWidth / 2)
						processKey(15, false);
					else
						processKey(14, false);
				}
			} else if (mode == 2 && pressAction == 2 && dragging) {
				((MapPoint) TrackStore.routePoints.elementAt(mapScreen.selection)).location.updateEcef();
				((MapPoint) TrackStore.routePoints.elementAt(mapScreen.selection)).mode = 0;
				// A point dragged in mode 2 has just been reset and set to mode 0, so the route is
				// recalculated.
				TrackStore.recalculateRoute();
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "PD");
		}
		// Clearing the axis and the slide button here readies the next gesture, even when the
		// handling above threw.
		dragAxis = 0;
		activeSlide = null;
		repaint();
		serviceRepaints();
	}

/*
 * Turns phone key presses into screen actions for the journey tracker and holds the state shared
 * by all screens. processKey stamps the time and maps the raw key through translateKey. It also
 * builds a repeat-acceleration value, alertType, and a count of consecutive presses of the same
 * command, lastAlertType. The command then passes through a fixed chain of layers, and the first
 * one that is active consumes it and returns: the keypad lock key sequence, the open menu
 * (inEditMode with currentMenu), the text panel, and focus mode. The global screen-switch commands
 * run before focus mode, and keys that get that far then reach the per-mode handler, which may
 * hand off to mapScreen, dataScreen or helpScreen. Static fields such as currentTime, alertType
 * and activeListIndex are written here and read by those screen objects, so each must be set
 * before the handler that reads it runs.
 */
/**
 * Main canvas of TrackMyJourney: draws the screens and handles key input.
 */

    // -----------------------------------------------------------------------
    // Private helper methods
    // -----------------------------------------------------------------------

    /**
     * Handles one key command; repeat is true for an auto-repeated key.
     */
    private void processKey(int command, boolean repeat){
        // Once running is false, every key is ignored and nothing repaints.
        if( !running ){
            return;
        }

        // Reset on every key; a handler may clear it to suppress the repaint at the end of
        // processKey.
        canDraw = true;
        // Stamped before any handler runs, because the handlers and screen objects read the static
        // field rather than the clock.
        currentTime = System.currentTimeMillis();
        flashMessage = null;

        // After an idle gap longer than keyLockTimeout seconds, and with autoKeyLock set, the menu
        // closes and keypadLocked turns on. The same key then falls into that sequence below.
        // With keyLockTimeout 30, a key after 31000 ms of quiet is consumed there.
        if( Settings.autoKeyLock && !keypadLocked && currentTime - lastEventTime > Settings.keyLockTimeout * 1000 ){
            keypadLocked = true;
            inEditMode = false;
        }

        // Acceleration tracking: faster key-repeat builds alertType up to 100
        command = translateKey(command);
        if( !repeat ){
            alertType = 0;
        } else{
            if( Settings.labelMode == 0 ){
                alertType = (byte)Math.min(100, alertType + 10);
            } else if( Settings.labelMode == 1 ){
                alertType = (byte)Math.min(100, alertType + 20);
            } else{
                alertType = 100;
            }
        }

        // Updated only after the idle check above, so that check measures the gap since the
        // previous key.
        lastEventTime = currentTime;

        // The first press of a command leaves the count at 0, a second fresh press of the same
        // command gives 1 and a third gives 2. A repeat event or a different command resets it to
        // 0.
        if( command == lastAction && !repeat ){
            lastAlertType = (byte)((lastAlertType + 1) % 100);
        } else{
            lastAlertType = 0;
        }

        // While keypadLocked is set, keys only step through the sequence that clears it
        if( keypadLocked ){
            // Command 26 always leaves the sequence. Otherwise, when not paused, commands 10, 22
            // and 23 set paused and timeout, and after that 17, 18, 3 or 21 leave. Any other key
            // clears paused and flips showUnlockHint, so a wrong key restarts the sequence.
            if( command == 26 ){
                keypadLocked = false;
                unlockStarted = false;
            } else if( unlockStarted && (command == 17 || command == 18 || command == 3 || command == 21) ){
                keypadLocked = false;
                unlockStarted = false;
            } else if( !unlockStarted && (command == 10 || command == 23 || command == 22) ){
                showUnlockHint = true;
                unlockStarted = true;
            } else if( showUnlockHint ){
                showUnlockHint = false;
                unlockStarted = false;
            } else if( !showUnlockHint ){
                showUnlockHint = true;
                unlockStarted = false;
            }

            // The key is consumed here; serviceRepaints makes the redraw happen before processKey
            // returns.
            repaint();
            serviceRepaints();
            return;
        }

        // Command 25 starts the keypad lock sequence from normal use; unlike the other early
        // exits, it only queues the repaint.
        if( command == 25 ){
            keypadLocked = true;
            unlockStarted = false;
            repaint();
            return;
        }

        // --- Menu navigation (inEditMode) ---
        if( inEditMode ){
            // Snapshot of the acceleration, used as the step size for choice and number items.
            byte passes = alertType;
            int command2 = command;
            JourneyCanvas dismiss = this;
            // The menu handles every command except 19, 20, 18, and 0 on a menu with no zero-key
            // item; those commands close it instead. A menu reporting isFinished takes every
            // command.
            if( command2 != 19 && command2 != 20 && command2 != 18 && (command2 != 0 || dismiss.currentMenu.isEnabled()) || dismiss.currentMenu.isFlagged() ){
                if( command2 == 12 ){
                    // move up
                    dismiss.currentMenu.resetKeySearch();
                    // With headers, moving up from index 0 wraps to the last item only when the
                    // whole menu fits in visibleRows; longer menus stop at the top.
                    if( dismiss.currentMenu.hasWrappedLines() ){
                        if( dismiss.currentMenu.getSelectedIndex() > 0 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() - 1));
                        } else if( dismiss.currentMenu.size() <= dismiss.visibleRows ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.size() - 1));
                        }

                        // For a type-346 item, scrolling moves the first visible row back by one
                        // instead of following the selection. At the very top of a short menu, the
                        // selection jumps to the last item.
                        if( dismiss.currentMenu.getSelectedItem().getItemId() != 346 ){
                            dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                        } else if( dismiss.currentMenu.getScrollTop() > 0 ){
                            dismiss.currentMenu.updateScroll(dismiss.currentMenu.getScrollTop() - 1, dismiss.visibleRows, false);
                        } else if( dismiss.currentMenu.size() <= dismiss.visibleRows ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.size() - 1));
                            dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                        }
                    } else{
                        // Without headers, moving up always wraps: index 0 goes to size - 1.
                        if( dismiss.currentMenu.getSelectedIndex() > 0 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() - 1));
                        } else{
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.size() - 1));
                        }

                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    }

                    actionStartTime = currentTime;
                } else if( command2 == 13 ){
                    // move down
                    dismiss.currentMenu.resetKeySearch();
                    // With headers, moving down past the end lands on getLastSelectableIndex
                    // rather than wrapping to the top.
                    if( dismiss.currentMenu.hasWrappedLines() ){
                        if( dismiss.currentMenu.getSelectedIndex() < dismiss.currentMenu.size() - 1 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() + 1));
                        } else{
                            dismiss.currentMenu.setSelectedIndex((short)dismiss.currentMenu.getLastSelectableIndex());
                        }

                        // If down lands on a type-346 item, the selection skips ahead. A short
                        // menu jumps to the last selectable item. Otherwise it goes to max(index +
                        // 1, firstVisible + 1 + visibleRows / 2): with firstVisible 4 and 5 rows,
                        // a move to 5 becomes 7.
                        if( dismiss.currentMenu.getSelectedItem().getItemId() == 346 ){
                            if( dismiss.currentMenu.size() <= dismiss.visibleRows ){
                                dismiss.currentMenu.setSelectedIndex((short)dismiss.currentMenu.getLastSelectableIndex());
                            } else{
                                dismiss.currentMenu.setSelectedIndex((short)Math.max(dismiss.currentMenu.getSelectedIndex() + 1, dismiss.currentMenu.getScrollTop() + 1 + dismiss.visibleRows / 2));
                            }
                        }

                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    } else{
                        // Without headers, moving down from the last item wraps to 0.
                        if( dismiss.currentMenu.getSelectedIndex() < dismiss.currentMenu.size() - 1 ){
                            dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() + 1));
                        } else{
                            dismiss.currentMenu.setSelectedIndex((short)0);
                        }

                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    }

                    actionStartTime = currentTime;
                } else if( command2 == 17 ){
                    // Command 17 on an enabled item steps a choice forward; any other item type
                    // closes the menu, so the release block below runs after applyItem.
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() ){
                        if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                            dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                        } else{
                            dismiss.inEditMode = false;
                        }

                        // In menus 65 and 66, the selected row 0–8 is written straight into
                        // Settings.colorScheme or Settings.pointSize.
                        if( dismiss.currentMenu.getMenuId() == 65 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.colorScheme = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        if( dismiss.currentMenu.getMenuId() == 66 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.pointSize = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    }
                } else if( command2 == 16 ){
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() ){
                        // Command 16 keeps the menu open for submenus, choices, toggles, numbers
                        // and items whose closesMenu is false; all other items close it after
                        // applyItem.
                        dismiss.inEditMode = dismiss.currentMenu.getSelectedItem().hasFlags() || dismiss.currentMenu.getSelectedItem().isChoice() || dismiss.currentMenu.getSelectedItem().isNumeric() || dismiss.currentMenu.getSelectedItem().isComposite() || !dismiss.currentMenu.getSelectedItem().closesMenu();
                        if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                            dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                        }

                        if( dismiss.currentMenu.getSelectedItem().isComposite() ){
                            dismiss.currentMenu.getSelectedItem().increaseNumber(passes);
                        }

                        if( dismiss.currentMenu.getMenuId() == 65 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.colorScheme = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        if( dismiss.currentMenu.getMenuId() == 66 && dismiss.currentMenu.getSelectedIndex() < 9 ){
                            Settings.pointSize = (byte)dismiss.currentMenu.getSelectedIndex();
                        }

                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    }
                } else if( command2 == 15 ){
                    dismiss.currentMenu.resetKeySearch();

                    // step the value forward if the item takes one, else page down
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() && (dismiss.currentMenu.getSelectedItem().hasFlags() || dismiss.currentMenu.getSelectedItem().isChoice() || dismiss.currentMenu.getSelectedItem().isComposite()) ){
                        if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                            dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                        }

                        if( dismiss.currentMenu.getSelectedItem().isComposite() ){
                            dismiss.currentMenu.getSelectedItem().increaseNumber(passes);
                        }

                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    } else if( dismiss.currentMenu.size() > 10 ){
                        dismiss.currentMenu.setSelectedIndex((short)(dismiss.currentMenu.getSelectedIndex() + dismiss.visibleRows - 1));
                        dismiss.currentMenu.updateScroll(-1, dismiss.visibleRows, true);
                    }
                } else if( command2 == 14 ){
                    dismiss.currentMenu.resetKeySearch();

                    // step the value back, else return to the parent menu
                    if( dismiss.currentMenu.getSelectedItem().isEnabled() && dismiss.currentMenu.getSelectedItem().isChoice() && dismiss.currentMenu.getSelectedItem().isMultiline() ){
                        dismiss.currentMenu.getSelectedItem().selectPrevious(passes);
                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    } else if( dismiss.currentMenu.getSelectedItem().isEnabled() && dismiss.currentMenu.getSelectedItem().isComposite() && dismiss.currentMenu.getSelectedItem().isMultiline() ){
                        dismiss.currentMenu.getSelectedItem().decrease(passes);
                        dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                    } else if( !dismiss.currentMenu.isFlagged() ){
                        if( dismiss.currentMenu.getParent() != null ){
                            MenuList x = dismiss.currentMenu;
                            dismiss.currentMenu = dismiss.currentMenu.getParent();
                            x.dispose();
                        } else{
                            dismiss.inEditMode = false;
                        }
                    }
                } else if( dismiss.currentMenu.isBuilt() ){
                    // number keys search items by letter
                    dismiss.currentMenu.handleKey(command2, lastEventTime);
                } else{
                    // select item by direct number
                    int ch = command2;
                    byte result = 0;
                    // Commands 27–38 index Settings.thresholdModes at 0–11; a value of 2 closes
                    // the menu. Any other command leaves result at 0.
                    if( ch >= 27 && ch <= 38 ){
                        result = Settings.thresholdModes[ch - 27];
                    }
                    if( result == 2 ){
                        dismiss.inEditMode = false;
                    }
                    else {
                        dismiss.selectedIndex = -1;
                        // Digits 1–9 pick rows 0–8, and 0 picks row 9 only when the menu has a
                        // zero-key item. A row at or past size() is ignored.
                        if( command2 == 1 ){
                            dismiss.selectedIndex = 0;
                        } else if( command2 == 2 ){
                            dismiss.selectedIndex = 1;
                        } else if( command2 == 3 ){
                            dismiss.selectedIndex = 2;
                        } else if( command2 == 4 ){
                            dismiss.selectedIndex = 3;
                        } else if( command2 == 5 ){
                            dismiss.selectedIndex = 4;
                        } else if( command2 == 6 ){
                            dismiss.selectedIndex = 5;
                        } else if( command2 == 7 ){
                            dismiss.selectedIndex = 6;
                        } else if( command2 == 8 ){
                            dismiss.selectedIndex = 7;
                        } else if( command2 == 9 ){
                            dismiss.selectedIndex = 8;
                        } else if( command2 == 0 && dismiss.currentMenu.isEnabled() ){
                            dismiss.selectedIndex = 9;
                        }

                        if( dismiss.selectedIndex >= 0 && dismiss.selectedIndex < dismiss.currentMenu.size() ){
                            dismiss.currentMenu.setSelectedIndex((short)dismiss.selectedIndex);
                            if( dismiss.currentMenu.getSelectedItem().isEnabled() ){
                                // A digit-picked item keeps the menu open only if it is a choice
                                // or number that does not close the menu; everything else closes
                                // it after one step and applyItem.
                                dismiss.inEditMode = (dismiss.currentMenu.getSelectedItem().isChoice() || dismiss.currentMenu.getSelectedItem().isComposite()) && !dismiss.currentMenu.getSelectedItem().closesMenu();
                                if( dismiss.currentMenu.getSelectedItem().isChoice() ){
                                    dismiss.currentMenu.getSelectedItem().nextChoice(passes);
                                }

                                if( dismiss.currentMenu.getSelectedItem().isComposite() ){
                                    dismiss.currentMenu.getSelectedItem().increaseNumber(passes);
                                }

                                dismiss.applyItem(dismiss.currentMenu.getSelectedItem());
                            }
                        }
                    }
                }
            } else{
                dismiss.inEditMode = false;
            }

            // Once the menu has closed, the parent chain is walked from the current menu upward,
            // disposing each one. menuItems is then emptied, trimmed and dropped, and currentMenu
            // is nulled so the next command opens a fresh menu.
            if( !dismiss.inEditMode && dismiss.currentMenu != null ){
                // release all open menus
                MenuList x = dismiss.currentMenu;
                while( x != null ){
                    MenuList y = x.getParent();
                    x.dispose();
                    x = y;
                }

                if( dismiss.currentMenu.getParent() != null ){
                    dismiss.currentMenu.getParent().dispose();
                }

                dismiss.currentMenu.dispose();
                if( dismiss.menuItems != null ){
                    dismiss.menuItems.removeAllElements();
                    dismiss.menuItems.trimToSize();
                    dismiss.menuItems = null;
                }

                dismiss.currentMenu = null;
            }

            // The menu layer consumes the key, so neither the screen handlers nor lastAction see
            // it.
            repaint();
            serviceRepaints();
            return;
        }

        // --- Text panel overlay (keys 12-15 scroll, any other key dismisses) ---
        if( activeAlert != null ){
            int key2 = command;
            Canvas doNothing1 = this;
            // Keys 14 and 15 call the same scroll methods as 12 and 13 but pass true. Exceptions
            // from the panel are swallowed, so a failing scroll still repaints and returns.
            try{
                if( key2 == 12 && activeAlert != null ){
                    activeAlert.scrollUp(false);
                } else if( key2 == 14 && activeAlert != null ){
                    activeAlert.scrollUp(true);
                } else if( key2 == 13 && activeAlert != null ){
                    activeAlert.scrollDown(false);
                } else if( key2 == 15 && activeAlert != null ){
                    activeAlert.scrollDown(true);
                } else{
                    activeAlert = null;
                }
            } catch( Exception exception ){
            }

            doNothing1.repaint();
            doNothing1.serviceRepaints();
            return;
        }

        // Screen-switch commands run before focus mode and the per-mode switch, so after setMode
        // the same command also reaches the new mode's handler. For example, command 3 ends in the
        // mode 2 handler, which clears dragging.
        switch( command ){
            case 0:
                // Command 0 and commands 27–38 run the action configured for that key in Settings.
                runCommand(command, Settings.zeroKeyAction);
                break;
            case 1: {
                JourneyCanvas b = this;
                if( mode == 0 ){
                    // Pressing 1 again in mode 0 advances the slide cyclically: with 3 slideDefs,
                    // index 2 goes to 0. From another mode it switches to mode 0 at the saved
                    // slide.
                    b.argValues[0] = (b.argValues[0] + 1) % Settings.unusedList.length;
                } else{
                    b.setMode((byte)0);
                }

                b.loadSlideData();
                actionStartTime = currentTime;
                break;
            }
            case 2: {
                JourneyCanvas b = this;
                // An empty filtered list is rebuilt first so the list screen has entries.
                if( TrackStore.filteredWaypoints.size() == 0 ){
                    TrackStore.rebuildCategoryList();
                }

                try{
                    // In mode 1 the sort order flips while the cursor stays on the same waypoint,
                    // found again by indexOf after sorting. If that waypoint's zoom differs from
                    // the current category, the category switches to it and the list is rebuilt.
                    if( b.mode == 1 ){
                        b.ascending = !b.ascending;
                        Waypoint2 x = (Waypoint2)TrackStore.filteredWaypoints.elementAt(b.listIndex);
                        TrackStore.sortWaypoints(b.ascending, false);
                        Waypoint2 v = x;
                        JourneyCanvas b2 = b;
                        if( activeListIndex != v.zoom ){
                            activeListIndex = v.zoom;
                            TrackStore.rebuildCategoryList();
                        }

                        b2.listIndex = TrackStore.filteredWaypoints.indexOf(v);
                        // Centres the cursor: listIndex 20 with 10 visible rows gives max(0, 1 +
                        // 20 - 5) = 16. Neither correction applies, since 20 is not below 16 and
                        // is below 16 + 9.
                        b2.listScrollTop = Math.max(0, 1 + b2.listIndex - b2.listVisibleCount / 2);
                        if( b2.listIndex < b2.listScrollTop ){
                            b2.listScrollTop = b2.listIndex;
                        }

                        if( b2.listIndex >= b2.listScrollTop + b2.listVisibleCount - 1 ){
                            b2.listScrollTop = b2.listIndex - b2.listVisibleCount + 1;
                        }
                    } else if( TrackStore.filteredWaypoints.size() < 100 ){
                        TrackStore.sortWaypoints(b.ascending, false);
                    } else{
                        new ActionThread(b, (short)12, b.ascending ? 1 : 0);
                    }
                } catch( Exception e ){
                    // A failure is logged under "WPTSELECT", and the mode still switches to the
                    // list.
                    Settings.logError(e.toString(), "WPTSELECT");
                }

                b.setMode((byte)1);
                actionStartTime = currentTime;
                break;
            }
            case 3: {
                JourneyCanvas b = this;
                if( mode == 2 ){
                    // Pressing 3 again in route mode moves to the nearest route point and selects
                    // it when one exists.
                    TrackStore.advanceToNearestRoutePoint();
                    if( TrackStore.activeRouteIndex >= 0 ){
                        b.mapScreen.selection = TrackStore.activeRouteIndex;
                    }
                } else if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    b.mapScreen.zoomFactor = MathUtils.smoothValue(b.mapScreen.zoomFactor, TMJ.mapTiles[0].zoom);
                    b.mapScreen.displayScale = b.mapScreen.zoomFactor * Geodesy.metersPerUnit;
                }

                // Data-screen selections below -1 encode a route point as -2 - index, the encoding
                // command 9 writes. Decoding clamps to the route: a selection of -5 gives point 3.
                if( b.mode == 8 && Settings.featureFlags[26] && TrackStore.activeRoutePoint != null && b.dataScreen.getSelected() < -1 ){
                    b.mapScreen.selection = Math.max(0, Math.min(-b.dataScreen.getSelected() - 2, TrackStore.routePoints.size() - 1));
                }

                b.setMode((byte)2);
                actionStartTime = currentTime;
                break;
            }
            case 4: {
                JourneyCanvas b = this;
                clearRequested = false;
                // Leaving mode 5 with routing enabled and a non-zero preview point moves the map
                // centre to the preview. Zero latitude and longitude together count as no preview.
                if( b.mode == 5 && Settings.syncPlanAndMap && (Settings.mapSource > 0 || b.mapScreen.routeLine != null && Geofence.fences.size() > 0) && (b.mapScreen.previewLatitude != 0.0D || b.mapScreen.previewLongitude != 0.0D) ){
                    Settings.sectionFlagsC[17] = Settings.sectionFlagsE[17];
                    b.mapScreen.latitude = b.mapScreen.previewLatitude;
                    b.mapScreen.longitude = b.mapScreen.previewLongitude;
                    Geodesy.setLatitude(b.mapScreen.latitude);
                    b.mapScreen.scale = b.mapScreen.zoom * Geodesy.metersPerUnit;
                } else if( b.mode == 3 ){
                    // A second, fourth and so on consecutive press of 4 in mode 3 runs a full
                    // mapScreen update. The first press of a run resets zoom from screenWidth ÷
                    // profileDistance × 111319 ÷ metersPerUnit and does a lighter update.
                    if( (lastAlertType % 2) == 1 ){
                        Settings.sectionFlagsC[17] = false;
                        b.mapScreen.update(true, true, true, true, true, true, false);
                    } else{
                        Settings.sectionFlagsC[17] = false;
                        b.mapScreen.zoom = (double)JourneyCanvas.screenWidth / Settings.profileDistance * 111319.0D / Geodesy.metersPerUnit;
                        b.mapScreen.scale = b.mapScreen.zoom * Geodesy.metersPerUnit;
                        b.mapScreen.update(true, false, false, false, false, false, false);
                    }
                } else if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    b.mapScreen.zoom = MathUtils.smoothValue(b.mapScreen.zoom, TMJ.mapTiles[0].zoom);
                    b.mapScreen.scale = b.mapScreen.zoom * Geodesy.metersPerUnit;
                }

                b.setMode((byte)3);
                b.needsRedraw = true;
                break;
            }
            case 5: {
                JourneyCanvas b = this;
                clearRequested = false;
                if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    // Smoothing is done on rawZoom × 0.85 and the result divided back: a rawZoom
                    // of 100 is smoothed as 85, and the result is divided by 0.85.
                    b.mapScreen.rawZoom = MathUtils.smoothValue(b.mapScreen.rawZoom * 0.85D, TMJ.mapTiles[0].zoom) / 0.85D;
                    b.mapScreen.zoomPx = b.mapScreen.rawZoom * Geodesy.metersPerUnit;
                }

                b.setMode((byte)4);
                b.needsRedraw = true;
                break;
            }
            case 6: {
                JourneyCanvas b = this;
                clearRequested = false;
                if( b.mode == 5 ){
                    // Inside an enabled geofence, the preview centres on the smoothed GPS point.
                    // Otherwise it centres on the fence bounds' midpoint: south 10 and north 12
                    // give latitude 11.
                    if( Geofence.isEnabled() && Geofence.containsPoint(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude) ){
                        b.mapScreen.previewLatitude = JourneyTracker.smoothedPoint.latitude;
                        b.mapScreen.previewLongitude = JourneyTracker.smoothedPoint.longitude;
                    } else if( Geofence.isEnabled() && Geofence.hasBounds() ){
                        Settings.sectionFlagsE[17] = false;
                        b.mapScreen.previewLatitude = (Geofence.bounds().south + Geofence.bounds().north) / 2.0D;
                        b.mapScreen.previewLongitude = (Geofence.bounds().west + Geofence.bounds().east) / 2.0D;
                    }
                } else if( b.mode == 3 && Settings.syncPlanAndMap ){
                    Settings.sectionFlagsE[17] = Settings.sectionFlagsC[17];
                    if( Settings.sectionFlagsH[18] ){
                        Tile.clearAll();
                    }

                    b.mapScreen.previewLatitude = b.mapScreen.latitude;
                    b.mapScreen.previewLongitude = b.mapScreen.longitude;
                } else if( Settings.sectionFlagsH[18] ){
                    Tile.clearAll();
                }
                b.setMode((byte)5);
                // Tile size is refreshed after the mode change, for the mode now active.
                MapTile.updateTileSize();
                break;
            }
            case 7: {
                JourneyCanvas b = this;
                // Pressing 7 again in mode 6 advances the grid page cyclically over
                // Settings.gridDefs; from another mode it opens mode 6 at the saved page.
                if( mode == 6 ){
                    b.argValues[3] = (b.argValues[3] + 1) % Settings.gridDefs.length;
                } else{
                    b.setMode((byte)6);
                }

                b.helpScreen.loadPage(b.argValues[3]);
                break;
            }
            case 8: {
                JourneyCanvas b = this;
                clearRequested = false;
                if( b.mode == 7 ){
                    // Without animation modeIndex cycles 0→1→2→0; with animation it alternates
                    // between 0 and 2, and a 1 goes to 0.
                    if( !b.animating ){
                        b.mapScreen.modeIndex = (byte)((b.mapScreen.modeIndex + 1) % 3);
                    } else if( b.mapScreen.modeIndex == 0 ){
                        b.mapScreen.modeIndex = 2;
                    } else{
                        b.mapScreen.modeIndex = 0;
                    }

                    // In modeIndex 2 with a following track point, bearing is baseBearing minus
                    // the bearing from the current to the next track point. It is then wrapped
                    // into -180…180: 10 - 300 = -290 becomes 70.
                    if( Settings.sectionFlagsF[17] && b.mapScreen.modeIndex == 2 && b.mapScreen.trackIndex >= 0 && b.mapScreen.trackIndex < TrackStore.trackPoints.size() - 1 ){
                        try{
                            b.mapScreen.bearing = b.mapScreen.baseBearing - (int)GeoPoint.bearing((GeoPoint)TrackStore.trackPoints.elementAt(b.mapScreen.trackIndex), (GeoPoint)TrackStore.trackPoints.elementAt(b.mapScreen.trackIndex + 1));

                            while( b.mapScreen.bearing > 180.0F ){
                                b.mapScreen.bearing -= 360.0F;
                            }

                            while( b.mapScreen.bearing < -180.0F ){
                                b.mapScreen.bearing += 360.0F;
                            }
                        } catch( Exception e ){
                            System.out.print("2-" + e.toString());
                        }
                    }
                } else if( b.mode == 8 ){
                    // Coming from the data screen, the map's route index follows the data screen
                    // selection unless flag G[17] is set.
                    if( !Settings.featureFlags[17] && Settings.sectionFlagsF[17] ){
                        b.mapScreen.trackIndex = b.dataScreen.getSelected();
                    }
                } else if( Settings.sectionFlagsD[22] && Settings.sectionFlagsH[13] && TMJ.mapTiles[0] != null ){
                    b.mapScreen.tilt = MathUtils.smoothValue(b.mapScreen.tilt, TMJ.mapTiles[0].zoom);
                    b.mapScreen.tiltDeg = b.mapScreen.tilt * Geodesy.metersPerUnit;
                }

                b.setMode((byte)7);
                b.needsRedraw = true;
                break;
            }
            case 9: {
                JourneyCanvas b = this;
                if( mode == 8 ){
                    Settings.featureFlags[17] = false;
                    // Alternate presses of 9 in mode 8 rebuild the axes at the first section
                    // (count even) or the last section (count odd).
                    if( (lastAlertType % 2) == 0 ){
                        b.dataScreen.rebuildAxes(true, 0);
                    } else{
                        b.dataScreen.rebuildAxes(true, TrackStore.trackSections.size() - 1);
                    }
                } else if( b.mode == 7 ){
                    if( !Settings.featureFlags[17] && Settings.sectionFlagsF[17] ){
                        b.dataScreen.scrollToIndex(b.mapScreen.trackIndex);
                    }
                } else if( b.mode == 2 && Settings.featureFlags[26] && TrackStore.activeRoutePoint != null && !Settings.featureFlags[17] && b.mapScreen.selection >= TrackStore.activeRouteIndex ){
                    b.dataScreen.scrollToIndex(-2 - b.mapScreen.selection);
                }

                b.setMode((byte)8);
                break;
            }
            case 17: {
                JourneyCanvas dismiss2 = this;
                actionStartTime = currentTime;
                // Command 17 opens menu 1 from any mode and records the waypoint under the list
                // cursor even when the list is not showing.
                if( dismiss2.listIndex >= 0 && dismiss2.listIndex < TrackStore.filteredWaypoints.size() ){
                    dismiss2.selectedWaypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss2.listIndex);
                }

                dismiss2.currentMenu = new MenuList((short)1, null, dismiss2);
                dismiss2.inEditMode = true;
                dismiss2.updateCurrentPosition();
                break;
            }
            case 18: {
                JourneyCanvas dismiss2 = this;
                int menuType = 0;
                // Each display mode has its own menu id; mode 9 and any unlisted mode open no
                // menu, and the key only stamps shortPause.
                if( dismiss2.mode == 0 ){
                    menuType = 40;
                } else if( dismiss2.mode == 3 ){
                    menuType = 8;
                } else if( dismiss2.mode == 1 ){
                    menuType = 10;
                } else if( dismiss2.mode == 10 ){
                    menuType = 6;
                } else if( dismiss2.mode == 5 ){
                    menuType = 7;
                } else if( dismiss2.mode == 2 ){
                    menuType = 11;
                } else if( dismiss2.mode == 4 ){
                    menuType = 17;
                } else if( dismiss2.mode == 6 ){
                    menuType = 89;
                } else if( dismiss2.mode == 7 ){
                    menuType = 50;
                } else if( dismiss2.mode == 8 ){
                    menuType = 29;
                }

                if( menuType > 0 ){
                    if( dismiss2.listIndex >= 0 && dismiss2.listIndex < TrackStore.filteredWaypoints.size() ){
                        dismiss2.selectedWaypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss2.listIndex);
                    }

                    dismiss2.currentMenu = new MenuList((short)menuType, null, dismiss2);
                    dismiss2.inEditMode = true;
                    dismiss2.updateCurrentPosition();
                }

                actionStartTime = currentTime;
                break;
            }
            case 27:
                runCommand(command, Settings.thresholdModes[0]);
                break;
            case 28:
                runCommand(command, Settings.thresholdModes[1]);
                break;
            case 29:
                runCommand(command, Settings.thresholdModes[2]);
                break;
            case 30:
                runCommand(command, Settings.thresholdModes[3]);
                break;
            case 31:
                runCommand(command, Settings.thresholdModes[4]);
                break;
            case 32:
                runCommand(command, Settings.thresholdModes[5]);
                break;
            case 33:
                runCommand(command, Settings.thresholdModes[6]);
                break;
            case 34:
                runCommand(command, Settings.thresholdModes[7]);
                break;
            case 35:
                runCommand(command, Settings.thresholdModes[8]);
                break;
            case 36:
                runCommand(command, Settings.thresholdModes[9]);
                break;
            case 37:
                runCommand(command, Settings.thresholdModes[10]);
                break;
            case 38:
                runCommand(command, Settings.thresholdModes[11]);
                break;
            default:
                break;
        }

        // --- Focus mode: keys move the focus, digits or select switch display mode ---
        if( focusIndex >= 0 ){
            int key3 = command;
            JourneyCanvas doNothing2 = this;
            if( key3 != 19 && key3 != 20 && key3 != 18 && key3 != 0 ){
                // Focus moves on a 3 × 3 grid numbered 0–8. Up adds 6 mod 9 (1 → 7), down adds 3,
                // left adds 8 (0 → 8) and right adds 1 (8 → 0), so left and right run on across
                // rows.
                if( key3 == 12 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 6) % 9);
                } else if( key3 == 13 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 3) % 9);
                } else if( key3 == 14 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 8) % 9);
                } else if( key3 == 15 ){
                    doNothing2.focusIndex = (byte)((doNothing2.focusIndex + 1) % 9);
                } else if( key3 == 1 ){
                    doNothing2.setMode((byte)0);
                } else if( key3 == 2 ){
                    doNothing2.setMode((byte)1);
                } else if( key3 == 3 ){
                    doNothing2.setMode((byte)2);
                } else if( key3 == 4 ){
                    doNothing2.setMode((byte)3);
                } else if( key3 == 5 ){
                    doNothing2.setMode((byte)4);
                } else if( key3 == 6 ){
                    doNothing2.setMode((byte)5);
                } else if( key3 == 7 ){
                    doNothing2.setMode((byte)6);
                } else if( key3 == 8 ){
                    doNothing2.setMode((byte)7);
                } else if( key3 == 9 ){
                    doNothing2.setMode((byte)8);
                }
                // activate focused item
                else if( key3 == 16 || key3 == 17 ){
                    doNothing2.setMode(doNothing2.focusIndex);
                }
            } else{
                doNothing2.focusIndex = -1;
            }

            // Focus mode consumes the key, so the per-mode handler and lastAction are skipped.
            doNothing2.repaint();
            doNothing2.serviceRepaints();
            return;
        }

        // --- Per-screen key handling by display mode ---
        modeSwitch:
        switch( mode ){
            case 0:
                moveSelection(command, repeat);
                break;
            case 1: {
                boolean b2 = repeat;
                int x2 = command;
                JourneyCanvas dismiss3 = this;
                switch( x2 ){
                    case 10:
                        // show selected waypoint on the map
                        if( TrackStore.filteredWaypoints.size() > 0 && dismiss3.listIndex < TrackStore.filteredWaypoints.size() ){
                            dismiss3.mapScreen.latitude = ((Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.latitude;
                            dismiss3.mapScreen.longitude = ((Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.longitude;
                            dismiss3.mapScreen.previewLatitude = ((Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.latitude;
                            dismiss3.mapScreen.previewLongitude = ((Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex)).location.longitude;
                            if( dismiss3.lastMapMode == 5 && (Settings.mapSource > 0 || Geofence.fences.size() > 0 && Geofence.containsPoint(dismiss3.mapScreen.latitude, dismiss3.mapScreen.longitude) ) ){
                                dismiss3.setMode((byte)5);
                                Settings.sectionFlagsE[17] = false;
                            } else{
                                dismiss3.setMode((byte)3);
                                Geodesy.setLatitude(dismiss3.mapScreen.latitude);
                                dismiss3.mapScreen.scale = dismiss3.mapScreen.zoom * Geodesy.metersPerUnit;
                                Settings.sectionFlagsC[17] = false;
                            }
                        }
                        break;
                    case 11:
                        // Opens an input screen with code 9 for the row under the cursor.
                        new InputScreen(dismiss3.midlet, dismiss3, 9, dismiss3.listIndex).show();
                        break;
                    case 12:
                        // scroll up
                        if( dismiss3.listIndex > 0 ){
                            if( JourneyCanvas.alertType > 70 && TrackStore.filteredWaypoints.size() > 30 ){
                                dismiss3.listIndex = Math.max(0, dismiss3.listIndex - 5);
                            } else if( JourneyCanvas.alertType > 40 && TrackStore.filteredWaypoints.size() > 20 ){
                                dismiss3.listIndex = Math.max(0, dismiss3.listIndex - 3);
                            } else{
                                --dismiss3.listIndex;
                            }

                            if( dismiss3.listIndex < dismiss3.listScrollTop ){
                                dismiss3.listScrollTop = dismiss3.listIndex;
                            }
                        } else if( !b2 ){
                            dismiss3.listIndex = Math.max(TrackStore.filteredWaypoints.size() - 1, 0);
                            dismiss3.listScrollTop = Math.max(dismiss3.listIndex - dismiss3.listVisibleCount + 1, 0);
                        }

                        actionStartTime = currentTime;
                        break;
                    case 13:
                        // scroll down
                        if( dismiss3.listIndex < TrackStore.filteredWaypoints.size() - 1 ){
                            if( JourneyCanvas.alertType > 70 && TrackStore.filteredWaypoints.size() > 30 ){
                                dismiss3.listIndex = Math.min(dismiss3.listIndex + 5, TrackStore.filteredWaypoints.size() - 1);
                            } else if( JourneyCanvas.alertType > 40 && TrackStore.filteredWaypoints.size() > 20 ){
                                dismiss3.listIndex = Math.min(dismiss3.listIndex + 3, TrackStore.filteredWaypoints.size() - 1);
                            } else{
                                ++dismiss3.listIndex;
                            }

                            // At scrollTop 0 with 10 visible rows, index 9 keeps top 0 and index
                            // 10 makes it 1.
                            if( dismiss3.listIndex >= dismiss3.listScrollTop + dismiss3.listVisibleCount - 1 ){
                                dismiss3.listScrollTop = dismiss3.listIndex - dismiss3.listVisibleCount + 1;
                            }
                        } else if( !b2 ){
                            dismiss3.listIndex = 0;
                            dismiss3.listScrollTop = 0;
                        }

                        actionStartTime = currentTime;
                        break;
                    case 14:
                        // previous category
                        dismiss3.menuSlots[activeListIndex] = (short)dismiss3.listIndex;
                        // Left steps the category back by one (adding 9 mod 10). Category 0 is
                        // skipped when there are no default waypoints and 9 when there are no
                        // search results, so 0 can go to 9 and then to 8. A held key stops at
                        // category 1.
                        if( !b2 || activeListIndex > 1 ){
                            activeListIndex = (byte)(((activeListIndex + 9) % 10));
                        }

                        if( activeListIndex == 0 && TrackStore.defaultWaypointCount == 0 ){
                            activeListIndex = 9;
                        }

                        if( activeListIndex == 9 && TrackStore.searchResults.size() == 0 ){
                            activeListIndex = 8;
                        }

                        dismiss3.listIndex = dismiss3.menuSlots[activeListIndex];
                        TrackStore.rebuildCategoryList();
                        TrackStore.sortWaypoints(dismiss3.ascending, false);
                        break;
                    case 15:
                        // next category
                        dismiss3.menuSlots[activeListIndex] = (short)dismiss3.listIndex;
                        // Right steps the category forward. A held key stops at 8, an empty search
                        // skips 9 to 0, and no default waypoints skips 0 to 1.
                        if( !b2 || activeListIndex < 8 ){
                            activeListIndex = (byte)((activeListIndex + 1) % 10);
                        }

                        if( activeListIndex == 9 && TrackStore.searchResults.size() == 0 ){
                            activeListIndex = 0;
                        }

                        if( activeListIndex == 0 && TrackStore.defaultWaypointCount == 0 ){
                            activeListIndex = 1;
                        }

                        dismiss3.listIndex = dismiss3.menuSlots[activeListIndex];
                        TrackStore.rebuildCategoryList();
                        TrackStore.sortWaypoints(dismiss3.ascending, false);
                        break;
                    case 16:
                        // toggle selected waypoint as the active one
                        if( TrackStore.filteredWaypoints.size() > 0 ){
                            // Pressing select on the active waypoint clears it. Any other row
                            // becomes active, and the bearing to it is recomputed.
                            if( TrackStore.activeWaypoint == (Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex) ){
                                TrackStore.activeWaypoint = null;
                            } else{
                                TrackStore.setActiveWaypoint((Waypoint2)TrackStore.filteredWaypoints.elementAt(dismiss3.listIndex));
                                JourneyTracker.updateWaypointBearing();
                            }
                        } else{
                            TrackStore.activeWaypoint = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                boolean z = repeat;
                int x3 = command;
                JourneyCanvas b = this;
                // Set on every key in this mode, before the empty-route check.
                b.deadlineTime = currentTime + 500L;
                // With no route points this break leaves the mode switch, so dragging keeps its
                // value.
                if( TrackStore.routePoints.size() == 0 ){
                    break;
                }

                switch( x3 ){
                    case 10:
                        // 0.8 and 1.25 are reciprocals, so one zoom-in followed by one zoom-out
                        // returns to the same factor.
                        b.mapScreen.zoomFactor *= 0.8D;
                        b.mapScreen.displayScale = b.mapScreen.zoomFactor * Geodesy.metersPerUnit;
                        break modeSwitch;
                    case 11:
                        b.mapScreen.zoomFactor *= 1.25D;
                        b.mapScreen.displayScale = b.mapScreen.zoomFactor * Geodesy.metersPerUnit;
                        break modeSwitch;
                    case 12:
                        // Latitude moves by 3 ÷ displayScale per press, 0.003 at a scale of 1000.
                        // The point's ECEF form is refreshed and its mode reset to 0 before the
                        // route is recalculated.
                        if( b.dragging ){
                            // shift the selected point
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.latitude += 3.0D / b.mapScreen.displayScale;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // move selection up
                            if( b.mapScreen.selection > 0 ){
                                --b.mapScreen.selection;
                                if( b.mapScreen.selection < b.mapScreen.scrollTop ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection;
                                }
                            } else if( b.mapScreen.selection == 0 && !z ){
                                b.mapScreen.selection = TrackStore.routePoints.size() - 1;
                            }
                        }
                        break modeSwitch;
                    case 13:
                        if( b.dragging ){
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.latitude -= 3.0D / b.mapScreen.displayScale;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // move selection down
                            if( b.mapScreen.selection < TrackStore.routePoints.size() - 1 ){
                                ++b.mapScreen.selection;
                                // Keeps the selection within the pageRows rows shown from
                                // scrollTop.
                                if( b.mapScreen.selection >= b.mapScreen.scrollTop + b.mapScreen.pageRows - 1 ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection - b.mapScreen.pageRows + 1;
                                }
                            } else if( b.mapScreen.selection == TrackStore.routePoints.size() - 1 && !z ){
                                b.mapScreen.selection = 0;
                            }
                        }
                        break modeSwitch;
                    case 14:
                        // Longitude moves by 3 ÷ zoomFactor, unlike latitude, which uses
                        // displayScale.
                        if( b.dragging ){
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.longitude -= 3.0D / b.mapScreen.zoomFactor;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // selection up by 10
                            if( b.mapScreen.selection > 0 ){
                                b.mapScreen.selection -= 10;
                                if( b.mapScreen.selection < 0 ){
                                    b.mapScreen.selection = 0;
                                }

                                if( b.mapScreen.selection < b.mapScreen.scrollTop ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection;
                                }
                            }
                        }
                        break modeSwitch;
                    case 15:
                        if( b.dragging ){
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.longitude += 3.0D / b.mapScreen.zoomFactor;
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).location.updateEcef();
                            ((MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection)).mode = 0;
                            TrackStore.recalculateRoute();
                        } else{
                            // selection down by 10
                            if( b.mapScreen.selection < TrackStore.routePoints.size() - 1 ){
                                b.mapScreen.selection += 10;
                                if( b.mapScreen.selection > TrackStore.routePoints.size() - 1 ){
                                    b.mapScreen.selection = TrackStore.routePoints.size() - 1;
                                }

                                if( b.mapScreen.selection >= b.mapScreen.scrollTop + b.mapScreen.pageRows - 1 ){
                                    b.mapScreen.scrollTop = b.mapScreen.selection - b.mapScreen.pageRows + 1;
                                }
                            }
                        }
                        break modeSwitch;
                    case 16:
                        // Select toggles the active route point: choosing it again resets the
                        // route state. The route is recalculated either way.
                        if( !b.dragging ){
                            if( TrackStore.activeRoutePoint == (MapPoint)TrackStore.routePoints.elementAt(b.mapScreen.selection) ){
                                TrackStore.resetRouteState();
                            } else{
                                TrackStore.setActiveRoutePoint(b.mapScreen.selection);
                            }
                            TrackStore.recalculateRoute();
                            break modeSwitch;
                        }
                        // Select while dragging, and any other command, drop out to the line below
                        // and end dragging.
                        break;
                    default:
                        break;
                }

                b.dragging = false;
                break;
            }
            case 3:
                mapScreen.handleKey(command, alertType);
                break;
            case 4:
                mapScreen.handleMove(command, alertType);
                break;
            case 5:
                mapScreen.handleZoom(command, alertType);
                break;
            case 6: {
                int key = command;
                JourneyCanvas b = this;
                // Left steps the page back, but any result below 2 wraps to the last page; with 6
                // gridDefs, page 2 goes to 5. Pages 0 and 1 are reached only with up and down.
                if( key == 14 ){
                    b.argValues[3] = (b.argValues[3] + Settings.gridDefs.length - 1) % Settings.gridDefs.length;
                    if( b.argValues[3] < 2 ){
                        b.argValues[3] = Settings.gridDefs.length - 1;
                    }
                } else if( key == 15 ){
                    // Right steps forward, and a wrap below 2 lands on 2: with 6 gridDefs, page 5
                    // goes to 2.
                    b.argValues[3] = (b.argValues[3] + 1) % Settings.gridDefs.length;
                    if( b.argValues[3] < 2 ){
                        b.argValues[3] = 2;
                    }
                } else if( key == 12 ){
                    // Up and down both toggle between pages 0 and 1; from page 4, (4 + 1) % 2
                    // gives 1.
                    b.argValues[3] = (b.argValues[3] + 1) % 2;
                } else if( key == 13 ){
                    b.argValues[3] = (b.argValues[3] + 1) % 2;
                } else if( key == 16 ){
                    Settings.darkGaugeBackground = !Settings.darkGaugeBackground;
                }

                b.helpScreen.loadPage(b.argValues[3]);
                break;
            }
            case 7:
                mapScreen.handleRotate(command, alertType);
                break;
            case 8:
                dataScreen.handleKey(command, alertType);
                break;
            default:
                break;
        }

        // The layers that return early (the keypad lock sequence, menu, text panel, focus mode)
        // leave lastAction unchanged, so same-key counting sees only commands that reach this
        // point.
        lastAction = command;
        // Auto-repeated keys queue a repaint only when not busy and never wait for it; a fresh
        // press also calls serviceRepaints so the screen is drawn before returning.
        if( canDraw && (!repeat || !busy) ){
            repaint();
        }

        if( !repeat && canDraw ){
            serviceRepaints();
        }

    }

/*
 * Turns device key events into screen commands and alerts for the journey display, acting on
 * shared static state in Settings, TrackStore and JourneyTracker. The key callbacks first swap a
 * raw key code for its index in Settings.thresholds, and translateKey then maps that index to a
 * key number that can depend on the current mode. moveSelection steps through track sections or
 * slides and calls loadSlideData, which parses the chosen entry of Settings.unusedList (filled by
 * buildSlideList) into a title, colours, layout bytes and per-cell action codes. runCommand
 * dispatches one action code at a time. showAlert builds a TextPanel held in a static field that
 * all instances share.
 */
	

	/**
	 * The argument is a thresholds index or an unmatched raw code. Index 0 takes its event from
	 * Settings.units and 27 to 38 from Settings.thresholdModes (30 reads element 3). Every other
	 * key keeps event -1 and comes back unchanged.
	 */
	private int translateKey(final int keyCode) {

		byte event = (byte)-1;
		int tempKey = keyCode;

		if (keyCode == 0) {
			event  = Settings.zeroKeyAction;
		} else if (keyCode >= 27 && keyCode <= 38) {
			event = Settings.thresholdModes[keyCode - 27];
		}

		// Event 17 steps forward from the mode: modes 0 to 7 give mode + 2 (mode 3 gives 5), mode
		// 8 wraps to 1 and mode 10 gives 9. Any other mode leaves the key as it was.
		if (event == 17) {
			switch (this.mode) {
				case 0:
					tempKey  = 2;
					break;
				case 1:
					tempKey  = 3;
					break;
				case 2:
					tempKey  = 4;
					break;
				case 3:
					tempKey  = 5;
					break;
				case 4:
					tempKey  = 6;
					break;
				case 5:
					tempKey  = 7;
					break;
				case 6:
					tempKey  = 8;
					break;
				case 7:
					tempKey  = 9;
					break;
				case 8:
					tempKey  = 1;
					break;
				case 10:
					tempKey  = 9;
					break;
			}
		} else if (event == 18) {
			switch (this.mode) {
				case 0:
					tempKey  = 9;
					break;
				case 1:
					tempKey  = 1;
					break;
				case 2:
					tempKey  = 2;
					break;
				case 3:
					tempKey  = 3;
					break;
				case 4:
					tempKey  = 4;
					break;
				case 5:
					tempKey  = 5;
					break;
				case 6:
					tempKey  = 6;
					break;
				case 7:
					tempKey  = 7;
					break;
				case 8: tempKey  = 8;
					break;
				case 10:
					tempKey  = 7;
					break;
			}
		} else if (event == 15) {
			tempKey  = 10;
		} else if (event == 16) {
			tempKey  = 11;
		} else if (event == 21) {
			tempKey  = 12;
		} else if (event == 22) {
			tempKey  = 13;
		} else if (event == 23) {
			tempKey  = 14;
		} else if (event == 24) {
			tempKey  = 15;
		} else if (event == 25) {
			tempKey  = 16;
		} else if (event == 19) {
			tempKey  = 25;
		} else if (event == 20) {
			tempKey  = 26;
		} else if (event == 0) {
			tempKey  = 19;
		}

		return tempKey ;
	}

	/** Navigate between or through different possible settings */
	private void moveSelection(final int keyCode, final boolean repeated) {
		this.hasRepeatEvents();

		// Every navigation key pushes deadlineTime to 2000 past currentTime.
		deadlineTime = currentTime + 2000;

		switch (keyCode) {
			// choose the previous track section

		case 12 :
			// Adding size - 1 before the modulo steps backwards without going negative: with 5
			// sections, index 0 becomes (0 + 4) % 5 = 4. An empty trackSections makes the modulo
			// throw ArithmeticException.
			Settings.unusedIntA = (Settings.unusedIntA + TrackStore.trackSections.size() - 1) % TrackStore.trackSections.size();
			break;

			// choose the next track section

		case 13 :
			Settings.unusedIntA = (Settings.unusedIntA + 1) % TrackStore.trackSections.size();
			break;

			// choose the previous slide from those available

		case 14 :
			// Same backward wrap over the slide list; buildSlideList never leaves this list empty,
			// so the modulo is safe.
			this.argValues[0] = (this.argValues[0] + Settings.unusedList.length - 1) % Settings.unusedList.length;
			break;

			// choose the next slide from those available

		case 15 :
			this.argValues[0] = (this.argValues[0] + 1) % Settings.unusedList.length;
			break;

			// start or stop the stopwatch if the slide shows it

		case 16 :

			// Recording is toggled only if some entry of actionCodes holds 91. It returns straight
			// after reloading so the slide is not loaded a second time below.
			for (int i = 0; i < this.actionCodes.length; i++) {
				if (this.actionCodes[i] == 91) {
					TrackStore.setStopwatchRunning(!Settings.stopwatchRunning);
					this.loadSlideData();
					return;
				}
			}
			break;
		}

		// Reloading after every step keeps the title, colours and cells in step with the new
		// index.
		this.loadSlideData();

		return;
		
	}

	/** Carry out a menu or shortcut command */
	private void runCommand(final int command, final byte actionCode) {

		// command is used only in case 11, where it is compared with lastAction; actionCode picks
		// the action.
		switch (actionCode) {

			case 1: 
				actionStartTime = currentTime;
				// When listIndex is outside filteredWaypoints, the previous selectedWaypoint is
				// kept.
				if (listIndex >= 0 && listIndex < TrackStore.filteredWaypoints.size()) {
					selectedWaypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(listIndex);
				}
				currentMenu = new MenuList((short)1, null, this);
				inEditMode = true;
				this.updateCurrentPosition();
				break;

			case 2: 
				if (listIndex >= 0 && listIndex < TrackStore.filteredWaypoints.size()) {
					selectedWaypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(listIndex);
				}
				currentMenu = new MenuList((short)65, null, this);
				// The colour menu opens with the current Settings.colorScheme already selected.
				currentMenu.setSelectedIndex((short)Settings.colorScheme);
				inEditMode = true;
				this.updateCurrentPosition();
				actionStartTime = currentTime;
				break;
			// Create a waypoint

			case 3: if (BluetoothGpsReader.fixValid) {
					currentMenu = new MenuList((short)45, null, this);
					inEditMode = true;
					this.updateCurrentPosition();
					actionStartTime = currentTime;
				} else {
					this.showAlert("Cannot Create Waypoint", "Current location unknown - GPS signal invalid or device disconnected!", (byte)8, 0);
				}
				break;
				
			// Start/stop recording a hike

			case 4: 
				JourneyTracker.toggleRecording();
				break;
				
				
				
				// toggle night-mode
			case 5: Settings.colorStyle = 1 - Settings.colorStyle; 
				Tile.clearAll();
				Settings.settingsDirty = true;
				flashMessage = Settings.colorStyle == 0 ? "Night Colours: OFF" : "Night Colours: ON";
				autoRefreshTimer = (frameCounter2 + 2); 
				break;

				// start the slideshow
			case 6: 
				inputState = 1;
				flashMessage = "Slideshow Started";
				autoRefreshTimer = (frameCounter2 + 2); break;

				// signal a new section of track
			case 7: 
				JourneyTracker.alertPending = true;
				JourneyTracker.splitPending = true;
				flashMessage = "Start New Section";
				autoRefreshTimer = (frameCounter2 + 2); break;

				// open the image capture screen
			case 8: 
				this.openNameDialog();
				break;

				// initiate audio recording
			case 9: 
				// A null or empty log folder opens an ActionScreen instead of the recorder;
				// openNameDialog makes the same test before the camera.
				if (Settings.logFolder == null || Settings.logFolder.equals("")) {
					ActionScreen actionScreen = new ActionScreen(this.midlet, this, 10, Settings.logFolder);
					actionScreen.show();
				} else {
					final AudioRecorderCanvas voiceRecorderCanvas = new AudioRecorderCanvas(true, this);
					voiceRecorderCanvas.open(this.midlet);
				}
				break;

				// share the current location as an editable message

			case 10: 
				// Latitude and longitude come from the smoothed point with hemisphere letters,
				// followed by the map link to the 8-character short link of that point.
				final String message = 
					"My current location:\nLat: " +
					Formatter.formatCoordinate(JourneyTracker.smoothedPoint.latitude, "NS", true) +
					"\nLng: " +
					Formatter.formatCoordinate(JourneyTracker.smoothedPoint.longitude, "EW", true) +
					"\n" +
					"View on a map:\n" +
					"http://www.routeviewer.example/map/?p=" +
					Formatter.formatLatLonCompact(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 8) + "&m";
				final InputScreen inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", message, null);
				inputScreen.show();
				break;

				// make the nearest waypoint the active location. If it's already active, cancel it

			case 11: 
				// A first press activates the nearest waypoint. If the same command comes again
				// and the nearest is still the active one, it is cleared.
				final Waypoint2 oldWaypoint = TrackStore.activeWaypoint;
				TrackStore.activateNearestWaypoint();
				if (lastAction == command && oldWaypoint == TrackStore.activeWaypoint) {
					TrackStore.activeWaypoint = null;
				}
				break;

				// switch to the next map profile

			case 12: 
				deadlineTime = currentTime + 1000;
				// A press while profileTimer is positive saves the current profile, then looks
				// forward for the next profile whose name lacks a trailing "*". For example, with
				// 4 profiles, profileIndex 2 and profile 3 marked, i = 1 skips 3 and i = 2 picks 0. If
				// every other profile is marked, profileIndex stays put and the same profile is
				// reloaded.
				if (this.profileTimer > 0) {
					Settings.saveProfile(Settings.profileIndex, false);

					for (int i = 1; i < Settings.profiles.length; i++) {
						if (!Settings.profiles[(Settings.profileIndex + i) % Settings.profiles.length].endsWith("*")) {
							Settings.profileIndex = (byte)((Settings.profileIndex + i) % Settings.profiles.length);
							break;
						}
					}

					Settings.loadProfile(Settings.profileIndex);
				}

				this.profileTimer = (byte)4;
				Settings.settingsDirty = true;
				break;

			case 13:	
				// The message reads Settings.stopwatchRunning after setStopwatchRunning, so it reports the
				// state as it is after the call.
				TrackStore.setStopwatchRunning(!Settings.stopwatchRunning);
				flashMessage = Settings.stopwatchRunning ? "StopWatch: STARTED" : "StopWatch: STOPPED";
				autoRefreshTimer = (frameCounter2 + 2); break;

			case 14:
				TrackStore.resetStopwatch();
				flashMessage = "StopWatch: RESET";
				autoRefreshTimer = (frameCounter2 + 2); break;
				
				
			case 26: 
				// The assignment inside the argument flips backlightOn and passes the new value on.
				ChartRenderer.setLights(Settings.backlightOn = !Settings.backlightOn);
				Settings.settingsDirty = true;
				flashMessage = Settings.backlightOn ? "Keep Backlight On: YES" : "Keep Backlight On: NO";
				autoRefreshTimer = (frameCounter2 + 2); break;

				// leave editing mode
			case 27:
				// The mode is stored in focusIndex as editing ends.
				inEditMode = false;
				focusIndex = mode;
				break;

			default:
				break;
		}
	}
	
	protected final void keyReleased(int key) {
		
		// Clears the flag that keyRepeated sets.
		this.gestureDone = false;

	  // A key found in thresholds is replaced by its index; unmatched codes go on unchanged.
	  for (int i = 0; i < Settings.keyCodes.length; i++) {
	  	if (Settings.keyCodes[i] == key) {
	  		key = i;
	  		break;
	  	}
	  }

	   int tempKey  = this.translateKey(key);
	   
  	 // Releasing a section or slide key (12 to 15) leaves alertType alone; any other release
  	 // clears it.
  	 if (tempKey  == 12 || tempKey  == 13 || tempKey  == 14 || tempKey  == 15) {
  	   return;
	   }

		alertType = 0;
		return;
		
	}
	
	protected final void keyRepeated(int key) {
		// The raw code is stored before the busy check, so it is kept even when the repeat is
		// ignored.
		this.lastKeyCode = key;
		if (this.busy) {
			return;
		}

		for (int i = 0; i < Settings.keyCodes.length; i++) {
	  	if (Settings.keyCodes[i] == key) {
	  		key = i;
	  		break;
	  	}
	  }
		// Keys 1 to 9 never repeat. Keys 10 and 11 repeat only in modes 3, 4 and 7. Any other key
		// repeats unless an animation is running, and sets gestureDone.
		if (key != 1 && key != 2 && key != 3 && key != 4 && key != 5 && key != 6 && key != 7 && key != 8 && key != 9) {
			if (key == 11) {
				if (this.mode == 3 || this.mode == 4 || this.mode == 7) {
					this.processKey(key, true);
					return;
				}
			} else if (key == 10) {
				if (this.mode == 3 || this.mode == 4 || this.mode == 7) {
					this.processKey(key, true);
					return;
				}
			} else if (!this.animating) { // No key repeats during animations
				this.gestureDone = true;
				this.processKey(key, true);
			}
		}
	}
	
	/** Create a list of canvas names used to parse slide mode sections */
	protected static void buildSlideList() {

		// Only enabled, non-empty section definitions are kept, in their order.
		final Vector canvasNames = new Vector();
		
		for (int i = 0; i < Settings.sectionEnabled.length; i++) {
			if (Settings.sectionEnabled[i] && Settings.sectionDefs[i] != null && Settings.sectionDefs[i].length() > 0) {
				canvasNames.addElement(Settings.sectionDefs[i]);
			}
		}

		// Falls back to the first definition so the list is never empty, which the modulo steps in
		// moveSelection need.
		if (canvasNames.size() == 0) {
			canvasNames.addElement(Settings.sectionDefs[0]);
		}
		
		final String[] slideNames = new String[canvasNames.size()];

		canvasNames.copyInto(slideNames);

		Settings.unusedList = slideNames;		
	}
	
	/** Load the currently selected slide data */
	private void loadSlideData() {

		// If the number of slides has changed, make sure we don't go past the end

		if (this.argValues[0] >= Settings.unusedList.length) {
			// Clamps a stale index: with 3 slides, index 4 becomes 2.
			this.argValues[0] = Settings.unusedList.length - 1;
		}

		// Token layout: 0 is the title, 2 and 3 are hex colours, 4 to 7 are layout bytes, and cell
		// i uses tokens 8 + 2i and 9 + 2i, so cell 2 reads 12 and 13. A bad number throws
		// NumberFormatException.
		final DelimitedReader delimitedReader = new DelimitedReader(Settings.unusedList[this.argValues[0]]);

		this.title = delimitedReader.getToken(0);

		// Parse the colors

		this.backColor = Integer.parseInt(delimitedReader.getToken(2), 16);
		this.foreColor = Integer.parseInt(delimitedReader.getToken(3), 16);

		this.layoutStyle = Byte.parseByte(delimitedReader.getToken(4));
		this.columns = Byte.parseByte(delimitedReader.getToken(5));
		this.columnCount = Byte.parseByte(delimitedReader.getToken(6));
		this.cellCount = Byte.parseByte(delimitedReader.getToken(7));

		// Read cell commands

		for (int i = 0; i < this.cellCount; i++) {
			this.actionCodes[i] = Settings.fieldCode(delimitedReader.getToken(8 + (i << 1)));
			this.actionParams[i] = Integer.parseInt(delimitedReader.getToken(9 + (i << 1)));
		}
		
	}
	
	protected static void drawVerticalBar(final Graphics g, final int left, final int top, final int width, final int height) {
		g.drawLine(left, top, left, top + 8);
	}
	
	/**
	 * Ten bands 0.1 wide: 0.45 falls in the fifth. Negative values take the first colour, and 0.9
	 * and above take the last.
	 */
	protected static int colorForFraction(final double fraction) {
		// Shades of green, from light to dark as the fraction grows
		if (fraction < 0.1) {
			return 0x88ff88;
		} else if (fraction < 0.2) {
			return 0x7df57d;
		} else if (fraction < 0.3) {
			return 0x72ec72;
		} else if (fraction < 0.4) {
			return 0x69e369;
		} else if (fraction < 0.5) {
			return 0x5eda5e;
		} else if (fraction < 0.6) {
			return 0x3fbf3f;
		} else if (fraction < 0.7) {
			return 0x34b534;
		} else if (fraction < 0.8) {
			return 0x20a320;
		} else if (fraction < 0.9) {
			return 0x149a14;
		} else {
			return 0x008800;
		}
	}

	/**
	 * Only stores the values in static fields. The byte cast wraps timeouts above 127, so 200 is
	 * stored as -56.
	 */
	protected static void setAlertContent(final String title, final String text, final byte alertType, final int timeout) {
		pendingAlertTitle = title;
		pendingAlertText = text;
		pendingAlertTimeout = (byte)timeout;
		pendingAlertType = alertType;
	}	
	
	protected final void showAlert(final String title, final String text, final byte alertType, final int timeoutMs) {

		// Type 7 alerts allow longer text before the font shrinks: 120 characters keep largeFont
		// there, but drop to smallBoldFont otherwise. Null text keeps smallFont.
		final boolean large = alertType == 7;

		Font font = this.smallFont;
		int size = 0;
		final boolean wasActive = activeAlert != null;
		
		if (text != null) {
			if (large) {
				if (text.length() < 100) {
					font = this.largeBoldFont;
				} else if (text.length() < 130) {
					font = this.largeFont;
				} else if (text.length() < 150) {
					font = this.mediumBoldFont;
				} else if (text.length() < 180) {
					font = this.mediumFont;
				} else if (text.length() < 210) {
					font = this.smallBoldFont;
				} else {
					font = this.smallFont;
				}
				
			} else {
				if (text.length() < 50) {
					font = this.largeBoldFont;
				} else if (text.length() < 70) {
					font = this.largeFont;
				} else if (text.length() < 90) {
					font = this.mediumBoldFont;
				} else if (text.length() < 110) {
					font = this.mediumFont;
				} else if (text.length() < 130) {
					font = this.smallBoldFont;
				} else {
					font = this.smallFont;
				}
			}
		}
		
		
		// The title uses the body font's face and size, in bold italic.
		final Font titleFont = Font.getFont(font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, font.getSize());

		// The last TextPanel argument is 7000 for type 4, 4500 for type 2 and 0 for the rest.
		if (alertType == 4) {
			size = 7000;
		} else if (alertType == 2) {
			size = 4500;
		}

		final TextPanel panel = new TextPanel(title, text, screenWidth, screenHeight, large, font, titleFont, this.mediumBoldFont, size);
		
		// Type 8 always gets icon 131; otherwise a positive timeout is passed as the icon value.
		if (alertType == 8) {
			panel.setIcon(131);
		} else if (timeoutMs > 0) {
			panel.setIcon(timeoutMs);
		}
		activeAlert = panel;
		this.repaint();
		
		// Sound only plays when no alert was showing, so replacing an alert is silent. Types 3 and
		// 4 play the alarm tune, flash the lights for 2000 and vibrate. Types 1 and 7 stay silent,
		// and all others play the info sound.
		if (!wasActive) {
			if (alertType == 4 || alertType == 3) {
				new MidiPlayer("/res/alarm.mid");
				DeviceControl.flashLights(2000);
				DeviceControl.startVibra(100, 400);
			} else if (alertType != 1 && alertType != 7) {
				AlertType.INFO.playSound(Display.getDisplay(this.midlet));
			}
		}
	}
	
	
	/** Increase the lock count */
	protected final void acquireLock() {
		// Each call must be paired with one releaseLock; the count is a short.
		this.keyCode++;
	}
	
	/** Decrease the lock count */
	protected final void releaseLock() {
		this.keyCode--;
	}
	
	protected final MIDlet getMidlet() {
		return this.midlet;
	}
 
	
	/** Open the camera, or the action screen when no log folder is set */
	private void openNameDialog() {
		if (Settings.logFolder == null || Settings.logFolder.equals("")) {
			ActionScreen actionScreen = new ActionScreen(this.midlet, this, 10, Settings.logFolder);
			actionScreen.show();
		} else {			
			CameraCanvas cameraCanvas = new CameraCanvas();
			cameraCanvas.startCapture(this.midlet);
		}
	}
	
}
