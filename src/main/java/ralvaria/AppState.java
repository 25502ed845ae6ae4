/*
 * Holds the program's settings and run state in static fields and moves them between memory and
 * the device's record stores or a backup stream. settingsBlock and accountBlock name each setting
 * once; the typed helpers i, l, b, d, s, sa, ba and ia either write key, type byte and value to
 * settingsOut or, while settingsIn holds a parsed table, return the stored value, so export and
 * import share one key list. Other sections read back the stored track, route, sketches, waypoints
 * and last position, keep a capped timestamped event log, write a GPS log file in one of five
 * formats, and provide time, colour and gauge helpers. An export must run exportSettings,
 * exportSettingsBlock and exportSettingsFooter in that order, because the three share settingsOut
 * and settingsBuffer.
 */
package ralvaria;

// AppState: the app's settings, run state, event log and saved data (all static).
// Settings live in the record store "TMJSettings"; the backup file uses the same format:
// UTF "TMJ-Settings", UTF version, then entries (UTF key, type byte, value) ending with an
// empty key. The last position is in "TMJPosition" and the event log in "TMJEventLog".

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class AppState {

	// Start, licence and registration
	protected static String version = "";
	/**
	 * applySettings replaces this with the version string from the stored header, and turns an
	 * empty one into "0.0.0".
	 */
	protected static String storedVersion = "0.0.0";
	protected static long startTime = System.currentTimeMillis();
	protected static int startMode = 0;
	protected static boolean defaultsApplied = true;
	protected static boolean licenseRequired = true;
	protected static boolean unlocked = false;
	protected static String unlockCode = "";
	protected static int unlockAttempts = 0;
	protected static long unlockCodeTime = 0;
	protected static String authToken = null;
	protected static boolean registrationLapsed = false;
	protected static long registrationTime = 0;
	protected static String regCode = "";
	protected static boolean debugInfo = false;
	protected static boolean settingsChanged = false;
	protected static boolean settingsImported = false;
	protected static String statusText = "";
	protected static String statusNote = null;
	protected static String serverNotice = null;

	// Keys: 0-9 digits, 10 '*', 11 '#', 12-15 up/down/left/right, 16 fire, 17/18 soft keys,
	// 19 clear, 27-41 the shortcut keys
	protected static String keycodesProperty = null;
	/**
	 * Codes for indexes 0-19 come from defaultKeys and can be overridden by loadKeys; indexes
	 * 27-41 are set only from stored settings.
	 */
	protected static int[] keyCodes = new int[42];
	protected static int[] keyActions = new int[15];
	protected static int zeroKeyAction = 17;
	protected static int keypadSensitivity = 2;
	protected static int sensitivity = 50;
	protected static boolean autoKeyLock = false;
	protected static int keylockTimeout = 30;

	// Account and connection
	protected static String userName = "";
	protected static String password = "";
	protected static String deviceCode = "";
	protected static String deviceId = null;
	protected static String apnName = "";
	protected static String apnIp = "";
	protected static String apnPort = "";
	protected static String apnUsername = "";
	protected static String apnPassword = "";
	protected static String bbConnectionString = "";
	protected static boolean apnSettingsChanged = false;
	protected static int connectionMethod = 0;
	protected static int httpMethod = 0;
	protected static int postLimit = 2048;
	protected static int urlLimit = 512;
	protected static boolean autoDetectWifi = false;

	// Web exchange
	protected static boolean webEnabled = false;
	protected static boolean webAtStartup = false;
	protected static boolean webRequested = false;
	protected static boolean fastRetry = false;
	protected static boolean uiDirty = false;
	/**
	 * Held as a short, but stored as an int entry and cast back on import.
	 */
	protected static short transmitInterval = 60;
	protected static boolean autoAdjustInterval = true;
	protected static boolean sendTrack = true;
	protected static boolean sendFromStart = false;
	protected static boolean sendLiveLocation = true;
	protected static boolean sendOnNewTrackpoint = false;
	protected static boolean liveLocked = false;
	protected static boolean cellIdAllowed = false;
	protected static boolean cellFallback = false;
	protected static boolean notifyOpenCellIdLocation = false;
	protected static boolean pruneWaypoints = false;
	protected static boolean autoUpload = false;
	protected static boolean finishUploadBeforeExit = false;
	protected static boolean mapsVisible = true;
	protected static byte mapKind = 0;
	protected static String mapName = null;
	protected static String routeMap = null;
	protected static int routeMapId = 0;
	protected static String[] routeMapNames = new String[0];
	protected static int vectorMapId = 0;
	protected static byte mapMinZoom = 0;
	protected static byte mapMaxZoom = 0;
	protected static byte logLevel = 0;
	protected static int lastSuccessTime = 0;
	protected static int pollPeriod = 1;
	protected static int usageTime = 0;
	protected static int usageCount = 0;
	protected static int usageCv = 0;
	protected static int usageCr = 0;
	/**
	 * Fixed length: sa copies stored names into this array in place instead of replacing it, so
	 * the length stays 10.
	 */
	protected static String[] bookmarkNames = new String[10];
	protected static int searchRadius = 0;
	protected static String[] recentSearches = new String[5];
	protected static byte routingMethod = 0;
	protected static String[] routingMethodNames = { "Fastest", "Shortest", "Cycling", "Walking" };
	protected static boolean autoRecalculate = false;

	// Vector tile server (urlStyle 1: "?t=..&z=..", 2: "t3/z../r../c...tmj")
	protected static String serverUrl = "http://tiles.routeserver.example/vtile.php";
	protected static int urlStyle = 1;

	// GPS source
	protected static String[] recentDevices = new String[5];
	protected static int bufferSize = 64;
	protected static int btPollDelay = 50;
	protected static int dataTimeout = 10;
	protected static boolean soundEnabled = true;
	protected static boolean sourceSelected = false;
	protected static boolean btMustBeMaster = false;
	protected static boolean fileSource = false;
	protected static boolean fileReplayActive = false;
	protected static int fileReadDelay = 200;
	protected static long autoStopTime = Long.MAX_VALUE;
	protected static boolean internalGps = false;
	protected static boolean autoConnect = false;
	protected static boolean showGpsStatus = true;
	protected static boolean useGpsSpeedBearing = false;
	protected static boolean extraAltitudeSmoothing = false;

	// Track recording and profiles ("name,minDist m,minTime s,sectionTime s,maxSpeed m/s,
	// unpauseDist m,planZoom x10,targetSpeed m/s"; a trailing '*' marks a changed profile)
	protected static boolean paused = false;
	protected static boolean recording = false;
	protected static boolean autoUnpause = true;
	protected static int unpauseDistance = 50;
	protected static boolean showAveraged = false;
	protected static int minTrackDistance = 10;
	protected static int minTrackTime = 5;
	protected static int newSectionTime = 0;
	protected static double maxTrackSpeed = 0;
	protected static double targetSpeed = 0;
	protected static int planZoomLevel = 95;
	protected static int profileIndex = 0;
	/**
	 * The eight comma fields are read by loadProfile (fields 1-7) and rebuilt by storeProfile; a
	 * trailing '*' on an entry hides it from the shortcut menus.
	 */
	protected static String[] profiles = { "Walking,5,10,0,0,50,100,1.2", "Cycling,10,5,0,0,100,95,4",
			"Driving,25,3,0,0,250,90,13", "Custom,10,5,0,0,50,95,0" };
	/**
	 * Ends with '*' when it holds values that differ from profiles[profileIndex]; storeProfile
	 * keeps it up to date before each export.
	 */
	protected static String currentProfile = profiles[0];
	protected static boolean showInShortcuts = true;
	protected static int maxTrackPoints = 2000;
	protected static boolean speedCheck = false;
	protected static boolean trackCheckpoints = false;
	protected static boolean stopwatchRunning = false;
	protected static boolean stopwatchAccumulate = false;
	protected static int stopwatchExitAction = 0;
	protected static int historyLength = 10;
	protected static double simplifyTolerance = 5;
	protected static boolean gradientInEnergy = true;
	protected static double bodyMass = 75;
	protected static int vehicleMass = 0;
	protected static int routeIndex = 0;
	protected static boolean clearOnImport = false;
	protected static boolean appendImport = false;
	protected static boolean confirmClear = true;
	protected static boolean confirmExit = true;
	protected static boolean lastLocationDirty = false;
	protected static boolean dataChanged = false;

	// Alerts
	protected static int deviationTolerance = 3;
	protected static int alertRepeatSeconds = 30;
	protected static int alertSoundMode = 0;
	protected static boolean minSpeedActive = false;
	protected static boolean maxSpeedActive = false;
	protected static int waypointAlertMode = 2;
	protected static int waypointRadius = 50;
	protected static boolean wrapRoute = false;
	protected static boolean routepointAlertOn = true;
	protected static int arrivalRadius = 50;
	protected static boolean extendedAlerts = false;
	protected static boolean voiceCommands = false;
	protected static String voiceFolder = null;
	protected static boolean proximityAlerts = false;
	protected static int alertMode = 0;
	protected static int proximityRadius = 100;
	protected static boolean usePerWaypointSound = false;
	protected static int volume = 50;

	// Waypoint groups (0 temporary, 9 search results) and types
	protected static String[] groupNames = { "Temporary", "My Waypoints", "Group 2", "Group 3", "Group 4",
			"Group 5", "Group 6", "Group 7", "Group 8", "Search Results" };
	/**
	 * These three lists are indexed by waypoint group, the same ten slots as groupNames; initState
	 * turns every slot on.
	 */
	protected static boolean[] categoryVisible = new boolean[10];
	protected static boolean[] categoryEnabled = new boolean[10];
	protected static boolean[] nearestEnabled = new boolean[10];
	protected static byte[] waypointLevels = new byte[10];
	protected static boolean[] visibleTypes = new boolean[128];
	/**
	 * Stored as an int list through ia and cast back to short on import.
	 */
	protected static short[] recentItems = { -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * initState fills this with 0, 1, 2 ... so every type starts in its own position.
	 */
	protected static int[] waypointTypeOrder = new int[111];
	protected static String[] waypointTypeNames = { "Waypoint", "Red Flag", "Green Flag", "Blue Flag",
			"Yellow Flag", "White Flag", "Black Flag", "Red Pin", "Green Pin", "Blue Pin", "Yellow Pin", "Start",
			"Finish", "Checkpoint", "Danger", "Question", "Star", "Heart", "Home", "Work", "Car", "Bicycle",
			"Walking", "Running", "Boat", "Plane", "Destination", "Junction", "Bridge", "Gate", "Summit", "Water",
			"Parking", "Railway Station", "Airport", "Dock", "Campsite", "Caravan Site", "Marina", "Hospital",
			"Supermarket", "Information", "Castle", "Bicycle Parking", "Picnic Site", "Golf Course", "Restaurant",
			"Pub", "Telephone", "Mobile Phone", "Church", "Viewpoint", "Friend", "Subway", "Bus Stop",
			"Tram Stop", "Fuel", "Post Office", "Windmill", "Shop", "Tower", "Pylon", "Cemetery", "Attraction",
			"Museum", "Landmark", "Hotel", "Sports Centre", "Horse Riding", "Fishing", "Zoo", "Wildlife",
			"Nightclub", "Wood", "Theatre", "Cinema", "Photo", "Skiing", "Mosque", "Beach", "ATM", "Bank",
			"Cash Point", "Monument", "School", "Theme Park", "Park", "Memorial", "Cafe", "Tea Room", "Library",
			"University", "Traffic Lights", "Toilets", "Football", "Rugby", "Tennis", "Swimming", "Cricket",
			"Speed Camera", "Geocache", "Multi Cache", "Mystery Cache", "Letterbox Cache", "Note", "Recycling",
			"Video", "Audio", "Route Point", "Post Box", "User", "Search Result", "Live User", "Map Item",
			"Street", "Place", "Town", "Village", "Peak", "Lake", "River", "Temporary", "Previous Location",
			"Last Position" };

	// Units (values are the MenuList option indexes)
	protected static int distanceUnit = 0;
	protected static int speedUnit = 0;
	protected static int altitudeUnit = 0;
	protected static int verticalSpeedUnit = 0;
	protected static int areaUnit = 0;
	protected static int gradientFormat = 1;
	protected static byte coordFormat = 1;
	protected static byte gridFormat = 0;
	protected static int bearingMode = 0;
	protected static float magneticVariation = 0;
	protected static boolean useAccuracy = false;
	protected static boolean alternateLabels = false;

	// Display
	protected static int displayTheme = 0;
	protected static boolean autoNightColours = false;
	protected static int theme = 0;
	protected static int colorScheme = 0;
	protected static String[] colourSchemes = null;
	protected static int[] colorTable = { 0x0000FF, 0xFF0000, 0x9900CC, 0x009900, 0xFF6600, 0x0099CC };
	protected static int colorMode = 0;
	protected static int invertColors = 0;
	protected static int[] segmentColors = { 0xFF0000, 0x0000FF, 0x009900, 0xFF9900, 0x990099, 0x000000 };
	protected static String[] categoryLabels = { "Line", "Road", "Track", "Path", "Water", "Boundary" };
	protected static int[] distanceBuckets = new int[6];
	/**
	 * initState turns on a fixed set of indexes; the rest stay false until stored settings replace
	 * them.
	 */
	protected static boolean[] vectorStyle = new boolean[23];
	/**
	 * initState gives these seven screen flag arrays the same defaults, except that modeFlags[17]
	 * is then turned off.
	 */
	protected static boolean[] planFlags = new boolean[30];
	protected static boolean[] altFeatureFlags = new boolean[30];
	protected static boolean[] modeFlags = new boolean[30];
	protected static boolean[] flags = new boolean[30];
	protected static boolean[] mapFlags = new boolean[30];
	protected static boolean[] routeFlags = new boolean[30];
	protected static boolean[] settingFlags = new boolean[30];
	/**
	 * Unlike most arrays here, ba fills it in place, so a stored list can change at most its three
	 * slots.
	 */
	protected static boolean[] perspectiveOptions = { false, true, true };
	protected static boolean syncPlanMap = true;
	protected static boolean splitVertically = false;
	protected static boolean linkGraphPages = true;
	protected static byte axisMode = 0;
	protected static boolean backlightOn = false;
	protected static int backlightMode = 30000;
	protected static int brightness = 100;
	protected static int contrast = 0;
	protected static int menuFontSize = 1;
	protected static int screenSizeMm = 60;
	protected static int screenUpdateRate = 1;
	protected static int highlightColour = 0;
	protected static int highlightWidth = 1;
	protected static byte sortMode = 0;
	protected static String photoFormat = null;
	protected static boolean autoHideLabels = false;
	protected static boolean compactMode = false;
	protected static double arcScale = 50;
	protected static boolean showOverlays = true;
	protected static boolean showHints = true;
	protected static int slideshowInterval = 10;
	protected static int slideshowPages = 0;
	// Info pages: "columns,Name,field,field,..." (TrackFormat field ids)
	protected static String[] infoPageDefs = { "2,Position,1,2,3,4,5,103", "2,Trip,6,35,10,15,11,64",
			"2,Waypoint,93,24,25,71,70,28", "2,Route,42,41,43,45,69,68", "2,GPS,8,9,91,92,94,36,31" };
	// Gauge pages: "Name,fontMode,columns,slots,gauge,..." (names as TrackFormat.fieldLabel)
	protected static String[] gaugeDefs = { "Speed,1,1,1,Speed", "Compass,1,1,1,Compass",
			"Dashboard,0,2,4,Speed,Compass,Altitude,Vert.Speed", "Navigation,0,2,2,Bearing,Gradient",
			"Travel,0,2,4,Speed,Bearing,Altitude,Gradient", "Sky,0,2,4,Time,Satellites,Solar System,Compass" };

	// Maps
	protected static boolean vectorMapsEnabled = true;
	protected static int tilesToLoad = 4;
	protected static boolean drawFourTiles = false;
	protected static int displayMode = 1;
	protected static int threadCount = 2;
	protected static int mapDetail = 1;
	protected static boolean autoReload = true;
	protected static int autoReloadOldTiles = 0;
	protected static int poiSort = 0;
	protected static boolean mapsChanged = false;
	protected static boolean showVertices = false;
	protected static int alertLevel = 0;
	protected static int mapZoom = 10;
	protected static int speedProfile = 0;
	protected static int phoneModel = 0;
	protected static int mapSizeMode = 0;
	protected static boolean ignoreModelScaling = false;
	protected static boolean bufferedSkip = false;
	protected static boolean alternateMapLoading = false;
	protected static boolean headerCacheEnabled = true;
	protected static String headerCachePath = "";
	protected static boolean cacheEnabled = true;
	protected static String cacheSalt = null;
	protected static int cacheLimitKb = 1024;
	protected static int mapCacheSize = 4;
	protected static String fileCacheRoot = null;
	protected static int minZoom = 2;
	protected static int maxZoom = 18;
	protected static boolean oddZoomStep = false;
	protected static int ageIndex = 0;
	protected static int onlineMapStyle = 1;
	protected static String[] onlineMapNames = { "Street Map", "Cycle Map", "Topo Map" };
	/**
	 * Indexed by onlineMapStyle - 1 in openMap; a stored non-empty list replaces it as a whole.
	 */
	private static String[] onlineMapUrls = { "http://{abc}.tiles.routeserver.example/street/{z}/{c}/{r}.png",
			"http://{abc}.tiles.routeserver.example/cycle/{z}/{c}/{r}.png",
			"http://{abc}.tiles.routeserver.example/topo/{z}/{c}/{r}.png" };
	/**
	 * openMap recomputes this from onlineMapStyle after every settings load or import.
	 */
	protected static String tileUrlTemplate = onlineMapUrls[0];
	protected static String tileRootPath = null;
	protected static String mapFileName = null;
	protected static String[] recentMapFiles = new String[5];
	protected static int mapLoadMode = 0;
	protected static int offlineMode = 0;

	// GPS log file and event log
	protected static boolean logActive = false;
	protected static int logType = 2;
	protected static int logFrequency = 0;
	protected static String logFolder = null;
	protected static boolean logCellInfo = false;
	protected static boolean eventLogAutoSave = false;
	protected static boolean utf8Enabled = true;
	protected static boolean utf8Supported = false;

	// Day and night palettes, indexed as the painters use them; slot 0 is the background colour
	// (graph, map placeholders, ring centres), 1 the foreground; slot 15 is the background
	// texture index (Alerts.tileImages), not a colour.
	private static final int[] DAY_COLOURS = { 0xFFFFFF, 0x000000, 0x3366CC, 0x808080, 0x008800, 0xFF8800,
			0x0000FF, 0x800080, 0xFF0000, 0x0066FF, 0xFFFF00, 0xE0E0E0, 0x000080, 0x404040, 0xA0A0A0, 0,
			0x004080, 0xB0C4DE, 0xC0C0C0, 0x808080, 0x000000, 0xFFFFFF, 0xFF0000 };
	/**
	 * Both palettes have the same length and slot meaning, so colorOf can switch between them by
	 * displayTheme alone.
	 */
	private static final int[] NIGHT_COLOURS = { 0x000000, 0xE0C090, 0xB06000, 0x707070, 0x40A040, 0xC06000,
			0x6060FF, 0xA040A0, 0xFF2020, 0x4080FF, 0xC0C000, 0x202020, 0xE0A060, 0x000000, 0x606060, 0,
			0xC09060, 0x302010, 0x404040, 0x606060, 0xE0C090, 0x101010, 0xFF4040 };

	private static final String SETTINGS_STORE = "TMJSettings";
	private static final String POSITION_STORE = "TMJPosition";
	private static final String EVENT_STORE = "TMJEventLog";
	/**
	 * Marker placed in the parsed table for a string entry written as null, so s can tell a stored
	 * null from a missing key.
	 */
	private static final Object NULL_VALUE = new Object();
	/**
	 * Capped at 200 lines by addEvent and loadDebugLog; every access is made while holding its
	 * lock.
	 */
	private static Vector events = new Vector(50, 50);
	/**
	 * Start of the usage period not yet added to usageTime; savePosition moves it forward each
	 * time it counts.
	 */
	private static long usageMark = System.currentTimeMillis();
	/**
	 * Non-null only between exportSettings and exportSettingsFooter; while it is set and
	 * settingsIn is null, the helpers write.
	 */
	private static DataOutputStream settingsOut;
	/**
	 * Non-null only when the export goes to the settings record store rather than a caller's
	 * stream.
	 */
	private static ByteArrayOutputStream settingsBuffer;
	/**
	 * Non-null only inside applySettings; its presence switches every helper from writing to
	 * reading.
	 */
	private static Hashtable settingsIn;
	private static FileConnection logFile;
	/**
	 * Non-null exactly while a GPS log file is open; isLogOpen and openLog test it.
	 */
	private static OutputStream logStream;

	/**
	 * Everything here is static, so the class is never instantiated.
	 */
	private AppState() {
	}

	//------------------------------------------------
	// Start
	//------------------------------------------------

	protected static void initState() {
		// startTime is reset here so that it measures from this call rather than from class
		// loading.
		startTime = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			categoryVisible[i] = true;
			categoryEnabled[i] = true;
			nearestEnabled[i] = true;
		}
		for (int i = 0; i < visibleTypes.length; i++) visibleTypes[i] = true;
		for (int i = 0; i < waypointTypeOrder.length; i++) waypointTypeOrder[i] = i;
		final int[] styleOn = { 1, 2, 3, 5, 7, 8, 13, 16, 19, 20, 21 };
		for (int i = 0; i < styleOn.length; i++) vectorStyle[styleOn[i]] = true;
		// Each index in flagsOn is turned on in all seven screen flag arrays listed in screens.
		final int[] flagsOn = { 0, 1, 2, 3, 4, 6, 12, 17, 18, 19, 21, 22, 23, 26 };
		final boolean[][] screens = { planFlags, altFeatureFlags, modeFlags, flags, mapFlags, routeFlags,
				settingFlags };
		for (int s = 0; s < screens.length; s++) {
			for (int i = 0; i < flagsOn.length; i++) screens[s][flagsOn[i]] = true;
		}
		// The one default in which modeFlags differs from the other six screens.
		modeFlags[17] = false;
		// defaultKeys runs before any settings load, so keyCodes always has digit, '*', '#' and
		// direction codes even when no settings are stored.
		defaultKeys();
		try {
			// In UTF-8 this accented letter takes two bytes, so any other length, or an exception
			// for an unknown encoding, marks UTF-8 as unsupported.
			utf8Supported = "\u00e9".getBytes("UTF-8").length == 2;
		} catch (Exception e) {
			utf8Supported = false;
		}
		try {
			// A failure is logged under "ISID" and deviceId stays null.
			deviceId = TrackGraph.getDeviceId();
		} catch (Exception e) {
			logError(e.toString(), "ISID");
		}
		defaultsApplied = true;
	}

	// Landscape screens get the side-by-side route view before the stored settings load
	protected static void initLayout() {
		splitVertically = true;
	}

	//------------------------------------------------
	// Settings: record store and backup file
	//------------------------------------------------

	protected static void loadSettings(Callback callback) {
		// A missing or unreadable store leaves readStore returning null, so every setting keeps
		// its default.
		if (callback != null) callback.setMessage("Loading Settings...");
		byte[] data = readStore(SETTINGS_STORE);
		if (data != null) {
			applySettings(data);
		}
		// Counted on every load, including each reload.
		usageCount++;
		// openMap then recomputes tileUrlTemplate from the loaded map style, so the map source
		// follows the stored settings.
		serverUrl = serverUrlFor(serverUrl);
		openMap();
	}

	/**
	 * A null stream stores the settings in the record store; a stream receives the same bytes as a
	 * backup; both include the account block.
	 */
	protected static void saveSettings(OutputStream out) {
		exportSettings(out);
		exportSettingsBlock(out, true);
		exportSettingsFooter(out);
		// Each step catches and logs its own errors, so this flag is cleared even when one of them
		// failed.
		settingsChanged = false;
	}

	// Starts a settings export; a null stream means the settings record store
	protected static void exportSettings(OutputStream out) {
		// The header is the marker string followed by the version, which applySettings checks
		// before reading any entry.
		try {
			if (out == null) {
				settingsBuffer = new ByteArrayOutputStream();
				settingsOut = new DataOutputStream(settingsBuffer);
			} else {
				settingsOut = new DataOutputStream(out);
			}
			settingsOut.writeUTF("TMJ-Settings");
			// A null version is written as an empty string, which applySettings reads back as
			// "0.0.0".
			settingsOut.writeUTF(version == null ? "" : version);
		} catch (Exception e) {
			logError(e.toString(), "ES");
		}
	}

	// Writes all settings; account details only when withAccount is set
	protected static void exportSettingsBlock(OutputStream out, boolean withAccount) {
		// Starts an export to out when none is open, so callers may skip exportSettings.
		if (settingsOut == null) exportSettings(out);
		try {
			// storeProfile runs first, so the profiles and currentProfile written below reflect
			// the recording values now in use.
			storeProfile();
			// If exportSettings failed and settingsOut is still null, the first helper throws, and
			// the error is logged under "ESB".
			settingsBlock();
			if (withAccount) accountBlock();
		} catch (Exception e) {
			logError(e.toString(), "ESB");
		}
	}

	/**
	 * Does nothing when no export is open, for example after an earlier footer call.
	 */
	protected static void exportSettingsFooter(OutputStream out) {
		if (settingsOut == null) return;
		try {
			// The empty key ends the entry list; applySettings stops reading at it.
			settingsOut.writeUTF("");
			settingsOut.flush();
			if (out == null && settingsBuffer != null) {
				// writeStore deletes the old store first, so the settings store keeps a single
				// record holding this export.
				writeStore(SETTINGS_STORE, settingsBuffer.toByteArray());
			}
		} catch (Exception e) {
			logError(e.toString(), "ESF");
		}
		// Cleared whether or not the write succeeded, so the next export starts a new header
		// instead of appending to this one.
		settingsOut = null;
		settingsBuffer = null;
	}

	// A file that is not a settings backup throws, so the import reports no success and clears nothing
	protected static void importSettings(byte[] data) throws IOException {
		// applySettings parses every entry into a table before assigning any field, so a file that
		// fails to parse leaves every setting unchanged.
		if (data == null || !applySettings(data)) {
			throw new IOException("Not a settings file");
		}
		openMap();
		settingsChanged = true;
	}

	// Re-reads the stored settings and keys
	protected static void reload() {
		// Keys load after settings, so a keycodes property overrides the stored key codes.
		loadSettings(null);
		loadKeys(null);
		mapsChanged = true;
		uiDirty = true;
	}

	private static boolean applySettings(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Any stream that does not start with this marker is rejected before a single entry is
			// read.
			if (!"TMJ-Settings".equals(in.readUTF())) {
				logError("Not a settings file", "AS1");
				return false;
			}
			storedVersion = in.readUTF();
			if (storedVersion.length() == 0) storedVersion = "0.0.0";
			Hashtable values = new Hashtable(300);
			String key;
			// Reads pairs until the empty key; a stream that ends before it throws and is reported
			// as a failed import.
			while ((key = in.readUTF()).length() > 0) {
				values.put(key, readValue(in));
			}
			// The table is installed only after the whole stream parsed, and the finally clause
			// removes it, so later helper calls write again.
			settingsIn = values;
			settingsBlock();
			// Always applied on import; a backup written without account details has no such keys,
			// so the current account fields stay as they are.
			accountBlock();
			return true;
		} catch (Exception e) {
			logError(e.toString(), "AS2");
			return false;
		} finally {
			settingsIn = null;
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int n;
		switch (in.readByte()) {
		case 'I':
			return new Integer(in.readInt());
		case 'L':
			return new Long(in.readLong());
		case 'B':
			return new Boolean(in.readBoolean());
		case 'D':
			return new Double(in.readDouble());
		case 'S':
			// The boolean says whether a string follows; false yields NULL_VALUE instead of null
			// so that the table keeps an entry for the key.
			return in.readBoolean() ? (Object) in.readUTF() : NULL_VALUE;
		case 'A':
			String[] strings = new String[in.readInt()];
			// Each list slot has its own presence flag, so null entries such as empty bookmark
			// slots survive a round trip.
			for (n = 0; n < strings.length; n++) strings[n] = in.readBoolean() ? in.readUTF() : null;
			return strings;
		case 'Z':
			boolean[] bools = new boolean[in.readInt()];
			for (n = 0; n < bools.length; n++) bools[n] = in.readBoolean();
			return bools;
		case 'N':
			int[] ints = new int[in.readInt()];
			for (n = 0; n < ints.length; n++) ints[n] = in.readInt();
			return ints;
		default:
			// An unknown type byte rejects the whole settings file, since the reader cannot tell
			// how long the value is.
			throw new IOException("Bad settings entry");
		}
	}

	// One line per setting: writes it while exporting, takes the stored value while importing
	private static void settingsBlock() throws IOException {
		// The order of these lines fixes the order in which keys are written; on import the order
		// does not matter, because every value is looked up by key.
		licenseRequired = b("licenseRequired", licenseRequired);
		unlockAttempts = i("unlockAttempts", unlockAttempts);
		unlockCodeTime = l("unlockCodeTime", unlockCodeTime);
		Alerts.installTime = l("installTime", Alerts.installTime);
		debugInfo = b("debugInfo", debugInfo);
		usageTime = i("usageTime", usageTime);
		usageCount = i("usageCount", usageCount);
		usageCv = i("usageCv", usageCv);
		usageCr = i("usageCr", usageCr);
		// ia and the other list helpers fill the existing array, so the assignment form used for
		// scalars is not needed here.
		ia("keyCodes", keyCodes);
		ia("keyActions", keyActions);
		zeroKeyAction = i("zeroKeyAction", zeroKeyAction);
		keypadSensitivity = i("keypadSensitivity", keypadSensitivity);
		sensitivity = i("sensitivity", sensitivity);
		autoKeyLock = b("autoKeyLock", autoKeyLock);
		keylockTimeout = i("keylockTimeout", keylockTimeout);
		connectionMethod = i("connectionMethod", connectionMethod);
		httpMethod = i("httpMethod", httpMethod);
		autoDetectWifi = b("autoDetectWifi", autoDetectWifi);
		webEnabled = b("webEnabled", webEnabled);
		webAtStartup = b("webAtStartup", webAtStartup);
		transmitInterval = (short) i("transmitInterval", transmitInterval);
		autoAdjustInterval = b("autoAdjustInterval", autoAdjustInterval);
		sendTrack = b("sendTrack", sendTrack);
		sendFromStart = b("sendFromStart", sendFromStart);
		sendLiveLocation = b("sendLiveLocation", sendLiveLocation);
		sendOnNewTrackpoint = b("sendOnNewTrackpoint", sendOnNewTrackpoint);
		cellIdAllowed = b("cellIdAllowed", cellIdAllowed);
		cellFallback = b("cellFallback", cellFallback);
		notifyOpenCellIdLocation = b("notifyOpenCellIdLocation", notifyOpenCellIdLocation);
		pruneWaypoints = b("pruneWaypoints", pruneWaypoints);
		autoUpload = b("autoUpload", autoUpload);
		finishUploadBeforeExit = b("finishUploadBeforeExit", finishUploadBeforeExit);
		vectorMapId = i("vectorMapId", vectorMapId);
		routeMapId = i("routeMapId", routeMapId);
		sa("bookmarkNames", bookmarkNames);
		searchRadius = i("searchRadius", searchRadius);
		sa("recentSearches", recentSearches);
		routingMethod = (byte) i("routingMethod", routingMethod);
		// A non-fixed list: a stored non-empty list replaces this array outright, so its length
		// may change.
		routingMethodNames = sa("routingMethodNames", routingMethodNames);
		autoRecalculate = b("autoRecalculate", autoRecalculate);
		serverUrl = s("serverUrl", serverUrl);
		urlStyle = i("urlStyle", urlStyle);
		sa("recentDevices", recentDevices);
		bufferSize = i("bufferSize", bufferSize);
		btPollDelay = i("btPollDelay", btPollDelay);
		dataTimeout = i("dataTimeout", dataTimeout);
		soundEnabled = b("soundEnabled", soundEnabled);
		btMustBeMaster = b("btMustBeMaster", btMustBeMaster);
		fileReadDelay = i("fileReadDelay", fileReadDelay);
		internalGps = b("internalGps", internalGps);
		autoConnect = b("autoConnect", autoConnect);
		showGpsStatus = b("showGpsStatus", showGpsStatus);
		useGpsSpeedBearing = b("useGpsSpeedBearing", useGpsSpeedBearing);
		extraAltitudeSmoothing = b("extraAltitudeSmoothing", extraAltitudeSmoothing);
		paused = b("paused", paused);
		recording = b("recording", recording);
		autoUnpause = b("autoUnpause", autoUnpause);
		unpauseDistance = i("unpauseDistance", unpauseDistance);
		showAveraged = b("showAveraged", showAveraged);
		minTrackDistance = i("minTrackDistance", minTrackDistance);
		minTrackTime = i("minTrackTime", minTrackTime);
		newSectionTime = i("newSectionTime", newSectionTime);
		maxTrackSpeed = d("maxTrackSpeed", maxTrackSpeed);
		targetSpeed = d("targetSpeed", targetSpeed);
		planZoomLevel = i("planZoomLevel", planZoomLevel);
		profileIndex = i("profileIndex", profileIndex);
		profiles = sa("profiles", profiles);
		currentProfile = s("currentProfile", currentProfile);
		showInShortcuts = b("showInShortcuts", showInShortcuts);
		maxTrackPoints = i("maxTrackPoints", maxTrackPoints);
		speedCheck = b("speedCheck", speedCheck);
		trackCheckpoints = b("trackCheckpoints", trackCheckpoints);
		stopwatchRunning = b("stopwatchRunning", stopwatchRunning);
		stopwatchAccumulate = b("stopwatchAccumulate", stopwatchAccumulate);
		stopwatchExitAction = i("stopwatchExitAction", stopwatchExitAction);
		historyLength = i("historyLength", historyLength);
		simplifyTolerance = d("simplifyTolerance", simplifyTolerance);
		gradientInEnergy = b("gradientInEnergy", gradientInEnergy);
		bodyMass = d("bodyMass", bodyMass);
		vehicleMass = i("vehicleMass", vehicleMass);
		clearOnImport = b("clearOnImport", clearOnImport);
		appendImport = b("appendImport", appendImport);
		confirmClear = b("confirmClear", confirmClear);
		confirmExit = b("confirmExit", confirmExit);
		deviationTolerance = i("deviationTolerance", deviationTolerance);
		alertRepeatSeconds = i("alertRepeatSeconds", alertRepeatSeconds);
		alertSoundMode = i("alertSoundMode", alertSoundMode);
		minSpeedActive = b("minSpeedActive", minSpeedActive);
		maxSpeedActive = b("maxSpeedActive", maxSpeedActive);
		waypointAlertMode = i("waypointAlertMode", waypointAlertMode);
		waypointRadius = i("waypointRadius", waypointRadius);
		wrapRoute = b("wrapRoute", wrapRoute);
		routepointAlertOn = b("routepointAlertOn", routepointAlertOn);
		arrivalRadius = i("arrivalRadius", arrivalRadius);
		extendedAlerts = b("extendedAlerts", extendedAlerts);
		voiceCommands = b("voiceCommands", voiceCommands);
		voiceFolder = s("voiceFolder", voiceFolder);
		proximityAlerts = b("proximityAlerts", proximityAlerts);
		alertMode = i("alertMode", alertMode);
		proximityRadius = i("proximityRadius", proximityRadius);
		usePerWaypointSound = b("usePerWaypointSound", usePerWaypointSound);
		volume = i("volume", volume);
		sa("groupNames", groupNames);
		ba("categoryVisible", categoryVisible);
		ba("categoryEnabled", categoryEnabled);
		ba("nearestEnabled", nearestEnabled);
		// waypointLevels is a byte array but stored as an int list, so it is widened into a copy,
		// passed through ia, and narrowed back; a stored 300 would come back as 44.
		int[] levels = new int[waypointLevels.length];
		for (int n = 0; n < levels.length; n++) levels[n] = waypointLevels[n];
		ia("waypointLevels", levels);
		for (int n = 0; n < levels.length; n++) waypointLevels[n] = (byte) levels[n];
		ba("visibleTypes", visibleTypes);
		// The same widen, store and narrow round trip as waypointLevels, here for short values.
		int[] recent = new int[recentItems.length];
		for (int n = 0; n < recent.length; n++) recent[n] = recentItems[n];
		ia("recentItems", recent);
		for (int n = 0; n < recent.length; n++) recentItems[n] = (short) recent[n];
		distanceUnit = i("distanceUnit", distanceUnit);
		speedUnit = i("speedUnit", speedUnit);
		altitudeUnit = i("altitudeUnit", altitudeUnit);
		verticalSpeedUnit = i("verticalSpeedUnit", verticalSpeedUnit);
		areaUnit = i("areaUnit", areaUnit);
		gradientFormat = i("gradientFormat", gradientFormat);
		coordFormat = (byte) i("coordFormat", coordFormat);
		gridFormat = (byte) i("gridFormat", gridFormat);
		bearingMode = i("bearingMode", bearingMode);
		magneticVariation = (float) d("magneticVariation", magneticVariation);
		useAccuracy = b("useAccuracy", useAccuracy);
		alternateLabels = b("alternateLabels", alternateLabels);
		displayTheme = i("displayTheme", displayTheme);
		autoNightColours = b("autoNightColours", autoNightColours);
		theme = i("theme", theme);
		colorScheme = i("colorScheme", colorScheme);
		colourSchemes = sa("colourSchemes", colourSchemes);
		colorMode = i("colorMode", colorMode);
		invertColors = i("invertColors", invertColors);
		ba("vectorStyle", vectorStyle);
		ba("planFlags", planFlags);
		// These keys differ from the field names; renaming a key makes any value stored under the
		// old key be ignored on import.
		ba("navFlags", altFeatureFlags);
		ba("visFlags", modeFlags);
		ba("graphFlags", flags);
		ba("mapFlags", mapFlags);
		ba("routeFlags", routeFlags);
		ba("settingFlags", settingFlags);
		ba("perspectiveOptions", perspectiveOptions);
		syncPlanMap = b("syncPlanMap", syncPlanMap);
		splitVertically = b("splitVertically", splitVertically);
		linkGraphPages = b("linkGraphPages", linkGraphPages);
		axisMode = (byte) i("axisMode", axisMode);
		backlightOn = b("backlightOn", backlightOn);
		backlightMode = i("backlightMode", backlightMode);
		brightness = i("brightness", brightness);
		contrast = i("contrast", contrast);
		menuFontSize = i("menuFontSize", menuFontSize);
		screenSizeMm = i("screenSizeMm", screenSizeMm);
		screenUpdateRate = i("screenUpdateRate", screenUpdateRate);
		highlightColour = i("highlightColour", highlightColour);
		highlightWidth = i("highlightWidth", highlightWidth);
		sortMode = (byte) i("sortMode", sortMode);
		photoFormat = s("photoFormat", photoFormat);
		autoHideLabels = b("autoHideLabels", autoHideLabels);
		compactMode = b("compactMode", compactMode);
		arcScale = d("arcScale", arcScale);
		showOverlays = b("showOverlays", showOverlays);
		showHints = b("showHints", showHints);
		slideshowInterval = i("slideshowInterval", slideshowInterval);
		slideshowPages = i("slideshowPages", slideshowPages);
		infoPageDefs = sa("infoPageDefs", infoPageDefs);
		gaugeDefs = sa("gaugeDefs", gaugeDefs);
		vectorMapsEnabled = b("vectorMapsEnabled", vectorMapsEnabled);
		tilesToLoad = i("tilesToLoad", tilesToLoad);
		drawFourTiles = b("drawFourTiles", drawFourTiles);
		displayMode = i("displayMode", displayMode);
		threadCount = i("threadCount", threadCount);
		mapDetail = i("mapDetail", mapDetail);
		autoReload = b("autoReload", autoReload);
		autoReloadOldTiles = i("autoReloadOldTiles", autoReloadOldTiles);
		poiSort = i("poiSort", poiSort);
		speedProfile = i("speedProfile", speedProfile);
		phoneModel = i("phoneModel", phoneModel);
		mapSizeMode = i("mapSizeMode", mapSizeMode);
		ignoreModelScaling = b("ignoreModelScaling", ignoreModelScaling);
		bufferedSkip = b("bufferedSkip", bufferedSkip);
		alternateMapLoading = b("alternateMapLoading", alternateMapLoading);
		headerCacheEnabled = b("headerCacheEnabled", headerCacheEnabled);
		cacheEnabled = b("cacheEnabled", cacheEnabled);
		cacheSalt = s("cacheSalt", cacheSalt);
		cacheLimitKb = i("cacheLimitKb", cacheLimitKb);
		// In read mode a stored 0 becomes 1; in write mode the raw value is written first and the
		// field is then raised to at least 1.
		mapCacheSize = Math.max(1, i("mapCacheSize", mapCacheSize));
		fileCacheRoot = s("fileCacheRoot", fileCacheRoot);
		minZoom = i("minZoom", minZoom);
		maxZoom = i("maxZoom", maxZoom);
		oddZoomStep = b("oddZoomStep", oddZoomStep);
		ageIndex = i("ageIndex", ageIndex);
		onlineMapStyle = i("onlineMapStyle", onlineMapStyle);
		onlineMapNames = sa("onlineMapNames", onlineMapNames);
		// A stored non-empty list replaces the URL list whole, so onlineMapStyle may then index a
		// list of a different length, which openMap checks.
		onlineMapUrls = sa("onlineMapUrls", onlineMapUrls);
		tileRootPath = s("tileRootPath", tileRootPath);
		mapFileName = s("mapFileName", mapFileName);
		sa("recentMapFiles", recentMapFiles);
		mapLoadMode = i("mapLoadMode", mapLoadMode);
		logActive = b("logActive", logActive);
		logType = i("logType", logType);
		logFrequency = i("logFrequency", logFrequency);
		logFolder = s("logFolder", logFolder);
		logCellInfo = b("logCellInfo", logCellInfo);
		eventLogAutoSave = b("eventLogAutoSave", eventLogAutoSave);
		utf8Enabled = b("utf8Enabled", utf8Enabled);
	}

	/**
	 * Written only when exportSettingsBlock is called with withAccount set; always read back by
	 * applySettings.
	 */
	private static void accountBlock() throws IOException {
		userName = s("userName", userName);
		password = s("password", password);
		deviceCode = s("deviceCode", deviceCode);
		regCode = s("regCode", regCode);
		apnName = s("apnName", apnName);
		apnIp = s("apnIp", apnIp);
		apnPort = s("apnPort", apnPort);
		apnUsername = s("apnUsername", apnUsername);
		apnPassword = s("apnPassword", apnPassword);
		bbConnectionString = s("bbConnectionString", bbConnectionString);
	}

	/**
	 * In read mode, a missing key or an entry of another type (say one stored with 'L') keeps the
	 * given value; in write mode the value is returned unchanged, so the caller's assignment keeps
	 * the field as it was.
	 */
	private static int i(String key, int value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			return o instanceof Integer ? ((Integer) o).intValue() : value;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('I');
		settingsOut.writeInt(value);
		return value;
	}

	/**
	 * Same read and write rules as i, with an 8-byte long entry tagged 'L'.
	 */
	private static long l(String key, long value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			return o instanceof Long ? ((Long) o).longValue() : value;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('L');
		settingsOut.writeLong(value);
		return value;
	}

	/**
	 * Same read and write rules as i, for a boolean entry tagged 'B'.
	 */
	private static boolean b(String key, boolean value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			return o instanceof Boolean ? ((Boolean) o).booleanValue() : value;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('B');
		settingsOut.writeBoolean(value);
		return value;
	}

	/**
	 * Same read and write rules as i, for a double entry tagged 'D'; float fields pass through
	 * here and are cast back by the caller.
	 */
	private static double d(String key, double value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			return o instanceof Double ? ((Double) o).doubleValue() : value;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('D');
		settingsOut.writeDouble(value);
		return value;
	}

	/**
	 * A stored null is returned as null, while a missing key keeps the current value, so a setting
	 * cleared before export stays cleared after import.
	 */
	private static String s(String key, String value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			if (o == NULL_VALUE) return null;
			return o instanceof String ? (String) o : value;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('S');
		settingsOut.writeBoolean(value != null);
		if (value != null) settingsOut.writeUTF(value);
		return value;
	}

	// String lists: fixed-size lists are filled in place, the others take the stored length
	private static String[] sa(String key, String[] value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			if (!(o instanceof String[])) return value;
			String[] stored = (String[]) o;
			if (value == null || value == bookmarkNames || value == recentSearches || value == recentDevices
					|| value == groupNames || value == recentMapFiles) {
				// With no current list, the stored one is taken as it stands.
				if (value == null) return stored;
				// Copies min(current, stored) entries: a stored list of three recent searches
				// overwrites slots 0-2 of the five and leaves slots 3-4 as they were.
				for (int n = 0; n < value.length && n < stored.length; n++) value[n] = stored[n];
				return value;
			}
			// For other lists an empty stored array keeps the defaults rather than leaving an
			// empty list.
			return stored.length > 0 ? stored : value;
		}
		settingsOut.writeUTF(key);
		// A null list is written as a null 'S' entry; on import that reads back as NULL_VALUE,
		// which is not a String[], so sa keeps the current list.
		if (value == null) {
			settingsOut.writeByte('S');
			settingsOut.writeBoolean(false);
			return null;
		}
		settingsOut.writeByte('A');
		settingsOut.writeInt(value.length);
		for (int n = 0; n < value.length; n++) {
			settingsOut.writeBoolean(value[n] != null);
			if (value[n] != null) settingsOut.writeUTF(value[n]);
		}
		return value;
	}

	/**
	 * Filled in place over min(current, stored) slots; a missing key or a wrong type leaves the
	 * array untouched.
	 */
	private static void ba(String key, boolean[] value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			if (o instanceof boolean[]) {
				boolean[] stored = (boolean[]) o;
				for (int n = 0; n < value.length && n < stored.length; n++) value[n] = stored[n];
			}
			return;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('Z');
		settingsOut.writeInt(value.length);
		for (int n = 0; n < value.length; n++) settingsOut.writeBoolean(value[n]);
	}

	/**
	 * Same in-place copy as ba, for int lists tagged 'N'.
	 */
	private static void ia(String key, int[] value) throws IOException {
		if (settingsIn != null) {
			Object o = settingsIn.get(key);
			if (o instanceof int[]) {
				int[] stored = (int[]) o;
				for (int n = 0; n < value.length && n < stored.length; n++) value[n] = stored[n];
			}
			return;
		}
		settingsOut.writeUTF(key);
		settingsOut.writeByte('N');
		settingsOut.writeInt(value.length);
		for (int n = 0; n < value.length; n++) settingsOut.writeInt(value[n]);
	}

	//------------------------------------------------
	// Keys and profiles
	//------------------------------------------------

	private static void defaultKeys() {
		// All 42 slots are zeroed first, so slots 20-41 stay 0 and only 0-19 receive defaults.
		for (int n = 0; n < keyCodes.length; n++) keyCodes[n] = 0;
		// Digit keys use their character codes, so index 7 gets the code of '7'.
		for (int n = 0; n < 10; n++) keyCodes[n] = '0' + n;
		keyCodes[10] = '*';
		keyCodes[11] = '#';
		final int[] moves = { -1, -2, -3, -4, -5, -6, -7, -8 };
		// Indexes 12-19 receive the fixed codes -1 to -8 in turn.
		for (int n = 0; n < moves.length; n++) keyCodes[12 + n] = moves[n];
	}

	// TMJ-Keycodes: comma-separated key codes by index (0-9, '*', '#', up, down, left, right, fire,
	// soft keys, clear); empty entries keep the default. Shortcut keys 27+ stay as stored.
	protected static void loadKeys(Callback callback) {
		// With no property the current codes stay; defaults return only when the '*' slot is still
		// 0.
		if (keycodesProperty == null || keycodesProperty.trim().length() == 0) {
			if (keyCodes[10] == 0) defaultKeys();
			return;
		}
		Tokenizer codes = new Tokenizer(keycodesProperty.trim());
		// Only indexes 0-26 can be set from the property, so shortcut key slots 27 and up keep
		// their stored codes.
		for (int n = 0; n < codes.getFieldCount() && n < 27; n++) {
			String code = codes.getField(n);
			if (code == null || code.trim().length() == 0) continue;
			try {
				// A malformed entry is logged and leaves that slot as it was; later entries are
				// still parsed.
				keyCodes[n] = Integer.parseInt(code.trim());
			} catch (Exception e) {
				logError("Bad key code " + code, "LK");
			}
		}
	}

	// Applies the active profile: currentProfile when it holds changed values of
	// profiles[profileIndex] (ends with '*'), else profiles[profileIndex]. A '*' after an entry
	// of profiles hides it from the shortcut menus.
	protected static void loadProfile(Callback callback) {
		// With no profiles nothing changes, so the recording fields keep their current values.
		if (profiles == null || profiles.length == 0) return;
		// A stored index outside the list falls back to the first profile.
		if (profileIndex < 0 || profileIndex >= profiles.length) profileIndex = 0;
		String base = strip(profiles[profileIndex]);
		showInShortcuts = !profiles[profileIndex].endsWith("*");
		// A changed currentProfile is kept only if it starts with the same name field: with base
		// "Cycling,10,..." a starred "Cycling,12,..." stays, while a starred "Walking,..." is
		// replaced by the base. If base has no comma, the prefix is empty and any starred profile
		// passes.
		if (currentProfile == null || !currentProfile.endsWith("*")
				|| !currentProfile.startsWith(base.substring(0, base.indexOf(',') + 1))) {
			currentProfile = base;
		}
		Tokenizer values = new Tokenizer(strip(currentProfile));
		try {
			// A profile with fewer than eight fields applies none of its values.
			if (values.getFieldCount() < 8) return;
			// Fields are parsed in order, so a bad field stops the rest while the fields before it
			// stay applied; the error is logged under "LP".
			minTrackDistance = Integer.parseInt(values.getField(1).trim());
			minTrackTime = Integer.parseInt(values.getField(2).trim());
			newSectionTime = Integer.parseInt(values.getField(3).trim());
			maxTrackSpeed = Double.parseDouble(values.getField(4).trim());
			unpauseDistance = Integer.parseInt(values.getField(5).trim());
			planZoomLevel = Integer.parseInt(values.getField(6).trim());
			targetSpeed = Double.parseDouble(values.getField(7).trim());
		} catch (Exception e) {
			logError(e.toString(), "LP");
		}
	}

	// Records the recording settings in currentProfile ('*' when they differ from the profile)
	private static void storeProfile() {
		// An out-of-range index leaves both profiles and currentProfile unchanged, and they are
		// exported as they are.
		if (profiles == null || profileIndex < 0 || profileIndex >= profiles.length) return;
		String base = strip(profiles[profileIndex]);
		// The name is kept and the seven numbers come from the live fields; with Cycling and
		// minTrackDistance raised to 12 this gives "Cycling,12,5,0,0.0,100,95,4.0".
		String values = base.substring(0, base.indexOf(',') + 1) + minTrackDistance + "," + minTrackTime + ","
				+ newSectionTime + "," + maxTrackSpeed + "," + unpauseDistance + "," + planZoomLevel + ","
				+ targetSpeed;
		// Because sameProfile compares numerically, "4.0" matches "4", and only a real difference
		// adds the '*' marker.
		currentProfile = sameProfile(values, base) ? base : values + "*";
		// Rewrites the list entry so that its '*' matches showInShortcuts.
		profiles[profileIndex] = showInShortcuts ? base : base + "*";
	}

	/**
	 * Compares fields 1-7 as numbers; a missing or non-numeric field in either string counts as
	 * different.
	 */
	private static boolean sameProfile(String a, String b) {
		Tokenizer x = new Tokenizer(a);
		Tokenizer y = new Tokenizer(b);
		try {
			for (int n = 1; n < 8; n++) {
				if (Double.parseDouble(x.getField(n).trim()) != Double.parseDouble(y.getField(n).trim())) return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes one trailing '*' at most.
	 */
	private static String strip(String profile) {
		return profile.endsWith("*") ? profile.substring(0, profile.length() - 1) : profile;
	}

	//------------------------------------------------
	// Saved track, route, sketches, waypoints and position
	//------------------------------------------------

	// Reads back the track points, route and sketches that TrackData stored
	protected static void loadLog(Callback callback) {
		if (callback != null) callback.setMessage("Loading Track...");
		try {
			// Cleared before reading, so a failure part way leaves only the points read so far.
			TrackData.trackPoints.removeAllElements();
			// Opened with create set, so a device with no stored track gets an empty store and an
			// empty track.
			RecordStore store = RecordStore.openRecordStore("TMJTrackpoints", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			int[] ids = new int[records.numRecords()];
			for (int n = 0; n < ids.length; n++) ids[n] = records.nextRecordId();
			records.destroy();
			// Record stores do not promise an enumeration order, so ids are sorted ascending to
			// read records in id order.
			sortIds(ids);
			for (int n = 0; n < ids.length; n++) {
				byte[] data = store.getRecord(ids[n]);
				if (data == null) continue;
				RecordBuffer in = new RecordBuffer(data);
				// Each point takes 36 bytes (three 8-byte doubles, an 8-byte time, a 4-byte flags
				// int); a tail shorter than 36 bytes is skipped.
				for (int p = 0; p + 36 <= data.length; p += 36) {
					GeoLocation point = new GeoLocation(in.readDouble(), in.readDouble(), in.readDouble(),
							in.readLong());
					point.flags = in.readInt();
					// After loading, currentTrackIndex points at the last point that carries flag
					// 4.
					if (point.hasFlag(4)) TrackData.currentTrackIndex = TrackData.trackPoints.size();
					TrackData.trackPoints.addElement(point);
				}
				// A progress of -1 is passed once per record read.
				if (callback != null) callback.setProgress(-1);
			}
			store.closeRecordStore();
			// Sections are rebuilt once, after every point has been added.
			TrackData.rebuildTrackSections();
		} catch (Exception e) {
			logError(e.toString(), "LTP");
		}

		try {
			byte[] data = readStore("TMJRoutepoints");
			if (data != null) {
				RecordBuffer in = new RecordBuffer(data);
				// The route is cleared only when its store exists, so a missing store leaves the
				// current route in place.
				TrackData.routePoints.removeAllElements();
				int count = in.readInt();
				for (int n = 0; n < count; n++) {
					GeoPoint point = new GeoPoint(in.readFloat(), in.readFloat(), in.readFloat());
					// Only a stored byte of exactly 1 marks the point valid.
					point.valid = in.readByte() == 1;
					point.label = in.readString();
					// Labels stored as empty strings come back as null.
					if (point.label != null && point.label.length() == 0) point.label = null;
					point.kind = (byte) in.readInt();
					point.level = in.readByte();
					TrackData.routePoints.addElement(point);
				}
				// Route totals are recomputed once the whole route has been read.
				TrackData.recalcRouteStats();
			}
		} catch (Exception e) {
			logError(e.toString(), "LRP");
		}

		try {
			byte[] data = readStore("TMJSketches");
			if (data != null) {
				RecordBuffer in = new RecordBuffer(data);
				TrackData.sketches.removeAllElements();
				int count = in.readInt();
				for (int n = 0; n < count; n++) {
					// Each sketch is a float array preceded by its length.
					float[] shape = new float[in.readInt()];
					for (int j = 0; j < shape.length; j++) shape[j] = in.readFloat();
					TrackData.sketches.addElement(shape);
				}
			}
		} catch (Exception e) {
			logError(e.toString(), "LSK");
		}
	}

	// Reads back the waypoints (WPTS-n) and the last position
	protected static void loadPositions(Callback callback) {
		if (callback != null) callback.setMessage("Loading Waypoints...");
		try {
			TrackData.waypoints.removeAllElements();
			TrackData.shownWaypoints.removeAllElements();
			// Group counts are zeroed here, so the addWaypointDefault calls below start them from
			// zero.
			for (int n = 0; n < TrackData.groupCounts.length; n++) TrackData.groupCounts[n] = 0;
			// Stores WPTS-0, WPTS-1 and so on are read until the first missing one, so a gap in
			// the numbers hides every later store.
			for (int j = 0;; j++) {
				byte[] data = readStore("WPTS-" + j);
				if (data == null) break;
				RecordBuffer in = new RecordBuffer(data);
				// A leading int in each store is read and skipped.
				in.readInt();
				while (in.remaining() > 0) {
					// The key is stored as a long and narrowed to int here.
					int key = (int) in.readLong();
					int kind = in.readInt();
					int category = in.readInt();
					int wptFlags = in.readInt();
					String name = in.readString();
					String description = in.readShortString();
					double lat = in.readFloat();
					double lon = in.readFloat();
					double alt = in.readFloat();
					Waypoint w = new Waypoint(name, description, false, key, lat, lon, alt, kind, category);
					// Only the low byte of the stored flags int is kept.
					w.flags = (byte) wptFlags;
					w.position.time = in.readLong();
					TrackData.addWaypointDefault(w, false, false, false);
				}
				if (callback != null) callback.setProgress(-1);
			}
			// Visible waypoints are recomputed once, after every store has been read.
			TrackData.refreshVisibleWaypoints();
		} catch (Exception e) {
			logError(e.toString(), "LWP");
		}

		try {
			byte[] data = readStore(POSITION_STORE);
			if (data != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// The layout (double, double, float, long: 28 bytes) matches what savePosition
				// writes.
				GeoLocation last = new GeoLocation(in.readDouble(), in.readDouble(), in.readFloat(), in.readLong());
				GeoLocation.copyTo(last, JourneyTracker.currentPoint);
				// Copied into both current and smoothed points, so an Alignment built before the
				// first fix centres on the last saved position.
				GeoLocation.copyTo(last, JourneyTracker.smoothedPoint);
			}
		} catch (Exception e) {
			logError(e.toString(), "LPOS");
		}
	}

	// Stores the last position (the current GPS point when null); saveAll (at exit) also stores
	// the settings
	protected static void savePosition(GeoLocation point, boolean saveAll) {
		// On a full save, the whole seconds since usageMark are added to usageTime and the mark
		// moves to now; 125400 ms adds 125 s and the extra 400 ms are not carried over.
		if (saveAll) {
			long now = System.currentTimeMillis();
			usageTime += (int) ((now - usageMark) / 1000);
			usageMark = now;
			saveSettings(null);
		} else if (!lastLocationDirty) {
			return;
		}
		if (point == null) point = JourneyTracker.currentPoint;
		if (point == null) return;
		try {
			// 28 bytes are written; the 40-byte buffer only sets the starting capacity.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(40);
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeDouble(point.latitude);
			out.writeDouble(point.longitude);
			out.writeFloat(point.altitude);
			out.writeLong(point.time);
			out.flush();
			writeStore(POSITION_STORE, bytes.toByteArray());
			// Cleared only after a successful write, so a failed save is tried again on the next
			// call.
			lastLocationDirty = false;
		} catch (Exception e) {
			logError(e.toString(), "SPOS");
		}
	}

	protected static void saveWaypoint(Waypoint waypoint) {
		TrackData.waypointChangeCount++;
		TrackData.saveWaypoints(true, false);
		// Marks stored data as changed once the waypoints have been written.
		dataChanged = true;
	}

	/**
	 * Insertion sort, ascending in place; {5, 2, 9} becomes {2, 5, 9}.
	 */
	private static void sortIds(int[] ids) {
		for (int n = 1; n < ids.length; n++) {
			int id = ids[n];
			int k = n - 1;
			while (k >= 0 && ids[k] > id) {
				ids[k + 1] = ids[k];
				k--;
			}
			ids[k + 1] = id;
		}
	}

	//------------------------------------------------
	// Record stores
	//------------------------------------------------

	// First record of a store, or null when there is none
	private static byte[] readStore(String name) {
		RecordStore store = null;
		try {
			// Opened without create, so a missing store throws and the method returns null instead
			// of making an empty store.
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			// The record with the smallest id counts as the first; an empty store leaves the
			// sentinel and returns null.
			int first = Integer.MAX_VALUE;
			while (records.hasNextElement()) first = Math.min(first, records.nextRecordId());
			records.destroy();
			return first == Integer.MAX_VALUE ? null : store.getRecord(first);
		} catch (Exception e) {
			return null;
		} finally {
			// The store is closed whether or not reading failed; errors while closing are ignored.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void writeStore(String name, byte[] data) throws Exception {
		// Deleting first leaves exactly one record, which readStore then finds as the smallest id;
		// if adding fails after the delete, no store remains and the exception goes to the caller.
		removeStore(name);
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	protected static void removeStore(String name) {
		try {
			// A missing store is not an error and is ignored silently; any other failure is logged
			// with the store name in its tag.
			RecordStore.deleteRecordStore(name);
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
		} catch (Exception e) {
			logError(e.toString(), "RS-" + name);
		}
	}

	// Leaves an empty store of that name
	protected static void resetStore(String name) {
		// Unlike clearStore, this leaves an empty store of that name in place after removing the
		// old one.
		removeStore(name);
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (Exception e) {
			logError(e.toString(), "RSS-" + name);
		}
	}

	protected static void clearStore(String name) {
		removeStore(name);
	}

	// Removes every store whose name starts with prefix
	protected static void purgeStore(String prefix) {
		// listRecordStores gives null when the suite has no stores at all.
		String[] names = RecordStore.listRecordStores();
		if (names == null) return;
		for (int n = 0; n < names.length; n++) {
			// A prefix such as "WPTS-" removes every waypoint store at once.
			if (names[n].startsWith(prefix)) removeStore(names[n]);
		}
	}

	//------------------------------------------------
	// Event log
	//------------------------------------------------

	protected static void log(String text) {
		addEvent(text);
	}

	protected static void log(String text, String tag) {
		// Tagged entries read "tag: text".
		addEvent(tag + ": " + text);
	}

	protected static void logMessage(String text) {
		addEvent(text);
	}

	protected static void logInfo(String text) {
		addEvent(text);
	}

	protected static void logEvent(String text) {
		addEvent(text);
	}

	protected static void logEvent(String text, String tag) {
		addEvent(tag + ": " + text);
	}

	protected static void logError(String text, String tag) {
		// Error entries start with "ERR " and their tag, which marks them in the saved log.
		addEvent("ERR " + tag + ": " + text);
	}

	protected static void setStatus(String text) {
		// A null text clears the status; empty text is not logged.
		statusText = text == null ? "" : text;
		if (text != null && text.length() > 0) addEvent(text);
	}

	protected static void showError(String text) {
		addEvent("ERR " + text);
		// The error is logged before the dialog opens, so it is recorded even if showing the
		// dialog fails.
		Alerts.show("Error", text, (byte) 8, 0);
	}

	private static void addEvent(String text) {
		// Each line is prefixed with local time as HH:MM:SS.
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		String line = two(now.get(Calendar.HOUR_OF_DAY)) + ":" + two(now.get(Calendar.MINUTE)) + ":"
				+ two(now.get(Calendar.SECOND)) + " " + text;
		synchronized (events) {
			// At 200 lines the oldest entry is dropped before the new one is added.
			if (events.size() >= 200) events.removeElementAt(0);
			events.addElement(line);
		}
		// With debugInfo on, each entry is also printed to standard output.
		if (debugInfo) System.out.println(line);
	}

	private static String two(int n) {
		// Pads single digits, so 7 becomes "07".
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	// The event log as text, one entry per line
	protected static String eventLog() {
		StringBuffer text = new StringBuffer();
		synchronized (events) {
			for (int n = 0; n < events.size(); n++) {
				text.append((String) events.elementAt(n)).append('\n');
			}
		}
		return text.toString();
	}

	// Stores the event log (in the record store when out is null)
	protected static void saveLog(OutputStream out) {
		try {
			// The log is encoded as UTF-8 here, and loadDebugLog decodes it the same way.
			byte[] data = eventLog().getBytes("UTF-8");
			if (out != null) {
				out.write(data);
				out.flush();
			} else {
				// Replaces the previous saved log as a single record.
				writeStore(EVENT_STORE, data);
			}
		} catch (Exception e) {
			logError(e.toString(), "SLOG");
		}
	}

	protected static void loadDebugLog(Callback callback) {
		byte[] data = readStore(EVENT_STORE);
		if (data == null) return;
		try {
			// The saved text is split at newlines, and blank lines are dropped.
			Tokenizer lines = new Tokenizer(new String(data, "UTF-8"), "\n");
			Vector old = new Vector(50, 50);
			for (int n = 0; n < lines.getFieldCount(); n++) {
				String line = lines.getField(n);
				if (line != null && line.length() > 0) old.addElement(line);
			}
			synchronized (events) {
				// Saved lines come first and the entries of this session follow them, so the order
				// stays oldest to newest.
				for (int n = 0; n < events.size(); n++) old.addElement(events.elementAt(n));
				while (old.size() > 200) old.removeElementAt(0);
				events = old;
			}
		} catch (Exception e) {
			logError(e.toString(), "LDL");
		}
	}

	//------------------------------------------------
	// GPS log file in logFolder (logType 1 NMEA, 2 GPX, 3 CSV, 4 raw GPX, 5 raw CSV)
	//------------------------------------------------

	protected static boolean isLogOpen() {
		return logStream != null;
	}

	// Reopens the log in a newly chosen folder
	protected static void applyLogFolder() {
		closeLog();
		settingsChanged = true;
		// Reopens only when logging is on; openLog builds the file name from the new folder.
		if (logActive) openLog();
	}

	protected static void closeLog() {
		if (logStream == null) return;
		try {
			// GPX logs get their closing tags so the file is complete; removeGpxFooter strips them
			// again if the same file is reopened.
			if (logType == 2 || logType == 4) writeLog("</trkseg></trk></gpx>\r\n");
			logStream.close();
		} catch (Exception e) {
			logError(e.toString(), "CLOG");
		}
		try {
			// Errors while closing the file connection are ignored once the stream is closed.
			if (logFile != null) logFile.close();
		} catch (Exception e) {
		}
		// Both are cleared even after an error, so openLog can open a fresh file.
		logStream = null;
		logFile = null;
	}

	private static boolean openLog() {
		// Returns at once when already open, so writers can call it before every point.
		if (logStream != null) return true;
		// Logging needs to be on, a folder to be set and a type of at least 1; otherwise nothing
		// opens.
		if (!logActive || logFolder == null || logFolder.length() == 0 || logType < 1) return false;
		String now = TrackFormat.formatDateTime(null, 17, true);
		// The file name takes the first eight characters of the stamp; with logFrequency 0 the
		// rest is added too, so each opening gets its own file, while other frequencies share and
		// append to one file for each eight-character prefix.
		String name = "Log " + now.substring(0, 8);
		if (logFrequency == 0) {
			name += "-" + now.substring(8);
		}
		// Type 1 gives .nmea, types 2 and 4 give .gpx, and any other type gives .txt.
		name += logType == 1 ? ".nmea" : (logType == 2 || logType == 4) ? ".gpx" : ".txt";
		try {
			String folder = logFolder.endsWith("/") ? logFolder : logFolder + "/";
			logFile = (FileConnection) Connector.open(folder + name, Connector.READ_WRITE);
			// An existing file is kept and appended to, not overwritten.
			boolean fresh = !logFile.exists();
			if (fresh) logFile.create();
			// Only an existing GPX file is checked for the footer that closeLog wrote.
			boolean footerRemoved = !fresh && (logType == 2 || logType == 4) && removeGpxFooter();
			// The stream opens at the current size, after any truncation, so new output follows
			// the existing content.
			logStream = logFile.openOutputStream(logFile.fileSize());
			if (logType == 2 || logType == 4) {
				if (fresh) {
					writeLog("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<gpx version=\"1.1\" creator=\"TMJ-Mobile "
							+ version + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\r\n<trk><trkseg>\r\n");
				} else if (footerRemoved) {
					// After the footer is removed, a new track segment is started; if no footer
					// was found, no segment tag is written and points follow whatever the file
					// ends with.
					writeLog("</trkseg><trkseg>\r\n");
				}
			} else if (fresh && logType != 1) {
				// New CSV files (types 3 and 5) get a header row; NMEA files get none.
				writeLog("Latitude,Longitude,Altitude,Date,Time,Section\r\n");
			}
			log("Log opened: " + name);
			return true;
		} catch (Exception e) {
			logError(e.toString(), "OLOG");
			// On failure the log is left closed and false is returned; each later write calls
			// openLog and tries again.
			logStream = null;
			logFile = null;
			return false;
		}
	}

	private static void writeLog(String text) throws IOException {
		// Encoded with the platform's default charset.
		logStream.write(text.getBytes());
	}

	// Cuts the closing tags that closeLog wrote, so that points can follow the earlier ones
	private static boolean removeGpxFooter() throws IOException {
		byte[] footer = "</trkseg></trk></gpx>\r\n".getBytes();
		long size = logFile.fileSize();
		// A file shorter than the footer cannot end with it and is left unchanged.
		if (size < footer.length) return false;
		byte[] tail = new byte[footer.length];
		DataInputStream in = logFile.openDataInputStream();
		try {
			long left = size - footer.length;
			// skip may skip fewer bytes than asked, so it loops; a call that skips nothing ends
			// the search with false.
			while (left > 0) {
				long skipped = in.skip(left);
				if (skipped <= 0) return false;
				left -= skipped;
			}
			in.readFully(tail);
		} finally {
			in.close();
		}
		for (int n = 0; n < tail.length; n++) {
			// Any byte that differs leaves the file untouched.
			if (tail[n] != footer[n]) return false;
		}
		// Cuts exactly the footer bytes, so the next write follows the last track point.
		logFile.truncate(size - footer.length);
		return true;
	}

	protected static void logNmea(String sentence) {
		// Only the NMEA log type takes raw sentences; they are written exactly as passed in.
		if (logType != 1 || !openLog()) return;
		try {
			writeLog(sentence);
		} catch (Exception e) {
			logError(e.toString(), "LNMEA");
			// A write error closes the log, so the next sentence makes openLog reopen it.
			closeLog();
		}
	}

	// A recorded track point (section starts when statistics is set)
	protected static void record(GeoLocation point, boolean statistics) {
		// Only GPX (2) and CSV (3) logs record track points; the raw types 4 and 5 are fed by
		// markFixReceived instead.
		if ((logType == 2 || logType == 3) && openLog()) writePoint(point, statistics);
	}

	// Every GPS fix, for the raw log types
	protected static void markFixReceived() {
		// Set on every fix, which makes the next savePosition call write the position.
		lastLocationDirty = true;
		// Raw logs write each fix, skipping those with a zero time.
		if ((logType == 4 || logType == 5) && JourneyTracker.currentPoint.time != 0 && openLog()) {
			writePoint(JourneyTracker.currentPoint, false);
		}
	}

	private static void writePoint(GeoLocation point, boolean statistics) {
		try {
			// This date and time pair goes into the CSV branch only.
			String time = TrackFormat.formatDateTime(new Date(point.time), 5, false) + ","
					+ TrackFormat.formatDateTime(new Date(point.time), 6, false);
			if (logType == 2 || logType == 4) {
				// When statistics is set, a new segment starts before the point, which marks the
				// section break in GPX.
				writeLog((statistics ? "</trkseg><trkseg>\r\n" : "") + "<trkpt lat=\""
						+ TrackFormat.formatFixed(point.latitude, 6) + "\" lon=\""
						+ TrackFormat.formatFixed(point.longitude, 6) + "\"><ele>"
						+ TrackFormat.formatFixed(point.altitude, 1) + "</ele><time>"
						+ TrackFormat.formatDateTime(new Date(point.time), 8, false) + "</time></trkpt>\r\n");
			} else {
				// The last CSV column is 1 for a section start and 0 otherwise, matching the
				// Section header column.
				writeLog(TrackFormat.formatFixed(point.latitude, 6) + "," + TrackFormat.formatFixed(point.longitude, 6)
						+ "," + TrackFormat.formatFixed(point.altitude, 1) + "," + time + (statistics ? ",1" : ",0")
						+ "\r\n");
			}
		} catch (Exception e) {
			logError(e.toString(), "LPT");
			// A write failure closes the log; the next point reopens it through openLog.
			closeLog();
		}
	}

	//------------------------------------------------
	// Licence: no unlock exists in this program, so the basic mode always stays
	//------------------------------------------------

	// InputScreen "Enter Unlock Code": counts the attempt and refuses it
	protected static void register(Alerts alerts, boolean interactive) {
		// Every call counts one attempt and clears the code, whatever was typed.
		unlockAttempts++;
		unlockCodeTime = System.currentTimeMillis();
		unlockCode = "";
		unlocked = false;
		log("Unlock code refused");
		// Saved at once, so the attempt count and its time survive a restart.
		saveSettings(null);
		if (interactive) {
			Alerts.show("Unlock Code", "The unlock code was not accepted. TMJ-Mobile stays in the Basic version.",
					(byte) 8, 0);
		}
	}

	// Server authorisation ("U" reply): a token cannot be verified here, a cleared one removes any
	protected static void applyAuth(Alerts alerts, boolean interactive) {
		// unlocked is cleared on every reply; a null token also clears registrationLapsed, while a
		// present one is only logged.
		unlocked = false;
		if (authToken == null) {
			registrationLapsed = false;
		} else {
			log("Authorisation not verified");
		}
		uiDirty = true;
	}

	//------------------------------------------------
	// Maps and web helpers
	//------------------------------------------------

	// host[:port] that stands in for the coded server hosts (suite attribute TMJ-Server); null keeps them
	protected static String serverHost = null;

	// Points a coded server URL at serverHost, keeping its scheme and path
	protected static String serverUrlFor(String url) {
		// Returns the URL unchanged when no host is set or it has no scheme separator.
		if (serverHost == null || url == null || url.indexOf("://") < 0) return url;
		int start = url.indexOf("://") + 3;
		int end = url.indexOf('/', start);
		return url.substring(0, start) + serverHost + (end < 0 ? "" : url.substring(end));
	}

	// Applies the chosen map source: online style n, or the tile folder (-1)
	protected static void openMap() {
		if (onlineMapStyle == -1) {
			// The folder gets a trailing '/', so tile paths can be appended to it directly.
			if (tileRootPath != null && !tileRootPath.endsWith("/")) tileRootPath += "/";
			tileUrlTemplate = null;
		} else if (onlineMapStyle > 0 && onlineMapUrls != null && onlineMapStyle <= onlineMapUrls.length) {
			// Online tile URLs go through serverUrlFor as well, so serverHost redirects them too.
			tileUrlTemplate = serverUrlFor(onlineMapUrls[onlineMapStyle - 1]);
		} else {
			tileUrlTemplate = null;
		}
		mapsChanged = true;
	}

	// An opened map file or tile folder goes first in the recent maps (Select Map), listed once
	protected static void addRecentMap(String path) {
		// Stops at the path's current slot or at the last slot: with [A,B,C,D,E], adding C gives
		// [C,A,B,D,E], and adding a new F drops E to give [F,A,B,C,D].
		int i = 0;
		while (i < recentMapFiles.length - 1 && !path.equals(recentMapFiles[i])) i++;
		for (; i > 0; i--) recentMapFiles[i] = recentMapFiles[i - 1];
		recentMapFiles[0] = path;
		settingsChanged = true;
	}

	protected static void refreshMapDisplay() {
		mapsChanged = true;
		// Besides marking maps changed, the renderer's delay is reset.
		MapRenderer.resetDelay();
	}

	protected static void reportMapLoadFailure(String fileName) {
		logError("Map load failed: " + fileName, "LMF");
		Alerts.show("Map Not Loaded", "The map file could not be loaded:\n" + fileName, (byte) 8, 0);
	}

	// The server sent new map feature codes: tiles are redrawn with them
	protected static void applyCodes() {
		mapsChanged = true;
		settingsChanged = true;
	}

	// The route folders and files arrived
	protected static void refreshRoutes() {
		uiDirty = true;
	}

	// Password digest sent to the server: 32-bit FNV-1a over the UTF-8 bytes, 8 hex digits
	protected static String hashPassword(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = text.getBytes();
		}
		// Java int overflow wraps, so these steps run modulo 2^32 without any masking.
		int hash = 0x811C9DC5;
		for (int n = 0; n < bytes.length; n++) {
			hash ^= bytes[n] & 0xFF;
			hash *= 0x01000193;
		}
		// toHexString prints negative ints as their unsigned two's-complement hex, and the loop
		// below pads to eight digits; an empty text returns "811c9dc5".
		String hex = Integer.toHexString(hash);
		while (hex.length() < 8) hex = "0" + hex;
		return hex;
	}

	//------------------------------------------------
	// Times
	//------------------------------------------------

	// Server date "DDMMYY" and time "HHMMSS[.mmm]" (UTC) to epoch ms
	protected static long toTimestamp(String date, String time) {
		try {
			// A GMT calendar makes the fields below count as UTC whatever the device's time zone
			// is.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(0, 2)));
			c.set(Calendar.MONTH, Integer.parseInt(date.substring(2, 4)) - 1);
			int year = Integer.parseInt(date.substring(4, 6));
			// Two-digit years below 70 get 2000 added; 70 and above get 1900.
			c.set(Calendar.YEAR, year < 70 ? 2000 + year : 1900 + year);
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
			c.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
			c.set(Calendar.SECOND, Integer.parseInt(time.substring(4, 6)));
			c.set(Calendar.MILLISECOND, 0);
			long millis = c.getTime().getTime();
			if (time.length() > 7 && time.charAt(6) == '.') {
				// A fraction such as ".5" becomes "0.5", adding 500 ms; the length check also
				// skips a bare trailing dot.
				millis += (long) (Double.parseDouble("0" + time.substring(6)) * 1000);
			}
			return millis;
		} catch (Exception e) {
			logError("Bad time " + date + " " + time, "TTS");
			// Any parse failure is logged and gives the current time instead of throwing.
			return System.currentTimeMillis();
		}
	}

	// OziExplorer day number (days since 30 Dec 1899) of an epoch ms time
	protected static String formatTimestamp(long millis) {
		// 86400000 ms is one day, and 25569 is the day number of the epoch, so millis 0 gives
		// 25569.
		return TrackFormat.formatFixed(millis / 86400000.0 + 25569.0, 7);
	}

	protected static long toEpochMillis(double days) {
		// The inverse of formatTimestamp; adding 0.5 before floor rounds to the nearest
		// millisecond.
		return (long) Math.floor((days - 25569.0) * 86400000.0 + 0.5);
	}

	//------------------------------------------------
	// Gauges and colours
	//------------------------------------------------

	// Gauge name (a TrackFormat field label, a dial name or a number) to its field id
	protected static int instrumentCode(String name) {
		if (name == null) return 0;
		name = name.trim();
		// Dial names are checked first, case-insensitively, so "altimeter" gives 3 before field
		// labels are searched.
		final String[] dials = { "Speedometer", "Altimeter", "Vario", "Clock", "Sky" };
		final int[] dialCodes = { 6, 3, 28, 5, 115 };
		for (int n = 0; n < dials.length; n++) {
			if (dials[n].equalsIgnoreCase(name)) return dialCodes[n];
		}
		for (int field = 1; field <= 115; field++) {
			try {
				// A field number whose label lookup throws is skipped, and the search goes on to
				// the next.
				if (name.equalsIgnoreCase(TrackFormat.fieldLabel(field))) return field;
			} catch (Exception e) {
			}
		}
		try {
			// A bare number is taken as a field id as it stands.
			return Integer.parseInt(name);
		} catch (Exception e) {
			logError("Unknown gauge " + name, "IC");
			// An unknown name is logged and gives 0.
			return 0;
		}
	}

	protected static int colorOf(int index) {
		final int[] table = displayTheme != 0 ? NIGHT_COLOURS : DAY_COLOURS;
		// Any nonzero displayTheme picks the night palette; an index outside the table gives 0, as
		// does slot 15, which holds a texture index.
		return index >= 0 && index < table.length ? table[index] : 0;
	}

	// Half way between the colour and the background
	protected static int shadeColor(int color, int background) {
		return blend(color, background);
	}

	// Paler on a light theme, darker otherwise
	protected static int adjustColor(int color, boolean light) {
		// Blends halfway toward white or black, so 0xFF0000 on a dark theme becomes 0x7F0000.
		return blend(color, light ? 0xFFFFFF : 0x000000);
	}

	// Black or white, whichever reads on the colour
	protected static int contrastColor(int color) {
		// Integer luma weighting red 3, green 6, blue 1 in tenths: yellow 0xFFFF00 gives 229 and
		// black text, blue 0x0000FF gives 25 and white text.
		int luma = (((color >> 16) & 0xFF) * 3 + ((color >> 8) & 0xFF) * 6 + (color & 0xFF)) / 10;
		return luma > 128 ? 0x000000 : 0xFFFFFF;
	}

	private static int blend(int a, int b) {
		// Each channel is averaged separately with truncation, so 0xFF0000 and 0x000000 give
		// 0x7F0000.
		return ((((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2 << 16) | ((((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2 << 8)
				| (((a & 0xFF) + (b & 0xFF)) / 2);
	}
}
