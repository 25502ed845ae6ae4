package ralvaria;

// ********************************
//  Bounding box
// ********************************
public final class BoundingBox {
  protected double distance=0.0;
  protected double distanceAboveTarget=0.0;
  protected double averageSpeed=0.0;
  protected double maxSpeed=0.0;
  protected double ascent=0.0;
  protected double descent=0.0;
  protected double maxGradient=0.0;
  protected double minGradient=0.0;
  protected double walkingCalories=0.0;
  protected double runningCalories=0.0;
  protected double cyclingCalories=0.0;
  protected double areaSum=0.0;
  protected double areaClosingTerm=0.0;

  protected int pointCount=0;
  protected int startIndex=0;
  protected int endIndex=0;
  protected GeoLocation firstPoint=null;
  protected GeoLocation lastPoint=null;
  protected long startTime=0;
  protected long endTime=0;
  protected long movingTime=0;
  protected long timeAboveTarget=0;

  /**
   * The upper corner (running maximum) starts at the lowest bounds and the lower corner
   * (running minimum) at the highest.
   */
  protected GeoLocation upperCorner=new GeoLocation(-90.0,-180.0,-999999.0);
  protected GeoLocation lowerCorner=new GeoLocation(90.0,180.0,999999.0);;
  protected GeoLocation spanPoint=new GeoLocation(0.0,0.0,0.0);;
  protected GeoLocation centerPoint=new GeoLocation(0.0,0.0,0.0);;


  /**
   * The span is taken as upper minus lower, so for an ordered box it is zero or positive in every
   * axis. The center is the midpoint of the two corners and does not handle wrapping across the
   * ±180 longitude line.
   */
  protected final void computeExtent() {
    spanPoint.latitude=upperCorner.latitude-lowerCorner.latitude;
    spanPoint.longitude=upperCorner.longitude-lowerCorner.longitude;
    spanPoint.altitude=upperCorner.altitude-lowerCorner.altitude;
    centerPoint.latitude=(upperCorner.latitude+lowerCorner.latitude)/2.0;
    centerPoint.longitude=(upperCorner.longitude+lowerCorner.longitude)/2.0;
    centerPoint.altitude=(upperCorner.altitude+lowerCorner.altitude)/2.0f;
    }

  }
