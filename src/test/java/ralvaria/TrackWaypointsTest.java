package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The waypoint jobs from the app's start: adding at the GPS position, the map centre or typed
 * coordinates, editing, type and group, search, deleting one, a group or all, proximity alerts.
 */
public class TrackWaypointsTest {

  /**
   * Shared by the tests of this class, as are the app's static waypoints, so each test starts by
   * deleting them all.
   */
  private static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    main = EmulatedPhone.start();
  }

  private static Waypoint named(String name) {
    for (int i = 0; i < TrackData.waypoints.size(); i++) {
      Waypoint w = (Waypoint) TrackData.waypoints.elementAt(i);
      // The first waypoint with exactly this name; a missing one fails the test.
      if (w.name.equals(name)) {
        return w;
      }
    }
    throw new AssertionError("no waypoint " + name);
  }

  /** The waypoints screen with the waypoint picked from its list (the joystick opens its menu). */
  private static void pick(Waypoint w) throws Exception {
    main.setMode((byte) 1);
    // Showing the waypoint's own group makes its index in the visible list the one to pick.
    TrackData.selectWaypointType(w.category);
    // listIndex is private, hence the reflection.
    java.lang.reflect.Field f = Alerts.class.getDeclaredField("listIndex");
    f.setAccessible(true);
    f.setInt(main, TrackData.visibleWaypoints.indexOf(w));
  }

  @Test
  public void waypointsAreAddedAtTheGpsPositionTheMapCentreAndTypedCoordinates() throws Exception {
    TrackData.deleteWaypoints(-1);
    TrackPhone.fix(11, 47.2500, 11.3800, 600);
    // Waypoints screen menu, New Waypoint: Current Loc., type Waypoint (0)
    main.setMode((byte) 1);
    TrackPhone.menuValue(main, TrackPhone.SCREEN, 0, 45, 43);
    TrackPhone.ok("Name", "Hut");
    Waypoint hut = named("Hut");
    assertEquals(47.25, hut.position.latitude, 1e-4);
    assertEquals(11.38, hut.position.longitude, 1e-4);
    // Plan screen panned away from the position: Map Location, New Waypoint, type Waypoint
    main.setMode((byte) 4);
    // Painted before and after the pan, so the view centre is current when read.
    TrackPhone.show(main);
    TrackPhone.messages(main);
    EmulatedPhone.press(-4); // right: pans the map
    TrackPhone.show(main);
    // Read before the menu, since the new waypoint should take this centre.
    GeoLocation centre = main.getViewCentre(4);
    TrackPhone.menuValue(main, TrackPhone.SCREEN, 0, 3, 44, 42);
    TrackPhone.ok("Name", "Tower");
    assertEquals(centre.longitude, named("Tower").position.longitude, 1e-6);
    // The GPS fix was at 11.38, so the pan moved the centre east.
    assertTrue(centre.longitude > 11.3801);
    // Waypoints screen menu, New Waypoint: Enter Coords, type Waypoint: typed position
    main.setMode((byte) 1);
    TrackPhone.menuValue(main, TrackPhone.SCREEN, 0, 46, 178);
    // Degrees and decimal minutes: 47 + 16.5/60 = 47.275 and 11 + 24/60 = 11.4.
    TrackPhone.ok("Name", "Peak", "Latitude", "47 16.5", "Longitude", "11 24.0");
    assertEquals(47.275, named("Peak").position.latitude, 1e-6);
    assertEquals(11.4, named("Peak").position.longitude, 1e-6);
    assertEquals(3, TrackData.waypoints.size());
  }

  @Test
  public void waypointsAreEditedSearchedAndDeleted() throws Exception {
    TrackData.deleteWaypoints(-1);
    TrackPhone.fix(11, 47.2500, 11.3800, 600);
    String[] names = { "Far Hut", "Near Hut", "Lake" };
    double[] lats = { 47.30, 47.26, 47.27 };
    for (int i = 0; i < 3; i++) {
      TrackData.addWaypoint(new Waypoint(names[i], null, false, 0, lats[i], 11.38, 600, 0, 1), true, false);
    }
    // Edit Name & Location, then the type (Red Flag, 1) and the group (2)
    pick(named("Lake"));
    TrackPhone.menu(main, TrackPhone.FIRE, 69, 50);
    TrackPhone.ok("Name", "Lake Shore", "Altitude", "612");
    Waypoint lake = named("Lake Shore");
    assertEquals(612, lake.position.altitude, 0.01);
    // Picked again before each menu.
    pick(lake);
    TrackPhone.menuValue(main, TrackPhone.FIRE, 1, 69, 12, 75);
    assertEquals(1, lake.kind);
    pick(lake);
    TrackPhone.menuValue(main, TrackPhone.FIRE, 2, 69, 35, 132);
    assertEquals(2, lake.category);
    // Group 1 keeps the two huts.
    assertEquals(2, TrackData.groupCounts[1]);
    // Search "hut" (Plan screen menu, Go To Location): the results, nearest first, as group 9
    main.setMode((byte) 4);
    TrackPhone.menu(main, TrackPhone.SCREEN, 95, 285);
    // The lower-case text finds both huts and not the lake; Near Hut at 47.26 is about 1.1 km from
    // the fix, Far Hut about 5.6 km.
    TrackPhone.ok("", "hut");
    assertEquals(9, Alerts.activeCategory);
    assertEquals(2, TrackData.visibleWaypoints.size());
    assertEquals("Near Hut", ((Waypoint) TrackData.visibleWaypoints.elementAt(0)).name);
    // Delete one from its menu, then group 2, then all (Clear, Clear Waypoints, confirmed)
    pick(named("Far Hut"));
    TrackPhone.menu(main, TrackPhone.FIRE, 54);
    assertEquals(2, TrackData.waypoints.size());
    // Group 2 holds only Lake Shore once Far Hut is gone.
    TrackPhone.menuValue(main, TrackPhone.MAIN, 2, 2, 39, 138);
    TrackPhone.ok();
    EmulatedPhone.waitUntil("group 2 deleted", 5000, () -> TrackData.waypoints.size() == 1);
    assertEquals("Near Hut", ((Waypoint) TrackData.waypoints.elementAt(0)).name);
    // -1 selects all groups, as deleteWaypoints(-1) does.
    TrackPhone.menuValue(main, TrackPhone.MAIN, -1, 2, 39, 138);
    TrackPhone.ok();
    EmulatedPhone.waitUntil("all deleted", 5000, () -> TrackData.waypoints.size() == 0);
  }

  @Test
  public void aProximityAlertShowsWhenAWaypointOfAnAlertGroupIsReached() throws Exception {
    TrackData.deleteWaypoints(-1);
    TrackData.addWaypoint(new Waypoint("Bridge", null, false, 0, 47.2020, 11.30, 600, 0, 1), true, false);
    // Tools, Waypoint Tools, Proximity Alerts (100 m)
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 55, 214);
    assertTrue(AppState.proximityAlerts);
    TrackPhone.messages(main);
    String shown = "";
    // At most five fixes, stopping at the first alert.
    for (int i = 0; i < 5 && !shown.contains("Proximity Alert"); i++) {
      Thread.sleep(1050); // checked once a second
      // 0.0005 degrees is about 56 m, so the fourth fix lands on the bridge at 47.2020.
      TrackPhone.fix(11, 47.2005 + i * 0.0005, 11.30, 600); // from 167 m south
      shown = TrackPhone.messages(main);
    }
    assertTrue(shown, shown.contains("Proximity Alert"));
    // The alert came inside the 100 m radius.
    assertTrue(GeoLocation.groundDistance(JourneyTracker.smoothedPoint, named("Bridge").position) <= 100);
    // The same item switches the alerts off again, since the setting is static.
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 55, 214);
  }
}
