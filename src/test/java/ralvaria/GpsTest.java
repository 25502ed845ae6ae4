package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

import stubs.GpsReceiver;
import stubs.Phone;

/**
 * GPS jobs from the app's start: the Bluetooth search and connection to the receiver stand-in (and a
 * second device that offers no serial port), a typed connection URL, a dropped connection, the
 * replay of an NMEA file from the phone's files, and the reader's framing and parsing rules on such
 * a file.
 */
public class GpsTest {

  static final int MENU_KEY = -6;
  static final int FIRE_KEY = -5;
  /** 20 knots east at 47.265 N: 10.289 m/s, 0.00817 minutes of longitude a second. */
  static final double SPEED = 20 * 1852 / 3600.0;
  static final double LON_STEP = 0.00817 / 60;

  static Path root;
  static Path offSwitch;
  static Alerts main;

  @BeforeClass
  public static void startWithReceiverAndFiles() throws Exception {
    root = EmulatedPhone.fileRoots();

    Phone.bluetooth();
    Path track = root.resolve("drive.nmea");
    Files.write(track, drive().getBytes(StandardCharsets.US_ASCII));
    offSwitch = root.resolve("gps-off");
    new GpsReceiver(track, offSwitch).start();
    final CountDownLatch ready = new CountDownLatch(1);
    Thread other = new Thread(() -> {
      try {
        EmulatorTestsHelper.useThreadLocalEmulator("3", null);
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        ready.countDown();
        Thread.sleep(Long.MAX_VALUE);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    other.setDaemon(true);
    other.start();
    ready.await();
    main = EmulatedPhone.start();
  }

  /** Each job starts a new track, as after Clear Track (speed is measured along the track's fixes). */
  @Before
  public void newTrack() {
    TrackData.clearTrack();
  }

  // ---------------------------------------------------------------------------------------------
  // The jobs

  @Test
  public void bluetoothReceiverIsFoundConnectedFollowedAndItsDropReported() throws Exception {
    // A device without the serial port service: the search ends and nothing connects
    pickDevice(false);
    assertNull(EmulatedPhone.field(main, "gpsReader"));

    pickDevice(true);
    EmulatedPhone.waitUntil("the receiver's drive on the screens", 15000, () -> drivingEast());
    EmulatedPhone.waitUntil("the smoothed speed following", 10000, () -> TrackData.shortTermSpeed > SPEED / 4);
    assertTrue(AppState.recentDevices[0], AppState.recentDevices[0].startsWith("BT GPS Receiver#btspp://"));
    EmulatedPhone.waitUntil("the device kept in the settings", 3000, () -> !AppState.settingsChanged);

    AppState.dataTimeout = 1;
    Files.createFile(offSwitch);
    try {
      EmulatedPhone.waitUntil("the dropped connection", 8000, () -> EmulatedPhone.field(main, "gpsReader") == null);
      assertEquals("BT\u00a0GPS\u00a0Disconnected", GpsBluetoothReader.gpsStatus);
      assertTrue("status shown", Alerts.tickCount < Alerts.statusUntil);
      assertFalse(GpsBluetoothReader.connected || GpsBluetoothReader.fixValid);
    } finally {
      Files.delete(offSwitch);
      AppState.dataTimeout = 10;
    }
  }

  @Test
  public void aTypedConnectionUrlConnectsAndIsListedByTheAddressItHolds() throws Exception {
    pickDevice(true); // the receiver's URL, as the search finds it
    EmulatedPhone.waitUntil("the receiver connected", 15000, () -> GpsBluetoothReader.fixValid
        && AppState.recentDevices[0] != null && AppState.recentDevices[0].startsWith("BT GPS Receiver#"));
    String url = AppState.recentDevices[0].substring(AppState.recentDevices[0].indexOf('#') + 1);
    disconnect();
    menu(9);
    choose(148); // Enter Manual Connection URL
    MediaPhone.textBox("Connection String:").setString(url);
    MediaPhone.ok();
    EmulatedPhone.waitUntil("the typed URL connected", 15000,
        () -> GpsBluetoothReader.fixValid && !AppState.recentDevices[0].startsWith("BT GPS Receiver#"));
    assertEquals(url.substring("btspp://".length()) + "#" + url, AppState.recentDevices[0]);
    disconnect();
  }

  @Test
  public void replayingTheFileGivesTheSameFix() throws Exception {
    Files.write(root.resolve("c/drive.nmea"), drive().getBytes(StandardCharsets.US_ASCII));
    replay("drive.nmea", () -> drivingEast() && Math.abs(GpsBluetoothReader.longitude - 11.39 - 5 * LON_STEP) < 1e-6);
    assertEquals("BT\u00a0GPS\u00a0Disconnected", GpsBluetoothReader.gpsStatus);
    assertFalse(GpsBluetoothReader.connected || GpsBluetoothReader.fixValid);
    assertEquals("sentences counted", 15, TrackData.gpsStatusCount);
    EmulatedPhone.waitUntil("the parser's end", 2000, () -> Thread.getAllStackTraces().values().stream()
        .noneMatch(t -> Arrays.toString(t).contains("NmeaParser.run")));
  }

  // ---------------------------------------------------------------------------------------------
  // Framing and parsing rules of the reader and parser

  @Test
  public void satellitesAcrossGsvMessagesGsaUseAndOnlyChecksummedLinesAreTaken() throws Exception {
    String file = sentence("GPGSV,3,1,09,02,62,045,40,05,35,110,30,12,18,300,27,15,71,200,42")
        + sentence("GPGSV,3,2,09,18,25,260,28,21,48,330,35,25,12,150,21,29,40,080,34")
        + sentence("GPGSV,3,3,09,31,05,010,12")
        + sentence("GPGSA,A,3,02,31,,,,,,,,,,,2.5,1.5,2.0")
        + sentence("GPRMC,120000.00,A,4800.0000,S,01000.0000,W,5.0,180.0,120624,,,A")
        + "$GPGGA,120000.00,4800.0000,S,01000.0000,W,1,02,1.5,100.0,M,0.0,M,,\r\n"
        + sentence("GPGGA,120001.00,4700.0000,S,00900.0000,W,1,02,1.5,200.0,M,0.0,M,,");
    Files.write(root.resolve("c/rules.nmea"), file.getBytes(StandardCharsets.US_ASCII));
    int updates = TrackData.updateCount;
    replay("rules.nmea", () -> true);

    // The line without a checksum is no sentence
    assertEquals(1, TrackData.updateCount - updates);
    assertEquals(-47.0, JourneyTracker.currentPoint.latitude, 1e-9);
    assertEquals(-9.0, JourneyTracker.currentPoint.longitude, 1e-9);
    assertEquals(200.0, JourneyTracker.currentPoint.altitude, 1e-3);
    assertFalse("no fix once the replay is over", GpsBluetoothReader.fixValid);
    // GSV: nine in view over three messages, the last one partly filled
    assertEquals(9, GpsBluetoothReader.satelliteCount);
    assertEquals(31, GpsBluetoothReader.satelliteIds[8]);
    PositionHistory sat = GpsBluetoothReader.satellites[31];
    assertEquals("elevation, azimuth, signal", "5,10,12", sat.lastElevation + "," + sat.lastAzimuth + "," + sat.lastSnr);
    // GSA: used satellites marked by their place in the GSV list, then PDOP, HDOP, VDOP
    StringBuilder used = new StringBuilder();
    for (int i = 0; i < 9; i++) {
      used.append(GpsBluetoothReader.satelliteUsed[i] ? 'U' : '-');
    }
    assertEquals("U-------U", used.toString());
    assertEquals(2.5f, GpsBluetoothReader.pdop, 0);
    assertEquals(1.5f, GpsBluetoothReader.accuracy, 0);
    assertEquals(2.0f, GpsBluetoothReader.vdop, 0);
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  /** A fix, then GSA and GSV (8 in view, 7 used), then five more fixes, 20 knots east. */
  static String drive() {
    StringBuilder s = new StringBuilder();
    for (int k = 0; k <= 5; k++) {
      String t = String.format(Locale.ROOT, "1200%02d.00", k);
      String pos = String.format(Locale.ROOT, "4715.9000,N,011%07.4f,E", 23.4 + k * 0.00817);
      s.append(sentence("GPGGA," + t + "," + pos + ",1,07,0.9,575.0,M,47.3,M,,"));
      if (k == 0) {
        s.append(sentence("GPGSA,A,3,02,05,12,15,21,25,29,,,,,,1.6,0.9,1.3"));
        s.append(sentence("GPGSV,2,1,08,02,62,045,40,05,35,110,30,12,18,300,27,15,71,200,42"));
        s.append(sentence("GPGSV,2,2,08,18,25,260,28,21,48,330,35,25,12,150,21,29,40,080,34"));
      }
      s.append(sentence("GPRMC," + t + ",A," + pos + ",20.0,90.0,120624,,,A"));
    }
    return s.toString();
  }

  /** Position on the drive, its speed and heading, satellites in view and used. */
  static boolean drivingEast() {
    return Math.abs(GpsBluetoothReader.latitude - (47 + 15.9 / 60)) < 1e-9
        && GpsBluetoothReader.longitude > 11.39 + LON_STEP / 2
        && Math.abs(TrackData.currentSpeed - SPEED) < 0.2 && Math.abs(TrackData.heading - 90) < 1
        && GpsBluetoothReader.satelliteCount == 8 && GpsBluetoothReader.satellitesUsed == 7;
  }

  static String sentence(String body) {
    int sum = 0;
    for (int i = 0; i < body.length(); i++) {
      sum ^= body.charAt(i);
    }
    return String.format("$%s*%02X\r\n", body, sum);
  }

  /** GPS menu, Bluetooth item: the search, then the receiver or the other device. */
  static void pickDevice(boolean receiver) throws Exception {
    menu(9);
    if (has(91)) {
      choose(91);
    }
    choose(Alerts.GPS_DEVICE_CODE);
    EmulatedPhone.waitUntil("the devices found", 10000, () -> EmulatedPhone.current() instanceof List
        && "Devices found:".equals(((List) EmulatedPhone.current()).getTitle())
        && ((List) EmulatedPhone.current()).size() == 2);
    List list = (List) EmulatedPhone.current();
    int i = list.getString(0).equals("BT GPS Receiver") == receiver ? 0 : 1;
    list.setSelectedIndex(i, true);
    Object selector = EmulatedPhone.field(list, "listener");
    EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(selector, "selectCommand"), list);
    EmulatedPhone.waitUntil("the main screen again", 10000, () -> EmulatedPhone.current() == main);
  }

  /** GPS menu, Disconnect GPS. */
  static void disconnect() throws Exception {
    menu(9);
    choose(Alerts.GPS_DEVICE_CODE);
    EmulatedPhone.waitUntil("the reader's end", 10000, () -> EmulatedPhone.field(main, "gpsReader") == null
        && !GpsBluetoothReader.sentenceParsed);
  }

  /** GPS menu, Replay Log File, c/, the file; waits for the fix while it runs, then for its end. */
  static void replay(String name, EmulatedPhone.Condition fix) throws Exception {
    AppState.fileReadDelay = 20;
    AppState.dataTimeout = 1;
    menu(9);
    choose(269);
    // The browser opens in the folder listed last
    EmulatedPhone.waitUntil("the browser", 5000, () -> EmulatedPhone.current() instanceof List);
    if (EmulatedPhone.indexOf((List) EmulatedPhone.current(), name) < 0) {
      browse("c/");
    }
    browse(name);
    EmulatedPhone.waitUntil("the replay to start", 5000, () -> EmulatedPhone.field(main, "gpsReader") != null);
    EmulatedPhone.waitUntil("the replayed fix", 5000, fix);
    EmulatedPhone.waitUntil("the replay to end", 10000, () -> EmulatedPhone.field(main, "gpsReader") == null);
    AppState.dataTimeout = 10;
  }

  static void browse(String entry) throws Exception {
    EmulatedPhone.waitUntil(entry + " listed", 5000, () -> EmulatedPhone.current() instanceof List
        && EmulatedPhone.indexOf((List) EmulatedPhone.current(), entry) >= 0);
    List list = (List) EmulatedPhone.current();
    list.setSelectedIndex(EmulatedPhone.indexOf(list, entry), true);
    Object browser = EmulatedPhone.field(list, "listener");
    EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(browser, "selectCommand"), list);
    EmulatedPhone.waitUntil("the next screen", 5000, () -> EmulatedPhone.current() != list);
  }

  static void menu(int type) throws Exception {
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE_KEY);
    }
    while (EmulatedPhone.field(main, "menu") != null) {
      EmulatedPhone.press(-7);
    }
    EmulatedPhone.press(MENU_KEY);
    choose(type);
  }

  static boolean has(int code) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < m.size(); i++) {
      MenuItem item = m.itemAt(i);
      if ((item.hasWeight() ? item.getWeight() : item.getCode()) == code) {
        return true;
      }
    }
    return false;
  }

  /** Selects the item of the open menu with this sub-menu number or item code. */
  static void choose(int code) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < m.size(); i++) {
      MenuItem item = m.itemAt(i);
      if ((item.hasWeight() ? item.getWeight() : item.getCode()) == code) {
        m.setSelectedIndex((short) i);
        EmulatedPhone.press(FIRE_KEY);
        return;
      }
    }
    throw new AssertionError("no item " + code + " in menu " + m.getTitleText());
  }
}
