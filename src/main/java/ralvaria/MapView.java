package ralvaria;

/**
 * View state of the main canvas' map-like screens: the centre and zoom of each screen, the
 * selected route and track points and the highlighted map object.
 */
public final class MapView {
  // Centres per screen (degrees)
  protected double mapLatitude, mapLongitude;
  protected double planLatitude, planLongitude;
  protected double navLatitude, navLongitude;
  protected double routeLatitude, routeLongitude;
  protected double visLatitude, visLongitude;

  // Centre of the view shown, pointer position and anchor (ruler start) (degrees)
  protected double centerLat, centerLon;
  protected double pointLat, pointLon;
  protected double anchorLat, anchorLon;

  // Pixels per degree of latitude on the plan, navigation and route screens
  protected double planScale = 20000, navScale = 40000, routeScale = 10000;

  /**
   * -1 until a point is selected.
   */
  protected int selectedRoutePoint = -1;
  protected int selectedTrackPoint = -1;
  protected PointSelection highlight = new PointSelection();

  /**
   * Puts every centre at the given position.
   */
  protected final void centreAll(double lat, double lon) {
    // The pointer and anchor are also set, so a ruler starts at zero length.
    mapLatitude = planLatitude = navLatitude = routeLatitude = visLatitude = centerLat = pointLat = anchorLat = lat;
    mapLongitude = planLongitude = navLongitude = routeLongitude = visLongitude = centerLon = pointLon = anchorLon = lon;
  }
}
