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
  private static final String[] SCREEN_NAMES = { "Information", "Waypoints", "Route", "Map", "Plan",
      "Navigation", "Gauges", "Visualisation", "Graphs" };
  // Screen menus (MenuList types)
  private static final short[] SCREEN_MENUS = { 40, 10, 11, 7, 8, 17, 89, 50, 29 };

  // Virtual keys beyond AppState.keyCodes' documented ones: soft keys and clear
  private static final int KEY_MENU = 17, KEY_BACK = 18, KEY_CLEAR = 19;
  // Item code of gpsDeviceItem
  protected static final int GPS_DEVICE_CODE = 12;

  // Layout
  protected static int screenWidth = 240, screenHeight = 320;
  protected static int rowHeight = 16, lineHeight = 14, margin = 2, gap = 14, headerHeight = 14;
  protected static int menuWidth = 232, highWidth = 240;
  protected static int largeIconSize = 24, cellSize = 16, lineWidth = 2;
  protected static Image largeIconSheet, iconSheet;
  protected static Image[] tileImages;
  protected static int batteryLevel;

  // Clock: ms and whole seconds, kept current by the timer
  protected static long currentTime = System.currentTimeMillis();
  protected static int tickCount = (int) (currentTime / 1000L);
  protected static int statusUntil = 0;
  protected static long installTime = 0;

  // Sine and cosine at 0.2 degree steps (index 5 * degrees)
  protected static float[] coordBuffer = new float[1801], cosTable = new float[1801];

  static {
    for (int i = 0; i <= 1800; i++) {
      coordBuffer[i] = (float) Math.sin(Math.toRadians(i / 5.0));
      cosTable[i] = (float) Math.cos(Math.toRadians(i / 5.0));
    }
  }

  protected static int maxDelay = 1;
  protected static int loadingCount = 0;
  protected static int currentScreen = MAP;
  protected static byte activeCategory = 1;
  protected static int displayMode = 0;
  protected static byte pendingCode = 0;
  protected static boolean noHeights = false;
  protected static MenuItem gpsDeviceItem;
  protected static byte defaultSource = 0;

  // Message boxes waiting; each entry is {title, text, Byte type, Integer icon, Integer link}
  private static Vector alertQueue = new Vector();
  private static Alerts instance = null;
  private TextWrapper message = null;
  private int messageLink = -1;

  // Instance state
  protected MIDlet midlet;
  protected boolean flagBits = true;
  protected boolean running2 = false;
  protected Font font, smallFont, defaultFont, largeFont, boldSmallFont, boldFont, boldLargeFont, titleFont;

  protected MapView mapView = new MapView();
  protected TrackGraph graphView;
  protected Waypoint selectedWaypoint = null;
  protected Vector nearbyItems = new Vector();
  protected GeoLocation nearbyCentre = null;
  protected int[] infoPages = new int[0];
  protected int pageMode = 5;
  protected boolean sketching = false;
  protected byte[] bufferBytes = new byte[8];
  protected long pauseUntil = 0;
  protected boolean running = false, actionPending = false, alternateCycle = false, autoPan = true;
  protected int[] signalLevels = new int[2];
  protected boolean displayPending = false;

  // Read by MapRenderer
  protected int renderMode = MAP;
  protected boolean empty = true, dirty = false, labelsOn = true, simpleMarkers = false;
  protected int markerOffset = 1;

  private MapRenderer mapRenderer;
  private InstrumentRenderer gauges;
  private Alignment visualisation;
  private MenuList menu = null;
  private boolean menuRefresh = false;
  private int workCount = 0;
  private GpsBluetoothReader gpsReader = null;
  private String infoTitle = "";
  private int infoColumns = 1;
  private int listIndex = 0, listTop = 0;
  private boolean graphReady = false;
  private byte repeatCount = 0;
  private int dragX = -1, dragY = -1;
  private RoundButton[] buttons = null;
  private int pendingEvent = 0;
  private Vector pendingCommands = new Vector();

  public Alerts(MIDlet m) {
    midlet = m;
    instance = this;
    setFullScreenMode(true);
    currentTime = System.currentTimeMillis();
    tickCount = (int) (currentTime / 1000L);
    if (installTime == 0) {
      installTime = currentTime;
    }
    TMJ.engine = new WebWorker(this);

    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    titleFont = boldSmallFont;
    font = AppState.menuFontSize == 0 ? smallFont : AppState.menuFontSize == 1 ? defaultFont : largeFont;

    initLayout(getWidth(), getHeight());

    if (JourneyTracker.smoothedPoint != null) {
      mapView.centreAll(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude);
    }
    mapRenderer = new MapRenderer(this);
    gauges = new InstrumentRenderer(this);
    graphView = new TrackGraph(this);
    visualisation = new Alignment(this);

    gpsDeviceItem = new MenuItem(GPS_DEVICE_CODE, "Search for GPS Devices...");
    gpsDeviceItem.lock();
    if (System.getProperty("bluetooth.api.version") != null) {
      gpsDeviceItem.setDefault(true);
    }
    loadInfoPage();
    setMode((byte) currentScreen);

    running2 = true;
    new Thread(this, "TMJA").start();

    // Auto-connect to the most recent GPS device
    if (AppState.autoConnect && AppState.recentDevices != null && AppState.recentDevices.length > 0
        && AppState.recentDevices[0] != null && AppState.recentDevices[0].length() > 0) {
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
    margin = w > 320 ? 4 : 2;
    lineHeight = smallFont.getHeight();
    headerHeight = boldSmallFont.getHeight();
    gap = boldSmallFont.getHeight();
    rowHeight = font.getHeight() + 2 * margin;
    menuWidth = w - 4 * margin;
    highWidth = w;
    cellSize = w > 320 ? 24 : 16;
    largeIconSize = 2 * cellSize;
    lineWidth = w > 320 ? 3 : 2;
    markerOffset = w > 320 ? 2 : 1;
    iconSheet = drawIconSheet(cellSize);
    largeIconSheet = drawIconSheet(largeIconSize);
    tileImages = new Image[16];
    for (int i = 0; i < tileImages.length; i++) {
      tileImages[i] = Image.createImage(8, 8);
      Graphics g = tileImages[i].getGraphics();
      g.setColor(0xE8E8E8 - i * 0x0C0C0C);
      g.fillRect(0, 0, 8, 8);
      g.setColor(0xD0D0D0 - i * 0x0C0C0C);
      g.drawLine(0, 7, 7, 0);
    }
    GeoMath.setViewport(w, h);
    buttons = null;
    if (mapRenderer != null) {
      mapRenderer.updateImageSize();
    }
  }

  /**
   * An icon sheet of 8 x 17 cells, each a simple drawn symbol (no art exists).
   */
  private static Image drawIconSheet(int size) {
    final int[] colours = { 0xCC0000, 0x0066CC, 0x009900, 0xCC6600, 0x9900CC, 0x008888, 0x886600, 0x444444 };
    Image sheet = Image.createImage(8 * size, 17 * size);
    Graphics g = sheet.getGraphics();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 8 * size, 17 * size);
    for (int i = 0; i < 136; i++) {
      int x = (i % 8) * size, y = (i / 8) * size, d = size * 15 / 16 - 2;
      g.setColor(colours[(i / 8) % colours.length]);
      if (i % 3 == 0) {
        g.fillArc(x + 1, y + 1, d, d, 0, 360);
      } else if (i % 3 == 1) {
        g.fillRoundRect(x + 1, y + 1, d, d, d / 3, d / 3);
      } else {
        g.fillTriangle(x + 1 + d / 2, y + 1, x + 1, y + 1 + d, x + 1 + d, y + 1 + d);
      }
      g.setColor(0xFFFFFF);
      g.fillArc(x + 1 + d / 3, y + 1 + d / 3, d / 3 + 1, d / 3 + 1, 0, 360);
    }
    return sheet;
  }

  protected final void sizeChanged(int w, int h) {
    if (smallFont != null && w > 0 && h > 0) {
      initLayout(w, h);
      repaint();
    }
  }

  /**
   * Reports the basic or unlocked state at start. It never unlocks.
   */
  protected final void checkLicense() {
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
  protected final void stopTracking() {
    stopGps();
    // On its own thread, so the canvas can paint the status while TMJ saves
    new Thread() {
      public void run() {
        ((TMJ) midlet).destroyApp(true);
      }
    }.start();
  }

  // ---------------------------------------------------------------------------------------------
  // Timer

  public final void run() {
    int lastSecond = 0;
    while (running2) {
      try {
        currentTime = System.currentTimeMillis();
        tickCount = (int) (currentTime / 1000L);
        if (!flagBits) {
          if (tickCount != lastSecond) {
            lastSecond = tickCount;
            everySecond();
          }
          if (currentTime > pauseUntil) {
            MapRenderer.clampDelay();
          }
          handlePosted();
          repaint();
        }
        Thread.sleep(flagBits ? 500L : 250L);
      } catch (Throwable t) {
        AppState.logError(t.toString(), "AT");
      }
    }
  }

  private void everySecond() {
    SkyCalculator.updateSkyState(currentTime);
    loadingCount = TileDownloader.pendingCount();

    // GPS source chosen by GpsDeviceSelector, FileBrowser or InputScreen
    if (AppState.sourceSelected) {
      AppState.sourceSelected = false;
      startGps(BluetoothDiscovery.selectedSource);
    }
    if (gpsReader != null && !gpsReader.running) {
      gpsReader = null;
    }
    gpsDeviceItem.setLabel(gpsReader != null ? "Disconnect GPS" : "Search for GPS Devices...");

    // Message boxes expire
    if (message != null && message.expiryTime > 0 && message.expiryTime < currentTime) {
      message = null;
    }
    if (message == null && alertQueue.size() > 0) {
      nextMessage();
    }
  }

  /**
   * Starts the GPS reader for a "label#url" source, stopping the one running.
   */
  protected final void startGps(String source) {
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
    synchronized (pendingCommands) {
      pendingCommands.addElement(new Integer(menuType));
    }
  }

  /**
   * An event from another thread: 1 = search results are ready.
   */
  protected final void postEvent(byte code) {
    pendingEvent = code;
  }

  private void handlePosted() {
    while (pendingCommands.size() > 0) {
      int type;
      synchronized (pendingCommands) {
        type = ((Integer) pendingCommands.firstElement()).intValue();
        pendingCommands.removeElementAt(0);
      }
      for (MenuList m = menu; m != null; m = m.getParentMenu()) {
        if (m.getMenuType() == type) {
          m.buildItems();
        }
      }
    }
    if (menuRefresh && menu != null) {
      menuRefresh = false;
      menu.buildItems();
    }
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
    workCount = Math.max(0, workCount - 1);
    repaint();
  }

  /**
   * Re-reads the track from its start (TrackData reset the track points' flags).
   */
  protected final void resetTrackIndex() {
    mapView.selectedTrackPoint = -1;
    graphReady = false;
    MapRenderer.resetDelay();
  }

  protected final void refreshView() {
    MapRenderer.resetDelay();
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
      return JourneyTracker.smoothedPoint.copy();
    }
    return new GeoLocation(lat, lon, VectorTile.altitudeAt(lat, lon));
  }

  /**
   * Switches to a screen.
   */
  protected final void setMode(byte screen) {
    currentScreen = screen;
    for (int i = 0; i < PAGE_ORDER.length; i++) {
      if (PAGE_ORDER[i] == screen) {
        pageMode = i;
      }
    }
    listIndex = 0;
    listTop = 0;
    graphReady = false;
    if (screen == WAYPOINTS) {
      TrackData.refreshVisibleWaypoints();
    } else if (screen == GAUGES) {
      gauges.setPage(bufferBytes[3]);
    } else if (screen == INFO) {
      loadInfoPage();
    }
    MapRenderer.resetDelay();
    repaint();
  }

  private void stepScreen(int step) {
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
    infoPages = new int[0];
    infoTitle = "Information";
    String[] defs = AppState.infoPageDefs;
    if (defs == null || defs.length == 0) {
      return;
    }
    if (bufferBytes[0] < 0 || bufferBytes[0] >= defs.length) {
      bufferBytes[0] = 0;
    }
    if (defs[bufferBytes[0]] == null) {
      return;
    }
    Tokenizer t = new Tokenizer(defs[bufferBytes[0]]);
    try {
      infoColumns = Math.max(1, Math.min(3, Integer.parseInt(t.next().trim())));
    } catch (Exception e) {
      infoColumns = 1;
    }
    if (t.hasMore()) {
      infoTitle = t.next();
    }
    Vector v = new Vector();
    while (t.hasMore()) {
      v.addElement(new Integer(AppState.instrumentCode(t.next())));
    }
    infoPages = new int[v.size()];
    for (int i = 0; i < infoPages.length; i++) {
      infoPages[i] = ((Integer) v.elementAt(i)).intValue();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Messages

  /**
   * Shows a message box that expires. type: 1 info, 2 alert, 4 alarm, 8 error.
   */
  protected static void show(String title, String text, byte type, int icon) {
    queue(title, text, type, icon, -1);
  }

  private static void queue(String title, String text, byte type, int icon, int link) {
    synchronized (alertQueue) {
      alertQueue.addElement(new Object[] { title, text, new Byte(type), new Integer(icon), new Integer(link) });
    }
    if (instance != null) {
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
      text = text + "\n\n" + description.replace('\u00a0', ' ').trim();
    }
    show(title, text, type, icon);
  }

  /**
   * As show; while it is shown the left and right keys select the previous or next waypoint.
   */
  protected static void showExtended(String title, String text, byte type, int icon, int section) {
    queue(title, text + "\n\n< Previous  |  Next >", type, icon, section);
  }

  /**
   * A one-line notice shown for the given seconds.
   */
  protected static void showNotice(String text, int seconds) {
    queue(text, null, (byte) 0, -seconds, -1);
  }

  /**
   * Something the menus show changed (names from the server): rebuild the open menu, repaint.
   */
  protected static void refreshAlerts() {
    if (instance != null) {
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
    int life = type == 0 ? -icon * 1000 : type == 4 ? 30000 : type == 8 ? 20000 : type == 1 ? 15000 : 10000;
    TextWrapper box = new TextWrapper((String) a[0], (String) a[1], screenWidth, screenHeight, false,
        smallFont, boldSmallFont, boldFont, life);
    if (type != 0 && icon > 0) {
      box.setIcon(icon);
    }
    messageLink = ((Integer) a[4]).intValue();
    message = box;
    try {
      Display display = Display.getDisplay(midlet);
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
    g.setClip(0, 0, screenWidth, screenHeight);
    if (!running2 && midlet != null) {
      paintStatus(g, ((TMJ) midlet).statusText);
      return;
    }
    if (workCount > 0) {
      paintStatus(g, "Please Wait...");
      return;
    }
    try {
      paintScreen(g);
    } catch (Throwable t) {
      AppState.logError(t.toString(), "AP" + currentScreen);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    if (tickCount < statusUntil || (!GpsBluetoothReader.connected && gpsReader != null)) {
      g.setFont(smallFont);
      g.setColor(0xFFFFFF);
      g.fillRect(0, screenHeight - lineHeight, smallFont.stringWidth(GpsBluetoothReader.gpsStatus) + 4, lineHeight);
      g.setColor(0x000000);
      g.drawString(GpsBluetoothReader.gpsStatus, 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (hasPointerEvents() && menu == null) {
      paintButtons(g);
    }
    if (menu != null) {
      try {
        paintMenu(g);
      } catch (Throwable t) {
        AppState.logError(t.toString(), "APM");
      }
    }
    if (message != null) {
      g.setClip(0, 0, screenWidth, screenHeight);
      message.paint(g, 0x000000, 0xFFFFE0);
    }
  }

  private void paintStatus(Graphics g, String text) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0x000000);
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
        if (autoPan && mapView.selectedRoutePoint >= 0 && mapView.selectedRoutePoint < TrackData.routePoints.size()) {
          GeoLocation p = ((GeoPoint) TrackData.routePoints.elementAt(mapView.selectedRoutePoint)).coords;
          mapView.routeLatitude = p.latitude;
          mapView.routeLongitude = p.longitude;
        }
        paintVector(g, ROUTE, mapView.routeLatitude, mapView.routeLongitude, mapView.routeScale, 0);
        break;
      case MAP:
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
        if (GpsBluetoothReader.fixValid) {
          mapView.navLatitude = here.latitude;
          mapView.navLongitude = here.longitude;
        }
        paintVector(g, NAV, mapView.navLatitude, mapView.navLongitude, mapView.navScale,
            GpsBluetoothReader.courseDegrees);
        break;
      case GAUGES:
        gauges.paint(g);
        break;
      case VIS:
        visualisation.paint(g);
        mapView.visLatitude = visualisation.centerLat;
        mapView.visLongitude = visualisation.centerLon;
        break;
      case GRAPHS:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (TrackData.trackPoints.size() > 1 && TrackData.trackSections.size() > 0) {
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
    g.fillRect(0, 0, screenWidth, headerHeight + 2 * margin);
    g.setColor(0xFFFFFF);
    g.setFont(boldSmallFont);
    g.drawString(title, screenWidth / 2, margin, Graphics.TOP | Graphics.HCENTER);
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
    int top = headerHeight + 2 * margin;
    if (infoPages.length == 0) {
      paintCentred(g, "No Fields");
      return;
    }
    int rows = (infoPages.length + infoColumns - 1) / infoColumns;
    int w = screenWidth / infoColumns, h = Math.max(rowHeight, (screenHeight - top) / rows);
    for (int i = 0; i < infoPages.length; i++) {
      int x = (i % infoColumns) * w, y = top + (i / infoColumns) * h;
      g.setColor((i / infoColumns + i % infoColumns) % 2 == 0 ? 0xF0F0F0 : 0xFFFFFF);
      g.fillRect(x, y, w, h);
      g.setColor(0x000000);
      g.setFont(boldSmallFont);
      g.setClip(x, y, w, h);
      g.drawString(TrackFormat.fieldLabel(infoPages[i]), x + margin, y + margin, Graphics.TOP | Graphics.LEFT);
      drawTwoFontText(g, TrackFormat.formatField(infoPages[i]), h > 2 * largeFont.getHeight() ? largeFont : defaultFont,
          smallFont, " ", x + w - margin, y + h - margin, w - 2 * margin, Graphics.RIGHT, Graphics.BOTTOM);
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
    String group = activeCategory == 9 ? "Search Results"
        : (AppState.groupNames != null && activeCategory > 0 && activeCategory < AppState.groupNames.length
            && AppState.groupNames[activeCategory] != null) ? AppState.groupNames[activeCategory] : "Waypoints";
    paintTitle(g, group + " [" + list.size() + "]");
    int top = headerHeight + 2 * margin;
    int rows = Math.max(1, (screenHeight - top) / rowHeight);
    if (list.size() == 0) {
      paintCentred(g, "No Waypoints");
      return;
    }
    listIndex = Math.max(0, Math.min(listIndex, list.size() - 1));
    listTop = Math.max(Math.min(listTop, listIndex), listIndex - rows + 1);
    g.setFont(font);
    for (int i = listTop; i < list.size() && i < listTop + rows; i++) {
      Waypoint w = (Waypoint) list.elementAt(i);
      int y = top + (i - listTop) * rowHeight;
      if (i == listIndex) {
        g.setColor(0x99CCFF);
        g.fillRect(0, y, screenWidth, rowHeight);
      }
      if (w.kind >= 0 && w.kind < 136) {
        Painter.drawImageRegion(g, iconSheet, (w.kind % 8) * cellSize, (w.kind / 8) * cellSize, cellSize * 15 / 16,
            cellSize * 15 / 16, margin, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
      }
      g.setColor(0x000000);
      g.drawString(w.name, cellSize + 2 * margin, y + margin, Graphics.TOP | Graphics.LEFT);
      String d = TrackFormat.formatDistance(GeoLocation.groundDistance(JourneyTracker.smoothedPoint, w.position));
      g.setColor(0xFFFFFF);
      g.fillRect(screenWidth - font.stringWidth(d) - 2 * margin, y + 1, font.stringWidth(d) + 2 * margin, rowHeight - 2);
      g.setColor(i == listIndex ? 0x000000 : 0x444444);
      g.drawString(d, screenWidth - margin, y + margin, Graphics.TOP | Graphics.RIGHT);
    }
  }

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
    double scaleLon = scale * Math.cos(Math.toRadians(lat));
    if (AppState.vectorMapsEnabled && (flags[22] || screen == MAP)) {
      VectorTile.loadTilesAround(lat, lon, screenWidth, screenHeight, scaleLon);
    }
    empty = !VectorTile.anyLoaded() && TrackData.trackPoints.size() == 0 && TrackData.shownWaypoints.size() == 0
        && TrackData.routePoints.size() == 0 && TrackData.sketches.size() == 0;
    int a = ((int) (heading * 5) % 1800 + 1800) % 1800;
    g.setColor(0xF2F2F2);
    g.fillRect(0, 0, screenWidth, screenHeight);
    mapRenderer.drawRotatedImage(g, lat, lon, scaleLon, scale, 0, 0, heading, heading == 0 ? 0f : coordBuffer[a],
        heading == 0 ? 1f : cosTable[a], 1.0);
    mapView.centerLat = lat;
    mapView.centerLon = lon;
    paintOverlay(g, flags, screen == NAV ? heading : 0f);
  }

  /**
   * Map screen: online/folder raster tiles, else the offline map file, else the vector map.
   */
  private void paintMap(Graphics g) {
    double lat = mapView.mapLatitude, lon = mapView.mapLongitude;
    renderMode = MAP;
    g.setColor(0xE0E0E0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (AppState.profileIndex != 0) {
      MapTile.setCenter(lat, lon);
      MapTile.drawTiles(this, g, screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
      double pxLat = MapTile.getPixelScale(), pxLon = MapTile.getDegreeScale();
      paintTrackLines(g, lat, lon, pxLat, pxLon);
    } else if (VectorMap.hasMaps()) {
      paintMapFile(g, lat + MapTransform.offsetY, lon + MapTransform.offsetX);
    } else {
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
    MapItem map = VectorMap.getMapAt(VectorMap.findMapIndex(lon, lon, lat, lat, 0));
    if (map == null || map.maxX <= map.minX || map.maxY <= map.minY) {
      paintCentred(g, "Outside Map");
      return;
    }
    double pxLon = (double) map.tilesX * map.tileWidth / (map.maxX - map.minX);
    double pxLat = (double) map.tilesY * map.tileHeight / (map.maxY - map.minY);
    double left = lon - screenWidth / 2 / pxLon, right = lon + screenWidth / 2 / pxLon;
    double top = lat - screenHeight / 2 / pxLat, bottom = lat + screenHeight / 2 / pxLat;
    int[] index = VectorMap.getMapIndices(left, right, top, bottom);
    for (int i = 0; i < index.length; i++) {
      if (index[i] >= 0) {
        Image img = VectorMap.getCachedImage(index[i]);
        if (img != null) {
          int x = screenWidth / 2 + (int) ((VectorMap.getMapLeft(index[i]) - lon) * pxLon);
          int y = screenHeight / 2 + (int) ((lat - VectorMap.getMapTop(index[i])) * pxLat);
          g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    paintTrackLines(g, lat, lon, pxLat, pxLon);
  }

  /**
   * The track and route as lines over a raster map (linear scale around the centre).
   */
  private void paintTrackLines(Graphics g, double lat, double lon, double pxLat, double pxLon) {
    int cx = screenWidth / 2, cy = screenHeight / 2;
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
    GeoLocation here = JourneyTracker.smoothedPoint;
    int x = cx + (int) ((here.longitude - lon) * pxLon), y = cy - (int) ((here.latitude - lat) * pxLat);
    g.setColor(0x0000FF);
    g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
  }

  /**
   * Crosshair, direction arrow, scale and location text over a map-like screen.
   */
  private void paintOverlay(Graphics g, boolean[] flags, float rotation) {
    int cx = screenWidth / 2, cy = screenHeight / 2;
    if (flags[6] || !autoPan) {
      g.setColor(0x000000);
      g.drawLine(cx - 8, cy, cx + 8, cy);
      g.drawLine(cx, cy - 8, cx, cy + 8);
    }
    if (flags[12] && GpsBluetoothReader.fixValid) {
      g.setColor(0x0000CC);
      int a = ((int) ((GpsBluetoothReader.courseDegrees - rotation) * 5) % 1800 + 1800) % 1800;
      Painter.drawArrowHead(g, cx + (int) (2 * cellSize * coordBuffer[a]), cy - (int) (2 * cellSize * cosTable[a]), cx, cy, false);
    }
    if (flags[3]) {
      g.setFont(smallFont);
      String s = TrackFormat.formatLatLon(mapView.centerLat, mapView.centerLon);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, smallFont.stringWidth(s) + 2 * margin, lineHeight);
      g.setColor(0x000000);
      g.drawString(s, margin, 0, Graphics.TOP | Graphics.LEFT);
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
    int i = text.indexOf(sep);
    String a = i < 0 ? text : text.substring(0, i);
    String b = i < 0 ? "" : text.substring(i);
    if (big.stringWidth(a) + small.stringWidth(b) > w && big != small) {
      big = small;
    }
    int width = big.stringWidth(a) + small.stringWidth(b);
    int left = hAnchor == Graphics.RIGHT ? x - width : hAnchor == Graphics.HCENTER ? x - width / 2 : x;
    int base;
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
    if (i < 0 || f.stringWidth(text) <= w) {
      drawTwoFontText(g, text, f, f, "\n", x, vAnchor == Graphics.TOP ? y + (h - f.getHeight()) / 2 : vAnchor == Graphics.BOTTOM
          ? y - (h - f.getHeight()) / 2 : y, w, hAnchor, vAnchor == Graphics.BASELINE ? Graphics.BASELINE : vAnchor);
      return;
    }
    int top = vAnchor == Graphics.BOTTOM ? y - h : vAnchor == Graphics.VCENTER ? y - h / 2 : y;
    int anchor = Graphics.TOP | (hAnchor == Graphics.RIGHT ? Graphics.RIGHT : hAnchor == Graphics.HCENTER ? Graphics.HCENTER : Graphics.LEFT);
    g.drawString(text.substring(0, i), x, top, anchor);
    g.drawString(text.substring(i + sep.length()), x, top + h / 2, anchor);
  }

  /**
   * Touch buttons: menu, previous and next screen, and zoom on the map-like screens.
   */
  private void paintButtons(Graphics g) {
    if (buttons == null) {
      int h = rowHeight + 2 * margin, y = screenHeight - margin;
      buttons = new RoundButton[] {
          new RoundButton("Menu", 0, smallFont, margin, y, screenWidth / 4, h, Graphics.LEFT | Graphics.BOTTOM),
          new RoundButton("<", 1, smallFont, screenWidth / 2 - margin, y, screenWidth / 6, h, Graphics.RIGHT | Graphics.BOTTOM),
          new RoundButton(">", 2, smallFont, screenWidth / 2 + margin, y, screenWidth / 6, h, Graphics.LEFT | Graphics.BOTTOM),
          new RoundButton("+", 3, smallFont, screenWidth - margin, margin, screenWidth / 6, h, Graphics.RIGHT | Graphics.TOP),
          new RoundButton("-", 4, smallFont, screenWidth - margin, 2 * margin + h, screenWidth / 6, h, Graphics.RIGHT | Graphics.TOP) };
    }
    int n = isMapScreen() ? buttons.length : 3;
    for (int i = 0; i < n; i++) {
      buttons[i].paint(g, false, false);
    }
  }

  private boolean isMapScreen() {
    return currentScreen == MAP || currentScreen == PLAN || currentScreen == NAV || currentScreen == ROUTE;
  }

  // ---------------------------------------------------------------------------------------------
  // Menus

  private int menuRows() {
    return Math.max(1, (screenHeight - headerHeight - 4 * margin) / rowHeight);
  }

  /**
   * Opens menu type over the current one (a sub-menu when a menu is open).
   */
  protected final void openMenu(short type, MenuItem parentItem) {
    MenuList m = new MenuList(type, parentItem, this);
    if (menu != null) {
      m.setParentMenu(menu);
    }
    menu = m;
    m.setSelectedIndex((short) 0);
    moveSelection(0);
    m.updateScroll(-1, menuRows(), true);
    repaint();
  }

  private void menuBack() {
    MenuList parent = menu.getParentMenu();
    menu.clearItems();
    menu = parent;
    if (menu != null) {
      menu.clampScroll(menuRows());
    }
    repaint();
  }

  protected final void closeMenu() {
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
    if (n == 0) {
      return;
    }
    int i = Math.max(0, menu.getSafeSelectedIndex());
    for (int k = 0; k < n; k++) {
      if (step != 0 || k > 0) {
        i = (i + (step < 0 ? -1 : 1) + n) % n;
      }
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
    int titleH = m.isNoTitle() ? 0 : headerHeight + 2 * margin;
    int h = Math.min(screenHeight - 2 * margin, titleH + Math.min(rows, Math.max(1, m.size())) * rowHeight + 2 * margin);
    int y = margin;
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
      if (m.getTypedText().length() > 0) {
        title = m.getTypedText() + "_";
      } else if (!m.isIdle()) {
        title = title + " ...";
      }
      g.drawString(title, x + menuWidth / 2, y + margin, Graphics.TOP | Graphics.HCENTER);
    }
    int top = y + titleH + margin;
    int offset = m.getScrollOffset();
    int selected = m.getSafeSelectedIndex();
    g.setFont(font);
    for (int i = offset; i < m.size() && i < offset + rows; i++) {
      MenuItem item = m.itemAt(i);
      int ry = top + (i - offset) * rowHeight;
      if (item.getCode() == 346 && !item.isEnabled()) {
        continue;  // padding row under a text page
      }
      if (i == selected) {
        g.setColor(0x99CCFF);
        g.fillRect(x, ry, menuWidth, rowHeight);
      }
      if (item.isDefault() && i > offset) {
        g.setColor(0xAAAAAA);
        g.drawLine(x + margin, ry, x + menuWidth - margin, ry);
      }
      int tx = x + margin;
      if (item.hasOffset() && item.getOffset() < 136) {
        Painter.drawImageRegion(g, iconSheet, (item.getOffset() % 8) * cellSize, (item.getOffset() / 8) * cellSize,
            cellSize * 15 / 16, cellSize * 15 / 16, tx, ry + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        tx += cellSize + margin;
      }
      if (item.isTagged() || item.hasCheckbox()) {
        int b = font.getHeight() - 4;
        g.setColor(0x000000);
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
        tx += b + 2 * margin;
      }
      g.setColor(item.isEnabled() ? 0x000000 : 0x999999);
      String label = item.isRangeMode() ? item.getTitle() + ": " + item.formatValue() : item.toString();
      if (item.isStarred() && !AppState.unlocked) {
        label = label + " *";
      }
      if (item.hasWeight() || item.isListMode() || item.isRangeMode()) {
        g.drawString(item.hasWeight() ? ">" : "<>", x + menuWidth - margin, ry + margin, Graphics.TOP | Graphics.RIGHT);
      }
      g.setClip(x, ry, menuWidth - 3 * margin - font.stringWidth("<>"), rowHeight);
      g.drawString(label, tx, ry + margin, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    if (m.hasTextLines()) {
      String[] lines = m.getTextLines();
      int ty = top - offset * rowHeight;
      for (int i = 0; i < lines.length; i++, ty += lineHeight) {
        if (ty >= top && ty + lineHeight <= y + h) {
          boolean heading = lines[i].startsWith(">");
          g.setFont(heading ? boldFont : font);
          g.setColor(0x000000);
          g.drawString(heading ? lines[i].substring(1).trim() : lines[i], x + 2 * margin, ty, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if (m.size() > rows) {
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
    if (key == KEY_BACK || key == KEY_CLEAR) {
      menuBack();
      return;
    }
    if (!m.isIdle() || m.size() == 0) {
      return;
    }
    MenuItem item = m.getSafeSelectedIndex() >= 0 ? m.selectedItem() : null;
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
   */
  private void selectItem(MenuList m, MenuItem item) {
    if (!item.isEnabled()) {
      return;
    }
    if (item.hasWeight()) {
      openMenu(item.getWeight(), item);
      return;
    }
    if (item.hasCheckbox()) {
      m.markByType(item.getValue());
    } else if (item.isTagged()) {
      item.setChecked(!item.isChecked());
    } else if (item.isListMode()) {
      item.stepForward(0);
    } else if (item.isRangeMode()) {
      item.increaseValue(0);
    }
    menuAction(m, item);
  }

  private void menuAction(MenuList m, MenuItem item) {
    boolean close = !item.isListMode() && !item.isRangeMode() && !item.isTagged() && !item.hasCheckbox() && item.isActive();
    performAction(m, item);
    if (close && menu == m) {
      closeMenu();
    }
    repaint();
  }

  // ---------------------------------------------------------------------------------------------
  // Item actions: what each menu item code does

  /**
   * Acts on a selected (or changed) menu item by its code. For now: exit and the GPS device
   * item; sub-menus are opened by selectItem. The other codes (settings, tools, screens...) are
   * filled in with the menu dispatch.
   */
  private void performAction(MenuList m, MenuItem item) {
    int code = item.getCode();
    if (item.isStarred() && !AppState.unlocked) {
      show("Full Version", "This feature is available in the full version of TMJ-Mobile.", (byte) 1, 0);
      return;
    }
    switch (code) {
      case 1:  // Exit
        if (AppState.confirmExit) {
          closeMenu();
          new ConfirmAlert(midlet, this, 6, AlertType.CONFIRMATION).show();
        } else {
          stopTracking();
        }
        break;
      case GPS_DEVICE_CODE:  // gpsDeviceItem: disconnect, or search for Bluetooth devices
        if (gpsReader != null) {
          stopGps();
        } else {
          closeMenu();
          new GpsDeviceSelector(midlet, this);
        }
        break;
      default:
        break;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Keys and pointer

  /**
   * Maps a key code to a virtual key: its index in AppState.keyCodes, else the keypad and game
   * actions (0-9 digits, 10 '*', 11 '#', 12-15 up/down/left/right, 16 fire, 17/18 soft keys).
   */
  private int virtualKey(int keyCode) {
    int[] codes = AppState.keyCodes;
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
    handleKey(virtualKey(keyCode), (byte) 0);
  }

  protected final void keyRepeated(int keyCode) {
    if (repeatCount < 100) {
      repeatCount++;
    }
    handleKey(virtualKey(keyCode), repeatCount);
  }

  protected final void keyReleased(int keyCode) {
    repeatCount = 0;
  }

  private void handleKey(int key, byte repeat) {
    if (key < 0 || !running2) {
      return;
    }
    try {
      if (message != null) {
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
    repaint();
  }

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
      case 15: screenKey(10, (byte) 0); break;
      case 16: screenKey(11, (byte) 0); break;
      case 17: stepScreen(1); break;
      case 18: stepScreen(-1); break;
      case 21: case 22: case 23: case 24: case 25: screenKey(action - 9, (byte) 0); break;
      case 27: openMenu((short) 33, null); break;
      default: break;
    }
  }

  /**
   * Keys on the current screen.
   */
  private void screenKey(int key, byte repeat) {
    byte degree = (byte) Math.min(100, repeat * 5);
    switch (currentScreen) {
      case INFO:
        if (key >= 12 && key <= 16 && repeat == 0) {
          RecordBuffer.handleMenuKey(this, key);
        } else if (key == 10 || key == 11) {
          stepScreen(key == 11 ? 1 : -1);
        }
        break;
      case WAYPOINTS:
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
      if (repeat == 0) {
        zoom(key == 11);
      }
      return;
    } else if ((key == 16 || key == 5) && repeat == 0) {
      autoPan = true;
      MapRenderer.resetDelay();
      return;
    } else {
      return;
    }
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
    pauseUntil = currentTime + 500L;
    if (currentScreen == MAP && AppState.profileIndex != 0) {
      mapView.mapLatitude -= dy / MapTile.getPixelScale();
      mapView.mapLongitude += dx / MapTile.getDegreeScale();
      return;
    }
    double scale = currentScreen == NAV ? mapView.navScale : currentScreen == ROUTE ? mapView.routeScale : mapView.planScale;
    double dLat = -dy / scale;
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
    double f = in ? 1.5 : 1 / 1.5;
    if (currentScreen == MAP && AppState.profileIndex != 0) {
      MapTile.changeZoom(in ? -1 : 1);
    } else if (currentScreen == NAV) {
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
    try {
      if (message != null) {
        message = null;
        nextMessage();
      } else if (menu != null) {
        int titleH = menu.isNoTitle() ? 0 : headerHeight + 2 * margin;
        int row = (y - 2 * margin - titleH) / rowHeight;
        int left = (screenWidth - menuWidth) / 2;
        if (x < left || x > left + menuWidth || y > 2 * margin + titleH + menuRows() * rowHeight) {
          menuBack();
        } else if (row >= 0 && y > 2 * margin + titleH) {
          int i = menu.getScrollOffset() + row;
          if (i < menu.size() && menu.itemAt(i).isEnabled() && menu.isIdle()) {
            menu.setSelectedIndex((short) i);
            selectItem(menu, menu.selectedItem());
          }
        }
        dragX = -1;
      } else if (buttons != null) {
        int n = isMapScreen() ? buttons.length : 3;
        for (int i = 0; i < n; i++) {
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
        if (dragX >= 0 && currentScreen == GRAPHS) {
          graphView.dragScroll(true, x);
        }
      }
    } catch (Throwable t) {
      AppState.logError(t.toString(), "APP");
    }
    repaint();
  }

  protected final void pointerDragged(int x, int y) {
    if (dragX < 0 || menu != null || message != null) {
      return;
    }
    if (currentScreen == GRAPHS) {
      graphView.dragScroll(false, x);
    } else if (isMapScreen()) {
      pan(dragX - x, dragY - y);
      dragX = x;
      dragY = y;
    }
    repaint();
  }

  protected final void pointerReleased(int x, int y) {
    dragX = -1;
  }

  protected final void showNotify() {
    repaint();
  }
}
