package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens that show the journey, from the app's start: the gauge pages, the graphs and the 3D
 * view follow the fixes of the GPS stand-in's NMEA file (fed as the Bluetooth reader hands them
 * on: sentences without checksum queued on an NmeaParser); the skyplot's satellites and the
 * vario's range rule.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the gauges first: they see the fixes change
public class GaugesTest {

  /**
   * Key codes handed to EmulatedPhone.press for the joystick directions and its centre press.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static final NmeaParser parser = new NmeaParser();
  static Iterator<String> nmea;
  static int fixes, queued;
  /**
   * Whole seconds only, so "SS" in the stamp is always "00": 12:00:07.000 prints as 120007.00,
   * where 12:00:07.456 would print as 120007.456.
   */
  static long fixAt = System.currentTimeMillis() / 1000 * 1000;
  static Alerts main;

  @BeforeClass
  public static void startAndDrive() throws Exception {
    main = EmulatedPhone.start();
    nmea = Files.readAllLines(Paths.get("stubs/track.nmea")).iterator();
    feedTo(20); // climbing away north, speeding up
  }

  /**
   * Sends the file's sentences up to the given number of fixes, each taken by the app. Like the
   * stand-in receiver, it stamps each fix with the time and date, one second after the last.
   */
  static void feedTo(int fix) throws Exception {
    feed(fix - fixes);
  }

  static void feed(int n) throws Exception {
    // One pattern gives both the time and the date; split on the comma, now[0] is the time and
    // now[1] the RMC date.
    SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SS,ddMMyy");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    while (n > 0) {
      String line = nmea.next();
      // Each line must carry a '*', or substring throws. The checksum is dropped because fields
      // are rewritten. The -1 limit keeps trailing empty fields, so the rejoined sentence keeps
      // its field count.
      String[] f = line.substring(0, line.indexOf('*')).split(",", -1);
      // Only GGA moves the clock, so the RMC after it gets the same stamp; the file must give each
      // fix as GGA first, then RMC.
      if (f[0].equals("$GPGGA")) {
        fixAt += 1000;
      }
      String[] now = utc.format(new Date(fixAt)).split(",");
      if (f[0].equals("$GPGGA") || f[0].equals("$GPRMC")) {
        f[1] = now[0];
      }
      if (f[0].equals("$GPRMC")) {
        // Field 9 of RMC is the date, ddMMyy.
        f[9] = now[1];
      }
      parser.enqueue(String.join(",", f));
      queued++;
      // A fix is counted on its RMC, so n counts RMC sentences, not lines.
      if (f[0].equals("$GPRMC")) {
        fixes++;
        n--;
      }
      // The parser's queue holds 20 sentences, and it drains them every 250 ms
      if (queued > 14 || n == 0) {
        EmulatedPhone.waitUntil("the fixes to be parsed", 5000, parser::isIdle);
        queued = 0;
      }
    }
  }

  /** The main screen's pixels (RGB) as it paints now, painted in turn with the app's own paints. */
  static int[] screen() throws Exception {
    // The message box would cover the gauges and hide their changes, so it is cleared through
    // reflection before painting.
    java.lang.reflect.Field message = Alerts.class.getDeclaredField("message");
    message.setAccessible(true);
    message.set(main, null);
    final Image image = Image.createImage(Alerts.screenWidth, Alerts.screenHeight);
    final CountDownLatch painted = new CountDownLatch(1);
    // Painting on the display's event thread keeps it from running alongside the app's own paints;
    // the latch gives it 5 s.
    Display.getDisplay(main.midlet).callSerially(() -> {
      main.paint(image.getGraphics());
      painted.countDown();
    });
    assertTrue(painted.await(5, TimeUnit.SECONDS));
    int[] px = new int[Alerts.screenWidth * Alerts.screenHeight];
    image.getRGB(px, 0, Alerts.screenWidth, 0, 0, Alerts.screenWidth, Alerts.screenHeight);
    for (int i = 0; i < px.length; i++) {
      // Alpha is dropped, so colours compare as 0xRRGGBB.
      px[i] &= 0xFFFFFF;
    }
    return px;
  }

  static int count(int[] px, int rgb) {
    int n = 0;
    for (int p : px) {
      n += p == rgb ? 1 : 0;
    }
    return n;
  }

  static void page(int p) throws Exception {
    // The page shown is read from bufferBytes[3]. UP toggles pages 0 and 1, RIGHT steps on through
    // the rest. Nine presses at most, then the assert fails.
    for (int i = 0; i < 9 && main.bufferBytes[3] != p; i++) {
      EmulatedPhone.press(p < 2 ? UP : RIGHT);
    }
    assertEquals(p, main.bufferBytes[3]);
  }

  static void showScreen(int screen) throws Exception {
    // '0' steps to the next screen; nine presses at most.
    for (int i = 0; i < 9 && Alerts.currentScreen != screen; i++) {
      EmulatedPhone.press('0');
    }
    assertEquals(screen, Alerts.currentScreen);
  }

  static Object field(Object owner, String name) throws Exception {
    return EmulatedPhone.field(owner, name);
  }

  @Test
  public void gaugePagesFollowTheFixes() throws Exception {
    showScreen(6);
    InstrumentRenderer gauges = (InstrumentRenderer) field(main, "gauges");
    int pages = AppState.gaugeDefs.length;
    int[][] before = new int[pages][];
    // Up and down switch pages 0 and 1, right steps through the others
    for (int p = 0; p < pages; p++) {
      page(p);
      before[p] = screen();
    }
    feedTo(90); // south at the western end, slower, descending
    for (int p = 0; p < pages; p++) {
      page(p);
      int[] after = screen();
      int columns = (Integer) field(gauges, "columns"), slots = (Integer) field(gauges, "slotCount");
      int[] types = (int[]) field(gauges, "instrumentTypes");
      // The cells form a grid, slots / columns rows deep. For example, 240 x 320 with 2 columns
      // and 4 slots gives cells of 120 x 160, and slot 3 is at x 120, y 160.
      int w = Alerts.screenWidth / columns, h = Alerts.screenHeight / (slots / columns);
      for (int s = 0; s < slots; s++) {
        if (types[s] == 115) {
          continue; // the solar system moves with the clock, not with the fixes
        }
        boolean changed = false;
        // The loop stops at the first differing pixel of the cell.
        for (int y = s / columns * h; y < (s / columns + 1) * h && !changed; y++) {
          for (int x = s % columns * w; x < (s % columns + 1) * w; x++) {
            changed |= before[p][y * Alerts.screenWidth + x] != after[y * Alerts.screenWidth + x];
          }
        }
        assertTrue(AppState.gaugeDefs[p] + ": gauge " + types[s] + " follows the fixes", changed);
      }
    }
  }

  @Test
  public void skyplotPlacesTheSatellitesOfTheGsvSentences() throws Exception {
    showScreen(6);
    // The Sky page is the last of gaugeDefs.
    page(AppState.gaugeDefs.length - 1); // the Sky page: clock, skyplot, solar system, compass
    assertEquals(8, GpsBluetoothReader.satelliteCount);
    int[] px = screen();
    // Skyplot in the top right cell, its horizon at 0.9 of the dial's radius; in use: filled green
    assertTrue(Integer.toHexString(near(px, 15, 0)), green(near(px, 15, 0))); // PRN 15, high in the south, in use
    assertEquals(0xEEEECC, near(px, 25, 0xEEEECC)); // PRN 25, low in the south east, not in use: hollow
  }

  /** The pixel of the satellite's dot that has the colour, else the one at its centre. */
  static int near(int[] px, int prn, int rgb) {
    int w = Alerts.screenWidth / 2, h = Alerts.screenHeight / 2;
    // The top-right cell is w x h. The dial leaves two bold-font lines of height, and 0.9 places
    // the horizon. For example, w 120, h 160, font 16: min(120, 128) * 0.45 * 0.9 = 48.6, cast to
    // 48.
    int radius = (int) (Math.min(w, h - 2 * main.boldLargeFont.getHeight()) * 0.45 * 0.9);
    PositionHistory sat = GpsBluetoothReader.satellites[prn];
    // Elevation 90 is the centre and 0 is the horizon ring. Azimuth runs clockwise from north,
    // hence sin for x and minus cos for y, since screen y grows downward.
    double r = radius * (1 - sat.lastElevation / 90.0), az = Math.toRadians(sat.lastAzimuth);
    int x = w + w / 2 + (int) (r * Math.sin(az)), y = h / 2 - (int) (r * Math.cos(az));
    // The 3x3 search allows for rounding. An rgb of 0 asks for any green pixel, so black itself
    // can't be searched for.
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        int p = px[(y + dy) * Alerts.screenWidth + x + dx];
        if (p == rgb || rgb == 0 && green(p)) {
          return p;
        }
      }
    }
    return px[y * Alerts.screenWidth + x];
  }

  static boolean green(int rgb) {
    // Green here means G exceeds both R and B by more than 40. The input must be masked to 24 bits
    // for rgb >> 16 to be R alone.
    return (rgb >> 8 & 0xFF) > (rgb >> 16) + 40 && (rgb >> 8 & 0xFF) > (rgb & 0xFF) + 40;
  }

  @Test
  public void varioKeepsItsRangeUntilTheClimbLeavesIt() throws Exception {
    InstrumentRenderer vario = new InstrumentRenderer(main);
    String page = AppState.gaugeDefs[0];
    int unitSetting = AppState.verticalSpeedUnit;
    // gaugeDefs and verticalSpeedUnit are shared static state, so they are restored in finally.
    AppState.gaugeDefs[0] = "Vario,0,1,1,Vert.Speed";
    Image image = Image.createImage(Alerts.screenWidth, Alerts.screenHeight);
    try {
      for (int unit = 0; unit < 3; unit++) { // m/min, m/s, ft/min
        AppState.verticalSpeedUnit = unit;
        // Steps of 0.7 from -30 give about 86 climbs per unit, both signs included.
        for (double climb = -30; climb <= 30; climb += 0.7) {
          TrackData.verticalSpeed = climb;
          TrackData.peakVerticalSpeed = Math.abs(climb);
          vario.setPage(0);
          ScaleCalculator range = ((ScaleCalculator[]) field(vario, "instruments"))[0];
          assertTrue(range.lastTick >= Math.abs(climb));
          vario.paint(image.getGraphics());
          // While the peak stays inside the range, painting must keep the very same
          // ScaleCalculator.
          assertSame("unit " + unit + ", " + climb + " m/s", range, ((ScaleCalculator[]) field(vario, "instruments"))[0]);
          // A peak 30% past the top tick leaves the range, and the next paint must build a wider
          // one reaching it.
          TrackData.peakVerticalSpeed = 1.3 * range.lastTick;
          vario.paint(image.getGraphics());
          ScaleCalculator wider = ((ScaleCalculator[]) field(vario, "instruments"))[0];
          assertNotSame(range, wider);
          assertTrue(wider.lastTick >= TrackData.peakVerticalSpeed);
        }
      }
    } finally {
      AppState.gaugeDefs[0] = page;
      AppState.verticalSpeedUnit = unitSetting;
    }
  }

  @Test
  public void speedDialFollowsTheHighestSpeed() throws Exception {
    InstrumentRenderer dial = new InstrumentRenderer(main);
    String page = AppState.gaugeDefs[0];
    double highest = TrackData.maxSpeed;
    AppState.gaugeDefs[0] = "Speed,0,1,1,Speed";
    try {
      TrackData.maxSpeed = 2;
      dial.setPage(0);
      // Raised after setPage built the dial for 2 m/s. The paint must widen it to at least 10%
      // above, 15.84 m/s.
      TrackData.maxSpeed = 14.4;                  // 52 km/h
      dial.paint(Image.createImage(Alerts.screenWidth, Alerts.screenHeight).getGraphics());
      assertTrue(((ScaleCalculator[]) field(dial, "instruments"))[0].lastTick >= 14.4 * 1.1);
    } finally {
      AppState.gaugeDefs[0] = page;
      TrackData.maxSpeed = highest;
    }
  }

  @Test
  public void graphDrawsTheTrackProfileAndItsCursorMoves() throws Exception {
    // feed does nothing for n <= 0, so whichever of these tests runs first does the feeding.
    feedTo(170);
    showScreen(8);
    assertTrue(TrackData.trackPoints.size() > 10);
    int[] px = screen();
    assertTrue("speed area", count(px, AppState.colorOf(9)) > 500);
    assertTrue("altitude area", count(px, AppState.colorOf(11)) > 500);
    for (int i = 0; i < 2; i++) {
      // Item 109 cycles the axis. Four selections in all bring it back to points.
      TrackPhone.menu(main, TrackPhone.SCREEN, 109);  // X-Axis: Distance, then Time
    }
    main.closeMenu();
    assertEquals(2, AppState.axisMode);
    assertTrue("speed area over time", count(screen(), AppState.colorOf(9)) > 500);
    for (int i = 0; i < 2; i++) {
      TrackPhone.menu(main, TrackPhone.SCREEN, 109);  // Minutes, then Points again
    }
    main.closeMenu();
    TrackGraph graph = main.graphView;
    if (AppState.flags[17]) {
      // FIRE toggles following the latest point, so it is pressed only when following is on.
      EmulatedPhone.press(FIRE); // stop following the latest point: the cursor shows
    }
    screen();
    int selected = graph.getSelectedIndex();
    assertTrue(selected >= 0);
    for (int i = 0; i < 10; i++) {
      EmulatedPhone.press(LEFT);
    }
    screen();
    assertTrue(graph.getSelectedIndex() < selected);
  }

  @Test
  public void visualisationDrawsTheTrackAndTurnsWithItsKeys() throws Exception {
    feedTo(170);
    showScreen(7);
    Alignment view = (Alignment) field(main, "visualisation");
    for (int i = 0; i < 4; i++) {
      // Zoom out.
      EmulatedPhone.press('*'); // zoom out over the whole track
    }
    int[] px = screen();
    assertTrue("track drawn", count(px, 0x0000CC) > 100);
    double zoom = view.panScaleXFactor;
    float bearing = view.cameraTilt, angle = view.cameraAngle;
    // '#' zooms in, LEFT turns cameraTilt, and DOWN adds 4 to cameraAngle.
    EmulatedPhone.press('#');
    EmulatedPhone.press(LEFT);
    EmulatedPhone.press(DOWN);
    assertTrue(view.panScaleXFactor > zoom);
    assertTrue(view.cameraTilt != bearing);
    assertEquals(angle + 4, view.cameraAngle, 0.01);
    int[] turned = screen();
    assertFalse(java.util.Arrays.equals(px, turned));
    // No point is selected yet, so its colour must not appear.
    assertEquals(0, count(turned, 0xFF8800));
    EmulatedPhone.press(FIRE); // follow the track from the point nearest the centre
    assertTrue(view.selectedIndex >= 0);
    assertTrue("selected point drawn", count(screen(), 0xFF8800) > 20);
  }
}
