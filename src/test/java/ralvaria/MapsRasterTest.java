/*
 * Runs the app against a local tile server and checks the online raster map through two outputs:
 * the request paths logged by MapsPhone.requests and the pixels the main screen paints. Set-up
 * starts the server first, then the app, moves the map centre, and enables the web. Every test
 * shares that one app instance, its zoom level and the growing request log, so tests wait on
 * conditions rather than on exact counts. centreTile derives the tile path expected for the centre
 * from the standard Web Mercator formulas.
 */
package ralvaria;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The online raster map from the start: tiles for the position, zoom and pan, "Reload Current Tiles". */
public class MapsRasterTest {

  /**
   * Pixels of this colour show that tiles were painted; the first test wants more than half the
   * screen in it.
   */
  static final int TILE_BACKGROUND = 0xF2EFE9;  // the stand-in's tiles
  static Alerts main;

  /**
   * startServer sets EmulatedPhone.server before the app is started.
   */
  @BeforeClass
  public static void startApp() throws Exception {
    MapsPhone.startServer();
    main = EmulatedPhone.start();
    main.mapView.mapLatitude = 47.265;  // map centre where the GPS stand-in's track runs
    main.mapView.mapLongitude = 11.39;
    MapsPhone.enableWeb(main);
  }

  /** Web Mercator tile of the map centre at zoom z, as the street style's URL path. */
  static String centreTile(int z) {
    // Example: at zoom 8, latitude 47.265 and longitude 11.39 give x = floor(256 × 191.39 / 360) =
    // 136 and y = floor(256 × 0.3507) = 89, so the path is "/street/8/136/89.png".
    double phi = Math.toRadians(main.mapView.mapLatitude);
    int n = 1 << z;
    return "/street/" + z + "/" + (int) Math.floor(n * (main.mapView.mapLongitude + 180) / 360) + "/"
        + (int) Math.floor(n * (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2) + ".png";
  }

  @Test
  public void showsTheDownloadedTilesAroundThePosition() throws Exception {
    // The zoom is read when the test runs, not fixed, because another test zooms the shared map
    // and then restores it.
    String tile = centreTile(MapTile.getZoom());
    EmulatedPhone.waitUntil(tile, 10000, () -> MapsPhone.requests.contains(tile));
    EmulatedPhone.waitUntil("the tiles on the screen", 10000,
        () -> MapsPhone.pixels(main, TILE_BACKGROUND) > Alerts.screenWidth * Alerts.screenHeight / 2);
  }

  @Test
  public void zoomsAndPansToTheirTiles() throws Exception {
    int zoom = MapTile.getZoom();
    MapsPhone.zoomTo(main, zoom + 1);
    String zoomed = centreTile(zoom + 1);
    EmulatedPhone.waitUntil(zoomed, 10000, () -> MapsPhone.requests.contains(zoomed));
    // Each right press pans the centre. The loop stops once the centre is in another tile column,
    // or after 20 presses so the test cannot hang. The assertion below fails if no press crossed a
    // tile edge.
    for (int i = 0; i < 20 && centreTile(zoom + 1).equals(zoomed); i++) {
      MapsPhone.key(main, -4);  // right, into the next tile
    }
    String panned = centreTile(zoom + 1);
    assertTrue(!panned.equals(zoomed));
    EmulatedPhone.waitUntil(panned, 10000, () -> MapsPhone.requests.contains(panned));
    // Restores the starting zoom for the other tests on the shared app.
    MapsPhone.zoomTo(main, zoom);
  }

  @Test
  public void reloadCurrentTilesFetchesThemAgain() throws Exception {
    String tile = centreTile(MapTile.getZoom());
    EmulatedPhone.waitUntil(tile, 10000, () -> MapsPhone.requests.contains(tile));
    // The reload must show up as a further request for the same path, so the earlier count is
    // kept.
    int before = Collections.frequency(MapsPhone.requests, tile);
    // MapCache's private entries Vector is read by reflection. The snapshot below copies its
    // elements as they are now.
    java.lang.reflect.Field entries = MapCache.class.getDeclaredField("entries");
    entries.setAccessible(true);
    java.util.List<Object> cached = Arrays.asList(((Vector<?>) entries.get(null)).toArray());
    MapsPhone.choose(main, 82, 149);
    EmulatedPhone.waitUntil(tile + " again", 10000, () -> Collections.frequency(MapsPhone.requests, tile) > before);
    // The wait ends when some entry is not equal to any snapshot element, meaning a tile was
    // stored again after the reload.
    EmulatedPhone.waitUntil("a tile stored again", 10000,
        () -> !cached.containsAll(Arrays.asList(((Vector<?>) entries.get(null)).toArray())));
    // A set of keys fails the test if the reload left two entries under one key.
    Set<String> keys = new HashSet<String>();
    for (Object entry : ((Vector<?>) entries.get(null)).toArray()) {
      assertTrue("one cache entry a tile", keys.add(((CacheEntry) entry).key));
    }
  }
}
