/*
 * Checks the file formats the import and export jobs depend on, plus the remaining exports and the
 * folder choices, by driving the running app through FilesTest's static helpers. Those helpers
 * read the shared root folder and main screen that FilesTest.startWithFiles sets, so the class
 * start must run before any test. Each test first empties the track, route and waypoints, then
 * writes files or picks them in the browser and waits for the result message. Finally it reads the
 * written file back as text and looks for exact fragments.
 */
package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the file formats the jobs rest on, and the other exports and the folder choices,
 * worked as in FilesTest (its helpers and its start with the file roots).
 */
public class FilesFormatTest {

  @BeforeClass
  public static void startWithFiles() throws Exception {
    // Sets FilesTest.root and FilesTest.main; without this call, every helper used below would act
    // on null.
    FilesTest.startWithFiles();
  }

  @Before
  public void emptyData() {
    new FilesTest().emptyData();
    // One test sets appendImport to true. Resetting it here stops a later track import from being
    // appended to the points left over from another test.
    AppState.appendImport = false;
  }

  @Test
  public void oziFieldsKeepCommasLineBreaksAndMissingAltitudes() throws Exception {
    FilesTest.route(51.5, -0.12, 0.0, "Bus, stop\nNorth");
    FilesTest.route(51.51, -0.11, 0.0, null);
    FilesTest.browse(4);
    FilesTest.saveAs("c/", "labels.rte");
    FilesTest.result("Saved 2 routepoints");
    // A comma in a label is written as a semicolon and a line break as U+00A6, so each point stays
    // on one comma-separated OZI line.
    assertTrue(FilesTest.text("c/labels.rte").indexOf(",65535,Bus; stop\u00a6North,0,0\r\n") > 0);
    TrackData.clearRoute();
    FilesTest.browse(2);
    FilesTest.pick("c/", "labels.rte");
    FilesTest.result("Loaded 2 routepoints");
    // The import turns U+00A6 back into a line break, but the semicolon stays; the label does not
    // come back as it was first written.
    FilesTest.assertRoutePoint(0, 51.5, -0.12, 0.0, "Bus; stop\nNorth");

    TrackData.addWaypoint(new Waypoint("Low, wet", null, false, 0, 51.5, -0.12, 0.0, (byte) 3, 5), false, true);
    TrackData.addWaypoint(new Waypoint("High", null, false, 0, 51.6, -0.13, 100.0, (byte) 3, 5), false, true);
    FilesTest.browse(3, 5);
    FilesTest.saveAs("c/", "alt.wpt");
    FilesTest.result("Saved 2 waypoints");
    String wpt = FilesTest.text("c/alt.wpt");
    // A zero altitude is written as -777 and 100 m as 328.1, which is 100 / 0.3048 = 328.08 ft
    // rounded to one decimal.
    assertTrue(wpt, wpt.indexOf("1,Low; wet,51.5,-0.12,") > 0 && wpt.indexOf(", 0, 0, 0, -777, ") > 0
        && wpt.indexOf(", 0, 0, 0, 328.1, ") > 0);
    TrackData.deleteWaypoints(-1);
    FilesTest.browse(1, 5);
    FilesTest.pick("c/", "alt.wpt");
    FilesTest.result("Loaded 2 waypoints");
    FilesTest.assertWaypoint(0, "Low; wet", 51.5, -0.12, 0.0, 3, 5);
    FilesTest.assertWaypoint(1, "High", 51.6, -0.13, 0.0, 3, 5); // the import reads no altitude
  }

  @Test
  public void trackSectionsInEachFormatAndAppendedImports() throws Exception {
    long t = 1704110400000L;
    FilesTest.record(51.5, -0.12, 10.0, t, false);
    FilesTest.record(51.501, -0.119, 11.5, t + 10000, false);
    FilesTest.record(51.502, -0.118, 12.0, t + 20000, true);
    FilesTest.record(51.503, -0.117, 12.5, t + 30000, false);
    FilesTest.browse(6);
    FilesTest.saveAs("e/", "track.gpx");
    FilesTest.result("Saved 4 trackpoints");
    String gpx = FilesTest.text("e/track.gpx");
    // The third point carries flag 8, so the second point closes the first trkseg and the third
    // point opens a new one.
    assertTrue(gpx, gpx.indexOf("<trkpt lat=\"51.50100000\" lon=\"-0.11900000\"><ele>11.500</ele>"
        + "<time>2024-01-01T12:00:10Z</time></trkpt>\r\n </trkseg>\r\n <trkseg>\r\n   <trkpt lat=\"51.50200000\"") > 0);
    FilesTest.browse(7);
    FilesTest.saveAs("e/", "track.kml");
    FilesTest.result("Saved 4 trackpoints");
    // KML writes each point as longitude, latitude, altitude, separated by spaces.
    assertTrue(FilesTest.text("e/track.kml").indexOf("-0.12000000,51.50000000,10.000 -0.11900000,51.50100000,11.500 ") > 0);

    // appended to the track, a file's points start a section of their own
    Files.write(FilesTest.root.resolve("e/later.txt"), ("header\n51.6,-0.2,5.000,20240101130000000,0\n"
        + "51.601,-0.2,6.000,20240101130010000,0\n").getBytes(StandardCharsets.ISO_8859_1));
    AppState.appendImport = true;
    FilesTest.browse(12);
    FilesTest.pick("e/", "later.txt");
    FilesTest.result("Loaded 2 trackpoints");
    assertEquals(6, TrackData.trackPoints.size());
    // The 4 recorded points form 3 sections (the start, plus the flagged point), and the imported
    // file adds one more: 3 + 1 = 4.
    assertEquals(4, TrackData.trackSections.size());
    // Index 4 is the first imported point; it is flagged so that it starts its own section.
    assertTrue(((GeoLocation) TrackData.trackPoints.elementAt(4)).hasFlag(8));
    // and to no track, they are the track
    TrackData.clearTrack();
    FilesTest.browse(12);
    FilesTest.pick("e/", "later.txt");
    FilesTest.result("Loaded 2 trackpoints");
    assertEquals(2, TrackData.trackPoints.size());
  }

  @Test
  public void waypointExportsTakeTheChosenGroups() throws Exception {
    TrackData.addWaypoint(new Waypoint("The Swan", null, false, 0, 51.5, -0.12, 0.0, (byte) 47, 1), false, true);
    TrackData.addWaypoint(new Waypoint("Home", "Door & gate", false, 0, 51.51, -0.11, 20.0, (byte) 12, 2), false, true);
    TrackData.addWaypoint(new Waypoint("Hidden", null, false, 0, 51.52, -0.10, 0.0, (byte) 47, 3), false, true);
    AppState.categoryVisible[1] = true;
    AppState.categoryVisible[2] = true;
    AppState.categoryVisible[3] = false;
    // Item 183 with value -1 exports only the groups shown, so groups 1 and 2 are written and
    // group 3 is left out.
    FilesTest.menu(15, 63, 47);
    FilesTest.choose(183, -1);
    FilesTest.saveAs("c/", "active.osm");
    FilesTest.result("Saved 2 waypoints");
    String osm = FilesTest.text("c/active.osm");
    // Type 47 is written as an amenity=pub tag with the name. Home is written with a note tag
    // carrying its name.
    assertTrue(osm, osm.indexOf("<tag k=\"amenity\" v=\"pub\" />\r\n    <tag k=\"name\" v=\"The Swan\" />") > 0
        && osm.indexOf("<tag k=\"note\" v=\"Home\" />") > 0);
    assertFalse(osm.indexOf("Hidden") > 0);

    FilesTest.browse(16, 2);
    FilesTest.saveAs("c/", "group2.gpx");
    FilesTest.result("Saved 1 waypoints");
    String gpx = FilesTest.text("c/group2.gpx");
    // Group mode 2 takes only Home. Its description is XML-escaped, and sym is the type's name
    // from waypointTypeNames.
    assertTrue(gpx, gpx.indexOf("<wpt lat=\"51.51\" lon=\"-0.11\">\r\n  <name>Home</name>\r\n  <sym>"
        + AppState.waypointTypeNames[12] + "</sym>") > 0 && gpx.indexOf("<desc>Door &amp; gate</desc>") > 0);
  }

  @Test
  public void logReportAndSketchExports() throws Exception {
    FilesTest.menu(52, 68);
    FilesTest.choose(262);
    FilesTest.saveAs("e/", "log.txt");
    FilesTest.result("Log Saved to file:///e/log.txt");
    String log = FilesTest.text("e/log.txt");
    assertTrue(log, log.startsWith("TMJ-Mobile (1.0.0) Event Log\n") && log.indexOf(" Started\n") > 0);

    FilesTest.record(51.5, -0.12, 10.0, 1704110400000L, false);
    FilesTest.record(51.51, -0.12, 10.0, 1704110700000L, false);
    FilesTest.browse(24);
    FilesTest.saveAs("e/", "report.txt");
    FilesTest.result("Saved Track Summary Report to file:///e/report.txt");
    // The two points are 0.01 degrees of latitude apart, about 111.2 km per degree, giving 1.11
    // km.
    assertTrue(FilesTest.text("e/report.txt").indexOf("Distance: 1.11 km") > 0);

    // After the five leading values, each triple is latitude, longitude, altitude, so this sketch
    // holds the two points the export reports.
    TrackData.sketches.addElement(new float[] { 0, 0, 0, 0, 0, 51.5f, -0.125f, 10f, 51.5f, -0.25f, 11f });
    FilesTest.browse(25);
    FilesTest.saveAs("e/", "sketch.gpx");
    FilesTest.result("Saved 2 points");
    assertTrue(FilesTest.text("e/sketch.gpx").indexOf(" <trkseg>\r\n   <trkpt lat=\"51.50000000\" lon=\"-0.12500000\">"
        + "<ele>10.000</ele></trkpt>\r\n   <trkpt lat=\"51.50000000\" lon=\"-0.25000000\">") > 0);
    // emptyData does not clear sketches, so this one is removed here to keep it out of other
    // tests.
    TrackData.sketches.removeAllElements();
  }

  @Test
  public void aGpxLogReopenedTheSameDayStaysOneDocument() throws Exception {
    FilesTest.menu(9, 32);
    FilesTest.choose(124);
    FilesTest.useFolder("e/");
    // With this setting both sessions fall on the same day and go to one file; it is set back to 0
    // after the loop.
    AppState.logFrequency = 1;  // one log file a day
    for (int i = 0; i < 2; i++) {
      FilesTest.menu(9, 32);
      FilesTest.choose(337);  // Log Active on
      AppState.record(new GeoLocation(51.5 + i / 100.0, -0.12, 10.0, 1704110400000L), false);
      FilesTest.main.closeMenu();
      FilesTest.menu(9, 32);
      FilesTest.choose(337);  // off: the log is closed
      FilesTest.main.closeMenu();
    }
    AppState.logFrequency = 0;
    String name = Files.list(FilesTest.root.resolve("e")).map(f -> f.getFileName().toString())
        .filter(f -> f.startsWith("Log ") && f.endsWith(".gpx")).findFirst().get();
    String gpx = FilesTest.text("e/" + name);
    // The first and last <gpx> are at the same index, so reopening the file did not write a second
    // header.
    assertEquals(gpx, gpx.indexOf("<gpx"), gpx.lastIndexOf("<gpx"));
    // The second session starts a new trkseg after the first one's point, and the file is closed
    // again after the last point.
    assertTrue(gpx, gpx.indexOf("lat=\"51.500000\"") < gpx.indexOf("</trkseg><trkseg>\r\n<trkpt lat=\"51.510000\"")
        && gpx.endsWith("</trkpt>\r\n</trkseg></trk></gpx>\r\n"));
  }

  @Test
  public void folderChoicesAreKept() throws Exception {
    FilesTest.menu(9, 32);
    FilesTest.choose(124);
    FilesTest.useFolder("e/");
    assertEquals("file:///e/", AppState.logFolder);
    FilesTest.menu(52, 68);
    FilesTest.choose(286);
    FilesTest.useFolder("c/");
    assertEquals("file:///c/", AppState.fileCacheRoot);
    FilesTest.browse(20);
    FilesTest.useFolder("e/");
    assertEquals("file:///e/", AppState.voiceFolder);
    FilesTest.browse(26);
    FilesTest.useFolder("c/");
    assertEquals("file:///c/", AppState.tileRootPath);
    // Choosing a tile folder also sets the online map style to -1.
    assertEquals(-1, AppState.onlineMapStyle);
  }
}
