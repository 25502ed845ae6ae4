package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The exchange's rules when things go wrong: points are confirmed only by an accepted reply, a
 * refused POST moves to the next HTTP method, a failed exchange keeps its requests for the retry.
 * The tests run in name order on one app and one track.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebFaultsTest {

  private static Alerts main;
  private static boolean refusePosts;
  /**
   * Atomic because the handler runs on the server's threads while the test thread polls the
   * counts.
   */
  private static final AtomicInteger refused = new AtomicInteger();
  /**
   * Counts every request passed on to WebApi, whatever its method, including POSTs while
   * refusePosts is off.
   */
  private static final AtomicInteger gets = new AtomicInteger();

  @BeforeClass
  public static void startApp() throws Exception {
    main = WebPhone.start(false);
    // a server (or proxy) that doesn't take POSTs while refusePosts is set
    WebPhone.server.handle("/store084.php", ex -> {
      if (refusePosts && ex.getRequestMethod().equals("POST")) {
        refused.incrementAndGet();
        stubs.Server.send(ex, 501, "text/plain", new byte[0]);
      } else {
        gets.incrementAndGet();
        WebPhone.api.exchange(ex);
      }
    });
    AppState.userName = "demo";
    AppState.deviceCode = "1001";
    AppState.password = "nope";
  }

  /**
   * Appends n points after the existing ones and keeps counting from the current size, so
   * latitudes climb 0.0005 and times 5 s per point. With 2 points present and n = 30, i runs from
   * 2 to 31.
   */
  private static void addPoints(int n) {
    long t = System.currentTimeMillis() - 600000;
    for (int i = TrackData.trackPoints.size(), end = i + n; i < end; i++) {
      TrackData.addTrackPoint(new GeoLocation(47.265 + i * 0.0005, 11.39, 575, t + i * 5000), true, true);
    }
  }

  /**
   * True only when every track point has flag 4, which the tests wait for as confirmation. An
   * empty track also counts as confirmed.
   */
  private static boolean allConfirmed() {
    for (int i = 0; i < TrackData.trackPoints.size(); i++) {
      if (!((GeoLocation) TrackData.trackPoints.elementAt(i)).hasFlag(4)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Asking for the route list brings the next exchange forward. Closing the menu afterwards lets
   * the next menu step start from the top.
   */
  private static void updateRouteList() throws Exception {
    WebPhone.menu(main, "Web", "Download Route", "Web Folders", "Update Route List");
    main.closeMenu();
  }

  @Test
  public void aRefusedDevicePasswordLeavesThePointsUnconfirmedUntilTheServerTakesThem() throws Exception {
    addPoints(2);
    WebPhone.menu(main, "Web", "Enable Web");
    if (EmulatedPhone.current() instanceof Alert) {
      WebPhone.answer("okCommand");
    }
    // The exchange was refused, so flag 2 is on but flag 4 stays off, and the server has stored no
    // lines.
    EmulatedPhone.waitUntil("the refusal", 10000, () -> TrackData.trackStatusText.startsWith("ERROR"));
    GeoLocation first = (GeoLocation) TrackData.trackPoints.elementAt(0);
    assertTrue(first.hasFlag(2));
    assertFalse(first.hasFlag(4));
    assertEquals(0, WebPhone.stored("demo", "track.txt").size());

    WebPhone.menu(main, "Settings", "Other Settings", "Set TMJ Device Code");
    WebPhone.fill("okCommand", "demo", "1001", "trail42");
    updateRouteList();
    EmulatedPhone.waitUntil("the points confirmed", 10000, WebFaultsTest::allConfirmed);
    assertEquals(2, WebPhone.stored("demo", "track.txt").size());
    assertEquals(2, TrackData.overlays.size());
  }

  @Test
  public void bA501ToThePostMovesToTheNextMethodUntilGetTakesThePointsInParts() throws Exception {
    addPoints(30);
    refusePosts = true;
    gets.set(0);
    updateRouteList();
    // a refused exchange is tried again with the next request (or after the transmit interval)
    for (int i = 1; i <= 2; i++) {
      final int tried = i;
      EmulatedPhone.waitUntil("refusal " + i, 10000, () -> refused.get() >= tried);
      WebPhone.menu(main, "Web", "Waypoint Synchronisation", "Update Waypoints Now");
    }
    EmulatedPhone.waitUntil("the points confirmed", 15000, WebFaultsTest::allConfirmed);
    // Two refusals leave httpMethod at 2, and the 32 points then go up in at least two requests
    // that are not refused POSTs.
    assertEquals(2, refused.get());
    assertEquals(2, AppState.httpMethod);
    assertTrue(gets.get() >= 2);
    assertEquals(32, WebPhone.stored("demo", "track.txt").size());
    assertEquals(2, TrackData.overlays.size());
  }

  @Test
  public void cWithoutConnectionTheErrorIsShownAndTheRequestWaitsForTheRetry() throws Exception {
    int port = WebPhone.server.getPort();
    // With no server listening, the route list request fails with the connection error and brings
    // no overlays.
    WebPhone.server.stop();
    updateRouteList();
    WebPhone.message(main, "Web Connection Error!");
    assertEquals(0, TrackData.overlays.size());
    // A fresh server on the same port and home with only WebApi's paths. The request kept from the
    // failure is retried and brings the two overlays.
    stubs.Server again = new stubs.Server(port, WebPhone.home);
    WebPhone.api.register(again);
    EmulatedPhone.waitUntil("the retried request", 20000, () -> TrackData.overlays.size() == 2);
  }
}
