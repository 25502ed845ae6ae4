package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sun and moon from the app's start: the canvas timer computes them once there is a position, the
 * gauges menu shows the report (for 30 s after the start unless unlocked), and the positions
 * agree with an independent computation and with almanac values.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the timer's first call before the almanac checks
public class GaugesSkyTest {

  static final double LAT = 47.265, LON = 11.39;
  static Alerts main;

  @BeforeClass
  public static void start() throws Exception {
    main = EmulatedPhone.start();
  }

  @Test
  public void a_theTimerPlacesSunAndMoonOnceThereIsAFixAndTheMenuShowsTheReport() throws Exception {
    final int started = Alerts.tickCount;
    EmulatedPhone.waitUntil("two ticks", 5000, () -> Alerts.tickCount > started + 1);
    assertEquals("nothing computed without a position", 0, TrackData.lastUpdateSeconds);

    NmeaParser parser = new NmeaParser(); // one fix, as the Bluetooth reader hands it on
    SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SS,ddMMyy");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    String[] now = utc.format(new Date()).split(",");
    parser.enqueue("$GPRMC," + now[0] + ",A,4715.9000,N,01123.4000,E,0.0,0.0," + now[1] + ",,,A");
    parser.enqueue("$GPGGA," + now[0] + ",4715.9000,N,01123.4000,E,1,08,0.8,575.0,M,47.3,M,,");
    EmulatedPhone.waitUntil("the timer's sky update", 5000, () -> TrackData.lastUpdateSeconds != 0);

    double jd = Alerts.currentTime / 86400000.0 + 2440587.5;
    double[] sun = sun(jd), moon = moon(jd);
    assertAzimuth(horizon(jd, LAT, LON, sun, 0)[0], TrackData.sunAzimuth, 1);
    assertEquals(horizon(jd, LAT, LON, sun, 0)[1], TrackData.sunAltitude, 1);
    assertAzimuth(horizon(jd, LAT, LON, moon, moon[2])[0], TrackData.moonAzimuth, 1);
    assertEquals(horizon(jd, LAT, LON, moon, moon[2])[1], TrackData.moonAltitude, 1);
    // The sun's daily path is the one of this place: highest at 90 - |latitude - declination|
    int highest = -90;
    for (int i = 0; i < SkyCalculator.samples.length; i++) {
      highest = Math.max(highest, SkyCalculator.samples[i][1]);
    }
    assertEquals(90 - Math.abs(LAT - Math.toDegrees(sun[1])), highest, 1.5);

    // Gauges screen, its menu, View Coordinates...: the sun, moon and planets report
    main.setMode((byte) 6);
    assertTrue(report().indexOf("Moon") > 0);
    assertTrue(report().indexOf("Neptune") > 0);
    AppState.startTime -= 30000; // 30 s after the start, the basic version tells to upgrade
    assertTrue(report().indexOf("upgrade") > 0);
  }

  /** The text of the page that the gauges menu's "View Coordinates..." shows. */
  static String report() throws Exception {
    java.lang.reflect.Field message = Alerts.class.getDeclaredField("message");
    message.setAccessible(true);
    message.set(main, null);
    EmulatedPhone.press(-7); // the screen's menu
    EmulatedPhone.waitUntil("the gauges menu", 5000, () -> EmulatedPhone.field(main, "menu") != null);
    MenuList menu = (MenuList) EmulatedPhone.field(main, "menu");
    EmulatedPhone.waitUntil("the gauges menu", 5000, menu::isIdle);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.itemAt(i).getCode() == 247) {
        menu.setSelectedIndex((short) i);
      }
    }
    EmulatedPhone.press(-5);
    EmulatedPhone.waitUntil("the report", 5000, () -> message.get(main) != null);
    StringBuilder text = new StringBuilder();
    for (Object line : (Vector<?>) EmulatedPhone.field(message.get(main), "lines")) {
      text.append(line).append(' ');
    }
    return text.toString();
  }

  @Test
  public void b_sunAndMoonStandWhereTheAlmanacPutsThem() throws Exception {
    main.timerPaused = true; // the timer rests
    double[][] places = { { LAT, LON }, { -33.87, 151.21 }, { 64.13, -21.9 } };
    for (double[] place : places) {
      JourneyTracker.currentPoint.latitude = place[0];
      JourneyTracker.currentPoint.longitude = place[1];
      // 1992 October 13, 0h TD: apparent right ascension 13h13m31.4s, declination -7°47'06"
      double jd = 2448908.5 - 59 / 86400.0;
      update(jd);
      double[] sun = { Math.toRadians(198.38083), Math.toRadians(-7.78500) };
      assertAzimuth(horizon(jd, place[0], place[1], sun, 0)[0], TrackData.sunAzimuth, 0.5);
      assertEquals(horizon(jd, place[0], place[1], sun, 0)[1], TrackData.sunAltitude, 0.5);
      // 1992 April 12, 0h TD: 134.688470°, +13.768368°, 368409.7 km away
      jd = 2448724.5 - 59 / 86400.0;
      update(jd);
      double[] moon = { Math.toRadians(134.688470), Math.toRadians(13.768368), Math.toDegrees(Math.asin(6378.14 / 368409.7)) };
      assertAzimuth(horizon(jd, place[0], place[1], moon, moon[2])[0], TrackData.moonAzimuth, 1);
      assertEquals(horizon(jd, place[0], place[1], moon, moon[2])[1], TrackData.moonAltitude, 1);
    }
  }

  @Test
  public void c_atTheJuneSolsticeTheDaylightLastsAllDayInTheArcticAndNoneInTheAntarctic() throws Exception {
    update(2460482.5); // 2024 June 21, 0h UT
    assertEquals(24.0, SkyCalculator.getDaylightHours(70), 0);
    assertEquals(0.0, SkyCalculator.getDaylightHours(-70), 0);
  }

  static void assertAzimuth(double expected, double actual, double tolerance) {
    assertEquals(0, (actual - expected + 540) % 360 - 180, tolerance);
  }

  static void update(double jd) {
    TrackData.lastUpdateSeconds = 0;
    SkyCalculator.updateSkyState(Math.round((jd - 2440587.5) * 86400000.0));
  }

  // Low-precision sun and moon (Astronomical Almanac): right ascension, declination (rad), parallax (deg)

  static double[] sun(double jd) {
    double n = jd - 2451545.0, g = Math.toRadians(357.528 + 0.9856003 * n);
    double lambda = Math.toRadians(280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
    double eps = Math.toRadians(23.439 - 0.0000004 * n);
    return new double[] { Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda)),
        Math.asin(Math.sin(eps) * Math.sin(lambda)) };
  }

  static double[] moon(double jd) {
    double t = (jd - 2451545.0) / 36525;
    double l = Math.toRadians(218.32 + 481267.881 * t + 6.29 * sin(135.0 + 477198.87 * t)
        - 1.27 * sin(259.3 - 413335.36 * t) + 0.66 * sin(235.7 + 890534.22 * t)
        + 0.21 * sin(269.9 + 954397.74 * t) - 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.5 + 966404.03 * t));
    double b = Math.toRadians(5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
        - 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t));
    double parallax = 0.9508 + 0.0518 * cos(134.9 + 477198.87 * t) + 0.0095 * cos(259.2 - 413335.38 * t)
        + 0.0078 * cos(235.7 + 890534.23 * t) + 0.0028 * cos(269.9 + 954397.70 * t);
    double eps = Math.toRadians(23.439);
    double x = Math.cos(b) * Math.cos(l);
    double y = Math.cos(eps) * Math.cos(b) * Math.sin(l) - Math.sin(eps) * Math.sin(b);
    double z = Math.sin(eps) * Math.cos(b) * Math.sin(l) + Math.cos(eps) * Math.sin(b);
    return new double[] { Math.atan2(y, x), Math.asin(z), parallax };
  }

  /** Azimuth and altitude (deg) seen from the place; the altitude lowered by the parallax. */
  static double[] horizon(double jd, double lat, double lon, double[] body, double parallax) {
    double h = Math.toRadians(280.46061837 + 360.98564736629 * (jd - 2451545.0) + lon) - body[0];
    double f = Math.toRadians(lat), dec = body[1];
    double alt = Math.asin(Math.sin(f) * Math.sin(dec) + Math.cos(f) * Math.cos(dec) * Math.cos(h));
    double az = Math.atan2(-Math.cos(dec) * Math.sin(h), Math.sin(dec) * Math.cos(f) - Math.cos(dec) * Math.sin(f) * Math.cos(h));
    return new double[] { (Math.toDegrees(az) + 360) % 360, Math.toDegrees(alt) - parallax * Math.cos(alt) };
  }

  static double sin(double degrees) {
    return Math.sin(Math.toRadians(degrees));
  }

  static double cos(double degrees) {
    return Math.cos(Math.toRadians(degrees));
  }
}
