package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File jobs from the app's start: the browser opened from its menu item (or, for the full-version
 * items the basic version's menu refuses, in the mode that item opens), then the import or export
 * it starts, with the phone's file roots c/ and e/ in a temporary folder.
 */
public class FilesTest {

  static final int MENU_KEY = -6;
  static final int FIRE_KEY = -5;

  static Path root;
  static Alerts main;

  @BeforeClass
  public static void startWithFiles() throws Exception {
    // The c/ and e/ roots lie under this temporary folder; the tests' paths are relative to it.
    root = EmulatedPhone.fileRoots();
    main = EmulatedPhone.start();
  }

  @Before
  public void emptyData() {
    // Every test starts with no track, no route and no waypoints in any group.
    TrackData.clearTrack();
    TrackData.clearRoute();
    TrackData.deleteWaypoints(-1);
  }

  // ---------------------------------------------------------------------------------------------
  // The jobs

  @Test
  public void waypointsExportedAndImportedAgainAreTheSame() throws Exception {
    TrackData.addWaypoint(new Waypoint("Home", "My house", false, 0, 51.5, -0.12, 100.0, (byte) 12, 2), false, true);
    TrackData.addWaypoint(new Waypoint("Pub", null, false, 0, 51.51, -0.11, 0.0, (byte) 47, 2), false, true);
    menu(15, 63, 38);
    choose(137, 2);
    saveAs("c/", "group2.wpt");
    result("Saved 2 waypoints");
    TrackData.deleteWaypoints(-1);

    menu(15, 60, 37);
    choose(136, 2);
    pick("c/", "group2.wpt");
    result("Loaded 2 waypoints");
    assertWaypoint(0, "Home", 51.5, -0.12, 0.0, 12, 2); // the import reads no altitude
    assertWaypoint(1, "Pub", 51.51, -0.11, 0.0, 47, 2);
  }

  @Test
  public void trackExportedAndImportedAgainIsTheSame() throws Exception {
    long t = 1704110400000L;
    record(51.5, -0.12, 10.0, t, false);
    record(51.501, -0.119, 11.5, t + 10000, false);
    record(51.502, -0.118, 12.0, t + 20000, true);
    record(51.503, -0.117, 12.5, t + 30000, false);
    // Copied before the loop because clearTrack empties trackPoints, and the read-back points are
    // compared with these.
    Vector recorded = new Vector();
    for (int i = 0; i < 4; i++) {
      recorded.addElement(TrackData.trackPoints.elementAt(i));
    }
    // CSV (browser modes 11 and 12) keeps every value; PLT (8 and 13) keeps altitude to 0.01 ft
    // and time to the 7th decimal of a day
    int[][] modes = { { 11, 12 }, { 8, 13 } };
    for (int f = 0; f < modes.length; f++) {
      browse(modes[f][0]);
      saveAs("e/", "track" + f);
      result("Saved 4 trackpoints");
      TrackData.clearTrack();
      browse(modes[f][1]);
      pick("e/", "track" + f);
      result("Loaded 4 trackpoints");
      assertEquals(4, TrackData.trackPoints.size());
      for (int i = 0; i < 4; i++) {
        GeoLocation a = (GeoLocation) recorded.elementAt(i);
        GeoLocation b = (GeoLocation) TrackData.trackPoints.elementAt(i);
        assertEquals(a.latitude, b.latitude, 1e-8);
        assertEquals(a.longitude, b.longitude, 1e-8);
        // 0.01 m covers PLT's 0.01 ft, which is about 0.003 m.
        assertEquals(a.altitude, b.altitude, 0.01);
        // A day to 7 decimals is 86400000 ms × 1e-7 = 8.64 ms, so rounding is off by at most 4.32
        // ms, within 5.
        assertEquals(a.time, b.time, 5);
        // The section flag must survive both formats.
        assertEquals(i == 2, b.hasFlag(8));
      }
      assertEquals(3, TrackData.trackSections.size());
    }
  }

  @Test
  public void routeExportedAndImportedAgainIsTheSame() throws Exception {
    // OZI (modes 4 and 2) keeps the labels, CSV (17 and 9) the altitudes and names the last
    // labelled point "Destination"
    int[][] modes = { { 4, 2 }, { 17, 9 } };
    for (int f = 0; f < modes.length; f++) {
      TrackData.clearRoute();
      route(51.5, -0.12, 10.0, "Start");
      route(51.51, -0.11, 0.0, null);
      route(51.52, -0.10, 25.5, "Finish");
      browse(modes[f][0]);
      saveAs("c/", "route" + f);
      result("Saved 3 routepoints");
      TrackData.clearRoute();
      browse(modes[f][1]);
      pick("c/", "route" + f);
      result("Loaded 3 routepoints");
      assertRoutePoint(0, 51.5, -0.12, f == 0 ? 0.0 : 10.0, "Start");
      assertRoutePoint(1, 51.51, -0.11, 0.0, null);
      assertRoutePoint(2, 51.52, -0.10, f == 0 ? 0.0 : 25.5, f == 0 ? "Finish" : "Destination");
    }
  }

  @Test
  public void handMadeOziWaypointsImport() throws Exception {
    copy("home.wpt");
    menu(15, 60, 37);
    choose(136, 4);
    pick("c/", "home.wpt");
    result("Loaded 2 waypoints");
    assertWaypoint(0, "Home", 51.5, -0.12, 0.0, 12, 4);
    // a type above 110 is the last type
    assertWaypoint(1, "Pub", 51.51, -0.11, 0.0, 110, 4);
    // The description keeps its trailing no-break space.
    assertEquals("My house\u00a0", ((Waypoint) TrackData.waypoints.elementAt(0)).description);
  }

  @Test
  public void handMadeOziRouteImportsItsFirstRoute() throws Exception {
    copy("route.rte");
    browse(2);
    pick("c/", "route.rte");
    result("Loaded 3 routepoints");
    assertEquals(3, TrackData.routePoints.size());
    assertRoutePoint(0, 51.5, -0.12, 0.0, "Start");
    assertRoutePoint(1, 51.51, -0.11, 0.0, null);
    assertRoutePoint(2, 51.52, -0.10, 0.0, "Finish");
  }

  @Test
  public void handMadeOziTrackImports() throws Exception {
    copy("track.plt");
    browse(13);
    pick("c/", "track.plt");
    result("Loaded 4 trackpoints");
    double[] feet = { 32.8, -777.0, 65.6, 65.6 }; // converted as they stand
    for (int i = 0; i < 4; i++) {
      GeoLocation p = (GeoLocation) TrackData.trackPoints.elementAt(i);
      assertEquals(51.5 + i * 0.001, p.latitude, 1e-9);
      // -777 is not taken as missing here; it becomes about -236.8 m.
      assertEquals(feet[i] * 0.3048, p.altitude, 0.001);
      assertEquals(1704110400000L + i * 10000, p.time, 5);
      assertEquals(i == 2, p.hasFlag(8));
    }
    assertEquals(3, TrackData.trackSections.size());
  }

  @Test
  public void aMalformedLineStopsTheImportAndTheAppGoesOn() throws Exception {
    copy("broken.wpt");
    menu(15, 60, 37);
    choose(136, 3);
    pick("c/", "broken.wpt");
    EmulatedPhone.waitUntil("the error in the event log", 5000,
        () -> AppState.eventLog().indexOf("ERR IEX: java.lang.NumberFormatException") >= 0);
    // The pause gives a message, if one comes, time to appear before checking that there is none.
    Thread.sleep(300);
    assertEquals("", message());
    // Lines before the malformed one stay imported.
    assertEquals(1, TrackData.waypoints.size());
    assertEquals("Good", ((Waypoint) TrackData.waypoints.elementAt(0)).name);
    // the next import runs
    copy("home.wpt");
    menu(15, 60, 37);
    choose(136, 3);
    pick("c/", "home.wpt");
    result("Loaded 2 waypoints");
    // An import adds to the waypoints already there: 1 + 2.
    assertEquals(3, TrackData.waypoints.size());
  }

  @Test
  public void settingsBackedUpAndRestoredComeBack() throws Exception {
    AppState.userName = "walker";
    AppState.volume = 35;
    AppState.groupNames[3] = "Huts";
    menu(52, 68);
    choose(192);
    saveAs("e/", "backup.dat");
    result("Settings Backup File saved");
    AppState.userName = "other";
    AppState.volume = 80;
    AppState.groupNames[3] = "Group 3";

    // Not a settings backup: the failure is logged, nothing reported imported, the track kept
    Files.write(root.resolve("e/walk.gpx"), "<gpx></gpx>".getBytes(StandardCharsets.US_ASCII));
    TrackData.addTrackPoint(new GeoLocation(47.3, 11.4, 600, 1704110400000L), true, true);
    menu(52, 68);
    choose(230);
    pick("e/", "walk.gpx");
    EmulatedPhone.waitUntil("the import's failure", 5000, () -> AppState.eventLog().contains("IOException: Not a settings file"));
    assertEquals("", message());
    assertEquals(1, TrackData.trackPoints.size());

    menu(52, 68);
    choose(230);
    pick("e/", "backup.dat");
    result("The Settings file imported successfully");
    assertEquals("walker", AppState.userName);
    assertEquals(35, AppState.volume);
    assertEquals("Huts", AppState.groupNames[3]);
  }

  // ---------------------------------------------------------------------------------------------
  // Working the app

  /** Opens the main menu and the sub-menus with these numbers. */
  static void menu(int... menus) throws Exception {
    // An open message would take the key presses, so it is closed first.
    dismiss();
    EmulatedPhone.press(MENU_KEY);
    for (int i = 0; i < menus.length; i++) {
      choose(menus[i]);
    }
  }

  /** Selects the item of the open menu with this sub-menu number or item code. */
  static void choose(int code) throws Exception {
    // Integer.MIN_VALUE means any value, so an item whose value is MIN_VALUE cannot be chosen by
    // value.
    choose(code, Integer.MIN_VALUE);
  }

  /** The same, for the item of this value (a waypoint group, -1 = the shown groups). */
  static void choose(int code, int value) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < m.size(); i++) {
      MenuItem item = m.itemAt(i);
      // Sub-menus match by weight and plain items by code; the first match is taken.
      if ((item.hasWeight() ? item.getWeight() : item.getCode()) == code && (value == Integer.MIN_VALUE || item.getValue() == value)) {
        m.setSelectedIndex((short) i);
        EmulatedPhone.press(FIRE_KEY);
        return;
      }
    }
    throw new AssertionError("no item " + code + " in menu " + m.getTitleText());
  }

  /** Opens the browser in a mode, as its menu item does (for the items the basic version refuses). */
  static void browse(int mode) throws Exception {
    dismiss();
    // Built directly rather than through the menu; refresh lists the starting folder.
    new FileBrowser(main.midlet, main, mode, (String) null).refresh();
  }

  /** The same for the waypoint modes, which take a group (-1 = the shown groups). */
  static void browse(int mode, int group) throws Exception {
    dismiss();
    new FileBrowser(main.midlet, main, mode, group).refresh();
  }

  /** Goes to the folder and chooses it (the folder modes). */
  static void useFolder(String folder) throws Exception {
    goTo(folder);
    browserCommand("actionCommand");
    // The folder modes go back to the main screen once a folder is chosen.
    EmulatedPhone.waitUntil("the main screen", 3000, () -> EmulatedPhone.current() == main);
  }

  /** Goes to the folder (from the roots list) and picks the file. */
  static void pick(String folder, String file) throws Exception {
    goTo(folder);
    select(file);
  }

  /** Goes to the folder (from the roots list) and saves there under the name. */
  static void saveAs(String folder, String name) throws Exception {
    goTo(folder);
    browserCommand("actionCommand");
    // Saving first asks for the file name in a TextBox.
    EmulatedPhone.waitUntil("the name box", 3000, () -> EmulatedPhone.current() instanceof TextBox);
    ((TextBox) EmulatedPhone.current()).setString(name);
    browserCommand("saveCommand");
  }

  /** The browser starts in the last folder listed: up to the roots, then into the folder. */
  static void goTo(String folder) throws Exception {
    waitForList();
    // Already in the folder: its own entry is not listed there, so selecting it would fail.
    if (("file:///" + folder).equals(FileBrowser.lastPath)) {
      return;
    }
    // Every folder below the roots lists ".."; the roots list does not.
    while (EmulatedPhone.indexOf(waitForList(), "..") >= 0) {
      select("..");
    }
    select(folder);
    waitForList();
  }

  /** Selects an entry of the browser's list and waits until the list is left. */
  static void select(String entry) throws Exception {
    final List list = waitForList();
    assertTrue(entry + " listed", EmulatedPhone.indexOf(list, entry) >= 0);
    list.setSelectedIndex(EmulatedPhone.indexOf(list, entry), true);
    browserCommand("selectCommand");
    // The wait ends only when the display shows an object other than this list.
    EmulatedPhone.waitUntil("the next screen", 5000, () -> EmulatedPhone.current() != list);
  }

  static List waitForList() throws Exception {
    // Only a List whose listener is a FileBrowser counts, not any other List on screen.
    EmulatedPhone.waitUntil("the browser", 5000, () -> EmulatedPhone.current() instanceof List
        && EmulatedPhone.field(EmulatedPhone.current(), "listener") instanceof FileBrowser);
    return (List) EmulatedPhone.current();
  }

  static void browserCommand(String name) throws Exception {
    Object browser = EmulatedPhone.field(EmulatedPhone.current(), "listener");
    // The browser's commands are taken from its fields by name and fired through the display
    // together with the current screen.
    EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(browser, name), EmulatedPhone.current());
  }

  /** Waits for the job's result message on the main screen. */
  static void result(final String text) throws Exception {
    EmulatedPhone.waitUntil("the message " + text, 5000,
        () -> EmulatedPhone.current() == main && message().indexOf(text) >= 0);
  }

  /** The text of the message box on the main screen ("" if none). */
  static String message() throws Exception {
    Object box = EmulatedPhone.field(main, "message");
    if (box == null) {
      return "";
    }
    StringBuffer text = new StringBuffer();
    Vector lines = (Vector) EmulatedPhone.field(box, "lines");
    for (int i = 0; i < lines.size(); i++) {
      text.append(lines.elementAt(i)).append(' ');
    }
    // Line breaks and runs of spaces collapse into a single space.
    return text.toString().replaceAll("\\s+", " ").trim();
  }

  static void dismiss() throws Exception {
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE_KEY);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Data

  static void copy(String name) throws Exception {
    try (InputStream in = FilesTest.class.getResourceAsStream("/files/" + name)) {
      // REPLACE_EXISTING lets a test copy the same file again, as the malformed-line test does
      // with home.wpt.
      Files.copy(in, root.resolve("c/" + name), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static String text(String path) throws Exception {
    return new String(Files.readAllBytes(root.resolve(path)), StandardCharsets.UTF_8);
  }

  static void record(double lat, double lon, double alt, long time, boolean newSection) {
    GeoLocation p = new GeoLocation(lat, lon, alt, time);
    // Flag 8 starts a new track section at this point.
    p.setFlag(8, newSection);
    TrackData.addTrackPoint(p, true, true);
  }

  static void route(double lat, double lon, double alt, String label) {
    GeoPoint p = new GeoPoint(lat, lon, alt);
    if (label != null) {
      p.label = label;
      // Labelled points get kind 1; assertRoutePoint expects kind 0 exactly when there is no
      // label.
      p.kind = 1;
    }
    TrackData.insertRoutePoint(p, -1, false);
  }

  static void assertWaypoint(int i, String name, double lat, double lon, double alt, int kind, int group) {
    Waypoint w = (Waypoint) TrackData.waypoints.elementAt(i);
    assertEquals(name, w.name);
    assertEquals(lat, w.position.latitude, 1e-9);
    assertEquals(lon, w.position.longitude, 1e-9);
    assertEquals(alt, w.position.altitude, 0.01);
    assertEquals(kind, w.kind);
    assertEquals(group, w.category);
  }

  static void assertRoutePoint(int i, double lat, double lon, double alt, String label) {
    GeoPoint p = (GeoPoint) TrackData.routePoints.elementAt(i);
    assertEquals(lat, p.coords.latitude, 1e-9);
    assertEquals(lon, p.coords.longitude, 1e-9);
    assertEquals(alt, p.coords.altitude, 0.01);
    assertEquals(label, p.label);
    assertEquals(label != null, p.kind != 0);
  }
}
