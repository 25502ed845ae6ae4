package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The web exchange jobs (WebWorker) from the menus, against the web server stand-in. The first
 * test (by name) makes the first exchange, which brings the server's message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebTest {

  private static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    main = WebPhone.start(true);
    // the account as a login leaves it, and the phone at the start of the stand-in's test area
    AppState.userName = "demo";
    AppState.deviceCode = "1001";
    AppState.password = "trail42";
    JourneyTracker.smoothedPoint.latitude = 47.265;
    JourneyTracker.smoothedPoint.longitude = 11.39;
    JourneyTracker.smoothedPoint.time = System.currentTimeMillis();
  }

  /** Menu/Web/Enable Web (turning it off first if it is on) and OK to the internet prompt. */
  private static void enableWeb() throws Exception {
    // Turning web off first makes every call a fresh enabling, so an exchange starts even if web
    // was left on.
    if (TMJ.engine.isEnabled()) {
      WebPhone.menu(main, "Web", "Disable Web");
    }
    WebPhone.menu(main, "Web", "Enable Web");
    if (EmulatedPhone.current() instanceof Alert) {
      WebPhone.answer("okCommand");
    }
  }

  /** The names of the phone's waypoints, live users left out. */
  private static String names() {
    // Waypoints with flag 1 are the live users and are skipped, and each remaining name is
    // followed by a comma.
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < TrackData.waypoints.size(); i++) {
      Waypoint w = (Waypoint) TrackData.waypoints.elementAt(i);
      names.append(w.hasFlag(1) ? "" : w.name + ",");
    }
    return names.toString();
  }

  private static GeoLocation trackPoint(int i) {
    return (GeoLocation) TrackData.trackPoints.elementAt(i);
  }

  private static GeoLocation routePoint(int i) {
    return ((GeoPoint) TrackData.routePoints.elementAt(i)).coords;
  }

  @Test
  public void aFirstEnablingWebShowsTheServerMessageUploadsTrackAndPositionAndMarksThePointsSent() throws Exception {
    // Three points 10 s apart, the last one 40 s ago, at latitudes 47.265, 47.266 and 47.267.
    long t = System.currentTimeMillis() - 60000;
    for (int i = 0; i < 3; i++) {
      TrackData.addTrackPoint(new GeoLocation(47.265 + i * 0.001, 11.39, 575, t + i * 10000), true, true);
    }
    enableWeb();
    assertTrue(AppState.webEnabled);
    // Only the first exchange brings the server message, so this test must come first by name.
    assertTrue(WebPhone.message(main, "Server Message").contains("Welcome"));
    EmulatedPhone.waitUntil("the points confirmed", 10000, () -> trackPoint(2).hasFlag(4));
    List<String> track = WebPhone.stored("demo", "track.txt");
    assertEquals(3, track.size());
    // The third stored line is the last point, 47.265 + 2 × 0.001, written with six decimals.
    assertTrue(track.get(2).startsWith("47.267000,11.390000,575.00,"));
    assertFalse(trackPoint(0).hasFlag(2));
    // The first point ends with flag 2 cleared, and currentTrackIndex is 2, the index of the last
    // point.
    assertEquals(2, TrackData.currentTrackIndex);
    List<String> positions = WebPhone.stored("demo", "positions.txt");
    // The last stored position is the smoothed point placed in setup.
    assertTrue(positions.get(positions.size() - 1).startsWith("47.265000,11.390000,"));
  }

  @Test
  public void updatingWaypointsUploadsThePhonesAndDownloadsTheAccountsOfTheSyncedGroups() throws Exception {
    // The non-ASCII name checks the text encoding on the way up. Flag 2 is set here and is
    // expected cleared after the exchange.
    Waypoint cafe = new Waypoint("Caf\u00e9 Zentral", "", false, 0, 47.266, 11.391, 580, 88, 1);
    cafe.setFlag(2, true);
    TrackData.addWaypoint(cafe, true, false);
    WebPhone.menu(main, "Web", "Waypoint Synchronisation", "My Waypoints");
    // Choosing My Waypoints sets level 1 for group 1, and the next item is then chosen from the
    // same open menu.
    assertEquals(1, AppState.waypointLevels[1]);
    WebPhone.choose(main, "Update Waypoints Now");
    // The key turns positive once the server has acknowledged the upload.
    EmulatedPhone.waitUntil("the upload acknowledged", 10000, () -> cafe.key > 0);
    List<String> stored = WebPhone.stored("demo", "waypoints.txt");
    // The stored line holds the key, the two numbers given to the constructor, the name, an empty
    // field, the coordinates, the altitude as a double and the time in seconds.
    assertEquals(cafe.key + "|88|1|Caf\u00e9 Zentral||47.266|11.391|580.0|" + cafe.position.time / 1000,
        stored.get(stored.size() - 1));
    // The download then adds the account's two other waypoints after the café, in this order.
    EmulatedPhone.waitUntil("the account's waypoints", 10000, () -> names().equals("Caf\u00e9 Zentral,Seegrube,Alpine Hut,"));
    assertFalse(cafe.hasFlag(2));
  }

  @Test
  public void waypointsAddedWhileUploadingAutomaticallyGoUpWithoutBeingAsked() throws Exception {
    WebPhone.menu(main, "Web", "Waypoint Synchronisation", "Upload Automatically");
    assertTrue(AppState.autoUpload);
    Waypoint hut = new Waypoint("Hut", "", false, 0, 47.268, 11.392, 600, 88, 1);
    hut.setFlag(2, true);
    TrackData.addWaypoint(hut, true, false);
    AppState.saveWaypoint(hut);
    // the next exchange, brought forward by asking for the route list, takes it along
    WebPhone.menu(main, "Web", "Download Route", "Web Folders", "Update Route List");
    EmulatedPhone.waitUntil("the new waypoint uploaded", 15000, () -> hut.key > 0);
    assertTrue(WebPhone.stored("demo", "waypoints.txt").get(WebPhone.stored("demo", "waypoints.txt").size() - 1)
        .startsWith(hut.key + "|88|1|Hut|"));
  }

  @Test
  public void listsTheRouteFoldersAndLoadsTheChosenRoute() throws Exception {
    WebPhone.menu(main, "Web", "Download Route", "Web Folders", "Update Route List");
    // Three items and no pending command mean the menu shows the final folder list before anything
    // is chosen from it.
    EmulatedPhone.waitUntil("the folder list", 10000, () -> ((MenuList) EmulatedPhone.field(main, "menu")).size() == 3
        && ((java.util.Vector) EmulatedPhone.field(main, "pendingCommands")).isEmpty());
    WebPhone.choose(main, "Day Trips");
    WebPhone.choose(main, "Castle Walk");
    EmulatedPhone.waitUntil("the route", 10000, () -> TrackData.routePoints.size() == 4);
    assertEquals(47.2633, routePoint(0).latitude, 1e-6);
    assertEquals(11.4339, routePoint(3).longitude, 1e-6);
    assertEquals("Destination", ((GeoPoint) TrackData.routePoints.lastElement()).label);
  }

  @Test
  public void findsAPlaceAndShowsItOnThePlan() throws Exception {
    WebPhone.menu(main, "Web", "Find Place", "Find Place...");
    WebPhone.fill("okCommand", "castle");
    EmulatedPhone.waitUntil("the search results", 10000,
        () -> Alerts.currentScreen == Alerts.WAYPOINTS && Alerts.activeCategory == 9 && TrackData.visibleWaypoints.size() == 1);
    assertEquals("Ambras Castle", ((Waypoint) TrackData.visibleWaypoints.elementAt(0)).name);
    assertEquals("castle", AppState.recentSearches[0]);
    // FIRE opens the menu of the picked result.
    EmulatedPhone.press(WebPhone.FIRE);
    WebPhone.choose(main, "Show on Plan");
    assertEquals(Alerts.PLAN, Alerts.currentScreen);
    assertEquals(47.2564, main.mapView.planLatitude, 1e-6);
  }

  @Test
  public void asksForARouteToEnteredCoordinates() throws Exception {
    WebPhone.menu(main, "Web", "Download Route", "Enter Coordinates...");
    // The first two fields keep their contents, and only latitude and longitude are filled.
    WebPhone.fill("okCommand", null, null, "47.2833", "11.5083");
    // The route counts as loaded once it has more than two points and ends at the entered
    // longitude. It starts at the smoothed point from setup.
    EmulatedPhone.waitUntil("the route", 10000, () -> TrackData.routePoints.size() > 2
        && Math.abs(((GeoPoint) TrackData.routePoints.lastElement()).coords.longitude - 11.5083) < 1e-6);
    assertEquals(10, TrackData.routePoints.size());
    assertEquals(47.265, routePoint(0).latitude, 1e-5);
    assertEquals(47.2833, routePoint(9).latitude, 1e-5);
  }

  @Test
  public void showsTheOtherAccountsLivePositionAsAUser() throws Exception {
    // alice's phone sends its position
    URL alice = new URL("http://localhost:" + WebPhone.server.getPort() + "/store084.php?un=1002&pwh="
        + AppState.hashPassword("SUMMIT7") + "&liveloc=47.270000%2C11.400000%2C590.00%2C120624%2C101500.000%2C0%2C1.0%2C90.0");
    try (InputStream in = alice.openStream()) {
      while (in.read() >= 0) {
        // the reply
      }
    }
    enableWeb();
    // The other account has to appear as a live user: flag 1, its account name and key, at the
    // latitude it sent.
    EmulatedPhone.waitUntil("alice", 10000, () -> {
      for (int i = 0; i < TrackData.waypoints.size(); i++) {
        Waypoint w = (Waypoint) TrackData.waypoints.elementAt(i);
        if (w.hasFlag(1) && w.name.equals("alice") && w.key == 1002 && Math.abs(w.position.latitude - 47.27) < 1e-6) {
          return true;
        }
      }
      return false;
    });
  }

  @Test
  public void zExitFinishesTheUploadFirstWhenAskedTo() throws Exception {
    WebPhone.menu(main, "Web", "Finish Upload before Exit");
    assertTrue(AppState.finishUploadBeforeExit);
    // Lines stored before the new points, so the final check counts only the five added here.
    int stored = WebPhone.stored("demo", "track.txt").size();
    long t = System.currentTimeMillis();
    for (int i = 0; i < 5; i++) {
      TrackData.addTrackPoint(new GeoLocation(47.27 + i * 0.001, 11.39, 575, t + i * 10000), true, true);
    }
    // Exit is confirmed, and timerRunning going false marks the app stopped. By then all five new
    // points must be stored on the server.
    WebPhone.menu(main, "Exit");
    WebPhone.answer("okCommand");
    EmulatedPhone.waitUntil("the exit", 30000, () -> !main.timerRunning);
    assertEquals(stored + 5, WebPhone.stored("demo", "track.txt").size());
  }
}
