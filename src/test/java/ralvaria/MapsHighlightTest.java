package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Item Highlighting: the map object at the cross-hair is highlighted; a tap opens its menu or the nearby list. */
public class MapsHighlightTest {

  @Test
  public void crossHairObjectIsHighlightedAndATapOpensItsMenu() throws Exception {
    Alerts main = EmulatedPhone.start();
    MapsPhone.planOnCachedVectorTile(main, 47.265, 11.39);  // street across the tile, hall at its centre
    MapFeature street = TMJ.tiles[0].itemsByType[3][0], hall = TMJ.tiles[0].itemsByType[4][0];
    float[] c = street.coords();
    // Even indices are latitudes. The weights sum to 1: the point lies 80% of the way from the
    // mean of the first two points to the mean of the last two.
    main.mapView.planLatitude = 0.1 * (c[0] + c[2]) + 0.4 * (c[4] + c[6]);  // on the street, away from the hall
    main.mapView.planLongitude = 0.1 * (c[1] + c[3]) + 0.4 * (c[5] + c[7]);
    main.repaint();
    Thread.sleep(300);
    assertFalse(main.mapView.highlight.isSet());  // Item Highlighting is off
    MapsPhone.choose(main, 8, 225);  // Plan Menu > Item Highlighting
    main.closeMenu();
    EmulatedPhone.waitUntil("the street highlighted", 5000, () -> main.mapView.highlight.holdsSegment(street));
    assertTrue(MapsPhone.pixels(main, 0xFF00FF) > 20);  // drawn in the highlight colour
    assertEquals("Main Street", MapsPhone.labels(main, 8).get(0));  // the plan menu offers it
    int x = Alerts.screenWidth / 2, y = Alerts.screenHeight / 2;
    tap(main, x, y);
    assertEquals(71, menu(main).getMenuType());  // one object: its menu
    main.closeMenu();

    // centerX is used as the latitude and centerY as the longitude.
    main.mapView.planLatitude = hall.centerX;  // the hall, on the street
    main.mapView.planLongitude = hall.centerY;
    EmulatedPhone.waitUntil("the hall highlighted", 5000, () -> main.mapView.highlight.holdsSegment(hall));
    tap(main, x, y);
    assertEquals(107, menu(main).getMenuType());  // several: Objects Nearby
    assertEquals(2, menu(main).size());
    // The order of the nearby list isn't fixed, so the item is chosen by its label.
    menu(main).setSelectedIndex((short) (menu(main).itemAt(0).getLabel().equals("Town Hall") ? 0 : 1));
    EmulatedPhone.press(MapsPhone.FIRE);
    assertEquals(71, menu(main).getMenuType());
    assertTrue(main.mapView.highlight.holdsSegment(hall));
    main.closeMenu();

    // a waypoint at an empty spot, tapped a few pixels off
    Waypoint w = new Waypoint("Spring", null, false, 0, c[0] + 0.3 * (c[4] - c[0]), c[1] + 0.7 * (c[5] - c[1]), 0, 3, 1);
    TrackData.addWaypoint(w, false, false);
    TrackData.refreshShownWaypoints();
    main.mapView.planLatitude = w.position.latitude;
    main.mapView.planLongitude = w.position.longitude;
    main.repaint();
    Thread.sleep(300);
    // Tapped 3 pixels off the waypoint, so a tap need not land exactly on it.
    tap(main, x + 3, y - 3);
    assertEquals(70, menu(main).getMenuType());
    assertTrue(main.mapView.highlight.holdsWaypoint(w) && main.selectedWaypoint == w);
    main.closeMenu();

    // The left edge holds no object.
    tap(main, 2, y);  // nothing there: no menu
    assertEquals(null, menu(main));
    MapsPhone.choose(main, 8, 225);  // off again: nothing stays highlighted
    assertFalse(main.mapView.highlight.isSet());
  }

  private static void tap(Alerts main, int x, int y) throws Exception {
    main.pointerPressed(x, y);
    main.pointerReleased(x, y);
    // This gives the app time to act on the tap before the menu is read.
    Thread.sleep(150);
  }

  private static MenuList menu(Alerts main) throws Exception {
    return (MenuList) EmulatedPhone.field(main, "menu");
  }
}
