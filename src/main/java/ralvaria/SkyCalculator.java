/*
 * Computes where the Sun, Moon and eight planets stand in the sky for a place and time, and turns
 * the results into shared state and a text report. Each body's orbit is evaluated from elements
 * that change linearly with a day count, converted to ecliptic, then equatorial, then horizon
 * coordinates, with extra terms for the Moon and the outer planets. updateSkyState is the periodic
 * entry point: it stores the Sun and Moon positions in TrackData, switches the display theme
 * around dusk and dawn, refreshes new and full moon times and packs every body's values into
 * bodyPositions. getDaylightHours and getMoonElongationFraction read that packed array, so they
 * only give current values after updateSkyState has run. buildDetailText recomputes every body for
 * the given place and time on its own.
 */
package ralvaria;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds only static members; nothing here creates instances, and all shared state lives in the
 * static arrays below and in TrackData.
 */
public final class SkyCalculator {

    /**
     * Forty-eight azimuth and altitude pairs for the Sun, written once by updateSkyState when
     * TrackData.lastUpdateSeconds is still 0; each pair is one step of 360/48 = 7.5 degrees of
     * hour angle.
     */
    protected static byte[][] samples = new byte[48][2];

	/**
	 * Indexed by the same objectId used by computeBodyPosition, so index 4 is Earth and index 1 is
	 * the Moon.
	 */
	protected static final String[] bodyNames = new String[] { 
		"Sun", "Moon", "Mercury", "Venus", "Earth", 
		"Mars", "Jupiter", "Saturn", "Uranus", "Neptune" 
    };
	
	/**
	 * One 0xRRGGBB value per body, in the same order as bodyNames.
	 */
	protected static final int[] bodyColors = new int[] {
		0xffff00, 0x888888, 0x229922, 0xeeeeee, 0x0044ff,
		0xee0000, 0xaaaa33, 0xeecc00, 0x00ddee, 0x000077
	};
	
	/**
	 * Per body: azimuth times 10, altitude times 10, orbital position times 10, distance from the
	 * Sun times 100, all truncated to short. Only rows 1 to 9 are written by updateSkyState; row 0
	 * keeps its initial zeros.
	 */
	protected static short[][] bodyPositions = new short[10][4];
	
	/**
	 * True when AppState.unlocked is set or when fewer than 30000 time units have passed between
	 * AppState.startTime and Alerts.currentTime; buildDetailText returns an upgrade notice instead
	 * of its report when this is false.
	 */
	protected static boolean isTrialActive() {
		boolean trialActive = (AppState.unlocked || 
			Alerts.currentTime - AppState.startTime < 30000);
				
		return trialActive;
	}
	
    /**
     * Returns hours of daylight at the given latitude, using Earth's orbital position from
     * bodyPositions[4][2], so it reflects the last updateSkyState call and not the current moment.
     */
    protected static double getDaylightHours(double latitude) {

        // Earth's stored orbital position is divided by 10 to get degrees and 180 is added to face
        // the Sun, so a stored 2700 gives sin(450 degrees) = 1, the largest value of the sine
        // factor.
        double a = -Math.tan(Math.toRadians(latitude)) *
            Math.tan(0.41015237422 *
                Math.sin(Math.toRadians(180 +
                bodyPositions[4][2] / 10.0))
            );

        // a < -1 and a > 1 are the cases with no sunset or no sunrise at this latitude. They are
        // clamped to 24 and 0 hours because acos is undefined there.
        if (a < -1) {
            return 24.0;
        } else if (a > 1) {
            return 0.0;
        } else {
            // acos gives the half-day arc in radians, and scaling by 24/pi turns the full arc into
            // hours; for a = 0, as at the equator where tan(0) = 0, acos(0) = pi/2 gives exactly
            // 12 hours.
            return (GeoLocation.acos(a) * 24.0) / Math.PI;
        }

    }
	
    /**
     * Refreshes the shared sky state for the current position, at most once per 120 seconds. Any
     * exception is logged under the tag USL and the method returns with whatever fields were
     * already written.
     */
    protected static void updateSkyState(long epochMillis) {
        try {
            // Compares whole seconds: with lastUpdateSeconds 1000 and epochMillis 1100000, the gap
            // is 100 seconds, so the call returns without work.
            if (Math.abs(TrackData.lastUpdateSeconds - epochMillis / 1000) < 120) {
                return;
            }

            // The Sun is computed first so its new altitude can be compared with the previous one
            // before TrackData.sunAltitude is overwritten below.
            BodyPosition positionInfo = computeBodyPosition((byte) 0,
                JourneyTracker.currentPoint.latitude,
                JourneyTracker.currentPoint.longitude, epochMillis, null);

            // The Sun's altitude is not stored yet, because the theme check needs the old value.
            TrackData.sunAzimuth = positionInfo.azimuth;

            // The theme changes only when the Sun crosses -4 degrees between two updates; a Sun
            // that stays on one side leaves the theme untouched.
            if (AppState.autoNightColours) {
                // Going from at or above -4 to below -4 selects theme 1 and calls
                // VectorTile.clearAll; the next branch handles the opposite crossing.
                if (TrackData.sunAltitude >= -4 && positionInfo.altitude < -4) {
                    AppState.displayTheme = 1;
                    VectorTile.clearAll();
                } else if ((TrackData.sunAltitude < -4 || TrackData.lastUpdateSeconds == 0) &&
                    positionInfo.altitude >= -4)
                {
                    // Also taken on the first update (lastUpdateSeconds 0) when the Sun is at or
                    // above -4 degrees, so daylight sets theme 0 right after start.
                    AppState.displayTheme = 0;
                    VectorTile.clearAll();
                }
            }

            // Stored only after the theme check above, which relies on the earlier value.
            TrackData.sunAltitude = positionInfo.altitude;

            // Runs only before the first timestamp is stored at the end of this method, so the Sun
            // samples are built once per run.
            if (TrackData.lastUpdateSeconds == 0) {
                // Starts from the device clock (new Date()), not from epochMillis, and then sets
                // the time to UTC midnight of that day.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTime(new Date());

                // Hours, minutes and seconds are cleared, but the millisecond field keeps the
                // value from new Date().
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // Moves UTC midnight by the longitude's share of a day; longitude 90 gives 90 /
                // 360 * 24 * 3600000 = 21,600,000 ms, six hours earlier.
                long morning = calendar.getTime().getTime() -
                    (long) (JourneyTracker.currentPoint.longitude / 360 * 24 * 3600000);

                // The returned position is discarded; the call is made only to fill samples with
                // the Sun's azimuth and altitude through one turn of hour angle from that start.
                computeBodyPosition((byte) 0,
                    JourneyTracker.currentPoint.latitude,
                    JourneyTracker.currentPoint.longitude,
                    morning, samples);
            }

            // Set after the two checks of lastUpdateSeconds == 0 above; moving it earlier would
            // stop the first-run theme and sample steps from happening.
            TrackData.lastUpdateSeconds = (int) (epochMillis / 1000);

            // The Moon's position goes to TrackData; the loop below computes it again for the
            // packed array.
            positionInfo = computeBodyPosition((byte) 1,
                JourneyTracker.currentPoint.latitude,
                JourneyTracker.currentPoint.longitude, epochMillis);

            TrackData.moonAzimuth = positionInfo.azimuth;
            TrackData.moonAltitude = positionInfo.altitude;

            // Moon phase times are recalculated only at startup (0) or once the stored next new
            // moon lies in the past, because the table walk is comparatively costly.
            if (TrackData.nextNewMoon == 0 ||
                TrackData.nextNewMoon < epochMillis / 1000)
            {
                updateMoonPhases(epochMillis);
            }

            // Starts at 1, so the Sun's row in bodyPositions is never filled here.
            for (byte b = 1; b < 10; b++) {
                positionInfo = computeBodyPosition(b,
                    JourneyTracker.currentPoint.latitude,
                    JourneyTracker.currentPoint.longitude, epochMillis);

                // Scaling by 10 keeps one decimal place in a short: 359.9 degrees becomes 3599,
                // well inside the short range.
                bodyPositions[b][0] = (short) (10.0f * positionInfo.azimuth);
                bodyPositions[b][1] = (short) (10.0f * positionInfo.altitude);
                // Earth's row holds Earth's heliocentric longitude, which getDaylightHours and
                // getMoonElongationFraction read back divided by 10.
                bodyPositions[b][2] = (short) (10.0 * positionInfo.orbitalPosition);
                // Scaled by 100, so 30.06 AU becomes 3006; two decimals are kept.
                bodyPositions[b][3] = (short) (100.0 * positionInfo.distanceFromSun);
            }

        } catch (Exception e) {
            // Logs the exception text with the tag USL; the 120-second check still uses the old
            // lastUpdateSeconds if the failure came before it was set.
            AppState.logError(e.toString(), "USL");
        }
    }

    /**
     * Sets TrackData.lastNewMoon, nextNewMoon and nextFullMoon in seconds, from the correction
     * table when epochMillis falls in its range and from a mean series otherwise.
     */
    private static void updateMoonPhases(long epochMillis) {
        int i = 0;
        long nextPhase = 0;

        // Read as pairs: the even entry adjusts the step of the running value that ends in
        // nextFullMoon, the odd entry adjusts the step of the running value that ends in
        // nextNewMoon.
        short[] phaseCorrections = {
            0,7671,-3238,11631,-10738,13971,-15778,13251,-18118,8811,-17938,2031,
            -14638,-4689,-7678,-9069,2522,-10629,13862,-9729,22682,-8049,24962,
            -6369,20282,-4329,11342,-1029,1322,3351,-7738,7491,-15058,9591,
            -19918,8991,-21358,6531,-18538,3411,-11458,591,-838,-1929,10742,
            -4569,19982,-6969,24302,-8649,22922,-8769,16562,-7389,6902,-4749,
            -3898,-1329,-13438,2391,-19498,6351,-21298,9771,-18598,11571,-12358,
            10491,-4018,6411,5102,951,13622,-4209,20222,-8109,22622,-10749,
            19262,-12429,10682,-12729,-118,-10569,-9478,-5349,-15358,2451,-17218,
            10791,-15838,16611,-12238,17571,-7198,14031,-718,7971,6962,1251,14102,
            -5589,18122,-11889,17042,-16989,11462,-19089,4142,-17169,-2698,-11109,
            -7738,-1749,-10798,8391,-12058,16731,-11398,21111,-8758,20811,-4198,
            15951,1202,7371,6122,-2949,9302,-12549,10502,-19209,10142,-21669,8222,
            -20049,5162,-14589,782,-6489,-3718,3231,-6958,13311,-8098,21591,
            -7318,25131,-5758,21591,-4498,11871,-3178,-129,-1078,-10629,2522,
            -17589,6902,-20589,10082,-20289,10622,-17109,8222,-10929,4442,-1989,
            902,8991,-1798,19191,-4258,24411,-7318,22371,-10138,14271,-11398,
            4011,-9598,-5469,-4738,-12849,1682,-17529,7922,-19389,12302,-17949,
            14162,-12969,13622,-4869,10742,4791,5402,13251,-1618,18111,-8638,18471,
            -13918,14991,-16138,8691,-15118,831,-11218,-6969,-5038,-13149,2642,
            -16209,11042,-15429,18302,-11529,21722,-5949,19142,-249,11342,4671,
            1322,8811,-7678,12111,-14158,13251,-17758,11091,-18778,5691,-16918,
            -849,-11638,-6369,-2758,-9309,8582,-9549,19262,-8349,25142,-7089,
            23642,-5709,16142,-3549,6122,51,-3658,4551,-11998,8031,-18058,9231,
            -21178,8091,-20458,5631,-15358,2931,-6178,411,5282,-2409,16022,-5289,
            22862,-7929,24062,-9309,19982,-9069,11702,-7149,1262,-4029,-9058,-249,
            -16918,4011,-20758,8271,-20158,11631,-15418,12411,-7918,9831,782,
            4611,9482,-1389,16922,-6369,21422,-10029,21062,-12429,15002,-13629,
            5102,-12729,-5038,-8949,-12598,-1929,-16198,6831,-16258,14751,-13618,
            18591,-9418,17151,-3898,11871,2762,4851,10022,-2349,15722,-9309,17342,
            -15309,14102,-19029,7742,-19149,842,-14889,-4858,-6789,-8698,3591,
            -10858,13371,-11218,20031,-9838,22071,0
        };

        // tabulated lunations inside the covered range, mean-motion series outside it
        if (epochMillis / 1000 >= 1327304340L && epochMillis / 1000 < 1766194980L) {
            // referenceDate and refLunation are running sums in seconds; the loop adds one step to
            // each per pair of table entries.
            long epochSeconds = epochMillis / 1000;
            int referenceDate = 1327304340;
            int refLunation = 1326100502;
            int previousLunation;

            // previousLunation keeps the value of referenceDate from before the last step, so when
            // the loop stops it holds the last time at or before epochSeconds.
            do {
                previousLunation = referenceDate;
                // Each step adds a base increment plus that step's correction, so errors do not
                // build up from a single fixed period.
                refLunation += 2551138 + phaseCorrections[i];
                // Worked example for the first step: 1327304340 + 2551689 + 0 = 1329856029.
                referenceDate += 2551689 + phaseCorrections[i + 1];
                i += 2;
            } while (i < phaseCorrections.length && referenceDate < epochSeconds);

            // For epochSeconds 1328000000 the loop stops after one step: lastNewMoon 1327304340,
            // nextNewMoon 1329856029 and nextFullMoon 1326100502 + 2551138 + 0 = 1328651640.
            TrackData.lastNewMoon = previousLunation;
            TrackData.nextNewMoon = referenceDate;
            TrackData.nextFullMoon = refLunation;
            return;
        }

        // nextPhase starts at 0, so the first check passes for any positive epochMillis; the loop
        // stops at the first index whose time is at least epochMillis, or at 1000.
        for (; i < 1000 && nextPhase < epochMillis; i++, nextPhase = getMoonPhaseTime(i)) {}

        // Converts to seconds to match the int second fields used throughout TrackData.
        TrackData.nextNewMoon = (int) (nextPhase / 1000);
        // The index before the stopping one gives the most recent time before epochMillis.
        TrackData.lastNewMoon = (int) (getMoonPhaseTime(i - 1) / 1000);
        // Each value is halved before adding because the sum of two second counts near 1.3 billion
        // would overflow an int; the result is the midpoint between the two new moons.
        TrackData.nextFullMoon = TrackData.nextNewMoon / 2 + TrackData.lastNewMoon / 2;
    }

    /**
     * Returns an absolute time in milliseconds for the given index, as a day count from the series
     * converted to milliseconds and added to 946684800000, the Unix time of 2000-01-01 00:00 UTC.
     */
    private static long getMoonPhaseTime(int iteration) {
        long millisAfterY2KUTC = 946684800000L;
        // The series grows about 29.53 days per index, with small quadratic terms; for index 0 it
        // gives 5.596922 days, or 483,574,060 ms after the base once truncated.
        double delta = (5.597661 + 29.530588861 * iteration +
            1.02026e-10 * iteration * iteration - 0.000739 -
            2.35e-10 * iteration * iteration) * 86400000.0;

        return millisAfterY2KUTC + (long) delta;
    }

    /**
     * Returns the Moon's angle from the Sun as a fraction of a full turn, taken from the packed
     * orbital positions in bodyPositions, so it is only as fresh as the last updateSkyState.
     */
    protected static double getMoonElongationFraction() {
        // The Moon's row holds its geocentric longitude and Earth's row its heliocentric one, so
        // 180 is subtracted to compare directions seen from Earth; Moon 200 degrees and Earth 10
        // degrees give 200 - 180 - 10 = 10 degrees.
        double elongation = GeoLocation.wrapInRange(0, 360, bodyPositions[1][2] / 10.0 - 180 -
                        bodyPositions[4][2] / 10.0);
        // Dividing by 360 gives the fraction, so 10 degrees becomes about 0.028 and 180 degrees
        // becomes 0.5.
        elongation /= 360;
        return elongation;
    }

	/**
	 * Builds a multi-line report with date and time headers and one section per body, computing
	 * every body for the given place and time rather than reading bodyPositions.
	 */
	protected static String buildDetailText(double latitude, double longitude,
		long epochMillis) 
    {
    	// Both arrays are filled as sample buffers by computeBodyPosition; the report itself uses
    	// only the returned BodyPosition values.
    	byte[][] data = new byte[48][2];
        byte[][] dummyData = new byte[48][2];

        // The gate is checked before any computation, so an expired trial costs no orbital work.
        if (!isTrialActive()) {
            return "Please upgrade to Full Version to view full detail, " + 
                "or restart program (info is available for 30 seconds after restart)";
        }

		// Passes null together with a number to each TrackFormat call to pick the header format;
		// the four headers come before any body section.
		String detailText = "  Date: " + TrackFormat.formatDateTime(null, 
			19, true) +
			"\n" +
			"  Time: " + TrackFormat.formatDateTime(null, 
			20, true) +
			"\n" +
			"  Universal Time: " + TrackFormat.formatDateTime(null, 
			8, false) +
			"\n" +
			"  Julian Date: " + TrackFormat.formatDateTime(null,
			18, false);

		// objectId 0 to 9 follows bodyNames; 0, 1 and 4 get their own layouts and the rest share
		// the generic one.
		for (byte objectId = 0; objectId < 10; objectId++) {
	        BodyPosition positionInfo;

            // Only the Sun is given the data array; the others share dummyData.
            if (objectId == 0) {
				positionInfo = computeBodyPosition(objectId, 
					latitude, longitude, epochMillis, data);
            } else {
                positionInfo = computeBodyPosition(objectId,
                    latitude, longitude, epochMillis, dummyData);
            }

			if (objectId == 0) {
				// Converts degrees of sidereal angle to time: 90 degrees becomes 90 * 86400 / 360
				// = 21600 seconds, times 1000 for milliseconds, shown as six hours.
				detailText +=
					"\n" +
					"  Local Sidereal Time: " + TrackFormat.formatHoursMinutesSeconds(1000L *
						(long) (positionInfo.localSiderealAngle * 86400 / 360));

				// Transit is the midpoint of rise and set: 500L times (rise + set) equals 1000
				// times their mean, so rise 1000 s and set 2000 s give 1,500,000 ms; the long cast
				// keeps the sum from overflowing an int.
				detailText +=
					"\n\n" +
					"> " + bodyNames[objectId] +
					" " +
					"\n" +
					"  Azimuth: " + TrackFormat.formatBearing(
						positionInfo.azimuth, true) +
						"\n" +
					"  Altitude: " + TrackFormat.formatAdaptive(positionInfo.altitude) +
						(positionInfo.altitude > 0 ? "\u00b0 (Up)" : "\u00b0 (Set)") +
					"\n" +
					"  Right Ascension: " + TrackFormat.formatHoursMinutes(1000L *
						(long) (positionInfo.rightAscension * 86400 / 360)) +
					"\n" +
				    "  Declination: " + TrackFormat.formatCoordinate(
	                    positionInfo.declination, null) +
				    "\n" +
					"  Constellation: " + getConstellation(
						positionInfo.rightAscension) +
					"\n" +
					"  Distance from Earth: " + 
						TrackFormat.formatTrimmed(positionInfo.distanceFromEarth, 2) + " AU" +
					"\n" + 
					"  Apparent Diameter: " + TrackFormat.formatCoordinateStyled(
					    positionInfo.apparentDiameter, null, false, (byte) 3) +
						"\n" +
					"  Apparent Magnitude: " + 
						TrackFormat.formatTrimmed(positionInfo.apparentMagnitude, 2) +
					"\n" +
					"  Sunrise: " + TrackFormat.formatBearing(
						positionInfo.riseAzimuth, true) +
						" at " + TrackFormat.formatDate(
							1000L * positionInfo.riseTime,
							12, true) +
					"\n" +
					"  Transit: " + 
					    TrackFormat.formatAdaptive(positionInfo.transitAltitude) + 
					    "\u00b0 (Alt) at " + TrackFormat.formatDate(
					    500L * ((long) positionInfo.riseTime + positionInfo.setTime),
					    12, true) +
					"\n" + 
					"  Sunset: " + TrackFormat.formatBearing(
						positionInfo.setAzimuth, true) +
						" at " + TrackFormat.formatDate(
							1000L * positionInfo.setTime,
							12, true) +
					"\n" +
					"  Day Length: " + TrackFormat.formatHoursMinutes(
						1000 * (positionInfo.setTime - 
						positionInfo.riseTime));

			} else if (objectId == 4) {

				// Earth gets only its orbital position, because computeBodyPosition skips all sky
				// coordinates for objectId 4.
				detailText += 
					"\n" + 
					"> " + bodyNames[objectId] +
					"\n" +
					"  Orbital Position: " +
						TrackFormat.formatFixed(positionInfo.orbitalPosition, 1) +
            	    "\u00b0";

			} else if (objectId == 1) {
                // The Moon moves far in a day, so its rise and set times are recomputed at the
                // predicted moments before they are shown; positionInfo is updated in place.
                refineRiseSet(objectId, positionInfo, latitude, longitude);

				// The phase fraction picks the label through fixed bands, and (int)(8 * phase) + 1
				// gives the eighth, so 0.3 yields 2 + 1 = 3 and is shown as 3/8; the labels for
				// the next full moon switch to past tense once epochMillis passes
				// TrackData.nextFullMoon.
				detailText +=
					"\n" +
					"> " + bodyNames[objectId] +
					" " +
					"\n" +
					"  Phase: " +
					(positionInfo.moonPhase < 0.04 ? "New Moon" :
					 positionInfo.moonPhase < 0.23 ? "Waxing Crescent" :
					 positionInfo.moonPhase < 0.27 ? "First Quarter" :
					 positionInfo.moonPhase < 0.47 ? "Waxing Gibbous" :
					 positionInfo.moonPhase < 0.53 ? "Full Moon" :
					 positionInfo.moonPhase < 0.73 ? "Waning Gibbous" :
					 positionInfo.moonPhase < 0.77 ? "Last Quarter" :
					 positionInfo.moonPhase < 0.97 ? "Waning Crescent" : "Dark Moon") +
					" (" + ((int) (8 * positionInfo.moonPhase) + 1) + "/8)" +
					"\n" +
					"  Azimuth: " + TrackFormat.formatBearing(
						positionInfo.azimuth,true) +
					"\n" +
					"  Altitude: " + TrackFormat.formatAdaptive(positionInfo.altitude) +
						(positionInfo.altitude > 0 ? "\u00b0 (Up)" : "\u00b0 (Set)") +
					"\n" +
					"  Right Ascension: " + TrackFormat.formatHoursMinutes(1000L *
						(long) (positionInfo.rightAscension * 86400 / 360)) +					
					"\n" +
					"  Declination: " + TrackFormat.formatCoordinate(
						positionInfo.declination, null) +
					"\n" +
					"  Constellation: " + getConstellation(
						positionInfo.rightAscension) +
					"\n" +
					"  Distance from Earth: " + 
						TrackFormat.formatTrimmed(positionInfo.distanceFromEarth, 2) + " ER" +					
					"\n" +
					"  Illumination: " + 
						TrackFormat.formatAdaptive(100 * positionInfo.illumination) + "%" +
					"\n" +
					"  Elongation: " + TrackFormat.formatAdaptive(
						positionInfo.elongation) + "\u00b0" +
					"\n" +
					"  Orbital Position: " + TrackFormat.formatFixed(
						positionInfo.orbitalPosition, 0) + "\u00b0" +
					"\n" + 
					"  Apparent Diameter: " + TrackFormat.formatCoordinateStyled(
						positionInfo.apparentDiameter, null, false, (byte) 3) + "" +
					"\n" +
					"  Apparent Magnitude: " + 
						TrackFormat.formatTrimmed(positionInfo.apparentMagnitude, 2) +
					"\n" +
					"  Moonrise: " + TrackFormat.formatBearing(positionInfo.riseAzimuth,
						true) + " at " + TrackFormat.formatDate(
							1000L * positionInfo.riseTime, 
							12, true) +
					"\n" +
					"  Moonset: " + TrackFormat.formatBearing(positionInfo.setAzimuth,
						true) + " at " + TrackFormat.formatDate(
							1000L * positionInfo.setTime, 
							12, true) +
					"\n" +
					"  Lunar Age: " + 
						TrackFormat.formatDaysHoursMinutes((((long)Alerts.tickCount - 
							TrackData.lastNewMoon) * 1000)) + 
						" of " + TrackFormat.formatDaysHoursMinutes((((long)TrackData.nextNewMoon -
							TrackData.lastNewMoon) * 1000)) +
					"\n" +
					"  Last New Moon: " + TrackFormat.formatDate(
						1000L * TrackData.lastNewMoon,
						14, true) +
					(epochMillis / 1000 < TrackData.nextFullMoon ? 
						"\n  Next Full Moon: " :
						"\n  Last Full Moon: ") + 
						TrackFormat.formatDate(
							1000L * TrackData.nextFullMoon,
							14, true) +
					"\n" + 
					"  Next New Moon: " + TrackFormat.formatDate(
						1000L * TrackData.nextNewMoon,
						14, true);
			} else {

				detailText += 
					"\n" +
					"> " + bodyNames[objectId] +
					" " +
					"\n" +
					"  Azimuth: " + TrackFormat.formatBearing(
						positionInfo.azimuth,true) +
					"\n" +
				    "  Altitude: " + TrackFormat.formatAdaptive(positionInfo.altitude) +
					    (positionInfo.altitude > 0 ? "\u00b0 (Up)" : "\u00b0 (Set)") +
					"\n" +
					"  Right Ascension: " + TrackFormat.formatHoursMinutes(1000L *
						(long) (positionInfo.rightAscension * 86400 / 360)) +					
					"\n" + 
				    "  Declination: " + TrackFormat.formatCoordinate(
						positionInfo.declination, null) +
					"\n" +
				    "  Constellation: " + getConstellation(
						positionInfo.rightAscension) +
					"\n" +
					"  Distance from Earth: " +
						TrackFormat.formatTrimmed(positionInfo.distanceFromEarth, 2) +
						(objectId == 1 ? " ER" : " AU") +
					"\n" +
					"  Distance from Sun: " + 
						TrackFormat.formatTrimmed(positionInfo.distanceFromSun, 2) + " AU" +
					"\n" + 
					"  Illumination: " + 
						TrackFormat.formatAdaptive(100 * positionInfo.illumination) + "%" +
					"\n" +
					"  Elongation: " + TrackFormat.formatAdaptive(
						positionInfo.elongation) + "\u00b0" +
					"\n" +
					"  Orbital Position: " + TrackFormat.formatFixed(
						positionInfo.orbitalPosition, 0) + "\u00b0" +
					"\n" + 
					"  Apparent Diameter: " + TrackFormat.formatCoordinateStyled(
						positionInfo.apparentDiameter, null, false, (byte) 3) + "" +
					"\n" +
					"  Apparent Magnitude: " + 
						TrackFormat.formatTrimmed(positionInfo.apparentMagnitude, 2) +
					"\n" + 
					"  Rise: " + TrackFormat.formatBearing(positionInfo.riseAzimuth,
						true) + " at " + TrackFormat.formatDate(
							1000L * positionInfo.riseTime, 
							12, true) +
					"\n" +
					"  Transit: " +
					    TrackFormat.formatAdaptive(positionInfo.transitAltitude) + 
					    	"\u00b0 (Alt) at " + TrackFormat.formatDate(
					    500L * ((long) positionInfo.riseTime + positionInfo.setTime),
					    12, true) +
					"\n" + 
					"  Set: " + TrackFormat.formatBearing(
						positionInfo.setAzimuth, true) +
						" at " + TrackFormat.formatDate(
							1000L * positionInfo.setTime,
						12, true);
			}

			// Every section ends with a newline so the next body starts on its own line.
			detailText += "\n";
		}

		// Built by repeated string concatenation; ten sections is small enough for that to stay
		// cheap.
		return detailText;
	}
	
    /**
     * Convenience overload for callers that need no sky samples.
     */
    private static BodyPosition computeBodyPosition(byte objectId,
            double latitude, double longitude, long epochMillis) {
        return computeBodyPosition(objectId, latitude, longitude, epochMillis, null);
    }

	// Computes sky position, rise/set, phase and magnitude of a body; fills data
	// with azimuth/altitude samples over a full turn of the hour angle when given.
	private static BodyPosition computeBodyPosition(byte objectId, double latitude, double longitude,
		long epochMillis, byte[][] data)
	{
		// Fields of the BodyPosition object that are not set below keep the values it was created
		// with.
		BodyPosition position = new BodyPosition();

		double azimuthAngle = 0.0;
		double altitudeAngle = 0.0;
		double siderealAngle = 0.0;
		double rightAscension = 0.0;
		double declination = 0.0;

        // -1 stays in both when the body does not cross its horizon limit on this day.
        int riseHrMin = -1;
        int setHrMin = -1;

        // Any exception is logged with the tag MNLC and the partially filled position is still
        // returned.
        try {

            // Fields are read in UTC, so the day count and hours do not depend on the device time
            // zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(new Date(epochMillis));

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            int ms = calendar.get(Calendar.MILLISECOND);

            // Integer day count from the UTC date, with Calendar's zero-based month shifted:
            // 2000-01-01 gives 734000 - 3500 + 30 + 1 - 730530 = 1.
            int daysSinceEpoch = 367 * year - 7 * (year + ((month + 10) / 12)) / 4 +
                    275 * (month + 1) / 9 + day - 730530;

            double hoursSinceEpoch = hour + min / 60.0 + sec / 3600.0 + ms / 3600000.0;
            // Adds the fraction of the day, so noon UTC on 2000-01-01 gives 1 + 12/24 = 1.5; every
            // element below is linear in this value.
            double efctJD = daysSinceEpoch + hoursSinceEpoch / 24;

            double mE = 282.9404 + efctJD * 4.70935E-05;     // sun's argument of perihelion
            double sunEc = 0.016709 - efctJD * 1.151E-09;    // sun's eccentricity
            double sunMa = 356.0470 + efctJD * 0.9856002585; // sun's mean anomaly

            double an = 0.0;   // longitude of the ascending node
            double iN = 0.0;   // inclination
            double w = 0.0;    // argument of perihelion
            double axis = 0.0; // semi-major axis
            double ec = 0.0;   // eccentricity
            double ma = 0.0;   // mean anomaly
            double of = 23.4393 - efctJD * 3.563E-07; // obliquity of ecliptic
            double apparentDiameter = 0.0; // arc seconds at unit distance

            // Each branch sets elements in degrees and AU, except the Moon's distance, which is in
            // the unit the report labels ER; the Sun keeps all orbital elements at 0, so its own r
            // below is 0.
            if (objectId == 0) { // sun
                apparentDiameter = 1919.2827;
            } else if (objectId == 1) { // moon
                an = 125.1228 - efctJD * 0.0529538083;
                iN = 5.1454;
                w = 318.0634 + efctJD * 0.1643573223;
                axis = 60.2666;
                ec = 0.0549;
                ma = 115.3654 + efctJD * 13.0649929509;
                apparentDiameter = 112422.0;
            } else if (objectId == 2) { // mercury
                an = 48.3313 + efctJD * 3.24587E-05;
                iN = 7.0047 + efctJD * 5.00E-08;
                w = 29.1241 + efctJD * 1.01444E-05;
                axis = 0.387098;
                ec = 0.205635 + efctJD * 5.59E-10;
                ma = 168.6562 + efctJD * 4.0923344368;
                apparentDiameter = 6.74;
            } else if (objectId == 3) { // venus
                an = 76.6799 + efctJD * 2.4659E-05;
                iN = 3.3946 + efctJD * 2.75E-08;
                w = 54.8910 + efctJD * 1.38374E-05;
                axis = 0.72333;
                ec = 0.006773 - efctJD * 1.302E-09;
                ma = 48.0052 + efctJD * 1.6021302244;
                apparentDiameter = 16.92;
            } else if (objectId == 4) { // earth
                an = 0.0;
                iN = 0.0;
                w = mE;
                axis = 1.0;
                ec = sunEc;
                ma = sunMa;
                apparentDiameter = 17.59;
            } else if (objectId == 5) { // mars
                an = 49.5574 + efctJD * 2.11081E-05;
                iN = 1.8497 - efctJD * 1.78E-08;
                w = 286.5016 + efctJD * 2.92961E-05;
                axis = 1.523688;
                ec = 0.093405 + efctJD * 2.516E-09;
                ma = 18.6021 + efctJD * 0.5240207766;
                apparentDiameter = 9.36;
            } else if (objectId == 6) { // jupiter
                an = 100.4542 + efctJD * 2.76854E-05;
                iN = 1.3030 - efctJD * 1.557E-07;
                w = 273.8777 + efctJD * 1.64505E-05;
                axis = 5.20256;
                ec = 0.048498 + efctJD * 4.469E-09;
                ma = 19.8950 + efctJD * 0.0830853001;
                apparentDiameter = 196.94;
            } else if (objectId == 7) { // saturn
                an = 113.6634 + efctJD * 2.3898E-05;
                iN = 2.4886 - efctJD * 1.081E-07;
                w = 339.3939 + efctJD * 2.97661E-05;
                axis = 9.55475;
                ec = 0.055546 - efctJD * 9.499E-09;
                ma = 316.9670 + efctJD * 0.0334442282;
                apparentDiameter = 165.6;
            } else if (objectId == 8) { // uranus
                an = 74.0005 + efctJD * 1.3978E-05;
                iN = 0.7733 + efctJD * 1.9E-08;
                w = 96.6612 + efctJD * 3.0565E-05;
                axis = 19.18171 - efctJD * 1.55E-08;
                ec = 0.047318 + efctJD * 7.45E-09;
                ma = 142.5905 + efctJD * 0.011725806;
                apparentDiameter = 65.8;
            } else if (objectId == 9) { // neptune
                an = 131.7806 + efctJD * 3.0173E-05;
                iN = 1.7700 - efctJD * 2.55E-07;
                w = 272.8461 - efctJD * 6.027E-06;
                axis = 30.05826 + efctJD * 3.313E-08;
                ec = 0.008606 + efctJD * 2.15E-09;
                ma = 260.2471 + efctJD * 0.005995147;
                apparentDiameter = 62.2;
            }

            // Elements are turned into radians and wrapped into one turn so the trigonometry below
            // gets bounded angles.
            an = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(an));
            iN = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(iN));
            ma = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(ma));
            w = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(w));
            mE = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(mE));
            sunMa = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(sunMa));
            of = GeoLocation.wrapInRange(0, Math.PI * 2, Math.toRadians(of));
            // Arc seconds to radians; the value is the size at unit distance and is divided by the
            // distance to Earth further down.
            apparentDiameter = Math.toRadians(apparentDiameter / 3600.0);

            // position of the sun seen from the earth
            double eA = sunMa + sunEc * Math.sin(sunMa) * (1.0 + sunEc * Math.cos(sunMa)); // eccentric anomaly
            // First-order solution of Kepler's equation, which is close enough at the Sun's small
            // eccentricity.
            double xv = Math.cos(eA) - sunEc;
            double yv = Math.sqrt(1.0 - sunEc * sunEc) * Math.sin(eA);
            double v = GeoLocation.atan2(yv, xv); // true anomaly
            double R = Math.sqrt(xv * xv + yv * yv); // sun distance
            // Adding the argument of perihelion to the true anomaly gives the Sun's ecliptic
            // longitude; sX and sY are its rectangular coordinates with R as the radius.
            double lon = v + mE;
            double sX = R * Math.cos(lon);
            double sY = R * Math.sin(lon);

            // position of the body on its own orbit
            eA = ma + ec * Math.sin(ma) * (1.0 + ec * Math.cos(ma));

            // Checked case by case, the Newton refinement runs for Mercury, Mars, Saturn and the
            // Moon, whose eccentricities exceed 0.05, and not for the others.
            if (ec > 0.05) { // refine the eccentric anomaly iteratively for higher eccentricity
                double nTh = eA, previous;
                do {
                    previous = nTh;
                    // Newton step on E - e sin E = M, repeated until the change is at most 1.7e-05
                    // radians.
                    nTh -= (previous - ec * Math.sin(previous) - ma) / (1.0 - ec * Math.cos(previous));
                } while (Math.abs(nTh - previous) > 1.7e-05);
                eA = nTh;
            }

            // Position in the orbital plane, scaled by the semi-major axis so r comes out in the
            // same unit as axis.
            xv = axis * (Math.cos(eA) - ec);
            yv = axis * (Math.sqrt(1.0 - ec * ec) * Math.sin(eA));
            double anomaly = GeoLocation.atan2(yv, xv); // true anomaly
            double r = Math.sqrt(xv * xv + yv * yv);

            // Rotates the orbital-plane position through node, argument and inclination into
            // ecliptic coordinates centred on the Sun, or on Earth for the Moon.
            double xh = r * (Math.cos(an) * Math.cos(anomaly + w) -
                Math.sin(an) * Math.sin(anomaly + w) * Math.cos(iN));
            double yh = r * (Math.sin(an) * Math.cos(anomaly + w) +
                Math.cos(an) * Math.sin(anomaly + w) * Math.cos(iN));
            double zh = r * (Math.sin(anomaly + w) * Math.sin(iN));

            // Ecliptic longitude and latitude of the body; they change for the Moon and outer
            // planets below and become Earth's orbital position.
            double l = GeoLocation.atan2(yh, xh); // ecliptic longitude
            double b = GeoLocation.atan2(zh, Math.sqrt(xh * xh + yh * yh)); // ecliptic latitude

            // Adds the Moon's largest periodic terms to longitude, latitude and distance, all in
            // radians or the Moon's distance unit, using the mean longitude and two differences of
            // it.
            if (objectId == 1) { // lunar perturbations
                double moonMeanLongitude, elongation1, elongation2;
                // Mean longitude is the sum of mean anomaly, argument and node; elongation1
                // measures it against the Sun's mean longitude and elongation2 against the node.
                moonMeanLongitude = ma + w + an;
                elongation1 = moonMeanLongitude - (sunMa + mE);
                elongation2 = moonMeanLongitude - an;

                double corLat, corLon, corRad;
                corLon = -0.017453292519943295 * Math.sin(ma - 2.0 * elongation1)
                    + 0.014630955493128305 * Math.sin(elongation1 * 2.0)
                    - 0.003246312408709453 * Math.sin(sunMa)
                    - 0.0010297442586766545 * Math.sin(ma * 2.0 - elongation1 * 2.0)
                    - 0.0009948376736367678 * Math.sin(ma - 2.0 * elongation1 + sunMa)
                    + 0.0009250245035569947 * Math.sin(ma + 2.0 * elongation1)
                    + 0.0008028514559173916 * Math.sin(elongation1 * 2.0 - sunMa)
                    + 0.0007155849933176751 * Math.sin(ma - sunMa)
                    - 0.0006108652381980154 * Math.sin(elongation1)
                    - 0.0005410520681182421 * Math.sin(ma + sunMa)
                    - 0.00026179938779914946 * Math.sin(elongation2 * 2.0 - elongation1 * 2.0)
                    + 0.00019198621771937625 * Math.sin(ma - 4.0 * elongation1);

                corLat = -0.0030194196059501904 * Math.sin(elongation2 - 2.0 * elongation1)
                    - 0.0009599310885968813 * Math.sin(ma - elongation2 - elongation1 * 2.0)
                    - 0.0008028514559173916 * Math.sin(ma + elongation2 - elongation1 * 2.0)
                    + 0.0005759586531581287 * Math.sin(elongation2 + 2.0 * elongation1)
                    + 0.000296705972839036 * Math.sin(ma * 2.0 + elongation2);

                // Distance corrections are in the same unit as axis for the Moon, so they add
                // directly to r.
                corRad = -0.58 * Math.cos(ma - 2.0 * elongation1) -
                    0.46 * Math.cos(elongation1 * 2.0);

                // Applied after the rectangular coordinates above, which therefore stay
                // uncorrected; only l, b and r carry the corrections forward.
                l += corLon;
                b += corLat;
                r += corRad;
            }

            // The three giant planets disturb one another, so each gets longitude terms from the
            // mean anomalies of the others.
            if (objectId == 6 || objectId == 7 || objectId == 8) {
                // These repeat the mean anomaly series from the Jupiter, Saturn and Uranus
                // branches above, because ma holds only the current body's value.
                double ma2 = Math.toRadians(19.8950 + efctJD * 0.0830853001);  // jupiter
                double ma3 = Math.toRadians(316.9670 + efctJD * 0.0334442282); // saturn
                double ma4 = Math.toRadians(142.5905 + efctJD * 0.011725806);  // uranus

                if (objectId == 6) { // jupiter
                    l += -0.005794493116621174 * Math.sin(ma2 * 2.0 - ma3 * 5.0 - 1.17984257434)
                        - 0.0009773843811168245 * Math.sin(ma2 * 2.0 - ma3 * 2.0 + 0.36651914292)
                        + 0.0007330382858376184 * Math.sin(ma2 * 3.0 - ma3 * 5.0 + 0.36651914292)
                        - 0.0006283185307179586 * Math.sin(ma2 - 2.0 * ma3)
                        + 0.0003839724354387525 * Math.cos(ma2 - ma3)
                        + 0.0004014257279586958 * Math.sin(ma2 * 2.0 - ma3 * 3.0 + 0.90757121104)
                        - 0.00027925268031909274 * Math.sin(ma2 - 5.0 * ma3 - 1.20427718388);
                } else if (objectId == 7) { // saturn
                    l += 0.014172073526193957 * Math.sin(ma2 * 2.0 - ma3 * 5.0 - 1.17984257434)
                        - 0.003996803987067015 * Math.cos(ma2 * 2.0 - ma3 * 4.0 - 0.03490658504)
                        + 0.0020769418098732523 * Math.sin(ma2 - 2.0 * ma3 - 0.05235987756)
                        + 0.0008028514559173916 * Math.sin(ma2 * 2.0 - ma3 * 6.0 - 1.20427718388)
                        + 0.0002443460952792061 * Math.sin(ma2 - 3.0 * ma3 + 0.55850536064);
                    b += -0.00034906585039886593 * Math.cos(ma2 * 2.0 - ma3 * 4.0 - 0.03490658504)
                        + 0.0003141592653589793 * Math.sin(ma2 * 2.0 - ma3 * 6.0 - 0.85521133348);
                } else { // uranus
                    l += 0.0006981317007977319 * Math.sin(ma3 - 2.0 * ma4 + 0.10471975512)
                        + 0.0006108652381980154 * Math.sin(ma3 - 3.0 * ma4 + 0.57595865316)
                        - 0.00026179938779914946 * Math.sin(ma2 - ma4 + 0.3490658504);
                }
            }

            // geocentric ecliptic coordinates
            double xg, yg, zg;

            // The Moon's elements are already centred on Earth, so its corrected polar coordinates
            // are used directly.
            if (objectId == 1) { // moon
                xg = r * Math.cos(l) * Math.cos(b);
                yg = r * Math.sin(l) * Math.cos(b);
                zg = r * Math.sin(b);
            } else if (objectId == 0) { // sun
                xg = sX;
                yg = sY;
                zg = 0.0;
            } else if (objectId == 4) { // earth
                // Earth seen from the Sun lies opposite the Sun seen from Earth, so the longitude
                // turns by pi and the vector is negated.
                l += Math.PI;
                xg = -sX;
                yg = -sY;
                zg = 0.0;
            } else {
                // Adding the Sun's vector as seen from Earth to the body's heliocentric vector
                // gives the body as seen from Earth.
                xg = r * Math.cos(l) * Math.cos(b) + sX;
                yg = r * Math.sin(l) * Math.cos(b) + sY;
                zg = r * Math.sin(b);
            }

            // Rotates about the x axis by the obliquity to turn ecliptic coordinates into
            // equatorial ones.
            double xeq = xg;
            double yeq = yg * Math.cos(of) - zg * Math.sin(of);
            double zeq = yg * Math.sin(of) + zg * Math.cos(of);

            // Units follow the body: AU for the Sun and planets, the Moon's own unit for the Moon.
            double d = Math.sqrt(xeq * xeq + yeq * yeq + zeq * zeq); // distance from earth
            // Angular size shrinks with distance, so a body at 2 units shows half its
            // unit-distance size.
            double equatorialR = apparentDiameter / d;

            // Earth has no place in its own sky, so its position keeps 0 for azimuth, altitude,
            // right ascension, declination and rise or set.
            if (objectId != 4) {
                double x, y, z, xt, zt;

                // Right ascension and declination in radians; the sign of zeq sets the
                // declination's hemisphere.
                rightAscension = GeoLocation.atan2(yeq, xeq);
                declination = GeoLocation.atan2(zeq, Math.sqrt(xeq * xeq + yeq * yeq));

                // Sidereal angle at 0h UTC from the Sun's mean longitude plus pi; time of day and
                // east longitude are then added.
                double gmst0 = sunMa + mE + Math.PI;
                // hoursSinceEpoch / 12 * pi is 15 degrees per hour, so 6h UTC adds pi/2.
                siderealAngle = GeoLocation.wrapInRange(0, Math.PI * 2,
                    gmst0 + hoursSinceEpoch / 12.0 * Math.PI + Math.toRadians(longitude));
                // Hour angle is the sidereal angle minus right ascension; 0 means the body is on
                // the meridian.
                double hourAngle = siderealAngle - rightAscension;

                // Unit vector of the body in hour-angle and declination coordinates.
                x = Math.cos(hourAngle) * Math.cos(declination);
                y = Math.sin(hourAngle) * Math.cos(declination);
                z = Math.sin(declination);

                // Rotation by the latitude into the horizon frame; zt is the component toward the
                // zenith.
                xt = x * Math.sin(Math.toRadians(latitude)) -
                    z * Math.cos(Math.toRadians(latitude));

                zt = x * Math.cos(Math.toRadians(latitude)) +
                    z * Math.sin(Math.toRadians(latitude));

                // Adds pi to the atan2 result; 903 then wraps it into 0 to 360 degrees.
                azimuthAngle = GeoLocation.atan2(y, xt) + Math.PI;
                altitudeAngle = GeoLocation.atan2(zt, Math.sqrt(xt * xt + y * y));

                double deltaLongitude;  // transit time as a fraction of the day
                double limbZenithAngle; // cosine of the rise/set hour angle

                // deltaLongitude is the transit time as a day fraction; limbZenithAngle is the
                // cosine of the hour angle at which the body reaches its horizon limit.
                if (objectId == 1) { // moon
                    // For the moon, transit and the rise/set limit are handled separately below.
                    // Parallax: seen from the surface the moon stands lower by up to 1/d rad.
                    altitudeAngle -= GeoLocation.asin(Math.cos(altitudeAngle) / d);
                    // Divides by a constant instead of 2*pi, as the Moon's right ascension moves
                    // during the day.
                    deltaLongitude = GeoLocation.wrapInRange(0, 1,
                        (rightAscension - gmst0 - Math.toRadians(longitude)) / 6.300388668550643);
                    // Uses -1/d as the sine of the limit altitude, so the Moon's parallax, which
                    // grows as it comes closer, lowers the limit.
                    limbZenithAngle = (-1.0 / d - Math.sin(Math.toRadians(latitude)) * Math.sin(declination)) /
                        (Math.cos(Math.toRadians(latitude)) * Math.cos(declination));
                } else {
                    // A transit fraction of 0.5 puts the body on the meridian at 12:00 UTC on this
                    // date.
                    deltaLongitude = GeoLocation.wrapInRange(0, 1,
                        (rightAscension - gmst0 - Math.toRadians(longitude)) / (Math.PI * 2));
                    // The Sun rises and sets at -0.8 degrees, the planets at 0.
                    limbZenithAngle = (Math.sin(Math.toRadians((objectId == 0 ? -0.8f : 0.0f))) -
                        Math.sin(Math.toRadians(latitude)) * Math.sin(declination)) /
                        (Math.cos(Math.toRadians(latitude)) * Math.cos(declination));
                }

                // Outside -1..1 the body stays above or below its limit all day, so rise and set
                // times and azimuths are not computed.
                if (limbZenithAngle > -1 && limbZenithAngle < 1) {
                    // Half the day arc as a day fraction: acos(0) / 2 / pi = 0.25, or six hours
                    // each side of transit.
                    double riseTime = GeoLocation.acos(limbZenithAngle) / 2 / Math.PI;

                    // Applies to Mercury through Neptune, including Earth but never reached for
                    // it; the Sun and the Moon keep the unscaled arc.
                    if (objectId >= 2) {
                        riseTime *= 0.997269476174235;
                    }

                    // Seconds of the UTC day; transit 0.5 and arc 0.25 give rise 21600 and set
                    // 64800, and values can fall below 0 or above 86400.
                    riseHrMin = (int) (86400 * (deltaLongitude - riseTime));
                    setHrMin = (int) (86400 * (deltaLongitude + riseTime));

                    /* rise azimuth */

                    double riseAngle = -riseTime * 2 * Math.PI;

                    // Same horizon rotation as above, at the rising hour angle of -2*pi*riseTime.
                    x = Math.cos(riseAngle) * Math.cos(declination);
                    y = Math.sin(riseAngle) * Math.cos(declination);
                    z = Math.sin(declination);

                    xt = x * Math.sin(Math.toRadians(latitude)) -
                        z * Math.cos(Math.toRadians(latitude));

                    zt = x * Math.cos(Math.toRadians(latitude)) +
                        z * Math.sin(Math.toRadians(latitude));

                    // The rise azimuth is in degrees but not wrapped, unlike the current azimuth.
                    position.riseAzimuth = (float) Math.toDegrees(
                        GeoLocation.atan2(y, xt) + Math.PI);

                    /* set azimuth */

                    riseAngle = riseTime * 2 * Math.PI;

                    // Uses the positive hour angle, so the setting azimuth mirrors the rising one
                    // about the meridian.
                    x = Math.cos(riseAngle) * Math.cos(declination);
                    y = Math.sin(riseAngle) * Math.cos(declination);
                    z = Math.sin(declination);

                    xt = x * Math.sin(Math.toRadians(latitude)) -
                        z * Math.cos(Math.toRadians(latitude));

                    zt = x * Math.cos(Math.toRadians(latitude)) +
                        z * Math.sin(Math.toRadians(latitude));

                    // Stored unwrapped, like the rise azimuth.
                    position.setAzimuth = (float) Math.toDegrees(
                        GeoLocation.atan2(y, xt) + Math.PI);

                    /* altitude at transit */

                    x = Math.cos(0.0) * Math.cos(declination);
                    // Hour angle 0 gives the body's highest altitude, so the transit altitude
                    // depends only on declination and latitude.
                    y = Math.sin(0.0) * Math.cos(declination);
                    z = Math.sin(declination);

                    xt = x * Math.sin(Math.toRadians(latitude)) -
                        z * Math.cos(Math.toRadians(latitude));

                    // Same altitude formula as above with hour angle 0, giving degrees wrapped
                    // into -180..180.
                    position.transitAltitude = (float)
                        GeoLocation.wrapInRange(-180, 180,
                                           Math.toDegrees(GeoLocation.atan2(
                        x * Math.cos(Math.toRadians(latitude)) +
                            z * Math.sin(Math.toRadians(latitude)),
                            Math.sqrt(xt * xt + y * y))));
                }

                // When a buffer is given, fills one row per step of 2*pi/length hour angle
                // starting at the current hour angle; with 48 rows each step is 7.5 degrees.
                if (data != null) {
                    for (int i = 0; i < data.length; i++) {
                        // Declination stays fixed across the samples, so they trace the body's
                        // diurnal circle.
                        double sampleAngle = hourAngle + 2 * Math.PI * i / data.length;

                        x = Math.cos(sampleAngle) * Math.cos(declination);
                        y = Math.sin(sampleAngle) * Math.cos(declination);
                        z = Math.sin(declination);

                        xt = x * Math.sin(Math.toRadians(latitude)) -
                            z * Math.cos(Math.toRadians(latitude));

                        zt = x * Math.cos(Math.toRadians(latitude)) +
                            z * Math.sin(Math.toRadians(latitude));

                        /* Azimuth */

                        data[i][0] = GeoLocation.toByteAngle(Math.toDegrees(
                            GeoLocation.atan2(y, xt) + Math.PI));

                        /* Altitude */

                        data[i][1] = (byte) GeoLocation.wrapInRange(-180, 180,
                            Math.toDegrees(GeoLocation.atan2(zt, Math.sqrt(xt * xt + y * y))));
                    }
                }
            }

            // elongation is the angle between body and Sun seen from Earth; phaseAngle is the
            // angle between Sun and Earth seen from the body.
            double elongation;
            double phaseAngle;
            double phaseFraction;

            // The Moon uses longitudes, while the planets use the triangle of distances R, d and
            // r.
            if (objectId == 1) {
    			// Spherical angle from the longitude difference to the Sun and the Moon's
    			// latitude.
    			elongation = GeoLocation.acos(Math.cos(lon - l) * Math.cos(b));
    			phaseAngle = Math.PI - elongation;
    			// Longitude difference as a fraction of a turn: 0 when Moon and Sun share a
    			// longitude, 0.5 when opposite; buildDetailText maps it to phase names.
    			phaseFraction = GeoLocation.wrapInRange(0, 1, (l - lon) / 2 / Math.PI);
            } else {
                // Law of cosines on the Sun, Earth and body triangle: R from Earth to Sun, d from
                // Earth to body, r from Sun to body.
                elongation = GeoLocation.acos((R * R + d * d - r * r) / (R * 2 * d));
                phaseAngle = GeoLocation.acos((r * r + d * d - R * R) / (r * 2 * d));
                // For planets this is the phase angle over a full turn, so it stays between 0 and
                // 0.5.
                phaseFraction = GeoLocation.wrapInRange(0, 1, phaseAngle / 2 / Math.PI);
            }

			// Equals (1 + cos phaseAngle) / 2: phase angle 0 gives 1, 90 degrees gives 0.5 and 180
			// degrees gives 0.
			double illumination = (1.0 - Math.cos(Math.PI - phaseAngle)) / 2.0;

			double magnitude = 0.0;

			// The magnitude formulas take the phase angle in degrees.
			double phaseDegrees = Math.toDegrees(phaseAngle);

			// Each body adds distance terms and phase terms to its own base value; Earth keeps
			// magnitude 0.
			if (objectId == 0) { // sun
				// The Sun's magnitude depends only on its distance d.
				magnitude = 4.83 + 5 * GeoLocation.log10(d * 4.84824978183E-07);
			} else if (objectId == 2) {  // mercury
				magnitude = -0.36 + 5 * GeoLocation.log10(r * d) + phaseDegrees * 0.027 +
					2.2E-13 * GeoLocation.power(phaseDegrees, 6);
			} else if (objectId == 3) {  // venus
				magnitude = -4.34 + 5 * GeoLocation.log10(r * d) + phaseDegrees * 0.013 +
					4.2E-07 * GeoLocation.power(phaseDegrees, 3);
			} else if (objectId == 5) {  // mars
				magnitude = -1.51 + 5 * GeoLocation.log10(r * d) + phaseDegrees * 0.016;
			} else if (objectId == 1) {  // moon
				magnitude = -21.62 + 5 * GeoLocation.log10(R * d) + phaseDegrees * 0.026
					+ 4e-09 * GeoLocation.power(phaseDegrees, 4);
			} else if (objectId == 6) {  // jupiter
				magnitude = -9.25 + 5 * GeoLocation.log10(r * d) + phaseDegrees * 0.014;
			} else if (objectId == 7) {  // saturn, with ring tilt correction
				// Saturn's brightness depends on the tilt of its rings toward Earth, computed from
				// its ecliptic position l and b.
				double ringTilt = GeoLocation.asin(Math.sin(b) * Math.cos(0.4897393881096089) -
						Math.cos(b) * Math.sin(0.4897393881096089) *
						Math.sin(l - (2.958507615 + efctJD * 6.6671577e-07)));

				// The ring term brightens Saturn as the tilt grows, since -2.6 times the sine of
				// the tilt lowers the magnitude.
				double ringCorrection = -2.6 * Math.sin(Math.abs(ringTilt)) +
						1.2 * GeoLocation.power(Math.sin(ringTilt), 2);

				magnitude = -9.0 + 5 * GeoLocation.log10(r * d) 
						+ phaseDegrees * 0.044 + ringCorrection;
			} else if (objectId == 8) {  // uranus
				magnitude = -7.15 + 5 * GeoLocation.log10(r * d) + phaseDegrees * 0.001;
			} else if (objectId == 9) {  // neptune
				magnitude = -6.9 + 5 * GeoLocation.log10(r * d) + phaseDegrees * 0.001;
			}

            // Angles are wrapped to 0..360 for azimuth and right ascension and -180..180 for
            // altitude so every caller sees one range.
            position.azimuth = (float) GeoLocation.wrapInRange(0, 360,
                Math.toDegrees(azimuthAngle));
            position.altitude = (float) GeoLocation.wrapInRange(-180, 180,
                Math.toDegrees(altitudeAngle));
            position.localSiderealAngle = Math.toDegrees(siderealAngle);
            position.rightAscension = GeoLocation.wrapInRange(0, 360,
                Math.toDegrees(rightAscension));
            position.declination = Math.toDegrees(declination);
            // For the Moon r is measured from Earth, so the Sun's distance R stands in for its
            // distance from the Sun.
            position.distanceFromSun = objectId == 1 ? R : r;
            position.distanceFromEarth = d;
            // For Earth l already includes the pi turn, so this is Earth's heliocentric longitude.
            position.orbitalPosition = GeoLocation.wrapInRange(0, 360, Math.toDegrees(l));
            // Angular size in degrees; the report formats it with
            // TrackFormat.formatCoordinateStyled.
            position.apparentDiameter = (float) Math.toDegrees(equatorialR);

            position.apparentMagnitude = (float) magnitude;
            position.illumination = (float) illumination;
            position.moonPhase = (float) phaseFraction;
            position.elongation = (float) Math.toDegrees(elongation);
            // Writes the seconds-of-day value into the UTC calendar that still holds the date of
            // epochMillis, so the rise lands on that date.
            calendar.set(Calendar.HOUR_OF_DAY, riseHrMin / 3600);
            calendar.set(Calendar.MINUTE, (riseHrMin % 3600) / 60);
            calendar.set(Calendar.SECOND, riseHrMin % 60);
            // Stored as whole Unix seconds in an int, as are the other time fields used by
            // callers.
            position.riseTime = (int) (calendar.getTime().getTime() / 1000);
            calendar.set(Calendar.HOUR_OF_DAY, setHrMin / 3600);
            calendar.set(Calendar.MINUTE, (setHrMin % 3600) / 60);
            calendar.set(Calendar.SECOND, setHrMin % 60);
            position.setTime = (int) (calendar.getTime().getTime() / 1000);

		} catch (Exception e) {
			// Logs the exception text with the tag MNLC; the return below still runs.
			AppState.logError(e.toString(), "MNLC");
		}

		// Callers always receive an object, even after an exception.
		return position;
	}

    /**
     * Repeats the whole calculation at the predicted rise and set moments until they settle, then
     * writes the final times and azimuths into positionInfo in place.
     */
    private static void refineRiseSet(byte objectId, BodyPosition positionInfo, double latitude,
       double longitude)
    {
        BodyPosition adjustedPosition;

        // Separate variables for rise and set, because each search starts again from positionInfo.
        int prevRiseTime = 0;
        int nowRiseTime = 0;
        float nowRiseAzimuth = 0;

        int prevSetTime = 0;
        int nowSetTime = 0;
        float nowSetAzimuth = 0;

        int iterations = 0;

        // The first pass uses the rise time already in positionInfo.
        adjustedPosition = positionInfo;

        // Stops when a new estimate is within 90 seconds of the last one or after 5 passes.
        do {
            prevRiseTime = adjustedPosition.riseTime;

            // Recomputes the body at the last predicted rise time, in milliseconds, for a new
            // estimate.
            adjustedPosition = computeBodyPosition(objectId, latitude, longitude,
                1000L * adjustedPosition.riseTime);

            nowRiseTime = adjustedPosition.riseTime;
            nowRiseAzimuth = adjustedPosition.riseAzimuth;

            // Counts passes so a series that never settles still ends.
            iterations++;
        } while (Math.abs(nowRiseTime - prevRiseTime) > 90 &&
           iterations < 5);

        // Resets the counter and the start point, so the set search does not begin from the rise
        // result.
        iterations = 0;
        adjustedPosition = positionInfo;

        // Same search for the set time, allowing up to 7 passes.
        do {
            prevSetTime = adjustedPosition.setTime;

            adjustedPosition = computeBodyPosition(objectId, latitude, longitude,
                1000L * adjustedPosition.setTime);

            nowSetTime = adjustedPosition.setTime;
            nowSetAzimuth = adjustedPosition.setAzimuth;

            iterations++;
        } while (Math.abs(nowSetTime - prevSetTime) > 90 &&
           iterations < 7);

        // Only the times and azimuths are copied back; every other field keeps its value from the
        // first calculation.
        positionInfo.riseTime = nowRiseTime;
        positionInfo.setTime = nowSetTime;
        positionInfo.riseAzimuth = nowRiseAzimuth;
        positionInfo.setAzimuth = nowSetAzimuth;
    }

    /**
     * Maps a right ascension in degrees to one of twelve zodiac names, adding an arrow when it is
     * within 2 degrees of a boundary.
     */
    private static String getConstellation(double ra) {
        String[] constellations = new String[] {
            "Aries", "Taurus", "Gemini", "Cancer", "Leo",
            "Virgo", "Libra", "Scorpius", "Sagittarius",
            "Capricornus", "Aquarius", "Pisces"
        };

        // Thirteen boundaries in ascending order; the last is the first plus 360, so the Pisces
        // interval spans the 0 point.
        float[] boundaryRA = new float[] {
            26.25f, 52.5f, 90.0f, 120.0f, 140.0f, 174.5f, 215.0f, 241.25f,
            265.0f, 302.5f, 330.0f, 352.5f, 26.25f + 360
        };

        // Shifts ra into 26.25..386.25 so that one ascending pass can test each interval; ra 10
        // becomes 370 and falls in Pisces.
        double rightAscension = GeoLocation.wrapInRange(boundaryRA[0], boundaryRA[12], ra);

        // Each interval includes its lower boundary and excludes its upper one, so a value matches
        // at most one.
        for (int i = 0; i < 12; i++) {
            if (rightAscension >= boundaryRA[i] && rightAscension < boundaryRA[i + 1]) {
                // ra 27 is 0.75 past the Aries boundary, so the result is "->Aries"; ra 370 is
                // 17.5 and 16.25 from its boundaries, so it is just "Pisces".
                if (rightAscension - boundaryRA[i] < 2) {
                    return "->" + constellations[i];
                } else if (boundaryRA[i + 1] - rightAscension < 2) {
                    return constellations[i] + "->";
                } else {
                    return constellations[i];
                }
            }
        }
        // Reached only when no interval matches the wrapped value.
        return "n/a";
    }

}
