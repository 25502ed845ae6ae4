package ralvaria;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The tile cache: tiles shown again with the stand-in stopped, until "Clear Map Cache". */
public class MapsCacheTest {

  @Test
  public void cachedTilesShowOfflineUntilTheCacheIsCleared() throws Exception {
    stubs.Server server = MapsPhone.startServer();
    Alerts main = EmulatedPhone.start();
    MapsPhone.enableWeb(main);
    main.mapView.mapLatitude = -33.86;
    main.mapView.mapLongitude = 151.21;
    // Half the screen's pixels.
    int half = Alerts.screenWidth * Alerts.screenHeight / 2;
    EmulatedPhone.waitUntil("the tiles", 10000, () -> MapsPhone.pixels(main, MapsRasterTest.TILE_BACKGROUND) > half);
    server.stop();
    MapsPhone.zoomTo(main, 14);  // zoom out: the tiles in memory go, those of zoom 14 can't be had
    // This gives the app time to try for the zoom 14 tiles before none are expected.
    Thread.sleep(2500);
    assertEquals(0, MapsPhone.pixels(main, MapsRasterTest.TILE_BACKGROUND));
    MapsPhone.zoomTo(main, 15);  // and in again
    EmulatedPhone.waitUntil("the tiles from the cache", 10000,
        () -> MapsPhone.pixels(main, MapsRasterTest.TILE_BACKGROUND) > half);

    MapsPhone.choose(main, 2, 9);  // Clear Map Cache
    MapsPhone.confirm();
    // Cleared means no record store named TMJMapCache... is left and no tile background is shown.
    EmulatedPhone.waitUntil("no cached tiles", 10000, () -> {
      for (String store : RecordStore.listRecordStores()) {
        if (store.startsWith("TMJMapCache")) {
          return false;
        }
      }
      return MapsPhone.pixels(main, MapsRasterTest.TILE_BACKGROUND) == 0;
    });
  }
}
