/*
 * Tests the vector map through the whole app with the local server running. A hand-built tile is
 * cached and drawn on the plan screen, and its features appear in menus. A track section is drawn
 * even where it runs past the view. A refusal from the server is reported as one message. All
 * tests share one app, its current screen and the request log.
 */
package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/** Vector tiles: a cached tile drawn and listed in the map indexes; the licence server's refusal. */
public class MapsVectorTest {

  static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    MapsPhone.startServer();
    main = EmulatedPhone.start();
  }

  @Test
  public void cachedTileIsDrawnAndListedWithItsRelation() throws Exception {
    double lat = 47.265, lon = 11.39;
    MapsPhone.planOnCachedVectorTile(main, lat, lon);
    // The area colour is read from the decoded tile, so the pixel count follows whatever colour
    // vectorTile wrote.
    int area = TMJ.tiles[0].itemsByType[0][0].color;
    EmulatedPhone.waitUntil("the tile drawn", 10000, () -> MapsPhone.pixels(main, area) > 1000);
    assertTrue(MapsPhone.labels(main, 43).contains("Town Hall"));
    assertTrue(MapsPhone.labels(main, 42).contains("Main Street"));
    assertTrue(MapsPhone.labels(main, 102).contains("Line 7"));
    MapsPhone.choose(main, 102, 377);  // highlight the relation
    assertTrue(VectorTile.loadedIds.contains(new Integer(42)));
    assertEquals(1, TMJ.tiles[0].itemsByType[1].length);
    // The key is built the way planOnCachedVectorTile stored it, at the zoom level the plan screen
    // actually loaded.
    String key = "tmjv:t3z" + TMJ.tiles[0].tileZoom + "r" + GeoMath.latToTileRow(lat, TMJ.tiles[0].tileZoom) + "c"
        + GeoMath.lonToTileColumn(lon, TMJ.tiles[0].tileZoom) + ".tmj";
    assertTrue(MapCache.findEntry(key) != null);
    MapsPhone.choose(main, 41, 149);  // Reload Current Map: the cached tiles go
    // The wait needs both results: the cache entry removed and the loaded tile dropped.
    EmulatedPhone.waitUntil("the tile deleted", 5000, () -> MapCache.findEntry(key) == null && !TMJ.tiles[0].loaded);
  }

  @Test
  public void aTrackSectionReachingPastTheViewIsDrawn() throws Exception {
    main.mapView.planLatitude = 47.265;
    main.mapView.planLongitude = 11.39;
    while (Alerts.currentScreen != 4) {
      MapsPhone.key(main, '0');  // the plan screen
    }
    // The two points, 60 s apart, lie 0.1° south and north of the view's centre, so the section
    // crosses the whole view and runs past it on both sides.
    TrackData.addTrackPoint(new GeoLocation(47.165, 11.39, 0, 1704110400000L), true, true);
    TrackData.addTrackPoint(new GeoLocation(47.365, 11.39, 0, 1704110460000L), true, true);
    MapRenderer.resetDelay();  // a redraw, as every 15th recorded point asks for
    EmulatedPhone.waitUntil("the track drawn", 10000, () -> MapsPhone.pixels(main, AppState.colorOf(2)) > 50);
    // Clearing the track keeps it from affecting pixel counts in other tests.
    TrackData.clearTrack();
  }

  @Test
  public void licenceServerRefusalEndsTheTrialOnce() throws Exception {
    while (Alerts.currentScreen != 4) {
      MapsPhone.key(main, '0');  // the plan screen shows the vector map
    }
    MapsPhone.enableWeb(main);
    // Moving to a place with no cached tiles makes the map request them from the server.
    main.mapView.planLatitude = 46.95;  // the view moves on: its tiles are asked for
    main.mapView.planLongitude = 7.45;
    EmulatedPhone.waitUntil("the refusal", 10000, () -> "TRIALEXPIRED".equals(AppState.serverUrl));
    // The pause lets further requests and messages arrive. More than one vector tile request is
    // expected, but only one "Trial Expired" message.
    Thread.sleep(1000);
    assertTrue(MapsPhone.requests.toString(), MapsPhone.requests.stream().filter(r -> r.startsWith("/vtile.php?t=3&z=")).count() > 1);
    assertEquals(MapsPhone.messages(main).toString(), 1, Collections.frequency(MapsPhone.messages(main), "Trial Expired"));
  }
}
