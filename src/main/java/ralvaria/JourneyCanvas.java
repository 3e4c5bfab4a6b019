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

import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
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
    protected static int screenWidth = 176;
    protected static int screenHeight = 220;

    protected static int largeScreenHeight = 320;
    /**
     * The constructor compares this against 300 to decide whether the 48-pixel waypoint icons are
     * loaded.
     */
    protected static int screenHeight2 = 240;

    protected Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private Font largeFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE);

    protected Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    protected Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    protected Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    private Font fontT = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font FontB = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * The constructor overwrites this with the small font height before computeLayout is called.
     * 16 is only the value before that.
     */
    protected static short cellSizeSmall = 16;

    /**
     * The constructor replaces this with the medium font height.
     */
    protected static short headerHeight = 24;

    /**
     * The constructor replaces this with the large font height.
     */
    protected static short cellSizeLarge = 32;

    protected static short bh = 32;

    private static byte drawPhase = 0;
    private int centerX;
    private int centerY;
    private int mapLeft;
    private int mapTop;
    private int mapRight;
    private int mapBottom;
    private int cursorX;
    private int cursorY;
    private int dragStartX;
    private int dragStartY;
    private int dragEndX;
    private int dragEndY;
    private int panX;
    private int panY;
    private int scrollOffset;
    private int rowHeight;
    private int columnWidth;
    private String statusText = null;
    private double minLat;
    private double minLon;
    private double maxLat;
    private double maxLon;
    private double centerLat;
    private double centerLon;
    private boolean boundsValid;
    boolean firstPaint = true;
    private String titleText;
    private String subtitleText;
    private String footerText;
    // sine and cosine lookup tables in steps of 0.2 degrees
    protected static float[] sinTable = new float[1800];
    protected static float[] cosTable = new float[1800];
    private static TextPanel textPanel = null;
    private boolean playbackPaused = false;
    protected boolean fullRedraw = false;
    protected boolean playbackActive = false;
    protected boolean dragActive = false;
    protected boolean zoomActive = false;
    private boolean keyRepeat = false;
    protected boolean showCompass = false;
    protected boolean showTrack = false;
    private boolean layoutDirty = false;
    private byte autoMode = 0;
    private byte zoomStep = 20;
    private byte selectedButton = -1;
    private int scrollY = 0;
    protected int listOffset = 0;
    protected boolean menuOpen = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean firePressed = false;
    protected boolean autoCenter = true;
    private short scrollIndex = 0;
    /**
     * This is the item checkExpiry scrolls the licence menu to when it opens that menu.
     */
    private int menuSelection = 5;
    private int menuScroll = 0;
    /**
     * The text and enabled flag of these menu items follow the GPS connection state. run rewrites
     * them as a reader is created, connects or stops.
     */
    protected static SettingItem btGpsItem;
    protected static SettingItem internalGpsItem;
    private MenuList menuList = null;
    protected Vector mObjVector = null;
    protected GeoPoint startPoint;
    protected GeoPoint endPoint;
    protected Waypoint2 currentWaypoint;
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
    private static long startTime = 0L;
    private int touchX = 0;
    private int touchY = 0;
    private float scaleX;
    private float scaleY;
    private short buttonHeight = 16;
    private short buttonWidth = 32;
    private byte buttonMargin = 20;
    private SoftButton pressedButton = null;
    /**
     * Touch buttons are stored by slot, and the array is null on devices without pointer events.
     * Slots 0 to 2 are shared by all modes and slots 3 to 7 depend on the mode. setMode never
     * fills slots 8 and 9.
     */
    private static SoftButton[] softButtons = null;
    private GpsReader gpsReader = null;
    protected Image positionImage1 = null;
    protected Image positionImage2 = null;
    protected static Image largeWaypointIcons;
    protected static Image smallWaypointIcons;
    private Image[] shadeImages = new Image[2];
    private BluetoothGpsReader btGpsReader;
    private long freeMemoryAtStart = 0L;
    private MIDlet midlet;
    protected boolean running = true;
    private Font customSmallFont = null;
    private Font customMediumFont = null;
    private Font customLargeFont = null;
    private int frameCount = 0;
    protected byte screenMode = 0;
    /**
     * This holds the last of the two modes, 3 or 5, that setMode entered.
     */
    private byte lastMapMode = 5;
    /**
     * Slot 0 holds the selected info page and slot 3 the selected gauge page. The automatic screen
     * cycle in run reads and writes both.
     */
    private int[] pageIndices = new int[10];
    private byte infoColumns = 1;
    private byte infoRows = 4;
    private byte gaugeRows = 4;
    private byte gaugeColumns = 1;
    private int cellWidth = 80;
    private int cellHeight = 40;
    private int backgroundColor = 0;
    private int textColor = 0xffffff;
    private int offsetX = 0;
    private int offsetY = 0;
    private byte selectedRow = 0;
    private byte selectedColumn = 0;
    protected int[] infoFields = new int[20];
    private int[] infoFieldWidths = new int[20];
    private String statusMessage = "";
    private String searchText = null;
    private static String lastError;
    private static int errorCount;
    /**
     * This is the pause between passes of run. run recomputes it on every pass.
     */
    private static long sleepInterval;
    protected static long currentTime;
    private static long lastRepaintTime;
    private static long lastKeyTime;
    protected static long splashEndTime;
    private static long lastUpdateTime;
    /**
     * This is the wall clock in whole seconds, refreshed on each pass of run. The lights,
     * auto-screen and save timers compare against it.
     */
    protected static int currentSecond;
    /**
     * This is the second after which run moves to the next screen. Zero leaves cycling off, and
     * after each step the value is pushed gridSize seconds ahead.
     */
    private static int nextAutoScreenTime;
    /**
     * This is the second after which night mode renews the lights.
     */
    private static int nextLightsTime;
    /**
     * While this is above zero, run uses a fixed 990 ms pass.
     */
    protected static byte busyCount;
    private static byte blinkState;
    protected static byte selectedCategory;
    protected boolean suspended = false;
    private boolean includeExtra = true;
    private int scrollPos = 0;
    private int scrollStep = 40;
    private int scrollTarget = 0;
    private short visibleRows = 10;
    protected static byte largeIconSize;
    protected static byte smallIconSize;
    private byte repeatDelay = 20;
    private short[] columnWidths = new short[10];
    /**
     * These hold an alert queued for the run thread. A nonzero pendingAlertType marks the alert as
     * waiting, and run shows it and then resets the type to zero. Title, text and timeout must
     * therefore be stored before the type.
     */
    private static String pendingAlertTitle;
    private static String pendingAlertText;
    private static byte pendingAlertType;
    private static byte pendingAlertTimeout;
    protected ChartRenderer chartRenderer = null;
    private InstrumentPanel instrumentPanel = null;
    protected Geodesy geodesy = null;

    static {
        int[] colors = new int[]{0x008800, 0x00ff00, 0xffff00, 0xff0000, 0xdd0000};
        largeWaypointIcons = null;
        smallWaypointIcons = null;
        lastError = null;
        errorCount = 0;
        sleepInterval = 990L;
        currentTime = 0L;
        lastRepaintTime = 0L;
        // This is set at class load, not when a canvas is created.
        lastKeyTime = System.currentTimeMillis();
        // This is three seconds after the class is loaded.
        splashEndTime = System.currentTimeMillis() + 3000L;
        lastUpdateTime = 0L;
        currentSecond = 0;
        nextAutoScreenTime = 0;
        nextLightsTime = 0;
        busyCount = 0;
        blinkState = 0;
        selectedCategory = 1;
        largeIconSize = 32;
        smallIconSize = 16;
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
        startTime = currentTime;
        // Entry i holds the value for i/5 degrees, so 1800 entries cover 0 to 359.8 degrees. For
        // example, i = 450 is 90 degrees, giving sin 1 and cos 0, because toRadians(i)/5 equals
        // toRadians(i/5).
        for (int i = 1799; i >= 0; i--) {
            cosTable[i] = (float) Math.cos(Math.toRadians((double) i) / 5.0);
            sinTable[i] = (float) Math.sin(Math.toRadians((double) i) / 5.0);
        }

        // Every key state starts as true.
        for (int i = 0; i < Settings.keyStates.length; i++) {
            Settings.keyStates[i] = true;
        }

        // start with the first category that holds waypoints
        for (byte b = 1; b <= 8; b++) {
            // If no category from 1 to 8 has waypoints, selectedCategory keeps its static default
            // of 1.
            if (TrackStore.categoryCounts[b] > 0) {
                selectedCategory = b;
                break;
            }
        }

        // Entries 27 and 28 are cleared in all five section flag arrays on every start, whatever
        // was stored before.
        Settings.sectionFlagsH[27] = false;
        Settings.sectionFlagsH[28] = false;
        Settings.sectionFlagsI[27] = false;
        Settings.sectionFlagsI[28] = false;
        Settings.sectionFlagsJ[27] = false;
        Settings.sectionFlagsJ[28] = false;
        Settings.sectionFlagsK[27] = false;
        Settings.sectionFlagsK[28] = false;
        Settings.sectionFlagsL[27] = false;
        Settings.sectionFlagsL[28] = false;

        // keepText is called on both items at creation. run later changes their text as the
        // connection state moves.
        btGpsItem = new SettingItem(16, "Search for BT-GPS...");
        btGpsItem.keepText();
        internalGpsItem = new SettingItem(16, "Connect Int.GPS");
        internalGpsItem.keepText();

        // A zero entry means no key is bound. Slots 12 to 16 then take the device codes for the
        // UP, DOWN, LEFT, RIGHT and FIRE game actions, and bindings already stored are left alone.
        if (Settings.thresholds[12] == 0) {
            Settings.thresholds[12] = this.getKeyCode(UP);
        }
        if (Settings.thresholds[13] == 0) {
            Settings.thresholds[13] = this.getKeyCode(DOWN);
        }
        if (Settings.thresholds[14] == 0) {
            Settings.thresholds[14] = this.getKeyCode(LEFT);
        }
        if (Settings.thresholds[15] == 0) {
            Settings.thresholds[15] = this.getKeyCode(RIGHT);
        }
        if (Settings.thresholds[16] == 0) {
            Settings.thresholds[16] = this.getKeyCode(FIRE);
        }
        // Slots 17 and 18 get fixed codes only when they are unset.
        if (Settings.thresholds[17] == 0) {
            Settings.thresholds[17] = -6;
        }
        if (Settings.thresholds[18] == 0) {
            Settings.thresholds[18] = -7;
        }

        initDisplaySettings();
        layoutInfoPage();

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
            this.shadeImages[0] = Image.createImage("/res/shade0.png");
            this.shadeImages[1] = Image.createImage("/res/shade1.png");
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
            largeIconSize = (byte) (largeWaypointIcons.getWidth() / 8);
            // A strip 192 pixels wide yields 24-pixel icons. The byte cast limits sizes to 127.
            smallIconSize = (byte) (smallWaypointIcons.getWidth() / 8);

        } catch (Exception exception3) {
            // A failure here is logged with the tag CLI, and the rest of the constructor still
            // runs.
            Settings.logError(exception3.toString(), "CLI");
        }
        // With alerts disabled, option flag 14 is forced off.
        if (!Settings.alertsEnabled) {
            Settings.optionFlags[14] = false;
        }
        // The ActionThread is started only below 500 waypoints. It gets action 12 and argument 3
        // while includeExtra is set, or 2 otherwise.
        if (TrackStore.waypoints.size() < 500) {
            new ActionThread(this, (short) 12, 2 + (this.includeExtra ? 1 : 0));
        }
        // These helpers are built after the images and before setMode. sizeChanged calls geodesy,
        // and the auto-screen cycle calls instrumentPanel.
        this.chartRenderer = new ChartRenderer(this);
        this.instrumentPanel = new InstrumentPanel(this);
        this.geodesy = new Geodesy(this);
        // This loads the profile for the current map type.
        Settings.loadProfile(Settings.mapType);

        // A positive target value selects auto mode 4.
        if (Settings.targetValue > 0f) {
            this.autoMode = 4;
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
            this.menuList = new MenuList((short) 92, null, this, false, true);
            this.menuList.scrollToChecked(this.menuSelection);
            this.menuOpen = true;
        }
    }

    /**
     * Stores the mode, clears the button selection and remembers modes 3 and 5 in lastMapMode. On
     * touch devices it then rebuilds the buttons. Slots 0 to 2 are common, and slots 3 to 7 are
     * cleared and refilled for the new mode so that no button from the previous mode remains.
     */
    protected final void setMode(byte mode) {
        this.screenMode = mode;

        this.selectedButton = -1;

        if (this.screenMode == 5 || this.screenMode == 3) {
            this.lastMapMode = this.screenMode;
        }
        if (softButtons != null) {
            Font font = this.FontB;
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
            if (this.screenMode == 0) {
                // Mode 0 adds only the bottom-right label button.
                softButtons[3] = new SoftButton("INFO", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);


            } else if (this.screenMode == 1) {
                softButtons[3] = new SoftButton("WAYPTS", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("SEARCH", 11, font, screenWidth, 0, this.buttonWidth, this.buttonHeight, 16 | 8);
                // Its y of buttonHeight puts it directly under the top-right button, so the two
                // stack.
                softButtons[5] = new SoftButton("VIEW", 10, font, screenWidth, this.buttonHeight, this.buttonWidth, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("SORT", 2, font, 0, screenHeight / 2, this.buttonHeight, this.buttonHeight, 2 | 4);


            } else if (this.screenMode == 2) {
                softButtons[3] = new SoftButton("ROUTE", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);


            } else if (this.screenMode == 3) {
                softButtons[3] = new SoftButton("PLAN", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                // This centred button sits at the top edge. Modes 3, 4, 5, 7 and 8 share it.
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);


            } else if (this.screenMode == 4) {
                softButtons[3] = new SoftButton("NAV", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);


            } else if (this.screenMode == 5) {
                softButtons[3] = new SoftButton("MAP", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("L+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("L-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);


            } else if (this.screenMode == 6) {
                softButtons[3] = new SoftButton("GAUGES", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);

            } else if (this.screenMode == 7) {
                softButtons[3] = new SoftButton("VIS", 18, font, screenWidth, screenHeight, this.buttonWidth, this.buttonHeight, 32 | 8);
                softButtons[4] = new SoftButton("+", 11, font, screenWidth, 0, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[5] = new SoftButton("-", 10, font, screenWidth, this.buttonHeight, this.buttonHeight, this.buttonHeight, 16 | 8);
                softButtons[6] = new SoftButton("\u2022", 16, font, screenWidth / 2, 0, this.buttonHeight, this.buttonHeight, 16 | 1);
                // This mode-specific button sits at the vertical middle of the left edge.
                softButtons[7] = new SoftButton("MODE", 8, font, 0, screenHeight / 2, this.buttonWidth, this.buttonHeight, 2 | 4);


            } else if (this.screenMode == 8) {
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
        this.geodesy.onSizeChanged();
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

        if (Settings.autoSync && this.running
                && TMJ.connection != null) {
            TMJ.connection.activate();
        }

        while (this.running) {
            try {
                long now = System.currentTimeMillis();
                // The static clock fields are refreshed first, because every timer below compares
                // against currentSecond.
                currentTime = now;
                currentSecond = (int) (now / 1000L);
                // In night mode the lights are renewed every drawLimit/1000 seconds, for example
                // every 10 s when drawLimit is 10000. This is skipped while suspended.
                if (Settings.nightMode && !this.suspended
                        && nextLightsTime < currentSecond) {
                    ChartRenderer.setLights(true);
                    nextLightsTime = currentSecond + Settings.drawLimit / 1000;
                }

                // cycle automatically through the screens enabled in the mask
                if (nextAutoScreenTime > 0 && currentSecond > nextAutoScreenTime) {
                    JourneyCanvas jc = this;
                    // With colorMask zero, the screen does not change, but the timer is still
                    // rearmed below.
                    if (Settings.colorMask != 0) {
                        int i;
                        // Maps the current screen to its slot in one index space, where S is
                        // sectionDefs.length and G is gridDefs.length. Info pages take slots 0 to
                        // S-1, modes 1 to 5 take S to S+4, gauge pages start at S+5, and modes 7
                        // and 8 come last.
                        switch (jc.screenMode) {
                            case 0:
                                i = jc.pageIndices[0];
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
                                i = Settings.sectionDefs.length + 5 + jc.pageIndices[3];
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
                            jc.pageIndices[0] = i;
                            jc.layoutInfoPage();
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
                            jc.pageIndices[3] = i - 5 - Settings.sectionDefs.length;
                            jc.instrumentPanel.loadPage(jc.pageIndices[3]);
                            jc.setMode((byte) 6);
                        } else if (i == Settings.sectionDefs.length + 5 + Settings.gridDefs.length) {
                            jc.setMode((byte) 7);
                        } else if (i == Settings.sectionDefs.length + 6 + Settings.gridDefs.length) {
                            jc.setMode((byte) 8);
                        } else {
                            // Any slot that matches no case falls back to info page 0.
                            jc.pageIndices[0] = 0;
                            jc.setMode((byte) 0);
                        }
                    }
                    // The timer is rearmed gridSize seconds ahead after every step.
                    nextAutoScreenTime = currentSecond + Settings.gridSize;
                }

                // Settings are written every 30 seconds. The null stream and false flag are passed
                // on as given.
                if (currentSecond > nextSaveTime) {
                    nextSaveTime = currentSecond + 30;
                    Settings.saveSettings((OutputStream) null, false);
                }

                // With internal GPS, a reader is created once recording is on and then kept. It is
                // stopped only after the loop ends.
                if (Settings.internalGps) {
                    if (this.gpsReader == null && Settings.recordingFlag) {
                        this.gpsReader = new GpsReader(this);
                        internalGpsItem.setText("Disconnect");
                    }
                } else if (this.btGpsReader == null && Settings.recordingFlag
                        && !DeviceScanner.selectedDeviceUrl.equals("")) {
                    if (this.lastConnectTime + this.reconnectDelay < now) {
                        this.btGpsReader = new BluetoothGpsReader(DeviceScanner.selectedDeviceUrl);
                        btGpsItem.setText("GPS Connecting...");
                        btGpsItem.setEnabled(false);
                        // An open menu of type 91 is rebuilt, so it shows the new state of the GPS
                        // item.
                        if (this.menuList != null && this.menuList.getMenuType() == 91) {
                            this.menuList.buildMenu();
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
                } else if (this.btGpsReader == null && Settings.recordingFlag && Settings.favoritesList[0] != null) {
                    DeviceScanner.selectedDeviceUrl = Settings.favoritesList[0];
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
                } else if (busyCount > 0) {
                    sleepInterval = 990L;
                } else if (Settings.columnCount == 0) {
                    sleepInterval = 2950L;
                } else {
                    sleepInterval = 990 / Settings.columnCount;
                }
                // Playback only advances on screen mode 7.
                if (this.playbackActive) {
                    if (this.screenMode == 7) {
                        if (!this.playbackPaused) {
                            if (this.geodesy.playbackIndex < TrackStore.trackPoints.size() - 1) {


                                // With flag 22, an active connection and upload enabled, a step is
                                // taken only when no bufferA entry exceeds 2. Otherwise the step
                                // is skipped on this pass and tried again on the next.
                                if (Settings.sectionFlagsH[22]
                                        && TMJ.connection.isActive()
                                        && Settings.uploadEnabled) {
                                    int ready = 1;

                                    for (int c8 = 0; c8 < TMJ.bufferA.length; c8++) {
                                        if (TMJ.bufferA[c8] > 2) {
                                            ready = 0;
                                        }
                                    }

                                    if (ready != 0) {
                                        this.handleAction(12, true);
                                    }
                                } else {
                                    this.handleAction(12, true);
                                }
                            } else {
                                // Reaching the last track point ends playback.
                                this.playbackActive = false;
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
                        this.playbackActive = false;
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
                if (Settings.showWaypointNames && BluetoothGpsReader.fixValid && this.running) {
                    TrackStore.checkProximityAlerts();
                }

            } catch (Exception exception7) {
                exception7.printStackTrace();
            }
        }
        // After the loop, a loaded track is closed according to startMode. Mode 1 stops recording
        // and sets trackLoaded back to true, mode 2 only stops recording, and mode 3 stops
        // recording and starts a new section.
        if (Settings.trackLoaded) {
            if (Settings.startMode == 1) {
                TrackStore.setRecording(false);
                Settings.trackLoaded = true;
            } else if (Settings.startMode == 2) {
                TrackStore.setRecording(false);
            } else if (Settings.startMode == 3) {
                TrackStore.setRecording(false);
                TrackStore.startNewSection();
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
}
