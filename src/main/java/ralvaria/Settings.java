/*
 * Holds the application's settings in static fields and moves them between memory, MIDP record
 * stores and export streams. It also writes NMEA, GPX and CSV track logs through the file
 * connection API. At startup loadSettings parses the TMJOptions, TMJSettings and TMJPosition
 * records in that order, so for a type code stored in more than one of them the later record wins;
 * it then rebuilds the journey points from the restored position. loadTrack then reads the
 * lastFlaggedIndex and splash busy state that loadSettings leaves behind. saveOptions,
 * saveSettings and savePosition write type-coded values that parseRecord reads back, and saveAll
 * calls them together with the TrackStore writers. writeLog opens a log file on the first write
 * and keeps it in shared static fields until closeLog.
 */
package ralvaria;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static and shared by the whole program, and nothing here is synchronized, so the
 * load, save and log methods work on one global state.
 */
public final class Settings {

    /***
     * Boolean user-settings
     */
    protected static boolean vectorMapsEnabled = true;
    protected static boolean trackPaused = false;
    /**
     * Stored under type 10. When parseRecord reads type 10 back, it also sets gpsRequested to the
     * same value.
     */
    protected static boolean autoConnectGps = false;
    protected static boolean uploadTrack = true;
    protected static boolean sendFromStart = true;
    protected static boolean circularRoute = false;
    protected static boolean cacheRecentTiles = false;
    protected static boolean backlightOn = false;
    protected static boolean proximityAlertActive = false;
    protected static boolean lowBatteryWarning = false;
    protected static boolean internalGps = true;
    protected static boolean muteSounds = false;
    /**
     * Stored under type 59, which parseRecord handles before its main switch.
     */
    protected static boolean trackLogEnabled = false;
    protected static boolean useGpsSpeed = false;
    protected static boolean maxSpeedAlert = false;
    protected static boolean minSpeedAlert = false;
    protected static boolean uploadAtStartup = false;
    protected static boolean autoAdjustInterval = true;
    protected static boolean syncPlanAndMap = false;
    protected static boolean sendOnNewPointOnly = false;
    protected static boolean autoKeyLock = false;
    /**
     * Any type 60 entry read by parseRecord sets this to true, whatever value was stored.
     */
    protected static boolean reloadNeeded = true;
    protected static boolean alternateMapLoading = false;
    /**
     * While true, writeLog returns without writing anything.
     */
    protected static boolean gpsFromFile = false;
    protected static boolean debugMode = false;
    protected static boolean autoUnpause = false;
    protected static boolean confirmClear = false;
    protected static boolean splitVertically = false;
    protected static boolean showElevation = true;
    protected static boolean showSunOnGauges = true;
    protected static boolean extraAltitudeSmoothing = false;
    protected static boolean showTimeLabels = false;
    protected static boolean showDistanceLabels = false;
    protected static boolean routePointAlerts = true;
    protected static boolean linkGraphPages = true;
    protected static boolean allowGpsCosts = true;
    protected static boolean appendOnImport = false;
    protected static boolean fullScreen = false;
    protected static boolean proximityAlerts = false;
    protected static boolean darkGaugeBackground = true;
    protected static boolean showAveragedWhenPaused = true;
    protected static boolean showScaleBar = false;
    /**
     * Restored from type 94, but loadSettings clears it after parsing the settings record, so a
     * stored true does not survive startup.
     */
    protected static boolean resumeRecording = false;
    protected static boolean showLegend = true;
    protected static boolean profileEnabled = true;
    /**
     * Set by loadSettings from the restored resume time and stopwatchExitAction. While it is true,
     * the save methods store JourneyTracker.lastPoint.time under type 99; otherwise they store 0.
     */
    protected static boolean stopwatchRunning = false;
    protected static boolean basicGpsCriteria = false;
    protected static boolean removeDistantWaypoints = true;
    protected static boolean autoRecalcRoute = false;
    protected static boolean voiceCommands = false;
    protected static boolean sendLiveLocation = true;
    protected static boolean useSmallTiles = false;
    protected static boolean skipZoomLevels = true;
    protected static boolean cacheEnabled = true;
    protected static boolean autoNightColours = false; //switch the night colours at dusk and dawn
    protected static boolean autoHideLabels = false;
    protected static boolean gradientInEnergy = false;
    protected static boolean soundEnabled = true; //BT/GPS connection sounds
    protected static boolean saveToTrack = true; //add a waypoint for each photo or recording
    protected static boolean showInfoPanel = false;
    protected static boolean showImportExport = false;
    protected static boolean useSpeedCheck = false;
    protected static boolean showVertices = false;
    protected static boolean mustBeMaster = false;
    protected static boolean serviceFound = false;
    protected static boolean fixReset = false; //cleared on each location from the internal GPS
    protected static boolean settingsLoaded = false; //a settings backup file was imported

    /**
     * Web connection state, set while the connection runs.
     */
    protected static boolean uploadEnabled = true; //cleared when web access is refused
    protected static boolean uploadDisabled = false;
    protected static boolean forceRoute = false;
    protected static boolean fullResync = false;
    protected static boolean locationsPaused = false;
    protected static boolean liveLocationPaused = false;
    protected static boolean mapsAvailable = true;
    protected static boolean uploadDirect = false;

    /**
     * True if the stored settings were written by the running version.
     */
    private static boolean versionMatches = false;

    /**
     * saveSettings writes to the record store only while this is true. checkRegistration and a
     * version mismatch in loadSettings set it. saveSettings clears it before writing, so it stays
     * cleared even if the write then throws.
     */
    protected static boolean settingsDirty = false;
    protected static boolean showDebugInfo = false;
    protected static boolean sendCellInfo = false;
    protected static boolean cellIdLocation = true;
    protected static boolean notifyCellLocation = false;
    protected static boolean showMapCompass = false;
    protected static boolean mapOrientationFixed = true;
    protected static boolean parseNmea = false;
    protected static boolean confirmExit = false;
    protected static boolean logNetworkInfo = false;

    protected static boolean logEnabled = false; //generate stream files (NMEA, csv etc.)?
    /**
     * Result of the last checkRegistration call. loadSettings also clears it whenever it has to
     * fetch a new device ID.
     */
    protected static boolean registered = false;

    /**
     * User settings
     */
    protected static float bodyWeight = 75.0F;
    protected static float rotationAngle = 0.0F;

    /**
     * Set by checkUtf8Support together with useUtf8. useUtf8 is also restored from type 38 when
     * parseRecord runs.
     */
    protected static boolean utf8Supported = false;
    protected static boolean useUtf8 = false;
    protected static boolean gpsRequested = false;

    /**
     * Prefix of every log file path. writeLog appends "TMJ Log" straight after it with no
     * separator, and ensureLogFile fills it in when logging is on and it is empty.
     */
    protected static String logFolder = "";
    protected static String licenseUser = "";
    protected static String licenseEmail = "";
    protected static String mapFileUrl = "";
    protected static String customStringA = "";
    protected static String customStringB = "";
    protected static String customStringC = "";
    protected static String tmpStringA = "";
    protected static String tmpStringB = "";
    protected static String tmpStringC = "";
    protected static String tileServerUrl = "";
    protected static String tileCacheFolder = null;
    protected static String licenseCode = "";
    /**
     * After loadSettings this is either all digits and at least eight characters long, or it has
     * been replaced by ChartRenderer.getDeviceId() and written to the options record.
     */
    protected static String deviceId = "";
    protected static String spareString = null;
    /**
     * Compared with the version string of every type 68 entry to set versionMatches, which gates
     * several flag strings in parseRecord.
     */
    protected static String appVersion = "";
    protected static String lastTrackName = "";
    protected static String storedVersion = "0.0.0"; //version string loaded from settings
    protected static String apnName = "";
    protected static String apnIp = "";
    protected static String apnPort = "";
    protected static String apnUser = "";
    protected static String apnPassword = "";
    protected static String extraConnection = ""; //extra BlackBerry connection string
    protected static String cachedMapUrl = ""; //map file whose tiles the record cache holds
    protected static String cloudmadeKey = null;
    protected static String uploadUrl = null;
    protected static String errorNote = null;
    protected static String deviceName = null;
    protected static String deviceNote = null;

    /**
     * Kept most recent first by addToHistory. saveSettings writes every slot under type 7, with ""
     * for empty ones, and parseRecord fills slots in order, so gaps close up on reload.
     */
    protected static String[] historyList = new String[8]; //list of last opened files
    /**
     * Saved under type 172, non-null slots only. On load each name goes into the first empty slot,
     * and names beyond the three slots are dropped.
     */
    protected static String[] recentGpsDevices = new String[3];

    /**
     * Saved as a string of '1' and '0' under type 6. parseRecord restores it even when the stored
     * version differs from appVersion.
     */
    protected static boolean[] tripFlags = new boolean[]{true, true, true};

    /**
     * Saved under type 5 as one '1' or '0' per entry. It is restored only when the record's
     * version matches, and missing characters read as false.
     */
    protected static boolean[] visibleSectionsB = new boolean[]{false, true, true, true, true, true, false, true, false, true, true,
        true, true, true, true, false, false, true, false, true,
        true, false, true, false, true, false, true, false, false};
    /**
     * Saved under type 3. It is restored only when the version matches, and missing characters
     * read as false.
     */
    protected static boolean[] sectionFlagsC = new boolean[]{false, true, true, true, true, true, false, true, false, false,
        true, false, true, false, true, false, true, true, false, true,
        true, false, true, false, true, true, true, false, false};
    /**
     * Saved under type 4. It is restored only when the version matches, and missing characters
     * read as false.
     */
    protected static boolean[] sectionFlagsD = new boolean[]{false, true, true, true, true, true, true, true, false, false,
        true, true, true, true, true, false, true, false, false, true,
        true, false, true, false, false, true, true, false, false};
    /**
     * Saved under type 2. It is restored only when the version matches, and missing characters
     * read as false.
     */
    protected static boolean[] sectionFlagsE = new boolean[]{false, true, true, true, true, true, false, true, false, true,
        true, true, true, true, true, false, false, true, false, true,
        true, false, false, false, true, true, true, false, false};
    /**
     * Saved under type 77. It is restored only when the version matches, and missing characters
     * read as false.
     */
    protected static boolean[] sectionFlagsF = new boolean[]{false, true, true, true, true, true, true, true, false, true,
        true, true, true, true, true, false, true, false, true, true,
        true, false, false, true, false, false, true, false, false};
    /**
     * Saved under type 26. It is restored only when the version matches, and missing characters
     * read as false.
     */
    protected static boolean[] featureFlags = new boolean[]{true, true, true, true, true, true, true, true, false, true,
        true, true, true, true, true, false, true, true, true, true,
        true, false, true, false, true, false, true, false, false};
    /**
     * Saved under type 61. It is restored only when the version matches, and missing characters
     * read as false.
     */
    protected static boolean[] sectionFlagsH = new boolean[]{true, false, true, true, false, true, true, true, true, false,
        false, false, false, true, false, false, false, false, true, true, false};
    /**
     * Saved under type 49 and restored whatever the version. Missing characters are padded with
     * '1', so a group missing from an older string stays visible.
     */
    protected static boolean[] visibleGroups = new boolean[]{true, true, true, true, true, true, true, true, true};
    /**
     * Saved under type 82. Restored like visibleGroups, with missing entries on.
     */
    protected static boolean[] nearestGroups = new boolean[]{true, true, true, true, true, true, true, true, true};
    /**
     * Saved under type 83. Restored like visibleGroups, with missing entries on.
     */
    protected static boolean[] alertGroups = new boolean[]{true, true, true, true, true, true, true, true, true};

    /**
     * saveSettings writes one type 53 entry per slot, and parseRecord puts the names back in the
     * order they were written.
     */
    protected static String[] groupNames = new String[]{"Live Users", "Group 1", "Group 2", "Group 3", "Group 4", "Group 5", "Group 6", "Group 7", "Group 8", "Search Results"};

    /**
     * Indexed by a waypoint's icon type, as logWaypoint does. Index 110, "Shop", is the last named
     * entry before the blank and live-user slots, and only indexes 0 to 110 take part in the sort
     * into categoryIndexes.
     */
    protected static final String[] categoryNames = new String[]{"Default", "Marker 01", "Marker 02", "Marker 03", "Marker 04", "Marker 05",
        "Marker 06", "Marker 07", "Marker 08", "Marker 09", "Marker 10", "Marker 11", "Marker 12", "Marker 13", "Marker 14", "Marker 15",
        "Home Red", "Home Blue", "Home Yellow", "Home Green", "Pin Red", "Pin Blue", "Pin Yellow", "Pin Green", "Star Red", "Star Blue",
        "Star Yellow", "Star Green", "Flag Red", "Flag Blue", "Flag Yellow", "Flag Green", "Parking", "Railway Station", "Airport", "Dock",
        "Camp Site", "Caravan Site", "Marina", "Hospital", "Shopping Centre", "Information", "Castle", "Cycling", "Picnic Site", "Golf Course",
        "Restaurant", "Pub", "Telephone 1", "Telephone 2", "Church", "View Point", "Trail", "Underground Station", "Bus-Stop", "Tram-Stop",
        "Petrol Station", "Post Office", "Windmill", "Office", "Tower", "Transmitter", "Cemetery", "Historic Building", "Museum", "Heritage Site",
        "Hotel", "Sports/Leisure Centre", "Horse Riding", "Fishing", "Bird Sanctuary", "Zoo", "Bar", "Forest", "Theatre", "Cinema", "Photo Spot",
        "Winter Sports", "Religeous Site", "Beach", "Cash (UK)", "Cash (US)", "Cash (EU)", "Monument/Statue", "School", "Place of Interest",
        "Park/Garden", "Landmark", "Internet Cafe", "Cafe", "Library", "University", "Traffic Signals", "Toilets", "Football", "Rugby", "Tennis",
        "Swimming", "Cricket", "Speed Camera", "Geocache (Not found)", "Geocache (Found)", "Geocache (Multi)", "Geocache (Trad.)", "Note",
        "Recycling", "Car", "Audio Recording", "Junction", "Post Box", "Shop", "", "", "", "", "", "", "", "", "", "", "Live User",
        "Live User", "Live User", "Live User", "", "", "", ""};
    /**
     * Filled with 0 to 110 by the static initializer and then sorted by the names those indexes
     * point to.
     */
    protected static byte[] categoryIndexes = new byte[111]; //index for sorted marker-list

    /**
     * -1 marks an unused slot. saveSettings writes only entries of 0 or more, so after a reload
     * the used entries sit packed at the front and the remaining slots keep their current values.
     */
    protected static short[] groupIndexes = new short[]{0, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Saved under type 107 as a comma-separated list and read back from slot 0 onward.
     */
    protected static byte[] waypointLevels = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Nine profile strings. The static initializer fills them from defaultProfiles, and type 81
     * entries overwrite them in saved order.
     */
    protected static String[] profiles = new String[9];

    /**
     * Trimmed first field of the applied profile, set by loadProfile. saveProfile may append a '*'
     * to it.
     */
    protected static String profileName = "";
    /**
     * Same field layout as described in loadProfile. Entries ending in ",*" load with
     * profileEnabled false, and the rest load with it true.
     */
    private static final String[] defaultProfiles = new String[]{"General, 30,10,9.1,0,180,100,0,50,0 ,1",
        "Walking, 15,8,9.5,0,240,60,0,30,3 ,1", "Running, 15,5,9.5,0,120,60,3.5,30,3 ,*", "Cycling, 20,8,9.1,0,180,100,6.6,40,2 ,*",
        "Driving, 30,10,9.1,0,300,100,0,60,0 ,1", "Sailing, 50,10,8.5,0,300,150,0,200,0 ,*", "Flying,  80,10,8.1,0,600,200,0,1000,0 ,*",
        "Custom1, 30,10,9.4,0,180,100,0,100,0 ,*", "Custom2, 30,10,9.4,0,180,100,0,100,0 ,*"};

    protected static boolean[] visibleIconTypes = new boolean[128];

    /**
     * Running time carried over from earlier sessions. Each save writes this plus the time since
     * sessionStartMs, so the stored total grows across sessions.
     */
    protected static long elapsedMs = 0L;
    /**
     * Captured when the class is first initialized, and used with elapsedMs to compute the
     * running-time total on save.
     */
    protected static long sessionStartMs = System.currentTimeMillis();
    /**
     * Replaced by checkRegistration only when a code validates and its expiry is in the future.
     */
    protected static long licenseExpiry = 1272715200000L;
    protected static long lastConnectedFrame = 0L;

    protected static int updateInterval = 5;
    /**
     * Profile field 1, parsed and written by loadProfile and saveProfile.
     */
    protected static int profileInterval = 30;
    /**
     * Profile field 2.
     */
    protected static int profileStopTime = 10;
    /**
     * Profile field 5.
     */
    protected static int profileFilter = 300;
    protected static int profileMode = 1;
    /**
     * Also decides whether lightenColor moves colours toward white (0) or darkens them (any other
     * value).
     */
    protected static int colorStyle = 0; //palette index
    protected static int logBufferSize = 2048;

    protected static int unusedIntA = 0;
    protected static int pollIntervalSec = 5;
    protected static int backlightSettings = 25000;
    protected static int logNameMode = 1; //0 = named by log date, 1 = other date format, else by first track point
    protected static int keyLockTimeout = 20;
    protected static int gridSnap = 0;
    /**
     * Profile field 6, also restored directly from type 65.
     */
    protected static int recordMinDistance = 150;
    /**
     * Held in metres. loadProfile converts a small stored scale value into it, and saveProfile
     * always converts it back into a scale.
     */
    protected static int profileDistance = 250;
    protected static int proximityRadius = 100;
    protected static int mapPointLimit = 100;
    protected static int altitudeLimit = 0;

    protected static float magneticVariation = 0.0F;
    protected static int recordingSeconds = 0;
    protected static int colorMask = 68448512;
    protected static int alertStyle = 0; //speed alerts: 0 = dialog, else sound
    protected static int alertIntervalSec = 10; //follows alertStyle: 10 for a dialog, 3 for a sound
    protected static int soundVolume = 100;
    protected static int historyLength = 10; //fixes in the position filter history, 1..20
    protected static int maxBodySize = 1024; //set from the HTTP connection method
    protected static int maxUrlLength = 512;
    protected static int usageCv = 0;
    protected static int usageCr = 0;
    protected static int tilesLoaded = 0;
    protected static int extraSlotCount = 0;

    /**
     * Profile field 7.
     */
    protected static float targetSpeed = 0.0F;
    /**
     * Profile field 4.
     */
    protected static float maxTrackSpeed = 0.0F;

    protected static byte trackingMode = 0;
    protected static byte coordinateFormat = 1;
    /**
     * parseRecord raises any stored value below 1 to 1.
     */
    protected static byte logFormat = 1; //1 = NMEA, 2 and 4 = GPX, 3 = csv
    protected static byte units = 2;
    protected static byte mapSource = 1;
    /**
     * Stored under type 80 in both the settings and position records. The position record is
     * parsed last, so its value is the one kept.
     */
    protected static byte profileIndex = 0;
    protected static byte labelSize = 0;
    protected static byte waypointAlertMode = 0;
    protected static byte colorScheme = 0;
    protected static byte pointSize = 0;
    protected static byte backlightLevel = 100;
    protected static byte stopwatchExitAction = 0;
    protected static byte gridMode = 0;
    protected static byte gridStyle = 0;
    protected static byte gridColor = 0;
    protected static byte mapDetail = 0;
    protected static byte mapZoomLevel = 3;
    protected static byte mapMode = 1;
    protected static byte textSize = 0;
    protected static byte headingMode = 0;
    protected static byte unitSystem = 0;
    protected static byte displayMode = 0;
    protected static byte fontSize = 0;
    protected static byte distanceUnit = 0;
    protected static byte overlayMode = 0;
    protected static byte proximityMode = 0;
    protected static byte waypointSymbolSet = 0;
    protected static byte trackMode = 1;
    protected static byte labelMode = 2;
    protected static byte zoomSetting = 100;
    protected static byte mapScaleFactor = 4;
    protected static byte columnCount = 1;
    protected static byte invalidCodeCount = 0; //number of rejected registration codes
    protected static byte altitudeUnit = 0;
    protected static byte speedUnit = 0;
    protected static byte timeFormat = 4;
    protected static byte contrastIndex = 0; //vector map contrast: 0 normal, 1 higher, 2 maximum, 3 lower
    protected static byte dayBrightness = 0; //map brightness -3..+3
    protected static byte nightBrightness = 0;
    protected static byte zeroKeyAction = 0;
    protected static byte tileCount = 4; //vector map tiles to load: 1, 4, 6 or 9
    protected static byte qualityLevel = 2; //back buffer: 0 none, 1 single/small, 2 single/medium, 3 double/large
    protected static byte sortIndex = 0;
    protected static byte chartMode = 0; //graph x-axis: 0 point index, 1 distance, 2 time, 3 elapsed time
    protected static byte searchRadiusIndex = 0;
    protected static byte magneticMode = 0; //bearings: 0 true, 1 magnetic
    protected static byte gradientUnit = 0; //0 angle, 1 percent, 2 ratio
    /**
     * Profile field 9. A "*" in that field leaves the current value.
     */
    protected static byte routingMethod = 0;
    protected static byte tileUrlStyle = 1;
    protected static byte exitRequest = 0;

    /**
     * parseRecord replaces a stored value below 5 with 30.
     */
    protected static short logInterval = 60;
    protected static short iconSize = 16;
    protected static short lineWidth = 40;
    protected static short mapMaxSize = 64;
    protected static short trackBufferSize = 512;
    protected static short routeBufferSize = 512;
    protected static short tileCacheSize = 1024;
    /**
     * Profile field 8. A "*" in that field leaves the current value.
     */
    protected static short distanceLimit = 150;
    protected static short viewMode = 1;
    protected static short markerSize = 50;
    protected static short labelOffset = 10;

    protected static String unusedStrA = null;
    protected static String unusedStrB = null;
    /**
     * Sixteen characters when valid: five leading characters and eleven check digits, verified by
     * checkRegistration. It is set to null whenever a check fails, and only the record store save
     * writes it, never an export.
     */
    protected static String licenseHash = null;
    protected static byte uiState = 0;

    /**
     * Default key codes, separated by commas.
     */
    protected static String keyMappingSpec = "48,49,50,51,52,53,54,55,56,57,42,35,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
    /**
     * Frame counter value before which saveSettings skips unforced saves. -1 lets the next save
     * through at once.
     */
    private static int lastSaveTime = -1;
    /**
     * Entries 0 to 26 come from keyMappingSpec in loadSettings. Entries 27 to 38 are saved and
     * restored under type 110.
     */
    protected static int[] keyCodes = new int[39]; //[0..26] key codes, [27..38] alert thresholds
    /**
     * One action value per alert threshold, paired by position with keyCodes[27..38] and kept in
     * step with them under type 110.
     */
    protected static byte[] thresholdModes = new byte[12];

    /**
     * 39 names, the same count as keyCodes has entries.
     */
    protected static String[] keyNames = new String[]{"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
        "Star", "Hash", "Up", "Down", "Left", "Right", "Fire", "Select1", "Select2", "Back",
        "Clear", "Page Next", "Page Previous", "Star (2)", "Hash (2)", "Lock Keys", "Unlock Keys", "Shortcut 1", "Shortcut 2", "Shortcut 3",
        "Shortcut 4", "Shortcut 5", "Shortcut 6", "Shortcut 7", "Shortcut 8", "Shortcut 9", "Shortcut 10", "Shortcut 11", "Shortcut 12"};

    protected static String[] unusedList = null;

    /**
     * Sized from sectionDefs in the static initializer. resetDefaults replaces sectionDefs with
     * the same number of entries, so the two lengths stay equal.
     */
    protected static boolean[] sectionEnabled;
    /**
     * Section Defaults
     * ["name,title,color,colorDim,visCol1,visCol2,fieldPos,fieldCount,field1Code,field1Style,field2Code,..."];
     */
    protected static String[] sectionDefs = new String[]{
        "POSITION,Position,AA88CC,330066,3,2,5,7,CO1,2,CO2,2,ALT,2,SAT,1,HDP,1,TME,1,DTE,1",
        "NAVIGATION,Navigation,EEEE00,000044,3,2,5,9,SPD,2,BRG,1,VSP,1,GRD,1,SWT,1,SWS,1,SWD,1,SNA,1,SNZ,1",
        "WAYPOINT,Waypoint,00DD00,007700,3,2,5,10,WPD,1,WPB,1,WPG,1,WPH,1,WPE,1,WPA,1,ATW,1,VMG,1,WPV,1,WPM,1",
        "ROUTE,Route,EE0000,660000,3,2,5,10,RTL,1,RTR,1,RTD,1,RTB,1,RTG,1,RTH,1,RTS,1,RTE,1,RTA,1,RTT,1",
        "TRACK(1),Track Stats 1,0088FF,000066,3,2,5,9,SCL,1,SCD,1,SCA,1,SCM,1,SCG,1,SCC,1,SCI,2,SCT,1,SCP,1",
        "TRACK(2),Track Stats 2,4444FF,330066,3,2,5,10,SCL,1,SEW,1,SER,1,SEC,1,SCU,1,SCW,1,SCR,1,STD,1,SCT,1,STT,1",
        "GENERAL,General,BBBBAA,333322,2,2,6,11,WPO,1,WST,1,WBS,1,WBR,1,BST,1,BRT,1,ODE,1,MMT,1,MMU,1,MMF,1,GPS,2",
        "GPS/WEB,GPS Info/Web,00CCCC,006666,4,1,3,3,RMC,1,GGA,1,RSP,1",
        "SITUATION,Situation,FF0044,880044,5,1,3,3,SPD,1,BRG,1,TME,1",
        "STOPWATCH,Stopwatch,4400FF,440088,5,1,3,3,SWT,1,SWD,1,SWS,1"};
    /**
     * Each entry is a name, two numbers, a count, and then that many field codes. loadSettings
     * appends a satellite grid when satellite data can come from a GPS stream.
     */
    protected static String[] gridDefs = new String[]{
        "Grid 1,1,2,4,SPD,COM,ALT,TME", "Grid 2,1,2,4,VSP,GRD,BRG,SAT", "Clock,3,1,1,TME",
        "Speed,3,1,1,SPD", "Bearing,3,1,1,BRG", "Compass,3,1,1,COM", "Altitude,3,1,1,ALT", "VSI,3,1,1,VSP", "Gradient,3,1,1,GRD"};

    protected static int screenRefresh = 1000;

    /**
     * Palette variables: [0] = normal, [1] = night
     */
    protected static final int[][] palette = new int[][]{
        {16777215, 0, 187, 4491451, 5601109, 4482628, 14483456, 14483456, 47872, 12303342, 13557503,
            16777096, 11184708, 13421772, 5592405, 0, 16711680, 16711680, 10066329, 13421772, 0, 16777215, 8921634},
        {0, 14211288, 255, 4491519, 8956552, 4482628, 14483456, 14483456, 47872, 2237030, 2236996, 68, 4474026,
            4473924, 13421772, 1, 8912896, 14483456, 5592405, 2236962, 0, 15658734, 14518408}};

    /**
     * Opened by the first writeLog call and reused until closeLog sets it back to null.
     */
    private static FileConnection logFileConnection = null;
    /**
     * Output stream on the open log file. Both writeLog and closeLog use it, and closeLog writes
     * the GPX closing tags through it.
     */
    private static OutputStream logStream = null;
    /**
     * True once writeLog has opened the file, and text is written only while it is true. Any write
     * failure clears it. If the connection was already open at that point, later lines are dropped
     * until closeLog clears the connection. logTrackPoint also reads it to decide whether to start
     * a new segment.
     */
    private static boolean firstSegmentInLog = false;
    /**
     * Full file URL of the current log, built when writeLog opens the file.
     */
    private static String currentLogPath = "";
    /**
     * Message log with the newest entry first. logError and logMessage trim it from the end once
     * it grows past their limits.
     */
    private static StringBuffer logBuffer = new StringBuffer();

    static {
        sectionEnabled = new boolean[sectionDefs.length]; //initially set to true
        for (int i = 0; i < sectionEnabled.length; i++) {
            sectionEnabled[i] = true;
        }

        //Sort the marker indexes by marker name
        for (byte i = 1; i < 111; i++) {
            // Entry 0 keeps the array default of 0, so before sorting categoryIndexes[i] == i for
            // every i from 0 to 110.
            categoryIndexes[i] = i;
        }
        byte start, find, temp;
        // Insertion sort. Each pass takes the entry at start - 1 and swaps it to the right while
        // its name sorts after its neighbour's, which keeps the suffix sorted. When start reaches
        // 1, all 111 entries, Default included, are in String.compareTo order; for example Airport
        // (34) ends up before Default (0). Byte counters are enough because every value stays
        // below 111.
        for (start = 110; start > 0; start--) {
            for (find = start; find < 111; find++) {
                if ((categoryNames[categoryIndexes[find]]).compareTo(categoryNames[categoryIndexes[find - 1]]) < 0) {
                    temp = categoryIndexes[find];
                    categoryIndexes[find] = categoryIndexes[find - 1];
                    categoryIndexes[find - 1] = temp;
                }
            }
        }

        //Load default profiles
        for (int loop = 0; loop < profiles.length; loop++) {
            // Fills all nine slots from defaultProfiles so every profile starts with a usable
            // string.
            resetProfile(loop);
        }

    }

    /**
     * All state is static, so an instance holds nothing of its own.
     */
    protected Settings() {
    }

    /***
     * Default settings for first-run
     */
    protected static void resetDefaults() {
        // Position page with five fields and no SAT or HDP. loadSettings also sets entry 0 itself,
        // from internalGps and parseNmea.
        sectionDefs = new String[]{"POSITION,Position,AA88CC,330066,3,2,4,5,CO1,2,CO2,2,ALT,2,TME,1,DTE,1",
            "NAVIGATION,Navigation,EEEE00,000044,3,2,5,9,SPD,2,BRG,1,VSP,1,GRD,1,SWT,1,SWS,1,SWD,1,SNA,1,SNZ,1",
            "WAYPOINT,Waypoint,00DD00,007700,3,2,5,10,WPD,1,WPB,1,WPG,1,WPH,1,WPE,1,WPA,1,ATW,1,VMG,1,WPV,1,WPM,1",
            "ROUTE,Route,EE0000,660000,3,2,5,10,RTL,1,RTR,1,RTD,1,RTB,1,RTG,1,RTH,1,RTS,1,RTE,1,RTA,1,RTT,1",
            "TRACK(1),Track Stats 1,0088FF,000066,3,2,5,9,SCL,1,SCD,1,SCA,1,SCM,1,SCG,1,SCC,1,SCI,2,SCT,1,SCP,1",
            "TRACK(2),Track Stats 2,4444FF,330066,3,2,5,10,SCL,1,SEW,1,SER,1,SEC,1,SCU,1,SCW,1,SCR,1,STD,1,SCT,1,STT,1",
            "GENERAL,General,BBBBBB,333333,2,2,6,11,WPO,1,WST,1,WBS,1,WBR,1,BST,1,BRT,1,ODE,1,MMT,1,MMU,1,MMF,1,GPS,2",
            "GPS/WEB,GPS/Web Info,00CCCC,006666,4,1,3,3,RMC,1,GGA,1,RSP,1",
            "SITUATION,Situation,FF0044,880044,5,1,3,3,SPD,1,BRG,1,TME,1",
            "STOPWATCH,Stopwatch,4400FF,440088,5,1,3,3,SWT,1,SWD,1,SWS,1"};
        // The two main grids grow to six codes each. The fourth value of every grid entry equals
        // the number of codes that follow it.
        gridDefs = new String[]{"Grid 1,1,3,6,SPD,COM,ALT,GRD,BRG,TME",
            "Grid 2,1,3,6,VSP,BRG,TME,SPD,COM,ALT", "Clock,3,1,1,TME", "Speed,3,1,1,SPD",
            "Bearing,3,1,1,BRG", "Compass,3,1,1,COM", "Altitude,3,1,1,ALT", "VSI,3,1,1,VSP",
            "Gradient,3,1,1,GRD"};

        splitVertically = true;
    }

    /**
     * Probes for the encoding by decoding two zero bytes as UTF-8. An
     * UnsupportedEncodingException, or any other exception, turns both UTF-8 flags off and logs
     * the outcome.
     */
    protected static void checkUtf8Support() {
        try {
            new String(new byte[2], "utf-8");
            utf8Supported = true;
            useUtf8 = true;
            logMessage("UTF-8 encoding on");
        } catch (Exception e) {
            utf8Supported = false;
            useUtf8 = false;
            logMessage("Phone doesn't support UTF8 encoding!");
        }
    }

    /**
     * Sets the specified Profile back to original values
     *
     * @param profileNo
     */
    protected static void resetProfile(int profileNo) {
        // profileNo must be 0 to 8, since both arrays hold nine strings; any other value throws
        // ArrayIndexOutOfBoundsException.
        profiles[profileNo] = defaultProfiles[profileNo];
    }

    /**
     * Applies the values of the specified profile.
     *
     * @param profileNo
     */
    protected static void loadProfile(int profileNo) {
        // A profile string holds: name, interval, stop time, distance or scale, vertical speed,
        // filter, minimum distance and accuracy. These are followed by an optional distance limit
        // and routing method ("*" keeps the current value), then "1" or "*". At least eight fields
        // are needed; a shorter string changes nothing except profileEnabled. For example,
        // "Walking, 15,8,9.5,0,240,60,0,30,3 ,1" gives interval 15, stop time 8, scale 9.5, filter
        // 240, minimum distance 60, distance limit 30, routing method 3 and enabled.
        double tempValue;
        // Set before the scale conversion below, which reads Geodesy.metersPerUnit.
        Geodesy.setLatitude(BluetoothGpsReader.latitude);
        // Splits the stored string on commas. Numeric tokens are trimmed before parsing, so spaces
        // around values such as " 30" or "3 " are accepted.
        DelimitedReader strings = new DelimitedReader(profiles[profileNo], ",");
        if (strings.countTokens() > 7) {
            try {
                profileName = strings.getToken(0).trim();
                profileInterval = Integer.parseInt(strings.getToken(1).trim());
                profileStopTime = Integer.parseInt(strings.getToken(2).trim());
                // Walking's 9.5 takes the scale branch, while a value such as 250 would be used
                // directly as metres. saveProfile always writes the scale form.
                if ((tempValue = Double.parseDouble(strings.getToken(3).trim())) > 11.0) { //stored as metres
                    profileDistance = (int) tempValue;
                } else //stored as a scale value
                {
                    // Adding 0.5 before the int cast rounds the converted distance to the nearest
                    // metre.
                    profileDistance = (int) (0.5 + TMJ.screenSize / MathUtils.scaleToRatio(tempValue) * 111319.0 / Geodesy.metersPerUnit);
                }
                maxTrackSpeed = Float.parseFloat(strings.getToken(4).trim());
                profileFilter = Integer.parseInt(strings.getToken(5).trim());
                recordMinDistance = Integer.parseInt(strings.getToken(6).trim());
                targetSpeed = Float.parseFloat(strings.getToken(7).trim());
                // The token is compared without trimming, so only an exact "*" leaves
                // distanceLimit unchanged.
                if (strings.countTokens() > 8 && !strings.getToken(8).equals("*")) {
                    distanceLimit = Short.parseShort(strings.getToken(8).trim());
                }
                if (strings.countTokens() > 9 && !strings.getToken(9).equals("*")) {
                    routingMethod = Byte.parseByte(strings.getToken(9).trim());
                }
            } catch (Exception e) {
                // A parse failure restores this slot's default string. Fields parsed before the
                // failure keep their new values until the profile is loaded again.
                logError(e.toString(), "LDPRF");
                resetProfile(profileNo);
            }
        }
        profileEnabled = !profiles[profileNo].endsWith(",*");
    }

    /**
     * Stores the current profile values into the specified profile.
     *
     * @param profileNo
     * @param enabled
     */
    protected static void saveProfile(int profileNo, boolean enabled) {
        // Same latitude setup as loadProfile, so the distance-to-scale conversion below uses the
        // current position.
        Geodesy.setLatitude(BluetoothGpsReader.latitude);
        // A name that already ends with '*' from an earlier save gets no second marker.
        if (enabled && !profileName.endsWith("*")) //add custom-marker
        {
            profileName += "*";
        }
        // Writes eleven fields in the order loadProfile reads them. The distance always goes out
        // as a scale, computed with loadProfile's formula rearranged. The last field comes from
        // profileEnabled rather than the enabled parameter: it is empty when enabled and "*" when
        // not, so loadProfile's ",*" test round-trips it.
        profiles[profileNo] = profileName + "," + profileInterval + "," + profileStopTime + "," + (float) MathUtils.ratioToScale((double) TMJ.screenSize / profileDistance * 111319.0 / Geodesy.metersPerUnit) + "," + maxTrackSpeed + "," + profileFilter + "," + recordMinDistance + "," + targetSpeed + "," + distanceLimit + "," + routingMethod + "," + (profileEnabled ? "" : "*");
    }

    /**
     *
     * @param colorNo
     * @return the palette color for the current color style
     */
    protected static int colorFor(int colorNo) {
        // colorStyle must be 0 or 1, since palette has two rows, and colorNo must be below the row
        // length. parseRecord stores type 19 into colorStyle as read.
        return palette[colorStyle][colorNo];
    }

    /**
     * Halves the RGB values of the specified color, optionally shifting them into the upper half.
     *
     * @param originalColor
     * @param lighter
     * @return the new color
     */
    protected static int dimColor(int originalColor, boolean lighter) {
        // Each channel is extracted as 0 to 255, and any alpha byte is dropped.
        int r = 0xff & (originalColor >> 16), g = 0xff & (originalColor >> 8), b = 0xff & originalColor;
        if (lighter) {
            // Example: 0xFF8040 gives 0xFFC0A0 here and 0x7F4020 below. Halving keeps every
            // channel at 127 or less, so adding 0x80 still fits in a byte.
            return (b / 2 + 0x80) | ((g / 2 + 0x80) << 8) | ((r / 2 + 0x80) << 16);
        }
        return (b / 2) | ((g / 2) << 8) | ((r / 2) << 16);
    }

    /**
     * Loads Settings from RecordStore
     *
     * @param splash used for progress of loading
     */
    protected static void loadSettings(SplashCanvas splash) {
        try {
            //Read and assign the default key-mappings
            if (keyMappingSpec != "") {
                DelimitedReader keys = new DelimitedReader(keyMappingSpec);
                keyCodes[0] = parseIntOrDefault(keys.getToken(0), 0);
                keyCodes[1] = parseIntOrDefault(keys.getToken(1), 0);
                keyCodes[2] = parseIntOrDefault(keys.getToken(2), 0);
                keyCodes[3] = parseIntOrDefault(keys.getToken(3), 0);
                keyCodes[4] = parseIntOrDefault(keys.getToken(4), 0);
                keyCodes[5] = parseIntOrDefault(keys.getToken(5), 0);
                keyCodes[6] = parseIntOrDefault(keys.getToken(6), 0);
                keyCodes[7] = parseIntOrDefault(keys.getToken(7), 0);
                keyCodes[8] = parseIntOrDefault(keys.getToken(8), 0);
                keyCodes[9] = parseIntOrDefault(keys.getToken(9), 0);
                keyCodes[10] = parseIntOrDefault(keys.getToken(10), 0);
                keyCodes[11] = parseIntOrDefault(keys.getToken(11), 0);
                keyCodes[12] = parseIntOrDefault(keys.getToken(12), 0);
                keyCodes[13] = parseIntOrDefault(keys.getToken(13), 0);
                keyCodes[14] = parseIntOrDefault(keys.getToken(14), 0);
                keyCodes[15] = parseIntOrDefault(keys.getToken(15), 0);
                keyCodes[16] = parseIntOrDefault(keys.getToken(16), 0);
                keyCodes[17] = parseIntOrDefault(keys.getToken(17), 0);
                keyCodes[18] = parseIntOrDefault(keys.getToken(18), 0);
                keyCodes[19] = parseIntOrDefault(keys.getToken(19), 0);
                keyCodes[20] = parseIntOrDefault(keys.getToken(20), 0);
                // Token 21 is stored in keyCodes[22] and token 22 in keyCodes[21].
                keyCodes[22] = parseIntOrDefault(keys.getToken(21), 0);
                keyCodes[21] = parseIntOrDefault(keys.getToken(22), 0);
                keyCodes[23] = parseIntOrDefault(keys.getToken(23), keyCodes[10]);
                keyCodes[24] = parseIntOrDefault(keys.getToken(24), keyCodes[11]);
                keyCodes[25] = parseIntOrDefault(keys.getToken(25), 0);
                keyCodes[26] = parseIntOrDefault(keys.getToken(26), 0);
            }

            splash.setStatus("Loading Preferences");

            byte[] settingsData;

            // The records are parsed in this order, so for type codes stored in more than one
            // record the later record wins. Each record store entry begins with type 68, so
            // versionMatches ends up reflecting the last record found. A missing store yields null
            // and is skipped.
            if ((settingsData = readRecordStore("TMJOptions")) != null) {
                parseRecord(settingsData);
            }

            if ((settingsData = readRecordStore("TMJSettings")) != null) {
                parseRecord(settingsData);
            }

            // Cleared after the settings record, so a stored type 94 value does not carry into
            // startup.
            resumeRecording = false;

            if ((settingsData = readRecordStore("TMJPosition")) != null) {
                parseRecord(settingsData);
            }

            resumeRecording = false;

            // A version change marks the splash busy, which makes loadTrack and loadRoute return
            // without reading anything. It also marks the settings dirty, so the next saveSettings
            // call writes them.
            if (!versionMatches) {
                splash.busy = true;
                settingsDirty = true;
            }

            //Set the gps to the stored position
            JourneyTracker.smoothedPoint = (JourneyTracker.currentPoint = new GeoPoint(BluetoothGpsReader.latitude, BluetoothGpsReader.longitude, BluetoothGpsReader.altitude, BluetoothGpsReader.lastDataTime.getTime())).copyPoint();
            JourneyTracker.anchorPoint = JourneyTracker.currentPoint.copyPoint();
            JourneyTracker.prevPoint = JourneyTracker.currentPoint.copyPoint();
            (JourneyTracker.sumPoint = JourneyTracker.currentPoint.copyPoint()).time = 1L; //invalidate point

            // A resume time above 0 means a track was loaded at the last save; saveSettings writes
            // 0 otherwise. stopwatchExitAction 0 keeps that time and moves the resume point to the restored
            // position. stopwatchExitAction 1 stamps it with the current time. Any other value drops the
            // loaded track.
            if (JourneyTracker.lastPoint.time > 0L) {
                if (stopwatchExitAction == 0) {
                    long tempTime = JourneyTracker.lastPoint.time;
                    (JourneyTracker.lastPoint = JourneyTracker.currentPoint.copyPoint()).time = tempTime;
                    stopwatchRunning = true;
                } else if (stopwatchExitAction == 1) {
                    (JourneyTracker.lastPoint = JourneyTracker.currentPoint.copyPoint()).time = System.currentTimeMillis();
                    stopwatchRunning = true;
                } else {
                    stopwatchRunning = false;
                }
            }

            TrackStore.updateSunTimes(System.currentTimeMillis());
            // A negative index is clamped to 0, which loadTrack treats as no flagged points.
            if (TrackStore.lastFlaggedIndex < 0) {
                TrackStore.lastFlaggedIndex = 0;
            }

        } catch (Exception e) {
            // Any exception, such as a bad key code or a record that fails to parse, skips the
            // rest of this block. The page, device ID and log setup below still run.
            logMessage("Preferences Not Found - Using Defaults.");
            logError(e.toString(), "OLUS");
        }

        // Without a satellite-capable stream, the position page shows five fields. Otherwise SAT
        // and HDP are put back on it, and a separate satellite grid is appended to gridDefs.
        if (internalGps && !parseNmea) {
            sectionDefs[0] = "POSITION,Position,AA88CC,330066,3,2,4,5,CO1,2,CO2,2,ALT,2,TME,1,DTE,1";
        } else //move satellite-stats from position-page into their own grid
        {
            sectionDefs[0] = "POSITION,Position,AA88CC,330066,3,2,5,7,CO1,2,CO2,2,ALT,2,SAT,1,HDP,1,TME,1,DTE,1";

            // Copies gridDefs into an array one slot longer, so the new grid is the last entry.
            String[] newDefArray = new String[gridDefs.length + 1];
            System.arraycopy(gridDefs, 0, newDefArray, 0, gridDefs.length);
            newDefArray[newDefArray.length - 1] = "Satellite Reception,3,1,1,SAT";
            gridDefs = newDefArray;
        }

        //Device ID must be numeric
        if (deviceId != null) {
            for (int f = 0; f < deviceId.length(); f++) {
                if (deviceId.charAt(f) < '0' || deviceId.charAt(f) > '9') {
                    deviceId = null;
                    break;
                }
            }
        }
        // An ID of eight or more digits is kept, and the stored registration is rechecked with no
        // alert. Otherwise a new ID is fetched, written at once to the options record, and the app
        // counts as unregistered.
        if (deviceId != null && deviceId.length() >= 8) {
            checkRegistration(null, false);
        } else {
            deviceId = ChartRenderer.getDeviceId();
            saveOptions(null);
            registered = false;
        }

        // Overrides any size restored from type 71.
        iconSize = 16;

        ensureLogFile();
    }

    /**
     * Loads Settings from the specified byte-array. Each value is preceded by its type code;
     * reading stops at a type code of 0 or less.
     *
     * @param settingsData
     */
    protected static boolean parseRecord(byte[] settingsData) {
        // Each readType call returns the next type code, and the branches below take the value for
        // that code from the buffer's typed fields.
        StreamBuffer tempBuffer = new StreamBuffer(settingsData);
        // Number of type 53 names read so far in this call, so group names fill groupNames in
        // saved order.
        int tokenCount = 0;
        // Number of type 81 profile strings read so far in this call. Entries beyond
        // profiles.length are ignored.
        int iconCount = 0;
        int ftype;
        do {
            ftype = tempBuffer.readType();

            if (ftype == 68) {
                // Only record store writes use type 68. Exports use 157, which is ignored here, so
                // importing an export never changes versionMatches.
                versionMatches = (storedVersion = tempBuffer.stringValue).equals(appVersion);
            } else if (ftype == 157) {
                //version of exported settings: nothing to apply
            } else if (ftype == 59) {
                trackLogEnabled = tempBuffer.booleanValue;
            } else {
                switch (ftype) {
                    case 8:
                        mapFileUrl = tempBuffer.stringValue;
                        break;
                    case 140:
                        licenseCode = tempBuffer.stringValue;
                        break;
                    case 135:
                        licenseUser = tempBuffer.stringValue;
                        break;
                    case 136:
                        licenseEmail = tempBuffer.stringValue;
                        break;
                    case 141:
                        logBufferSize = tempBuffer.intValue;
                        break;
                    case 142:
                        cacheRecentTiles = tempBuffer.booleanValue;
                        break;
                    case 143:
                        useGpsSpeed = tempBuffer.booleanValue;
                        break;
                    case 144:
                        zoomSetting = tempBuffer.byteValue;
                        break;
                    case 145:
                        muteSounds = tempBuffer.booleanValue;
                        break;
                    case 146:
                        lowBatteryWarning = tempBuffer.booleanValue;
                        break;
                    case 9:
                        lastTrackName = tempBuffer.stringValue;
                        break;
                    case 162:
                        vectorMapsEnabled = tempBuffer.booleanValue;
                        break;
                    case 131:
                        tileCacheFolder = tempBuffer.stringValue;
                        break;
                    case 10:
                        // One stored value sets both gpsRequested and autoConnectGps.
                        gpsRequested = autoConnectGps = tempBuffer.booleanValue;
                        break;
                    case 25:
                        internalGps = tempBuffer.booleanValue;
                        break;
                    case 84:
                        allowGpsCosts = tempBuffer.booleanValue;
                        break;
                    case 104:
                        basicGpsCriteria = tempBuffer.booleanValue;
                        break;
                    case 163:
                        parseNmea = tempBuffer.booleanValue;
                        break;
                    case 11:
                        circularRoute = tempBuffer.booleanValue;
                        break;
                    case 139:
                        // A stored interval below 5 is replaced with 30.
                        if ((logInterval = tempBuffer.shortValue) < 5) {
                            logInterval = 30;
                        }
                        break;
                    case 13:
                        uploadTrack = tempBuffer.booleanValue;
                        break;
                    case 12:
                        sendFromStart = tempBuffer.booleanValue;
                        break;
                    case 124:
                        sendLiveLocation = tempBuffer.booleanValue;
                        break;
                    case 55:
                        sendOnNewPointOnly = tempBuffer.booleanValue;
                        break;
                    case 19:
                        colorStyle = tempBuffer.intValue;
                        break;
                    case 93:
                        showScaleBar = tempBuffer.booleanValue;
                        break;
                    case 18:
                        TrackStore.lastFlaggedIndex = tempBuffer.intValue;
                        break;
                    case 132:
                        labelMode = tempBuffer.byteValue;
                        break;
                    case 161:
                        // Only the record store version of the position record contains this type.
                        BluetoothGpsReader.connectionType = tempBuffer.byteValue;
                        break;
                    case 14:
                        // Types 14 to 17 come from the smoothed point saved in the position
                        // record. loadSettings builds the journey points from them once parsing is
                        // done.
                        BluetoothGpsReader.latitude = tempBuffer.doubleValue;
                        break;
                    case 15:
                        BluetoothGpsReader.longitude = tempBuffer.doubleValue;
                        break;
                    case 16:
                        BluetoothGpsReader.altitude = tempBuffer.doubleValue;
                        break;
                    case 17:
                        // A timestamp later than the current time is clamped to the current time.
                        if (tempBuffer.longValue > System.currentTimeMillis()) {
                            BluetoothGpsReader.lastDataTime.setTime(System.currentTimeMillis());
                        } else {
                            BluetoothGpsReader.lastDataTime.setTime(tempBuffer.longValue);
                        }
                        break;
                    case 20:
                        mapDetail = (byte) tempBuffer.intValue;
                        break;
                    case 21:
                        mapZoomLevel = (byte) tempBuffer.intValue;
                        break;
                    case 23:
                        textSize = (byte) tempBuffer.intValue;
                        break;
                    case 22:
                        mapMode = (byte) tempBuffer.intValue;
                        break;
                    case 24:
                        headingMode = (byte) tempBuffer.intValue;
                        break;
                    case 114:
                        unitSystem = (byte) tempBuffer.intValue;
                        break;
                    case 148:
                        fontSize = (byte) tempBuffer.intValue;
                        break;
                    case 128:
                        displayMode = (byte) tempBuffer.intValue;
                        break;
                    case 147:
                        proximityMode = tempBuffer.byteValue;
                        break;
                    case 28:
                        // Trip times appear in both the settings and position records. The
                        // position record is parsed last, so its values are the ones kept.
                        TrackStore.tripStartTime = tempBuffer.longValue;
                        break;
                    case 29:
                        TrackStore.tripStopTime = tempBuffer.longValue;
                        break;
                    case 27:
                        TrackStore.timeOffset = tempBuffer.longValue;
                        break;
                    case 54:
                        screenRefresh = tempBuffer.intValue;
                        break;
                    case 31:
                        TrackStore.tripDistance = tempBuffer.doubleValue;
                        break;
                    case 30:
                        TrackStore.totalDistance = tempBuffer.doubleValue;
                        break;
                    case 33:
                        minSpeedAlert = tempBuffer.booleanValue;
                        break;
                    case 32:
                        maxSpeedAlert = tempBuffer.booleanValue;
                        break;
                    case 34:
                        updateInterval = tempBuffer.intValue;
                        break;
                    case 52:
                        gridSnap = tempBuffer.intValue;
                        break;
                    case 35:
                        uploadAtStartup = tempBuffer.booleanValue;
                        break;
                    case 42:
                        autoAdjustInterval = tempBuffer.booleanValue;
                        break;
                    case 60:
                        // Any type 60 entry sets the flag, whatever value was stored.
                        reloadNeeded = true;
                        break;
                    case 126:
                        useSmallTiles = tempBuffer.booleanValue;
                        break;
                    case 127:
                        skipZoomLevels = tempBuffer.booleanValue;
                        break;
                    case 122:
                        magneticVariation = tempBuffer.floatValue;
                        break;
                    case 121:
                        altitudeLimit = tempBuffer.intValue;
                        break;
                    case 150:
                        cellIdLocation = tempBuffer.booleanValue;
                        break;
                    case 151:
                        sendCellInfo = tempBuffer.booleanValue;
                        break;
                    case 159:
                        notifyCellLocation = tempBuffer.booleanValue;
                        break;
                    case 164:
                        confirmExit = tempBuffer.booleanValue;
                        break;
                    case 167:
                        logNetworkInfo = tempBuffer.booleanValue;
                        break;
                    case 168:
                        logEnabled = tempBuffer.booleanValue;
                        break;
                    case 169:
                        altitudeUnit = tempBuffer.byteValue;
                        break;
                    case 173:
                        Geodesy.panX = tempBuffer.floatValue;
                        break;
                    case 174:
                        Geodesy.panY = tempBuffer.floatValue;
                        break;
                    case 123:
                        viewMode = tempBuffer.shortValue;
                        // Rebuilds the slide list as soon as the view mode is read, while parsing
                        // is still under way.
                        JourneyCanvas.buildSlideList();
                        break;
                    case 62:
                        coordinateFormat = tempBuffer.byteValue;
                        break;
                    case 69:
                        mapSource = tempBuffer.byteValue;
                        break;
                    case 46:
                        autoKeyLock = tempBuffer.booleanValue;
                        break;
                    case 91:
                        showAveragedWhenPaused = tempBuffer.booleanValue;
                        break;
                    case 51:
                        keyLockTimeout = tempBuffer.intValue;
                        break;
                    case 36:
                        backlightOn = tempBuffer.booleanValue;
                        break;
                    case 37:
                        backlightSettings = tempBuffer.intValue;
                        break;
                    case 38:
                        useUtf8 = tempBuffer.booleanValue;
                        break;
                    case 63:
                        alternateMapLoading = tempBuffer.booleanValue;
                        break;
                    case 149:
                        showDebugInfo = tempBuffer.booleanValue;
                        break;
                    case 70:
                        splitVertically = tempBuffer.booleanValue;
                        break;
                    case 39:
                        // Values below 1 become 1, the NMEA format.
                        logFormat = (byte) Math.max(1, tempBuffer.intValue);
                        break;
                    case 40:
                        logNameMode = tempBuffer.intValue;
                        break;
                    case 41:
                        logFolder = tempBuffer.stringValue;
                        break;
                    case 85:
                        WebSync.serverUrl = tempBuffer.stringValue;
                        break;
                    case 111:
                        gridMode = tempBuffer.byteValue;
                        break;
                    case 112:
                        gridStyle = tempBuffer.byteValue;
                        break;
                    case 113:
                        gridColor = tempBuffer.byteValue;
                        break;
                    case 115:
                        distanceUnit = tempBuffer.byteValue;
                        break;
                    case 119:
                        voiceCommands = tempBuffer.booleanValue;
                        break;
                    case 120:
                        tileServerUrl = tempBuffer.stringValue;
                        break;
                    case 130:
                        trackMode = tempBuffer.byteValue;
                        break;
                    case 166:
                        backlightLevel = tempBuffer.byteValue;
                        break;
                    case 170:
                        speedUnit = tempBuffer.byteValue;
                        break;
                    case 171:
                        timeFormat = tempBuffer.byteValue;
                        break;
                    case 158:
                        showMapCompass = tempBuffer.booleanValue;
                        break;
                    case 101:
                        TrackStore.stopwatchDistance = tempBuffer.doubleValue;
                        break;
                    case 100:
                        TrackStore.stopwatchTime = tempBuffer.longValue;
                        break;
                    case 99:
                        // Stopwatch resume time, 0 when the stopwatch was not running.
                        // loadSettings interprets it after all records are parsed.
                        JourneyTracker.lastPoint.time = tempBuffer.longValue;
                        break;
                    case 109:
                        stopwatchExitAction = tempBuffer.byteValue;
                        break;
                    case 108:
                        removeDistantWaypoints = tempBuffer.booleanValue;
                        break;
                    case 154:
                        mapMaxSize = tempBuffer.shortValue;
                        break;
                    case 155:
                        markerSize = tempBuffer.shortValue;
                        break;
                    case 156:
                        labelOffset = tempBuffer.shortValue;
                        break;
                    case 66:
                        units = tempBuffer.byteValue;
                        break;
                    case 71:
                        // loadSettings resets iconSize to 16 after loading, so this value does not
                        // last past startup.
                        iconSize = tempBuffer.shortValue;
                        break;
                    case 94:
                        resumeRecording = tempBuffer.booleanValue;
                        break;
                    case 95:
                        showLegend = tempBuffer.booleanValue;
                        break;
                    case 72:
                        lineWidth = tempBuffer.shortValue;
                        break;
                    case 73:
                        bodyWeight = tempBuffer.floatValue;
                        break;
                    case 129:
                        rotationAngle = tempBuffer.floatValue;
                        break;
                    case 80:
                        profileIndex = tempBuffer.byteValue;
                        break;
                    case 92:
                        colorScheme = tempBuffer.byteValue;
                        break;
                    case 98:
                        pointSize = tempBuffer.byteValue;
                        break;
                    case 160:
                        // A version change forces this to true whatever was stored. This relies on
                        // type 68, which opens every record store entry, having been read earlier.
                        mapOrientationFixed = tempBuffer.booleanValue || !versionMatches;
                        break;
                    case 89:
                        darkGaugeBackground = tempBuffer.booleanValue;
                        break;
                    case 134:
                        colorMask = tempBuffer.intValue;
                        break;
                    case 87:
                        proximityRadius = tempBuffer.intValue;
                        break;
                    case 88:
                        labelSize = tempBuffer.byteValue;
                        break;
                    case 86:
                        proximityAlerts = tempBuffer.booleanValue;
                        break;
                    case 97:
                        waypointAlertMode = tempBuffer.byteValue;
                        break;
                    case 96:
                        mapPointLimit = tempBuffer.intValue;
                        break;
                    case 152:
                        // Checked later by checkRegistration, which clears it if the check fails.
                        licenseHash = tempBuffer.stringValue;
                        break;
                    case 153:
                        // loadSettings checks this for digits and length once all records are
                        // parsed.
                        deviceId = tempBuffer.stringValue;
                        break;
                    case 74:
                        extraAltitudeSmoothing = tempBuffer.booleanValue;
                        break;
                    case 78:
                        routePointAlerts = tempBuffer.booleanValue;
                        break;
                    case 79:
                        linkGraphPages = tempBuffer.booleanValue;
                        break;
                    case 75:
                        showSunOnGauges = tempBuffer.booleanValue;
                        break;
                    case 76:
                        showTimeLabels = tempBuffer.booleanValue;
                        break;
                    case 64:
                        autoUnpause = tempBuffer.booleanValue;
                        break;
                    case 65:
                        recordMinDistance = tempBuffer.intValue;
                        break;
                    case 116:
                        TrackStore.trackName = tempBuffer.stringValue;
                        break;
                    case 117:
                        overlayMode = tempBuffer.byteValue;
                        break;
                    case 118:
                        autoRecalcRoute = tempBuffer.booleanValue;
                        break;
                    case 125:
                        waypointSymbolSet = tempBuffer.byteValue;
                        break;
                    case 43:
                        customStringA = tempBuffer.stringValue;
                        break;
                    case 44:
                        customStringB = tempBuffer.stringValue;
                        break;
                    case 45:
                        customStringC = tempBuffer.stringValue;
                        break;
                    case 58:
                        tmpStringB = tempBuffer.stringValue;
                        break;
                    case 57:
                        tmpStringA = tempBuffer.stringValue;
                        break;
                    case 165:
                        tmpStringC = tempBuffer.stringValue;
                        break;
                    case 67:
                        confirmClear = tempBuffer.booleanValue;
                        break;
                    case 47:
                        // A negative stored total is made positive.
                        elapsedMs = Math.abs(tempBuffer.longValue);
                        break;
                    case 48:
                        // Stored in milliseconds and kept here in whole seconds; for example 90500
                        // becomes 90.
                        recordingSeconds = (int) (tempBuffer.longValue / 1000L);
                        break;
                    case 50:
                        trackingMode = tempBuffer.byteValue;
                        break;
                    case 175:
                        autoNightColours = tempBuffer.booleanValue;
                        break;
                    case 176:
                        autoHideLabels = tempBuffer.booleanValue;
                        break;
                    case 177:
                        gradientInEnergy = tempBuffer.booleanValue;
                        break;
                    case 178:
                        soundEnabled = tempBuffer.booleanValue;
                        break;
                    case 179:
                        contrastIndex = tempBuffer.byteValue;
                        break;
                    case 180:
                        dayBrightness = tempBuffer.byteValue;
                        break;
                    case 181:
                        nightBrightness = tempBuffer.byteValue;
                        break;
                    case 182:
                        zeroKeyAction = tempBuffer.byteValue;
                        break;
                    case 183:
                        tileCount = tempBuffer.byteValue;
                        break;
                    case 184:
                        qualityLevel = tempBuffer.byteValue;
                        break;
                    case 185:
                        sortIndex = tempBuffer.byteValue;
                        break;
                    case 186:
                        chartMode = tempBuffer.byteValue;
                        break;
                    case 187:
                        searchRadiusIndex = tempBuffer.byteValue;
                        break;
                    case 188:
                        magneticMode = tempBuffer.byteValue;
                        break;
                    case 189:
                        gradientUnit = tempBuffer.byteValue;
                        break;
                    case 190:
                        // The alert interval follows the style, as the menu sets them together.
                        alertIntervalSec = (alertStyle = tempBuffer.intValue) == 0 ? 10 : 3;
                        break;
                    case 191:
                        soundVolume = tempBuffer.intValue;
                        break;
                    case 192:
                        apnName = tempBuffer.stringValue;
                        break;
                    case 193:
                        apnIp = tempBuffer.stringValue;
                        break;
                    case 194:
                        apnPort = tempBuffer.stringValue;
                        break;
                    case 195:
                        apnUser = tempBuffer.stringValue;
                        break;
                    case 196:
                        apnPassword = tempBuffer.stringValue;
                        break;
                    case 197:
                        extraConnection = tempBuffer.stringValue;
                        break;
                    case 198:
                        cachedMapUrl = tempBuffer.stringValue;
                        break;
                    default:
                        //Flag strings: one character per flag, padded if the stored list is shorter
                        if (ftype == 2 && versionMatches) {
                            String flagData = tempBuffer.stringValue;
                            // Example: sectionFlagsE has 29 entries, so a stored "101" gets 26 '0'
                            // characters appended, and entries 3 onward become false.
                            while (flagData.length() < sectionFlagsE.length) {
                                flagData += "0";
                            }
                            for (int f = 0; f < sectionFlagsE.length; f++) {
                                sectionFlagsE[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 4 && versionMatches) {
                            String sectionFlagData = tempBuffer.stringValue;
                            while (sectionFlagData.length() < sectionFlagsD.length) {
                                sectionFlagData += "0";
                            }
                            for (int f = 0; f < sectionFlagsD.length; f++) {
                                sectionFlagsD[f] = sectionFlagData.charAt(f) == '1';
                            }
                        } else if (ftype == 77 && versionMatches) {
                            String sectionFlagData = tempBuffer.stringValue;
                            while (sectionFlagData.length() < sectionFlagsF.length) {
                                sectionFlagData += "0";
                            }
                            for (int f = 0; f < sectionFlagsF.length; f++) {
                                sectionFlagsF[f] = sectionFlagData.charAt(f) == '1';
                            }
                        } else if (ftype == 3 && versionMatches) {
                            String sectionFlagData = tempBuffer.stringValue;
                            while (sectionFlagData.length() < sectionFlagsC.length) {
                                sectionFlagData += "0";
                            }
                            for (int f = 0; f < sectionFlagsC.length; f++) {
                                sectionFlagsC[f] = sectionFlagData.charAt(f) == '1';
                            }
                        } else if (ftype == 26 && versionMatches) {
                            String flagData = tempBuffer.stringValue;
                            while (flagData.length() < featureFlags.length) {
                                flagData += "0";
                            }
                            for (int f = 0; f < featureFlags.length; f++) {
                                featureFlags[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 5 && versionMatches) {
                            String visData = tempBuffer.stringValue;
                            while (visData.length() < visibleSectionsB.length) {
                                visData += "0";
                            }
                            for (int f = 0; f < visibleSectionsB.length; f++) {
                                visibleSectionsB[f] = visData.charAt(f) == '1';
                            }
                        } else if (ftype == 6) {
                            String flagData = tempBuffer.stringValue;
                            while (flagData.length() < tripFlags.length) {
                                flagData += "0";
                            }
                            for (int f = 0; f < tripFlags.length; f++) {
                                tripFlags[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 61 && versionMatches) {
                            String flagData = tempBuffer.stringValue;
                            while (flagData.length() < sectionFlagsH.length) {
                                flagData += "0";
                            }
                            for (int f = 0; f < sectionFlagsH.length; f++) {
                                sectionFlagsH[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 49) {
                            String flagData = tempBuffer.stringValue;
                            while (flagData.length() < visibleGroups.length) {
                                // Padding with '1' leaves groups missing from an older string
                                // visible.
                                flagData += "1";
                            }
                            for (int f = 0; f < visibleGroups.length; f++) {
                                visibleGroups[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 83) {
                            String flagData = tempBuffer.stringValue;
                            while (flagData.length() < alertGroups.length) {
                                flagData += "1";
                            }
                            for (int f = 0; f < alertGroups.length; f++) {
                                alertGroups[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 82) {
                            String flagData = tempBuffer.stringValue;
                            while (flagData.length() < nearestGroups.length) {
                                flagData += "1";
                            }
                            for (int f = 0; f < nearestGroups.length; f++) {
                                nearestGroups[f] = flagData.charAt(f) == '1';
                            }
                        } else if (ftype == 7) { //history list: fill the first empty slot
                            // Setting loop to the array length ends the loop once one slot is
                            // filled. saveSettings writes "" for empty slots, so an empty entry
                            // lands in the first empty slot and the next name overwrites it, and
                            // gaps close up.
                            for (int loop = 0; loop < historyList.length; loop++) {
                                if (historyList[loop] == null || historyList[loop].equals("")) {
                                    historyList[loop] = tempBuffer.stringValue;
                                    loop = historyList.length;
                                }
                            }
                        } else if (ftype == 172) {
                            // Names beyond the three slots are dropped.
                            for (int loop = 0; loop < recentGpsDevices.length; loop++) {
                                if (recentGpsDevices[loop] == null || recentGpsDevices[loop].equals("")) {
                                    recentGpsDevices[loop] = tempBuffer.stringValue;
                                    break;
                                }
                            }
                        } else if (ftype == 90) {
                            String data = tempBuffer.stringValue;
                            DelimitedReader strings = new DelimitedReader(data);
                            // Fills slots from 0 in token order. An empty token leaves its slot
                            // unchanged, and a non-numeric token throws out of parseRecord.
                            for (int loop = 0; loop < groupIndexes.length && strings.hasMore(); loop++) {
                                String token;
                                if ((token = strings.nextToken()).length() > 0) {
                                    groupIndexes[loop] = Short.parseShort(token);
                                }
                            }
                        } else if (ftype == 107) {
                            String data = tempBuffer.stringValue;
                            DelimitedReader strings = new DelimitedReader(data);
                            // Same layout as type 90, with each token parsed as a byte.
                            for (int loop = 0; loop < waypointLevels.length && strings.hasMore(); loop++) {
                                String token;
                                if ((token = strings.nextToken()).length() > 0) {
                                    waypointLevels[loop] = Byte.parseByte(token);
                                }
                            }
                        } else if (ftype == 53) {
                            // saveSettings writes exactly one type 53 entry per groupNames slot,
                            // so the counter walks the array once.
                            groupNames[tokenCount++] = tempBuffer.stringValue;
                        } else if (ftype == 81) {
                            if (iconCount < profiles.length) {
                                profiles[iconCount++] = tempBuffer.stringValue;
                            }
                        } else if (ftype == 110) {
                            // Twelve "threshold,action," pairs, as saveSettings writes them. Pair
                            // n goes to keyCodes[27 + n] and thresholdModes[n]. A pair with either
                            // token null is skipped, and a non-numeric value throws out of
                            // parseRecord.
                            DelimitedReader tokenizer1 = new DelimitedReader(tempBuffer.stringValue);
                            for (int id = 0; id < 12 && tokenizer1.hasMore(); id++) {
                                String threshValue = tokenizer1.nextToken();
                                String actionValue = tokenizer1.nextToken();
                                if (threshValue != null && actionValue != null) {
                                    keyCodes[id + 27] = Integer.parseInt(threshValue);
                                    thresholdModes[id] = Byte.parseByte(actionValue);
                                }
                            }
                        }
                }
            }
        } while (ftype > 0);
        // Failures show up as exceptions thrown to the caller, which loadSettings catches.
        return true;
    }

    /**
     * Returns defaultValue for null or empty input. Otherwise it calls Integer.parseInt, which
     * throws NumberFormatException for non-numeric text or a padded token such as " 48".
     */
    private static int parseIntOrDefault(String input, int defaultValue) {
        if (input != null && !input.equals("")) {
            return Integer.parseInt(input);
        } else {
            return defaultValue;
        }
    }

    /**
     * Saves all the data at once (options, settings, position and track data)
     */
    protected static void saveAll() {
        // A forced save: setting settingsDirty and resetting lastSaveTime makes saveSettings pass
        // its skip check.
        settingsDirty = true;
        lastSaveTime = -1;
        try {
            saveOptions(null);
            settingsDirty = true;
            lastSaveTime = -1;
            saveSettings(null, false);
            savePosition(null);
        } catch (Exception e) {
        }

        // Each track store write has its own try block, so a failure in one does not stop the
        // others. Errors here are discarded without logging.
        try {
            TrackStore.saveWaypoints(true, true);
        } catch (Exception e) {
        }
        try {
            TrackStore.flushTrackBuffer();
        } catch (Exception e) {
        }
        try {
            TrackStore.saveRoute(true);
        } catch (Exception e) {
        }
    }

    /**
     * Generates a numerical hash of the specified string, using a polynomial rolling hash.
     *
     * @param text the string to create the hash key for
     * @return the generated hash key
     */
    protected static int hashString(String text) {
        int hashedValue = 0;
        for (int i = 0; i < text.length(); i++) {
            // Example: "ab" gives 97 after the first character, then 97 * 31 + 98 = 3105.
            hashedValue = hashedValue * 31 + text.charAt(i);
            // Taking the remainder after every step keeps the running value below 2,000,000,000 in
            // size before the next multiply.
            hashedValue = hashedValue % 2000000000;
        }
        return hashedValue;
    }

    /**
     * Writes the options to the record-store, or to the specified stream.
     */
    protected static void saveOptions(OutputStream orig) {
        try {
            StreamBuffer tempBuffer = new StreamBuffer(1024);
            // Record store writes carry the licence fields, type 68 and the device ID. An export
            // stream gets only type 157, which parseRecord ignores, so importing an export never
            // changes licence, device or version state.
            if (orig == null) {
                tempBuffer.write(140, licenseCode);
                tempBuffer.write(135, licenseUser);
                tempBuffer.write(136, licenseEmail);
                tempBuffer.write(68, appVersion);
            } else {
                tempBuffer.write(157, appVersion);
            }
            if (orig == null) {
                tempBuffer.write(153, deviceId);
            }
            if (orig != null) {
                // Writes to the caller's stream without flushing or closing it. The caller owns
                // the stream.
                orig.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
            } else {
                writeRecordStore("TMJOptions", tempBuffer.toByteArray());
            }
        } catch (Exception error) {
            logMessage("Preferences Not Saved Fully!");
            logError(error.toString(), "OSUS");
        }
    }

    /**
     * Writes the settings to the record-store, or to the specified stream.
     */
    protected static void saveSettings(OutputStream orig, boolean always) {
        // Record store saves are skipped when nothing is dirty, or when the throttle window is
        // still open and always is false. Stream exports bypass both checks. Example: a save at
        // frameCounter2 1000 sets lastSaveTime to 1180, so an unforced save at 1100 is skipped.
        if (orig == null && (!settingsDirty || (lastSaveTime > JourneyCanvas.frameCounter2 && !always))) {
            return;
        }
        lastSaveTime = JourneyCanvas.frameCounter2 + 180;

        // Cleared before writing, so a failed write leaves the settings marked clean.
        settingsDirty = false;
        logMessage("Saving Settings");
        try {
            StreamBuffer tempBuffer = new StreamBuffer(2048);

            if (orig == null) {
                tempBuffer.write(68, appVersion);
            } else {
                tempBuffer.write(157, appVersion);
            }

            // Each value is written with its type code. parseRecord must handle the same code, or
            // the value is lost on reload.
            tempBuffer.write(59, trackLogEnabled);
            tempBuffer.write(10, autoConnectGps);
            tempBuffer.write(139, logInterval);
            tempBuffer.write(141, logBufferSize);
            tempBuffer.write(142, cacheRecentTiles);
            tempBuffer.write(143, useGpsSpeed);
            tempBuffer.write(144, zoomSetting);
            tempBuffer.write(145, muteSounds);
            tempBuffer.write(146, lowBatteryWarning);
            tempBuffer.write(25, internalGps);
            tempBuffer.write(84, allowGpsCosts);
            tempBuffer.write(104, basicGpsCriteria);
            tempBuffer.write(163, parseNmea);
            tempBuffer.write(73, bodyWeight);
            tempBuffer.write(41, logFolder);
            tempBuffer.write(74, extraAltitudeSmoothing);
            tempBuffer.write(78, routePointAlerts);
            tempBuffer.write(76, showTimeLabels);
            tempBuffer.write(75, showSunOnGauges);
            tempBuffer.write(91, showAveragedWhenPaused);
            tempBuffer.write(67, confirmClear);
            tempBuffer.write(166, backlightLevel);
            tempBuffer.write(9, lastTrackName);
            tempBuffer.write(131, tileCacheFolder);
            tempBuffer.write(11, circularRoute);
            tempBuffer.write(12, sendFromStart);
            tempBuffer.write(124, sendLiveLocation);
            tempBuffer.write(13, uploadTrack);
            tempBuffer.write(55, sendOnNewPointOnly);
            tempBuffer.write(132, labelMode);
            tempBuffer.write(19, colorStyle);
            tempBuffer.write(93, showScaleBar);
            tempBuffer.write(20, (int) mapDetail);
            tempBuffer.write(23, (int) textSize);
            tempBuffer.write(21, (int) mapZoomLevel);
            tempBuffer.write(22, (int) mapMode);
            tempBuffer.write(24, (int) headingMode);
            tempBuffer.write(114, (int) unitSystem);
            tempBuffer.write(148, (int) fontSize);
            tempBuffer.write(128, (int) displayMode);
            tempBuffer.write(147, proximityMode);
            tempBuffer.write(28, TrackStore.tripStartTime);
            tempBuffer.write(29, TrackStore.tripStopTime);
            tempBuffer.write(27, TrackStore.timeOffset);
            tempBuffer.write(54, screenRefresh);
            tempBuffer.write(30, TrackStore.totalDistance);
            tempBuffer.write(31, TrackStore.tripDistance);
            tempBuffer.write(32, maxSpeedAlert);
            tempBuffer.write(33, minSpeedAlert);
            tempBuffer.write(34, updateInterval);
            tempBuffer.write(52, gridSnap);
            tempBuffer.write(35, uploadAtStartup);
            tempBuffer.write(46, autoKeyLock);
            tempBuffer.write(63, alternateMapLoading);
            tempBuffer.write(51, keyLockTimeout);
            tempBuffer.write(42, autoAdjustInterval);
            tempBuffer.write(60, reloadNeeded);
            tempBuffer.write(122, magneticVariation);
            tempBuffer.write(121, altitudeLimit);
            tempBuffer.write(62, coordinateFormat);
            tempBuffer.write(69, mapSource);
            tempBuffer.write(36, backlightOn);
            tempBuffer.write(37, backlightSettings);
            tempBuffer.write(38, useUtf8);
            tempBuffer.write(50, trackingMode);
            tempBuffer.write(70, splitVertically);
            tempBuffer.write(158, showMapCompass);
            tempBuffer.write(164, confirmExit);
            tempBuffer.write(167, logNetworkInfo);
            tempBuffer.write(168, logEnabled);
            tempBuffer.write(170, speedUnit);
            tempBuffer.write(171, timeFormat);
            tempBuffer.write(162, vectorMapsEnabled);
            tempBuffer.write(39, (int) logFormat);
            tempBuffer.write(40, logNameMode);
            tempBuffer.write(41, logFolder);
            tempBuffer.write(85, WebSync.serverUrl);
            tempBuffer.write(169, altitudeUnit);
            tempBuffer.write(154, mapMaxSize);
            tempBuffer.write(156, labelOffset);
            tempBuffer.write(155, markerSize);
            tempBuffer.write(150, cellIdLocation);
            tempBuffer.write(151, sendCellInfo);
            tempBuffer.write(159, notifyCellLocation);
            tempBuffer.write(111, gridMode);
            tempBuffer.write(112, gridStyle);
            tempBuffer.write(113, gridColor);
            tempBuffer.write(115, distanceUnit);
            tempBuffer.write(119, voiceCommands);
            tempBuffer.write(120, tileServerUrl);
            tempBuffer.write(130, trackMode);
            tempBuffer.write(149, showDebugInfo);
            // The licence hash goes only to the record store, never into an export.
            if (orig == null) {
                tempBuffer.write(152, licenseHash);
            }
            tempBuffer.write(126, useSmallTiles);
            tempBuffer.write(127, skipZoomLevels);
            tempBuffer.write(101, TrackStore.stopwatchDistance);
            tempBuffer.write(100, TrackStore.stopwatchTime);
            // 0 tells loadSettings there is no running stopwatch to resume.
            tempBuffer.write(99, stopwatchRunning ? JourneyTracker.lastPoint.time : 0L);
            tempBuffer.write(109, stopwatchExitAction);
            tempBuffer.write(108, removeDistantWaypoints);
            tempBuffer.write(66, units);
            tempBuffer.write(71, iconSize);
            tempBuffer.write(94, resumeRecording);
            tempBuffer.write(95, showLegend);
            tempBuffer.write(72, lineWidth);
            tempBuffer.write(129, rotationAngle);
            tempBuffer.write(80, profileIndex);
            tempBuffer.write(92, colorScheme);
            tempBuffer.write(98, pointSize);
            tempBuffer.write(89, darkGaugeBackground);
            tempBuffer.write(134, colorMask);
            tempBuffer.write(86, proximityAlerts);
            tempBuffer.write(88, labelSize);
            tempBuffer.write(87, proximityRadius);
            tempBuffer.write(97, waypointAlertMode);
            tempBuffer.write(96, mapPointLimit);
            tempBuffer.write(79, linkGraphPages);
            tempBuffer.write(64, autoUnpause);
            tempBuffer.write(65, recordMinDistance);
            tempBuffer.write(117, overlayMode);
            tempBuffer.write(116, TrackStore.trackName);
            tempBuffer.write(118, autoRecalcRoute);
            tempBuffer.write(125, waypointSymbolSet);
            tempBuffer.write(43, customStringA);
            tempBuffer.write(44, customStringB);
            tempBuffer.write(45, customStringC);
            tempBuffer.write(57, tmpStringA);
            tempBuffer.write(58, tmpStringB);
            tempBuffer.write(165, tmpStringC);
            tempBuffer.write(175, autoNightColours);
            tempBuffer.write(176, autoHideLabels);
            tempBuffer.write(177, gradientInEnergy);
            tempBuffer.write(178, soundEnabled);
            tempBuffer.write(179, contrastIndex);
            tempBuffer.write(180, dayBrightness);
            tempBuffer.write(181, nightBrightness);
            tempBuffer.write(182, zeroKeyAction);
            tempBuffer.write(183, tileCount);
            tempBuffer.write(184, qualityLevel);
            tempBuffer.write(185, sortIndex);
            tempBuffer.write(186, chartMode);
            tempBuffer.write(187, searchRadiusIndex);
            tempBuffer.write(188, magneticMode);
            tempBuffer.write(189, gradientUnit);
            tempBuffer.write(190, alertStyle);
            tempBuffer.write(191, soundVolume);
            tempBuffer.write(192, apnName);
            tempBuffer.write(193, apnIp);
            tempBuffer.write(194, apnPort);
            tempBuffer.write(195, apnUser);
            tempBuffer.write(196, apnPassword);
            tempBuffer.write(197, extraConnection);
            tempBuffer.write(198, cachedMapUrl);

            // Total running time: the time saved by earlier sessions plus the time since this
            // session started.
            tempBuffer.write(47, elapsedMs + System.currentTimeMillis() - sessionStartMs);
            // Seconds are stored as milliseconds; parseRecord divides by 1000 when reading them
            // back.
            tempBuffer.write(48, recordingSeconds * 1000L);

            //Save history items
            for (int loop = 0; loop < historyList.length; loop++) {
                // Every slot is written, empty ones as "", so parseRecord can close gaps on
                // reload.
                tempBuffer.write(7, historyList[loop] == null ? "" : historyList[loop]);
            }
            for (int loop = 0; loop < recentGpsDevices.length; loop++) {
                // Only filled device slots are written.
                if (recentGpsDevices[loop] != null) {
                    tempBuffer.write(172, recentGpsDevices[loop]);
                }
            }
            //Save track group titles
            for (int loop = 0; loop < groupNames.length; loop++) {
                tempBuffer.write(53, groupNames[loop]);
            }
            //Save profile strings
            for (int loop = 0; loop < profiles.length; loop++) {
                tempBuffer.write(81, profiles[loop]);
            }

            // Section definitions are written only to the record store. A null or empty definition
            // is stored as the text "null".
            if (orig == null) {
                for (int loop = 0; loop < sectionDefs.length; loop++) {
                    if (sectionDefs[loop] != null && sectionDefs[loop].length() != 0) {
                        tempBuffer.write(56, sectionDefs[loop]);
                    } else {
                        tempBuffer.write(56, "null");
                    }
                }
            }

            // Each boolean array becomes a string of '1' and '0' characters, one per entry, under
            // the type code parseRecord reads it back from.
            StringBuffer flagData = new StringBuffer(20);
            for (int loop = 0; loop < sectionFlagsE.length; loop++) {
                if (sectionFlagsE[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(2, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < sectionFlagsC.length; loop++) {
                if (sectionFlagsC[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(3, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < sectionFlagsD.length; loop++) {
                if (sectionFlagsD[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(4, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < sectionFlagsF.length; loop++) {
                if (sectionFlagsF[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(77, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < visibleSectionsB.length; loop++) {
                if (visibleSectionsB[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(5, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < featureFlags.length; loop++) {
                if (featureFlags[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(26, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < tripFlags.length; loop++) {
                if (tripFlags[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(6, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < sectionFlagsH.length; loop++) {
                if (sectionFlagsH[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(61, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < visibleGroups.length; loop++) {
                if (visibleGroups[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(49, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < nearestGroups.length; loop++) {
                if (nearestGroups[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(82, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < alertGroups.length; loop++) {
                if (alertGroups[loop]) {
                    flagData.append('1');
                } else {
                    flagData.append('0');
                }
            }
            tempBuffer.write(83, flagData.toString());

            //Save alerts
            flagData.setLength(0);
            for (int loop = 0; loop < groupIndexes.length; loop++) {
                // Only used slots, 0 or more, are written, each followed by a comma, so the list
                // comes back packed.
                if (groupIndexes[loop] >= 0) {
                    flagData.append(groupIndexes[loop] + ",");
                }
            }
            tempBuffer.write(90, flagData.toString());
            flagData.setLength(0);
            for (int loop = 0; loop < waypointLevels.length; loop++) {
                flagData.append(waypointLevels[loop] + ",");
            }
            tempBuffer.write(107, flagData.toString());

            flagData.setLength(0);
            for (int f = 0; f < 12; f++) {
                // Twelve "threshold,action," pairs, read back by type 110 into keyCodes[27..38]
                // and thresholdModes.
                flagData.append(keyCodes[f + 27] + "," + thresholdModes[f] + ",");
            }
            tempBuffer.write(110, flagData.toString());

            //end marker
            if (orig == null) {
                // The end marker goes only into the record store. An export from this method
                // carries no end marker.
                tempBuffer.write(0, 0);
            }

            if (orig != null) {
                orig.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
            } else {
                writeRecordStore("TMJSettings", tempBuffer.toByteArray());
            }

        } catch (Exception error) {
            logMessage("Position Not Saved Fully!");
            logError(error.toString(), "OSUP");
        }
    }

    /**
     * Writes the current GPS position and tracking state to the record-store, or to the specified stream.
     */
    protected static void savePosition(OutputStream orig) {
        try {
            StreamBuffer tempBuffer = new StreamBuffer(2048);

            if (orig == null) {
                tempBuffer.write(68, appVersion);
            } else {
                tempBuffer.write(157, appVersion);
            }
            // The position, GPS connection type and flagged index go only to the record store. An
            // export carries the trip, map, view and stopwatch fields below.
            if (orig == null) {
                // The smoothed point is what gets stored, and loadSettings later restores it into
                // currentPoint and the other journey points.
                tempBuffer.write(14, JourneyTracker.smoothedPoint.latitude);
                tempBuffer.write(15, JourneyTracker.smoothedPoint.longitude);
                tempBuffer.write(16, (double) JourneyTracker.smoothedPoint.altitude);
                tempBuffer.write(17, JourneyTracker.smoothedPoint.time);
                tempBuffer.write(161, BluetoothGpsReader.connectionType);
                tempBuffer.write(18, TrackStore.lastFlaggedIndex);
            }

            tempBuffer.write(28, TrackStore.tripStartTime);
            tempBuffer.write(29, TrackStore.tripStopTime);
            tempBuffer.write(27, TrackStore.timeOffset);
            tempBuffer.write(122, magneticVariation);
            tempBuffer.write(121, altitudeLimit);
            tempBuffer.write(36, backlightOn);
            tempBuffer.write(8, mapFileUrl);
            tempBuffer.write(123, viewMode);
            tempBuffer.write(101, TrackStore.stopwatchDistance);
            tempBuffer.write(100, TrackStore.stopwatchTime);
            tempBuffer.write(99, stopwatchRunning ? JourneyTracker.lastPoint.time : 0L);
            tempBuffer.write(80, profileIndex);
            if (orig == null) {
                // Pan offsets are stored only in the record store.
                tempBuffer.write(173, Geodesy.panX);
                tempBuffer.write(174, Geodesy.panY);
            }
            tempBuffer.write(160, mapOrientationFixed);
            tempBuffer.write(47, elapsedMs + System.currentTimeMillis() - sessionStartMs);
            tempBuffer.write(48, recordingSeconds * 1000L);

            StringBuffer data = new StringBuffer(20);
            for (int loop = 0; loop < sectionFlagsE.length; loop++) {
                if (sectionFlagsE[loop]) {
                    data.append('1');
                } else {
                    data.append('0');
                }
            }
            tempBuffer.write(2, data.toString());

            data.setLength(0);
            for (int loop = 0; loop < sectionFlagsC.length; loop++) {
                if (sectionFlagsC[loop]) {
                    data.append('1');
                } else {
                    data.append('0');
                }
            }
            tempBuffer.write(3, data.toString());
            data.setLength(0);
            for (int loop = 0; loop < sectionFlagsD.length; loop++) {
                if (sectionFlagsD[loop]) {
                    data.append('1');
                } else {
                    data.append('0');
                }
            }
            tempBuffer.write(4, data.toString());

            data.setLength(0);
            for (int loop = 0; loop < sectionFlagsF.length; loop++) {
                if (sectionFlagsF[loop]) {
                    data.append('1');
                } else {
                    data.append('0');
                }
            }
            tempBuffer.write(77, data.toString());
            data.setLength(0);
            for (int loop = 0; loop < visibleSectionsB.length; loop++) {
                if (visibleSectionsB[loop]) {
                    data.append('1');
                } else {
                    data.append('0');
                }
            }
            tempBuffer.write(5, data.toString());
            data.setLength(0);
            for (int loop = 0; loop < featureFlags.length; loop++) {
                if (featureFlags[loop]) {
                    data.append('1');
                } else {
                    data.append('0');
                }
            }
            tempBuffer.write(26, data.toString());

            //end marker
            tempBuffer.write(0, 0);
            // Unlike saveSettings, this method writes the end marker for exports as well.
            if (orig != null) {
                orig.write(tempBuffer.toByteArray(), 0, tempBuffer.size());
            } else {
                writeRecordStore("TMJPosition", tempBuffer.toByteArray());
            }
        } catch (Exception error) {
            logMessage("Position Not Saved Fully!");
            logError(error.toString(), "OSUP");
        }
    }

    /**
     * Replaces the contents of a record-store with a single record
     *
     * @param strStoreName name of the record-store to save/create
     * @param record the data to save into the record-store
     */
    /**
     * Closes a record store that may be null or already closed; errors are ignored.
     */
    protected static void closeRecordStore(RecordStore rs) {
        try {
            // rs is null when openRecordStore itself failed, and closing an already closed store
            // throws; both cases are ignored here.
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the store so it holds exactly one record. It deletes the store first, ignoring a
     * missing store or any other failure, then creates it and adds the record. readRecordStore
     * takes only the first record.
     */
    protected static void writeRecordStore(String strStoreName, byte[] record) {
        try {
            RecordStore.deleteRecordStore(strStoreName);
        } catch (Exception ex) {
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(strStoreName, true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        } catch (Exception error) {
            logError(error.toString(), "sDTS");
            // Closes the store if it was opened before the failure.
            closeRecordStore(rs);
        }
    }

    /**
     * Retrieves the first record of a record-store
     *
     * @param strStoreName name of the record-store to load settings from
     * @return the loaded-record (if any)
     */
    protected static byte[] readRecordStore(String strStoreName) {
        byte[] loadedRecord = null;
        RecordStore rs = null;
        try {
            // Opened with create set to false, so a missing store throws
            // RecordStoreNotFoundException, which yields null without logging.
            rs = RecordStore.openRecordStore(strStoreName, false);
            RecordEnumeration en;
            // Takes the first record the enumeration returns. Without a comparator the order is
            // unspecified, which matters only for stores holding more than one record.
            if ((en = rs.enumerateRecords(null, null, false)).hasNextElement()) {
                loadedRecord = en.nextRecord();
            }
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception error) {
            logError(error.toString(), "sDTS");
            closeRecordStore(rs);
        }
        // null when the store is missing, empty or unreadable.
        return loadedRecord;
    }

    /**
     * Removes a specific entry from the list of map-files.
     *
     * @param name the name of the file/path to remove
     */
    protected static void removeFromHistory(String name) {
        if (name == null) {
            return;
        }
        for (int loop = 0; loop < historyList.length; loop++) {
            // Case-insensitive match. The later entries shift up one slot and the last slot
            // becomes null; for example, removing b from [a, b, c] gives [a, c, null].
            if (historyList[loop] != null && historyList[loop].equalsIgnoreCase(name)) {
                for (int deleteLoop = loop; deleteLoop < historyList.length - 1; deleteLoop++) {
                    historyList[deleteLoop] = historyList[deleteLoop + 1];
                }
                logMessage("Map Removed from History List");
                historyList[historyList.length - 1] = null;
            }
        }
    }

    /**
     * Moves mapFileUrl to the top of the recent-files list, dropping the oldest entry
     * if it was not already listed.
     */
    protected static void addToHistory() {
        int replaceLoop = -1;
        if (mapFileUrl == null) {
            return;
        }
        // If several entries match ignoring case, the last match is the one moved.
        for (int loop = 0; loop < historyList.length; loop++) {
            if (historyList[loop] != null && historyList[loop].equalsIgnoreCase(mapFileUrl)) {
                replaceLoop = loop;
            }
        }
        // A file that is not listed overwrites the oldest slot. Example: with mapFileUrl c and a
        // list of [a, b, c, d], replaceLoop is 2, and the shift gives [c, a, b, d].
        if (replaceLoop < 0) {
            replaceLoop = (historyList.length - 1);
        }

        for (int moveLoop = replaceLoop; moveLoop > 0; moveLoop--) {
            historyList[moveLoop] = historyList[moveLoop - 1];
        }
        historyList[0] = mapFileUrl;
    }

    /**
     * Validates the registration code against the license details and device ID.
     *
     * @param canvasObject (optional) used to display the result
     * @param handleError whether to report an unrecognised code
     */
    protected static void checkRegistration(JourneyCanvas canvasObject, boolean handleError) {
        long expiryDate = 0L;
        // Every input must be present: a 16-character code, a device ID of at least 8 characters,
        // a licence code of at least 3 and a user name of at least 1. Otherwise the check fails
        // without computing anything.
        if (licenseHash != null && licenseHash.length() == 16 && deviceId != null && deviceId.length() >= 8
                && licenseCode != null && licenseCode.length() >= 3
                && licenseUser != null && licenseUser.length() >= 1) {
            String col2 = licenseCode.toUpperCase();
            String col3 = licenseUser;
            String col4 = deviceId;
            String col5 = licenseHash.substring(0, 5);

            // Each column is doubled until it has at least 11 characters, so charAt(0) to
            // charAt(10) below is always in range. Example: "ABC" becomes "ABCABC" and then
            // "ABCABCABCABC".
            while (col2.length() < 11) {
                col2 += col2;
            }
            while (col3.length() < 11) {
                col3 += col3;
            }
            while (col4.length() < 11) {
                col4 += col4;
            }
            while (col5.length() < 11) {
                col5 += col5;
            }
            try {
                //the code is its first 5 characters followed by 11 checksum digits
                StringBuffer checkString = new StringBuffer(16);
                checkString.append(licenseHash.substring(0, 5));
                // The running total starts from the first nine device ID characters read as a
                // number. If that parse fails, the catch below leaves registered false.
                int oldTotal = Integer.parseInt(deviceId.substring(0, 9));
                // Each step adds the loop index and the four column characters at that index, then
                // appends the last decimal digit of the running total, giving eleven check digits.
                for (int loop = 0; loop < 11; loop++) {
                    oldTotal += loop + col2.charAt(loop) + col3.charAt(loop) + col4.charAt(loop) + col5.charAt(loop);
                    checkString.append((char) ('0' + (oldTotal % 10)));
                }
                // Only an exact match of all sixteen characters counts.
                if (checkString.toString().equals(licenseHash)) {
                    // Characters 1 to 4 of the code give a day count added to a fixed base time;
                    // 86400000 is the number of milliseconds in a day.
                    expiryDate = 1104537600000L + (Long.parseLong(licenseHash.substring(1, 5)) * 86400000L);
                    // The expiry must be later than both now and JourneyCanvas.minimumExpiry.
                    // licenseExpiry is updated only for a valid code.
                    registered = (expiryDate > System.currentTimeMillis() && expiryDate > JourneyCanvas.minimumExpiry);
                    if (registered) {
                        licenseExpiry = expiryDate;
                    }
                } else {
                    registered = false;
                }
            } catch (Exception error) {
                logError(error.toString(), "CKR");
                registered = false;
            }
        } else {
            registered = false;
        }

        // At most one alert is shown. It is success, or expired when the checksum matched but the
        // expiry failed (expiryDate is set only in that case), or invalid. The invalid alert
        // appears, and the attempt is counted, only when handleError is true.
        if (canvasObject != null && registered) {
            canvasObject.showAlert("Registration Successful", "Thank-you for registering TMJ-Mobile. Please restart the program to unlock all features.", (byte) 1, 0);
        } else if (canvasObject != null && !registered && expiryDate > 0L) {
            canvasObject.showAlert("License Expired!", "Sorry, the registration code has expired - please visit www.gpslogger.example for info on extending the license...", (byte) 1, 0);
        } else if (canvasObject != null && !registered && handleError) {
            invalidCodeCount++;
            canvasObject.showAlert("Registration Code Invalid!", "Sorry, the registration code was not recognised - please try entering it again...", (byte) 1, 0);
        }

        // Always marks the settings for saving, so the result and any cleared hash are written at
        // the next save.
        settingsDirty = true;

        if (!registered) {
            licenseHash = null;
        }
    }

    /**
     * Loads the stored track points.
     */
    protected static void loadTrack(SplashCanvas splash) {
        // loadSettings sets busy when the stored version differs, so no track is read then. The
        // loops below also stop as soon as busy becomes true.
        if (splash.busy) {
            return;
        }
        RecordStore rs = null;
        try {
            splash.setStatus("Loading Track");
            rs = RecordStore.openRecordStore("TMJTrackpoints", false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            splash.advancePhase();

            double tempA, tempB, tempC;
            long tempD;
            int tempInt;
            while (en.hasNextElement() && !splash.busy) {
                StreamBuffer tempBuffer = new StreamBuffer(en.nextRecord());
                // Each point is three doubles in GeoPoint constructor order, a long time and an
                // int. Reading stops once available() reports 10 or fewer.
                while (tempBuffer.available() > 10 && !splash.busy) {
                    tempA = tempBuffer.readDouble();
                    tempB = tempBuffer.readDouble();
                    tempC = tempBuffer.readDouble();
                    tempD = tempBuffer.readLong();
                    tempInt = tempBuffer.readInt();
                    TrackStore.appendTrackPoint(new GeoPoint(tempA, tempB, tempC, tempD, tempInt), false, false, false);
                    // Progress is bumped every 30 points, with -1.0 passed instead of a fraction.
                    if (splash != null && (TrackStore.trackPointCount % 30) == 0) {
                        splash.setProgress(-1.0);
                    }
                }
            }
            // The count covers points from all records in the store.
            logMessage("Trkpts:" + TrackStore.trackPoints.size());
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception error) {
            logError(error.toString(), "OLT1");
        }
        // Runs on every path, including after an error or a missing store.
        closeRecordStore(rs);

        splash.advancePhase();

        splash.setStatus("Processing Track");
        // Points are sorted before the flag pass below, so lastFlaggedIndex counts positions in
        // sorted order.
        if (!splash.busy) {
            TrackStore.sortTrackPoints(splash);
        }

        // Points up to and including lastFlaggedIndex get flag 4; an index of 0 leaves all points
        // unflagged.
        if (!splash.busy && TrackStore.lastFlaggedIndex > 0 && TrackStore.lastFlaggedIndex <= TrackStore.trackPointCount) {
            // The size check also stops early if fewer points are held than the index reaches.
            // Example: lastFlaggedIndex 3 flags points 0 to 3, four points in all.
            for (int inc = 0; inc <= TrackStore.lastFlaggedIndex && inc < TrackStore.trackPoints.size(); inc++) {
                ((GeoPoint) TrackStore.trackPoints.elementAt(inc)).setFlag(4, true);
            }
        }
        ensureLogFile();
    }

    /**
     * Loads waypoints from all record-stores whose names start with "Waypoints"
     */
    protected static void loadWaypoints(SplashCanvas splash) {
        RecordStore rs = null;
        try {
            splash.setStatus("Loading Waypoints");
            int counter = 0;
            String[] storeNames;
            // With no stores at all, the method returns at once and skips ensureLogFile at the
            // end.
            if ((storeNames = RecordStore.listRecordStores()) == null) {
                return;
            }
            for (int storeLoop = 0; storeLoop < storeNames.length; storeLoop++) {
                // Every store whose name starts with Waypoints is read, in the order
                // listRecordStores returns them.
                if (storeNames[storeLoop].startsWith("Waypoints")) {
                    rs = RecordStore.openRecordStore(storeNames[storeLoop], false);
                    RecordEnumeration en = rs.enumerateRecords(null, null, false);

                    while (en.hasNextElement()) {
                        StreamBuffer tempBuffer = new StreamBuffer(en.nextRecord());
                        // A record holds any number of waypoints back to back. Each is three ints,
                        // a string, a UTF string and three floats, with longitude stored before
                        // latitude.
                        while (tempBuffer.hasMore()) {
                            counter++;
                            if (splash != null && (counter % 15) == 0) {
                                splash.setProgress(-1.0);
                            }

                            int markerIndex = tempBuffer.readInt();
                            int clusterId = tempBuffer.readInt();
                            int color = tempBuffer.readInt();
                            String message = tempBuffer.readString();
                            String name = tempBuffer.readUtf();
                            double longitude = tempBuffer.readFloat();
                            double latitude = tempBuffer.readFloat();
                            double height = tempBuffer.readFloat();
                            Waypoint2 thePlace = new Waypoint2(message, name, false, markerIndex, longitude, latitude, height, clusterId, color);
                            // Added with all three flags false. Categories are recounted once,
                            // after every store has been read.
                            TrackStore.addWaypointChecked(thePlace, false, false, false);
                        }
                        tempBuffer.close();
                    }
                    closeRecordStore(rs);
                }
            }
            TrackStore.recountCategories();
            logMessage("Wpts:" + TrackStore.waypoints.size());
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception error) {
            logError(error.toString(), "OLW");
            // Only the store open at the time of the error is closed here. Stores read earlier
            // were closed as each one finished.
            closeRecordStore(rs);
        }
        ensureLogFile();
    }

    /**
     * Loads the stored route points
     */
    protected static void loadRoute(SplashCanvas splash) {
        // Skipped after a version change, since loadSettings marks the splash busy then.
        if (splash.busy) {
            return;
        }
        RecordStore rs = null;
        try {
            int pointCount, recomFreq;
            splash.setStatus("Loading Route");
            rs = RecordStore.openRecordStore("TMJRoutepoints", false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);

            double tempA, tempB, tempC;
            int tempInt;
            while (en.hasNextElement() && (splash == null || !splash.busy)) {
                StreamBuffer tempBuffer = new StreamBuffer(en.nextRecord());
                // Each record starts with its point count. Progress is reported about twenty times
                // per record, or for every point when there are fewer than 40; for example every
                // 5th point for 100 points.
                pointCount = tempBuffer.readInt();
                recomFreq = Math.max(1, pointCount / 20);
                TrackStore.routePoints.ensureCapacity(pointCount);
                for (int recLoop = 0; recLoop < pointCount; recLoop++) {
                    if (recLoop % recomFreq == 0 && splash != null) {
                        splash.setProgress((double) recLoop / pointCount);
                    }
                    // Per point: three floats for the MapPoint, a visibility byte where 1 means
                    // visible, a label string where "" means none, a state byte and a mode byte.
                    tempA = tempBuffer.readFloat();
                    tempB = tempBuffer.readFloat();
                    tempC = tempBuffer.readFloat();
                    MapPoint point = new MapPoint(tempA, tempB, tempC);
                    tempInt = tempBuffer.readByte();
                    if (tempInt == 1) {
                        point.visible = true;
                    }

                    point.label = tempBuffer.readString();
                    point.state = tempBuffer.readByte();
                    // A single point with a non-zero state sets routeState to 1 for the whole
                    // route.
                    if (point.state != 0) {
                        TrackStore.routeState = 1;
                    }
                    if (point.label != null && point.label.equals("")) {
                        point.label = null;
                    }
                    point.mode = tempBuffer.readByte();

                    TrackStore.insertRoutePoint(point, -1, false);
                    if (splash != null && splash.busy) {
                        // Ends this record's loop as soon as loading is cancelled.
                        recLoop = pointCount;
                    }
                }
            }
            // Closed directly on success. The error path closes it through closeRecordStore.
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception error) {
            logError(error.toString(), "OLR");
            closeRecordStore(rs);
        }

        // The route is recalculated once after all points are read, unless loading was cancelled.
        if (splash == null || !splash.busy) {
            TrackStore.recalculateRoute();
        }
    }

    /**
     * Deletes the specified record-store, ignoring a missing store
     *
     * @param storeName the name of the store to delete
     */
    public static void deleteRecordStore(String storeName) throws RecordStoreException {
        // Only a missing store is ignored. Any other RecordStoreException reaches the caller.
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e1) {
        }
    }

    /**
     * Deletes all records of the specified record-store, then the store itself
     *
     * @param storeName the name of the store to clear
     */
    protected static void clearRecordStore(String storeName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Every record is deleted before the store itself is removed.
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }

            rs.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
            // Errors are logged together with the store name. A missing store is ignored without
            // logging.
            logError(ex.toString() + " " + storeName, "DRS");
        }
    }

    /**
     * Clears all record-stores whose names start with the specified prefix
     *
     * @param prefix the start of the names of the record stores to clear
     */
    protected static void clearRecordStoresWithPrefix(String prefix) {
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames == null) {
            return;
        }
        for (int storeCount = 0; storeCount < storeNames.length; storeCount++) {
            // Each store is handled in its own try block, so one failure does not stop the rest.
            try {
                if (storeNames[storeCount].startsWith(prefix)) {
                    clearRecordStore(storeNames[storeCount]);
                }
            } catch (Exception ex) {
                logError(ex.toString(), "CC-" + storeNames[storeCount]);
            }
        }
    }

    /**
     * Loads the cached list of web routes (markers and annotations)
     */
    protected static void loadWebRoutes(SplashCanvas splash) {
        RecordStore rs = null;
        try {
            splash.setStatus("Loading Route List");

            rs = RecordStore.openRecordStore("TMJWebRoutes", false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);

            int pointCount, recomFreq, annoCount;

            while (en.hasNextElement()) {
                StreamBuffer sdata = new StreamBuffer(en.nextRecord());

                // The record layout matches saveWebRoutes: marker count, annotation count, then
                // the markers as id and name, then the annotations.
                pointCount = sdata.readInt();
                annoCount = sdata.readInt();
                TrackStore.markers.ensureCapacity(pointCount);
                TrackStore.annotations.ensureCapacity(annoCount);
                for (int recLoop = 0; recLoop < pointCount; recLoop++) {
                    int tempInt = sdata.readInt();
                    String tempStr = sdata.readString();
                    IdSequence marker = new IdSequence(tempStr, tempInt);
                    TrackStore.addMarker(marker, false);
                }
                // Progress is reported only for annotations, about twenty times per record.
                recomFreq = Math.max(1, annoCount / 20);
                for (int i = 0; i < annoCount; i++) {
                    if (i % recomFreq == 0 & splash != null) {
                        splash.setProgress((double) i / annoCount);
                    }
                    // The third int and the float are read only to step past them; saveWebRoutes
                    // writes 0 and 0.0 in those places.
                    int markerId = sdata.readInt();
                    int destinationId = sdata.readInt();
                    sdata.readInt();
                    sdata.readFloat();
                    String label = sdata.readString();
                    TrackStore.addAnnotation(new Waypoint(label, markerId, destinationId), false);
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
        } catch (Exception ex) {
            logError(ex.toString(), "OLR");
            closeRecordStore(rs);
        }
    }

    /**
     * Saves the list of web routes (markers and annotations)
     */
    protected static void saveWebRoutes() {
        try {
            // Deleting first leaves the store holding a single record with the full lists.
            RecordStore.deleteRecordStore("TMJWebRoutes");
        } catch (Exception ex) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("TMJWebRoutes", true);
            StreamBuffer tempBuffer = new StreamBuffer(TrackStore.annotations.size() * 30);

            tempBuffer.writeInt(TrackStore.markers.size());
            tempBuffer.writeInt(TrackStore.annotations.size());
            for (int loop = 0; loop < TrackStore.markers.size(); loop++) {
                tempBuffer.writeInt(((IdSequence) TrackStore.markers.elementAt(loop)).id);
                tempBuffer.writeString(((IdSequence) TrackStore.markers.elementAt(loop)).name);
            }

            for (int loop = 0; loop < TrackStore.annotations.size(); loop++) {
                // index and count are written as the marker and destination IDs that loadWebRoutes
                // passes to the Waypoint constructor.
                tempBuffer.writeInt(((Waypoint) TrackStore.annotations.elementAt(loop)).index);
                tempBuffer.writeInt(((Waypoint) TrackStore.annotations.elementAt(loop)).count);
                tempBuffer.writeInt(0);
                tempBuffer.writeFloat(0.0F);
                tempBuffer.writeString(((Waypoint) TrackStore.annotations.elementAt(loop)).name);
            }

            // All markers and annotations go into one record.
            rs.addRecord(tempBuffer.toByteArray(), 0, tempBuffer.size());
            rs.closeRecordStore();
        } catch (Exception error) {
            logError(error.toString(), "SWRTS");
            closeRecordStore(rs);
            return;
        }
    }

    // =================================================================================
    // Track Logging (NMEA,CSV,GPX)
    // =================================================================================
    /**
     * If logging is on and no log folder is set, uses the last file-system root as log folder.
     */
    private static void ensureLogFile() {
        try {
            // Acts only when logging is on and no folder has been set.
            if (logEnabled && logFolder.equals("")) {
                Enumeration enumeration = FileSystemRegistry.listRoots();
                String fileName = "";
                while (enumeration.hasMoreElements()) {
                    fileName = enumeration.nextElement().toString();
                }
                // writeLog later appends "TMJ Log" straight after this folder text.
                logFolder = "file:///" + fileName + "nmea log";
                logMessage("Log file: " + logFolder);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the specified line to the NMEA log
     *
     * @param text the whole line
     */
    protected static void logLine(String text) {
        // Only the NMEA format takes raw lines; null is ignored.
        if (logFormat == 1 && text != null) {
            writeLog(text);
        }
    }

    /**
     * Writes the current position to the log as a track point (log format 4 only)
     */
    protected static void logCurrentPoint() {
        if (logFormat == 4) {
            // Latitude and longitude with 7 decimals, altitude with 1, and the time in Formatter
            // date style 8.
            String xmlString = "<trkpt lat=\"" + Formatter.formatNumber(JourneyTracker.currentPoint.latitude, 7) + "\" lon=\"" + Formatter.formatNumber(JourneyTracker.currentPoint.longitude, 7) + "\"><ele>" + Formatter.formatNumber(JourneyTracker.currentPoint.altitude, 1) + "</ele>" + "<time>" + Formatter.formatDate(new Date(JourneyTracker.currentPoint.time), 8, false) + "</time>" + "</trkpt>\r\n";

            writeLog(xmlString);
        }
    }

    /**
     * Logs the specified waypoint as a waypoint sentence
     *
     * @param wp the waypoint to log to file
     */
    protected static void logWaypoint(Waypoint2 wp) {
        // markerIndex must be a valid index into categoryNames. A description, when present, follows
        // the marker name after ": ".
        if (wp.label != null && wp.label.length() != 0) {
            writeWaypointSentence(wp.location.latitude, wp.location.longitude, categoryNames[wp.iconType] + ": " + wp.label);
            return;
        }
        writeWaypointSentence(wp.location.latitude, wp.location.longitude, categoryNames[wp.iconType]);
    }

    /**
     * Writes an NMEA waypoint sentence to the log file, if an NMEA log is open.
     *
     * @param latitude latitude in decimal degrees
     * @param longitude longitude in decimal degrees
     * @param name the name of the waypoint
     */
    protected static void writeWaypointSentence(double latitude, double longitude, String name) {
        // Writes only to an NMEA log that is already open. Unlike the other writeLog paths, it
        // never opens the file itself.
        if (logFormat != 1 || !isLogOpen()) {
            return;
        }
        //Format: $GPWPL,DDMM.MMMM,N,DDDMM.MMMM,E,name*checksum
        StringBuffer sentence = new StringBuffer("GPWPL,");

        // Degrees and minutes are built from the absolute value, and the sign becomes the
        // hemisphere letter below.
        String degrees = Formatter.pad(String.valueOf((int) Math.abs(latitude)), "0", 2);
        String longitudeDegrees = Formatter.pad(String.valueOf((int) Math.abs(longitude)), "0", 3);

        // Example: latitude -33.25 gives degrees 33 and minutes 15.0, so the whole minutes are 15
        // and the fraction is 0.0.
        double minutes = (Math.abs(latitude) - (int) Math.abs(latitude)) * 60.0;
        double longitudeMinutes = (Math.abs(longitude) - (int) Math.abs(longitude)) * 60.0;
        String wholeMinutes = Formatter.pad(String.valueOf((int) minutes), "0", 2);
        String wholeLongitudeMinutes = Formatter.pad(String.valueOf((int) longitudeMinutes), "0", 2);
        String decimalMinutes = Formatter.formatFraction(minutes - (int) minutes, 4);
        String longitudeDecimalMinutes = Formatter.formatFraction(longitudeMinutes - (int) longitudeMinutes, 4);

        // substring(1) drops the first character of the fraction text, so the decimal point and
        // its digits follow the whole minutes directly.
        sentence.append(degrees + wholeMinutes + decimalMinutes.substring(1) + ",");
        // A latitude of exactly 0.0 falls to S, and a longitude of 0.0 likewise gives W.
        if (latitude > 0.0) {
            sentence.append("N,");
        } else {
            sentence.append("S,");
        }
        sentence.append(longitudeDegrees + wholeLongitudeMinutes + longitudeDecimalMinutes.substring(1) + ",");
        if (longitude > 0.0) {
            sentence.append("E,");
        } else {
            sentence.append("W,");
        }
        // In an NMEA sentence a comma separates fields and '*' starts the checksum, so both are
        // replaced in the name.
        sentence.append(name.replace(',', '.').replace('*', '#'));
        // The checksum covers the text between '$' and '*', so it is computed on the sentence
        // before '$' is added.
        writeLog("$" + sentence + "*" + NmeaReader.nmeaChecksum(sentence.toString()) + "\n");
    }

    /**
     * Logs the specified point to the log-file, using the current log format
     *
     * @param point the location to log
     * @param segmentStart should a new section of the track be started
     */
    protected static void logTrackPoint(GeoPoint point, boolean segmentStart) {
        // Format 1 and any other value outside 2, 3 and 4 return here. Only format 3 writes a CSV
        // row.
        if (logFormat != 2 && logFormat != 4) {
            if (logFormat == 3) {
                // The last CSV column is 1 for a segment start once the file is open, and 0
                // otherwise.
                writeLog(point.latitude + "," + point.longitude + "," + point.altitude + "," + Formatter.formatDate(new Date(point.time), 16, false) + (segmentStart && firstSegmentInLog ? ",1\r\n" : ",0\r\n"));
            }
            return;
        }
        // On the very first point the file is not open yet, so no segment break is written; the
        // GPX header already opens a trkseg.
        if (segmentStart && firstSegmentInLog) {
            writeLog("</trkseg>\n<trkseg>\n");
        }
        writeLog("<trkpt lat=\"" + Formatter.formatNumber(point.latitude, 7) + "\" lon=\"" + Formatter.formatNumber(point.longitude, 7) + "\"><ele>" + Formatter.formatNumber(point.altitude, 1) + "</ele><time>" + Formatter.formatDate(new Date(point.time), 8, false) + "</time>");

        // Format 2 with network logging adds two placeholder elements inside the trkpt.
        if (logFormat == 2 && logNetworkInfo) {
            try {
                writeLog("<network_signalstrength>" + "n/a" + "</network_signalstrength>");
                writeLog("<phone_batterylevel>" + "n/a" + "</phone_batterylevel>");
            } catch (Exception e) {
            }
        }

        writeLog("</trkpt>\r\n");
    }

    /**
     * Writes the specified text to the log file, opening or creating the file if necessary.
     *
     * @param text the data to include in the log
     */
    private static void writeLog(String text) {
        try {
            // Nothing is written while logging is off, the format is unset, the app is not
            // running, or positions come from a file.
            if (!logEnabled || logFormat <= 0 || !TMJ.running || gpsFromFile) {
                return;
            }

            // The file is opened on the first write and stays open until closeLog.
            if (logFileConnection == null) {
                currentLogPath = logFolder + "TMJ Log";

                // The name is the folder, then "TMJ Log", then a date in style 4 or 7, or for
                // other modes the first track point's date. With no track points, firstElement
                // throws and the write is abandoned.
                if (logNameMode == 0) {
                    currentLogPath += (" " + Formatter.formatDate(new Date(), 4, true));
                } else if (logNameMode == 1) {
                    currentLogPath += (" " + Formatter.formatDate(new Date(), 7, true));
                } else {
                    currentLogPath += Formatter.formatDate(new Date(((GeoPoint) TrackStore.trackPoints.firstElement()).time), 4, true);
                }

                if (logFormat == 1) {
                    currentLogPath += ".txt";
                } else if (logFormat == 2 || logFormat == 4) {
                    currentLogPath += ".gpx";
                } else if (logFormat == 3) {
                    currentLogPath += ".txt";
                }

                // A path without the file URL scheme gets it added.
                if (!currentLogPath.toLowerCase().startsWith("file:///")) {
                    currentLogPath = "file:///" + currentLogPath;
                }
                logFileConnection = (FileConnection) Connector.open(currentLogPath);

                // A new file gets a format header first. The GPX header already opens gpx, trk and
                // trkseg.
                if (!logFileConnection.exists()) {
                    logFileConnection.create();
                    logStream = logFileConnection.openOutputStream();

                    if (logFormat == 1) {
                        String fileHeader = "## NMEA Log File created by TMJ-Mobile " + appVersion + " (www.gpslogger.example) " + Formatter.formatDate(new Date(), 3, false) + " GMT\n";
                        logStream.write(fileHeader.getBytes());
                    } else if (logFormat == 2 || logFormat == 4) {
                        String fileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<gpx version=\"1.1\" creator=\"TMJ-Mobile v" + appVersion + " (www.gpslogger.example)\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
                                "<trk>\n" +
                                "<trkseg>\n";
                        logStream.write(fileHeader.getBytes());
                    } else if (logFormat == 3) {
                        logStream.write("Latitude_DegsNorth,Longitude_DegsEast,Altitude_Metres,TimestampGMT_YYYYMMDDHHMMSSsss,NewSectionMarker\r\n".getBytes());
                    }
                } else {
                    // NMEA and CSV logs append at the end of an existing file.
                    if (logFormat == 1) {
                        logStream = logFileConnection.openOutputStream(logFileConnection.fileSize());
                    } else if (logFormat == 2 || logFormat == 4) {
                        long position;
                        // closeLog ends a GPX file with "</trkseg>\n</trk>\n</gpx>\n". Stepping
                        // back 14 bytes overwrites "</trk>\n</gpx>\n" and keeps the closed
                        // segment, and the "<trkseg>" prefix opens a new one. A file of 14 bytes
                        // or less is appended to as it is.
                        if ((position = logFileConnection.fileSize()) > 14L) {
                            position -= 14L; //overwrite the closing tags of the file
                        }
                        logStream = logFileConnection.openOutputStream(position);
                        text = "<trkseg>\n" + text;
                    } else if (logFormat == 3) {
                        logStream = logFileConnection.openOutputStream(logFileConnection.fileSize());
                    }
                }
                // Reached only when every opening step above has succeeded, and from here on text
                // is written.
                firstSegmentInLog = true;
            }

            // False after a failure with the connection still open, so later text is dropped until
            // closeLog.
            if (firstSegmentInLog) {
                logStream.write(text.getBytes());
            }
        } catch (Exception error) {
            firstSegmentInLog = false;
            logError(error.toString(), "OSTL");
        }
    }

    /**
     * True if a log file is currently open
     *
     * @return 'true' if file is open, false if not
     */
    protected static boolean isLogOpen() {
        if (logFileConnection != null && logStream != null) {
            return true;
        }
        return false;
    }

    /**
     * Closes the log file, writing the closing GPX tags first where needed.
     */
    protected static void closeLog() {
        try {
            if (logStream != null) {
                // GPX files get their closing tags here. writeLog's 14-byte rewind when reopening
                // depends on exactly this text.
                if (logFormat == 2 || logFormat == 4) {
                    logStream.write("</trkseg>\n</trk>\n</gpx>\n".getBytes());
                }
                logStream.close();
            }
            // Both handles are cleared, so the next writeLog call opens the file again and
            // appends.
            logStream = null;
            if (logFileConnection != null) {
                logFileConnection.close();
            }
            logFileConnection = null;
        } catch (Exception error) {
            firstSegmentInLog = false;
            logError(error.toString(), "OSTL");
        }
    }

    /**
     * Return the field code used for the specified field name.
     *
     * @param fieldName the name of the field to return the code for
     * @return the field code, or 0 if the name is unknown
     */
    protected static int fieldCode(String fieldName) {
        // Linear, case-sensitive lookup of the three-letter codes used in sectionDefs and
        // gridDefs, and every code in the default definitions has an entry. The codes are not in
        // numeric order, and hex and decimal constants are mixed; CO1, for example, gives 0x61,
        // which is 97. A null name throws NullPointerException.
        if (fieldName.equals("LAT")) {
            return 1;
        }
        if (fieldName.equals("LNG")) {
            return 2;
        }
        if (fieldName.equals("CO1")) {
            return 0x61;
        }
        if (fieldName.equals("CO2")) {
            return 0x62;
        }
        if (fieldName.equals("ALT")) {
            return 3;
        }

        if (fieldName.equals("DTE")) {
            return 4;
        }
        if (fieldName.equals("TME")) {
            return 5;
        }

        if (fieldName.equals("SPD")) {
            return 6;
        }

        if (fieldName.equals("AVS")) {
            return 35;
        }

        if (fieldName.equals("ACC")) {
            return 7;
        }

        if (fieldName.equals("SAT")) {
            return 8;
        }
        if (fieldName.equals("HDP")) {
            return 9;
        }
        if (fieldName.equals("DIS")) {
            return 10;
        }

        if (fieldName.equals("ODE")) {
            return 74;
        }
        if (fieldName.equals("MXS")) {
            return 11;
        }
        if (fieldName.equals("MXA")) {
            return 12;
        }
        if (fieldName.equals("MNA")) {
            return 13;
        }
        if (fieldName.equals("TMO")) {
            return 14;
        }

        if (fieldName.equals("TMT")) {
            return 15;
        }
        if (fieldName.equals("WST")) {
            return 33;
        }
        if (fieldName.equals("WFD")) {
            return 17;
        }
        if (fieldName.equals("WBS")) {
            return 0x12;
        }
        if (fieldName.equals("WBR")) {
            return 0x13;
        }

        if (fieldName.equals("BST")) {
            return 0x4b;
        }
        if (fieldName.equals("BRT")) {
            return 0x4c;
        }

        if (fieldName.equals("WPT")) {
            return 0x5d;
        }
        if (fieldName.equals("WPO")) {
            return 0x4d;
        }

        if (fieldName.equals("WPS")) {
            return 0x14;
        }
        if (fieldName.equals("WPL")) {
            return 0x15;
        }
        if (fieldName.equals("PTS")) {
            return 0x16;
        }
        if (fieldName.equals("BRG")) {
            return 0x17;
        }
        if (fieldName.equals("WPB")) {
            return 0x18;
        }
        if (fieldName.equals("WPD")) {
            return 0x19;
        }
        if (fieldName.equals("WPE")) {
            return 0x46;
        }
        if (fieldName.equals("WPG")) {
            return 0x68;
        }
        if (fieldName.equals("WPH")) {
            return 0x69;
        }
        if (fieldName.equals("WPA")) {
            return 0x47;
        }
        if (fieldName.equals("WPV")) {
            return 0x5f;
        }
        if (fieldName.equals("WPM")) {
            return 0x60;
        }

        if (fieldName.equals("NLT")) {
            return 0x67;
        }

        if (fieldName.equals("VSP")) {
            return 28;
        }
        if (fieldName.equals("GRD")) {
            return 0x48;
        }
        if (fieldName.equals("ASC")) {
            return 0x1a;
        }
        if (fieldName.equals("DSC")) {
            return 0x1b;
        }
        if (fieldName.equals("COM")) {
            return 0x1d;
        }
        if (fieldName.equals("MMU")) {
            return 0x1e;
        }
        if (fieldName.equals("MMF")) {
            return 0x1f;
        }
        if (fieldName.equals("MMT")) {
            return 0x20;
        }

        if (fieldName.equals("GPB")) {
            return 0x24;
        }
        if (fieldName.equals("GPS")) {
            return 0x49;
        }
        if (fieldName.equals("GGA")) {
            return 0x26;
        }
        if (fieldName.equals("RMC")) {
            return 0x25;
        }
        if (fieldName.equals("RSP")) {
            return 0x27;
        }

        if (fieldName.equals("RTP")) {
            return 0x28;
        }
        if (fieldName.equals("RTB")) {
            return 0x29;
        }
        if (fieldName.equals("RTD")) {
            return 0x2a;
        }
        if (fieldName.equals("RTH")) {
            return 0x6b;
        }
        if (fieldName.equals("RTG")) {
            return 0x6a;
        }
        if (fieldName.equals("RTC")) {
            return 44;
        }
        if (fieldName.equals("RTS")) {
            return 0x6c;
        }
        if (fieldName.equals("RTE")) {
            return 0x6d;
        }

        if (fieldName.equals("RTL")) {
            return 0x2b;
        }
        if (fieldName.equals("RTR")) {
            return 0x2d;
        }
        if (fieldName.equals("RTT")) {
            return 0x45;
        }
        if (fieldName.equals("RTA")) {
            return 0x44;
        }

        if (fieldName.equals("SCD")) {
            return 0x3d;
        }
        if (fieldName.equals("SCN")) {
            return 0x38;
        }
        if (fieldName.equals("SCP")) {
            return 0x3b;
        }
        if (fieldName.equals("SCA")) {
            return 0x3a;
        }
        if (fieldName.equals("SCM")) {
            return 0x39;
        }
        if (fieldName.equals("SCT")) {
            return 0x3c;
        }
        if (fieldName.equals("SCI")) {
            return 0x43;
        }
        if (fieldName.equals("SCS")) {
            return 0x3e;
        }
        if (fieldName.equals("SCF")) {
            return 0x3f;
        }
        if (fieldName.equals("SCU")) {
            return 0x40;
        }

        if (fieldName.equals("SCW")) {
            return 0x41;
        }
        if (fieldName.equals("SCL")) {
            return 0x42;
        }
        if (fieldName.equals("SCG")) {
            return 0x4e;
        }
        if (fieldName.equals("SCC")) {
            return 0x4f;
        }
        if (fieldName.equals("SCR")) {
            return 0x63;
        }

        if (fieldName.equals("SEW")) {
            return 0x50;
        }
        if (fieldName.equals("SER")) {
            return 0x51;
        }
        if (fieldName.equals("SEC")) {
            return 0x52;
        }

        if (fieldName.equals("STT")) {
            return 0x55;
        }
        if (fieldName.equals("STD")) {
            return 0x57;
        }
        if (fieldName.equals("TGS")) {
            return 0x58;
        }
        if (fieldName.equals("STP")) {
            return 0x56;
        }

        if (fieldName.equals("SNA")) {
            return 0x53;
        }
        if (fieldName.equals("SNZ")) {
            return 0x54;
        }

        if (fieldName.equals("VMG")) {
            return 0x59;
        }

        if (fieldName.equals("ATW")) {
            return 0x5a;
        }

        if (fieldName.equals("SWT")) {
            return 0x5b;
        }
        if (fieldName.equals("SWD")) {
            return 0x5c;
        }
        if (fieldName.equals("SWS")) {
            return 0x5e;
        }

        if (fieldName.equals("JCD")) {
            return 0x65;
        }
        if (fieldName.equals("JCN")) {
            return 0x64;
        }
        if (fieldName.equals("JCP")) {
            return 0x66;
        }

        // Any name not listed, such as a misspelt code, gives 0.
        return 0;
    }

    /**
     * Prepends the specified error-message to the log and prints it to the console.
     *
     * @param message the error message
     * @param context the place where the error occurred
     */
    protected static void logError(String message, String context) {
        // Prepends, so the newest entry comes first.
        logBuffer.insert(0, (Formatter.formatDate(new Date(), 2, true) + "Err: " + message + " @ " + context + "\n"));
        System.out.println("logged: " + context + ": " + message);
        // Above 4096 characters, the last 3184 characters, which hold the oldest messages, are
        // cut; for example 4200 characters shrink to 1016. The cut can fall inside a line.
        if (logBuffer.length() > 4096) {
            logBuffer.delete(logBuffer.length() - 3184, logBuffer.length());
        }
    }

    /**
     * Prepends the specified message to the log and prints it to the console.
     *
     * @param text the message to add to the log
     */
    protected static void logMessage(String text) {
        // null and empty text are ignored.
        if (text != null && text.length() != 0) {
            logBuffer.insert(0, (Formatter.formatDate(new Date(), 2, true) + ": " + text + "\n"));
            System.out.println("Log: " + text);
            // Above 3184 characters, the last 2048 are removed; for example 3300 characters shrink
            // to 1252.
            if (logBuffer.length() > 3184) {
                logBuffer.delete(logBuffer.length() - 2048, logBuffer.length());
            }
        }
    }

    /**
     * Returns the log text, preceded by the waypoints with an active proximity alert.
     *
     * @return the log text
     */
    protected static String getLogText() {
        StringBuffer sb1 = new StringBuffer();
        // Lists the nearby waypoints only while a proximity alert is active. Each name is followed
        // by a comma, the last one included.
        if (proximityAlertActive) {
            sb1.append("Proximity Alert Active Wpts: ");
            for (int loop = 0; loop < TrackStore.nearbyWaypoints.size(); loop++) {
                sb1.append(((Waypoint2) TrackStore.nearbyWaypoints.elementAt(loop)).getName() + ",");
            }
            sb1.append("\n\n");
        }
        return sb1.toString() + logBuffer.toString();
    }

    /**
     * Parses a GMT date and time into milliseconds.
     *
     * @param date the date as ddmmyyyy
     * @param time the time as hhmmss
     * @return the milliseconds value, or 0 if the values have the wrong length
     */
    protected static long parseDateTime(String date, String time) {
        // Any other length returns 0, and non-digit text throws NumberFormatException.
        if (date.length() == 8 && time.length() == 6) {
            // Calendar.getInstance starts at the current time, and the fields set below leave
            // MILLISECOND untouched, so the result carries the current millisecond.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.set(Calendar.YEAR, Integer.parseInt(date.substring(4, 8)));
            // Calendar months count from 0, hence the minus 1.
            c.set(Calendar.MONTH, Integer.parseInt(date.substring(2, 4)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(0, 2)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            c.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
            c.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
            return (c.getTime().getTime());
        }
        return (0L);
    }

    /**
     * Converts the specified milliseconds value to the OLE Automation date format (days from 30th Dec 1899)
     *
     * @param ms the number of milliseconds
     * @return the calculated date-value
     */
    protected static double toOADate(long ms) {
        // Example: 216000000 ms, 2.5 days after the Java epoch, gives 2 + 25569 + 0.5 = 25571.5,
        // and ms 0 maps to 25569. For negative input both / and % truncate toward zero, so
        // -43200000 gives 25568.5.
        long leftOverMillis = ms % 86400000L;
        return (ms / 86400000L) + 25569.0 + (leftOverMillis / 8.64E07);
    }

    /**
     * Converts the specified OLE Automation date to milliseconds
     *
     * @param OADate
     * @return the milliseconds value
     */
    protected static long fromOADate(double OADate) {
        // Splits off the fractional day. Example: 25571.5 gives 43200000 ms for the half day plus
        // 2 whole days, 216000000 ms, matching toOADate. 25568.5 gives -86400000 + 43200000 =
        // -43200000.
        long overRun = (long) ((OADate - Math.floor(OADate)) * 8.64E07);
        return ((((long) Math.floor(OADate)) - 25569L) * 86400000L) + overRun;
    }

    /**
     * Moves each RGB component of the color two thirds of the way towards white (normal style)
     * or scales it to two thirds (other styles).
     *
     * @param colorValue the color to change
     * @return the generated color-value
     */
    protected static int lightenColor(int colorValue) {
        int r = 0xff & (colorValue >> 16), g = 0xff & (colorValue >> 8), b = 0xff & colorValue;
        // Other styles scale each channel to two thirds, so 255 becomes 170. The normal style
        // moves each channel toward white: 0 becomes 85 and 255 stays 255, so no channel exceeds
        // 255.
        if (colorStyle != 0) {
            r = ((r << 1) / 3);
            g = ((g << 1) / 3);
            b = ((b << 1) / 3);
        } else {
            r = ((0x0100 + r * 2) / 3);
            g = ((0x0100 + g * 2) / 3);
            b = ((0x0100 + b * 2) / 3);
        }
        return (b) | (g << 8) | (r << 16);
    }

    /**
     * Runs timing tests of loops, double and float arithmetic and Math.cos, and logs the results.
     *
     * @return the test results
     */
    protected static String runSpeedTest() {
        StringBuffer output = new StringBuffer();
        long startTime = System.currentTimeMillis();
        double tempDouble = 2.273632352236747E09, tempDouble2 = 10.0, tempDouble3 = 6.346587463563282, tempDouble4 = -3.2714536e-08;
        float tempFloat = 2.2736323E09F, tempFloat2 = 10.0F, tempFloat3 = 6.3465F, tempFloat4 = -3.2714535e-08F;
        int counter = 0, loopLength = 1000000;
        output.append("Speed Tests (each run " + loopLength + " times):\n");

        // Each block times its own loop with currentTimeMillis, so the results are wall-clock
        // whole milliseconds.
        for (int f = 0; f < loopLength; f++) {
            counter++;
        }
        output.append("Open Loop: " + (System.currentTimeMillis() - startTime) + "ms\n");

        //Test Double variable speed
        startTime = System.currentTimeMillis();
        for (int f = 0; f < loopLength; f++) {
            tempDouble2 += (tempDouble4 * tempDouble + tempDouble3 * tempDouble3 / 0.543);
        }
        output.append("Double: " + (System.currentTimeMillis() - startTime) + "ms\n");

        //Test Float variable speed
        startTime = System.currentTimeMillis();
        for (int f = 0; f < loopLength; f++) {
            tempFloat2 += (tempFloat4 * tempFloat + tempFloat3 * tempFloat3 / 0.543F);
        }
        output.append("Float: " + (System.currentTimeMillis() - startTime) + "ms\n");

        int mathRuns = 50000;
        //Test Maths functions
        startTime = System.currentTimeMillis();
        // The cosine test runs 50,000 times, not a million, and its count is shown in the output.
        for (int f = 0; f < mathRuns; f++) {
            tempDouble += Math.cos(tempDouble);
        }
        output.append("Math.cos (" + mathRuns + "): " + (System.currentTimeMillis() - startTime) + "ms\n");

        // Logs the loop results along with the timings, so the computed values are used.
        logMessage(counter + " " + tempDouble2 + " " + tempFloat2);
        logMessage(output.toString());

        return output.toString();
    }
}
