package ralvaria;

import java.util.Random;

/**
 * A map point. Its key is negative when generated, and screenX/screenY are cached projections
 * against JourneyTracker.smoothedPoint.
 */
public final class Waypoint
{
	public int key = 0;

	// position
	public int layer = 0;
	public float screenX;
	public float screenY;

	public final double getLatitude() { return position.latitude; }

	public final double getLongitude() { return this.position.longitude; }

	public GeoLocation position = null;

	// content
	public String name = "";             // waypoint name
	public short kind = 0;               // waypoint icon
	public byte category = 1;            // alert category
    public byte flags = 0;
    public String description = "";      // note/url content

	// distance and bearing from JourneyTracker.smoothedPoint, set by refreshDistance
	public double distance = 0;
	public double bearing = 0;
	public float age = 0;                // seconds since the position time
	public int lastUpdateTick = 0;       // Alerts.tickCount of the last refresh

    // L I F E C Y C L E

	public Waypoint()
	{
	}
	
	/**
	 * This overload uses only name, coordinate and kind. Note, flagHidden, argb and category
	 * become null, false, 0 and 1, so a fresh key is always generated.
	 */
	public Waypoint(String name, String note, boolean flagHidden, int argb, GeoLocation coordinate, int kind, int category)
	{
		this.initialize(name, null, false, 0, coordinate.latitude, coordinate.longitude, coordinate.altitude, kind, 1);
	}

	public Waypoint(String name, String note, boolean flagHidden, int argb, double latitude, double longitude, double altitude, int kind, int category)
	{
		this.initialize(name, note, flagHidden, argb, latitude, longitude, altitude, kind, category);
	}

	private void initialize(String name, String note, boolean flagHidden, int argb, double latitude, double longitude, double altitude, int kind, int category)
	{
		// assign
		this.name = ((name == null) ? "NoName" : name.replace('|', ':'));
		this.description = ((note == null) ? "" : note);

		// coordinate
		this.position = new GeoLocation(latitude, longitude, altitude, Alerts.currentTime);

		// waypoint key
		if (argb == 0)
		{
			this.key = generateUniqueId();
		}
		else
		{
			// A nonzero argb is used as the key unchanged.
			this.key = argb;
		}

		// icon image
		this.kind = (short)kind;

		// category
		this.category = (byte)category;

		// hide it? (flag 1)
		if (flagHidden)
		{
			this.setFlag(1, flagHidden);
		}

		// bubble screen position
		this.updateScreenPosition();
	}

	/**
	 * For an empty or null name, kind must be a valid index into AppState.kindNames.
	 */
	public final String getDisplayName()
	{
		if (this.name != null &&
			this.name.length() > 0)
		{
			return this.name;
		}
		// use default name for this kind...
		return AppState.waypointTypeNames[this.kind];
	}
	
	protected final String getActionLabel()
	{
		// Indexed by getContentType(), which returns 0 to 4. Types 0 and 1 share the same label.
		String[] labels = new String[] { "View Description", "View Description", "Launch Waypoint Website...", "Play Audio File...", "View Photo File..." };
		return labels[this.getContentType()];
	}
	protected final int getContentType()
	{
		if (this.description == null ||
			this.description.length() == 0)
		{
			return 0;
		}
		else if (this.description.startsWith("http://") &&
				 this.description.indexOf(' ') < 0 &&
				 this.description.indexOf('\n') < 0)
		{
			// single-line http:// link only...
			return 2;
		}
		else if (this.kind == 107 &&
				 this.description.startsWith("file://") &&
				 this.description.indexOf('\n') < 0)
		{
			// single-line local audio file only...
			return 3;
		}
		else if (this.kind == 76 &&
				 this.description.startsWith("file://") &&
				 this.description.indexOf('\n') < 0)
		{
			// single-line local photo file only...
			return 4;
		}
		else
		{
			return 1;
		}
	}
	
	// S C R E E N   P O S I T I O N
	protected final void updateScreenPosition()
	{
		this.screenX = (float)GeoLocation.screenX(JourneyTracker.smoothedPoint, this.position);
		this.screenY = (float)GeoLocation.screenY(JourneyTracker.smoothedPoint, this.position);
		// layer records the blink counter at the time of this projection.
		this.layer = Alerts.tickCount;
	}

	// D I S T A N C E

	protected final void refreshDistance()
	{
		this.distance = GeoLocation.groundDistance(JourneyTracker.smoothedPoint, this.position);
		this.bearing = GeoLocation.bearingBetween(JourneyTracker.smoothedPoint, this.position);
		this.age = (Alerts.currentTime - this.position.time) / 1000F;
		this.lastUpdateTick = Alerts.tickCount;
	}

	// C O P Y

	protected final void copyFrom(Waypoint from)
	{
		this.position = from.position.copy();
		this.screenX = from.screenX;
		this.screenY = from.screenY;
		this.name = from.name;
		this.key = from.key;
		this.kind = from.kind;
		this.category = from.category;
		this.flags = from.flags;
		this.description = from.description;
	}

	// F L A G S

	protected final void setFlag(int flag, boolean on)
	{
		// Clearing uses XOR only when the bit is set, so clearing an unset flag changes nothing.
		if (on)
		{
			this.flags |= flag;
		}
		else if ((this.flags & flag) != 0)
		{
			this.flags ^= flag;
		}
	}
	protected final boolean hasFlag(int flag)
	{
		if ((this.flags & flag) != 0)
		{
			return true;
		}
		return false;
	}

	// G E N E R A T E   W A Y P O I N T   I D

	protected static int generateUniqueId()
	{
		int newID = 0;
		boolean uniquelyInvalid = false;
		
		try
		{
			while (!uniquelyInvalid)
			{
				int invalidID = -999999999;
				uniquelyInvalid = true;
				
				// waypoint id: [8 bits from the device id or the time | 24 random bits]
				if (AppState.deviceId != null &&
					AppState.deviceId.length() > 0)
				{
					// hashCode() % 0xFF ranges from -254 to 254 before the shift. For example, a
					// hash of 300 gives 45, and 45 << 24 = 754974720.
					newID = (AppState.deviceId.hashCode() % 0xFF) << 24;
				}
				else
				{
					// ... or from the current time in 10s steps
					newID |= ((int)(System.currentTimeMillis() / 10000) % 0xFF) << 24;
				}
				
				// nextInt() % 0xFFFFFF ranges from -16777214 to 16777214 and is ORed into the same
				// int.
				newID |= (new Random()).nextInt() % 0xFFFFFF;

				// Positive results are negated. Zero and -999999999 force another pass.
				if (newID > 0)
				{
					// ids are kept negative
					newID = -newID;
				}
				else if (newID == 0 ||
						 newID == invalidID)
				{
					uniquelyInvalid = false; // repeat in loop
				}

				// detect local collisions
				for (int i = TrackData.waypoints.size() - 1; i > 0; i--)
				{
					if (((Waypoint)TrackData.waypoints.elementAt(i)).key == newID)
					{
						uniquelyInvalid = false; // repeat in loop
						break;
					}
				}
			}
		}
		catch (Exception err)
		{
			// On an exception, the last computed value is returned.
			AppState.logError(err.toString(), "WGNI");
		}
		return newID;
	}
}
