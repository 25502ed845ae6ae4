package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The route jobs from the app's start: a route made from the recorded track and followed point by
 * point to its end; points appended, deleted, the route reversed; sketches made into a route.
 */
public class TrackRouteTest {

  private static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    main = EmulatedPhone.start();
  }

  /** The fixes of an L: 8 legs of 55 m north, then 8 of 45 m east. */
  private static void driveTheL() throws Exception {
    for (int i = 0; i <= 16; i++) {
      // 0.0006 degrees of longitude at 47.2° N is about 45 m, as a degree of longitude shrinks
      // with the cosine of the latitude.
      TrackPhone.fix(11, 47.20 + Math.min(i, 8) * 0.0005, 11.30 + Math.max(0, i - 8) * 0.0006, 600);
    }
  }

  @Test
  public void aRouteMadeFromTheTrackIsFollowedPointByPointToItsEnd() throws Exception {
    TrackData.clearRoute();
    // Route and track are static and shared with the other test of this class.
    TrackData.clearTrack();
    driveTheL();
    assertEquals(17, TrackData.trackPoints.size());
    // Route screen menu, Convert Track to Route
    main.setMode((byte) 2);
    TrackPhone.menu(main, TrackPhone.SCREEN, 65);
    assertEquals(17, TrackData.routePoints.size());
    assertEquals(TrackFormat.formatDistance(TrackData.cumulativeDistance), TrackFormat.formatField(43));
    // Back at the start: Start Routing, then the L once more
    TrackPhone.fix(11, 47.1995, 11.30, 600);
    TrackPhone.menu(main, TrackPhone.SCREEN, 376);
    assertEquals(0, TrackData.activeRouteIndex);
    assertEquals(TrackFormat.formatDistance(GeoLocation.groundDistance(JourneyTracker.smoothedPoint,
        ((GeoPoint) TrackData.routePoints.elementAt(0)).coords)), TrackFormat.formatField(42));
    int reached = 0;
    for (int i = 0; i <= 16; i++) {
      TrackPhone.fix(11, 47.20 + Math.min(i, 8) * 0.0005, 11.30 + Math.max(0, i - 8) * 0.0006, 600);
      // The last fix reaches point 16, which ends the route instead of naming a next target.
      if (i < 16) {
        assertEquals(i + 1, TrackData.activeRouteIndex); // the next point is the target
      }
      // The limit -1 keeps trailing empty pieces, so pieces − 1 counts every title, one at the end
      // included.
      reached += TrackPhone.messages(main).split("Routepoint Reached", -1).length - 1;
    }
    assertNull(TrackData.activeRoutePoint); // the end: routing stops
    // One arrival for each of the 17 points, the first included.
    assertEquals(17, reached);
    assertEquals("-", TrackFormat.formatField(45));
  }

  @Test
  public void routePointsAreAppendedDeletedAndReversedAndSketchesBecomeRoute() throws Exception {
    TrackData.clearRoute();
    TrackPhone.fix(11, 47.30, 11.40, 600);
    // Plan screen, panned: Map Location, New Routept: Append, three times
    main.setMode((byte) 4);
    TrackPhone.show(main);
    TrackPhone.messages(main);
    for (int i = 0; i < 3; i++) {
      EmulatedPhone.press(-4); // right: pans the map
      // ITEM forces the item of code 44 rather than the entry 44 that leads on to more items.
      TrackPhone.menu(main, TrackPhone.SCREEN, 3, TrackPhone.ITEM + 44);
    }
    main.closeMenu();
    assertEquals(3, TrackData.routePoints.size());
    double east = ((GeoPoint) TrackData.routePoints.lastElement()).coords.longitude;
    assertTrue(east > ((GeoPoint) TrackData.routePoints.firstElement()).coords.longitude);
    // Route screen: the second point picked, Delete Point; then Reverse Entire Route
    main.setMode((byte) 2);
    EmulatedPhone.press(-2);
    EmulatedPhone.press(-2);
    // Two presses move the selection to the second point.
    assertEquals(1, main.mapView.selectedRoutePoint);
    TrackPhone.menu(main, TrackPhone.SCREEN, 63);
    assertEquals(2, TrackData.routePoints.size());
    TrackPhone.menu(main, TrackPhone.SCREEN, 64);
    main.closeMenu();
    // Reversing puts the old easternmost last point first.
    assertEquals(east, ((GeoPoint) TrackData.routePoints.firstElement()).coords.longitude, 1e-9);
    // A sketch (as drawn on the map), Sketching, Convert/Append to Route
    TrackData.sketches.addElement(new float[] { 0, 0, 0, 0, 1, 47.31f, 11.41f, 0, 47.32f, 11.42f, 0 });
    main.setMode((byte) 4);
    TrackPhone.menu(main, TrackPhone.SCREEN, 94, 359);
    main.closeMenu();
    // The two sketch points follow the two route points, 2 + 2 = 4, and the sketch is used up.
    assertEquals(4, TrackData.routePoints.size());
    assertEquals(0, TrackData.sketches.size());
    assertEquals(47.32, ((GeoPoint) TrackData.routePoints.lastElement()).coords.latitude, 1e-5);
  }
}
