package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Photo and audio waypoints: the waypoint menu's content item (code 222) shows the linked picture
 * with ImageViewer (arrows scroll, another key closes it) or plays the linked WAV file with
 * AudioFilePlayer. The descriptions end in the marker InputScreen leaves on an edited description.
 */
public class MediaWaypointTest {

  static Alerts main;

  @BeforeClass
  public static void startWithFiles() throws Exception {
    Path c = EmulatedPhone.fileRoots().resolve("c");
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", png);
    Files.write(c.resolve("photo.png"), png.toByteArray());
    Files.write(c.resolve("beep.wav"), wav());
    main = EmulatedPhone.start();
  }

  /** A 0.2 s 8 kHz 8-bit mono tone as a RIFF WAVE file. */
  static byte[] wav() {
    int n = 1600;
    byte[] b = new byte[44 + n];
    String head = "RIFF....WAVEfmt ....\u0001\u0000\u0001\u0000....\u0040\u001f\u0000\u0000\u0001\u0000\u0008\u0000data";
    for (int i = 0; i < head.length(); i++) {
      b[i] = (byte) head.charAt(i);
    }
    int[][] ints = { {4, 36 + n}, {16, 16}, {24, 8000}, {40, n} };
    for (int[] v : ints) {
      for (int k = 0; k < 4; k++) {
        b[v[0] + k] = (byte) (v[1] >> (8 * k));
      }
    }
    for (int i = 0; i < n; i++) {
      b[44 + i] = (byte) (128 + 60 * Math.sin(i * 0.3));
    }
    return b;
  }

  /** Adds a waypoint of the kind linking the file and selects its content item in its menu. */
  static void open(int kind, String link) throws Exception {
    Waypoint w = new Waypoint("Media", link + "\u00a0", false, 0, 47.265, 11.39, 575, kind, 1);
    TrackData.addWaypoint(w, true, false);
    main.selectedWaypoint = w;
    MediaPhone.choose(main, 10, 222, 0);
  }

  @Test
  public void photoWaypointShowsItsPictureWhichArrowsScrollAndAnotherKeyCloses() throws Exception {
    open(76, "file:///c/photo.png");
    EmulatedPhone.waitUntil("the picture", 5000, () -> EmulatedPhone.current() instanceof ImageViewer
        && EmulatedPhone.field(EmulatedPhone.current(), "image") != null);
    ImageViewer viewer = (ImageViewer) EmulatedPhone.current();
    EmulatedPhone.press(-2);  // down
    EmulatedPhone.press(-4);  // right
    assertEquals(-2, EmulatedPhone.field(viewer, "offsetY"));
    assertEquals(-2, EmulatedPhone.field(viewer, "offsetX"));
    EmulatedPhone.press(53);  // '5'
    assertTrue(EmulatedPhone.current() instanceof Alerts);
  }

  @Test
  public void audioWaypointPlaysItsFile() throws Exception {
    AppState.debugInfo = true;  // "Show Debug Info": the player's events go to the event log
    open(107, "file:///c/beep.wav");
    EmulatedPhone.waitUntil("the end of the sound", 5000,
        () -> AppState.eventLog().indexOf("Player: endOfMedia") >= 0);
    assertEquals(-1, AppState.eventLog().indexOf("ERR AudioPlayer"));
  }
}
