package ralvaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The track jobs from the app's start: recording from GPS fixes in sections, with its statistics
 * on the info screen, and the track edits of the Clear and Tools menus and the graphs screen.
 */
public class TrackJobsTest {

  /**
   * Shared by the tests of this class, as is the app's static track, so each test sets up the
   * state it checks.
   */
  private static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    main = EmulatedPhone.start();
  }

  /** 33 m north every 11 s (3 m/s; the walking profile stores a point each 10 s), climbing 2 m a fix. */
  private static void drive(double lat, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      // 0.0003 degrees of latitude is about 33 m; the altitude starts at 600 m again on every
      // call.
      TrackPhone.fix(11, lat + i * 0.0003, 11.39, 600 + 2 * i);
    }
  }

  @Test
  public void theTrackIsRecordedFromGpsFixesInSectionsAndItsStatisticsShow() throws Exception {
    drive(47.20, 6);
    assertEquals(6, TrackData.trackPoints.size());
    // The info screen's Trip page: speed, average speed, distance, time, maximum speed, ascent
    TrackPhone.messages(main);
    main.setMode((byte) 0);
    EmulatedPhone.press(-4); // right: next info page
    assertArrayEquals(new int[] { 6, 35, 10, 15, 11, 64 }, main.infoFields);
    double distance = 0;
    for (int i = 1; i < 6; i++) {
      distance += GeoLocation.distanceBetween((GeoLocation) TrackData.trackPoints.elementAt(i - 1),
          (GeoLocation) TrackData.trackPoints.elementAt(i));
    }
    assertEquals(TrackFormat.formatDistance(distance), TrackFormat.formatField(10));
    // Six points 11 s apart span 5 × 11 s = 55 s.
    assertEquals(TrackFormat.formatHmsShort(55000), TrackFormat.formatField(15));
    // The average speed is the summed distance over those 55 s.
    assertEquals(TrackFormat.formatSpeed(distance / 55, true), TrackFormat.formatField(35));
    // Five rises of 2 m each give 10 m of ascent.
    assertEquals(TrackFormat.formatAltitude(10), TrackFormat.formatField(64));
    // Each leg is about 33.4 m in 11 s, just over 3 m/s.
    assertTrue(TrackData.peakSpeed > 2.9);

    // Paused (GPS menu; no auto un-pause), fixes add no points; un-paused they do again
    TrackPhone.menu(main, TrackPhone.MAIN, 9, 176);
    // The same item toggles the pause; its second selection below un-pauses.
    TrackPhone.menu(main, TrackPhone.MAIN, 9, 173);
    // 47.2015 continues the first drive: 47.20 + 5 × 0.0003.
    drive(47.2015, 3);
    assertEquals(6, TrackData.trackPoints.size());
    TrackPhone.menu(main, TrackPhone.MAIN, 9, 173);
    drive(47.2024, 2);
    // The six points from before the pause and the two after it.
    assertEquals(8, TrackData.trackPoints.size());

    // Tools, Merge Track Sections, Start New Track Section: the next point opens section 2
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 25, 48);
    drive(47.2035, 3);
    assertEquals("All (2)", TrackFormat.formatField(66));
    // The section fields read the section in routeIndex; it goes back to 0 because it is static
    // and other checks read the totals.
    AppState.routeIndex = 2;
    // Section 2 holds only the three fixes after the new section began.
    assertEquals("3", TrackFormat.formatField(59));
    AppState.routeIndex = 0;
  }

  @Test
  public void theGpsPageStopwatchMeasuresTheWayWhileItRuns() throws Exception {
    drive(47.40, 1);
    main.setMode((byte) 0);
    // Six presses bound the search for the page whose third field is 91.
    for (int i = 0; i < 6 && main.infoFields[2] != 91; i++) {
      EmulatedPhone.press(-4); // right: next info page, up to the GPS page
    }
    TrackPhone.menu(main, TrackPhone.SCREEN, 232); // Stopwatch START
    drive(47.40, 4);
    // The straight distance from the start at 47.40 to the current point, about 100 m after three
    // more steps.
    String way = TrackFormat.formatDistance(GeoLocation.groundDistance(new GeoLocation(47.40, 11.39, 0), JourneyTracker.currentPoint));
    assertEquals(way, TrackFormat.formatField(92));
    TrackPhone.menu(main, TrackPhone.SCREEN, 232); // Stopwatch STOP: the reading stays
    drive(47.41, 2);
    assertEquals(way, TrackFormat.formatField(92));
  }

  @Test
  public void theTrackIsEditedFromTheMenus() throws Exception {
    TrackData.clearTrack();
    drive(47.30, 8);
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 25, 48);
    drive(47.3024, 5);
    // Two sections of 8 and 5 points; the list holds one entry more than there are sections.
    assertEquals(3, TrackData.trackSections.size());
    // Clear, Clear Track Section, section 2
    TrackPhone.menuValue(main, TrackPhone.MAIN, 2, 2, 22, 92);
    // The deletion runs in the background, so the test waits; 13 − 5 = 8 points stay.
    EmulatedPhone.waitUntil("section 2 deleted", 5000, () -> TrackData.trackPoints.size() == 8);
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 25, 48);
    drive(47.3030, 4);
    // Tools, Merge Track Sections, sections 1 & 2
    TrackPhone.menuValue(main, TrackPhone.MAIN, 1, 18, 25, 103);
    EmulatedPhone.waitUntil("sections merged", 5000, () -> TrackData.trackSections.size() == 2);
    // The merged section holds the 8 remaining points and the 4 new ones.
    assertEquals("12", TrackFormat.formatField(59));
    // Tools, Simplify Track: the points on a straight line go, the ends stay
    TrackPhone.menu(main, TrackPhone.MAIN, 18, 76);
    // All points lie on one meridian, so only the two ends remain.
    EmulatedPhone.waitUntil("the track simplified", 5000, () -> TrackData.trackPoints.size() == 2);
    assertTrue(TrackPhone.messages(main).contains("Track Simplified"));
    // Graphs screen, Selected Point: start a new section there, then delete the point
    drive(47.3045, 3);
    TrackPhone.messages(main);
    main.setMode((byte) 8);
    EmulatedPhone.press(TrackPhone.FIRE); // the graph stops following the newest point: a cursor
    // Thirty presses bound the scrolling; each is followed by a paint, as on the device, before
    // the index is read.
    for (int i = 0; i < 30 && main.graphView.getSelectedIndex() <= 0; i++) {
      EmulatedPhone.press(-4); // scroll right
      TrackPhone.show(main);
    }
    assertTrue(main.graphView.getSelectedIndex() > 0); // a point under the graph's cursor
    int selected = main.graphView.getSelectedIndex();
    int points = TrackData.trackPoints.size();
    TrackPhone.menu(main, TrackPhone.SCREEN, 31, 118);
    // Flag 8 marks the first point of a section.
    assertTrue(((GeoLocation) TrackData.trackPoints.elementAt(selected)).hasFlag(8));
    TrackPhone.menu(main, TrackPhone.SCREEN, 31, 110);
    assertEquals(points - 1, TrackData.trackPoints.size());
    // Clear, Clear Track (confirmed)
    TrackPhone.menu(main, TrackPhone.MAIN, 2, 17);
    TrackPhone.ok();
    EmulatedPhone.waitUntil("the track cleared", 5000, () -> TrackData.trackPoints.size() == 0);
    assertEquals("0 m", TrackFormat.formatField(10));
  }
}
