/*
 * Holds at most one selected map item, either a waypoint or a feature, tagged by a kind of 0 for
 * none, 1 for waypoint and 2 for feature. The two setters switch the kind and null the other
 * references. Each accessor branches on the kind to read the name, code, label or position from
 * whichever object is held, falling back to null, 0, 0.0 or an empty string when nothing is
 * selected. A separate point, when set, overrides the latitude and longitude.
 */
package ralvaria;

public final class PointSelection {
  // -------------------
  //  Point Selection
  // -------------------
  public PointSelection() {
    kind=0;
    }

  protected final void setWaypoint(Waypoint w) {
    kind=1;
    waypoint=w;
    segment=null;
    segments=null;
    }

  protected final void setSegment(MapFeature s) {
    kind=2;
    segment=s;
    waypoint=null;
    segments=null;
    }

  protected final void setValue(float v) {
    value=v;
    }

  protected final float getValue() {
    return value;
    }

  /**
   * Copies references, so both selections then share the same waypoint, feature and feature array;
   * point is not copied.
   */
  protected final void copyFrom(PointSelection other) {
    kind=other.kind;
    segment=other.segment;
    waypoint=other.waypoint;
    value=other.value;
    segments=other.segments;
    }

  /**
   * Only kind and the two single references are reset; segments, value and point keep their
   * contents.
   */
  protected final void clear() {
    kind=0;
    segment=null;
    waypoint=null;
    }

  protected final boolean holdsWaypoint(Waypoint w) {
    if ((kind==1) && (w==waypoint))
      return true;
    return false;
    }

  protected final boolean isSet() {
    if (kind>0)
      return true;
    return false;
    }

  protected final boolean isEmpty() {
    if (kind==0)
      return true;
    return false;
    }

  protected final boolean holdsSegment(MapFeature s) {
    if ((kind==2) && (s==segment))
      return true;
    return false;
    }

  protected final boolean isWaypoint() {
    if (kind==1)
      return true;
    return false;
    }

  protected final boolean isFeature() {
    if (kind==2)
      return true;
    return false;
    }

  protected final String getName() {
    if (kind==1)
      return waypoint.name;
    else if (kind==2)
      return segment.getName();
    return null;
    }

  /**
   * A feature yields a code only when its type is 9; the category passes through a byte before
   * widening to short, so the result lies in -128 to 127.
   */
  protected final short getCode() {
    if (kind==1)
      return waypoint.kind;
    else if (kind==2) {
      if (segment.type==9)
        return (byte)segment.getCategory();
      }
    return 0;
    }

  protected final short getIcon() {
    return getCode();
    }

  protected final String getLabel() {
    if (kind==1)
      return waypoint.getDisplayName();
    else if (kind==2)
      return segment.text();
    return "";
    }

  public final double getLatitude() {
    if (point!=null)
      return point.latitude;
    else if (kind==1)
      return waypoint.position.latitude;
    else if (kind==2)
      return segment.centerX;
    return 0.0;
    }

  protected final double getLongitude() {
    if (point!=null)
      return point.longitude;
    else if (kind==1)
      return waypoint.position.longitude;
    else if (kind==2)
      return segment.centerY;
    return 0.0;
    }

  /**
   * Unlike latitude and longitude, altitude ignores point and comes from the held waypoint or
   * feature.
   */
  protected final double getAltitude() {
    if (kind==1)
      return waypoint.position.altitude;
    else if (kind==2)
      return segment.altitude;
    return 0.0;
    }


  // -------------------
  //  Members
  // -------------------
  private short kind=0;
  protected Waypoint waypoint=null;
  protected MapFeature segment=null;
  protected MapFeature[] segments=null;
  protected GeoLocation point=null;
  protected float value=0.0f;

  }
