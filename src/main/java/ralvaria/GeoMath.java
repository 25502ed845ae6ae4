package ralvaria;

/**
 * Map projection and viewport math.
 * 
 * <p>This class deals with</p>
 * <ul>
 *   <li>translating values measured in map space (tile numbers and latitude/longitude values)
 *     to values measured in screen space and back</li>
 *   <li>converting between scales and integer or fractional zoom levels</li>
 * </ul> 
 * 
 * @see GeoLocation
 */
public final class GeoMath {

    /**
     * Each level's tile count comes from GeoLocation.power(3, i), and degrees per tile is 360 divided
     * by that count.
     */
    private static int[] tileCounts = new int[11]; // Number of tiles across the map at each zoom level
    protected static double[] degreesPerTile = new double[11]; // Degrees of longitude spanned by map tiles at this level
    protected static double[] pixelsPerDegree = new double[11]; // Scale (pixels per degree of longitude) at this zoom level
    protected static final double metersPerDegree = 111319.5; // Metres per degree of a great circle
    
    static {
	for (int i = 0; i < degreesPerTile.length; i++) {
	    tileCounts[i] = GeoLocation.power(3, i);
	    degreesPerTile[i] = 360.0 / tileCounts[i];
	}

	// Until setViewport is called with the real canvas size, the scales assume a 320x240 viewport.
	// The App settings are read when the class loads.
	setViewport(320, 240); // Initialize internal values
    }

    /**
     * Recompute the scale of every zoom level for a given viewport width and height.  This shall be
     * invoked again any time these change.
     * 
     * <p>The result also depends on the phone model and the map size setting.</p>
     * 
     * @param width   Viewport width in pixels
     * @param height  Viewport height in pixels
     */
    protected static void setViewport(int width, int height) {
	double dim = width;
	// Model 6 uses width/1.5 but never less than the height (480x320 gives 320). Model 9 uses half
	// the width.
	if ((AppState.phoneModel == 6) && (!AppState.ignoreModelScaling)) {
	    dim = Math.max(dim / 1.5, height);
	} else if ((AppState.phoneModel == 9) && (!AppState.ignoreModelScaling)) {
	    dim /= 2;
	}
	for (int i = 0; i < degreesPerTile.length; i++) {
	    // One tile spans max(dim, 400) pixels in mode 1, 1.5 times that in mode 0, and dim pixels
	    // in other modes. Example: dim 240, mode 1, 40 degrees per tile gives 10 pixels per
	    // degree.
	    if (AppState.mapSizeMode == 0) {
		pixelsPerDegree[i] = 1.5 * Math.max(dim, 400) / degreesPerTile[i];
	    } else if (AppState.mapSizeMode == 1) {
		pixelsPerDegree[i] = Math.max(dim, 400) / degreesPerTile[i];
	    } else {
		pixelsPerDegree[i] = dim / degreesPerTile[i];
	    }
	}
    }

    /**
     * Return the scale for a fractional zoom level, interpolated from the scale of the
     * integer level below it.
     * 
     * @param scale  Fractional zoom level
     */
    protected static double interpolatedScale(double scale) {
	// The scale must not be negative, or the index goes below 0. Levels above 10 use level 10's
	// scale and extrapolate, so 12.0 gives 5 times level 10's scale.
	int ppd = (int) Math.floor(scale);
	if (ppd >= (pixelsPerDegree.length)) {
	    ppd = pixelsPerDegree.length -1;
	}
	return pixelsPerDegree[ppd] + (2 * pixelsPerDegree[ppd] * (scale - ppd));
    }

    /** 
     * Given a source scale &amp; a destination scale, 
     * return the scale to use, stopping at the first precalculated level scale
     * that lies between the two.
     * 
     * @param current Source scale
     * @param target  Destination scale
     * @return        Level scale crossed on the way (or just below it), otherwise the target
     */
    protected static double snapScale(double current, double target) {
	// Zooming out stops at the first level scale crossed. If current already sits on a level, it
	// returns just below that level so the next call moves on. Level 0 is never a stop. Equal
	// current and target return the target.
	double result = target;
	if (current > target) {
	    for (int i = degreesPerTile.length - 1; i > 0; i--) {
		if ((current > pixelsPerDegree[i]) && (target < pixelsPerDegree[i])) {
		    return pixelsPerDegree[i];
		} else if (current == pixelsPerDegree[i]) {
		    return pixelsPerDegree[i] * .999;
		}
	    }
	} else {
	    for (int i = 0; i < degreesPerTile.length; i++) {
		// When zooming in, a level more than 0.2% above current becomes a stop at 0.999 of that
		// level. If current is within 0.2% below it, the level itself is returned.
		if ((current < pixelsPerDegree[i] * .998) && (target > pixelsPerDegree[i])) {
		    result = pixelsPerDegree[i] * .999;
		    break;
		} else if ((current < pixelsPerDegree[i]) && (target > pixelsPerDegree[i])) {
		    result = pixelsPerDegree[i];
		    break;
		}
	    }
	}
	return result;
    }

    /**
     * Clamp a scale to the range covered by a given zoom level.
     * 
     * @param scale  Scale to clamp
     * @param level  Zoom level
     * @return       Scale no smaller than the level's own and, below the last level, just under the next level's
     */
    protected static double clampToLevel(double scale, int level) {
	// The level must be 0 to 10. Only level 10 has no upper bound.
	if (level < 10) {
	    return Math.max(pixelsPerDegree[level], Math.min(scale, pixelsPerDegree[level + 1] * .999));
	} else {
	    return Math.max(scale, pixelsPerDegree[level]);
	}
    }

    /**
     * Return the fractional zoom level that corresponds to a given scale.
     * 
     * @param dim          Viewport width in pixels
     * @param height       Viewport height in pixels
     * @param degPerTile   Scale (pixels per degree of longitude) to convert
     * @return             Fractional zoom level corresponding to the given scale
     */
    protected static double zoomLevelFor(int width, int height, double degPerTile) {
	double res;

	// These dim and mode rules must stay identical to setViewport so that the two functions agree.
	double dim = width;
	if ((AppState.phoneModel == 6) && (!AppState.ignoreModelScaling)) {
	    dim = Math.max(dim / 1.5, height);
	} else if ((AppState.phoneModel == 9) && (!AppState.ignoreModelScaling)) {
	    dim /= 2;
	}
	if (AppState.mapSizeMode == 0) {
	    res = 1.5 * Math.max(dim, 400) / degPerTile;
	} else if (AppState.mapSizeMode == 1) {
	    res = Math.max(400, dim) / degPerTile;
	} else {
	    res = dim / degPerTile;
	}
	// res is the degrees per tile the given scale would need. The loop finds the level i where res
	// falls in [degreesPerTile[i+1], degreesPerTile[i]) and interpolates linearly. Example: spans
	// of 120 and 40 degrees with res 80 give i + 0.5.
	for (int i = degreesPerTile.length-1; i >= 0; i--) {
	    if (res < degreesPerTile[i]) {
		if (i == degreesPerTile.length-1) {
		    // Past the last level, the result is extrapolated toward a span a third as wide and
		    // capped just under 11.
		    return Math.min(degreesPerTile.length-.01, i+((res - degreesPerTile[i]) / ((degreesPerTile[i]/3) - degreesPerTile[i])));
		}
		else {
		    return i + ((res - degreesPerTile[i]) / (degreesPerTile[i + 1] - degreesPerTile[i]));
		}
	    }
	}
	// A res at least as wide as level 0's span maps to level 0.
	return 0;
    }    

    /**
     * Return the tile row (Y-axis tile number) that corresponds to a given latitude.
     * 
     * @param latitude  Latitude (degrees, range -90.0 to 90.0) to translate
     * @param level     Zoom level to use for tile math
     * @return          Y-axis tile number corresponding to a given latitude
     */
    protected static int latToTileRow(double latitude, int level) {
	// Clamping to the Mercator limit keeps cos above zero and the logarithm finite. The poles
	// would otherwise give an infinite y.
	if (latitude > (85.05112877980659) ) {
	    latitude = (85.05112877980659);
	}
	if ( latitude < -(85.05112877980659) ) {
	    latitude = -(85.05112877980659);
	}
	// The result is truncated toward zero. The equator maps to the middle tile, for example 4 of
	// 9.
	return (int) ( (double) (tileCounts[level]) * (1.0 - ( GeoLocation.ln( (1 + Math.sin(Math.toRadians(latitude))) / (Math.cos(Math.toRadians(latitude)))) ) / Math.PI) / 2.0 );
    }

    /**
     * Return the tile column (X-axis tile number) that corresponds to a given longitude.
     * 
     * @param longitude Longitude (degrees) to translate
     * @param level     Zoom level to use for tile math
     * @return          X-axis tile number corresponding to a given longitude
     */
    protected static int lonToTileColumn(double longitude, int level) {
	// Longitude is wrapped into [-180, 180]. 180 itself yields tileCounts[level].
	while (longitude < -180.0) {
	    longitude += 360.0;
	}
	while (longitude > 180.0) {
	    longitude -= 360.0;
	}
	return (int) (((tileCounts[level] * (longitude + 180.0)) / 360.0));
    }

    /**
     * Return the value on the Y axis that corresponds to a given latitude.
     * 
     * @param latitude Latitude (degrees) to translate
     * @return         Y-axis value (between 0.0 and 1.0) corresponding to a given latitude
     */
    protected static double latToMercatorFraction(double latitude) {
	if (latitude > (85.05112877980659) ) {
	    latitude = (85.05112877980659);
	}
	if ( latitude < -(85.05112877980659) ) {
	    latitude = -(85.05112877980659);
	}
	return (1.0 - (GeoLocation.ln( (1 + Math.sin(Math.toRadians(latitude))) / (Math.cos(Math.toRadians(latitude)))) ) / Math.PI) / 2.0;
    }

    /**
     * Return the value on the X axis that corresponds to a given longitude.
     * 
     * @param longitude  Longitude (degrees) to translate
     * @return           X-axis value (between 0.0 and 1.0) corresponding to a given longitude
     */
    protected static double lonToFraction(double longitude) {
	while (longitude < -180.0) {
	    longitude += 360.0;
	}
	while (longitude > 180.0) {
	    longitude -= 360.0;
	}
	return (longitude + 180.0) / 360.0;
    }

    /**
     * Return the latitude of the top edge of a given y-axis tile plus a given offset.
     * 
     * <p>This is the reverse of latToTileRow()&amp;latToMercatorFraction().</p>
     *
     * @param tileY    Y-axis tile number corresponding to the latitude to return
     * @param offset   Desired distance from top edge in tiles
     * @param level    Zoom level to use for tile math
     * @return         Latitude of the top edge of a given y-axis tile plus a given offset
     */
    protected static double tileRowToLat(int tileY, double offset, int level) {
	// This is the inverse Mercator y. Tile 0 with offset 0 gives about 85.05 degrees, and
	// tileCounts[level] gives about -85.05.
	return Math.toDegrees( GeoLocation.atan( GeoLocation.sinh( Math.PI * ( tileCounts[level] - 2 * tileY - 2 * offset) / tileCounts[level]) ) );
    }

    /**
     * Return the longitude of the left-most edge of a given x-axis tile plus a given offset.
     * 
     * <p>This is the reverse of lonToTileColumn()&amp;lonToFraction().</p>
     *
     * @param tileX    X-axis tile number corresponding to the longitude to return
     * @param offset   Desired distance from left edge in tiles
     * @param level    Zoom level to use for tile math
     * @return         longitude of the left-most edge of a given x-axis tile plus a given offset
     */
    protected static double tileColumnToLon(int tileX, double offset, int level) {
	// Tile 0 with offset 0 gives -180, and tileCounts[level] gives 180.
	return 360.0 * (tileX + offset) / tileCounts[level] - 180.0;
    }
    
}
