/*
 * A full-screen MIDP canvas that is the app's whole main display: it paints one of nine screens
 * (information page, waypoint list, route, map, plan, navigation, gauges, 3D view, graphs), then
 * the touch buttons, a GPS status strip, the open menu stack and a queued message box on top. The
 * constructor creates the fonts, derives the layout from them, builds the renderers and starts a
 * timer thread; that thread refreshes the static clock every 250 ms (500 ms while paused, when it
 * does nothing else), runs the once-a-second work, applies commands posted by other threads and
 * repaints. Keys become virtual keys and pass, in order, through the keypad lock, a shown message,
 * the open menu, the shortcut keys and the current screen; pointer events follow the same layers.
 * Every menu selection ends in performAction, which acts on the item by its numeric code. Static
 * fields (layout sizes, clock, trig tables, message queue and the instance pointer) are shared
 * with other classes and threads.
 */
package ralvaria;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The main screen: a canvas showing one of the app's screens (information, waypoints, route, map,
 * plan, navigation, gauges, visualisation, graphs), the menus and the message boxes. Its timer
 * thread keeps the clock, the sky state and the GPS connection current and repaints.
 */
public final class Alerts extends Canvas implements Runnable {

  // Screens (currentScreen)
  protected static final int INFO = 0, WAYPOINTS = 1, ROUTE = 2, MAP = 3, PLAN = 4, NAV = 5,
      GAUGES = 6, VIS = 7, GRAPHS = 8;
  // Page cycle order; pageMode is the position in it (menu 33 links 1..9)
  private static final int[] PAGE_ORDER = { INFO, WAYPOINTS, ROUTE, PLAN, NAV, MAP, GAUGES, VIS, GRAPHS };
  // Screen menus (MenuList types)
  private static final short[] SCREEN_MENUS = { 40, 10, 11, 7, 8, 17, 89, 50, 29 };

  // Virtual keys beyond AppState.keyCodes' documented ones: soft keys and clear
  private static final int KEY_MENU = 17, KEY_BACK = 18, KEY_CLEAR = 19;
  // Message box type of a text page (info and help texts from the menus): no expiry
  private static final byte PAGE = 16;
  // Item code of gpsDeviceItem
  protected static final int GPS_DEVICE_CODE = 12;

  // Layout
  protected static int screenWidth = 240, screenHeight = 320;
  /**
   * Defaults only until initLayout recomputes them from the font heights; rowHeight is the menu
   * font's height plus padding above and below, so a 15 px font with padding 2 gives 19 px rows.
   */
  protected static int rowHeight = 16, lineHeight = 14, padding = 2, gap = 14, headerHeight = 14;
  // One text row of the graph's cursor information bar, which is two rows tall
  protected static int margin = 16;
  /**
   * initLayout sets menuWidth to the screen width less four paddings (two each side) and highWidth
   * to the full screen width.
   */
  protected static int menuWidth = 232, highWidth = 240;
  /**
   * initLayout picks 16 px cells, or 24 px on screens wider than 320 px; the large icons are twice
   * the cell size and lines are 2 or 3 px thick to match.
   */
  protected static int largeIconSize = 24, cellSize = 16, lineWidth = 2;
  /**
   * Sheets of 8 columns by 17 rows drawn by drawIconSheet; an icon index k sits at column k % 8
   * and row k / 8, which is how the waypoint list, the map and the menus cut icons out of them.
   */
  protected static Image largeIconSheet, iconSheet;
  /**
   * Sixteen 8 x 8 shaded squares, from light to dark, rebuilt by initLayout.
   */
  protected static Image[] tileImages;
  protected static int batteryLevel;

  // Clock: ms and whole seconds, kept current by the timer
  protected static long currentTime = System.currentTimeMillis();
  /**
   * Whole seconds of currentTime; the timer compares it with the last value to run everySecond
   * once each second (12,345 ms gives 12).
   */
  protected static int tickCount = (int) (currentTime / 1000L);
  /**
   * paint draws the GPS status strip at the bottom while tickCount is below this second.
   */
  protected static int statusUntil = 0;
  /**
   * Set only on the first construction, when it is still 0, so a later canvas keeps the first
   * start time.
   */
  protected static long installTime = 0;

  // Sine and cosine at 0.2 degree steps (index 5 * degrees)
  protected static float[] sinTable = new float[1801], cosTable = new float[1801];

  static {
    // Entry i holds the value at i / 5 degrees, so 450 is 90° and 1800 is 360°; callers wrap an
    // angle into 0..1799 with ((int) (deg * 5) % 1800 + 1800) % 1800, so -90° becomes index 1350
    // (270°).
    for (int i = 0; i <= 1800; i++) {
      sinTable[i] = (float) Math.sin(Math.toRadians(i / 5.0));
      cosTable[i] = (float) Math.cos(Math.toRadians(i / 5.0));
    }
  }

  protected static int maxDelay = 1;
  /**
   * Number of tiles still being fetched, copied from TileDownloader once a second.
   */
  protected static int loadingCount = 0;
  /**
   * The app starts on the map screen; pageMode's default 5 is MAP's place in PAGE_ORDER, so the
   * two agree from the start.
   */
  protected static int currentScreen = MAP;
  /**
   * Waypoint group shown on the waypoints screen: 1 to 8 are groups, 9 the search results.
   */
  protected static byte activeCategory = 1;
  protected static int displayMode = 0;
  protected static byte pendingCode = 0;
  protected static boolean noHeights = false;
  /**
   * The GPS menu entry whose label the timer switches between "Disconnect GPS" and "Search for GPS
   * Devices..." once a second.
   */
  protected static MenuItem gpsDeviceItem;
  protected static byte defaultSource = 0;

  // Message boxes waiting; each entry is {title, text, Byte type, Integer icon, Integer link}
  private static Vector alertQueue = new Vector();
  /**
   * Set by the constructor so the static show, queue and refreshMenu methods can reach the canvas;
   * while it is null, messages only wait in alertQueue.
   */
  private static Alerts instance = null;
  /**
   * The message box on top of everything, or null; a key press or tap dismisses it and shows the
   * next one queued.
   */
  private TextWrapper message = null;
  /**
   * Waypoint index given to showExtended: left and right select the waypoint before or after it
   * while the box is shown; -1 for every other box.
   */
  private int messageLink = -1;

  // Instance state
  protected MIDlet midlet;
  /**
   * Starts true: while set, the timer only keeps the clock and sleeps 500 ms, with no heading
   * update, once-a-second work, posted commands or repaint.
   */
  protected boolean timerPaused = true;
  /**
   * The timer loop runs while this is true; while it is false paint shows the midlet's status text
   * instead of a screen and handleKey ignores keys.
   */
  protected boolean timerRunning = false;
  protected Font font, smallFont, defaultFont, largeFont, boldSmallFont, boldFont, boldLargeFont, titleFont;

  /**
   * Holds each screen's own view centre and scale, the selected route and track points, the ruler
   * anchor and the highlighted map item.
   */
  protected MapView mapView = new MapView();
  protected TrackGraph graphView;
  protected Waypoint selectedWaypoint = null;
  protected Vector nearbyItems = new Vector();
  protected GeoLocation nearbyCentre = null;
  /**
   * Instrument codes of the fields on the current information page, filled by loadInfoPage.
   */
  protected int[] infoFields = new int[0];
  /**
   * Position of currentScreen in PAGE_ORDER, kept by setMode; stepScreen moves it, and action 373
   * tests it for 5 (the map).
   */
  protected int pageMode = 5;
  protected boolean sketching = false;
  /**
   * Byte [0] is the information page to show and byte [3] the gauge page; other bytes are not used
   * here.
   */
  protected byte[] bufferBytes = new byte[8];
  /**
   * pan sets this 500 ms ahead; the timer calls MapRenderer.clampDelay only once it has passed.
   */
  protected long pauseUntil = 0;
  /**
   * autoPan: while true the map-like screens follow the GPS position (or the selected route
   * point); pan and goTo clear it and the fire key sets it again.
   */
  protected boolean running = false, actionPending = false, alternateCycle = false, autoPan = true;
  protected int[] signalLevels = new int[2];
  /**
   * exitApp's thread waits, repainting, while this is true; the web worker is expected to clear
   * it.
   */
  protected boolean finishingUpload = false;

  // Read by MapRenderer
  protected int renderMode = MAP;
  /**
   * empty is set by paintVector when there are no vector tiles, track, waypoints, route or
   * sketches to draw.
   */
  protected boolean empty = true, dirty = false, labelsOn = true, simpleMarkers = false;
  /**
   * 1 px, or 2 px on screens wider than 320 px.
   */
  protected int markerOffset = 1;
  // Screen point of the GPS position on the map-like screen last painted (the direction arrow's base)
  private int positionX, positionY;
  // First point of the route the route screen was last centred on
  private Object routeShown;

  private MapRenderer mapRenderer;
  private InstrumentRenderer gauges;
  private Alignment visualisation;
  /**
   * Top of the open menu stack; each MenuList links to the one under it through getParentMenu;
   * null when no menu is open.
   */
  private MenuList menu = null;
  /**
   * Set by refreshMenu from any thread; the timer rebuilds the top menu once and clears it.
   */
  private boolean menuRefresh = false;
  /**
   * Count of beginWork calls not yet matched by endWork; paint shows "Please Wait..." instead of
   * the screen while it is above 0.
   */
  private int workCount = 0;
  /**
   * The running GPS reader, or null; everySecond drops it once its running flag has gone false.
   */
  private GpsBluetoothReader gpsReader = null;
  private String infoTitle = "";
  private int infoColumns = 1;
  /**
   * Selected row and first shown row of the waypoint list; paintWaypoints clamps both to the list.
   */
  private int listIndex = 0, listTop = 0;
  /**
   * Whether graphView's range has been computed since the last screen change or track edit; the
   * graphs screen computes it once, then clears nothing until reset.
   */
  private boolean graphReady = false;
  /**
   * Number of repeats of the held key, capped at 100 so it fits the byte handleKey takes; reset on
   * press and release.
   */
  private byte repeatCount = 0;
  /**
   * Last pointer position of a drag; dragX -1 means the press went to a message, menu or button
   * and later drags are ignored.
   */
  private int dragX = -1, dragY = -1;
  /**
   * Cleared by any movement during the drag; pointerReleased only picks map objects for a tap that
   * never moved.
   */
  private boolean tap = false;  // the pointer went down on a map-like screen and has not moved
  // Projection of the vector screen last painted (px per degree, rotation; 0 = none), for a tap
  private double viewScale = 0, viewScaleLon = 0;
  /**
   * Rotation of the vector view as its sine and cosine; 0 and 1 mean no rotation.
   */
  private float viewSin = 0f, viewCos = 1f;
  /**
   * Touch buttons, built on first paint and dropped by initLayout so they are rebuilt at the new
   * size.
   */
  private RoundButton[] buttons = null;
  /**
   * Set from other threads by postEvent; the timer reads and clears it.
   */
  private int pendingEvent = 0;
  /**
   * Menu types posted by postCommand from other threads, rebuilt by the timer; every access to the
   * vector's content goes through a lock on it.
   */
  private Vector pendingCommands = new Vector();
  // Menu actions that run on: keypad lock, slideshow, track/route play, ruler, key test, route edit
  private boolean keysLocked = false, unlockStar = false, testKey = false, rulerSet = false, playRoute = false;
  /**
   * Set when a route point goes to the waypoint form; the route is cleaned up once the canvas is
   * shown again after the form.
   */
  private boolean routeEdited = false;
  private float[] sketch = null;  // the polyline being drawn
  /**
   * slide is the last slideshow page shown (-1 before the first), slideNext the second for the
   * next page (0 = off), playIndex the next point to play (-1 = off), lastKeyTick the second of
   * the last key for the automatic keypad lock.
   */
  private int slide = -1, slideNext = 0, playIndex = -1, lastKeyTick = tickCount;

  public Alerts(MIDlet m) {
    midlet = m;
    // Set first, so messages queued during the rest of the construction can already be shown.
    instance = this;
    setFullScreenMode(true);
    currentTime = System.currentTimeMillis();
    tickCount = (int) (currentTime / 1000L);
    if (installTime == 0) {
      installTime = currentTime;
    }
    // The web worker is created on every start but enabled only when the startup setting is on and
    // both a device code and a password are stored.
    TMJ.engine = new WebWorker(this);
    if (AppState.webAtStartup && AppState.deviceCode.length() > 0 && AppState.password.length() > 0) {
      TMJ.engine.enable();
    }

    // The fonts must exist before initLayout, which reads their heights.
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    titleFont = boldSmallFont;
    // Menu font size setting: 0 small, 1 medium, anything else large.
    font = AppState.menuFontSize == 0 ? smallFont : AppState.menuFontSize == 1 ? defaultFont : largeFont;

    // mapRenderer is still null here, so initLayout skips updateImageSize; the renderers created
    // below read the finished layout.
    initLayout(getWidth(), getHeight());

    // All screens start centred on the last smoothed position, when there is one.
    if (JourneyTracker.smoothedPoint != null) {
      mapView.centreAll(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude);
    }
    mapRenderer = new MapRenderer(this);
    gauges = new InstrumentRenderer(this);
    graphView = new TrackGraph(this);
    visualisation = new Alignment(this);

    // The item is locked, and marked default (drawn with a separator above) only when the platform
    // reports a Bluetooth API version.
    gpsDeviceItem = new MenuItem(GPS_DEVICE_CODE, "Search for GPS Devices...");
    gpsDeviceItem.lock();
    if (System.getProperty("bluetooth.api.version") != null) {
      gpsDeviceItem.setDefault(true);
    }
    // The information page fields are read before setMode, which reads them again only when the
    // first screen is INFO.
    loadInfoPage();
    setMode((byte) currentScreen);

    // Set before the thread starts, because the loop in run ends as soon as it sees the flag
    // false.
    timerRunning = true;
    new Thread(this, "TMJA").start();

    // Auto-connect to the most recent GPS device
    if (AppState.autoConnect && AppState.recentDevices != null && AppState.recentDevices.length > 0
        && AppState.recentDevices[0] != null && AppState.recentDevices[0].length() > 0) {
      // Auto-connect uses the first entry of the recent device list, which must be present and
      // non-empty.
      startGps(AppState.recentDevices[0]);
    }
  }

  protected final MIDlet getMidlet() {
    return midlet;
  }

  /**
   * Sets the layout sizes, the icon sheets and the map viewport from the canvas size.
   */
  private void initLayout(int w, int h) {
    screenWidth = w;
    screenHeight = h;
    // Wide screens (over 320 px) get 4 px padding, narrower ones 2 px; rowHeight below depends on
    // it.
    padding = w > 320 ? 4 : 2;
    margin = largeFont.getHeight();
    lineHeight = smallFont.getHeight();
    headerHeight = boldSmallFont.getHeight();
    gap = boldSmallFont.getHeight();
    // The menu and list row height: the menu font's height plus padding top and bottom.
    rowHeight = font.getHeight() + 2 * padding;
    menuWidth = w - 4 * padding;
    highWidth = w;
    cellSize = w > 320 ? 24 : 16;
    largeIconSize = 2 * cellSize;
    lineWidth = w > 320 ? 3 : 2;
    markerOffset = w > 320 ? 2 : 1;
    // Both icon sheets are redrawn at the new cell size, so icon positions computed from cellSize
    // stay right.
    iconSheet = drawIconSheet(cellSize);
    largeIconSheet = drawIconSheet(largeIconSize);
    tileImages = new Image[16];
    for (int i = 0; i < tileImages.length; i++) {
      tileImages[i] = Image.createImage(8, 8);
      Graphics g = tileImages[i].getGraphics();
      // Each step darkens all three channels by 0x0C; after 15 steps 0xE8 falls to 0x34, still
      // above zero, so no channel borrows from the next.
      g.setColor(0xE8E8E8 - i * 0x0C0C0C);
      g.fillRect(0, 0, 8, 8);
      g.setColor(0xD0D0D0 - i * 0x0C0C0C);
      g.drawLine(0, 7, 7, 0);
    }
    // The map geometry is told the new canvas size.
    GeoMath.setViewport(w, h);
    // Dropped so paintButtons rebuilds the touch buttons at the new size.
    buttons = null;
    // Null during the constructor's own call, which runs before the renderer exists.
    if (mapRenderer != null) {
      mapRenderer.updateImageSize();
    }
  }

  /**
   * An icon sheet of 8 x 17 cells, each a simple drawn symbol (no art exists).
   */
  private static Image drawIconSheet(int size) {
    // One colour per icon row, cycling every eight rows.
    final int[] colours = { 0xCC0000, 0x0066CC, 0x009900, 0xCC6600, 0x9900CC, 0x008888, 0x886600, 0x444444 };
    // 136 cells: 8 columns by 17 rows, the range that callers check (index below 136).
    Image sheet = Image.createImage(8 * size, 17 * size);
    Graphics g = sheet.getGraphics();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 8 * size, 17 * size);
    for (int i = 0; i < 136; i++) {
      // d is the symbol size inside a cell with a margin: 13 px for 16 px cells and 20 px for 24
      // px cells.
      int x = (i % 8) * size, y = (i / 8) * size, d = size * 15 / 16 - 2;
      g.setColor(colours[(i / 8) % colours.length]);
      // Shapes cycle with the index: a disc, a rounded square, a triangle.
      if (i % 3 == 0) {
        g.fillArc(x + 1, y + 1, d, d, 0, 360);
      } else if (i % 3 == 1) {
        g.fillRoundRect(x + 1, y + 1, d, d, d / 3, d / 3);
      } else {
        g.fillTriangle(x + 1 + d / 2, y + 1, x + 1, y + 1 + d, x + 1 + d, y + 1 + d);
      }
      g.setColor(0xFFFFFF);
      // A white dot in the middle of each symbol.
      g.fillArc(x + 1 + d / 3, y + 1 + d / 3, d / 3 + 1, d / 3 + 1, 0, 360);
    }
    return sheet;
  }

  protected final void sizeChanged(int w, int h) {
    // Ignores zero sizes and calls that arrive before the constructor has created the fonts, such
    // as one caused by setFullScreenMode.
    if (smallFont != null && w > 0 && h > 0) {
      initLayout(w, h);
      repaint();
    }
  }

  /**
   * Reports the basic or unlocked state at start. It never unlocks.
   */
  protected final void checkLicense() {
    // Only reports the state in the log, with a five-second notice for the basic version.
    if (AppState.unlocked) {
      AppState.log("Full Version");
    } else {
      AppState.log("Basic Version");
      showNotice("TMJ-Mobile Basic Version", 5);
    }
  }

  /**
   * The exit path: TMJ saves everything and closes, painting its status here while it does.
   */
  protected final void exitApp() {
    // The GPS reader is stopped before the exit thread starts.
    stopGps();
    // On its own thread, so the canvas can paint the status while TMJ saves
    new Thread() {
      public void run() {
        // Waits only when the "Finish Upload before Exit" setting is on and the web worker exists
        // and is enabled; otherwise the midlet is destroyed at once.
        if (AppState.finishUploadBeforeExit && TMJ.engine != null && TMJ.engine.isEnabled()) {
          // "Finish Upload before Exit": the worker sends what is left at once and clears
          // finishingUpload when done, or when its backoff runs out
          finishingUpload = true;
          // The next transmission is scheduled now rather than at the next interval.
          TMJ.engine.scheduleNext();
          AppState.setStatus("Finishing Upload");
          // Polls every 250 ms, repainting so the status shows, until the flag is cleared
          // elsewhere; nothing here ends the wait on its own.
          while (finishingUpload) {
            repaint();
            try {
              Thread.sleep(250);
            } catch (InterruptedException e) {}
          }
        }
        ((TMJ) midlet).destroyApp(true);
      }
    }.start();
  }

  // ---------------------------------------------------------------------------------------------
  // Timer

  public final void run() {
    // Starts at 0 so the first tick always runs everySecond.
    int lastSecond = 0;
    long lastTime = currentTime;
    while (timerRunning) {
      try {
        // The clock is kept current even while paused, so tickCount never falls behind.
        currentTime = System.currentTimeMillis();
        tickCount = (int) (currentTime / 1000L);
        if (!timerPaused) {
          // Smoothed speed and bearing follow by the part of a one-second GPS update since the last tick
          JourneyTracker.adjustHeading((currentTime - lastTime) / 1000.0);
          // Runs everySecond once per change of whole second, even if a slow tick skipped more
          // than one second.
          if (tickCount != lastSecond) {
            lastSecond = tickCount;
            everySecond();
          }
          if (currentTime > pauseUntil) {
            // Delayed while pan's 500 ms window is open.
            MapRenderer.clampDelay();
          }
          handlePosted();
          repaint();
        }
        lastTime = currentTime;
        Thread.sleep(timerPaused ? 500L : 250L);
      } catch (Throwable t) {
        AppState.logError(t.toString(), "AT");
      }
    }
  }

  private void everySecond() {
    // The sun's daily path is built on the first call, so only once there is a position
    if (JourneyTracker.currentPoint.latitude != 0 || JourneyTracker.currentPoint.longitude != 0) {
      SkyCalculator.updateSkyState(currentTime);
    }
    loadingCount = TileDownloader.pendingCount();

    // GPS source chosen by GpsDeviceSelector, FileBrowser or InputScreen
    if (AppState.sourceSelected) {
      // The flag is cleared before connecting, so a source chosen once connects once.
      AppState.sourceSelected = false;
      startGps(BluetoothDiscovery.selectedSource);
    }
    // A reader that has stopped on its own is forgotten, so the GPS item offers a new search.
    if (gpsReader != null && !gpsReader.running) {
      gpsReader = null;
    }
    gpsDeviceItem.setLabel(gpsReader != null ? "Disconnect GPS" : "Search for GPS Devices...");
    everySecondForMenus();

    // Message boxes expire
    if (message != null && message.expiryTime > 0 && message.expiryTime < currentTime) {
      message = null;
    }
    // The next queued box is shown as soon as none is on screen.
    if (message == null && alertQueue.size() > 0) {
      nextMessage();
    }
  }

  /**
   * Once a second for the menu actions that run on: slideshow, play, route edited in a form,
   * backlight on, automatic keypad lock.
   */
  private void everySecondForMenus() {
    // slideNext 0 means the slideshow is off.
    if (slideNext > 0 && tickCount >= slideNext) {
      nextSlide();
    }
    if (playIndex >= 0) {
      playStep();
    }
    // Settings changed elsewhere (for example a new recent GPS device) are saved within a second.
    if (AppState.settingsChanged) {  // e.g. a new recent GPS device
      AppState.saveSettings(null);
    }
    // The cleanup waits until the canvas is shown again, that is, after the waypoint form has
    // returned.
    if (routeEdited && isShown()) {
      routeEdited = false;
      TrackData.cleanupRouteWaypoints();
    }
    // backlightMode keeps seconds in its thousands and flags in its low two bits; bit 2 turns the
    // periodic flash off. With 10000 the flash lasts 12,000 ms every 10 seconds, longer than the
    // period, so the light stays on; the period is at least 5 s.
    if (AppState.backlightOn && (AppState.backlightMode & 2) == 0
        && tickCount % Math.max(5, AppState.backlightMode / 1000) == 0) {
      Display.getDisplay(midlet).flashBacklight(AppState.backlightMode + 2000);
    }
    // Locks after keylockTimeout seconds with no key, but never while a menu is open or the canvas
    // is hidden.
    if (AppState.autoKeyLock && !keysLocked && menu == null && isShown() && tickCount - lastKeyTick > AppState.keylockTimeout) {
      keysLocked = true;
      showNotice("Keypad Locked: press * then #", 3);
    }
  }

  /**
   * A key stops the slideshow and play; while the keypad is locked only * then # (or a shortcut
   * key for "Unlock Keypad") unlock it. True when the key is used up.
   */
  private boolean lockedKey(int key, byte repeat) {
    // Every key, locked or not, resets the auto-lock time and stops the slideshow and play.
    lastKeyTick = tickCount;
    slideNext = 0;
    playIndex = -1;
    if (!keysLocked) {
      return false;
    }
    if (repeat == 0) {
      // Unlocks on # (11) right after * (10), or on a shortcut key (virtual keys 27 to 41) whose
      // action is 20, "Unlock Keypad"; any other key keeps the lock.
      keysLocked = !(key == 11 && unlockStar) && !(key >= 27 && key <= 41 && AppState.keyActions[key - 27] == 20);
      // Remembers whether this key was *, so a # that follows it unlocks.
      unlockStar = key == 10;
      // While locked, a notice already shown is left alone rather than queued again; unlocking
      // always replaces it.
      if (!keysLocked || message == null) {  // one notice at a time
        message = null;
        showNotice(keysLocked ? "Keypad Locked: press * then #" : "Keypad Unlocked", 2);
      }
    }
    repaint();
    // Every key while locked is used up here, including the unlocking key and repeats.
    return true;
  }

  /**
   * Starts the GPS reader for a "label#url" source, stopping the one running.
   */
  protected final void startGps(String source) {
    // Any reader already running is stopped first, so at most one exists; a null or empty source
    // only stops it.
    stopGps();
    if (source != null && source.length() > 0) {
      gpsReader = new GpsBluetoothReader(source);
    }
  }

  protected final void stopGps() {
    if (gpsReader != null) {
      gpsReader.requestStop();
      gpsReader = null;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Calls from other classes and threads

  /**
   * Rebuilds menu type menuType if it is open (the web thread calls this when lists arrive).
   */
  protected final void postCommand(short menuType) {
    // The command is only queued here; the timer thread rebuilds the menu, so menus are touched
    // from one thread.
    synchronized (pendingCommands) {
      pendingCommands.addElement(new Integer(menuType));
    }
  }

  /**
   * An event from another thread: 1 = search results are ready.
   */
  protected final void postEvent(byte code) {
    // A single slot: a second event posted before the timer reads the first replaces it.
    pendingEvent = code;
  }

  private void handlePosted() {
    // Only this method removes elements, so the first element is still there when the lock is
    // taken.
    while (pendingCommands.size() > 0) {
      int type;
      synchronized (pendingCommands) {
        type = ((Integer) pendingCommands.firstElement()).intValue();
        pendingCommands.removeElementAt(0);
      }
      // Every menu of that type in the open stack is rebuilt, not only the top one.
      for (MenuList m = menu; m != null; m = m.getParentMenu()) {
        if (m.getMenuType() == type) {
          m.buildItems();
        }
      }
    }
    // refreshMenu's flag: rebuilds the top menu once.
    if (menuRefresh && menu != null) {
      menuRefresh = false;
      menu.buildItems();
    }
    // Search results ready: the waypoints screen opens on group 9, the results.
    if (pendingEvent == 1) {
      pendingEvent = 0;
      activeCategory = 9;
      setMode((byte) WAYPOINTS);
    }
  }

  protected final void beginWork() {
    workCount++;
    repaint();
  }

  protected final void endWork() {
    // Never goes below 0, so an extra endWork cannot hide a later "Please Wait".
    workCount = Math.max(0, workCount - 1);
    repaint();
  }

  /**
   * Re-reads the track from its start (TrackData reset the track points' flags).
   */
  protected final void resetTrackIndex() {
    // The selection is cleared and the graph range recomputed on the next paint of the graphs
    // screen.
    mapView.selectedTrackPoint = -1;
    graphReady = false;
    MapRenderer.resetDelay();
  }

  protected final void refreshView() {
    MapRenderer.resetDelay();
    // The waypoint list returns to its first row.
    listIndex = 0;
    listTop = 0;
    repaint();
  }

  protected final void findNearestActiveWaypoint() {
    TrackData.findNearestActiveWaypoint();
    repaint();
  }

  /**
   * Centres the current map-like view (the map screen for others) on a position.
   */
  protected final void goTo(double lat, double lon) {
    // Cleared so the next paint does not move the view straight back to the GPS position.
    autoPan = false;
    if (currentScreen == PLAN) {
      mapView.planLatitude = lat;
      mapView.planLongitude = lon;
    } else if (currentScreen == NAV) {
      mapView.navLatitude = lat;
      mapView.navLongitude = lon;
    } else if (currentScreen == ROUTE) {
      mapView.routeLatitude = lat;
      mapView.routeLongitude = lon;
    } else {
      // Screens without their own centre (information, waypoints, gauges, 3D view, graphs) set the
      // map's centre and switch to the map screen.
      mapView.mapLatitude = lat;
      mapView.mapLongitude = lon;
      if (currentScreen != MAP) {
        setMode((byte) MAP);
      }
    }
    MapRenderer.resetDelay();
    repaint();
  }

  /**
   * Centre of a screen's view; screens without a map give the current position.
   */
  protected final GeoLocation getViewCentre(int screen) {
    double lat, lon;
    if (screen == MAP) {
      lat = mapView.mapLatitude;
      lon = mapView.mapLongitude;
    } else if (screen == PLAN) {
      lat = mapView.planLatitude;
      lon = mapView.planLongitude;
    } else if (screen == NAV) {
      lat = mapView.navLatitude;
      lon = mapView.navLongitude;
    } else if (screen == ROUTE) {
      lat = mapView.routeLatitude;
      lon = mapView.routeLongitude;
    } else if (screen == VIS) {
      lat = mapView.visLatitude;
      lon = mapView.visLongitude;
    } else {
      // A copy, so callers may change it without moving the smoothed position.
      return JourneyTracker.smoothedPoint.copy();
    }
    // The altitude comes from the vector map data at that point.
    return new GeoLocation(lat, lon, VectorTile.altitudeAt(lat, lon));
  }

  /**
   * Switches to a screen.
   */
  protected final void setMode(byte screen) {
    currentScreen = screen;
    // PAGE_ORDER holds all nine screens, so each screen sets pageMode.
    for (int i = 0; i < PAGE_ORDER.length; i++) {
      if (PAGE_ORDER[i] == screen) {
        pageMode = i;
      }
    }
    // A screen change resets the list position and the graph range.
    listIndex = 0;
    listTop = 0;
    graphReady = false;
    if (screen == WAYPOINTS) {
      TrackData.refreshVisibleWaypoints();
    } else if (screen == GAUGES) {
      // The gauge page comes from bufferBytes[3], set by the gauge menu or the slideshow.
      gauges.setPage(bufferBytes[3]);
    } else if (screen == INFO) {
      loadInfoPage();
    }
    MapRenderer.resetDelay();
    repaint();
  }

  private void stepScreen(int step) {
    // Wraps around: from position 8 (graphs) one step forward gives 0 (information), and from 0
    // one step back gives 8.
    pageMode = (pageMode + step + PAGE_ORDER.length) % PAGE_ORDER.length;
    setMode((byte) PAGE_ORDER[pageMode]);
  }

  /**
   * After an information page key: reads the fields of the page in bufferBytes[0].
   */
  protected final void finishKey() {
    loadInfoPage();
    repaint();
  }

  private void loadInfoPage() {
    // Cleared first, so a missing definition leaves an empty page titled "Information".
    infoFields = new int[0];
    infoTitle = "Information";
    String[] defs = AppState.infoPageDefs;
    if (defs == null || defs.length == 0) {
      return;
    }
    // An out-of-range page index falls back to the first page.
    if (bufferBytes[0] < 0 || bufferBytes[0] >= defs.length) {
      bufferBytes[0] = 0;
    }
    if (defs[bufferBytes[0]] == null) {
      return;
    }
    Tokenizer t = new Tokenizer(defs[bufferBytes[0]]);
    try {
      // The first token is the column count, clamped to 1..3: "5" gives 3, and anything unparsable
      // gives 1.
      infoColumns = Math.max(1, Math.min(3, Integer.parseInt(t.next().trim())));
    } catch (Exception e) {
      infoColumns = 1;
    }
    if (t.hasMore()) {
      // The second token is the title; every token after it is a field name turned into an
      // instrument code.
      infoTitle = t.next();
    }
    Vector v = new Vector();
    while (t.hasMore()) {
      v.addElement(new Integer(AppState.instrumentCode(t.next())));
    }
    infoFields = new int[v.size()];
    for (int i = 0; i < infoFields.length; i++) {
      infoFields[i] = ((Integer) v.elementAt(i)).intValue();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Messages

  /**
   * Shows a message box that expires. type: 1 info, 2 alert, 4 alarm, 8 error.
   */
  protected static void show(String title, String text, byte type, int icon) {
    // -1: no waypoint link.
    queue(title, text, type, icon, -1);
  }

  private static void queue(String title, String text, byte type, int icon, int link) {
    synchronized (alertQueue) {
      // Each entry holds title, text, type, icon and link, read back in that order by nextMessage.
      alertQueue.addElement(new Object[] { title, text, new Byte(type), new Integer(icon), new Integer(link) });
    }
    // Before the canvas exists, the message only waits in the queue.
    if (instance != null) {
      // Shown at once when no box is up; otherwise it waits for the current one to go.
      if (instance.message == null) {
        instance.nextMessage();
      }
      instance.repaint();
    }
  }

  /**
   * As show, with the waypoint's description added.
   */
  protected static void show(String title, String text, byte type, int icon, String description) {
    if (description != null && description.trim().length() > 0) {
      // Non-breaking spaces in the description become plain spaces.
      text = text + "\n\n" + description.replace('\u00a0', ' ').trim();
    }
    show(title, text, type, icon);
  }

  /**
   * As show; while it is shown the left and right keys select the previous or next waypoint.
   */
  protected static void showExtended(String title, String text, byte type, int icon, int section) {
    // The section is the waypoint index that left and right step from while the box is shown.
    queue(title, text + "\n\n< Previous  |  Next >", type, icon, section);
  }

  /**
   * A one-line notice shown for the given seconds.
   */
  protected static void showNotice(String text, int seconds) {
    // A notice is type 0 with minus its seconds in the icon slot; nextMessage turns
    // showNotice(text, 3) into a 3,000 ms box with no icon.
    queue(text, null, (byte) 0, -seconds, -1);
  }

  /**
   * Something the menus show changed (names from the server): rebuild the open menu, repaint.
   */
  protected static void refreshMenu() {
    if (instance != null) {
      // Only a flag is set; the timer rebuilds the menu.
      instance.menuRefresh = true;
      instance.repaint();
    }
  }

  private void nextMessage() {
    Object[] a;
    synchronized (alertQueue) {
      if (alertQueue.size() == 0) {
        return;
      }
      a = (Object[]) alertQueue.firstElement();
      alertQueue.removeElementAt(0);
    }
    byte type = ((Byte) a[2]).byteValue();
    int icon = ((Integer) a[3]).intValue();
    // Box lifetime in ms: a page never expires (0), a notice lasts its seconds, an alarm (4) 30 s,
    // an error (8) 20 s, info (1) 15 s and any other type 10 s.
    int life = type == PAGE ? 0 : type == 0 ? -icon * 1000 : type == 4 ? 30000 : type == 8 ? 20000 : type == 1 ? 15000 : 10000;
    TextWrapper box = new TextWrapper((String) a[0], (String) a[1], screenWidth, screenHeight, false,
        smallFont, boldSmallFont, boldFont, life);
    // Notices carry their seconds in the icon slot, so only other types with a positive icon get
    // one.
    if (type != 0 && icon > 0) {
      box.setIcon(icon);
    }
    messageLink = ((Integer) a[4]).intValue();
    message = box;
    try {
      Display display = Display.getDisplay(midlet);
      // Alarms sound and vibrate for 800 ms, errors play the error sound, alerts (type 2) the info
      // sound; info boxes are silent.
      if (type == 4) {
        AlertType.ALARM.playSound(display);
        display.vibrate(800);
      } else if (type == 8) {
        AlertType.ERROR.playSound(display);
      } else if (type == 2) {
        AlertType.INFO.playSound(display);
      }
    } catch (Exception e) {
      // no sound
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Painting

  protected final void paint(Graphics g) {
    // The clip is reset because a previous paint may have left a smaller one.
    g.setClip(0, 0, screenWidth, screenHeight);
    // When the timer has stopped, only the midlet's status text is shown.
    if (!timerRunning && midlet != null) {
      paintStatus(g, ((TMJ) midlet).statusText);
      return;
    }
    // Background work hides the screen entirely behind "Please Wait...".
    if (workCount > 0) {
      paintStatus(g, "Please Wait...");
      return;
    }
    // A failing screen is logged with the screen number in its code; the buttons, menu and message
    // below are still drawn.
    try {
      paintScreen(g);
    } catch (Throwable t) {
      AppState.logError(t.toString(), "AP" + currentScreen);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // The buttons are hidden while a menu is open, since the menu uses the pointer.
    if (hasPointerEvents() && menu == null) {
      paintButtons(g);
    }
    // The GPS status strip shows while statusUntil has not passed, or while a reader exists but is
    // not yet connected.
    if (tickCount < statusUntil || (!GpsBluetoothReader.connected && gpsReader != null)) {
      g.setFont(smallFont);
      g.setColor(0xFFFFFF);
      g.fillRect(0, screenHeight - lineHeight, smallFont.stringWidth(GpsBluetoothReader.gpsStatus) + 4, lineHeight);
      g.setColor(0x000000);
      g.drawString(GpsBluetoothReader.gpsStatus, 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (menu != null) {
      try {
        paintMenu(g);
      } catch (Throwable t) {
        AppState.logError(t.toString(), "APM");
      }
    }
    // The message box is drawn last, over the menu.
    if (message != null) {
      g.setClip(0, 0, screenWidth, screenHeight);
      message.paint(g, 0x000000, 0xFFFFE0);
    }
  }

  private void paintStatus(Graphics g, String text) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0x000000);
    // Falls back to the default font when the bold font has not been created yet.
    g.setFont(boldFont != null ? boldFont : Font.getDefaultFont());
    g.drawString(text == null ? "" : text, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
  }

  private void paintScreen(Graphics g) {
    GeoLocation here = JourneyTracker.smoothedPoint;
    switch (currentScreen) {
      case INFO:
        paintInfo(g);
        break;
      case WAYPOINTS:
        paintWaypoints(g);
        break;
      case ROUTE:
        // A new route is recognised by its first point being a different object than the one last
        // centred on.
        if (mapView.selectedRoutePoint < 0 && TrackData.routePoints.size() > 0
            && TrackData.routePoints.elementAt(0) != routeShown) {
          // A new route is shown once from its first point (the view may still be at 0°N 0°E)
          routeShown = TrackData.routePoints.elementAt(0);
          GeoLocation p = ((GeoPoint) routeShown).coords;
          mapView.routeLatitude = p.latitude;
          mapView.routeLongitude = p.longitude;
        }
        // While following, the view keeps the selected route point in the centre.
        if (autoPan && mapView.selectedRoutePoint >= 0 && mapView.selectedRoutePoint < TrackData.routePoints.size()) {
          GeoLocation p = ((GeoPoint) TrackData.routePoints.elementAt(mapView.selectedRoutePoint)).coords;
          mapView.routeLatitude = p.latitude;
          mapView.routeLongitude = p.longitude;
        }
        paintVector(g, ROUTE, mapView.routeLatitude, mapView.routeLongitude, mapView.routeScale, 0);
        break;
      case MAP:
        // The map and plan follow the GPS only with a valid fix and autoPan on.
        if (autoPan && GpsBluetoothReader.fixValid) {
          mapView.mapLatitude = here.latitude;
          mapView.mapLongitude = here.longitude;
        }
        paintMap(g);
        break;
      case PLAN:
        if (autoPan && GpsBluetoothReader.fixValid) {
          mapView.planLatitude = here.latitude;
          mapView.planLongitude = here.longitude;
        }
        paintVector(g, PLAN, mapView.planLatitude, mapView.planLongitude, mapView.planScale, 0);
        break;
      case NAV:
        // The navigation screen follows every valid fix whether or not autoPan is on, and turns
        // the view by the heading.
        if (GpsBluetoothReader.fixValid) {
          mapView.navLatitude = here.latitude;
          mapView.navLongitude = here.longitude;
        }
        paintVector(g, NAV, mapView.navLatitude, mapView.navLongitude, mapView.navScale,
            (float) TrackData.heading);
        break;
      case GAUGES:
        gauges.paint(g);
        break;
      case VIS:
        visualisation.paint(g);
        // The 3D view's centre is copied back after painting so getViewCentre(VIS) returns it.
        mapView.visLatitude = visualisation.centerLat;
        mapView.visLongitude = visualisation.centerLon;
        break;
      case GRAPHS:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // A graph needs at least two track points and one section.
        if (TrackData.trackPoints.size() > 1 && TrackData.trackSections.size() > 0) {
          // The graph range is computed once after each reset of graphReady, not on every paint.
          if (!graphReady) {
            graphView.updateRange(true, -1);
            graphReady = true;
          }
          graphView.paint(g);
        } else {
          paintTitle(g, "Graphs");
          paintCentred(g, "No Track Recorded");
        }
        break;
    }
  }

  private void paintTitle(Graphics g, String title) {
    g.setColor(0x003366);
    g.fillRect(0, 0, screenWidth, headerHeight + 2 * padding);
    g.setColor(0xFFFFFF);
    g.setFont(boldSmallFont);
    g.drawString(title, screenWidth / 2, padding, Graphics.TOP | Graphics.HCENTER);
  }

  private void paintCentred(Graphics g, String text) {
    g.setColor(0x000000);
    g.setFont(defaultFont);
    g.drawString(text, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
  }

  /**
   * Information page: the label and value of each field of the page.
   */
  private void paintInfo(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    paintTitle(g, infoTitle);
    // The fields start under the title bar.
    int top = headerHeight + 2 * padding;
    if (infoFields.length == 0) {
      paintCentred(g, "No Fields");
      return;
    }
    // Rows round up: 7 fields in 3 columns need 3 rows.
    int rows = (infoFields.length + infoColumns - 1) / infoColumns;
    // On touch screens a row's height is kept free at the bottom for the buttons.
    int bottom = hasPointerEvents() ? rowHeight + 3 * padding : 0; // above the touch buttons
    // Cells share the screen equally but are never shorter than a menu row; 240 px in 3 columns
    // gives 80 px wide cells.
    int w = screenWidth / infoColumns, h = Math.max(rowHeight, (screenHeight - top - bottom) / rows);
    for (int i = 0; i < infoFields.length; i++) {
      int x = (i % infoColumns) * w, y = top + (i / infoColumns) * h;
      // Alternate cells are shaded like a chessboard.
      g.setColor((i / infoColumns + i % infoColumns) % 2 == 0 ? 0xF0F0F0 : 0xFFFFFF);
      g.fillRect(x, y, w, h);
      g.setColor(0x000000);
      g.setFont(boldSmallFont);
      // Each cell is clipped so a long label or value cannot spill into its neighbour.
      g.setClip(x, y, w, h);
      g.drawString(TrackFormat.fieldLabel(infoFields[i]), x + padding, y + padding, Graphics.TOP | Graphics.LEFT);
      // The value uses the large font when the cell is taller than two large-font lines; it is
      // split at its first space into value and unit and set in the cell's bottom right corner.
      drawTwoFontText(g, TrackFormat.formatField(infoFields[i]), h > 2 * largeFont.getHeight() ? largeFont : defaultFont,
          smallFont, " ", x + w - padding, y + h - padding, w - 2 * padding, Graphics.RIGHT, Graphics.BOTTOM);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Waypoints screen: the shown waypoints with their distance from the current position.
   */
  private void paintWaypoints(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    Vector list = TrackData.visibleWaypoints;
    // The title names the group: "Search Results" for group 9, the stored group name when one
    // exists, otherwise "Waypoints".
    String group = activeCategory == 9 ? "Search Results"
        : (AppState.groupNames != null && activeCategory > 0 && activeCategory < AppState.groupNames.length
            && AppState.groupNames[activeCategory] != null) ? AppState.groupNames[activeCategory] : "Waypoints";
    paintTitle(g, group + " [" + list.size() + "]");
    int top = headerHeight + 2 * padding;
    // At least one row, even on a very short screen.
    int rows = Math.max(1, (screenHeight - top) / rowHeight);
    if (list.size() == 0) {
      paintCentred(g, "No Waypoints");
      return;
    }
    // The selection is clamped into the list, which may have shrunk since the last paint.
    listIndex = Math.max(0, Math.min(listIndex, list.size() - 1));
    // The first shown row keeps the selection visible: with 10 rows, selection 14 and top 0, top
    // becomes max(min(0, 14), 14 - 10 + 1) = 5, so rows 5 to 14 show and the selection is last.
    listTop = Math.max(Math.min(listTop, listIndex), listIndex - rows + 1);
    g.setFont(font);
    for (int i = listTop; i < list.size() && i < listTop + rows; i++) {
      Waypoint w = (Waypoint) list.elementAt(i);
      int y = top + (i - listTop) * rowHeight;
      if (i == listIndex) {
        g.setColor(0x99CCFF);
        g.fillRect(0, y, screenWidth, rowHeight);
      }
      // Only kinds within the icon sheet's 136 cells get an icon.
      if (w.kind >= 0 && w.kind < 136) {
        Painter.drawImageRegion(g, iconSheet, (w.kind % 8) * cellSize, (w.kind / 8) * cellSize, cellSize * 15 / 16,
            cellSize * 15 / 16, padding, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
      }
      g.setColor(0x000000);
      g.drawString(w.name, cellSize + 2 * padding, y + padding, Graphics.TOP | Graphics.LEFT);
      // Distance from the smoothed position to the waypoint.
      String d = TrackFormat.formatDistance(GeoLocation.groundDistance(JourneyTracker.smoothedPoint, w.position));
      g.setColor(0xFFFFFF);
      // A white box behind the distance hides any part of a long name running under it.
      g.fillRect(screenWidth - font.stringWidth(d) - 2 * padding, y + 1, font.stringWidth(d) + 2 * padding, rowHeight - 2);
      g.setColor(i == listIndex ? 0x000000 : 0x444444);
      g.drawString(d, screenWidth - padding, y + padding, Graphics.TOP | Graphics.RIGHT);
    }
  }

  /**
   * The same mapping as screenFlags, for any screen rather than the current one; the screens with
   * no entry use the map's flags.
   */
  private boolean[] flagsFor(int screen) {
    switch (screen) {
      case PLAN: return AppState.planFlags;
      case NAV: return AppState.altFeatureFlags;
      case ROUTE: return AppState.routeFlags;
      case VIS: return AppState.modeFlags;
      case GRAPHS: return AppState.flags;
      default: return AppState.mapFlags;
    }
  }

  /**
   * The vector map with the track, route and waypoints (MapRenderer), rotated by heading degrees.
   */
  private void paintVector(Graphics g, int screen, double lat, double lon, double scale, float heading) {
    boolean[] flags = flagsFor(screen);
    renderMode = screen;
    // Degrees of longitude shrink with the cosine of the latitude: 10,000 px per degree at 60°
    // gives 5,000 px per degree of longitude.
    double scaleLon = scale * Math.cos(Math.toRadians(lat));
    // Tiles are loaded only with vector maps enabled and either the screen's flag 22 on or the map
    // screen.
    if (AppState.vectorMapsEnabled && (flags[22] || screen == MAP)) {
      VectorTile.loadTilesAround(lat, lon, screenWidth, screenHeight, scaleLon);
    }
    empty = !VectorTile.anyLoaded() && TrackData.trackPoints.size() == 0 && TrackData.shownWaypoints.size() == 0
        && TrackData.routePoints.size() == 0 && TrackData.sketches.size() == 0;
    // The heading becomes a table index; -90° gives 1350, that is 270°.
    int a = ((int) (heading * 5) % 1800 + 1800) % 1800;
    g.setColor(0xF2F2F2);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // With no heading the exact values 0 and 1 are used instead of the table's.
    mapRenderer.drawRotatedImage(g, lat, lon, scaleLon, scale, 0, 0, heading, heading == 0 ? 0f : sinTable[a],
        heading == 0 ? 1f : cosTable[a], 1.0);
    if (flags[26]) {
      paintRoute(g, lat, lon, scale, scaleLon, heading == 0 ? 0f : sinTable[a], heading == 0 ? 1f : cosTable[a]);
    }
    mapView.centerLat = lat;
    mapView.centerLon = lon;
    // The GPS position relative to the centre, in pixels north and east.
    float north = (float) ((JourneyTracker.smoothedPoint.latitude - lat) * scale);
    float east = (float) ((JourneyTracker.smoothedPoint.longitude - lon) * scaleLon);
    float sin = heading == 0 ? 0f : sinTable[a], cos = heading == 0 ? 1f : cosTable[a];
    // The offset is turned by the heading; y is subtracted because screen y grows downwards. With
    // no rotation and the position 0.001° north at 10,000 px per degree, positionY is 10 px above
    // the centre.
    positionX = screenWidth / 2 + (int) (cos * east - sin * north);
    positionY = screenHeight / 2 - (int) (sin * east + cos * north);
    paintHighlight(g, flags, lat, lon, scale, scaleLon, sin, cos);
    // The direction arrow is turned by the heading only on the navigation screen, whose view is
    // turned.
    paintOverlay(g, flags, screen == NAV ? heading : 0f);
  }

  /**
   * Item Highlighting (display flag 24): the map object nearest the cross-hair is the highlighted
   * map item (with the other parts of a street), drawn in the highlight colour with its name under
   * the cross-hair; while a menu is open it stays the item the menu was opened for. The view's
   * projection is kept for a tap (pickAt).
   */
  private void paintHighlight(Graphics g, boolean[] flags, double lat, double lon, double scale, double scaleLon,
      float sin, float cos) {
    // The projection is stored even when highlighting is off, so a tap can still be turned back
    // into a position.
    viewScale = scale;
    viewScaleLon = scaleLon;
    viewSin = sin;
    viewCos = cos;
    PointSelection h = mapView.highlight;
    if (!flags[24]) {
      return;
    } else if (menu == null) {
      // The search reaches one cell from the centre: 16 px at 10,000 px per degree is 0.0016°.
      PointSelection near = VectorTile.findNearestItem(lat, lon, cellSize / scale, cellSize / scaleLon, false, false, true);
      if (near == null) {
        h.clear();
      } else {
        h.copyFrom(near);
      }
    }
    if (h.isEmpty()) {
      return;
    }
    g.setColor(HIGHLIGHT_COLOUR);
    // Pass -1 draws the main segment; for a feature the passes that follow draw its other
    // segments, up to the first null.
    for (int k = -1; k < (h.isFeature() && h.segments != null ? h.segments.length : 0); k++) {
      MapFeature f = k < 0 ? h.segment : h.segments[k];
      if (k >= 0 && f == null) {
        break;
      }
      // A road's strip is drawn along its middle, a line along its points, anything else as a ring
      int step = f != null && (f.type == 3 || f.type == 5) ? 4 : 2, px = 0, py = 0;
      float[] c = f != null && (step == 4 || f.type == 1 || f.type == 2 || f.type == 8) ? f.coords()
          : new float[] { (float) (f == null ? h.getLatitude() : f.centerX), (float) (f == null ? h.getLongitude() : f.centerY) };
      for (int i = 0; i + step <= c.length; i += step) {
        float north = (float) (((step == 4 ? (c[i] + c[i + 2]) / 2 : c[i]) - lat) * scale);
        float east = (float) (((step == 4 ? (c[i + 1] + c[i + 3]) / 2 : c[i + 1]) - lon) * scaleLon);
        int x = screenWidth / 2 + (int) (cos * east - sin * north), y = screenHeight / 2 - (int) (sin * east + cos * north);
        // A single point is drawn as a ring one and a half cells across.
        if (c.length == 2) {
          g.drawArc(x - cellSize * 3 / 4, y - cellSize * 3 / 4, cellSize * 3 / 2, cellSize * 3 / 2, 0, 360);
        } else if (i > 0) {
          // Points after the first are joined to the previous one.
          Painter.drawThickLine(g, px, py, x, y);
        }
        px = x;
        py = y;
      }
    }
    String s = h.getLabel();
    // The label box sits 10 px below the centre, under the cross-hair.
    int w = smallFont.stringWidth(s) + 2 * padding, top = screenHeight / 2 + 10;
    g.setFont(smallFont);
    g.setColor(0xFFFFFF);
    g.fillRect(screenWidth / 2 - w / 2, top, w, lineHeight);
    g.setColor(0x000000);
    g.drawString(s, screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * A tap on a vector screen: the objects near the tapped point (MapView.pointLat/pointLon),
   * waypoints included. One is highlighted and its menu opened (392: 70 waypoint, 71 map item);
   * several are listed in "Objects Nearby" (107).
   */
  private void pickAt(int x, int y) {
    // dx is measured rightwards and dy upwards from the screen centre.
    int dx = x - screenWidth / 2, dy = screenHeight / 2 - y;
    // The rotation of paintVector undone: north = cos * dy - sin * dx and east = cos * dx + sin *
    // dy, then divided by the pixels per degree.
    mapView.pointLat = mapView.centerLat + (viewCos * dy - viewSin * dx) / viewScale;
    mapView.pointLon = mapView.centerLon + (viewCos * dx + viewSin * dy) / viewScaleLon;
    // The search reaches one cell around the tapped point, as the highlight search does.
    PointSelection[] found = VectorTile.findItemsNear(mapView.pointLat, mapView.pointLon, cellSize / viewScale,
        cellSize / viewScaleLon, true, false, false, true);
    if (found == null || found.length == 0) {
      return;
    }
    // The objects found are kept for the "Objects Nearby" menu and for action 392, whose link
    // value indexes them.
    nearbyItems = new Vector(found.length);
    for (int i = 0; i < found.length; i++) {
      nearbyItems.addElement(found[i]);
    }
    // The tapped point is kept as the centre of the nearby list.
    nearbyCentre = new GeoLocation(mapView.pointLat, mapView.pointLon, 0);
    if (found.length == 1) {
      // One object goes straight to action 392, which highlights it and opens its menu.
      performAction(null, new MenuItem(392, ""));  // link value 0: the one found
    } else {
      openMenu((short) 107, null);
    }
  }

  /**
   * The route line over a vector screen (MapRenderer draws none), projected and rotated as
   * MapRenderer projects its points.
   */
  private void paintRoute(Graphics g, double lat, double lon, double scale, double scaleLon, float sin, float cos) {
    g.setColor(0x0000CC);
    int px = 0, py = 0;
    for (int i = 0; i < TrackData.routePoints.size(); i++) {
      GeoLocation p = ((GeoPoint) TrackData.routePoints.elementAt(i)).coords;
      float north = (float) ((p.latitude - lat) * scale), east = (float) ((p.longitude - lon) * scaleLon);
      // Projected exactly as paintVector projects the GPS position, so the line matches the other
      // drawn items.
      int x = screenWidth / 2 + (int) (cos * east - sin * north), y = screenHeight / 2 - (int) (sin * east + cos * north);
      if (i > 0) {
        g.drawLine(px, py, x, y);
      }
      px = x;
      py = y;
    }
  }

  /**
   * Map screen: online/folder raster tiles, else the offline map file, else the vector map.
   */
  private void paintMap(Graphics g) {
    double lat = mapView.mapLatitude, lon = mapView.mapLongitude;
    // Set before any branch, since the vector fallback reads it in MapRenderer.
    renderMode = MAP;
    // 0 turns off tap picking on raster maps; paintVector sets it again when the vector map is
    // shown.
    viewScale = 0;  // set again when the vector map is shown
    g.setColor(0xE0E0E0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Any non-zero style draws tiles: an online style, or -1, which openMapPath sets for a tile
    // folder.
    if (AppState.onlineMapStyle != 0) {
      MapTile.setCenter(lat, lon);
      MapTile.drawTiles(this, g, screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
      double pxLat = MapTile.getPixelScale(), pxLon = MapTile.getDegreeScale();
      paintTrackLines(g, lat, lon, pxLat, pxLon);
    } else if (VectorMap.hasMaps()) {
      paintMapFile(g, lat + MapTransform.offsetY, lon + MapTransform.offsetX);
    } else {
      // The vector map draws its own overlay, so this branch returns before paintOverlay.
      paintVector(g, MAP, lat, lon, mapView.planScale, 0);
      return;
    }
    mapView.centerLat = lat;
    mapView.centerLon = lon;
    paintOverlay(g, AppState.mapFlags, 0f);
  }

  /**
   * The offline map file's images around the position.
   */
  private void paintMapFile(Graphics g, double lat, double lon) {
    // The map that contains the view centre.
    MapItem map = VectorMap.getMapAt(VectorMap.findMapIndex(lon, lon, lat, lat, 0));
    // No map there, or one with empty bounds, leaves only the "Outside Map" text.
    if (map == null || map.maxX <= map.minX || map.maxY <= map.minY) {
      paintCentred(g, "Outside Map");
      return;
    }
    // Pixels per degree from the map's tiles over its extent: 4 tiles of 256 px over 0.5° give
    // 2,048 px per degree.
    double pxLon = (double) map.tilesX * map.tileWidth / (map.maxX - map.minX);
    double pxLat = (double) map.tilesY * map.tileHeight / (map.maxY - map.minY);
    // The edges of the screen area in degrees around the centre.
    double left = lon - screenWidth / 2 / pxLon, right = lon + screenWidth / 2 / pxLon;
    double top = lat - screenHeight / 2 / pxLat, bottom = lat + screenHeight / 2 / pxLat;
    // Indices of the map images in view; -1 entries are skipped.
    int[] index = VectorMap.getMapIndices(left, right, top, bottom);
    for (int i = 0; i < index.length; i++) {
      if (index[i] >= 0) {
        // Images not yet in the cache are skipped this frame.
        Image img = VectorMap.getCachedImage(index[i]);
        if (img != null) {
          int x = screenWidth / 2 + (int) ((VectorMap.getMapLeft(index[i]) - lon) * pxLon);
          int y = screenHeight / 2 + (int) ((lat - VectorMap.getMapTop(index[i])) * pxLat);
          g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // The offset is taken back out, so the track and position are drawn at their true coordinates
    // over images drawn with the calibration.
    paintTrackLines(g, lat - MapTransform.offsetY, lon - MapTransform.offsetX, pxLat, pxLon);
  }

  /**
   * The track and route as lines over a raster map (linear scale around the centre).
   */
  private void paintTrackLines(Graphics g, double lat, double lon, double pxLat, double pxLon) {
    // A flat projection around the screen centre, without rotation.
    int cx = screenWidth / 2, cy = screenHeight / 2;
    // Map flag 2 draws the track in thick red lines.
    if (AppState.mapFlags[2]) {
      g.setColor(0xCC0000);
      int px = 0, py = 0;
      for (int i = 0; i < TrackData.trackPoints.size(); i++) {
        GeoLocation p = (GeoLocation) TrackData.trackPoints.elementAt(i);
        int x = cx + (int) ((p.longitude - lon) * pxLon), y = cy - (int) ((p.latitude - lat) * pxLat);
        if (i > 0) {
          Painter.drawThickLine(g, px, py, x, y);
        }
        px = x;
        py = y;
      }
    }
    // Map flag 26 draws the route in thin blue lines.
    if (AppState.mapFlags[26]) {
      g.setColor(0x0000CC);
      int px = 0, py = 0;
      for (int i = 0; i < TrackData.routePoints.size(); i++) {
        GeoLocation p = ((GeoPoint) TrackData.routePoints.elementAt(i)).coords;
        int x = cx + (int) ((p.longitude - lon) * pxLon), y = cy - (int) ((p.latitude - lat) * pxLat);
        if (i > 0) {
          g.drawLine(px, py, x, y);
        }
        px = x;
        py = y;
      }
    }
    // The shown waypoints (markers and names), as MapRenderer draws them over the vector map
    g.setFont(smallFont);
    // Waypoints are drawn only when their names (flag 0) or icons (flag 1) are on.
    for (int i = 0; i < TrackData.shownWaypoints.size() && (AppState.mapFlags[0] || AppState.mapFlags[1]); i++) {
      Waypoint w = (Waypoint) TrackData.shownWaypoints.elementAt(i);
      int wx = cx + (int) ((w.position.longitude - lon) * pxLon), wy = cy - (int) ((w.position.latitude - lat) * pxLat);
      // Only kinds 0 to 127 whose type is set visible are drawn.
      if (w.kind < 0 || w.kind >= 128 || !AppState.visibleTypes[w.kind]) {
        continue;
      }
      if (AppState.mapFlags[1]) {
        Painter.drawImageRegion(g, iconSheet, (w.kind % 8) * cellSize, (w.kind / 8) * cellSize, cellSize * 15 / 16,
            cellSize * 15 / 16, wx, wy, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (AppState.mapFlags[0]) {
        g.setColor(0x000000);
        g.drawString(w.name, wx + cellSize / 2 + padding, wy, Graphics.BASELINE | Graphics.LEFT);
      }
    }
    // A dot marks the GPS position; its point is kept as the base of the direction arrow.
    GeoLocation here = JourneyTracker.smoothedPoint;
    int x = cx + (int) ((here.longitude - lon) * pxLon), y = cy - (int) ((here.latitude - lat) * pxLat);
    g.setColor(0x0000FF);
    g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
    positionX = x;
    positionY = y;
  }

  /**
   * Crosshair, direction arrow, scale and location text over a map-like screen.
   */
  private void paintOverlay(Graphics g, boolean[] flags, float rotation) {
    int cx = screenWidth / 2, cy = screenHeight / 2;
    // The cross-hair shows when its flag is on, or whenever the view has been moved off the
    // position.
    if (flags[6] || !autoPan) {
      g.setColor(0x000000);
      g.drawLine(cx - 8, cy, cx + 8, cy);
      g.drawLine(cx, cy - 8, cx, cy + 8);
    }
    if (flags[12] && GpsBluetoothReader.fixValid) {
      g.setColor(0x0000CC);
      // The arrow's angle is the heading less the view's rotation, so on the navigation screen it
      // points straight up.
      int a = ((int) ((TrackData.heading - rotation) * 5) % 1800 + 1800) % 1800;
      // The arrow's tip lies two cells from the position in the direction of travel.
      Painter.drawArrowHead(g, positionX + (int) (2 * cellSize * sinTable[a]), positionY - (int) (2 * cellSize * cosTable[a]),
          positionX, positionY, false);
    }
    if (flags[3]) {
      g.setFont(smallFont);
      // The top left box shows the view centre's coordinates, not the GPS position.
      String s = TrackFormat.formatLatLon(mapView.centerLat, mapView.centerLon);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, smallFont.stringWidth(s) + 2 * padding, lineHeight);
      g.setColor(0x000000);
      g.drawString(s, padding, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Text whose part after the first sep is drawn in the small font, placed by the anchors within
   * width w (the value in big, the unit in small).
   */
  protected final void drawTwoFontText(Graphics g, String text, Font big, Font small, String sep, int x, int y, int w,
      int hAnchor, int vAnchor) {
    if (text == null) {
      return;
    }
    // The second part keeps the separator, so "12 km" splits into "12" and " km".
    int i = text.indexOf(sep);
    String a = i < 0 ? text : text.substring(0, i);
    String b = i < 0 ? "" : text.substring(i);
    // When both parts do not fit the width, all of the text drops to the small font.
    if (big.stringWidth(a) + small.stringWidth(b) > w && big != small) {
      big = small;
    }
    int width = big.stringWidth(a) + small.stringWidth(b);
    // The left edge follows the horizontal anchor; any other anchor counts as left.
    int left = hAnchor == Graphics.RIGHT ? x - width : hAnchor == Graphics.HCENTER ? x - width / 2 : x;
    int base;
    // The baseline follows the vertical anchor; any anchor not handled counts as top.
    if (vAnchor == Graphics.BOTTOM) {
      base = y - big.getHeight() + big.getBaselinePosition();
    } else if (vAnchor == Graphics.VCENTER) {
      base = y - big.getHeight() / 2 + big.getBaselinePosition();
    } else if (vAnchor == Graphics.BASELINE) {
      base = y;
    } else {
      base = y + big.getBaselinePosition();
    }
    g.setFont(big);
    g.drawString(a, left, base, Graphics.BASELINE | Graphics.LEFT);
    g.setFont(small);
    g.drawString(b, left + big.stringWidth(a), base, Graphics.BASELINE | Graphics.LEFT);
  }

  /**
   * A label drawn on two lines, split at the first sep, in the box x, y, w, h placed by the
   * anchors; on one line when it fits.
   */
  protected final void drawSplitLabel(Graphics g, String text, Font f, String sep, int x, int y, int w, int h,
      int hAnchor, int vAnchor) {
    if (text == null) {
      return;
    }
    int i = text.indexOf(sep);
    g.setFont(f);
    // Text without the separator, or narrow enough, goes on one line; the "\n" separator keeps the
    // whole of it in the one font.
    if (i < 0 || f.stringWidth(text) <= w) {
      // For top and bottom anchors the line is moved by half the spare height, to sit in the
      // middle of the box.
      drawTwoFontText(g, text, f, f, "\n", x, vAnchor == Graphics.TOP ? y + (h - f.getHeight()) / 2 : vAnchor == Graphics.BOTTOM
          ? y - (h - f.getHeight()) / 2 : y, w, hAnchor, vAnchor == Graphics.BASELINE ? Graphics.BASELINE : vAnchor);
      return;
    }
    // Top of the box from the vertical anchor.
    int top = vAnchor == Graphics.BOTTOM ? y - h : vAnchor == Graphics.VCENTER ? y - h / 2 : y;
    int anchor = Graphics.TOP | (hAnchor == Graphics.RIGHT ? Graphics.RIGHT : hAnchor == Graphics.HCENTER ? Graphics.HCENTER : Graphics.LEFT);
    g.drawString(text.substring(0, i), x, top, anchor);
    // The second line starts half the box height below the first and leaves out the separator.
    g.drawString(text.substring(i + sep.length()), x, top + h / 2, anchor);
  }

  /**
   * Touch buttons: menu, previous and next screen, and zoom on the map-like screens.
   */
  private void paintButtons(Graphics g) {
    if (buttons == null) {
      // The buttons are a menu row plus padding high and sit just above the bottom edge, with +
      // and - at the top right.
      int h = rowHeight + 2 * padding, y = screenHeight - padding;
      buttons = new RoundButton[] {
          new RoundButton("Menu", 0, smallFont, padding, y, screenWidth / 4, h, Graphics.LEFT | Graphics.BOTTOM),
          new RoundButton("<", 1, smallFont, screenWidth / 2 - padding, y, screenWidth / 6, h, Graphics.RIGHT | Graphics.BOTTOM),
          new RoundButton(">", 2, smallFont, screenWidth / 2 + padding, y, screenWidth / 6, h, Graphics.LEFT | Graphics.BOTTOM),
          new RoundButton("+", 3, smallFont, screenWidth - padding, padding, screenWidth / 6, h, Graphics.RIGHT | Graphics.TOP),
          new RoundButton("-", 4, smallFont, screenWidth - padding, 2 * padding + h, screenWidth / 6, h, Graphics.RIGHT | Graphics.TOP) };
    }
    // Zoom buttons only on the map, plan, navigation and route screens; elsewhere only menu and
    // screen stepping.
    int n = isMapScreen() ? buttons.length : 3;
    for (int i = 0; i < n; i++) {
      // Outlines only over the gauges, 3D view and graphs, so the values under them show
      buttons[i].paint(g, false, currentScreen >= GAUGES);
    }
  }

  private boolean isMapScreen() {
    return currentScreen == MAP || currentScreen == PLAN || currentScreen == NAV || currentScreen == ROUTE;
  }

  // ---------------------------------------------------------------------------------------------
  // Menus

  private int menuRows() {
    // At least one row, after the title and the padding.
    return Math.max(1, (screenHeight - headerHeight - 4 * padding) / rowHeight);
  }

  /**
   * Opens menu type over the current one (a sub-menu when a menu is open).
   */
  protected final void openMenu(short type, MenuItem parentItem) {
    MenuList m = new MenuList(type, parentItem, this);
    // A menu opened over another becomes its sub-menu, so back returns to it.
    if (menu != null) {
      m.setParentMenu(menu);
    }
    menu = m;
    // Step 0 lands on the first enabled item from the current selection.
    moveSelection(0);
    m.updateScroll(-1, menuRows(), true);
    repaint();
  }

  private void menuBack() {
    MenuList parent = menu.getParentMenu();
    // The sub-menu's items are released before it is dropped.
    menu.clearItems();
    menu = parent;
    if (menu != null) {
      // The parent is rebuilt so it shows values changed in the sub-menu.
      menu.buildItems();  // shows values changed in the sub-menu
      menu.setSelectedIndex((short) Math.max(0, menu.getSafeSelectedIndex()));
      menu.clampScroll(menuRows());
    }
    repaint();
  }

  protected final void closeMenu() {
    // Pops the whole stack, releasing each menu's items.
    while (menu != null) {
      MenuList parent = menu.getParentMenu();
      menu.clearItems();
      menu = parent;
    }
    repaint();
  }

  /**
   * Moves the selection by step, over the disabled rows.
   */
  private void moveSelection(int step) {
    int n = menu.size();
    // An empty menu keeps its selection.
    if (n == 0) {
      return;
    }
    int i = Math.max(0, menu.getSafeSelectedIndex());
    for (int k = 0; k < n; k++) {
      // With step 0 the current item is tried first; otherwise the first move is made before
      // testing.
      if (step != 0 || k > 0) {
        // Wraps: from the last of 5 items one step forward gives item 0.
        i = (i + (step < 0 ? -1 : 1) + n) % n;
      }
      // Stops at the first enabled item; if none is enabled the loop ends after trying each once.
      if (menu.itemAt(i).isEnabled()) {
        break;
      }
    }
    menu.setSelectedIndex((short) i);
    menu.clampScroll(menuRows());
  }

  private void paintMenu(Graphics g) {
    MenuList m = menu;
    int rows = menuRows();
    int x = (screenWidth - menuWidth) / 2;
    int titleH = m.isNoTitle() ? 0 : headerHeight + 2 * padding;
    // Tall enough for the items shown (at least one row) but never taller than the screen.
    int h = Math.min(screenHeight - 2 * padding, titleH + Math.min(rows, Math.max(1, m.size())) * rowHeight + 2 * padding);
    int y = padding;
    g.setColor(0x000000);
    g.drawRect(x - 1, y - 1, menuWidth + 1, h + 1);
    g.setColor(0xFFFFFF);
    g.fillRect(x, y, menuWidth, h);
    if (titleH > 0) {
      g.setColor(0x003366);
      g.fillRect(x, y, menuWidth, titleH);
      g.setColor(0xFFFFFF);
      g.setFont(boldSmallFont);
      String title = m.getTitleText();
      // While the user types to search, the typed text with a cursor replaces the title.
      if (m.getTypedText().length() > 0) {
        title = m.getTypedText() + "_";
      } else if (!m.isIdle()) {
        title = title + " ...";
      }
      g.drawString(title, x + menuWidth / 2, y + padding, Graphics.TOP | Graphics.HCENTER);
    }
    int top = y + titleH + padding;
    int offset = m.getScrollOffset();
    int selected = m.getSafeSelectedIndex();
    g.setFont(font);
    for (int i = offset; i < m.size() && i < offset + rows; i++) {
      MenuItem item = m.itemAt(i);
      int ry = top + (i - offset) * rowHeight;
      // Disabled padding rows under a text page stay blank, so the text shows through.
      if (item.getCode() == 346 && !item.isEnabled()) {
        continue;  // padding row under a text page
      }
      if (i == selected) {
        g.setColor(0x99CCFF);
        g.fillRect(x, ry, menuWidth, rowHeight);
      }
      // A default item gets a separator line above it, except in the first shown row.
      if (item.isDefault() && i > offset) {
        g.setColor(0xAAAAAA);
        g.drawLine(x + padding, ry, x + menuWidth - padding, ry);
      }
      int tx = x + padding;
      // Items with an icon index inside the sheet get that icon and the text moves right.
      if (item.hasOffset() && item.getOffset() < 136) {
        Painter.drawImageRegion(g, iconSheet, (item.getOffset() % 8) * cellSize, (item.getOffset() / 8) * cellSize,
            cellSize * 15 / 16, cellSize * 15 / 16, tx, ry + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        tx += cellSize + padding;
      }
      if (item.isTagged() || item.hasCheckbox()) {
        int b = font.getHeight() - 4;
        g.setColor(0x000000);
        // A checkbox item is drawn as a round button, filled when checked; a tagged item as a
        // square with a tick.
        if (item.hasCheckbox()) {
          g.drawArc(tx, ry + (rowHeight - b) / 2, b, b, 0, 360);
          if (item.isChecked()) {
            g.fillArc(tx + 2, ry + (rowHeight - b) / 2 + 2, b - 3, b - 3, 0, 360);
          }
        } else {
          g.drawRect(tx, ry + (rowHeight - b) / 2, b, b);
          if (item.isChecked()) {
            g.drawLine(tx + 2, ry + rowHeight / 2, tx + b / 2, ry + (rowHeight + b) / 2 - 2);
            g.drawLine(tx + b / 2, ry + (rowHeight + b) / 2 - 2, tx + b - 1, ry + (rowHeight - b) / 2 + 1);
          }
        }
        tx += b + 2 * padding;
      }
      g.setColor(item.isEnabled() ? 0x000000 : 0x999999);
      // A range item shows its title and current value.
      String label = item.isRangeMode() ? item.getTitle() + ": " + item.formatValue() : item.toString();
      // Full-version items are marked with a star while the app is not unlocked.
      if (item.isStarred() && !AppState.unlocked) {
        label = label + " *";
      }
      // ">" marks a sub-menu and "<>" an item changed with left and right.
      if (item.hasWeight() || item.isListMode() || item.isRangeMode()) {
        g.drawString(item.hasWeight() ? ">" : "<>", x + menuWidth - padding, ry + padding, Graphics.TOP | Graphics.RIGHT);
      }
      // The text is clipped short of the marker column.
      int right = x + menuWidth - 3 * padding - font.stringWidth("<>");
      g.setClip(tx, ry, right - tx, rowHeight);
      // The selected row, when too long, shows its end: the value of a list, range or setting item
      boolean cut = i == selected && font.stringWidth(label) > right - tx;
      g.drawString(label, cut ? right : tx, ry + padding, Graphics.TOP | (cut ? Graphics.RIGHT : Graphics.LEFT));
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    if (m.hasTextLines()) {
      String[] lines = m.getTextLines();
      // Text lines scroll with the rows: they start offset rows above the top, step by lineHeight,
      // and only whole lines inside the box are drawn.
      int ty = top - offset * rowHeight;
      for (int i = 0; i < lines.length; i++, ty += lineHeight) {
        if (ty >= top && ty + lineHeight <= y + h) {
          // Lines starting with ">" are headings, drawn bold without the mark.
          boolean heading = lines[i].startsWith(">");
          g.setFont(heading ? boldFont : font);
          g.setColor(0x000000);
          g.drawString(heading ? lines[i].substring(1).trim() : lines[i], x + 2 * padding, ty, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if (m.size() > rows) {
      // Bar height is the share of items in view, at least 4 px: 10 rows of 40 items in a 200 px
      // area give 50 px; offset 15 of 30 puts it 75 px down.
      int barH = Math.max(4, (h - titleH) * rows / m.size());
      int barY = y + titleH + (h - titleH - barH) * offset / Math.max(1, m.size() - rows);
      g.setColor(0x666666);
      g.fillRect(x + menuWidth - 3, barY, 3, barH);
    }
  }

  /**
   * Keys while a menu is shown.
   */
  private void menuKey(int key, byte repeat) {
    MenuList m = menu;
    // Back and clear work even while the menu is loading.
    if (key == KEY_BACK || key == KEY_CLEAR) {
      menuBack();
      return;
    }
    // Other keys wait until the menu has loaded.
    if (!m.isIdle() || m.size() == 0) {
      return;
    }
    MenuItem item = m.getSafeSelectedIndex() >= 0 ? m.selectedItem() : null;
    // Held keys step list and range values faster: 20 per repeat.
    int speed = repeat * 20;
    if (key == 12) {
      moveSelection(-1);
    } else if (key == 13) {
      moveSelection(1);
    } else if (key == 14) {
      if (item != null && item.isEnabled() && item.isListMode()) {
        item.stepBackward(speed);
        menuAction(m, item);
      } else if (item != null && item.isEnabled() && item.isRangeMode()) {
        item.decreaseValue(speed);
        menuAction(m, item);
      } else {
        menuBack();
      }
    } else if (key == 15) {
      if (item != null && item.isEnabled() && item.isListMode()) {
        item.stepForward(speed);
        menuAction(m, item);
      } else if (item != null && item.isEnabled() && item.isRangeMode()) {
        item.increaseValue(speed);
        menuAction(m, item);
      } else if (item != null && repeat == 0) {
        selectItem(m, item);
      }
    } else if (key == 16 || key == KEY_MENU) {
      if (item != null && repeat == 0) {
        selectItem(m, item);
      }
    } else if ((key >= 1 && key <= 9) || key == 11) {
      m.handleKeyPress(key, currentTime);
      m.clampScroll(menuRows());
    } else if (key == 0 || key == 10) {
      m.clearTypedText();
    }
  }

  /**
   * Select on an item: open its sub-menu, tick its checkbox or step its list, then act on it.
   * Items for the full version are refused (unchanged) while the app is not unlocked.
   */
  private void selectItem(MenuList m, MenuItem item) {
    // Disabled items do nothing.
    if (!item.isEnabled()) {
      return;
    }
    if (item.isStarred() && !AppState.unlocked) {
      show("Full Version", "This feature is available in the full version of TMJ-Mobile.", (byte) 1, 0);
      return;
    }
    // An item with a sub-menu type opens that menu instead of acting.
    if (item.hasWeight()) {
      openMenu(item.getWeight(), item);
      return;
    }
    if (item.hasCheckbox()) {
      // A checkbox item marks itself among the items of its group by value, as a radio group.
      m.markByType(item.getValue());
    } else if (item.isTagged()) {
      item.setChecked(!item.isChecked());
    } else if (item.isListMode()) {
      item.stepForward(0);
    } else if (item.isRangeMode()) {
      item.increaseValue(0);
    }
    // The item has its new state before performAction reads it.
    menuAction(m, item);
  }

  /**
   * After select or a step: acts on the item, saves a changed setting, then closes the menus or
   * rebuilds the menu so it shows the new values.
   */
  private void menuAction(MenuList m, MenuItem item) {
    // performAction may close, replace or open menus, so what is on top is checked afterwards.
    performAction(m, item);
    // Items that carry a value are saved to the settings after each change.
    if (item.isListMode() || item.isRangeMode() || item.isTagged() || item.hasCheckbox()) {
      AppState.saveSettings(null);
    }
    // Only when the menu acted on is still on top: it is closed, or rebuilt at the same index and
    // moved to an enabled item.
    if (menu == m) {
      if (item.closesMenu()) {
        closeMenu();
      } else {
        int i = m.getSafeSelectedIndex();
        m.buildItems();
        m.setSelectedIndex((short) Math.max(0, i));
        moveSelection(0);
      }
    }
    repaint();
  }

  // ---------------------------------------------------------------------------------------------
  // Item actions: what each menu item code does

  /**
   * Acts on a selected (or changed) menu item by its code: writes a list, range or checkbox value
   * back to the setting the menu built it from, or does what the item names. The item has already
   * been ticked or stepped; sub-menus are opened by selectItem. m is null for a shortcut key.
   */
  private void performAction(MenuList m, MenuItem item) {
    int code = item.getCode();
    // The link value carries the group, index, screen or location source, as each case reads it.
    int v = item.getValue();                  // link value: group, index, screen, location source
    boolean on = item.isChecked();            // checkbox or radio state
    // n is the option index of a list item, or the number of a range item.
    int n = item.isListMode() ? item.getCurrentIndex() : item.getNumericValue();  // option index or range value
    // The flags of the screen now shown, which the display menus edit.
    boolean[] f = screenFlags();              // display flags of the current screen
    // Checked again here because shortcut keys call this method directly, without selectItem.
    if (item.isStarred() && !AppState.unlocked) {
      show("Full Version", "This feature is available in the full version of TMJ-Mobile.", (byte) 1, 0);
      return;
    }
    switch (code) {
      case 0: case 346: break;                // "Not now", blank rows
      case 1:  // Exit
        // With confirmation on, the menus close and a confirmation (kind 6) decides.
        if (AppState.confirmExit) {
          closeMenu();
          new ConfirmAlert(midlet, this, 6, AlertType.CONFIRMATION).show();
        } else {
          exitApp();
        }
        break;

      // --- Display flags of the current screen (menus 7/8/17/50, 14, 16, 26-29, 51, 84) ---
      case 23: f[0] = on; break;
      // Each display checkbox writes one flag of the current screen; in this class flag 0 draws
      // waypoint names, 1 icons, 2 the track, 3 coordinates, 6 the cross-hair, 12 the direction
      // arrow, 17 following, 22 the vector map, 24 highlighting and 26 the route.
      case 24: f[1] = on; break;
      case 26: f[2] = on; break;
      case 28: f[3] = on; break;
      case 30: f[4] = on; break;
      case 31: f[5] = on; break;
      case 39: f[6] = on; break;
      case 40: f[8] = on; break;
      case 35: f[9] = on; break;
      case 36: f[10] = on; break;
      case 37: f[11] = on; break;
      case 33: f[12] = on; break;
      case 38: f[13] = on; break;
      case 29: f[14] = on; break;
      case 25: f[15] = on; break;
      case 27: f[16] = on; break;
      case 78: case 120: f[18] = on; break;
      case 83: f[19] = on; break;
      case 175: f[21] = on; break;
      case 190: f[23] = on; break;
      // The old highlighted item is cleared, since paintHighlight stops updating it while the flag
      // is off.
      case 225: f[24] = on; mapView.highlight.clear(); break;
      case 226: f[25] = on; break;
      case 293: f[26] = on; break;
      // Centred sets flag 5 only, Tethered flags 5 and 20, Floating neither.
      case 91:  // AutoPan: Centred, Tethered, Floating
        f[5] = n < 2;
        f[20] = n == 1;
        break;
      // As a list, Off clears flag 22, On sets it, On+Alt adds flag 27 and Terrain flags 27 and
      // 28.
      case 156:  // Show Vector Map: checkbox, or Off/On/On+Alt/Terrain
        f[22] = item.isListMode() ? n > 0 : on;
        if (item.isListMode()) {
          f[27] = n >= 2;
          f[28] = n == 3;
        }
        break;
      case 227: AppState.syncPlanMap = on; break;
      case 294: AppState.splitVertically = on; break;
      case 58: AppState.perspectiveOptions[2] = on; break;
      case 57: AppState.perspectiveOptions[1] = on; break;

      // --- Map, plan, navigation and visualisation menus ---
      case 221: measure(); break;
      case 188: fitTrack(); break;
      // Play starts at the first point; everySecondForMenus steps it on the route screen through
      // the route, elsewhere through the track.
      case 191:  // Play Track / Play Route
        playRoute = currentScreen == ROUTE;
        playIndex = 0;
        break;
      case 265:  // Navigate to... (web routing)
        TMJ.engine.requestAutoRoute(null, locationFor(v), false, false);
        break;
      // Needs both a selected and an active waypoint.
      case 271:  // Navigate from the selected waypoint to the active one
        TMJ.engine.requestAutoRoute(selectedWaypoint.position, TrackData.activeWaypoint.position, false, false);
        break;
      // The chosen position replaces the current point, and the smoothed point copies it, before
      // any GPS data arrives.
      case 352:  // Set as Current Location (no GPS data yet)
        GeoLocation.copyTo(locationFor(v), JourneyTracker.currentPoint);
        GeoLocation.copyTo(JourneyTracker.currentPoint, JourneyTracker.smoothedPoint);
        AppState.lastLocationDirty = true;
        break;
      // From the gauges menu (89) the page also gets the sun, moon and planet report for the
      // point.
      case 247:  // View Coordinates (with the sun/moon/planets report on the gauges menu)
        GeoLocation p = locationFor(v);
        showPage("Coordinates", describeLocation(p) + (m != null && m.getMenuType() == 89
            ? "\n\n" + SkyCalculator.buildDetailText(p.latitude, p.longitude, currentTime) : ""));
        break;
      // Each of these codes opens a web page for the location or the highlighted item, built by
      // siteUrl.
      case 250: case 245: case 254: case 255: case 256: case 263: case 280: case 236: case 366:
        TrackGraph.openBrowser(this, siteUrl(code, locationFor(v)));
        break;

      // --- Go to location, route destination, map indexes (lookupMode 0 go to, 1 route to, 2 web) ---
      case 186: lookup(JourneyTracker.smoothedPoint); autoPan = MenuList.lookupMode == 0; break;
      case 362:
        // Value -999999 is the active waypoint, a negative value -1 - i is search result i (so -1
        // is result 0), and any other value a waypoint index.
        lookup((v == -999999 ? TrackData.activeWaypoint : v < 0
            ? (Waypoint) TrackData.searchResults.elementAt(-1 - v) : (Waypoint) TrackData.waypoints.elementAt(v)).position);
        break;
      case 396: lookup(((GeoPoint) TrackData.routePoints.lastElement()).coords); break;
      // A nearby map feature from the list: in web mode (2) its map page opens, otherwise lookup
      // goes to or routes to its centre.
      case 159: {
        MapFeature mf = (MapFeature) nearbyItems.elementAt(v);
        if (MenuList.lookupMode == 2) {
          TrackGraph.openBrowser(this, osmUrl(mf, mf.getOsmId()));
        } else {
          lookup(new GeoLocation(mf.centerX, mf.centerY, mf.altitude));
        }
        break;
      }
      // The coordinates form: kind 7 when routing, otherwise 6.
      case 364: closeMenu(); new InputForm(this, MenuList.lookupMode == 1 ? 7 : 6).show(midlet); break;
      case 285:
        closeMenu();
        // With the vector map shown, the search mode is -1.
        new InputScreen(midlet, this, InputScreen.WAYPOINT_SEARCH, AppState.vectorMapsEnabled && f[22] ? -1 : 0).show();
        break;
      case 342:  // Sort by: the list is sorted again as it is rebuilt; the waypoints too for menu 96
        AppState.sortMode = (byte) n;
        if (m != null && m.getMenuType() == 96) {
          // From menu 96 the waypoints are sorted again in the background by the chosen order.
          new BackgroundTask(this, (byte) 12, n == 0 ? 2 : 3);
          TrackData.refreshVisibleWaypoints();
        }
        break;
      case 392: {  // Nearby object: highlight it and show its menu
        // v indexes the objects found by the last tap.
        PointSelection obj = (PointSelection) nearbyItems.elementAt(v);
        mapView.highlight.copyFrom(obj);
        if (obj.isWaypoint()) {
          selectedWaypoint = obj.waypoint;
        }
        // A waypoint also becomes the selected waypoint; its menu is 70, a map item's 71.
        openMenu((short) (obj.isWaypoint() ? 70 : 71), item);
        break;
      }

      // --- Map sources, layers, calibration, vector map options and style ---
      case 391: case 124: case 272: case 286: case 262: case 192: case 230: case 305: case 358:
      // Every one of these codes opens the file browser in the mode browserMode gives it.
      case 67: case 82: case 69: case 211: case 140: case 141: case 71: case 72: case 73: case 139: case 269:
        closeMenu();
        new FileBrowser(midlet, this, browserMode(code), (String) null).refresh();
        break;
      case 90:  // Open TMJ Map File: the map screen shows a map file while no online style is set
        // Style 0 makes the map screen show a map file.
        AppState.onlineMapStyle = 0;
        AppState.openMap();
        closeMenu();
        new FileBrowser(midlet, this, 5, (String) null).refresh();
        break;
      case 89:  // Recent map file or tile folder
        openMapPath(AppState.recentMapFiles[v]);
        break;
      case 319: AppState.cacheEnabled = on; break;
      case 325: AppState.alternateMapLoading = on; break;
      // From menu 82 the raster tile status is shown; otherwise the vector tiles are described.
      case 161:
        showPage("Map Status", m != null && m.getMenuType() == 82 ? MapTile.getDebugInfo()
            : VectorTile.describeTiles(AppState.debugInfo));
        break;
      case 149:  // Reload current tiles / map
        // From menu 82 the raster tiles' expiry is updated; otherwise the map reloads in the
        // background.
        if (m != null && m.getMenuType() == 82) {
          MapTile.updateExpiry();
        } else {
          new BackgroundTask(this, (byte) 10);
        }
        break;
      case 393: AppState.ageIndex = n; break;
      case 278: AppState.oddZoomStep = on; break;
      case 274:  // Online map style
        AppState.onlineMapStyle = v;
        // Tiles of the old style are purged before the map is opened again.
        MapTile.purgeTiles();
        AppState.openMap();
        break;
      case 128:  // Map zoom level (online) or layer of the map file
        // The same code sets the online zoom for a checkbox item, otherwise it selects a layer of
        // the map file.
        if (item.hasCheckbox()) {
          MapTile.setZoom(v);
        } else {
          VectorMap.selectMap(v);
        }
        break;
      // The difference between the view centre and the position is added to the offset: with the
      // view 0.001° north of the position, offsetY grows by 0.001, so the image content that was
      // in the centre is drawn at the position after goTo.
      case 101:  // Re-align the raster map: the view centre shows the current position
        MapTransform.offsetY += mapView.mapLatitude - JourneyTracker.smoothedPoint.latitude;
        MapTransform.offsetX += mapView.mapLongitude - JourneyTracker.smoothedPoint.longitude;
        goTo(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude);
        break;
      // Removes the calibration.
      case 102: MapTransform.offsetX = 0.0F; MapTransform.offsetY = 0.0F; break;
      // 30 when on, 0 when off.
      case 372: AppState.autoReloadOldTiles = on ? 30 : 0; break;
      case 151: AppState.vectorStyle[5] = on; break;
      case 152: AppState.vectorStyle[1] = on; break;
      case 153: AppState.vectorStyle[2] = on; break;
      case 154: AppState.vectorStyle[3] = on; break;
      case 155: AppState.vectorStyle[4] = on; break;
      // This style flag is stored inverted from its checkbox.
      case 157: AppState.vectorStyle[6] = !on; break;
      case 165: AppState.vectorStyle[7] = on; break;
      case 166: AppState.vectorStyle[8] = on; break;
      case 179: AppState.vectorStyle[10] = on; break;
      case 180: AppState.vectorStyle[11] = on; break;
      case 184: AppState.vectorStyle[12] = on; break;
      case 185: AppState.vectorStyle[13] = on; break;
      case 218: AppState.vectorStyle[14] = on; break;
      case 219: AppState.vectorStyle[15] = on; break;
      case 241: AppState.vectorStyle[16] = on; break;
      case 266: AppState.vectorStyle[17] = on; break;
      case 283: AppState.vectorStyle[18] = on; break;
      case 288: AppState.vectorStyle[19] = on; break;
      case 306: AppState.vectorStyle[20] = on; break;
      case 361: AppState.vectorStyle[21] = on; break;
      case 382: AppState.vectorStyle[22] = on; break;
      case 181: AppState.contrast = n; break;
      // A new tile count resets the tile arrays.
      case 172: AppState.tilesToLoad = n; VectorTile.resetTileArrays(); break;
      case 383: AppState.drawFourTiles = on; break;
      // The render image is resized for the new display mode.
      case 284: AppState.displayMode = n; mapRenderer.updateImageSize(); break;
      case 158: AppState.mapDetail = n; break;
      case 387: AppState.threadCount = n; break;
      case 385: AppState.colorScheme = v; break;
      // The relation id is removed first so it is never listed twice, then added back when
      // checked; the points of interest are rebuilt.
      case 377:  // Highlight an OSM relation
        VectorTile.loadedIds.removeElement(new Integer(v));
        if (on) {
          VectorTile.loadedIds.addElement(new Integer(v));
        }
        VectorTile.rebuildAllPois();
        MapRenderer.resetDelay();
        break;
      case 378: VectorTile.loadedIds.removeAllElements(); VectorTile.rebuildAllPois(); MapRenderer.resetDelay(); break;
      case 379: AppState.highlightColour = n; break;
      case 380: AppState.highlightWidth = n; break;
      // Opens the relation's map page by id.
      case 381: TrackGraph.openBrowser(this, "http://www.openstreetmap.org/relation/" + v); break;

      // --- Sketching (94) ---
      case 355: sketching = !sketching; break;
      // Clearing, undoing the last sketch or turning the sketches into a route saves the sketches
      // at once.
      case 356: TrackData.sketches.removeAllElements(); TrackData.saveSketches(); break;
      case 357: TrackData.sketches.removeElementAt(TrackData.sketches.size() - 1); TrackData.saveSketches(); break;
      case 359: TrackData.loadSketchesToRoute(); TrackData.saveSketches(); routeChanged(m); break;
      case 360: showPage("Sketch Status", TrackData.describeSketches()); break;

      // --- Waypoints (10, 69, 70, 71, 12, 35, 44-46, 13, 16, 36, 39, 55-57) ---
      case 42: case 43:  // New waypoint of type v at the map location / here: its name
        // Asks for the new waypoint's name: code 42 places it at the view centre, 43 at the
        // current position.
        closeMenu();
        new InputScreen(midlet, this, code == 42 ? InputScreen.EDIT_CENTER_TITLE : InputScreen.EDIT_TITLE, v).show();
        break;
      case 178:  // New waypoint of type v: coordinates entered in the form
        closeMenu();
        // A new waypoint of type v in the active group, or group 1 when the search results (9) or
        // no group is shown.
        new InputForm(this, 5, new Waypoint(null, null, false, 0, 0, 0, 0, v,
            activeCategory > 0 && activeCategory < 9 ? activeCategory : 1)).show(midlet);
        break;
      case 368: {  // Save Temporary Waypoint
        // Named by its type name and the current time, placed at the current position, with type
        // 121.
        Waypoint w = new Waypoint(AppState.waypointTypeNames[121] + " " + TrackFormat.formatDateTime(
            new java.util.Date(currentTime), 6, true), null, false, 0, locationFor(0), 121, 0);
        // Stored in group 0 with flag 2 set, as waypointChanged sets it for an edited waypoint.
        w.category = 0;
        w.setFlag(2, true);
        TrackData.addWaypoint(w, true, false);
        TrackData.refreshVisibleWaypoints();
        AppState.saveWaypoint(w);
        showNotice("Saved: " + w.name, 3);
        break;
      }
      case 50: closeMenu(); new InputForm(this, 4, selectedWaypoint).show(midlet); break;
      // A changed type or group updates the counts and lists through waypointChanged.
      case 75: selectedWaypoint.kind = (short) v; waypointChanged(selectedWaypoint); break;
      case 132: selectedWaypoint.category = (byte) v; waypointChanged(selectedWaypoint); TrackData.refreshShownWaypoints(); break;
      // The active waypoint is cleared first when it is the one deleted.
      case 54:  // Delete Waypoint
        if (TrackData.activeWaypoint == selectedWaypoint) {
          TrackData.activeWaypoint = null;
        }
        TrackData.deleteWaypoint(TrackData.waypoints.indexOf(selectedWaypoint));
        TrackData.saveWaypoints(true, false);
        TrackData.countWaypointsByType();
        TrackData.refreshVisibleWaypoints();
        selectedWaypoint = null;
        break;
      // From a map item's menu (71) the item becomes the target; otherwise the selected waypoint
      // is toggled as the target.
      case 168:  // Select / de-select the waypoint or map item as the target
        if (m != null && m.getMenuType() == 71) {
          TrackData.setActiveWaypoint(featureWaypoint());
        } else if (selectedWaypoint == TrackData.activeWaypoint) {
          TrackData.activeWaypoint = null;
        } else {
          TrackData.setActiveWaypoint(selectedWaypoint);
        }
        break;
      // The highlighted map item opens in the waypoint form to be stored.
      case 267: closeMenu(); new InputForm(this, 5, featureWaypoint()).show(midlet); break;
      // Shows the waypoint on the map when the map is the current screen, otherwise on the plan.
      case 373:  // Show on Map / Plan
        setMode((byte) (pageMode == 5 ? MAP : PLAN));
        goTo(selectedWaypoint.position.latitude, selectedWaypoint.position.longitude);
        break;
      case 222: waypointMedia(selectedWaypoint); break;
      case 208:  // Select Nearest Waypoint
        findNearestActiveWaypoint();
        showNotice(TrackData.activeWaypoint == null ? "No Waypoint Found" : "Selected: " + TrackData.activeWaypoint.getDisplayName(), 3);
        break;
      case 79: AppState.visibleTypes[v] = on; TrackData.refreshShownWaypoints(); break;
      // Code 80 sets every type visible; 81 inverts each one.
      case 80: case 81:  // Show all types / invert types
        for (int i = 0; i < AppState.visibleTypes.length; i++) {
          AppState.visibleTypes[i] = code == 80 || !AppState.visibleTypes[i];
        }
        TrackData.refreshShownWaypoints();
        AppState.saveSettings(null);
        break;
      case 133: AppState.categoryVisible[v] = on; TrackData.refreshShownWaypoints(); break;
      case 206: AppState.nearestEnabled[v] = on; break;
      case 207: AppState.categoryEnabled[v] = on; break;
      case 214: AppState.proximityAlerts = on; TrackData.clearSearchLocks(); break;
      case 215: AppState.alertMode = n; break;
      case 216: AppState.proximityRadius = n; break;
      case 228: AppState.waypointAlertMode = n; break;
      case 229: AppState.waypointRadius = n; break;
      // Browser modes: 136 gives 1, 137 gives 3, 183 gives 15 and 210 gives 16; v is the group, -1
      // the active groups.
      case 136: case 137: case 183: case 210:  // Import / export waypoints of group v (-1 active groups)
        closeMenu();
        new FileBrowser(midlet, this, code == 136 ? 1 : code == 137 ? 3 : code == 183 ? 15 : 16, v).refresh();
        break;
      // Clearing waypoints always asks for confirmation (kind 3).
      case 138:  // Clear waypoints of group v (-1 all)
        closeMenu();
        new ConfirmAlert(midlet, this, 3, AlertType.CONFIRMATION, v).show();
        break;

      // --- Route (3, 11, 76, 79, 84, 99, 100, 20, 19) ---
      case 44: addRoutePoint(m, getViewCentre(currentScreen), null, -1); break;
      // Code 44 appends the view centre, 45 inserts it at the active route index and 46 just after
      // it.
      case 45: addRoutePoint(m, getViewCentre(currentScreen), null, TrackData.activeRouteIndex); break;
      case 46: addRoutePoint(m, getViewCentre(currentScreen), null, TrackData.activeRouteIndex + 1); break;
      case 47: addRoutePoint(m, locationFor(0), null, -1); break;
      case 55: addRoutePoint(m, selectedWaypoint.position, selectedWaypoint.getDisplayName(), -1); break;
      case 243: addRoutePoint(m, locationFor(-2), mapView.highlight.getName(), -1); break;
      // Route point edits need a valid selected route point.
      case 60: case 61: case 182: case 62: case 63:  // Edits of the selected route point
        if (mapView.selectedRoutePoint < 0 || mapView.selectedRoutePoint >= TrackData.routePoints.size()) {
          showNotice("No Route Point Selected", 3);
        } else {
          editRoutePoint(m, code, on);
        }
        break;
      case 64: TrackData.reverseRoute(); routeChanged(m); break;
      case 65: TrackData.routeFromTrack(); routeChanged(m); break;
      case 66: AppState.wrapRoute = on; TrackData.recalcRouteStats(); break;
      // With no active route point, routing starts at the nearest one; otherwise it is reset.
      case 376:  // Start / stop routing
        if (TrackData.activeRoutePoint == null) {
          TrackData.selectNearestRoutePoint();
        } else {
          TrackData.resetRoute();
        }
        TrackData.recalcRouteStats();
        break;
      // Clearing the route asks first when confirmation is on; otherwise it runs in the
      // background.
      case 18:  // Clear Route
        closeMenu();
        if (AppState.confirmClear) {
          new ConfirmAlert(midlet, this, 2, AlertType.CONFIRMATION).show();
        } else {
          new BackgroundTask(this, (byte) 3);
        }
        break;
      // Asks the web for a new route to the last route point.
      case 253: TMJ.engine.requestAutoRoute(null, ((GeoPoint) TrackData.routePoints.lastElement()).coords, false, false); break;
      case 252: AppState.routingMethod = (byte) n; break;
      case 268: AppState.autoRecalculate = on; break;
      case 273: AppState.voiceCommands = on; break;
      case 212: AppState.clearOnImport = on; break;
      case 85: TMJ.engine.requestRoutes(); break;
      case 86: TMJ.engine.requestRoute(v, false); break;

      // --- Track (2, 18, 22, 25, 29, 30, 31) ---
      case 17:  // Clear Track
        // Clearing the track asks first when confirmation is on.
        closeMenu();
        if (AppState.confirmClear) {
          new ConfirmAlert(midlet, this, 1, AlertType.CONFIRMATION).show();
        } else {
          new BackgroundTask(this, (byte) 1);
        }
        break;
      case 9: closeMenu(); new ConfirmAlert(midlet, this, 5, AlertType.CONFIRMATION).show(); break;
      case 92: new BackgroundTask(this, (byte) 8, v); break;
      case 103: new BackgroundTask(this, (byte) 9, v); break;
      // Both flags are set so JourneyTracker starts a new section and recalculates.
      case 48:  // Start New Track Section
        JourneyTracker.forceNewSection = true;
        JourneyTracker.forceRecalc = true;
        showNotice("New Track Section", 3);
        break;
      case 76: new BackgroundTask(this, (byte) 5); break;
      case 295: showPage("Location/Track Report", TrackData.buildStatusReport()); break;
      // A new graph axis forces the graph range to be computed again.
      case 109: AppState.axisMode = (byte) n; graphReady = false; break;
      // The point comes from the graphs screen's selection there, otherwise from the map's; the
      // track is then read again from its start.
      case 110: TrackData.removeTrackPoint(selectedTrackPoint()); resetTrackIndex(); graphView.reset(); break;
      case 118: TrackData.toggleTrackPointMark(selectedTrackPoint()); resetTrackIndex(); graphView.reset(); break;
      // Nothing happens when no track point is selected.
      case 119:  // Show Point On Map
        if (selectedTrackPoint() >= 0) {
          GeoLocation tp = (GeoLocation) TrackData.trackPoints.elementAt(selectedTrackPoint());
          setMode((byte) MAP);
          goTo(tp.latitude, tp.longitude);
        }
        break;
      case 189: AppState.linkGraphPages = on; break;
      case 113: AppState.maxSpeedActive = on; break;
      case 112: AppState.minSpeedActive = on; break;
      // The limits are converted to m/s from the unit the menu shows.
      case 115: TrackData.speedLimit = speedFromMenu(n); break;
      case 114: TrackData.minSpeed = speedFromMenu(n); break;
      case 135: AppState.alertSoundMode = n; break;
      case 213: AppState.appendImport = on; break;
      case 94: AppState.utf8Enabled = on; break;

      // --- GPS (9, 32, 88, 91) ---
      case GPS_DEVICE_CODE:  // gpsDeviceItem: disconnect, or search for Bluetooth devices
        // Disconnects when connected; otherwise the menus close and the Bluetooth device search
        // opens.
        if (gpsReader != null) {
          stopGps();
        } else {
          closeMenu();
          new GpsDeviceSelector(midlet, this);
        }
        break;
      case 148: closeMenu(); new InputScreen(midlet, this, 0, "Connection String:", "btspp://").show(); break;
      // A negative value clears the recent device list; any other connects to that entry.
      case 343:  // Recent GPS device, or clear the list
        if (v < 0) {
          for (int i = 0; i < AppState.recentDevices.length; i++) {
            AppState.recentDevices[i] = null;
          }
          AppState.saveSettings(null);
        } else {
          startGps(AppState.recentDevices[v]);
          closeMenu();
        }
        break;
      case 13: AppState.autoConnect = on; break;
      case 173: JourneyTracker.toggleMode(); break;
      case 176: AppState.autoUnpause = on; break;
      case 220: AppState.showAveraged = on; break;
      case 337: AppState.logActive = on; AppState.closeLog(); break;
      case 122: AppState.logType = n; break;
      case 123: AppState.logFrequency = n; break;
      case 336: AppState.logCellInfo = on; break;
      // Switching source stops the reader and makes a new GPS item, marked default only for
      // Bluetooth on a platform that reports a Bluetooth API.
      case 330:  // Switch internal / Bluetooth GPS
        stopGps();
        AppState.internalGps = !AppState.internalGps;
        gpsDeviceItem = new MenuItem(GPS_DEVICE_CODE, "Search for GPS Devices...");
        gpsDeviceItem.lock();
        if (!AppState.internalGps && System.getProperty("bluetooth.api.version") != null) {
          gpsDeviceItem.setDefault(true);
        }
        AppState.saveSettings(null);
        break;
      case 301: AppState.bufferSize = n; break;
      case 303: AppState.btPollDelay = n; break;
      case 302: AppState.dataTimeout = n; break;
      // Restores buffer size 64, poll delay 50 and timeout 10.
      case 304:  // Reset to Default
        AppState.bufferSize = 64;
        AppState.btPollDelay = 50;
        AppState.dataTimeout = 10;
        AppState.saveSettings(null);
        break;
      case 317: AppState.soundEnabled = on; break;
      case 320: AppState.useGpsSpeedBearing = on; break;
      case 321: AppState.extraAltitudeSmoothing = on; break;
      case 395: AppState.showGpsStatus = on; break;

      // --- Web (5, 72, 80, 86, 92, 97) ---
      case 2:  // Enable / disable web
        // Turning the web on without a device code or password opens the login menu (92); with
        // them it is enabled, and a confirmation (kind 7) follows when the web setting is off.
        if (TMJ.engine.isEnabled()) {
          TMJ.engine.disable();
        } else if (AppState.deviceCode.length() == 0 || AppState.password.length() == 0) {
          openMenu((short) 92, null);
        } else {
          TMJ.engine.enable();
          if (!AppState.webEnabled) {
            closeMenu();
            new ConfirmAlert(midlet, this, 7, AlertType.CONFIRMATION).show();
          }
        }
        break;
      case 3: closeMenu(); new InputForm(this, 1).show(midlet); break;
      case 348: case 209: closeMenu(); new InputForm(this, 2).show(midlet); break;
      case 347: TrackGraph.openBrowser(this, AppState.serverUrlFor("https://www.routelog.example/signup.php")); break;
      case 371: TrackGraph.openBrowser(this, AppState.serverUrlFor("http://www.routelog.example/help.php")); break;
      case 14: TMJ.engine.forceWaypointSend(); break;
      case 234: AppState.waypointLevels[v] = (byte) n; break;
      case 235: AppState.pruneWaypoints = on; break;
      case 367: AppState.autoUpload = on; break;
      // Previous Search with value 0 repeats the last query at once; otherwise the search input
      // opens with v.
      case 258: case 259:  // Find Place (value: 1-based past search), Previous Search
        if (code == 259 && v == 0) {
          TMJ.engine.requestGeoSearch(TrackData.sketchText);
        } else {
          closeMenu();
          new InputScreen(midlet, this, InputScreen.FIND_PLACE, v).show();
        }
        break;
      case 261: AppState.searchRadius = n; break;
      case 275: AppState.sendLiveLocation = on; break;
      case 21: AppState.sendTrack = on; break;
      case 22: AppState.sendFromStart = on; break;
      case 129: AppState.autoAdjustInterval = on; break;
      case 142: AppState.sendOnNewTrackpoint = on; break;
      case 116: AppState.webAtStartup = on; break;
      case 398: AppState.finishUploadBeforeExit = on; break;
      case 279: AppState.httpMethod = n; break;
      // The option index picks seconds from TRANSMIT_SECONDS: option 7 gives 60 s.
      case 309: AppState.transmitInterval = TRANSMIT_SECONDS[n]; break;
      case 297: AppState.cellFallback = on; break;
      case 298: AppState.cellIdAllowed = on; break;
      case 308: AppState.notifyOpenCellIdLocation = on; break;
      case 369: AppState.connectionMethod = v; break;
      case 349: closeMenu(); new InputForm(this, 3).show(midlet); break;
      case 389: AppState.autoDetectWifi = on; break;
      case 374: new WebRequestThread(this, 2, "un=" + AppState.deviceCode + "&version=" + AppState.version, false); break;
      case 276: TMJ.engine.requestPostTest(); break;

      // --- SMS, e-mail and waypoint media ---
      case 170: case 171: case 174: case 244: sendLocation(code, v == 1); break;

      // --- Display (4, 33, 40, 83, 89, 90), shortcuts (65, 66), stopwatch (67) ---
      case 20: keysLocked = true; showNotice("Keypad Locked: press * then #", 3); break;
      // slide -1 makes nextSlide start with the first selected page.
      case 164: closeMenu(); slide = -1; nextSlide(); break;
      case 4: AppState.backlightOn = on; break;
      // Checked means theme 1.
      case 6: AppState.displayTheme = on ? 1 : 0; MapRenderer.resetDelay(); break;
      case 224: AppState.autoNightColours = on; break;
      case 130: AppState.autoKeyLock = on; break;
      case 167: AppState.screenUpdateRate = n; break;
      // Sets or clears page v's bit in the slideshow page mask.
      case 290: AppState.slideshowPages = on ? AppState.slideshowPages | (1 << v) : AppState.slideshowPages & ~(1 << v); break;
      case 291: AppState.slideshowInterval = n; break;
      // v counts pages from 1, so it is reduced by one for PAGE_ORDER.
      case 126: setMode((byte) PAGE_ORDER[v - 1]); break;
      case 345: openMenu((short) 33, item); break;
      case 217: closeMenu(); openMenu((short) 1, null); break;
      // The new seconds go into the thousands and the two flag bits are kept: 10 seconds with bit
      // 1 set gives 10001.
      case 338: AppState.backlightMode = n * 1000 + (AppState.backlightMode & 3); break;
      case 339: AppState.backlightMode = on ? AppState.backlightMode | 1 : AppState.backlightMode & ~1; break;
      case 340: AppState.backlightMode = on ? AppState.backlightMode | 2 : AppState.backlightMode & ~2; break;
      case 335: AppState.brightness = n; break;
      // The page index goes into bufferBytes[0] before setMode loads it.
      case 145: bufferBytes[0] = (byte) v; setMode((byte) INFO); break;
      case 307: AppState.autoHideLabels = on; break;
      // The gauge page goes into bufferBytes[3] before setMode applies it.
      case 344: bufferBytes[3] = (byte) v; setMode((byte) GAUGES); break;
      case 333: AppState.theme = on ? 1 : 0; break;
      case 323: AppState.showOverlays = on; break;
      case 232: toggleStopwatch(); break;
      case 233: TrackData.resetTrack(); break;
      case 237: AppState.stopwatchExitAction = n; break;
      case 143: case 144: show("Not Available", "No camera or microphone access in this version.", (byte) 1, 0); break;

      // --- Settings (52, 54, 23, 73, 68, 87, 93) ---
      case 196:  // Activity profile
        // The chosen profile is loaded at once.
        AppState.profileIndex = n;
        AppState.loadProfile(null);
        break;
      case 204:  // Reset Profile to Default
        // A trailing "*" is removed from the profile name before it is loaded and saved.
        AppState.currentProfile = AppState.profiles[AppState.profileIndex];
        if (AppState.currentProfile.endsWith("*")) {
          AppState.currentProfile = AppState.currentProfile.substring(0, AppState.currentProfile.length() - 1);
        }
        AppState.loadProfile(null);
        AppState.saveSettings(null);
        break;
      case 231: AppState.showInShortcuts = on; break;
      case 197: AppState.minTrackDistance = n; break;
      case 198: AppState.minTrackTime = n; break;
      case 201: AppState.newSectionTime = n; break;
      // The profile speed in m/s is divided by 10 here.
      case 200: AppState.maxTrackSpeed = profileSpeed(n) / 10.0; break;
      case 202: AppState.unpauseDistance = n; break;
      case 199: AppState.planZoomLevel = n; break;
      case 203: AppState.targetSpeed = profileSpeed(n); break;
      case 264: AppState.arrivalRadius = n; break;
      case 388: AppState.vehicleMass = n; break;
      case 98: AppState.distanceUnit = n; break;
      case 99: AppState.speedUnit = n; break;
      case 96: AppState.altitudeUnit = n; break;
      case 106: AppState.verticalSpeedUnit = n; break;
      case 97: AppState.coordFormat = (byte) n; break;
      case 246: AppState.gridFormat = (byte) n; break;
      case 251: AppState.areaUnit = n; break;
      case 292: AppState.gradientFormat = n; break;
      case 281: AppState.bearingMode = n; break;
      case 282: closeMenu(); new InputScreen(midlet, this, InputScreen.EDIT_LOCAL_MAG_VAR, 0).show(); break;
      // The next key press shows its code instead of acting.
      case 240: testKey = true; show("Test Keycode", "Press the key to test.", (byte) 1, 0); break;
      case 289: AppState.keypadSensitivity = n; break;
      case 370: showPage("Keys Summary", keysSummary()); break;
      // Value -1 sets the zero key's action; any other value sets that shortcut slot's action.
      case 239:  // Zero key action (value -1) or shortcut key v's action
        if (v < 0) {
          AppState.zeroKeyAction = n;
        } else {
          AppState.keyActions[v] = n;
        }
        break;
      // Shortcut slot v's key code is stored from index 27 of keyCodes, which virtualKey searches
      // first.
      case 238: AppState.keyCodes[v + 27] = n; break;
      case 7: AppState.debugInfo = on; break;
      case 84: showPage("Event Log", AppState.eventLog()); break;
      case 394: AppState.eventLogAutoSave = on; break;
      case 287:  // Revert to Builtin Map Cache
        AppState.fileCacheRoot = null;
        new BackgroundTask(this, (byte) 4);
        AppState.saveSettings(null);
        break;
      case 310: AppState.screenSizeMm = n; break;
      case 311: AppState.bodyMass = n; break;
      case 312: AppState.volume = n; break;
      case 313: AppState.keylockTimeout = n; break;
      case 314: AppState.cacheLimitKb = 256 << n; break;
      case 315: AppState.maxTrackPoints = n; break;
      case 341:  // Menu font size
        // Options 0 and 4 choose the small font, 1 medium and the others large; the row height
        // follows.
        AppState.menuFontSize = n;
        font = n == 0 || n == 4 ? smallFont : n == 1 ? defaultFont : largeFont;
        rowHeight = font.getHeight() + 2 * padding;
        break;
      case 350: AppState.photoFormat = item.getLabel(); AppState.saveSettings(null); break;
      case 318: AppState.routepointAlertOn = on; break;
      case 322: AppState.gradientInEnergy = on; break;
      case 334: AppState.confirmExit = on; break;
      case 324: AppState.confirmClear = on; break;
      case 326: AppState.licenseRequired = on; break;
      case 332: AppState.vectorMapsEnabled = on; break;
      case 300: closeMenu(); new InputScreen(midlet, this, InputScreen.REGISTER, 0).show(); break;

      // --- Help (98) ---
      case 353: showPage("Getting Started", GETTING_STARTED); break;
      // About shows the version, whether the app is unlocked and the platform.
      case 5:
        showPage("About", "TMJ-Mobile " + AppState.version + "\n" + (AppState.unlocked ? "Full Version" : "Basic Version")
            + "\n\n" + TrackGraph.getPlatform());
        break;
      default:
        // Codes with no action are only logged.
        AppState.log("No action for menu item " + code, "AMI");
        break;
    }
  }

  // Transmit intervals of the web menu's options (s)
  private static final short[] TRANSMIT_SECONDS = { 1, 5, 10, 15, 20, 30, 45, 60, 90, 180, 300, 600, 900, 1800, 3600 };
  // Colour of the highlighted map item (Item Highlighting)
  private static final int HIGHLIGHT_COLOUR = 0xFF00FF;
  /**
   * The help page of menu item 353, shown with no expiry.
   */
  private static final String GETTING_STARTED = "Connect a GPS receiver from the GPS menu (Search for GPS Devices), "
      + "or select a recent device. The track is recorded as you move.\n\n"
      + "Keys: left soft key = Main Menu, right soft key = menu of the current screen, 0 = next screen, "
      + "* and # = zoom out / in on the map screens, arrows = pan, fire = re-centre.\n\n"
      + "Settings, units and shortcut keys are in Main Menu > Settings.";

  /**
   * The display flags of the current screen, as MenuList chose them when it built the menu.
   */
  private static boolean[] screenFlags() {
    // Screens with no own flags (information, waypoints, gauges) use the map's.
    return currentScreen == PLAN ? AppState.planFlags : currentScreen == VIS ? AppState.modeFlags
        : currentScreen == NAV ? AppState.altFeatureFlags : currentScreen == ROUTE ? AppState.routeFlags
        : currentScreen == GRAPHS ? AppState.flags : AppState.mapFlags;
  }

  /**
   * A menu item's location source: 0 the current (or filtered) position, -1 the selected
   * waypoint, -2 the highlighted map item, n > 0 the centre of screen n's view.
   */
  private GeoLocation locationFor(int source) {
    // -1 needs a selected waypoint.
    if (source == -1) {
      return selectedWaypoint.position;
    } else if (source == -2) {
      // -2 is the highlighted map item's position.
      return new GeoLocation(mapView.highlight.getLatitude(), mapView.highlight.getLongitude(), mapView.highlight.getAltitude());
    } else if (source > 0) {
      return getViewCentre(source);
    }
    // 0 gives the filtered position while recording is paused and the averaged display is on,
    // otherwise the current position.
    return AppState.paused && AppState.showAveraged ? JourneyTracker.smoothedPoint : JourneyTracker.currentPoint;
  }

  private static void showPage(String title, String text) {
    // Type PAGE has no expiry.
    show(title, text, PAGE, 0);
  }

  private static String describeLocation(GeoLocation p) {
    // A grid reference line is added only when a grid format is chosen.
    return TrackFormat.formatLatLon(p.latitude, p.longitude) + (AppState.gridFormat > 0 ? "\n"
        + InstrumentRenderer.formatByPrecision(p.latitude, p.longitude, AppState.gridFormat) : "")
        + "\nAltitude: " + TrackFormat.formatAltitude(p.altitude);
  }

  /**
   * Related websites for a location (menus 74/75/77/78) and the map item's OSM pages.
   */
  private String siteUrl(int code, GeoLocation p) {
    // Coordinates are written with five decimals into each page's query.
    String lat = TrackFormat.formatFixed(p.latitude, 5), lon = TrackFormat.formatFixed(p.longitude, 5);
    switch (code) {
      case 245: return "http://www.panoramio.com/map/#lt=" + lat + "&ln=" + lon + "&z=2";
      case 254: return "http://en.wikipedia.org/wiki/Special:Nearby#/coord/" + lat + "," + lon;
      case 255: return "http://www.wunderground.com/cgi-bin/findweather/getForecast?query=" + lat + "," + lon;
      case 256: return "http://www.fourmilab.ch/cgi-bin/Yoursky?lat=" + lat + "&lon=" + lon;
      case 263: return "http://www.google.com/search?q=" + lat + "," + lon;
      case 280: return "http://www.ngdc.noaa.gov/geomag-web/#declination?lat1=" + lat + "&lon1=" + lon;
      // The highlighted item's main segment page.
      case 236: case 366: return osmUrl(mapView.highlight.segment, mapView.highlight.segment.getOsmId());
      // Any other code opens a map at the point, zoom 15.
      default: return "http://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon + "&zoom=15";
    }
  }

  private static String osmUrl(MapFeature feature, long id) {
    // A point of interest is a node page, anything else a way page.
    return "http://www.openstreetmap.org/" + (feature.isPoi() ? "node/" : "way/") + id;
  }

  /**
   * Go to a position, or ask for a route to it, as the go-to / route menus set MenuList.lookupMode.
   */
  private void lookup(GeoLocation p) {
    // Mode 1 asks for a route to the point; modes 0 and 2 go to it.
    if (MenuList.lookupMode == 1) {
      TMJ.engine.requestAutoRoute(null, p, false, false);
    } else {
      goTo(p.latitude, p.longitude);
    }
  }

  // FileBrowser mode of each file menu item
  private static int browserMode(int code) {
    // Parallel arrays: the code at index i opens browser mode modes[i], so 124 gives 10; a code
    // not listed gives 0.
    final int[] codes = { 90, 391, 124, 272, 286, 262, 192, 230, 305, 358, 67, 82, 69, 211, 140, 141, 71, 72, 73, 139, 269 };
    final int[] modes = { 5, 26, 10, 20, 21, 18, 22, 23, 24, 25, 2, 9, 4, 17, 12, 13, 8, 6, 7, 11, 19 };
    for (int i = 0; i < codes.length; i++) {
      if (codes[i] == code) {
        return modes[i];
      }
    }
    return 0;
  }

  /**
   * Opens a recent map: a tile folder (ends with '/') or a map file, as FileBrowser modes 26 and 5.
   */
  private void openMapPath(String path) {
    AppState.addRecentMap(path);
    // A path ending in "/" is a tile folder: style -1 draws its tiles on the map screen.
    if (path.endsWith("/")) {
      AppState.onlineMapStyle = -1;
      MapTile.notifyZoomChanged();
      MapTile.purgeTiles();
      AppState.tileRootPath = path;
      AppState.openMap();
      AppState.mapsChanged = true;
    } else {
      // Otherwise it is a map file: style 0, calibration reset and a background load.
      AppState.onlineMapStyle = 0;
      AppState.openMap();
      AppState.mapFileName = path;
      MapTransform.offsetX = 0.0F;
      MapTransform.offsetY = 0.0F;
      new BackgroundTask(this, (byte) 6);
    }
  }

  /**
   * Measurement ruler: the first use marks the view centre, the second shows the distance and
   * bearing from there to the view centre.
   */
  private void measure() {
    GeoLocation c = getViewCentre(currentScreen);
    // The first use stores the view centre as the anchor; the second reports from the anchor to
    // the current centre; each use flips rulerSet.
    if (!rulerSet) {
      mapView.anchorLat = c.latitude;
      mapView.anchorLon = c.longitude;
      showNotice("Ruler Start Set: move the map and select Measurement Ruler again", 5);
    } else {
      GeoLocation a = new GeoLocation(mapView.anchorLat, mapView.anchorLon, 0);
      show("Measurement Ruler", "Distance: " + TrackFormat.formatDistance(GeoLocation.groundDistance(a, c))
          + "\nBearing: " + TrackFormat.formatBearing(GeoLocation.bearingBetween(a, c), false), (byte) 1, 0);
    }
    rulerSet = !rulerSet;
  }

  /**
   * Visualisation: centres the view on the whole track and zooms to fit it.
   */
  private void fitTrack() {
    // The box starts inverted so the first point sets every edge.
    double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
    for (int i = 0; i < TrackData.trackPoints.size(); i++) {
      GeoLocation p = (GeoLocation) TrackData.trackPoints.elementAt(i);
      minLat = Math.min(minLat, p.latitude);
      maxLat = Math.max(maxLat, p.latitude);
      minLon = Math.min(minLon, p.longitude);
      maxLon = Math.max(maxLon, p.longitude);
    }
    visualisation.centerLat = (minLat + maxLat) / 2;
    visualisation.centerLon = (minLon + maxLon) / 2;
    // The longitude span is divided by the view's scale to compare it with the latitude span.
    double span = Math.max(maxLat - minLat, (maxLon - minLon) / Alignment.scale);
    // With no track the box stays inverted, the span is not positive and the zoom is left alone.
    if (span > 0) {
      // The track's larger span fills 80% of the shorter screen side.
      visualisation.scaleZoom(Math.min(screenWidth, screenHeight) * 0.8 / span / visualisation.panScaleXFactor);
    }
  }

  /**
   * Play Track / Route: moves the selected point along, one step a second, keeping it in view.
   */
  private void playStep() {
    java.util.Vector points = playRoute ? TrackData.routePoints : TrackData.trackPoints;
    // Play ends once the index passes the last point.
    if (playIndex >= points.size()) {
      playIndex = -1;
      return;
    }
    GeoLocation p;
    if (playRoute) {
      mapView.selectedRoutePoint = playIndex;
      p = ((GeoPoint) points.elementAt(playIndex)).coords;
    } else {
      // Playing the track moves both the map's and the 3D view's selected point.
      mapView.selectedTrackPoint = visualisation.selectedIndex = playIndex;
      p = (GeoLocation) points.elementAt(playIndex);
    }
    // The 3D view is moved directly; other screens go through goTo.
    if (currentScreen == VIS) {
      visualisation.centerLat = p.latitude;
      visualisation.centerLon = p.longitude;
    } else {
      goTo(p.latitude, p.longitude);
    }
    // The step is 1% of the points, at least 1: 250 points move 2 a second.
    playIndex += Math.max(1, points.size() / 100);
  }

  /**
   * Inserts a route point (index -1 or past the end appends); the route is saved when the menu
   * closes.
   */
  private void addRoutePoint(MenuList m, GeoLocation p, String label, int index) {
    GeoPoint gp = new GeoPoint(p.latitude, p.longitude, p.altitude);
    // A named point becomes kind 1 with the label.
    if (label != null) {  // a named point
      gp.label = label;
      gp.kind = 1;
    }
    TrackData.insertRoutePoint(gp, index, true);
    routeChanged(m);
  }

  // A route edit from a menu: recalculated and saved when the menu is dropped
  private void routeChanged(MenuList m) {
    // From a menu the cleanup waits until that menu is dropped; from a shortcut key it runs at
    // once.
    if (m != null) {
      m.enableCleanup();
    } else {
      TrackData.cleanupRouteWaypoints();
    }
    MapRenderer.resetDelay();
  }

  private static void waypointChanged(Waypoint w) {
    // Flag 2 is set, the data is marked changed and the counts and lists are refreshed.
    w.setFlag(2, true);
    AppState.dataChanged = true;
    TrackData.waypointChangeCount++;
    TrackData.countWaypointsByType();
    TrackData.refreshVisibleWaypoints();
  }

  // The highlighted map item as a new waypoint (not stored)
  private Waypoint featureWaypoint() {
    PointSelection h = mapView.highlight;
    // Items without an icon of their own use icon 113.
    int kind = h.getIcon() > 0 ? h.getIcon() : 113;
    return new Waypoint(h.getName(), null, false, 0, h.getLatitude(), h.getLongitude(), h.getAltitude(), kind,
        activeCategory > 0 && activeCategory < 9 ? activeCategory : 1);
  }

  /**
   * A waypoint's description, website, audio file or photo, by its content type.
   */
  private void waypointMedia(Waypoint w) {
    int type = w.getContentType();
    // Content type 2 opens the description as a web address, 3 plays it as an audio file, 4 shows
    // it as an image, and anything else shows the text.
    if (type == 2) {
      TrackGraph.openBrowser(this, w.description);
    } else if (type == 3) {
      new AudioFilePlayer(w.description);
    } else if (type == 4) {
      closeMenu();
      new ImageViewer().loadImage(midlet, w.description);
    } else {
      show(w.getDisplayName(), w.description, (byte) 1, w.kind);
    }
  }

  /**
   * Move up / down (60, 61), edit the location of (182), start a new section at (62) or delete
   * (63) the selected route point.
   */
  private void editRoutePoint(MenuList m, int code, boolean on) {
    int i = mapView.selectedRoutePoint;
    GeoPoint gp = (GeoPoint) TrackData.routePoints.elementAt(i);
    // Moving up (60) or down (61) swaps the point with its neighbour and the selection follows; at
    // either end nothing moves.
    if (code == 60 || code == 61) {
      int j = i + (code == 60 ? -1 : 1);
      if (j >= 0 && j < TrackData.routePoints.size()) {
        TrackData.routePoints.setElementAt(TrackData.routePoints.elementAt(j), i);
        TrackData.routePoints.setElementAt(gp, j);
        mapView.selectedRoutePoint = j;
      }
    } else if (code == 182) {
      // The waypoint form edits the point's own position; the route is saved once it returns
      Waypoint w = new Waypoint(gp.label == null ? AppState.waypointTypeNames[108] : gp.label, null, false, 0,
          gp.coords, 108, 0);
      // The form gets the route point's own position object, so its edits change the route point
      // directly.
      w.position = gp.coords;
      routeEdited = true;
      closeMenu();
      new InputForm(this, 4, w).show(midlet);
      return;
    } else if (code == 62) {
      // A new section (62) is stored as the point's valid flag.
      gp.valid = on;
    } else {
      TrackData.removeRoutePoint(i);
      // After a delete the selection moves to the next point, or the last one; an emptied route
      // leaves -1.
      mapView.selectedRoutePoint = Math.min(i, TrackData.routePoints.size() - 1);
    }
    routeChanged(m);
  }

  /**
   * A speed of the activity profile menu (km/h for min/km, mph for min/mile, else the speed
   * unit) in m/s.
   */
  private static double profileSpeed(int value) {
    // For pace units the profile value is in km/h: 36 gives 10 m/s.
    if (AppState.speedUnit == 4) {
      return value / 3.6;
    } else if (AppState.speedUnit == 5) {
      // For minutes per mile the value is in mph: 10 mph gives 4.4704 m/s.
      return value * 1.609344 / 3.6;
    }
    // Otherwise the value is in the speed unit, divided by its factor.
    return value / TrackFormat.speedUnitFactor();
  }

  // The selected track point of the graphs screen, else of the map screens
  private int selectedTrackPoint() {
    return currentScreen == GRAPHS ? graphView.getSelectedIndex() : mapView.selectedTrackPoint;
  }

  /**
   * A speed as the menus show it (per the speed unit; minutes per km or mile for the pace units)
   * in m/s.
   */
  private static double speedFromMenu(int value) {
    // 0 or less means no limit.
    if (value <= 0) {
      return 0;
    } else if (AppState.speedUnit == 4) {
      // Pace in minutes per km: 5 gives 1000 / 60 / 5, about 3.33 m/s.
      return 1000.0 / 60.0 / value;
    } else if (AppState.speedUnit == 5) {
      return 1609.344 / 60.0 / value;
    }
    return value / TrackFormat.speedUnitFactor();
  }

  /**
   * Send via SMS / e-mail: the current location (170), the selected waypoint (171), the map
   * location (174) or the highlighted item (244).
   */
  private void sendLocation(int code, boolean email) {
    String name;
    GeoLocation p;
    if (code == 171) {
      name = selectedWaypoint.getDisplayName();
      p = selectedWaypoint.position;
    } else if (code == 244) {
      name = mapView.highlight.getName();
      p = locationFor(-2);
    } else if (code == 174) {
      name = "Map Location";
      p = getViewCentre(currentScreen);
    } else {
      // The name says whether the filtered or the current position is sent.
      name = AppState.paused && AppState.showAveraged ? "Filtered Location" : "Current Location";
      p = locationFor(0);
    }
    closeMenu();
    // Kind 15 sends by e-mail and 16 by SMS, with the name and then the name with coordinates.
    new BackgroundTask(this, (byte) (email ? 15 : 16), new String[] { name, name + "\n"
        + TrackFormat.formatLatLon(p.latitude, p.longitude) });
  }

  /**
   * Slideshow: shows the next page set in AppState.slideshowPages (info pages, waypoints, route,
   * plan, navigation, map, gauge pages, visualisation, graphs).
   */
  private void nextSlide() {
    // Slides are numbered info pages first, then the five map-like screens and list, then the
    // gauge pages, then the 3D view and the graphs, ni + ng + 7 in all; with 2 info and 3 gauge
    // pages, 10 is the 3D view and 11 the graphs.
    int ni = AppState.infoPageDefs.length, ng = AppState.gaugeDefs.length, total = ni + ng + 7;
    final int[] screens = { WAYPOINTS, ROUTE, PLAN, NAV, MAP };
    for (int k = 1; k <= total; k++) {
      // The search starts after the last slide and wraps, so each page is tried once.
      int s = (slide + k) % total;
      // Each slide is a bit of an int, so only the first 32 slides can be chosen.
      if ((AppState.slideshowPages & (1 << s)) != 0) {
        slide = s;
        if (s < ni) {
          bufferBytes[0] = (byte) s;
          setMode((byte) INFO);
        } else if (s < ni + 5) {
          setMode((byte) screens[s - ni]);
        } else if (s < ni + 5 + ng) {
          bufferBytes[3] = (byte) (s - ni - 5);
          setMode((byte) GAUGES);
        } else {
          setMode((byte) (s == ni + 5 + ng ? VIS : GRAPHS));
        }
        // Each slide stays at least 3 seconds.
        slideNext = tickCount + Math.max(3, AppState.slideshowInterval);
        return;
      }
    }
    // With no page selected the slideshow stops.
    slideNext = 0;
    showNotice("No Slideshow Pages Selected", 3);
  }

  /**
   * Sketching (menu 94, "Draw Sketch"): a pointer drag on a map-like screen draws a polyline into
   * TrackData.sketches (5 header floats, [4] its line class, then lat/lon/alt triples).
   */
  private void sketchPoint(int x, int y, boolean start) {
    GeoLocation c = getViewCentre(currentScreen);
    double lat, lon;
    // On the tiled map the point uses the tile scales; elsewhere the screen's scale, without
    // rotation.
    if (currentScreen == MAP && AppState.onlineMapStyle != 0) {
      lat = c.latitude - (y - screenHeight / 2) / MapTile.getPixelScale();
      lon = c.longitude + (x - screenWidth / 2) / MapTile.getDegreeScale();
    } else {
      double scale = currentScreen == NAV ? mapView.navScale : currentScreen == ROUTE ? mapView.routeScale : mapView.planScale;
      lat = c.latitude - (y - screenHeight / 2) / scale;
      // The cosine is held at 0.01 or more, so longitude stays finite near the poles.
      lon = c.longitude + (x - screenWidth / 2) / (scale * Math.max(0.01, Math.cos(Math.toRadians(c.latitude))));
    }
    // A new sketch takes 8 floats, its 5 header values and its first triple; each later point
    // copies into an array three floats longer.
    float[] grown = new float[start ? 8 : sketch.length + 3];
    if (!start) {
      System.arraycopy(sketch, 0, grown, 0, sketch.length);
    }
    grown[grown.length - 3] = (float) lat;
    grown[grown.length - 2] = (float) lon;
    grown[grown.length - 1] = VectorTile.altitudeAt(lat, lon);
    // The sketch is found by the array last stored, since each point replaces it.
    int i = start ? -1 : TrackData.sketches.indexOf(sketch);
    if (i < 0) {
      TrackData.sketches.addElement(grown);
    } else {
      TrackData.sketches.setElementAt(grown, i);
    }
    sketch = grown;
    MapRenderer.resetDelay();
  }

  /**
   * Stopwatch start / stop: the checkpoint time and distance accumulate while it runs.
   */
  private static void toggleStopwatch() {
    if (AppState.stopwatchRunning) {
      // Stopping saves the checkpoint.
      JourneyTracker.saveCheckpoint();
    } else {
      // Starting takes the current point as the checkpoint, stamped now, and resets the pending
      // distance.
      JourneyTracker.checkpoint = JourneyTracker.currentPoint.copy();
      JourneyTracker.checkpoint.time = System.currentTimeMillis();
      TrackData.pendingDistance = 0;
    }
    AppState.stopwatchRunning = !AppState.stopwatchRunning;
    // The accumulate and checkpoint settings follow the stopwatch.
    AppState.stopwatchAccumulate = AppState.trackCheckpoints = AppState.stopwatchRunning;
  }

  /**
   * The zero key's and the shortcut keys' actions, as the shortcut keys menu (73) shows them.
   */
  private String keysSummary() {
    // Menu 73 is built only to read its items and is released afterwards.
    MenuList keys = new MenuList((short) 73, null, this);
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < keys.size(); i++) {
      MenuItem k = keys.itemAt(i);
      int v = k.getValue();
      // Only the zero key and the shortcut slots that have a key code set are listed.
      if (k.getCode() == 239 && (v < 0 || AppState.keyCodes[v + 27] != 0)) {
        s.append(v < 0 ? "Key 0" : "Key " + AppState.keyCodes[v + 27]).append(": ").append(k.getCurrentOption()).append('\n');
      }
    }
    keys.clearItems();
    return s.toString();
  }

  // ---------------------------------------------------------------------------------------------
  // Keys and pointer

  /**
   * Maps a key code to a virtual key: its index in AppState.keyCodes, else the keypad and game
   * actions (0-9 digits, 10 '*', 11 '#', 12-15 up/down/left/right, 16 fire, 17/18 soft keys).
   */
  private int virtualKey(int keyCode) {
    int[] codes = AppState.keyCodes;
    // Codes stored in AppState.keyCodes come first, so a key can be given any virtual index there,
    // including the shortcut slots 27 and above.
    if (codes != null && keyCode != 0) {
      for (int i = 0; i < codes.length; i++) {
        if (codes[i] == keyCode) {
          return i;
        }
      }
    }
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return keyCode - KEY_NUM0;
    } else if (keyCode == KEY_STAR) {
      return 10;
    } else if (keyCode == KEY_POUND) {
      return 11;
    } else if (keyCode == -6 || keyCode == -21) {
      return KEY_MENU;
    } else if (keyCode == -7 || keyCode == -22) {
      return KEY_BACK;
    } else if (keyCode == -8) {
      return KEY_CLEAR;
    }
    int action = 0;
    // A code the platform cannot turn into a game action gives -1, which handleKey ignores.
    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
      return -1;
    }
    switch (action) {
      case UP: return 12;
      case DOWN: return 13;
      case LEFT: return 14;
      case RIGHT: return 15;
      case FIRE: return 16;
      default: return -1;
    }
  }

  protected final void keyPressed(int keyCode) {
    repeatCount = 0;
    // Test Keycode shows the raw code of this key instead of acting on it.
    if (testKey) {  // Test Keycode (menu 73)
      testKey = false;
      message = null;
      show("Test Keycode", "Key code: " + keyCode, (byte) 1, 0);
      return;
    }
    handleKey(virtualKey(keyCode), (byte) 0);
  }

  protected final void keyRepeated(int keyCode) {
    // Repeats are capped at 100, so the count fits the byte passed on.
    if (repeatCount < 100) {
      repeatCount++;
    }
    handleKey(virtualKey(keyCode), repeatCount);
  }

  protected final void keyReleased(int keyCode) {
    repeatCount = 0;
  }

  private void handleKey(int key, byte repeat) {
    // Unknown keys, keys after the timer stops and keys taken by the keypad lock go no further.
    if (key < 0 || !timerRunning || lockedKey(key, repeat)) {
      return;
    }
    try {
      if (message != null) {
        // Up and down scroll a message, repeats included.
        if (key == 12 || key == 13) {
          if (key == 12) {
            message.scrollUp(false);
          } else {
            message.scrollDown(false);
          }
        } else if (repeat == 0) {
          if ((key == 14 || key == 15) && messageLink >= 0) {
            int i = messageLink + (key == 14 ? -1 : 1);
            if (i >= 0 && i < TrackData.waypoints.size()) {
              TrackData.setActiveWaypoint((Waypoint) TrackData.waypoints.elementAt(i));
            }
          }
          message = null;
          nextMessage();
        }
      } else if (menu != null) {
        menuKey(key, repeat);
      } else if (key == KEY_MENU) {
        openMenu((short) 1, null);
      } else if (key == KEY_BACK) {
        openMenu(SCREEN_MENUS[currentScreen], null);
      } else if (key == 0 && repeat == 0) {
        performKeyAction(AppState.zeroKeyAction);
      } else if (key >= 27 && key <= 41 && repeat == 0) {
        performKeyAction(AppState.keyActions[key - 27]);
      } else {
        screenKey(key, repeat);
      }
    } catch (Throwable t) {
      AppState.logError(t.toString(), "AK");
    }
    // Every key repaints, even one that failed.
    repaint();
  }

  // Menu item code of each shortcut key action (MenuList menu 73's list), 0 = handled apart
  private static final int[] ACTION_CODES = { 0, 0, 0, 0, 173, 6, 164, 48, 143, 144, 170, 208, 0, 232, 233, 0, 0,
      0, 0, 20, 0, 0, 0, 0, 0, 0, 4, 0, 2, 368, 376 };

  /**
   * Shortcut key actions (MenuList menu 73): the navigation ones; the others act through the
   * menu dispatch.
   */
  private void performKeyAction(int action) {
    switch (action) {
      case 1:
        if (menu == null) {
          openMenu((short) 1, null);
        } else {
          closeMenu();
        }
        break;
      case 2: openMenu((short) 65, null); break;
      // Actions 15 and 16 zoom like * and #.
      case 15: screenKey(10, (byte) 0); break;
      case 16: screenKey(11, (byte) 0); break;
      case 17: stepScreen(1); break;
      case 18: stepScreen(-1); break;
      // Actions 21 to 25 act as the arrows and fire, virtual keys 12 to 16.
      case 21: case 22: case 23: case 24: case 25: screenKey(action - 9, (byte) 0); break;
      case 27: openMenu((short) 33, null); break;
      case 3: openMenu((short) 45, null); break;
      case 12: openMenu((short) 54, null); break;
      case 31: openMenu((short) 80, null); break;
      case 20: keysLocked = false; break;
      case 32: showNotice(TrackFormat.formatDateTime(new java.util.Date(currentTime), 6, true), 3); break;
      // Other actions map to menu item codes through ACTION_CODES: action 4 is code 173, action 30
      // code 376; 0 entries do nothing.
      default:  // Actions that are menu item codes; the two toggles act as their checkboxes
        if (action > 0 && action < ACTION_CODES.length && ACTION_CODES[action] > 0) {
          int code = ACTION_CODES[action];
          // The theme and backlight items are made checked in the opposite state to the setting,
          // so performAction flips it.
          MenuItem item = code == 6 ? new MenuItem(6, "", true, AppState.displayTheme == 0)
              : code == 4 ? new MenuItem(4, "", true, !AppState.backlightOn) : new MenuItem(code, "");
          performAction(null, item);
          // A toggle is saved at once, as the menu saves its checkboxes.
          if (item.isTagged()) {
            AppState.saveSettings(null);
          }
        }
        break;
    }
  }

  /**
   * Keys on the current screen.
   */
  private void screenKey(int key, byte repeat) {
    // Held keys move the 3D view faster: 5 per repeat, up to 100.
    byte degree = (byte) Math.min(100, repeat * 5);
    switch (currentScreen) {
      case INFO:
        // Arrows and fire go to the page's option handler; * and # step to the previous or next
        // screen.
        if (key >= 12 && key <= 16 && repeat == 0) {
          RecordBuffer.handleMenuKey(this, key);
        } else if (key == 10 || key == 11) {
          stepScreen(key == 11 ? 1 : -1);
        }
        break;
      case WAYPOINTS:
        // Up or 2 and down or 8 move through the list.
        if (key == 12 || key == 2) {
          listIndex--;
        } else if (key == 13 || key == 8) {
          listIndex++;
        } else if ((key == 14 || key == 15) && repeat == 0) {
          // Groups 1..8 and 9, the search results
          TrackData.selectWaypointType((activeCategory + (key == 15 ? 0 : 7)) % 9 + 1);
          listIndex = 0;
        } else if (key == 16 && repeat == 0 && TrackData.visibleWaypoints.size() > 0) {
          listIndex = Math.max(0, Math.min(listIndex, TrackData.visibleWaypoints.size() - 1));
          selectedWaypoint = (Waypoint) TrackData.visibleWaypoints.elementAt(listIndex);
          openMenu((short) 10, null);
        }
        break;
      case GAUGES:
        if (key >= 10 && key <= 16 && repeat == 0) {
          RecordBuffer.handleOptionKey(this, gauges, key);
        }
        break;
      case VIS:
        // The 3D view maps 2, 8, 4 and 6 to position moves, 1, 3 and 5 to speed changes and
        // anything else to its navigation control.
        if (key == 2 || key == 8 || key == 4 || key == 6) {
          RecordBuffer.applyPositionControl(this, visualisation, key == 2 ? 12 : key == 8 ? 13 : key == 4 ? 14 : 15, degree);
        } else if (key == 1 || key == 3 || key == 5) {
          RecordBuffer.applyAccelerationControl(this, visualisation, key == 1 ? 10 : key == 3 ? 11 : 16, degree);
        } else {
          RecordBuffer.applyNavigationControl(this, visualisation, key, degree);
        }
        break;
      case GRAPHS:
        graphView.handleKey(key, repeat);
        break;
      default:
        mapKey(key, repeat);
        break;
    }
  }

  /**
   * Pan and zoom on the map, plan, navigation and route screens.
   */
  private void mapKey(int key, byte repeat) {
    int dx = 0, dy = 0;
    // A pan is an eighth of the screen width, a quarter after five repeats: 30 or 60 px on a 240
    // px screen.
    int step = screenWidth / (repeat > 5 ? 4 : 8);
    if (key == 12 || key == 2) {
      dy = -step;
    } else if (key == 13 || key == 8) {
      dy = step;
    } else if (key == 14 || key == 4) {
      dx = -step;
    } else if (key == 15 || key == 6) {
      dx = step;
    } else if (key == 10 || key == 11) {
      // Zoom acts on the first press only.
      if (repeat == 0) {
        zoom(key == 11);
      }
      return;
    } else if ((key == 16 || key == 5) && repeat == 0) {
      autoPan = true;
      // Fire or 5 follows the position again and sets flag 17, so the screen menu offers the
      // current location.
      flagsFor(currentScreen)[17] = true; // following: the screen menu offers the current location
      MapRenderer.resetDelay();
      return;
    } else {
      return;
    }
    // On the route screen up and down move the selection along the route and the view follows it,
    // instead of panning.
    if (currentScreen == ROUTE && (key == 12 || key == 13) && TrackData.routePoints.size() > 0) {
      mapView.selectedRoutePoint = Math.max(0, Math.min(TrackData.routePoints.size() - 1,
          mapView.selectedRoutePoint + (key == 13 ? 1 : -1)));
      autoPan = true;
      return;
    }
    pan(dx, dy);
  }

  /**
   * Moves the view of the current map-like screen by pixels.
   */
  private void pan(int dx, int dy) {
    autoPan = false;
    // Flag 17 cleared: the screen menu offers the map location.
    flagsFor(currentScreen)[17] = false; // panned: the screen menu offers the map location
    pauseUntil = currentTime + 500L;
    if (currentScreen == MAP && AppState.onlineMapStyle != 0) {
      // The tiled map moves by its own pixel and degree scales.
      mapView.mapLatitude -= dy / MapTile.getPixelScale();
      mapView.mapLongitude += dx / MapTile.getDegreeScale();
      return;
    }
    double scale = currentScreen == NAV ? mapView.navScale : currentScreen == ROUTE ? mapView.routeScale : mapView.planScale;
    double dLat = -dy / scale;
    // The longitude step uses the latitude of the last painted centre, with its cosine held at
    // 0.01 or more.
    double dLon = dx / (scale * Math.max(0.01, Math.cos(Math.toRadians(mapView.centerLat))));
    if (currentScreen == NAV) {
      mapView.navLatitude += dLat;
      mapView.navLongitude += dLon;
    } else if (currentScreen == ROUTE) {
      mapView.routeLatitude += dLat;
      mapView.routeLongitude += dLon;
    } else if (currentScreen == PLAN) {
      mapView.planLatitude += dLat;
      mapView.planLongitude += dLon;
    } else {
      mapView.mapLatitude += dLat;
      mapView.mapLongitude += dLon;
    }
  }

  private void zoom(boolean in) {
    // Each step zooms by 1.5.
    double f = in ? 1.5 : 1 / 1.5;
    if (currentScreen == MAP && AppState.onlineMapStyle != 0) {
      // The tiled map changes its zoom level instead: -1 for in, 1 for out.
      MapTile.changeZoom(in ? -1 : 1);
    } else if (currentScreen == NAV) {
      // Scales stay between 100 and 5,000,000 px per degree.
      mapView.navScale = Math.max(100, Math.min(5000000, mapView.navScale * f));
    } else if (currentScreen == ROUTE) {
      mapView.routeScale = Math.max(100, Math.min(5000000, mapView.routeScale * f));
    } else {
      mapView.planScale = Math.max(100, Math.min(5000000, mapView.planScale * f));
    }
    MapRenderer.resetDelay();
  }

  protected final void pointerPressed(int x, int y) {
    dragX = x;
    dragY = y;
    tap = false;
    try {
      // A tap only dismisses a shown message and brings up the next one.
      if (message != null) {
        message = null;
        nextMessage();
      } else if (menu != null) {
        int titleH = menu.isNoTitle() ? 0 : headerHeight + 2 * padding;
        // The row under the pointer, after the top padding and the title.
        int row = (y - 2 * padding - titleH) / rowHeight;
        int left = (screenWidth - menuWidth) / 2;
        // A tap outside the menu box goes back one menu; a tap on an enabled row of a loaded menu
        // selects it.
        if (x < left || x > left + menuWidth || y > 2 * padding + titleH + menuRows() * rowHeight) {
          menuBack();
        } else if (row >= 0 && y > 2 * padding + titleH) {
          int i = menu.getScrollOffset() + row;
          if (i < menu.size() && menu.itemAt(i).isEnabled() && menu.isIdle()) {
            menu.setSelectedIndex((short) i);
            selectItem(menu, menu.selectedItem());
          }
        }
        // Taps on a menu start no drag.
        dragX = -1;
      } else if (buttons != null) {
        int n = isMapScreen() ? buttons.length : 3;
        for (int i = 0; i < n; i++) {
          // A button press starts no drag: menu, previous or next screen, zoom in or out.
          if (buttons[i].contains(x, y)) {
            dragX = -1;
            if (i == 0) {
              openMenu((short) 1, null);
            } else if (i == 1 || i == 2) {
              stepScreen(i == 2 ? 1 : -1);
            } else {
              zoom(i == 3);
            }
            break;
          }
        }
        // Otherwise a press on the graphs starts a scroll, and with sketching on a map-like screen
        // it starts a new sketch.
        if (dragX >= 0 && currentScreen == GRAPHS) {
          graphView.dragScroll(true, x);
        } else if (dragX >= 0 && sketching && isMapScreen()) {
          sketchPoint(x, y, true);
        }
        // A tap can pick objects only on a map-like screen with sketching off.
        tap = dragX >= 0 && !sketching && isMapScreen();
      }
    } catch (Throwable t) {
      AppState.logError(t.toString(), "APP");
    }
    repaint();
  }

  protected final void pointerDragged(int x, int y) {
    // Drags that began on a menu, message or button, or during one, are ignored.
    if (dragX < 0 || menu != null || message != null) {
      return;
    }
    // A sketch under way grows by the dragged point instead of panning.
    if (sketch != null) {
      sketchPoint(x, y, false);
      repaint();
      return;
    }
    if (currentScreen == GRAPHS) {
      graphView.dragScroll(false, x);
    } else if (isMapScreen()) {
      // Any movement turns the tap into a drag.
      tap = tap && x == dragX && y == dragY;
      // The view moves against the pointer, so the map follows the finger.
      pan(dragX - x, dragY - y);
      dragX = x;
      dragY = y;
    }
    repaint();
  }

  protected final void pointerReleased(int x, int y) {
    dragX = -1;
    // Only an unmoved tap on a vector view (viewScale above 0) picks objects.
    if (tap && viewScale > 0) {
      tap = false;
      pickAt(x, y);
    }
    // The sketch ends with the drag and is saved.
    if (sketch != null) {
      sketch = null;
      TrackData.saveSketches();
    }
  }

  protected final void showNotify() {
    repaint();
  }
}
