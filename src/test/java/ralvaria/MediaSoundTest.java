package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sounds: MidiPlayer plays the connection and GPS signal resources when a GPS source connects and
 * gets a fix, as the "BT/GPS Connection Sounds" setting and the volume allow. The GPS source is the
 * replay of an NMEA file from the phone's files (as the "Replay Log File" choice starts it).
 */
public class MediaSoundTest {

  static Alerts main;

  @BeforeClass
  public static void startWithTrackFile() throws Exception {
    Path root = EmulatedPhone.fileRoots();
    // Copied before the phone starts, so the file is present when the replay source is selected.
    Files.copy(Paths.get("stubs/track.nmea"), root.resolve("c/track.nmea"));
    // Set before start, so every player the app makes is counted.
    MediaPhone.record();
    main = EmulatedPhone.start();
  }

  /**
   * Replays the track until the GPS has a fix and the signal check has run (every 3 s), then
   * disconnects; returns the MIDI players made meanwhile.
   */
  static List<Player> replay() throws Exception {
    // Only players made after this count belong to this replay.
    int before = MediaPhone.made.size();
    BluetoothDiscovery.selectedSource = "Local File#file:///c/track.nmea";
    AppState.sourceSelected = true;
    EmulatedPhone.waitUntil("a fix", 10000, () -> GpsBluetoothReader.connected);
    // 3.5 s covers one 3 s signal check. The wait ends sooner once two players exist.
    long end = System.currentTimeMillis() + 3500;
    EmulatedPhone.waitUntil("the signal check", 5000,
        () -> MediaPhone.made.size() - before >= 2 || System.currentTimeMillis() > end);
    // Taken before stopGps, so its running flag can still be watched after the stop.
    Object reader = EmulatedPhone.field(main, "gpsReader");
    main.stopGps();
    EmulatedPhone.waitUntil("the disconnection", 5000, () -> !(Boolean) EmulatedPhone.field(reader, "running"));
    List<Player> made = new ArrayList<Player>();
    for (Object p : MediaPhone.made.subList(before, MediaPhone.made.size())) {
      // Only MIDI players are counted; any other player is left out.
      if (p.getClass().getName().endsWith("MidiAudioPlayer")) {
        made.add((Player) p);
      }
    }
    return made;
  }

  @Test
  public void connectionAndSignalSoundsPlay() throws Exception {
    List<Player> made = replay();
    assertEquals(3, made.size());  // connected, GPS signal, disconnected
    for (Player p : made) {  // started: playing, or closed at the end of the tune
      assertTrue(p.getState() == Player.STARTED || p.getState() == Player.CLOSED);
    }
  }

  @Test
  public void soundsOffOrVolumeOffMeansNoPlayer() throws Exception {
    MediaPhone.choose(main, 88, 317, 0);  // GPS Options: "BT/GPS Connection Sounds" off
    assertFalse(AppState.soundEnabled);
    assertEquals(0, replay().size());
    // Choosing the same item again turns the sound back on.
    MediaPhone.choose(main, 88, 317, 0);
    assertTrue(AppState.soundEnabled);
    int volume = AppState.volume;
    AppState.volume = 0;                  // "Sound Volume: Off"
    try {
      assertEquals(0, replay().size());
    } finally {
      AppState.volume = volume;
    }
    // The speed alerts (and their sound) are for the full version: refused while locked
    MediaPhone.choose(main, 30, 113, 0);
    assertFalse(AppState.maxSpeedActive);
  }
}
