package ralvaria;

/**
 * A geographical position with a heading and screen position.
 *
 */
public final class GeoPoint {

	// Current geographical position
	protected GeoLocation coords;
	// User heading
	protected float heading = 0f;
	// Has this item been successfully rendered to the screen?
	protected boolean valid = false;
	// Position of the item on the screen
	protected float screenX, screenY;
	// Waypoint type
	protected byte kind = 0;
	// State of this waypoint or route point
	protected byte state = 0;
	// Miscellaneous markup flags.
	protected byte flags = 0;
	// Trackpoint level.
	protected byte level = 0;
	// Assigned label, if not map position.
	protected String label = null;

	// Initialisation via coordinates.
	public GeoPoint(double lat, double lon, double alt) {
		// Store the location.
		coords = new GeoLocation(lat, lon, alt);
	}


	// Update the screen position of this track point.
	protected final void updateScreenPosition() {
		// Calculate the coordinates of this point on the display.
		screenX = (float) GeoLocation.screenX(JourneyTracker.smoothedPoint, coords);
		// Offsets are measured from JourneyTracker.smoothedPoint and become stale when it changes until this
		// is called again.
		screenY = (float) GeoLocation.screenY(JourneyTracker.smoothedPoint, coords);
	}
}
