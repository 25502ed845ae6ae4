package ralvaria;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** An offline map file picked in the file browser is drawn where it covers the position. */
public class MapsFileTest {

  @Test
  public void pickedMapFileShowsItsTilesAroundThePosition() throws Exception {
    Path root = EmulatedPhone.fileRoots();
    // A 2x2 tile file whose ranges centre on 47.265, 11.39, the position set below.
    Files.write(root.resolve("c/innsbruck.tmj"), stubs.MapFile.build("Innsbruck", 2, 2, 47.255, 47.275, 11.375, 11.405));
    Alerts main = EmulatedPhone.start();
    main.mapView.mapLatitude = 47.265;
    main.mapView.mapLongitude = 11.39;
    MapsPhone.choose(main, 21, 90);  // Open TMJ Map File
    MapsPhone.pickFile("c/", "innsbruck.tmj");
    EmulatedPhone.waitUntil("the map file's tiles", 10000, () -> {
      int[] px = MapsPhone.screen(main);
      int w = Alerts.screenWidth, h = Alerts.screenHeight;
      // Each quarter point sits in the middle of one tile, each with its own tint.
      return px[h / 4 * w + w / 4] == stubs.MapFile.TINTS[0] && px[h / 4 * w + 3 * w / 4] == stubs.MapFile.TINTS[1]
          && px[3 * h / 4 * w + w / 4] == stubs.MapFile.TINTS[2] && px[3 * h / 4 * w + 3 * w / 4] == stubs.MapFile.TINTS[3];
    });
    assertEquals("Innsbruck", VectorMap.getCurrentMap().name);
    // The file is expected as the third item of the Select Map menu.
    assertEquals("Select Map offers it first", ".../innsbruck.tmj", MapsPhone.labels(main, 21).get(2));

    // Re-Align to Current Loc.: the map moves under the position, which is then drawn at the centre
    JourneyTracker.smoothedPoint.latitude = 47.265;
    JourneyTracker.smoothedPoint.longitude = 11.39;
    GpsBluetoothReader.connected = true;  // the item needs a GPS connected
    // This differs from the position, so Re-Align has to move the map.
    main.mapView.mapLatitude = 47.268;  // where the map shows the position
    MapsPhone.choose(main, 24, 101);
    // The checked pixel is 3 right of and 3 below the screen centre.
    int w = Alerts.screenWidth, centre = (Alerts.screenHeight / 2 + 3) * w + w / 2 + 3;
    EmulatedPhone.waitUntil("the position at the centre", 3000, () -> MapsPhone.screen(main)[centre] == 0x0000FF);
    GpsBluetoothReader.connected = false;
  }
}
