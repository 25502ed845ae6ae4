package ralvaria;

// ********************************
//  Bounding box
// ********************************
public final class BoundingBox {
  protected double minLatitude=0.0;
  protected double minLongitude=0.0;
  protected double averageSpeed=0.0;
  protected double maxLatitude=0.0;
  protected double maxLongitude=0.0;
  protected double maxAltitude=0.0;
  protected double spanLatitude=0.0;
  protected double spanLongitude=0.0;
  protected double spanAltitude=0.0;
  protected double centerLatitude=0.0;
  protected double centerLongitude=0.0;
  protected double centerAltitude=0.0;
  protected double totalDistance=0.0;

  protected int firstIndex=0;
  protected int secondIndex=0;
  protected int pointCount=0;
  protected GeoLocation firstPoint=null;
  protected GeoLocation lastPoint=null;
  protected long startTime=0;
  protected long endTime=0;
  protected long minTime=0;
  protected long maxTime=0;

  /**
   * The min corner starts at the lowest bounds and the max corner at the highest.
   */
  protected GeoLocation minPoint=new GeoLocation(-90.0,-180.0,-999999.0);
  protected GeoLocation maxPoint=new GeoLocation(90.0,180.0,999999.0);;
  protected GeoLocation spanPoint=new GeoLocation(0.0,0.0,0.0);;
  protected GeoLocation centerPoint=new GeoLocation(0.0,0.0,0.0);;


  /**
   * The span is taken as min minus max, so for an ordered box it is zero or negative in every
   * axis. The center is the midpoint of the two corners and does not handle wrapping across the
   * ±180 longitude line.
   */
  protected final void computeExtent() {
    spanPoint.latitude=minPoint.latitude-maxPoint.latitude;
    spanPoint.longitude=minPoint.longitude-maxPoint.longitude;
    spanPoint.altitude=minPoint.altitude-maxPoint.altitude;
    centerPoint.latitude=(minPoint.latitude+maxPoint.latitude)/2.0;
    centerPoint.longitude=(minPoint.longitude+maxPoint.longitude)/2.0;
    centerPoint.altitude=(minPoint.altitude+maxPoint.altitude)/2.0f;
    }

  }
