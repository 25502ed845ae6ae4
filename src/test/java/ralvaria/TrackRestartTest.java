package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * What Exit stores, the next start reads back: the same track (in its sections, nothing of a track
 * cleared before), waypoints (also one with a long name) and route.
 */
public class TrackRestartTest {

  @Test
  public void theTrackWaypointsAndRouteAreBackAfterARestart() throws Exception {
    Alerts main = EmulatedPhone.start();
    for (int i = 0; i < 10; i++) { // points that the Clear Track below drops
      TrackPhone.fix(11, 47.10 + i * 0.0005, 11.30, 600);
    }
    TrackPhone.menu(main, TrackPhone.MAIN, 2, 17);
    TrackPhone.ok();
    EmulatedPhone.waitUntil("the track cleared", 5000, () -> TrackData.trackPoints.size() == 0);
    for (int i = 0; i < 30; i++) { // more than one store record of points
      TrackPhone.fix(11, 47.20 + i * 0.0005, 11.30, 600 + i % 7);
      if (i == 20) {
        JourneyTracker.forceNewSection = JourneyTracker.forceRecalc = true;
      }
    }
    TrackData.addWaypoint(new Waypoint("Hut", "Open in summer", false, 0, 47.21, 11.31, 1650, 3, 2), true, false);
    String longName = new String(new char[200]).replace('\0', '\u00fc'); // 400 bytes in UTF-8
    TrackData.addWaypoint(new Waypoint(longName, "", false, 0, 47.22, 11.32, 1700, 3, 2), true, false);
    TrackData.routeFromTrack();
    ((GeoPoint) TrackData.routePoints.elementAt(3)).label = "Bridge";
    TrackData.saveRoute(false);
    String track = TrackFormat.formatField(10) + TrackFormat.formatField(64) + TrackFormat.formatField(66);
    int points = TrackData.trackPoints.size();
    int routePoints = TrackData.routePoints.size();
    String route = TrackFormat.formatField(43);

    // Exit (confirmed)
    TrackPhone.menu(main, TrackPhone.MAIN, 1);
    TrackPhone.ok();
    EmulatedPhone.waitUntil("the exit", 10000, () -> !main.timerRunning);

    // The next start reads the stores back (its loading phases 4 and 5)
    TrackData.trackPoints.removeAllElements();
    TrackData.rebuildTrackSections();
    TrackData.waypoints.removeAllElements();
    TrackData.routePoints.removeAllElements();
    AppState.loadLog(null);
    AppState.loadPositions(null);
    assertEquals(points, TrackData.trackPoints.size());
    assertEquals(track, TrackFormat.formatField(10) + TrackFormat.formatField(64) + TrackFormat.formatField(66));
    assertEquals(2, TrackData.waypoints.size());
    Waypoint hut = (Waypoint) TrackData.waypoints.elementAt(0);
    assertEquals("Hut|Open in summer|3|2", hut.name + "|" + hut.description + "|" + hut.kind + "|" + hut.category);
    assertEquals(47.21, hut.position.latitude, 1e-5);
    assertEquals(1650, hut.position.altitude, 0.01);
    assertFalse(hut.key == 0);
    // A name longer than its length byte holds comes back cut at a character, the rest intact
    Waypoint named = (Waypoint) TrackData.waypoints.elementAt(1);
    assertEquals(longName.substring(0, 127), named.name);
    assertEquals(1700, named.position.altitude, 0.01);
    assertEquals(routePoints, TrackData.routePoints.size());
    assertEquals(route, TrackFormat.formatField(43));
    assertEquals("Bridge", ((GeoPoint) TrackData.routePoints.elementAt(3)).label);
  }
}
