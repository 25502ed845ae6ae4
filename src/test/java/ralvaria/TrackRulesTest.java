package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the track, waypoint and route jobs rest on: section statistics, the basic version's
 * limits, route arrival and the next point, proximity alerts, section merging.
 */
public class TrackRulesTest {

  private static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    main = EmulatedPhone.start();
  }

  private static GeoLocation point(int i, double alt, boolean newSection) {
    // Points 0.001 degrees (about 111 m) north of each other and 20 s apart.
    GeoLocation p = new GeoLocation(47.26 + i * 0.001, 11.39, alt, 1_700_000_000_000L + i * 20000L);
    // Flag 8 makes the point open a new section.
    p.setFlag(8, newSection);
    return p;
  }

  private static String shown(int section, int field) {
    // routeIndex is static; callers set it back to 0.
    AppState.routeIndex = section;
    return TrackFormat.formatField(field);
  }

  /** The fields of a section (59 points, 61 distance, 64/65 ascent/descent, 79/78 ranges). */
  private static void assertSection(int section, GeoLocation[] pts, int from, int to) {
    // The extreme start values make the first point set each minimum and maximum.
    double distance = 0, ascent = 0, descent = 0, minAlt = 1e9, maxAlt = -1e9, minGrad = 1e9, maxGrad = -1e9;
    for (int i = from; i <= to; i++) {
      minAlt = Math.min(minAlt, pts[i].altitude);
      maxAlt = Math.max(maxAlt, pts[i].altitude);
      // A section's first point and any flagged point add no leg, so a gap between sections adds
      // nothing.
      if (i > from && !pts[i].hasFlag(8)) {
        distance += GeoLocation.distanceBetween(pts[i - 1], pts[i]);
        double rise = pts[i].altitude - pts[i - 1].altitude;
        ascent += Math.max(0, rise);
        descent += Math.max(0, -rise);
        // The gradient is over the ground distance, while the leg distance also counts the height
        // difference.
        double grad = rise / GeoLocation.groundDistance(pts[i - 1], pts[i]);
        minGrad = Math.min(minGrad, grad);
        maxGrad = Math.max(maxGrad, grad);
      }
    }
    String s = "section " + section + ": ";
    assertEquals(s + "points", String.valueOf(to - from + 1), shown(section, 59));
    assertEquals(s + "distance", TrackFormat.formatDistance(distance), shown(section, 61));
    assertEquals(s + "ascent", TrackFormat.formatAltitude(ascent), shown(section, 64));
    assertEquals(s + "descent", TrackFormat.formatAltitude(descent), shown(section, 65));
    assertEquals(s + "altitude range", TrackFormat.formatAltitudePair(minAlt, maxAlt), shown(section, 79));
    assertEquals(s + "gradient range", TrackFormat.formatGradientPair(minGrad, maxGrad), shown(section, 78));
  }

  @Test
  public void distanceAndBearingBetweenKnownPlacesAreTheGeodesicOnes() {
    // Flinders Peak to Buninyong on WGS-84: 54972.271 m, initial bearing 306 deg 52' 05.37"
    GeoLocation flinders = new GeoLocation(-(37 + 57 / 60.0 + 3.72030 / 3600), 144 + 25 / 60.0 + 29.52440 / 3600, 0);
    GeoLocation buninyong = new GeoLocation(-(37 + 39 / 60.0 + 10.15610 / 3600), 143 + 55 / 60.0 + 35.38390 / 3600, 0);
    assertEquals(54972.271, GeoLocation.groundDistance(flinders, buninyong), 0.01);
    assertEquals(306 + 52 / 60.0 + 5.37 / 3600, GeoLocation.bearingBetween(flinders, buninyong), 1e-4);
    // the track distance counts the height difference too
    GeoLocation summit = new GeoLocation(buninyong.latitude, buninyong.longitude, 3000);
    // sqrt(54972.271² + 3000²) is about 55054.07 m.
    assertEquals(Math.sqrt(54972.271 * 54972.271 + 3000 * 3000), GeoLocation.distanceBetween(flinders, summit), 0.1);
  }

  @Test
  public void sectionStatisticsAreWhatThePointsGiveWhenRecordedAndWhenReloaded() throws Exception {
    TrackData.clearTrack();
    // Section 1 climbs and dips; section 2 (opened by the flagged point 4, higher than all of
    // section 1) only climbs, so its smallest gradient is above 0.
    double[] alts = { 600, 610, 605, 620, 700, 710, 730 };
    GeoLocation[] pts = new GeoLocation[alts.length];
    for (int i = 0; i < alts.length; i++) {
      pts[i] = point(i, alts[i], i == 4);
      TrackData.addTrackPoint(pts[i], true, true);
    }
    // The same checks must hold as recorded and again after the sections are rebuilt from the
    // points alone.
    for (int pass = 0; pass < 2; pass++) {
      assertEquals("All (2)", shown(0, 66));
      assertSection(1, pts, 0, 3);
      assertSection(2, pts, 4, 6);
      // The totals: the gap between the sections adds nothing
      AppState.routeIndex = 0;
      assertEquals("7", TrackFormat.formatField(59));
      assertEquals(TrackFormat.formatAltitude(25 + 30), TrackFormat.formatField(64));
      assertEquals(TrackFormat.formatAltitudePair(600, 730), TrackFormat.formatField(79));
      TrackData.rebuildTrackSections(); // as the start does after reading the stored track
    }
    // Reset, since routeIndex is static.
    AppState.routeIndex = 0;
  }

  @Test
  public void simplifyingAnLShapedTrackKeepsItsCorner() throws Exception {
    TrackData.clearTrack();
    GeoLocation[] pts = new GeoLocation[7];
    for (int i = 0; i < 7; i++) {               // 3 steps north, then 3 steps east from the corner
      // 0.0015 degrees east at 47.26° N is about 113 m, close to the 111 m steps north.
      pts[i] = new GeoLocation(47.26 + Math.min(i, 3) * 0.001, 11.39 + Math.max(0, i - 3) * 0.0015, 600, 1_700_000_000_000L + i * 20000L);
      TrackData.addTrackPoint(pts[i], true, true);
    }
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 76); // Tools > Simplify Track
    EmulatedPhone.waitUntil("the track simplified", 5000, () -> TrackData.trackPoints.size() < 7);
    // Start, corner and end remain.
    assertEquals(3, TrackData.trackPoints.size());
    // Identity check: the kept corner is the very object that was added.
    assertTrue(TrackData.trackPoints.elementAt(1) == pts[3]);
    TrackData.clearTrack();
  }

  @Test
  public void theBasicVersionKeepsAHundredTrackPointsAndFifteenWaypoints() throws Exception {
    // The limits hold only while the app is not unlocked.
    assertFalse(AppState.unlocked);
    TrackData.clearTrack();
    TrackData.deleteWaypoints(-1);
    TrackPhone.messages(main);
    for (int i = 0; i < 105; i++) {
      TrackData.addTrackPoint(point(i, 600, i == 0), true, true);
    }
    // 105 tried, 100 kept.
    assertEquals(100, TrackData.trackPoints.size());
    // An exact match: one message, not one per refused point.
    assertEquals("Trackpoint Limit Reached|", TrackPhone.messages(main));
    for (int i = 0; i < 16; i++) {
      TrackData.addWaypoint(new Waypoint("W" + i, null, false, 0, 47.3, 11.4 + i * 0.01, 600, 1, 1), true, false);
    }
    // 16 tried, 15 kept, again with a single message.
    assertEquals(15, TrackData.waypoints.size());
    assertEquals("15 Waypoints Limit|", TrackPhone.messages(main));
    TrackData.clearTrack();
    TrackData.deleteWaypoints(-1);
  }

  @Test
  public void routePointsAreReachedInTurnByArrivalOrByPassingThemAndTheRouteEnds() throws Exception {
    // Three points 222 m apart going north; a fourth beside the way back
    TrackData.clearRoute();
    // 0.002 degrees of latitude is about 222 m.
    double[][] at = { { 47.200, 11.30 }, { 47.202, 11.30 }, { 47.204, 11.30 }, { 47.206, 11.30 } };
    for (int i = 0; i < at.length; i++) {
      TrackData.insertRoutePoint(new GeoPoint(at[i][0], at[i][1], 600), -1, true);
    }
    // Heading north just past point 0: the nearest point is behind, so point 1 is the target
    TrackPhone.drive(47.1995, 11.30, 600, 0.0002, 0, 0, 4);
    TrackData.selectNearestRoutePoint();
    assertEquals(1, TrackData.activeRouteIndex);
    TrackPhone.messages(main);
    // Driving through point 1 reaches it; then the route goes on to point 2
    TrackPhone.drive(47.2010, 11.30, 600, 0.0002, 0, 0, 6);
    assertEquals(2, TrackData.activeRouteIndex);
    assertTrue(TrackPhone.messages(main).startsWith("Routepoint Reached|"));
    assertEquals(TrackFormat.formatDistance(GeoLocation.groundDistance(JourneyTracker.smoothedPoint,
        TrackData.activeRoutePoint.coords)), TrackFormat.formatField(42));
    // Passing point 2 at 40 m (within the arrival radius) and moving away counts as reached
    TrackPhone.drive(47.2030, 11.3005, 600, 0.0003, 0, 0, 6);
    assertEquals(3, TrackData.activeRouteIndex);
    // Reaching the last point ends the route
    TrackPhone.drive(47.2050, 11.30, 600, 0.0002, 0, 0, 6);
    assertNull(TrackData.activeRoutePoint);
    assertTrue(TrackPhone.messages(main).endsWith("Routepoint Reached|"));
    assertEquals("-", TrackFormat.formatField(42));
    TrackData.clearRoute();
  }

  @Test
  public void aProximityAlertShowsOnceUntilTheUserHasMovedAway() throws Exception {
    TrackData.deleteWaypoints(-1);
    // The hut comes fourth, so the check must look past the first waypoint; the others are over
    // 100 km away.
    for (int i = 0; i < 3; i++) { // the alert waypoint is not the first one
      TrackData.addWaypoint(new Waypoint("Far" + i, null, false, 0, 46.0, 10.0 + i, 600, 1, 1), true, false);
    }
    TrackData.addWaypoint(new Waypoint("Hut", null, false, 0, 47.30, 11.50, 600, 1, 1), true, false);
    AppState.proximityRadius = 100;
    AppState.alertMode = 0;
    // 0.0015 degrees is about 167 m, outside the 100 m radius before the alerts are switched on.
    TrackPhone.fix(5, 47.2985, 11.50, 600); // 167 m south of the hut
    AppState.proximityAlerts = true;
    TrackData.clearSearchLocks(); // as switching the alerts on does
    TrackPhone.messages(main);
    // 20 m south, 20 m north, 170 m north (moved away), 20 m north again, 60 m north
    double[] north = { -20, 20, 170, 20, 60 };
    StringBuilder seen = new StringBuilder();
    for (int i = 0; i < north.length; i++) {
      // Longer than a second, so each fix meets a check.
      Thread.sleep(1050); // proximity is checked once a second
      TrackPhone.fix(5, 47.30 + north[i] / 111195, 11.50, 600);
      seen.append(TrackPhone.messages(main).contains("Proximity Alert") ? 'A' : '-');
    }
    // Alert on entering; none while still within 100 m; none at 170 m; again on coming back after
    // moving away; none at 60 m, still inside.
    assertEquals("A--A-", seen.toString());
    AppState.proximityAlerts = false;
    TrackData.deleteWaypoints(-1);
  }

  @Test
  public void mergingNumbersSectionsFromTheFirstPoint() throws Exception {
    TrackData.clearTrack();
    // A track whose first point carries no section flag (as after Clear Track), sections 1-3
    for (int i = 0; i < 9; i++) {
      // Flags at points 3 and 6 give three sections of three points; the list has four entries
      // since the first point is unflagged.
      TrackData.addTrackPoint(point(i, 600, i == 3 || i == 6), true, true);
    }
    assertEquals(4, TrackData.trackSections.size());
    TrackData.hideTrackSection(1); // merge sections 1 and 2
    assertEquals(3, TrackData.trackSections.size());
    AppState.routeIndex = 1;
    // Merged section 1 holds 3 + 3 points.
    assertEquals("6", TrackFormat.formatField(59));
    AppState.routeIndex = 0;
    TrackData.setActiveWaypoint(null); // deselecting the target
    assertNull(TrackData.activeWaypoint);
    TrackData.clearTrack();
  }
}
