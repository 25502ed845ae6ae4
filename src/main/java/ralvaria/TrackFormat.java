/*
 * Turns raw track, GPS and clock values into display text, and parses coordinate and timestamp
 * text back into numbers. Unit choices are read from AppState on every call, so the same value
 * formats differently once a setting changes. Most number formatters end in formatFixed or
 * formatTrimmed, which round by scaling to an integer and inserting a decimal point, with padLeft
 * supplying zero padding. Date output goes through formatDateTime, which points the shared
 * activeCalendar at a local or a GMT Calendar and sets its time before reading fields, so every
 * call overwrites the state the previous call left. formatField and fieldLabel map the same
 * numeric field codes to a value string and a caption, reading live state from GpsBluetoothReader,
 * TrackData, JourneyTracker and Alerts.
 */
package ralvaria;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

final public class TrackFormat {

    /**
     * Indexed directly by Calendar.MONTH, which is zero-based with January as 0, so no offset is
     * applied when building month text.
     */
    protected static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * Entry 0 is a blank filler because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for
     * Saturday, which lets the field value index this array with no adjustment.
     */
    private static final String[] dayNames = {"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Points at localCalendar or utcCalendar. formatDateTime and fractionOfDay assign it and then
     * call setTime before reading any field, so its value carries no meaning between calls.
     */
    private static Calendar activeCalendar;

    /**
     * Calendar in the default time zone. dayNumber and getTimeZoneOffset read its zone, and
     * getDstOffsetMinutes resets its time to now, so its time is not stable across calls.
     */
    private static Calendar localCalendar = Calendar.getInstance();

    /**
     * GMT calendar chosen by formatDateTime and fractionOfDay when the caller asks for non-local
     * output.
     */
    private static Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Kept apart from the two formatting calendars so that parseTimestamp sets its fields without
     * disturbing them. Every field it reads back, down to milliseconds, is set on each call.
     */
    private static Calendar parseCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * Sixteen points clockwise from north, 22.5 degrees apart; compassPoint computes the index
     * into this array.
     */
    private static final String[] compassPoints = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /**
     * Source of the free, used and total memory figures shown by formatField codes 30, 31 and 32.
     */
    private static Runtime runtime = Runtime.getRuntime();

    /**
     * Multiplier from metres per second to the chosen speed unit: 0 gives km/h, 1 gives mph and 2
     * gives knots. Every other setting, including the pace settings 4 and 5, gets 1.0. Example: 10
     * m/s times 2.2369 is about 22.37 mph.
     */
    protected static double speedUnitFactor() {
        if (AppState.speedUnit == 0)
            return 3.6;
        else if (AppState.speedUnit == 1)
            return 2.236936292054402;
        else if (AppState.speedUnit == 2)
            return 1.9438444924406046;
        else
            return 1.0; // m/s
    }

    /**
     * Unlike speedUnitFactor, settings 4 and 5 get pace labels here. Setting 3 and any unknown
     * value fall through to "m/s".
     */
    protected static String speedUnitLabel() {
        if (AppState.speedUnit == 0)
            return "km/h";
        else if (AppState.speedUnit == 1)
            return "mph";
        else if (AppState.speedUnit == 2)
            return "kts";
        else if (AppState.speedUnit == 4)
            return "min/km";
        else if (AppState.speedUnit == 5)
            return "min/M";
        else
            return "m/s";
    }

    /**
     * Setting 1 keeps metres per second, setting 0 gives metres per minute (times 60), and any
     * other setting gives feet per minute, 60 / 0.3048 = 196.85. formatField code 28 uses the same
     * three branches.
     */
    protected static double verticalSpeedFactor() {
        if (AppState.verticalSpeedUnit == 1)
            return 1.0;
        else if (AppState.verticalSpeedUnit == 0)
            return 60.0;
        else
            return 196.85039370078738; // feet/min
    }

    /**
     * Setting 0 keeps metres; any other setting converts to feet, 1 / 0.3048 = 3.2808.
     */
    protected static double altitudeFactor() {
        if (AppState.altitudeUnit == 0)
            return 1.0;
        else
            return 3.280839895013123; // feet
    }

    /**
     * Builds an eight-character code by splitting the globe into a 7x7 grid eight times over. Each
     * round picks one of 49 alphabet characters for the cell that holds the point, then repeats
     * inside that cell. Latitude outside -90..90 returns "INVALID". Example: latitude 0, longitude
     * 0 becomes 90 and 180. The first cells are 25.71 by 51.43 degrees, so both cell numbers are
     * int(3.5) = 3, gridRef is 3 + 3 * 7 = 24, and the first character is 'f'.
     */
    protected static String toLocatorCode(double latitude, double longitude, int precision) {

        // Range check
        if (latitude < -90 || latitude > 90)
            return "INVALID";

        // Latitude ranges from +90 to -90 i.e. north-to-south, longitude -180 to +180 but we work 0 to 360
        latitude = 90 - latitude;
        // Shifting by 180 moves longitude into 0..360. The two loops then wrap any input beyond
        // one turn back into that range before the grid arithmetic runs.
        longitude += 180;
        while (longitude < 0) longitude += 360;
        while (longitude > 360) longitude -= 360;

        // Size of each division in degrees
        double latSize = 180;
        double lonSize = 360;

        // Resulting string
        StringBuffer result = new StringBuffer(8);

        // Divide into 7x7 submatrix
        for (int n = 0; n < 8; n++) {
            // The cell size shrinks sevenfold on every round. After eight rounds a cell spans 180
            // / 7^8 degrees of latitude, about 0.003 arc-seconds.
            final int divisions = 7;
            latSize /= divisions;
            lonSize /= divisions;
            // Both offsets are non-negative at this point, so the int cast acts as a floor and
            // picks the cell that holds the point.
            int latNumber = (int)(latitude / latSize);
            int lonNumber = (int)(longitude / lonSize);
            // Row-major index: longitude picks the column and latitude the row. Cell numbers of
            // 0..6 give gridRef values 0..48, one for each alphabet character.
            int gridRef = lonNumber + latNumber * divisions;
            // The alphabet has exactly 49 characters, one per cell of the 7x7 grid.
            result.append("BCDFGHJKLMNPQRSTVWXYZbcdfghjkmnpqrstvwxyz23456789".substring(gridRef, gridRef + 1));
            // Subtracting the chosen cell's origin leaves the offset inside that cell, which the
            // next, finer round subdivides.
            latitude -= latSize * latNumber;
            longitude -= lonSize * lonNumber;
        }

        // Return the result
        return result.toString();
    }

    /**
     * Each half follows AppState.coordFormat through formatCoordinate. The two-letter direction
     * strings put a hemisphere letter after each value instead of a minus sign.
     */
    protected static String formatLatLon(double latitude, double longitude) {
        return formatCoordinate(latitude, "NS") + " " + formatCoordinate(longitude, "EW");
    }

    /**
     * Always writes three decimals with fixed °N and °E suffixes, so a southern or western value
     * shows as a negative number before that suffix. Altitude is added only when it is not exactly
     * 0. Example: 51.5, -0.12 and 35 m give "51.500°N,-0.120°E,35m".
     */
    protected static String formatPosition(GeoLocation location, int decimals) {

        // Include latitude and longitude
        String result = formatFixed(location.latitude, 3) + "\u00b0N,"
                    + formatFixed(location.longitude, 3) + "\u00b0E";

        // Include altitude
        if (location.altitude != 0.0f) {
            // Altitude is rounded to whole metres no matter which unit setting is active.
            result += "," + formatFixed(location.altitude, 0) + "m";
        }

        // Return the result
        return result;

    }

    /**
     * Accepts decimal degrees or space-separated degrees, minutes and seconds, with an optional
     * leading minus or a trailing hemisphere letter in either case. Null or blank text gives 0.0.
     * A token that does not parse counts as 0 instead of failing. Example: "51 30 36 n" gives 51 +
     * 30/60 + 36/3600 = 51.51, and "0 07 W" gives -0.11667.
     */
    protected static double parseCoordinate(String value) {

        // Sanity check
        if (value == null || value.length() == 0 || value.trim().equals(""))
            return 0.0;

        // Convert to upper case and trim
        value = value.trim().toUpperCase();

        // Check value and strip any explicit direction
        boolean reverse = false;
        // A leading minus and a trailing S or W both set the same flag rather than toggling it, so
        // "-10 S" still gives -10, not +10.
        if (value.startsWith("-")) {
            reverse = true;
            value = value.substring(1);
        }
        // The value was upper-cased above, which is why only capital letters need checking. A
        // trailing N or E is stripped but leaves the sign positive.
        if (value.endsWith("S") || value.endsWith("W")) {
            reverse = true;
            value = value.substring(0, value.length() - 1).trim();
        }
        else if (value.endsWith("N") || value.endsWith("E")) {
            value = value.substring(0, value.length() - 1).trim();
        }

        // Parse degrees, minutes and seconds
        double parsedValue = 0;
        // Splitting on spaces lets "deg min sec" and "deg min" forms be told apart by their token
        // count.
        Tokenizer tokenizer = new Tokenizer(value, " ");
        // Two tokens are read as degrees and minutes, three as degrees, minutes and seconds. Any
        // tokens after the third are ignored.
        if (tokenizer.countTokens() > 1) {
            // Math.abs on every part means the sign can only come from the reverse flag, so "-51
            // 30" gives -51.5 and not -50.5.
            parsedValue = Math.abs(parseDoubleOrZero(tokenizer.token(0).trim(), 0));
            parsedValue += Math.abs(parseDoubleOrZero(tokenizer.token(1).trim(), 0) / 60.0);
            if (tokenizer.countTokens() > 2) {
                parsedValue += Math.abs(parseDoubleOrZero(tokenizer.token(2).trim(), 0) / 3600.0);
            }
        }
        else {
            // A single token is read as plain decimal degrees.
            parsedValue = Math.abs(parseDoubleOrZero(value.trim(), 0));
        }
        // Negation comes last, after every part has been added as a magnitude.
        if (reverse)
            parsedValue = -parsedValue;

        // Return the result
        return parsedValue;

    }

    /**
     * Only checks that each character is allowed; it does not check the order, so text such as
     * "N-5" passes. An empty string returns true, and null throws when its length is read.
     */
    protected static boolean isCoordinateText(String value) {
        // Includes a newline so that text over more than one line, such as a latitude above a
        // longitude, passes the check.
        String validCharacters = "0123456789. +-NSEWnsew\n";
        for (int n = 0; n < value.length(); n++) {
            if (validCharacters.indexOf(value.charAt(n)) < 0)
                return false;
        }
        return true;
    }

    protected static double parseDoubleOrZero(String text, double defaultValue) {
        try {
            // The second argument is overwritten here or in the catch, so it never reaches the
            // result: text that fails to parse gives 0.
            defaultValue = Double.parseDouble(text);
        }
        catch (Exception e) {
            // Catching Exception covers both NumberFormatException and the NullPointerException
            // that Double.parseDouble throws for null, so null text also gives 0.
            defaultValue = 0;
        }
        return defaultValue;
    }

    /**
     * Works like parseDoubleOrZero but with Integer.parseInt, so text such as "1.5" fails and
     * gives 0. The int result is widened to double on return.
     */
    protected static double parseIntOrZero(String text, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(text);
        }
        catch (Exception e) {
            defaultValue = 0;
        }
        return defaultValue;
    }

    /**
     * Uses the current AppState.coordFormat and keeps the degree, minute and second symbols.
     */
    protected static String formatCoordinate(double value, String directions) {
        return formatCoordinateStyled(value, directions, false, AppState.coordFormat);
    }

    /**
     * The leadingSpace flag makes formatCoordinateStyled put spaces where it would put degree,
     * minute and second symbols.
     */
    protected static String formatCoordinateSpaced(double value, String directions, boolean leadingSpace) {
        return formatCoordinateStyled(value, directions, leadingSpace, AppState.coordFormat);
    }

    /**
     * Formats the magnitude in one of four styles chosen by coordFormat, then adds the direction.
     * A directions string of two or more characters adds a hemisphere letter: the first letter
     * when value is above zero, otherwise the second, so exactly 0 gets S or W. Three or more
     * characters also put a space before the letter. Null or a single character puts a minus sign
     * in front of negative values. The final trim removes the trailing space left in spaced mode.
     */
    protected static String formatCoordinateStyled(double value, String directions, boolean leadingSpace, byte coordFormat) {
        int degrees;
        int minutes;
        int seconds;
        String result;

        // Degrees, minutes and seconds
        if (coordFormat == 0) {
            // Rounds to the nearest whole arc-second before splitting, so a value just short of a
            // minute carries into the minute field instead of showing 60 seconds. Example:
            // 51.50833 degrees gives 185430 seconds, which is 51°30'30".
            seconds = (int) (Math.abs(value) * 3600 + 0.5);
            degrees = seconds / 3600;
            minutes = (seconds / 60) % 60;
            seconds = seconds % 60;
            // In spaced mode each unit symbol becomes a single space, so fields stay separable
            // once the symbols are gone.
            result = degrees + (leadingSpace ? " " : "\u00b0");
            // Minutes are written whenever seconds are non-zero, even when minutes are zero, so a
            // value shows as 10°00'15" and not 10°15".
            if (minutes > 0 || seconds > 0) {
                result += padLeft(String.valueOf(minutes), "0", 2) + (leadingSpace ? " " : "'");
            }
            // Zero seconds are left off, so an exact minute shows as 51°30'.
            if (seconds > 0) {
                result += padLeft(String.valueOf(seconds), "0", 2) + (leadingSpace ? " " : "\"");
            }
        }

        // Degrees, minutes and decimal seconds
        else if (coordFormat == 3) {
            // The long multiply keeps the scaled value exact. The int result still fits because
            // 360 degrees is 1296000000 milliseconds of arc, under the int maximum.
            int milliseconds = (int) (Math.abs(value) * 3600000L + 0.5);
            degrees = milliseconds / 3600000;
            minutes = (milliseconds / 60000) % 60;
            // The remainder below one minute becomes seconds with three decimals; formatFixed does
            // not pad the whole part, so five seconds shows as 5.250 and not 05.250.
            double dmilliseconds = (milliseconds % 60000) / 1000.0;
            result = degrees + (leadingSpace ? " " : "\u00b0");
            // The same zero rules as the whole-seconds style apply, using the fractional seconds
            // value.
            if (minutes > 0 || dmilliseconds > 0) {
                result += padLeft(String.valueOf(minutes), "0", 2) + (leadingSpace ? " " : "'");
            }
            if (dmilliseconds > 0) {
                result += formatFixed(dmilliseconds, 3) + (leadingSpace ? " " : "\"");
            }
        }

        // Degrees and decimal minutes
        else if (coordFormat == 1) {
            // The cast truncates toward zero on the magnitude, so the degree field is the whole
            // part and the remainder becomes minutes. Example: 51.5083 gives 51° and 0.5083 * 60 =
            // 30.498'.
            degrees = (int) Math.abs(value);
            // Minutes come from the fractional part of the magnitude only; the sign is handled
            // when the direction is added.
            double dminutes = 60 * (Math.abs(value) - ((int) Math.abs(value)));
            result = degrees + (leadingSpace ? " " : "\u00b0");
            // A whole number of degrees shows with no minutes field at all.
            if (dminutes > 0) {
                result += formatFixed(dminutes, 3) + (leadingSpace ? " " : "'");
            }
        }
        else {
            // Any coordFormat other than 0, 1 or 3 falls back to decimal degrees with five places.
            result = formatFixed(Math.abs(value), 5) + (leadingSpace ? " " : "\u00b0");
        }

        // Add the direction
        if (directions != null && directions.length() > 1) {
            // The extra space is added only for direction strings longer than two characters, so
            // "NS" gives "51°30'N" with no space.
            if (directions.length() > 2)
                result += " ";
            // Only values above zero pick the first letter; zero and negative values pick the
            // second, so the equator prints with S.
            if (value > 0) {
                result += directions.substring(0, 1);
            }
            else {
                result += directions.substring(1, 2);
            }
        }
        else {
            // Without hemisphere letters the sign is shown by a minus prefix, because every style
            // above formatted only the magnitude.
            if (value < 0)
                result = "-" + result;
        }

        // Return the result
        return result.trim();

    }

    /**
     * Wraps epoch milliseconds in a Date and formats it through formatDateTime in the local
     * calendar.
     */
    protected static String formatDate(long timeMillis, int format, boolean local) {
        return formatDateTime(new Date(timeMillis), format, true);
    }

    protected static String formatDateTime(Date date, int format, boolean local) {

        // Convert to time and date fields
        if (date == null)
            date = new Date();
        // The chosen calendar is stored in the shared static field, which every branch below
        // reads.
        if (local) {
            activeCalendar = localCalendar;
        }
        else {
            activeCalendar = utcCalendar;
        }
        // The time must be set before any field is read; otherwise the calendar would still hold
        // whatever moment the previous call gave it.
        activeCalendar.setTime(date);

        // Code 18 gives a Julian day number: whole seconds since the Unix epoch divided by 86400,
        // plus 2440587.5, the Julian day at the epoch, shown with five decimals. Code 5 gives a
        // two-digit year by subtracting 2000. Codes 16 and 6 pad milliseconds to three digits.
        if (format == 1) {
            // DD-MMM-YYYY
            return activeCalendar.get(Calendar.DATE) + "-"
                    + monthNames[activeCalendar.get(Calendar.MONTH)] + "-"
                    + activeCalendar.get(Calendar.YEAR);
        }
        else if (format == 13) {
            // DDD HH:MM
            return dayNames[activeCalendar.get(Calendar.DAY_OF_WEEK)] + "\u00a0"
                    + activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2);
        }
        else if (format == 2) {
            // HH:MM.SS
            return activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2) + "."
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2);
        }
        else if (format == 20) {
            // HH:MM.SS ZONE
            return activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2) + "."
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2) + " "
                    + activeCalendar.getTimeZone().getID();
        }
        else if (format == 11) {
            // HH:MM .SS
            return activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2) + " ."
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2);
        }
        else if (format == 12) {
            // HH:MM
            return activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2);
        }
        else if (format == 22) {
            // H:MM rounded to the nearest quarter hour
            int minutes = (activeCalendar.get(Calendar.HOUR_OF_DAY) * 60 + activeCalendar.get(Calendar.MINUTE) + 8) / 15 * 15;
            // Adding 8 minutes before dividing by 15 rounds to the nearest quarter hour. Wrapping
            // the hour with % 24 handles a round-up past midnight: 23:53 is 1433 minutes, plus 8
            // is 1441, which becomes 1440 and prints as 0:00.
            return ((minutes / 60) % 24) + ":"
                    + padLeft(String.valueOf(minutes % 60), "0", 2);
        }
        else if (format == 10) {
            // DD MMM YYYY
            return activeCalendar.get(Calendar.DATE) + " "
                    + monthNames[activeCalendar.get(Calendar.MONTH)] + " "
                    + activeCalendar.get(Calendar.YEAR);
        }
        else if (format == 21) {
            // DD
            return String.valueOf(activeCalendar.get(Calendar.DATE));
        }
        else if (format == 15) {
            // DD MMM
            return activeCalendar.get(Calendar.DATE) + " "
                    + monthNames[activeCalendar.get(Calendar.MONTH)];
        }
        else if (format == 18) {
            // Julian date
            return formatFixed((date.getTime()/1000L)/86400.0+2440587.5,5);
        }
        else if (format == 3) {
            // DD-MMM-YYYY HH:MM.SS
            return activeCalendar.get(Calendar.DATE) + "-"
                    + monthNames[activeCalendar.get(Calendar.MONTH)] + "-"
                    + activeCalendar.get(Calendar.YEAR) + "\u00a0"
                    + activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2) + "."
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2);
        }
        else if (format == 19) {
            // DDD DD MMM YYYY
            return dayNames[activeCalendar.get(Calendar.DAY_OF_WEEK)] + "\u00a0"
                    + activeCalendar.get(Calendar.DATE) + " "
                    + monthNames[activeCalendar.get(Calendar.MONTH)] + " "
                    + activeCalendar.get(Calendar.YEAR);
        }
        else if (format == 14) {
            // DD-MMM-YYYY HH:MM
            return activeCalendar.get(Calendar.DATE) + "-"
                    + monthNames[activeCalendar.get(Calendar.MONTH)] + "-"
                    + activeCalendar.get(Calendar.YEAR) + "\u00a0"
                    + activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2);
        }
        else if (format == 9) {
            // HH:MM.SS  DD-MMM
            return activeCalendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2) + "."
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2) + "  "
                    + activeCalendar.get(Calendar.DATE) + "-"
                    + monthNames[activeCalendar.get(Calendar.MONTH)];
        }
        else if (format == 4) {
            // YYYY-MM-DD HHMMSS
            return activeCalendar.get(Calendar.YEAR) + "-"
                    + padLeft(String.valueOf((activeCalendar.get(Calendar.MONTH) + 1)), "0", 2) + "-"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.DATE)), "0", 2) + " "
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.HOUR_OF_DAY)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2);
        }
        else if (format == 8) {
            // ISO 8601
            return activeCalendar.get(Calendar.YEAR) + "-"
                    + padLeft(String.valueOf((activeCalendar.get(Calendar.MONTH) + 1)), "0", 2) + "-"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.DATE)), "0", 2) + "T"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.HOUR_OF_DAY)), "0", 2) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2) + ":"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2) + "Z";
        }
        else if (format == 16) {
            // YYYYMMDDHHMMSSMMM
            return activeCalendar.get(Calendar.YEAR) + ""
                    + padLeft(String.valueOf((activeCalendar.get(Calendar.MONTH) + 1)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.DATE)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.HOUR_OF_DAY)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MILLISECOND)), "0", 3);
        }
        else if (format == 17) {
            // YYYYMMDDHHMMSS
            return activeCalendar.get(Calendar.YEAR) + ""
                    + padLeft(String.valueOf((activeCalendar.get(Calendar.MONTH) + 1)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.DATE)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.HOUR_OF_DAY)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2);
        }
        else if (format == 7) {
            // YYYY-MM-DD
            return activeCalendar.get(Calendar.YEAR) + "-"
                    + padLeft(String.valueOf(String.valueOf((activeCalendar.get(Calendar.MONTH) + 1))), "0", 2) + "-"
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.DATE)), "0", 2);
        }
        else if (format == 5) {
            // DDMMYY
            return padLeft(String.valueOf(activeCalendar.get(Calendar.DATE)), "0", 2)
                    + padLeft(String.valueOf((activeCalendar.get(Calendar.MONTH) + 1)), "0", 2)
                    + padLeft(String.valueOf((activeCalendar.get(Calendar.YEAR) - 2000)), "0", 2);
        }
        else if (format == 6) {
            // HHMMSS.MMM
            return padLeft(String.valueOf(activeCalendar.get(Calendar.HOUR_OF_DAY)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MINUTE)), "0", 2)
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.SECOND)), "0", 2) + "."
                    + padLeft(String.valueOf(activeCalendar.get(Calendar.MILLISECOND)), "0", 3);
        }
        else {
            // An unknown code gives an empty string, not null, so callers can concatenate the
            // result freely.
            return "";
        }
    }

    /**
     * Expects fourteen digits in the order year, month, day, hour, minute, second, followed by at
     * least one millisecond digit, which is the layout that formatDateTime code 16 writes. The
     * fields are read as GMT. A string of only fourteen characters makes substring(14) empty, and
     * Integer.parseInt then throws NumberFormatException. Any non-digit field also throws.
     */
    protected static long parseTimestamp(String date) {
        parseCalendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
        parseCalendar.set(Calendar.MONTH, Integer.parseInt(date.substring(4, 6)) - 1);
        parseCalendar.set(Calendar.DATE, Integer.parseInt(date.substring(6, 8)));
        parseCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(8, 10)));
        parseCalendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(10, 12)));
        parseCalendar.set(Calendar.SECOND, Integer.parseInt(date.substring(12, 14)));
        // Everything from position 14 on is read as milliseconds, so "123" gives 123 ms but a
        // single digit such as "5" gives 5 ms, not 500.
        parseCalendar.set(Calendar.MILLISECOND, Integer.parseInt(date.substring(14)));
        // Returns epoch milliseconds of the moment the fields describe in GMT.
        return parseCalendar.getTime().getTime();
    }

    /**
     * Adds the zone's raw offset, which excludes daylight saving, and then divides by the
     * milliseconds in a day. The result is a local day index that is equal for two times only when
     * they fall on the same local date. Example: with a +1 hour raw offset, 23:30 GMT lands on the
     * next day's index.
     */
    private static int dayNumber(long milliseconds) {
        return (int)((milliseconds + localCalendar.getTimeZone().getRawOffset()) / (24 * 3600 * 1000));
    }

    /**
     * The offset from GMT in milliseconds, without any daylight saving adjustment.
     */
    protected static int getTimeZoneOffset() {
        return localCalendar.getTimeZone().getRawOffset();
    }

    /**
     * Returns the zone's full offset at the current moment in minutes, raw offset plus any
     * daylight saving. Example: a +1 hour zone with daylight saving in effect gives 120.
     */
    protected static int getDstOffsetMinutes() {
        // Setting localCalendar to now supplies the date fields that TimeZone.getOffset needs. As
        // a side effect, the time left in the shared calendar changes.
        localCalendar.setTime(new Date(System.currentTimeMillis()));
        return localCalendar.getTimeZone().getOffset(GregorianCalendar.AD, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH),
                localCalendar.get(Calendar.DAY_OF_MONTH), localCalendar.get(Calendar.DAY_OF_WEEK),
                localCalendar.get(Calendar.HOUR_OF_DAY) * 3600000 + localCalendar.get(Calendar.MINUTE) * 60000 + localCalendar.get(Calendar.SECOND) * 1000 + localCalendar.get(Calendar.MILLISECOND))
                / 60000;
    }

    /**
     * Returns how far through the day the moment lies, from 0 up to just under 1, in local or GMT
     * time. Example: 18:00:00.000 gives 0.75. Null means now. It shares activeCalendar with
     * formatDateTime.
     */
    protected static double fractionOfDay(Date date, boolean localTime) {
        if (date == null)
            date = new Date();
        if (localTime) {
            activeCalendar = localCalendar;
        }
        else {
            activeCalendar = utcCalendar;
        }
        activeCalendar.setTime(date);
        // Each field is divided by the number of its units in a day, so the four terms add up to a
        // fraction of 24 hours.
        return (double)activeCalendar.get(Calendar.HOUR_OF_DAY) / 24.0 +
                (double)activeCalendar.get(Calendar.MINUTE) / (24.0 * 60.0) +
                (double)activeCalendar.get(Calendar.SECOND) / (24.0 * 3600.0) +
                (double)activeCalendar.get(Calendar.MILLISECOND) / (24.0 * 3600.0 * 1000.0);
    }

    /**
     * Picks a shorter or longer layout for a start and end time depending on how old the range is
     * and whether it spans local days. 600000000 ms is about 6.94 days; ranges that ended longer
     * ago than that get dates.
     */
    protected static String formatTimeRange(long startTime, long endTime) {
        // A zero start or end means the time is not set and shows as "-".
        if (endTime == 0 || startTime == 0) {
            return "-";
        }
        else if (Alerts.currentTime - endTime > 600000000L && dayNumber(endTime) != dayNumber(startTime)) {
            // An old range that crosses a local day shows two dates and no times.
            return formatDateTime(new Date(startTime), 1, true)
                    + "\u00a0-\u00a0" + formatDateTime(new Date(endTime), 1, true);
        }
        else if (Alerts.currentTime - endTime > 600000000L) {
            // An old range within a single day shows the start date with its time and only the end
            // time.
            return formatDateTime(new Date(startTime), 14, true)
                    + "-" + formatDateTime(new Date(endTime), 12, true);
        }
        else if (dayNumber(endTime) != dayNumber(startTime)) {
            // A recent range that crosses midnight shows weekday and time at both ends.
            return formatDateTime(new Date(startTime), 13, true)
                    + "-" + formatDateTime(new Date(endTime), 13, true);
        }
        else if (dayNumber(Alerts.currentTime) != dayNumber(startTime)) {
            // A range from an earlier day that has not crossed midnight itself gets the weekday
            // only at the start.
            return formatDateTime(new Date(startTime), 13, true)
                    + "\u00a0-\u00a0" + formatDateTime(new Date(endTime), 12, true);
        }
        else if (endTime - startTime > 15 * 60 * 1000) {
            // A range from today lasting more than 15 minutes gets hours and minutes.
            return formatDateTime(new Date(startTime), 12, true)
                    + "\u00a0-\u00a0" + formatDateTime(new Date(endTime), 12, true);
        }
        else {
            // A short range from today gets seconds as well, for example "9:05.07-9:12.40".
            return formatDateTime(new Date(startTime), 2, true)
                    + "-" + formatDateTime(new Date(endTime), 2, true);
        }
    }

    /**
     * Describes how long ago startTime was. While the GPS link is up it measures from the last fix
     * time, otherwise from Alerts.currentTime. Results below -10 seconds, meaning the start lies
     * in the future, and results of two hours or more fall back to clock time and date.
     */
    protected static String formatElapsed(long startTime, int threshold) {
        long seconds;
        if (GpsBluetoothReader.connected)
            seconds = ((GpsBluetoothReader.lastFixDate.getTime() - startTime) / 1000);
        else
            seconds = ((Alerts.currentTime - startTime) / 1000);
        // Up to ten seconds into the future still counts as "Now", which allows small clock
        // differences between sources.
        if (seconds < -10) {
            return formatDateTime(new Date(startTime), 9, true);
        }
        else if (seconds < 1) {
            return "Now";
        }
        else if (seconds < 120) {
            // Seconds are shown alone below two minutes, e.g. "95 secs ago".
            return seconds + " secs ago";
        }
        else if (seconds < 15 * 60) {
            // Between 2 and 15 minutes both parts are shown: 500 seconds gives "8 mins 20 secs
            // ago".
            return (seconds / 60) + " mins " + (seconds % 60) + " secs ago";
        }
        else if (seconds < 2 * 3600) {
            // From 15 minutes to two hours only whole minutes are shown: 5400 seconds gives "90
            // mins ago".
            return (seconds / 60) + " mins ago";
        }
        else {
            return formatDateTime(new Date(startTime), 9, true);
        }
    }

    /**
     * Prepends padding until text reaches fieldLength. Longer text comes back unchanged and is
     * never cut. The padding must not be empty, or the length would never grow. A padding of more
     * than one character can overshoot the field length.
     */
    protected static String padLeft(String text, String padding, int fieldLength) {
        String value = text;
        while (value.length() < fieldLength)
            value = padding + value;
        return value;
    }

    /**
     * Zero shows as "-". Positive values get an explicit "+", while negatives already carry the
     * minus from formatFixed. Example: 12.4 m in metres gives "+12.4 m".
     */
    private static String formatSigned(double value) {
        // Format fine-grained and signed altitude (used for altitude delta)
        if (value < 0) {
            return formatAltitude(value);
        }
        else if (value > 0) {
            return "+" + formatAltitude(value);
        }
        else {
            return "-";
        }
    }

    /**
     * Values beyond ±900000 are taken as unset and show as "-". In metres, values below 100 keep
     * one decimal; in feet, every value is whole. Example: 35.27 gives "35.3 m", or "116 ft" with
     * feet selected.
     */
    protected static String formatAltitude(double value) {
        double altitude = value;
        // The 900000 bound matches the sentinel test used by formatAltitudePair.
        if (altitude > 900000 || altitude < -900000) {
            return "-";
        }
        if (AppState.altitudeUnit == 0) {
            if (altitude >= 100) {
                return formatFixed(altitude, 0) + " m";
            }
            else {
                return formatFixed(altitude, 1) + " m";
            }
        }
        else {
            // Divides by 0.3048 to convert metres to feet.
            return formatFixed(altitude / 0.3048, 0) + " ft";
        }
    }

    protected static String formatAltitudePair(double minAltitude, double maxAltitude) {
        if (AppState.altitudeUnit == 0) {
            // The first value is the minimum and the second the maximum. Only the matching
            // ±900000 bound is checked on each, so an unset value shows as "-".
            return (minAltitude < 900000 ? formatFixed(minAltitude, 0) : "-")
                    + "/" + (maxAltitude > -900000 ? formatFixed(maxAltitude, 0) : "-") + " m";
        }
        else {
            // The feet branch applies the same one-sided sentinel checks and converts only values
            // that pass them.
            return (minAltitude < 900000 ? formatFixed(minAltitude / 0.3048, 0) : "-")
                    + "/" + (maxAltitude > -900000 ? formatFixed(maxAltitude / 0.3048, 0) : "-") + " ft";
        }
    }

    /**
     * slope is a rise-over-run ratio. Setting 0 shows the angle in degrees via atan, setting 2
     * shows a ratio such as 1:10, and any other setting shows a percentage. Example: slope 0.1
     * gives "+5.7°", "+1:10" or "+10.0%". Zero gets no sign in the degree and percent styles.
     */
    protected static String formatGradient(double slope) {
        if (AppState.gradientFormat == 0) {
            // The decimal threshold tests the ratio, not the angle: a slope of 5 is about 79
            // degrees, so nearly every real gradient keeps one decimal.
            if (slope >= 5 || slope <= -5)
                return (slope > 0 ? "+" : "") + formatFixed(Math.toDegrees(GeoLocation.atan(slope)), 0) + "\u00b0";
            else
                return (slope > 0 ? "+" : "") + formatFixed(Math.toDegrees(GeoLocation.atan(slope)), 1) + "\u00b0";
        }
        else if (AppState.gradientFormat == 2) {
            // Ratios above 20 show as vertical. Above 1 the rise leads, so 2.4 gives "+2:1". Below
            // 0.05 the slope shows as dashes. Otherwise the run leads, so -0.25 gives "-1:4".
            if (Math.abs(slope) > 20)
                return (slope > 0 ? "+Vert" : "-Vert");
            else if (Math.abs(slope) > 1)
                return (slope > 0 ? "+" : "-") + (int)Math.floor(Math.abs(slope) + 0.5) + ":1";
            else if (Math.abs(slope) < 0.05)
                return "----";
            else
                return (slope > 0 ? "+1:" : "-1:") + (int)Math.floor(1 / Math.abs(slope) + 0.5);
        }
        else {
            // Percent is slope times 100. A slope of 5 or more, i.e. 500 percent or more, drops
            // the decimal.
            if (slope >= 5 || slope <= -5)
                return (slope > 0 ? "+" : "") + formatFixed(slope * 100, 0) + "%";
            else
                return (slope > 0 ? "+" : "") + formatFixed(slope * 100, 1) + "%";
        }
    }

    /**
     * Both values use the current gradient setting, joined by a slash.
     */
    protected static String formatGradientPair(double minGradient, double maxGradient) {
        return formatGradient(minGradient) + "/" + formatGradient(maxGradient);
    }

    /**
     * Hours run on past 24 without wrapping, and seconds come after a spaced point. Example:
     * 3725000 ms gives "1:02 .05". Negative durations show as "-".
     */
    protected static String formatHmsShort(long milliseconds) {
        if (milliseconds < 0) {
            return "-";
        }
        else {
            // Each field is taken modulo its range after integer division, so minutes and seconds
            // stay within 0..59.
            return String.valueOf(milliseconds / 3600000) + ":"
                    + padLeft(String.valueOf((milliseconds / 60000) % 60), "0", 2) + " ."
                    + padLeft(String.valueOf((milliseconds / 1000) % 60), "0", 2);
        }
    }

    /**
     * Like formatHmsShort but with seconds after a dot and milliseconds after a spaced point:
     * 3725042 ms gives "1:02.05 .042".
     */
    private static String formatHmsMillis(long milliseconds) {
        if (milliseconds < 0) {
            return "-";
        }
        else {
            return String.valueOf(milliseconds / 3600000) + ":"
                    + padLeft(String.valueOf((milliseconds / 60000) % 60), "0", 2) + "."
                    + padLeft(String.valueOf((milliseconds / 1000) % 60), "0", 2) + " ."
                    + padLeft(String.valueOf(milliseconds % 1000), "0", 3);
        }
    }

    /**
     * Unit letters after each field: 3725000 ms gives "1h 02m 05s".
     */
    protected static String formatHoursMinutesSeconds(long milliseconds) {
        if (milliseconds < 0) {
            return "-";
        }
        else {
            return String.valueOf(milliseconds / 3600000) + "h "
                    + padLeft(String.valueOf((milliseconds / 60000) % 60), "0", 2) + "m "
                    + padLeft(String.valueOf((milliseconds / 1000) % 60), "0", 2) + "s";
        }
    }

    /**
     * The day part appears only from one full day upward, and hours then wrap at 24: 90061000 ms
     * gives "1d 1h 01m".
     */
    protected static String formatDaysHoursMinutes(long milliseconds) {
        if (milliseconds < 0) {
            return "-";
        }
        else {
            return (milliseconds / 86400000 > 0 ? (milliseconds / 86400000) + "d " : "")
                    + String.valueOf((milliseconds / 3600000) % 24) + "h "
                    + padLeft(String.valueOf((milliseconds / 60000) % 60), "0", 2) + "m";
        }
    }

    /**
     * Hours are not wrapped, so 90061000 ms gives "25h 01m".
     */
    protected static String formatHoursMinutes(long milliseconds) {
        if (milliseconds < 0) {
            return "-";
        }
        else {
            return String.valueOf(milliseconds / 3600000) + "h "
                    + padLeft(String.valueOf((milliseconds / 60000) % 60), "0", 2) + "m";
        }
    }

    /**
     * Seconds are added only when non-zero: 3725000 ms gives "1:02.05", but 3720000 ms gives
     * "1:02". No check for negative values is made here.
     */
    protected static String formatClock(long milliseconds) {
        return String.valueOf(milliseconds / 3600000) + ":"
                + padLeft(String.valueOf((milliseconds / 60000) % 60), "0", 2)
                + (milliseconds / 1000 % 60 > 0 ? "." + padLeft(String.valueOf((milliseconds / 1000) % 60), "0", 2) : "");
    }

    /**
     * Minutes are not wrapped at 60. The pace formatters use it, where 330000 ms per kilometre
     * gives "5:30".
     */
    private static String formatMinutesSeconds(long milliseconds) {
        return String.valueOf(milliseconds / 60000) + ":"
                + padLeft(String.valueOf((milliseconds / 1000) % 60), "0", 2);
    }

    /**
     * Distance in metres, banded per unit setting: 0 is kilometres and metres, 1 is miles and
     * feet, 2 is nautical miles and feet, and any other value is miles and metres. Here "M" means
     * statute miles. Zero or negative distances give the unit's zero text. Example: 1234 m gives
     * "1.23 km", or with setting 1 about "4049 ft".
     */
    protected static String formatDistance(double value) {
        double distance = value;
        // Kilometres take over from 1000 m, so exactly 1000 m shows as "1.00 km", while 999 m
        // stays "999 m".
        if (AppState.distanceUnit == 0) {
            if (distance > 100 * 1000) {
                return formatFixed(distance / 1000, 0) + " km";
            }
            else if (distance > 10 * 1000) {
                return formatFixed(distance / 1000, 1) + " km";
            }
            else if (distance > 999) {
                return formatFixed(distance / 1000, 2) + " km";
            }
            else if (distance > 50) {
                return formatFixed(distance, 0) + " m";
            }
            else if (distance > 0) {
                return formatFixed(distance, 1) + " m";
            }
            else {
                return "0 m";
            }
        }
        else if (AppState.distanceUnit == 1) {
            // Miles start above 800 m, about half a mile; below that, distance shows in feet.
            if (distance > 100 * 1000) {
                return formatFixed(distance / 1609.344, 0) + " M";
            }
            else if (distance > 10 * 1000) {
                return formatFixed(distance / 1609.344, 1) + " M";
            }
            else if (distance > 800) {
                return formatFixed(distance / 1609.344, 2) + " M";
            }
            else if (distance > 20) {
                return formatFixed(distance / 0.3048, 0) + " ft";
            }
            else if (distance > 0) {
                return formatFixed(distance / 0.3048, 1) + " ft";
            }
            else {
                return "0 ft";
            }
        }
        else if (AppState.distanceUnit == 2) {
            // Nautical miles start above 200 m; 1852 m is one nautical mile.
            if (distance > 100 * 1000) {
                return formatFixed(distance / 1852.0, 0) + " NM";
            }
            else if (distance > 10 * 1000) {
                return formatFixed(distance / 1852.0, 1) + " NM";
            }
            else if (distance > 200) {
                return formatFixed(distance / 1852.0, 2) + " NM";
            }
            else if (distance > 10) {
                return formatFixed(distance / 0.3048, 0) + " ft";
            }
            else if (distance > 0) {
                return formatFixed(distance / 0.3048, 1) + " ft";
            }
            else {
                return "0 ft";
            }
        }
        else {
            // Any other setting mixes miles for long distances with metres for short ones.
            if (distance > 100 * 1000) {
                return formatFixed(distance / 1609.344, 0) + " M";
            }
            else if (distance > 10 * 1000) {
                return formatFixed(distance / 1609.344, 1) + " M";
            }
            else if (distance > 800) {
                return formatFixed(distance / 1609.344, 2) + " M";
            }
            else if (distance > 20) {
                return formatFixed(distance, 0) + " m";
            }
            else if (distance > 0) {
                return formatFixed(distance, 1) + " m";
            }
            else {
                return "0 m";
            }
        }
    }

    /**
     * Compact variant with no space before the unit and trailing zeros trimmed by formatTrimmed.
     * Example: 1500 m gives "1.5km" and 2000 m gives "2km". It uses the same unit settings as
     * formatDistance, but with different band limits.
     */
    protected static String formatDistanceShort(double value) {
        double distance = value;
        if (AppState.distanceUnit == 0) {
            // Kilometres drop their decimal above 25 km, which is sooner than formatDistance does.
            if (distance > 25 * 1000) {
                return formatTrimmed(distance / 1000, 0) + "km";
            }
            else if (distance > 999) {
                return formatTrimmed(distance / 1000, 1) + "km";
            }
            else if (distance > 50) {
                return formatTrimmed(distance, 0) + "m";
            }
            else if (distance > 0) {
                return formatTrimmed(distance, 1) + "m";
            }
            else {
                return "0m";
            }
        }
        else if (AppState.distanceUnit == 1) {
            // Above 1 km the value is shown in miles to two decimals, and above 2 km to one, so
            // 1500 m gives "0.93M".
            if (distance > 20 * 1000) {
                return formatTrimmed(distance / 1609.344, 0) + "M";
            }
            else if (distance > 2 * 1000) {
                return formatTrimmed(distance / 1609.344, 1) + "M";
            }
            else if (distance > 1000) {
                return formatTrimmed(distance / 1609.344, 2) + "M";
            }
            else if (distance > 20) {
                return formatTrimmed(distance / 0.3048, 0) + "ft";
            }
            else if (distance > 0) {
                return formatTrimmed(distance / 0.3048, 1) + "ft";
            }
            else {
                return "0ft";
            }
        }
        else if (AppState.distanceUnit == 2) {
            // Nautical miles are used all the way down, with three decimals below 50 m: 30 m gives
            // "0.016NM".
            if (distance > 20 * 1000) {
                return formatTrimmed(distance / 1852.0, 0) + "NM";
            }
            else if (distance > 2 * 1000) {
                return formatTrimmed(distance / 1852.0, 1) + "NM";
            }
            else if (distance > 50) {
                return formatTrimmed(distance / 1852.0, 2) + "NM";
            }
            else if (distance > 0) {
                return formatTrimmed(distance / 1852.0, 3) + "NM";
            }
            else {
                return "0NM";
            }
        }
        else {
            // Miles start just above 801 m for the mixed setting.
            if (distance > 20 * 1000) {
                return formatTrimmed(distance / 1609.344, 0) + "M";
            }
            else if (distance > 801) {
                return formatTrimmed(distance / 1609.344, 1) + "M";
            }
            else if (distance > 20) {
                return formatTrimmed(distance, 0) + "m";
            }
            else if (distance > 0) {
                return formatTrimmed(distance, 1) + "m";
            }
            else {
                return "0m";
            }
        }
    }

    /**
     * Short distances are rounded to whole steps to give stable readings. Metres round to 50 above
     * 200 m and to 25 above 25 m, and feet round to 100 above 200 m. Example: 230 m gives 230/50 =
     * 4.6, which rounds to 5, so "250 m"; 40 m gives "50 m". The nautical setting always uses
     * decimal nautical miles.
     */
    private static String formatDistanceFine(double value) {
        double distance = value;
        if (AppState.distanceUnit == 0) {
            if (distance > 9999) {
                return formatFixed(distance / 1000, 0) + " km";
            }
            else if (distance > 999) {
                return formatFixed(distance / 1000, 1) + " km";
            }
            else if (distance > 200) {
                // roundToMultiple rounds half up for positive values, so 225 m becomes 250 m and
                // not 200 m.
                return roundToMultiple(distance, 50) + " m";
            }
            else if (distance > 25) {
                return roundToMultiple(distance, 25) + " m";
            }
            else {
                return roundToMultiple(distance, 1) + " m";
            }
        }
        else if (AppState.distanceUnit == 1) {
            if (distance > 16093) {
                return formatFixed(distance / 1609.344, 0) + " M";
            }
            else if (distance > 1500) {
                return formatFixed(distance / 1609.344, 1) + " M";
            }
            else if (distance > 200) {
                // The band test is in metres but the step is in feet, so 230 m is about 754.6 ft
                // and rounds to "800 ft".
                return roundToMultiple(distance / 0.3048, 100) + " ft";
            }
            else if (distance > 25) {
                return roundToMultiple(distance / 0.3048, 25) + " ft";
            }
            else {
                return roundToMultiple(distance / 0.3048, 1) + " ft";
            }
        }
        else if (AppState.distanceUnit == 2) {
            if (distance > 18520) {
                return formatFixed(distance / 1852.0, 0) + " NM";
            }
            else if (distance > 500) {
                return formatFixed(distance / 1852.0, 1) + " NM";
            }
            else {
                return formatFixed(distance / 1852.0, 2) + " NM";
            }
        }
        else {
            if (distance > 16093) {
                return formatFixed(distance / 1609.344, 0) + " M";
            }
            else if (distance > 999) {
                return formatFixed(distance / 1609.344, 1) + " M";
            }
            else if (distance > 200) {
                return roundToMultiple(distance, 50) + " m";
            }
            else if (distance > 25) {
                return roundToMultiple(distance, 25) + " m";
            }
            else {
                return roundToMultiple(distance, 1) + " m";
            }
        }
    }

    /**
     * 9.96 is below 10, so it gets one decimal and still rounds up to "10.0".
     */
    protected static String formatAdaptive(double value) {
        // Format adaptively to whole numbers above 10 and 1 dp below
        if (Math.abs(value) >= 10.0)
            return formatFixed(value, 0);
        else
            return formatFixed(value, 1);
    }

    /**
     * 9999 stays "9999" and 10000 becomes "10K". A value just under a million, such as 999600,
     * rounds to "1000K" because the band is chosen before rounding. Negative values always land in
     * the first band.
     */
    protected static String formatCompactNumber(double value) {
        // Format a number compactly with suffixes
        if (value < 10000)
            return formatFixed(value, 0);
        else if (value < 1000000)
            return formatFixed(value / 1000, 0) + "K";
        else if (value < 1000000000)
            return formatFixed(value / 1000000, 0) + "M";
        else
            return formatFixed(value / 1000000000, 2) + "G";
    }

    /*
     * Formats a value with a fixed number of decimal places
     */
    protected static String formatFixed(double value, int decimalPlaces) {
        // decimalPlaces selects a power of ten. The magnitude is scaled by it, rounded half up to
        // an integer, and the decimal point is then inserted back into the digit string. Example:
        // 3.14159 at 2 places gives 314.659, which floors to 314 and becomes "3.14".
        double multiplier = 1;
        // With no decimals the signed value is rounded half up, so -2.5 gives -2 while 2.5 gives
        // 3.
        if (decimalPlaces == 0) {
            return String.valueOf((int)Math.floor(value + 0.5));
        }
        else if (decimalPlaces == 1) {
            multiplier = 10;
        }
        else if (decimalPlaces == 2) {
            multiplier = 100;
        }
        else if (decimalPlaces == 3) {
            multiplier = 1000;
        }
        else if (decimalPlaces == 4) {
            multiplier = 10000;
        }
        else if (decimalPlaces == 5) {
            multiplier = 100000;
        }
        else if (decimalPlaces == 6) {
            multiplier = 1000000;
        }
        else if (decimalPlaces == 7) {
            multiplier = 10000000;
        }
        else if (decimalPlaces == 8) {
            multiplier = 100000000;
        }
        String result;
        // A long holds the scaled digits once they could pass the int range, for example 123456.78
        // at 5 places, which is about 1.2e10.
        if (decimalPlaces > 6 || value > 100000)
            result = String.valueOf((long)Math.floor(Math.abs(value) * multiplier + 0.5));
        else
            result = String.valueOf((int)Math.floor(Math.abs(value) * multiplier + 0.5));
        // Padding to one more digit than the decimals keeps a leading zero: 0.05 at 2 places is
        // "5", which pads to "005" and becomes "0.05".
        result = padLeft(result, "0", decimalPlaces + 1);
        // Splits the digit string so that exactly decimalPlaces digits follow the point.
        result = result.substring(0, result.length() - decimalPlaces) + "."
                    + result.substring(result.length() - decimalPlaces);
        // The sign is added after rounding the magnitude, so -0.004 at 2 places gives "-0.00".
        if (value < 0)
            result = "-" + result;
        return result;
    }

    /**
     * Adding 0.5 before the truncating cast rounds positive values to the nearest multiple: 230
     * with a step of 50 gives 250, and 37 with a step of 25 gives 25.
     */
    private static String roundToMultiple(double value, int granularity) {
        return String.valueOf(granularity * (int)(0.5 + value / granularity));
    }

    /**
     * Formats like formatFixed, with up to nine places, then strips trailing zeros and any bare
     * point. Example: 1.50 at 2 places gives "1.5", and 2.00 gives "2". A long is used only above
     * six places, whatever the size of the value.
     */
    protected static String formatTrimmed(double value, int decimalPlaces) {
        double multiplier = 1;
        if (decimalPlaces == 0) {
            return String.valueOf((int)Math.floor(value + 0.5));
        }
        else if (decimalPlaces == 1) {
            multiplier = 10;
        }
        else if (decimalPlaces == 2) {
            multiplier = 100;
        }
        else if (decimalPlaces == 3) {
            multiplier = 1000;
        }
        else if (decimalPlaces == 4) {
            multiplier = 10000;
        }
        else if (decimalPlaces == 5) {
            multiplier = 100000;
        }
        else if (decimalPlaces == 6) {
            multiplier = 1000000;
        }
        else if (decimalPlaces == 7) {
            multiplier = 10000000;
        }
        else if (decimalPlaces == 8) {
            multiplier = 100000000;
        }
        else if (decimalPlaces == 9) {
            multiplier = 1000000000;
        }
        String result;
        // Only the place count decides between long and int here; the size of the value plays no
        // part.
        if (decimalPlaces > 6) {
            result = String.valueOf((long)Math.floor(Math.abs(value) * multiplier + 0.5));
        }
        else {
            result = String.valueOf((int)Math.floor(Math.abs(value) * multiplier + 0.5));
        }
        // The leading zero is kept, so 0.05 at 2 places becomes "0.05" before trimming.
        result = padLeft(result, "0", decimalPlaces + 1);
        result = result.substring(0, result.length() - decimalPlaces) + "."
                    + result.substring(result.length() - decimalPlaces);
        // Zeros are stripped only while a point remains, so "2.00" becomes "2." and then "2", but
        // "100" keeps its zeros. The point goes with the last fraction digit.
        while (result.endsWith(".") || (result.endsWith("0") && result.indexOf('.') > 0)) {
            result = result.substring(0, result.length() - 1);
        }
        // The sign goes back on after trimming, on the trimmed magnitude.
        if (value < 0)
            result = "-" + result;
        return result;
    }

    /**
     * The leading group holds length % 3 digits and each later group three. Example: 1234567 has 7
     * digits, giving "1" then ",234" and ",567", i.e. "1,234,567". For 123456 the leading group is
     * empty, and no comma goes before the first group.
     */
    protected static String formatThousands(int value) {
        // Format a four-digit and above value with thousands grouping
        String text = String.valueOf(value);
        // Up to three characters need no separator and are returned as they are.
        if (text.length() < 4)
            return text;
        // When the length is a multiple of three this substring is empty, and the loop's n > 0
        // test keeps a comma from leading the result.
        String result = text.substring(0, text.length() % 3);
        for (int n = text.length() % 3; n < text.length(); n += 3) {
            result += (n > 0 ? "," : "") + text.substring(n, n + 3);
        }
        return result;
    }

    /**
     * Subtracts the magnetic variation in magnetic mode 1 and wraps the bearing into 0..360. It
     * then adds the compass point, with a trailing dot that marks magnetic bearings. compassPoint
     * is called with group false so that the variation is not subtracted twice. Example: 350 with
     * variation 3 in mode 1 gives 347, shown as "347° NNW.".
     */
    protected static String formatBearing(double compassBearing, boolean group) {
        if (AppState.bearingMode == 1)
            compassBearing -= AppState.magneticVariation;
        while (compassBearing < 0) compassBearing += 360;
        while (compassBearing > 360) compassBearing -= 360;
        // The number is rounded separately from the point lookup, so 359.6 prints as "360°" while
        // the point is N.
        return formatFixed(compassBearing, 0) + "\u00b0 " + compassPoint(compassBearing, false)
               + ((AppState.bearingMode == 1) ? "." : "");
    }

    protected static String compassPoint(double compassBearing, boolean group) {
        // The variation is subtracted only when the caller passes group true in magnetic mode.
        if (group && AppState.bearingMode == 1)
            compassBearing -= AppState.magneticVariation;
        while (compassBearing < 0) compassBearing += 360;
        // Adding half a sector, 11.25 degrees, centres each point on its bearing, and the final %
        // 16 folds 348.75..360 back to N. Example: 100 degrees gives (100 + 11.25) / 22.5 = 4.94,
        // i.e. index 4, E. The modulo by 360 also covers inputs of 360 or more.
        int index = (int)Math.floor(((compassBearing % 360) + 360 / 32.0) / (360 / 16.0)) % 16;
        return compassPoints[index];
    }

    /**
     * Formats a speed in metres per second in the chosen unit. km/h, mph and knots drop their
     * decimal once the km/h value reaches 300, and m/s drops it at 100 m/s. The pace settings 4
     * and 5 show time per kilometre or per mile instead, and speeds below 0.01 m/s show as "-".
     */
    protected static String formatSpeed(double metersPerSec, boolean group) {
        double speed = metersPerSec;
        if (AppState.speedUnit == 0) {
            if (speed * 3.6 >= 300) {
                return formatFixed(speed * 3.6, 0) + " km/h";
            }
            else {
                return formatFixed(speed * 3.6, 1) + " km/h";
            }
        }
        else if (AppState.speedUnit == 1) {
            if (speed * 3.6 >= 300) {
                return formatFixed(speed * 3.6 / 1.609344, 0) + " mph";
            }
            else {
                return formatFixed(speed * 3.6 / 1.609344, 1) + " mph";
            }
        }
        else if (AppState.speedUnit == 4) {
            // Below 0.01 m/s the time per distance would be very large or infinite, so a dash is
            // shown instead.
            if (speed < 0.01) {
                return "-";
            }
            // 1000000 / speed is milliseconds per kilometre, i.e. 1000 m / speed seconds times
            // 1000. Example: 3 m/s gives 333333 ms, shown as "5:33 /km".
            return formatMinutesSeconds((long)(1000000 / speed)) + " /km";
        }
        else if (AppState.speedUnit == 5) {
            if (speed < 0.01) {
                return "-";
            }
            // 1609344 is 1609.344 m times 1000, so this is milliseconds per mile: 3 m/s gives
            // "8:56 /M".
            return formatMinutesSeconds((long)(1609344.0 / speed)) + " /M";
        }
        else if (AppState.speedUnit == 2) {
            if (speed * 3.6 >= 300) {
                return formatFixed(speed * 3.6 / 1.852, 0) + " kts";
            }
            else {
                return formatFixed(speed * 3.6 / 1.852, 1) + " kts";
            }
        }
        else {
            // Any other setting stays in metres per second.
            if (speed >= 100) {
                return formatFixed(speed, 0) + " m/s";
            }
            else {
                return formatFixed(speed, 1) + " m/s";
            }
        }
    }

    /**
     * Decodes a one-byte speed limit to metres per second. The magnitude is a speed in whole units
     * up to 50; above that, each step is 5, so 51 is 55 and 127 is 435. A negative byte marks mph,
     * which is converted through 1.609344 km per mile. Example: -60 decodes to 100 mph, about 44.7
     * m/s.
     */
    protected static double speedFromCode(byte speedByte) {
        // Math.abs on the byte widens it to int first, so -128 becomes 128 and not -128.
        double speed = Math.abs(speedByte);
        // The scale is continuous at the switch: 50 stays 50, and 51 * 5 - 200 gives 55.
        if (speed > 50)
            speed = speed * 5 - 200;
        // Dividing by 3.6 turns km/h into m/s; the mph branch multiplies by 1.609344 first.
        if (speedByte < 0)
            return speed / 3.6 * 1.609344;
        else
            return speed / 3.6;
    }

    /**
     * Shows a decoded speed code as a whole number without a unit label, in the chosen speed unit.
     * Example: code 30 with km/h selected gives "30".
     */
    protected static String formatSpeedCode(byte speedByte, boolean group) {
        double speed = speedFromCode(speedByte);
        if (AppState.speedUnit == 0) {
            return formatFixed(speed * 3.6, 0) + "";
        }
        else if (AppState.speedUnit == 1) {
            return formatFixed(speed * 3.6 / 1.609344, 0) + "";
        }
        else if (AppState.speedUnit == 4) {
            // The pace settings show km/h and mph here rather than time per distance.
            return formatFixed(speed * 3.6, 0) + "";
        }
        else if (AppState.speedUnit == 5) {
            return formatFixed(speed * 3.6 / 1.609344, 0) + "";
        }
        else if (AppState.speedUnit == 2) {
            return formatFixed(speed * 3.6 / 1.852, 0) + "";
        }
        else {
            return formatFixed(speed, 0) + "";
        }
    }

    /**
     * Variant of formatSpeed with much lower thresholds for dropping the decimal: 10 km/h, 10 m/s,
     * and the km/h equivalents 15 for mph (about 9.3 mph) and 16 for knots (about 8.6 kts).
     */
    protected static String formatSpeedCoarse(double metersPerSec, boolean group) {
        double speed = metersPerSec;
        if (AppState.speedUnit == 0) {
            // 2.5 m/s is 9 km/h, so it keeps a decimal and shows "9.0 km/h".
            if (speed * 3.6 >= 10) {
                return formatFixed(speed * 3.6, 0) + " km/h";
            }
            else {
                return formatFixed(speed * 3.6, 1) + " km/h";
            }
        }
        else if (AppState.speedUnit == 1) {
            if (speed * 3.6 >= 15) {
                return formatFixed(speed * 3.6 / 1.609344, 0) + " mph";
            }
            else {
                return formatFixed(speed * 3.6 / 1.609344, 1) + " mph";
            }
        }
        else if (AppState.speedUnit == 4) {
            if (speed < 0.01) {
                return "-";
            }
            return formatMinutesSeconds((long)(1000000 / speed)) + " /km";
        }
        else if (AppState.speedUnit == 5) {
            if (speed < 0.01) {
                return "-";
            }
            return formatMinutesSeconds((long)(1609344.0 / speed)) + " /M";
        }
        else if (AppState.speedUnit == 2) {
            if (speed * 3.6 >= 16) {
                return formatFixed(speed * 3.6 / 1.852, 0) + " kts";
            }
            else {
                return formatFixed(speed * 3.6 / 1.852, 1) + " kts";
            }
        }
        else {
            if (speed >= 10) {
                return formatFixed(speed, 0) + " m/s";
            }
            else {
                return formatFixed(speed, 1) + " m/s";
            }
        }

    }

    /**
     * A negative value means the figure cannot be computed and shows as "n/a". Below 2 kCal one
     * decimal is kept: 1.26 gives "1.3 kCal".
     */
    protected static String formatCalories(double calories) {
        if (calories < 0) {
            return "n/a";
        }
        else {
            // From 2 kCal up, values are rounded to whole numbers.
            if (calories < 2)
                return formatFixed(calories, 1) + " kCal";
            else
                return formatFixed(calories, 0) + " kCal";
        }
    }

    /**
     * Whole numbers are shown once the km/h value reaches 2 in km/h, mph and knots, and from 10
     * m/s in m/s. Zero or negative speeds give the unit's zero text, e.g. "0kmh". The pace
     * settings match formatSpeed without the space.
     */
    protected static String formatSpeedShort(double metersPerSec, boolean group) {
        // Compact speed with the unit appended without a space
        double speed = metersPerSec;
        if (AppState.speedUnit == 0) {
            // 0.5 m/s is 1.8 km/h, under 2, so it keeps a decimal and gives "1.8kmh".
            if (speed * 3.6 >= 2) {
                return formatFixed(speed * 3.6, 0) + "kmh";
            }
            else if (speed > 0) {
                return formatFixed(speed * 3.6, 1) + "kmh";
            }
            else {
                return "0kmh";
            }
        }
        else if (AppState.speedUnit == 1) {
            if (speed * 3.6 >= 2) {
                return formatFixed(speed * 3.6 / 1.609344, 0) + "mph";
            }
            else if (speed > 0) {
                return formatFixed(speed * 3.6 / 1.609344, 1) + "mph";
            }
            else {
                return "0mph";
            }
        }
        else if (AppState.speedUnit == 4) {
            if (speed < 0.01) {
                return "-";
            }
            return formatMinutesSeconds((long)(1000000 / speed)) + "/km";
        }
        else if (AppState.speedUnit == 5) {
            if (speed < 0.01) {
                return "-";
            }
            return formatMinutesSeconds((long)(1609344.0 / speed)) + "/M";
        }
        else if (AppState.speedUnit == 2) {
            if (speed * 3.6 >= 2) {
                return formatFixed(speed * 3.6 / 1.852, 0) + "kts";
            }
            else if (speed > 0) {
                return formatFixed(speed * 3.6 / 1.852, 1) + "kts";
            }
            else {
                return "0kts";
            }
        }
        else {
            if (speed >= 10) {
                return formatFixed(speed, 0) + "m/s";
            }
            else if (speed > 0) {
                return formatFixed(speed, 1) + "m/s";
            }
            else {
                return "0m/s";
            }
        }
    }

    /**
     * Below 2048 the byte count is shown as it is. Up to 100 kB it gets two decimals, up to 1 MB
     * one decimal, and above that it is shown in megabytes. Example: 150000 bytes is 146.48 kB,
     * shown as "146.5 kB".
     */
    protected static String formatBytes(long bytes) {
        if (bytes < 2048) {
            return String.valueOf(bytes) + " bytes";
        }
        else if (bytes < 100 * 1024) {
            return formatFixed(bytes / 1024.0, 2) + " kB";
        }
        else if (bytes < 1024 * 1024) {
            return formatFixed(bytes / 1024.0, 1) + " kB";
        }
        else {
            return formatFixed(bytes / (1024.0 * 1024.0), 1) + " MB";
        }
    }

    /**
     * Returns the display value for one numeric field code, reading live GPS, track, route and
     * section state. GPS-driven fields show "--" before any sentence has been parsed and "n/a"
     * once parsed but disconnected. Position fields wrap a stored position in braces while
     * disconnected. Codes with no branch give "-".
     */
    protected static String formatField(int field) {

        // Latitude
        if (field == 1) {
            // Disconnected with a stored position other than 0,0 puts the text in braces to mark
            // it as stale; an all-zero position means none is known.
            if (GpsBluetoothReader.connected)
                return formatCoordinate(GpsBluetoothReader.latitude, "NS");
            else if (GpsBluetoothReader.latitude == 0.0 && GpsBluetoothReader.longitude == 0.0)
                return "n/a";
            else
                return "{" + formatCoordinate(GpsBluetoothReader.latitude, "NS") + "}";

            // Longitude
        }
        else if (field == 2) {
            if (GpsBluetoothReader.connected)
                return formatCoordinate(GpsBluetoothReader.longitude, "EW");
            else if (GpsBluetoothReader.latitude == 0.0 && GpsBluetoothReader.longitude == 0.0)
                return "n/a";
            else
                return "{" + formatCoordinate(GpsBluetoothReader.longitude, "EW") + "}";

            // Latitude/longitude for stacked format
        }
        else if (field == 97) {
            // The stacked layout builds its text in a buffer so that the braces can surround one
            // or both coordinates.
            StringBuffer result = new StringBuffer(24);
            if (!GpsBluetoothReader.connected) {
                if (GpsBluetoothReader.latitude == 0.0 && GpsBluetoothReader.longitude == 0.0)
                    return "n/a";
                result.append("{");
            }
            // With no grid format set, this line shows only latitude and longitude goes on field
            // 98. Otherwise both coordinates go here, joined by a no-break space.
            if (AppState.gridFormat == 0)
                result.append(formatCoordinate(GpsBluetoothReader.latitude, "NS"));
            else
                result.append(formatCoordinate(GpsBluetoothReader.latitude, "NS") + "\u00a0"
                        + formatCoordinate(GpsBluetoothReader.longitude, "EW"));
            if (!GpsBluetoothReader.connected)
                result.append("}");
            return result.toString();

            // Longitude/grid reference for stacked format
        }
        else if (field == 98) {
            // Shown while connected, or while disconnected when some coordinate is non-zero.
            if (GpsBluetoothReader.connected || (GpsBluetoothReader.latitude != 0.0 || GpsBluetoothReader.longitude != 0.0)) {
                if (AppState.gridFormat == 0) {
                    if (GpsBluetoothReader.connected)
                        return formatCoordinate(GpsBluetoothReader.longitude, "EW");
                    else
                        return "{" + formatCoordinate(GpsBluetoothReader.longitude, "EW") + "}";
                }
                else {
                    // The location text is refreshed before it is read, so the grid text follows
                    // the current position.
                    TrackData.updateLocationText();
                    if (GpsBluetoothReader.connected)
                        return TrackData.locationText;
                    else
                        return "{" + TrackData.locationText + "}";
                }
            }
            else {
                return "n/a";
            }

            // Altitude
        }
        else if (field == 3) {
            // The altitude reading goes through the unit setting and the unset-value check in
            // formatAltitude.
            return formatAltitude(GpsBluetoothReader.altitude);

            // Date
        }
        else if (field == 4) {
            // With a valid fix the fix time is used. Otherwise null makes formatDateTime use the
            // device clock now.
            if (GpsBluetoothReader.fixValid)
                return formatDateTime(GpsBluetoothReader.lastFixDate, 10, true);
            else
                return formatDateTime(null, 10, true);

            // Time
        }
        else if (field == 5) {
            // The "*" marks a time taken from the device clock rather than from a fix.
            if (GpsBluetoothReader.fixValid)
                return formatDateTime(GpsBluetoothReader.lastFixDate, 11, true);
            else
                return formatDateTime(null, 11, true) + "*";

            // Speed
        }
        else if (field == 6) {
            // Speed, energy, bearing and vertical speed use the same test: "--" until a sentence
            // has been parsed, then "n/a" while disconnected.
            if (GpsBluetoothReader.sentenceParsed) {
                if (GpsBluetoothReader.connected)
                    return formatSpeed(TrackData.currentSpeed, true);
                else
                    return "n/a";
            }
            else {
                return "--";
            }

            // Energy
        }
        else if (field == 110) {
            if (GpsBluetoothReader.sentenceParsed) {
                if (GpsBluetoothReader.connected) {
                    // Kinetic energy ½·m·v², with TrackData.currentSpeed as v and rider plus bike
                    // mass as m. 10 and 80 give 4000 J, shown as 4.00 kJ.
                    double energy = 0.5 * TrackData.currentSpeed * TrackData.currentSpeed * (AppState.bodyMass + AppState.vehicleMass);
                    // Bands step by powers of ten, with fewer decimals as the value grows: 250000
                    // J gives "250 kJ" and 3200000 J gives "3.2 MJ".
                    if (energy < 0)
                        return "n/a";
                    else if (energy < 1000)
                        return formatFixed(energy, 0) + " J";
                    else if (energy < 10000)
                        return formatFixed(energy / 1000.0, 2) + " kJ";
                    else if (energy < 100000)
                        return formatFixed(energy / 1000.0, 1) + " kJ";
                    else if (energy < 1000000)
                        return formatFixed(energy / 1000.0, 0) + " kJ";
                    else if (energy < 10000000)
                        return formatFixed(energy / 1000000.0, 1) + " MJ";
                    else if (energy < 1000000000)
                        return formatFixed(energy / 1000000.0, 0) + " MJ";
                    else
                        return formatFixed(energy / 1000000000.0, 1) + " GJ";
                }
                else {
                    return "n/a";
                }
            }
            else {
                return "--";
            }

            // Average speed
        }
        else if (field == 35) {
            return formatSpeed(TrackData.averageSpeed, true);

            // Acceleration
        }
        else if (field == 7) {
            return "";

            // Satellites used
        }
        else if (field == 8) {
            // A negative count means none is known yet.
            if (GpsBluetoothReader.satellitesUsed < 0) {
                return "n/a";
            }
            else {
                return Integer.toString(GpsBluetoothReader.satellitesUsed) + " in use";
            }

            // Satellites used (horizontal accuracy for stacked format)
        }
        else if (field == 111) {
            if (AppState.useAccuracy && !AppState.alternateLabels) {
                if (Float.isNaN(0.0F))
                    return "n/a";
                else
                    return formatDistance(0.0);
            }
            else {
                if (GpsBluetoothReader.satellitesUsed < 0) {
                    return "n/a";
                }
                else {
                    return Integer.toString(GpsBluetoothReader.satellitesUsed) + " in use";
                }
            }

            // HDOP/VDOP
        }
        else if (field == 9) {
            // Dilution values above 49.9 show as "-". formatAdaptive keeps one decimal below 10,
            // so 1.24 and 12.3 give "1.2/12".
            return (GpsBluetoothReader.accuracy > 49.9 ? "-" : formatAdaptive(GpsBluetoothReader.accuracy)) + "/"
                    + (GpsBluetoothReader.vdop > 49.9 ? "-" : formatAdaptive(GpsBluetoothReader.vdop));

            // HDOP/VDOP (vertical accuracy for stacked format)
        }
        else if (field == 112) {
            if (AppState.useAccuracy && !AppState.alternateLabels) {
                if (Float.isNaN(0.0F))
                    return "n/a";
                else
                    return formatDistance(0.0);
            }
            else {
                return (GpsBluetoothReader.accuracy > 49.9 ? "-" : formatAdaptive(GpsBluetoothReader.accuracy)) + "/"
                        + (GpsBluetoothReader.vdop > 49.9 ? "-" : formatAdaptive(GpsBluetoothReader.vdop));
            }

            // Travelled distance
        }
        else if (field == 10) {
            return formatDistance(TrackData.cumulativeDistance);

            // Total Distance
        }
        else if (field == 74) {
            // The cumulative distance is cut to whole metres with a cast before the removed
            // distance is added.
            return formatDistance(TrackData.removedDistance + (long)TrackData.cumulativeDistance);

            // Highest speed
        }
        else if (field == 11) {
            return formatSpeed(TrackData.maxSpeed, true);

            // Highest acceleration
        }
        else if (field == 12) {
            return "";

            // Lowest acceleration
        }
        else if (field == 13) {
            return "";

            // Time moving
        }
        else if (field == 14) {
            return "";

            // Sun altitude
        }
        else if (field == 83) {
            // "(Set)" is added at or below -0.25 degrees of altitude.
            return formatAdaptive(TrackData.sunAltitude) + (TrackData.sunAltitude > -0.25 ? "\u00b0" : "\u00b0 (Set)");

            // Sun azimuth
        }
        else if (field == 84) {
            // The azimuth is shown only while the sun is above -12 degrees; lower than that it
            // shows "n/a".
            if (TrackData.sunAltitude > -12)
                return formatBearing(TrackData.sunAzimuth, true);
            else
                return "n/a";

            // Moon altitude
        }
        else if (field == 114) {
            return formatAdaptive(TrackData.moonAltitude) + (TrackData.moonAltitude > -0.25 ? "\u00b0" : "\u00b0 (Set)");

            // Moon azimuth
        }
        else if (field == 113) {
            if (TrackData.moonAltitude > -12)
                return formatBearing(TrackData.moonAzimuth, true);
            else
                return "n/a";

            // Total time
        }
        else if (field == 15) {
            // Track duration in milliseconds, formatted as H:MM .SS.
            return formatHmsShort(TrackData.trackDuration);

            // Sent/received/failed
        }
        else if (field == 33) {
            // Requests, responses and errors, separated by slashes.
            return String.valueOf(TrackData.requestCount) + "/" + String.valueOf(TrackData.responseCount) + "/"
                    + String.valueOf(TrackData.errorCount);

            // Points sent
        }
        else if (field == 16) {
            return String.valueOf(TrackData.requestCount);

            // Points failed
        }
        else if (field == 17) {
            return String.valueOf(TrackData.errorCount);

            // Bytes sent
        }
        else if (field == 18) {
            return formatBytes(TrackData.bytesSent);

            // Bytes received
        }
        else if (field == 19) {
            return formatBytes(TrackData.bytesReceived);

            // Total bytes sent
        }
        else if (field == 75) {
            return formatBytes(TrackData.bytesQueued);

            // Total bytes received
        }
        else if (field == 76) {
            return formatBytes(TrackData.totalBytesReceived);

            // Waypoints and users
        }
        else if (field == 77) {
            return String.valueOf(TrackData.waypointCount) + "/" + String.valueOf(TrackData.fullWaypointCount);

            // Waypoints
        }
        else if (field == 20) {
            return String.valueOf(TrackData.waypointCount);

            // Users
        }
        else if (field == 21) {
            return String.valueOf(TrackData.fullWaypointCount);

            // Track point count
        }
        else if (field == 22) {
            return String.valueOf(TrackData.trackPointCount);

            // Bearing
        }
        else if (field == 23 || field == 29) {
            // Codes 23 and 29 give the same heading value; fieldLabel gives them different
            // captions.
            if (GpsBluetoothReader.sentenceParsed) {
                if (GpsBluetoothReader.connected)
                    return formatBearing(TrackData.heading, true);
                else
                    return "n/a";
            }
            else {
                return "--";
            }

            // Selected waypoint
        }
        else if (field == 93) {
            // Spaces are swapped for no-break spaces so that the name stays on one line.
            if (TrackData.activeWaypoint == null)
                return "-";
            else
                return TrackData.activeWaypoint.name.replace(' ', '\u00a0');

            // Bearing to waypoint
        }
        else if (field == 24) {
            if (TrackData.activeWaypoint == null)
                return "-";
            else
                return formatBearing(TrackData.waypointBearing, true);

            // Heading to waypoint
        }
        else if (field == 90) {
            if (TrackData.activeWaypoint == null) {
                return "-";
            }
            else {
                // The difference is reduced to -180..180 so that the shorter turn is shown:
                // heading 350 with the waypoint at 10 gives -340, then +20, "20° (Right)". Heading
                // 10 with the waypoint at 350 gives 340, then -20, "-20° (Left)". A difference
                // under one degree shows "Ahead".
                if (Math.abs(TrackData.waypointBearing - TrackData.heading) < 1) {
                    return "Ahead";
                }
                else {
                    double relativeBearing = TrackData.waypointBearing - TrackData.heading;
                    // Also catches differences just short of a full turn, such as -359.5, which
                    // becomes 0.5 after adding 360.
                    if ((relativeBearing + 360) % 360 < 1) {
                        return "Ahead";
                    }
                    else if (relativeBearing > 180) {
                        return formatFixed(relativeBearing - 360, 0) + "\u00b0 (Left)";
                    }
                    else if (relativeBearing < -180) {
                        return formatFixed(relativeBearing + 360, 0) + "\u00b0 (Right)";
                    }
                    else if (relativeBearing > 0) {
                        return formatFixed(relativeBearing, 0) + "\u00b0 (Right)";
                    }
                    else {
                        return formatFixed(relativeBearing, 0) + "\u00b0 (Left)";
                    }
                }
            }

            // VMG to waypoint
        }
        else if (field == 89) {
            if (TrackData.activeWaypoint == null)
                return "-";
            else {
                // Velocity made good is speed times the cosine of the angle between heading and
                // waypoint. It is negative when moving away, and formatSpeed shows it with its
                // sign.
                double vmg = TrackData.currentSpeed * Math.cos(Math.toRadians(TrackData.waypointBearing - TrackData.heading));
                return formatSpeed(vmg, true);
            }

            // Distance to waypoint
        }
        else if (field == 25) {
            if (TrackData.activeWaypoint == null)
                return "-";
            else
                return formatDistance(TrackData.waypointDistance);

            // Time to waypoint (VMG)
        }
        else if (field == 96) {
            if (TrackData.activeWaypoint != null) {
                double vmg = TrackData.currentSpeed * Math.cos(Math.toRadians(TrackData.waypointBearing - TrackData.heading));
                // Below 0.05 m/s toward the waypoint no time is shown. Otherwise distance / vmg in
                // milliseconds: 1000 m at 2 m/s gives 500000 ms, "0:08 .20".
                if (vmg < 0.05)
                    return "n/a";
                else
                    return formatHmsShort((long)(TrackData.waypointDistance * 1000 / vmg));
            }
            else {
                return "-";
            }

            // ETA to waypoint (VMG)
        }
        else if (field == 95) {
            if (TrackData.activeWaypoint != null) {
                double vmg = TrackData.currentSpeed * Math.cos(Math.toRadians(TrackData.waypointBearing - TrackData.heading));
                // The ETA uses a lower cut-off of 0.02 m/s, then adds the travel time to
                // Alerts.currentTime.
                if (vmg < 0.02)
                    return "n/a";
                else
                    return formatDateTime(new Date(Alerts.currentTime + (long)(TrackData.waypointDistance * 1000 / vmg)), 11, true);
            }
            else {
                return "-";
            }

            // Time to waypoint (section average speed)
        }
        else if (field == 71) {
            // Uses the average speed of the last element of trackSections, so that list must not
            // be empty: lastElement throws NoSuchElementException on an empty Vector.
            if (TrackData.activeWaypoint != null && ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed > 0)
                return formatHmsShort((long)(TrackData.waypointDistance * 1000 / ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed));
            else
                return "-";

            // ETA to waypoint (section average speed)
        }
        else if (field == 70) {
            if (TrackData.activeWaypoint != null && ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed > 0)
                return formatDateTime(new Date(Alerts.currentTime + (long)(TrackData.waypointDistance * 1000 / ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed)), 11, true);
            else
                return "-";

            // Gradient to waypoint
        }
        else if (field == 104) {
            if (TrackData.activeWaypoint == null) {
                return "-";
            }
            else if (TrackData.waypointDistance < 10) {
                return "-";
            }
            else {
                // A waypoint altitude of exactly 0 is taken as unknown. The gradient is the
                // altitude difference from the smoothed position divided by the horizontal
                // distance, and distances under 10 m show "-".
                if (TrackData.activeWaypoint.position.altitude == 0)
                    return "-";
                else
                    return formatGradient((TrackData.activeWaypoint.position.altitude - JourneyTracker.smoothedPoint.altitude) / TrackData.waypointDistance);
            }

            // Height gain to waypoint
        }
        else if (field == 105) {
            if (TrackData.activeWaypoint == null) {
                return "-";
            }
            else {
                if (TrackData.activeWaypoint.position.altitude == 0)
                    return "-";
                else
                    return formatSigned(TrackData.activeWaypoint.position.altitude - JourneyTracker.smoothedPoint.altitude);
            }

            // Vertical speed
        }
        else if (field == 28) {
            if (GpsBluetoothReader.sentenceParsed) {
                if (GpsBluetoothReader.connected) {
                    // The three branches follow verticalSpeedFactor: 1 is m/s, 0 is m/min and any
                    // other value is ft/min. Decimals are dropped at large magnitudes: 2 m/s gives
                    // "120 m/min", and 0.5 m/s gives "98 ft/min".
                    double verticalSpeed = TrackData.verticalSpeed;
                    if (AppState.verticalSpeedUnit == 1) {
                        if (Math.abs(verticalSpeed) >= 100)
                            return formatFixed(verticalSpeed, 0) + " m/s";
                        else if (Math.abs(verticalSpeed) >= 2)
                            return formatFixed(verticalSpeed, 1) + " m/s";
                        else
                            return formatFixed(verticalSpeed, 2) + " m/s";
                    }
                    else if (AppState.verticalSpeedUnit == 0) {
                        // One m/s is 60 m/min, so decimals stop at about 1.67 m/s.
                        if (Math.abs(verticalSpeed * 60) >= 100)
                            return formatFixed(verticalSpeed * 60, 0) + " m/min";
                        else
                            return formatFixed(verticalSpeed * 60, 1) + " m/min";
                    }
                    else {
                        // Dividing by 0.3048 gives feet per minute; decimals stop at 10 ft/min.
                        if (Math.abs(verticalSpeed * 60 / 0.3048) >= 10)
                            return formatFixed(verticalSpeed * 60 / 0.3048, 0) + " ft/min";
                        else
                            return formatFixed(verticalSpeed * 60 / 0.3048, 1) + " ft/min";
                    }

                }
                else {
                    return "n/a";
                }
            }
            else {
                return "--";
            }

            // Gradient
        }
        else if (field == 72) {
            return formatGradient(TrackData.gradient);

            // Total distance ascended
        }
        else if (field == 26) {
            return "";

            // Total distance descended
        }
        else if (field == 27) {
            return "";

            // Location
        }
        else if (field == 103) {
            // The place must be refreshed before nearestRouteSegment is read; null means no
            // segment is near.
            TrackData.updateCurrentPlace();
            if (TrackData.nearestRouteSegment == null)
                return "n/a";
            return TrackData.nearestRouteSegment.describe();

            // Free memory
        }
        else if (field == 31) {
            return formatBytes(runtime.freeMemory());

            // Used memory
        }
        else if (field == 30) {
            return formatBytes(runtime.totalMemory() - runtime.freeMemory());

            // Total memory
        }
        else if (field == 32) {
            return formatBytes(runtime.totalMemory());

            // GPS data bytes
        }
        else if (field == 36) {
            return formatBytes(TrackData.gpsDataBytes);

            // GPS status
        }
        else if (field == 73) {
            return GpsBluetoothReader.gpsStatus;

            // Last web response at
        }
        else if (field == 39) {
            return TrackData.trackStatusText;

            // Last NMEA sentence
        }
        else if (field == 38) {
            return GpsBluetoothReader.lastGga;

            // Last raw data sentence
        }
        else if (field == 37) {
            return GpsBluetoothReader.lastRmc;

            // Route points
        }
        else if (field == 40) {
            // The active index is shown from 1: the first route point reads "(1)".
            if (TrackData.activeRoutePoint == null) {
                return String.valueOf(TrackData.routeCount);
            }
            else {
                return String.valueOf(TrackData.routeCount) + " (" + String.valueOf(TrackData.activeRouteIndex + 1) + ")";
            }

            // Bearing to next route point
        }
        else if (field == 41) {
            if (TrackData.activeRoutePoint == null)
                return "-";
            else
                return formatBearing(TrackData.routeBearing, true);

            // Distance to next route point
        }
        else if (field == 42) {
            if (TrackData.activeRoutePoint == null)
                return "-";
            else
                return formatDistance(TrackData.distanceToActive);

            // Route length
        }
        else if (field == 43) {
            return formatDistance(TrackData.routeLength);

            // Route completion
        }
        else if (field == 44) {
            // A zero route length gives "-" before any division by it.
            if (TrackData.activeRoutePoint == null || TrackData.routeLength == 0)
                return "-";
            // coords.distance is the cumulative route distance at the active point, so progress is
            // that minus what remains to reach it. Example: a 10000 m route with the active point
            // at 4000 m and 500 m to go gives 35.0%. Progress that would be negative shows "-".
            if (TrackData.activeRoutePoint.coords.distance < TrackData.distanceToActive)
                return "-";
            else
                return formatFixed(100.0 * (TrackData.activeRoutePoint.coords.distance - TrackData.distanceToActive) / TrackData.routeLength, 1) + "%";

            // Route remaining
        }
        else if (field == 45) {
            if (TrackData.activeRoutePoint == null)
                return "-";
            else if (TrackData.routeMode == 1) {
                // Remaining is the length after the active point plus the distance to reach it.
                // Route mode 1 uses the stepped rounding of formatDistanceFine.
                return formatDistanceFine(TrackData.routeLength - TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive);
            }
            else {
                return formatDistance(TrackData.routeLength - TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive);
            }

            // Time remaining
        }
        else if (field == 69) {
            // Remaining metres times 1000, divided by the section average speed in m/s, gives
            // milliseconds; a speed of zero or less gives "-".
            if (TrackData.activeRoutePoint == null || ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed <= 0)
                return "-";
            else
                return formatHmsShort((long)(1000.0 * (TrackData.routeLength - TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive) / ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed));

            // ETA (section average speed)
        }
        else if (field == 68) {
            if (TrackData.activeRoutePoint == null || ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed <= 0)
                return "-";
            else
                return formatDateTime(new Date(Alerts.currentTime + (long)(1000.0 * (TrackData.routeLength - TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive) / ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed)), 12, true);

            // Gradient to next route point
        }
        else if (field == 106) {
            if (TrackData.activeRoutePoint == null) {
                return "-";
            }
            else if (TrackData.distanceToActive < 10) {
                return "-";
            }
            else {
                if (TrackData.activeRoutePoint.coords.altitude == 0)
                    return "-";
                else
                    return formatGradient((TrackData.activeRoutePoint.coords.altitude - JourneyTracker.smoothedPoint.altitude) / TrackData.distanceToActive);
            }

            // Height gain to next route point
        }
        else if (field == 107) {
            if (TrackData.activeRoutePoint == null) {
                return "-";
            }
            else {
                if (TrackData.activeRoutePoint.coords.altitude == 0)
                    return "-";
                else
                    return formatSigned(TrackData.activeRoutePoint.coords.altitude - JourneyTracker.smoothedPoint.altitude);
            }

            // Ascent remaining
        }
        else if (field == 108) {
            if (TrackData.activeRoutePoint == null) {
                return formatAltitude(TrackData.routeAscent);
            }
            else {
                // Ascent remaining adds the climb to the active point only when that point is
                // above the smoothed current altitude.
                return formatAltitude(TrackData.routeAscent + (TrackData.activeRoutePoint.coords.altitude > JourneyTracker.smoothedPoint.altitude ? TrackData.activeRoutePoint.coords.altitude - JourneyTracker.smoothedPoint.altitude : 0.0F));
            }

            // Descent remaining
        }
        else if (field == 109) {
            if (TrackData.activeRoutePoint == null) {
                return formatAltitude(TrackData.routeDescent);
            }
            else {
                // When the active point is lower, subtracting the negative difference adds the
                // drop: a point 20 m below adds 20 m.
                return formatAltitude(TrackData.routeDescent - (TrackData.activeRoutePoint.coords.altitude < JourneyTracker.smoothedPoint.altitude ? TrackData.activeRoutePoint.coords.altitude - JourneyTracker.smoothedPoint.altitude : 0.0F));
            }

            // Distance to next junction
        }
        else if (field == 101) {
            if (TrackData.activeRoutePoint == null || TrackData.nextRoutePoint == null) {
                return "-";
            }
            else {
                // The cumulative distance between the two points, plus what remains to reach the
                // active one.
                return formatDistanceFine(TrackData.nextRoutePoint.coords.distance - TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive);
            }

            // At next junction
        }
        else if (field == 100) {
            // No next point, or a next point with no label, shows "-".
            if (TrackData.nextRoutePoint == null || TrackData.nextRoutePoint.label == null) {
                return "-";
            }
            else {
                return TrackData.nextRoutePoint.label;
            }

            // Current location
        }
        else if (field == 102) {
            if (TrackData.previousTrackRoutePoint == null || TrackData.previousTrackRoutePoint.label == null) {
                return "-";
            }
            else {
                return TrackData.previousTrackRoutePoint.label;
            }

            // Section length
        }
        else if (field == 61) {
            return formatDistance(TrackData.currentTrackSection().distance);

            // Section name
        }
        else if (field == 56) {
            return "Section Name";

            // Section points
        }
        else if (field == 59) {
            return String.valueOf(TrackData.currentTrackSection().pointCount);

            // Section average speed
        }
        else if (field == 58) {
            return formatSpeed(TrackData.currentTrackSection().averageSpeed, true);

            // Section maximum speed
        }
        else if (field == 57) {
            return formatSpeed(TrackData.currentTrackSection().maxSpeed, true);

            // Section duration
        }
        else if (field == 60) {
            return formatHmsShort(TrackData.currentTrackSection().movingTime);

            // Section start time
        }
        else if (field == 62) {
            return formatDateTime(new Date(TrackData.currentTrackSection().startTime), 11, true);

            // Section end time
        }
        else if (field == 63) {
            return formatDateTime(new Date(TrackData.currentTrackSection().endTime), 11, true);

            // Section start and end time
        }
        else if (field == 67) {
            // A section needs at least two points before a start-to-end range means anything.
            if (TrackData.currentTrackSection().pointCount > 1)
                return formatTimeRange(TrackData.currentTrackSection().startTime, TrackData.currentTrackSection().endTime);
            else
                return "-";

            // Time above threshold
        }
        else if (field == 85) {
            // The percentage is a truncated integer: 600000 ms above target out of 1800000 ms
            // moving gives "0:10 .00 (33%)". It is omitted when moving time is zero.
            if (AppState.targetSpeed > 0)
                return formatHmsShort(TrackData.currentTrackSection().timeAboveTarget)
                        + (TrackData.currentTrackSection().movingTime > 0 ? " ("
                        + (int)(100L * TrackData.currentTrackSection().timeAboveTarget / TrackData.currentTrackSection().movingTime) + "%)" : "");
            else
                return "n/a";

            // Distance above threshold
        }
        else if (field == 87) {
            // Same pattern for distance; the percentage is truncated and omitted when the section
            // distance is zero.
            if (AppState.targetSpeed > 0)
                return formatDistance(TrackData.currentTrackSection().distanceAboveTarget)
                        + (TrackData.currentTrackSection().distance > 0 ? " ("
                        + (int)(100.0 * TrackData.currentTrackSection().distanceAboveTarget / TrackData.currentTrackSection().distance) + "%)" : "");
            else
                return "n/a";

            // Target speed
        }
        else if (field == 88) {
            if (AppState.targetSpeed > 0)
                return formatSpeed(AppState.targetSpeed, true);
            else
                return "n/a";

            // Area enclosed
        }
        else if (field == 99) {
            // The absolute value makes a negative sum still show as a positive area.
            double area = Math.abs(TrackData.currentTrackSection().areaSum + TrackData.currentTrackSection().areaClosingTerm);
            // Divisors are square metres per unit: 2589988.110336 per square mile, 4046.8564224
            // per acre and 0.09290304 per square foot.
            if (AppState.areaUnit == 1) {
                if (area > 250000000)
                    return formatFixed(area / 2589988.110336, 0) + " M\u00b2";
                else if (area > 25000000)
                    return formatFixed(area / 2589988.110336, 1) + " M\u00b2";
                else if (area > 2500000)
                    return formatFixed(area / 2589988.110336, 2) + " M\u00b2";
                else if (area > 250000)
                    return formatFixed(area / 4046.8564224, 1) + " acres";
                else if (area > 10000)
                    return formatFixed(area / 4046.8564224, 2) + " acres";
                else
                    return formatFixed(area / 0.09290304, 0) + " sqft";
            }
            else {
                // Metric bands: km² above 1000000 m², hectares (10000 m² each) above 5000 m², and
                // square metres below that.
                if (area > 100000000)
                    return formatFixed(area / 1000000.0, 0) + " km\u00b2";
                else if (area > 10000000)
                    return formatFixed(area / 1000000.0, 1) + " km\u00b2";
                else if (area > 1000000)
                    return formatFixed(area / 1000000.0, 2) + " km\u00b2";
                else if (area > 100000)
                    return formatFixed(area / 10000.0, 1) + " ha";
                else if (area > 5000)
                    return formatFixed(area / 10000.0, 2) + " ha";
                else
                    return formatFixed(area, 0) + " sqm";
            }

            // Ascent
        }
        else if (field == 64) {
            return formatAltitude(TrackData.currentTrackSection().ascent);

            // Descent
        }
        else if (field == 65) {
            return formatAltitude(TrackData.currentTrackSection().descent);

            // Altitude minimum/maximum
        }
        else if (field == 79) {
            // The section's lower and upper corners supply the lowest and highest altitudes.
            return formatAltitudePair(TrackData.currentTrackSection().lowerCorner.altitude, TrackData.currentTrackSection().upperCorner.altitude);

            // Gradient minimum/maximum
        }
        else if (field == 78) {
            return formatGradientPair(TrackData.currentTrackSection().minGradient, TrackData.currentTrackSection().maxGradient);

            // Energy (walking)
        }
        else if (field == 80) {
            // "n/a" when the section average speed is above the first column of the table's last
            // row, meaning the speed lies outside the table.
            if (TrackData.currentTrackSection().averageSpeed > TrackData.walkingCalorieTable[TrackData.walkingCalorieTable.length - 1][0])
                return "n/a";
            else
                return formatCalories(TrackData.currentTrackSection().walkingCalories);

            // Energy (running)
        }
        else if (field == 81) {
            if (TrackData.currentTrackSection().averageSpeed > TrackData.speedGradientTable[TrackData.speedGradientTable.length - 1][0])
                return "n/a";
            else
                return formatCalories(TrackData.currentTrackSection().runningCalories);

            // Energy (cycling)
        }
        else if (field == 82) {
            if (TrackData.currentTrackSection().averageSpeed > TrackData.cyclingCalorieTable[TrackData.cyclingCalorieTable.length - 1][0])
                return "n/a";
            else
                return formatCalories(TrackData.currentTrackSection().cyclingCalories);

            // Section
        }
        else if (field == 66) {
            // Route index 0 means all sections. The count shown is one less than the size of
            // trackSections.
            if (AppState.routeIndex == 0)
                return "All (" + (TrackData.trackSections.size() - 1) + ")";
            else
                return AppState.routeIndex + " (of " + (TrackData.trackSections.size() - 1) + ")";

            // Stopwatch elapsed time
        }
        else if (field == 91) {
            // In accumulate mode the time since the last checkpoint is added to the stored elapsed
            // time.
            if (AppState.stopwatchAccumulate)
                return formatHmsMillis(TrackData.stopwatchElapsed + System.currentTimeMillis() - JourneyTracker.checkpoint.time);
            else
                return formatHmsMillis(TrackData.stopwatchElapsed);

            // Stopwatch distance travelled
        }
        else if (field == 92) {
            if (AppState.stopwatchAccumulate)
                return formatDistance(TrackData.stopwatchDistance + TrackData.pendingDistance);
            else
                return formatDistance(TrackData.stopwatchDistance);

            // Stopwatch average speed
        }
        else if (field == 94) {
            // This running total is used only for the zero guard when not accumulating; that
            // branch divides by the stored elapsed time instead.
            long stopwatchElapsed = TrackData.stopwatchElapsed + System.currentTimeMillis() - JourneyTracker.checkpoint.time;
            // Speed is distance over elapsed milliseconds times 1000, giving metres per second for
            // formatSpeed.
            if (stopwatchElapsed <= 0)
                return "-";
            else if (AppState.stopwatchAccumulate)
                return formatSpeed(1000.0 * (TrackData.stopwatchDistance + TrackData.pendingDistance) / stopwatchElapsed, true);
            else
                return TrackData.stopwatchElapsed == 0 ? "-" : formatSpeed(1000.0 * TrackData.stopwatchDistance / TrackData.stopwatchElapsed, true);

            // Otherwise
        }
        else {
            // Any code without a branch gives "-".
            return "-";
        }

    }

    /**
     * Returns the caption for the same field codes that formatField uses. Most captions are fixed.
     * Some follow current state: grid format, accuracy mode, active waypoint or route point,
     * target speed and stopwatch mode. Codes with no branch give "-".
     */
    protected static String fieldLabel(int field) {

        // Latitude
        if (field == 1) {
            return "Latitude";

            // Longitude
        }
        else if (field == 2) {
            return "Longitude";

            // Latitude/longitude
        }
        else if (field == 97) {
            // Matches formatField code 97, which shows only latitude when no grid format is set.
            if (AppState.gridFormat == 0)
                return "Latitude";
            else
                return "Latitude/Longitude";

            // Longitude/grid reference for stacked display
        }
        else if (field == 98) {
            if (AppState.gridFormat == 0)
                return "Longitude";
            else {
                // Captions are indexed by the grid format setting.
                byte gridFormat = AppState.gridFormat;
                String[] gridLabels = {"None", "UK National Grid Ref", "UK National Grid Ref", "UK National Grid Ref",
                        "UK National Grid E/N", "UTM (WGS84 Datum)", "UTM (ED50 Datum)", "Street Name"};
                // A setting outside the array falls back to the first caption, "None".
                return (gridFormat >= 0 && gridFormat < gridLabels.length ? gridLabels[gridFormat] : gridLabels[0]);
            }

            // Altitude
        }
        else if (field == 3) {
            return "Altitude";

            // Date
        }
        else if (field == 4) {
            return "Date";

            // Time
        }
        else if (field == 5) {
            return "Time";

            // Speed
        }
        else if (field == 6) {
            return "Speed";

            // Average speed
        }
        else if (field == 35) {
            return "Average Speed";

            // Energy
        }
        else if (field == 110) {
            return "Kinetic Energy";

            // Acceleration
        }
        else if (field == 7) {
            return "Acceleration";

            // Satellites used
        }
        else if (field == 8) {
            return "Satellites";

            // HDOP/VDOP
        }
        else if (field == 9) {
            return "HDOP/VDOP";

            // Satellites used (horizontal accuracy for stacked format)
        }
        else if (field == 111) {
            if (AppState.useAccuracy)
                return "Horiz.Acc";
            else
                return "Satellites";

            // HDOP/VDOP (vertical accuracy for stacked format)
        }
        else if (field == 112) {
            if (AppState.useAccuracy)
                return "Vert.Acc";
            else
                return "HDOP/VDOP";

            // Travelled distance
        }
        else if (field == 10) {
            return "Distance";

            // Total distance
        }
        else if (field == 74) {
            return "Total Dist.";

            // Highest speed
        }
        else if (field == 11) {
            return "Max Speed";

            // Highest acceleration
        }
        else if (field == 12) {
            return "Max Accel";

            // Lowest acceleration
        }
        else if (field == 13) {
            return "Min Accel";

            // Move time
        }
        else if (field == 14) {
            return "Time Moving";

            // Total time
        }
        else if (field == 15) {
            return "Total Time";

            // Services status
        }
        else if (field == 33) {
            return "Snt/Rcd/Fld";

            // Points sent
        }
        else if (field == 16) {
            return "Sent";

            // Points failed
        }
        else if (field == 17) {
            return "Failed";

            // Bytes sent
        }
        else if (field == 18) {
            return "Bytes Sent";

            // Bytes received
        }
        else if (field == 19) {
            return "Bytes Recd";

            // Total bytes sent
        }
        else if (field == 75) {
            return "Tot.Bytes Snt";

            // Total bytes received
        }
        else if (field == 76) {
            return "Tot.Bytes Rcd";

            // Selected waypoint
        }
        else if (field == 93) {
            // The waypoint's kind indexes the type-name array.
            if (TrackData.activeWaypoint == null)
                return "Selected Waypoint";
            else
                return AppState.waypointTypeNames[TrackData.activeWaypoint.kind] + ':';

            // Waypoint and user counts
        }
        else if (field == 77) {
            return "Waypnts/Usrs";

            // Waypoint count
        }
        else if (field == 20) {
            return "Waypoints";

            // User count
        }
        else if (field == 21) {
            return "Live Users";

            // Track point count
        }
        else if (field == 22) {
            return "Track Points";

            // Compass
        }
        else if (field == 29) {
            return "Compass";

            // Bearing
        }
        else if (field == 23) {
            return "Bearing";

            // Bearing to waypoint
        }
        else if (field == 24) {
            return "Brg to Wpt";

            // Heading to waypoint
        }
        else if (field == 90) {
            return "Hdg to Wpt";

            // VMG to waypoint
        }
        else if (field == 89) {
            return "VMG to Wpt";

            // Distance to waypoint
        }
        else if (field == 25) {
            return "Dist to Wpt";

            // ETA to waypoint (section average speed)
        }
        else if (field == 70) {
            // The caption repeats the average speed that the ETA is based on, written compactly.
            if (TrackData.activeWaypoint != null && ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed > 0)
                return "ETA (" + formatSpeedShort(((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed, true) + ")";
            else
                return "WPT ETA";

            // Time to waypoint (section average speed)
        }
        else if (field == 71) {
            return "Time to Wpt";

            // ETA to waypoint (VMG)
        }
        else if (field == 95) {
            return "ETA (VMG)";

            // Gradient to waypoint
        }
        else if (field == 104) {
            return "Grad to Wpt";

            // Height gain to waypoint
        }
        else if (field == 105) {
            return "Height to Wpt";

            // Time to waypoint (VMG)
        }
        else if (field == 96) {
            return "Time (VMG)";

            // Vertical speed
        }
        else if (field == 28) {
            return "Vert.Speed";

            // Gradient
        }
        else if (field == 72) {
            return "Gradient";

            // Sun altitude
        }
        else if (field == 83) {
            return "Sun Alt.";

            // Sun azimuth
        }
        else if (field == 84) {
            return "Sun Azimuth";

            // Moon altitude
        }
        else if (field == 114) {
            return "Moon Alt.";

            // Moon azimuth
        }
        else if (field == 113) {
            return "Moon Azimuth";

            // Total Ascent
        }
        else if (field == 26) {
            return "Total Ascent";

            // Total Descent
        }
        else if (field == 27) {
            return "Total Descent";

            // Location
        }
        else if (field == 103) {
            return "Location";

            // Free memory
        }
        else if (field == 31) {
            return "Memory Free";

            // Used memory
        }
        else if (field == 30) {
            return "Memory Used";

            // Total memory
        }
        else if (field == 32) {
            return "Total Memory";

            // GPS data
        }
        else if (field == 36) {
            return "GPS Data";

            // GPS status
        }
        else if (field == 73) {
            // Shows the byte count once GPS data has arrived, and before that the time the reader
            // started.
            return "GPS Status (" + (TrackData.gpsDataBytes > 0
                    ? formatBytes(TrackData.gpsDataBytes)
                    : formatDateTime(new Date(GpsBluetoothReader.startTimeMillis), 2, true))
                    + " #" + TrackData.gpsStatusCount + ")";

            // Last web response
        }
        else if (field == 39) {
            // The tick difference is scaled by 1000 before formatMinutesSeconds, so it is read as
            // seconds; no age is added until a response has been recorded.
            return "Last Web Response"
                    + (TrackData.lastWebResponse > 0 ? " ("
                    + formatMinutesSeconds(1000L * (Alerts.tickCount - TrackData.lastWebResponse)) + ")" : "");

            // Last NMEA sentence
        }
        else if (field == 38) {
            return AppState.useAccuracy ? "GPS Data 2" : "GPS GPGGA Data";

            // Last raw data sentence
        }
        else if (field == 37) {
            return AppState.useAccuracy ? "GPS Data 1" : "GPS GPRMC Data";

            // Route points
        }
        else if (field == 40) {
            return "Points";

            // Route bearing
        }
        else if (field == 41) {
            return "Bearing";

            // Route next point
        }
        else if (field == 42) {
            return "Next Pt";

            // Route length
        }
        else if (field == 43) {
            return "Length";

            // Route completion
        }
        else if (field == 44) {
            return "Completed";

            // Route remaining
        }
        else if (field == 45) {
            return "Remaining";

            // Ascent remaining
        }
        else if (field == 108) {
            if (TrackData.activeRoutePoint == null) {
                return "Total Ascent";
            }
            else {
                return "Ascent Remaing";
            }

            // Descent remaining
        }
        else if (field == 109) {
            if (TrackData.activeRoutePoint == null) {
                return "Total Descent";
            }
            else {
                return "Descent Remaing";
            }

            // Gradient to next
        }
        else if (field == 106) {
            return "Gradient";

            // Height gain to next
        }
        else if (field == 107) {
            return "Height";

            // Time left
        }
        else if (field == 69) {
            return "Time Left";

            // ETA (section average speed)
        }
        else if (field == 68) {
            // The same test as formatField code 68 decides whether the caption gets the speed.
            if (TrackData.activeRoutePoint == null || ((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed <= 0) {
                return "ETA";
            }
            else {
                return "ETA (" + formatSpeedShort(((BoundingBox) TrackData.trackSections.lastElement()).averageSpeed, true) + ")";
            }

            // Section length
        }
        else if (field == 61) {
            return "Distance";

            // Section name
        }
        else if (field == 56) {
            return "Name";

            // Section points
        }
        else if (field == 59) {
            return "Points";

            // Section average speed
        }
        else if (field == 58) {
            return "Avg Speed";

            // Section maximum speed
        }
        else if (field == 57) {
            return "Max Speed";

            // Section duration
        }
        else if (field == 60) {
            return "Duration";

            // Section start and end times
        }
        else if (field == 67) {
            return "Start/End Times";

            // Section start time
        }
        else if (field == 62) {
            return "Start";

            // Section end time
        }
        else if (field == 63) {
            return "End";

            // Section ascent
        }
        else if (field == 64) {
            return "Ascent";

            // Section descent
        }
        else if (field == 65) {
            return "Descent";

            // Gradient minimum/maximum
        }
        else if (field == 78) {
            return "Grad.Min/Max";

            // Altitude minimum/maximum
        }
        else if (field == 79) {
            return "Alt.Min/Max";

            // Section identifier
        }
        else if (field == 66) {
            return "Section";

            // Area enclosed
        }
        else if (field == 99) {
            return "Area Enclosed";

            // Energy (cycling)
        }
        else if (field == 82) {
            return "Energy(Cycl.)";

            // Energy (running)
        }
        else if (field == 81) {
            return "Energy(Rung.)";

            // Energy (walking)
        }
        else if (field == 80) {
            return "Energy(Wlkg.)";

            // Speed threshold time
        }
        else if (field == 85) {
            // The threshold speed is built into the caption, e.g. "Dur. >12kmh".
            return AppState.targetSpeed > 0 ? "Dur. >" + formatSpeedShort(AppState.targetSpeed, true) : "Dur. > --";

            // Speed threshold distance
        }
        else if (field == 87) {
            return AppState.targetSpeed > 0 ? "Dist >" + formatSpeedShort(AppState.targetSpeed, true) : "Dist > --";

            // Target speed
        }
        else if (field == 88) {
            return "Target Speed";

            // Stopwatch elapsed time
        }
        else if (field == 91) {
            // The ">" marks accumulate mode, where the value keeps growing.
            return (AppState.stopwatchAccumulate ? "Stopwatch >" : "Stopwatch");

            // Stopwatch distance travelled
        }
        else if (field == 92) {
            return "S/W Trip Dst";

            // Stopwatch average speed
        }
        else if (field == 94) {
            return "S/W Avg. Spd";

            // Distance to next junction
        }
        else if (field == 101) {
            return "Dist to Junction";

            // Next junction
        }
        else if (field == 100) {
            return "At Next Junction";

            // Current location
        }
        else if (field == 102) {
            return "Current Location";

            // Solar system
        }
        else if (field == 115) {
            return "Solar System";

            // Otherwise
        }
        else {
            // Codes with no caption give "-", the same text formatField gives for unknown codes.
            return "-";
        }

    }

}
