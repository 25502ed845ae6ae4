package ralvaria;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.sun.net.httpserver.HttpHandler;

/** Test helper for the map tests: the stand-in server, menus and the screen as the user sees them. */
final class MapsPhone {

  static final int FIRE = -5;

  /** Paths (with query) the server was asked for, in order. */
  static final java.util.List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  /** Starts the stand-in tile server on a free port and points the app's servers at it. */
  static stubs.Server startServer() throws Exception {
    // Port 0 takes a free port, so runs don't clash.
    stubs.Server server = new stubs.Server(0, Files.createTempDirectory("maps-server"));
    server.handle("/", logged(new stubs.Tiles()));
    server.handle("/vtile.php", logged(new stubs.VectorTiles()));
    EmulatedPhone.server = "localhost:" + server.getPort();
    return server;
  }

  private static HttpHandler logged(HttpHandler handler) {
    return exchange -> {
      // Logged before handling, so the list follows the order of arrival.
      requests.add(exchange.getRequestURI().toString());
      handler.handle(exchange);
    };
  }

  /** Opens the menu and selects the item with the code in it, as the joystick does. */
  static void choose(Alerts main, int menuType, int code) throws Exception {
    dismissMessages(main);
    main.closeMenu();
    main.openMenu((short) menuType, null);
    MenuList menu = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < menu.size(); i++) {
      // Matched by code only; weighted sub-menu entries are not found here.
      if (menu.itemAt(i).getCode() == code) {
        menu.setSelectedIndex((short) i);
        EmulatedPhone.press(FIRE);
        return;
      }
    }
    throw new AssertionError("no item " + code + " in menu " + menuType);
  }

  /** Presses the key on the screen itself (a key first closes a message box or notice shown). */
  static void key(Alerts main, int keyCode) throws Exception {
    dismissMessages(main);
    EmulatedPhone.press(keyCode);
  }

  /** Zooms the raster map with '#' (in) or '*' (out) to the level (a notice may take a key). */
  static void zoomTo(Alerts main, int zoom) throws Exception {
    // A notice may swallow a key, so the zoom is checked again each round, for 10 presses at most.
    for (int i = 0; i < 10 && MapTile.getZoom() != zoom; i++) {
      key(main, MapTile.getZoom() < zoom ? '#' : '*');
      Thread.sleep(150);
    }
    org.junit.Assert.assertEquals(zoom, MapTile.getZoom());
  }

  private static void dismissMessages(Alerts main) throws Exception {
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE);
    }
  }

  /** Labels of the items of a menu. */
  static java.util.List<String> labels(Alerts main, int menuType) throws Exception {
    main.closeMenu();
    main.openMenu((short) menuType, null);
    MenuList menu = (MenuList) EmulatedPhone.field(main, "menu");
    // Labels are read only once the menu is idle.
    EmulatedPhone.waitUntil("menu " + menuType, 5000, () -> menu.isIdle());
    java.util.List<String> labels = new ArrayList<String>();
    for (int i = 0; i < menu.size(); i++) {
      labels.add(menu.itemAt(i).getLabel());
    }
    main.closeMenu();
    return labels;
  }

  /** Answers OK on the confirmation shown. */
  static void confirm() throws Exception {
    EmulatedPhone.waitUntil("a confirmation", 5000, () -> EmulatedPhone.current() instanceof Alert);
    Alert alert = (Alert) EmulatedPhone.current();
    // The alert's commands are read by reflection to find OK.
    Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object c : (Vector<?>) commands.invoke(alert)) {
      if (((Command) c).getCommandType() == Command.OK) {
        EmulatedPhone.display().commandAction((Command) c, alert);
        EmulatedPhone.waitUntil("the main screen", 5000, () -> EmulatedPhone.current() instanceof Alerts);
        return;
      }
    }
    throw new AssertionError("no OK on " + alert.getTitle());
  }

  /** Enables the web (Web menu, "Enable Web", then OK on the internet prompt) for a set-up account. */
  static void enableWeb(Alerts main) throws Exception {
    // An account must be set before Enable Web.
    AppState.userName = "maps";
    AppState.deviceCode = "1001";
    AppState.password = "trail42";
    choose(main, 5, 2);
    confirm();
  }

  /** The main screen's pixels (RGB, row by row) as it paints now. */
  static int[] screen(Alerts main) {
    Image image = Image.createImage(Alerts.screenWidth, Alerts.screenHeight);
    // This paints on the caller's thread, not through callSerially.
    main.paint(image.getGraphics());
    int[] px = new int[Alerts.screenWidth * Alerts.screenHeight];
    image.getRGB(px, 0, Alerts.screenWidth, 0, 0, Alerts.screenWidth, Alerts.screenHeight);
    for (int i = 0; i < px.length; i++) {
      px[i] &= 0xFFFFFF;
    }
    return px;
  }

  /** How many pixels of the main screen have the colour. */
  static int pixels(Alerts main, int rgb) {
    int n = 0;
    for (int p : screen(main)) {
      if (p == rgb) {
        n++;
      }
    }
    return n;
  }

  /** Picks the entries in turn in the file browser's lists, as Select on each does. */
  static void pickFile(String... names) throws Exception {
    for (String name : names) {
      EmulatedPhone.waitUntil(name + " in the file browser", 5000, () -> indexOf(name) >= 0);
      List list = (List) EmulatedPhone.current();
      list.setSelectedIndex(indexOf(name), true);
      // The browser is reached through the list's command listener, read by reflection.
      Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
      listener.setAccessible(true);
      Object browser = listener.invoke(list);
      EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(browser, "selectCommand"), list);
    }
  }

  private static int indexOf(String name) {
    if (!(EmulatedPhone.current() instanceof List)) {
      return -1;
    }
    List list = (List) EmulatedPhone.current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /** The titles of the message shown and those waiting. */
  static java.util.List<String> messages(Alerts main) throws Exception {
    java.util.List<String> titles = new ArrayList<String>();
    Object shown = EmulatedPhone.field(main, "message");
    if (shown != null) {
      // A message's first line is its title; queued alerts are arrays with the title first.
      titles.add((String) ((Vector<?>) EmulatedPhone.field(shown, "lines")).elementAt(0));
    }
    for (Object waiting : (Vector<?>) EmulatedPhone.field(main, "alertQueue")) {
      titles.add((String) ((Object[]) waiting)[0]);
    }
    return titles;
  }

  private MapsPhone() {}

  /**
   * Caches the hand-built vector tile (MapsRulesTest.vectorTile) around this place at every vector
   * level, whichever the plan screen's scale asks for, and shows it on the plan screen.
   */
  static void planOnCachedVectorTile(Alerts main, double lat, double lon) throws Exception {
    // Every vector level 7 to 10 is cached, since the plan's scale decides which one is loaded.
    for (int z = 7; z <= 10; z++) {
      int row = GeoMath.latToTileRow(lat, z), col = GeoMath.lonToTileColumn(lon, z);
      byte[] tile = MapsRulesTest.vectorTile(z, row, col);
      MapCache.storeData("tmjv:t3z" + z + "r" + row + "c" + col + ".tmj", tile, tile.length);
    }
    main.mapView.planLatitude = lat;
    main.mapView.planLongitude = lon;
    // '0' steps through the screens until screen 4.
    while (Alerts.currentScreen != 4) {
      key(main, '0');  // next screen, up to the plan
    }
    EmulatedPhone.waitUntil("the cached vector tile", 10000, () -> TMJ.tiles[0] != null && TMJ.tiles[0].loaded);
  }
}
