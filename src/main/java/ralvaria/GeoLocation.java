package ralvaria;

/**
 * A position and track point (WGS-84 unless an ellipsoid is set), with the geodesy the app uses
 * and the math functions that CLDC 1.1's Math lacks.
 */
public final class GeoLocation {

    // Mean earth radius for the spherical formulas
    private static final double EARTH_RADIUS = 6371008.8;

    // WGS-84 ellipsoid
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;

    private static final double LN2 = 0.6931471805599453;
    private static final double LN10 = 2.302585092994046;

    // Position in degrees, altitude in metres
    protected double latitude;
    protected double longitude;
    protected float altitude;

    // Time of the fix in ms since 1970
    protected long time;

    // Point flags (2, 4, 8, 32 and 64 are used)
    protected int flags;

    // Speed at this point in m/s
    protected float speed;

    // Cumulative distance along the track or route in metres
    protected float distance;

    // Seconds since tracking started
    protected double elapsedSeconds;

    // Where the position came from
    protected byte source;

    // Offset in metres east and south of JourneyTracker.smoothedPoint
    protected float screenX, screenY;

    // Semi-major axis and eccentricity squared of the ellipsoid, null for WGS-84
    private double[] ellipsoid;

    public GeoLocation() {
    }

    public GeoLocation(double lat, double lon, double alt) {
        latitude = lat;
        longitude = lon;
        altitude = (float) alt;
    }

    public GeoLocation(double lat, double lon, double alt, long time) {
        this(lat, lon, alt);
        this.time = time;
    }

    protected final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    protected final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    protected final GeoLocation copy() {
        GeoLocation result = new GeoLocation();
        copyTo(this, result);
        return result;
    }

    /**
     * The ellipsoid array is shared, not cloned. setEllipsoid always installs a new array, so a
     * later change on one copy does not reach the other.
     */
    protected static void copyTo(GeoLocation from, GeoLocation to) {
        to.latitude = from.latitude;
        to.longitude = from.longitude;
        to.altitude = from.altitude;
        to.time = from.time;
        to.flags = from.flags;
        to.speed = from.speed;
        to.distance = from.distance;
        to.elapsedSeconds = from.elapsedSeconds;
        to.source = from.source;
        to.screenX = from.screenX;
        to.screenY = from.screenY;
        to.ellipsoid = from.ellipsoid;
    }

    /**
     * Puts the longitude back in -180..180 after an edit and refreshes the screen offsets.
     */
    protected final void recompute() {
        // The range is half open, so a longitude of exactly 180 becomes -180.
        longitude = wrapInRange(-180, 180, longitude);
        updateScreenPosition();
    }

    protected final void updateScreenPosition() {
        screenX = (float) screenX(JourneyTracker.smoothedPoint, this);
        screenY = (float) screenY(JourneyTracker.smoothedPoint, this);
    }

    // Metres east of ref
    protected static double screenX(GeoLocation ref, GeoLocation p) {
        // Flat projection scaled at ref's latitude. Wrapping the difference takes the short way
        // across the antimeridian: ref 179, p -179 gives 2 degrees east, not 358 west.
        return wrapInRange(-180, 180, p.longitude - ref.longitude) * GeoMath.metersPerDegree
                * Math.cos(Math.toRadians(ref.latitude));
    }

    // Metres south of ref (screen y grows downward)
    protected static double screenY(GeoLocation ref, GeoLocation p) {
        return (ref.latitude - p.latitude) * GeoMath.metersPerDegree;
    }

    /**
     * Moves smoothed onto current after a jump (e.g. a cell fix). Both take the speed of the jump
     * when time advanced.
     */
    protected static void updateMotion(GeoLocation current, GeoLocation smoothed) {
        // A smoothed time of 0 means no earlier fix. A later time is required so the divisor is
        // positive. Times are in ms, so 50 m over 10000 ms gives 5 m/s.
        if (smoothed.time > 0 && current.time > smoothed.time) {
            current.speed = (float) (groundDistance(smoothed, current) * 1000.0 / (current.time - smoothed.time));
        }
        smoothed.latitude = current.latitude;
        smoothed.longitude = current.longitude;
        smoothed.altitude = current.altitude;
        smoothed.time = current.time;
        smoothed.speed = current.speed;
        // Screen offsets are relative to JourneyTracker.smoothedPoint, so both are refreshed after
        // the move.
        current.updateScreenPosition();
        smoothed.updateScreenPosition();
    }

    // G E O D E S Y

    /**
     * Horizontal distance in metres on the WGS-84 ellipsoid.
     */
    protected static double groundDistance(GeoLocation a, GeoLocation b) {
        return inverse(a.latitude, a.longitude, b.latitude, b.longitude, false);
    }

    protected static double groundDistance(GeoLocation a, double lat, double lon) {
        return inverse(a.latitude, a.longitude, lat, lon, false);
    }

    /**
     * Distance in metres including the height difference.
     */
    protected static double distanceBetween(GeoLocation a, GeoLocation b) {
        double ground = groundDistance(a, b);
        double height = b.altitude - a.altitude;
        return Math.sqrt(ground * ground + height * height);
    }

    /**
     * Initial bearing from a to b in degrees, 0 to 360.
     */
    protected static double bearingBetween(GeoLocation a, GeoLocation b) {
        return inverse(a.latitude, a.longitude, b.latitude, b.longitude, true);
    }

    /**
     * Distance of p from the segment start-end in degrees of latitude (metres / 111319.5).
     */
    protected static double offsetFromLine(GeoLocation p, GeoLocation start, GeoLocation end) {
        // Flat frame centred on p, with longitudes shrunk by cos(latitude) so both axes are in
        // degrees of latitude. t is p's projection on the segment, clamped to its ends. A
        // zero-length segment gives the distance to start.
        double scale = Math.cos(Math.toRadians(p.latitude));
        double ax = wrapInRange(-180, 180, start.longitude - p.longitude) * scale;
        double ay = start.latitude - p.latitude;
        double bx = wrapInRange(-180, 180, end.longitude - p.longitude) * scale;
        double by = end.latitude - p.latitude;
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = 0;
        if (lengthSquared > 0) {
            t = -(ax * dx + ay * dy) / lengthSquared;
            if (t < 0) {
                t = 0;
            } else if (t > 1) {
                t = 1;
            }
        }
        dx = ax + t * dx;
        dy = ay + t * dy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Signed distance in metres of p from the great circle through start and end, positive when p
     * is right of the direction of travel.
     */
    protected static double crossTrackOffset(GeoLocation p, GeoLocation start, GeoLocation end) {
        // Angular distance along the sphere. The sign comes from sin(turn), which is positive when
        // the bearing to p is clockwise of the bearing to end.
        double angle = groundDistance(start, p) / EARTH_RADIUS;
        double turn = Math.toRadians(bearingBetween(start, p) - bearingBetween(start, end));
        return asin(Math.sin(angle) * Math.sin(turn)) * EARTH_RADIUS;
    }

    /**
     * Vincenty's inverse solution on WGS-84: the distance in metres, or the initial bearing in
     * degrees. Falls back to the sphere where the iteration does not converge (near-antipodal).
     */
    private static double inverse(double lat1, double lon1, double lat2, double lon2, boolean bearing) {
        double b = WGS84_A * (1 - WGS84_F);
        // Wrapping keeps the longitude difference in -180..180, so paths across the antimeridian
        // go the short way.
        double l = Math.toRadians(wrapInRange(-180, 180, lon2 - lon1));
        // Reduced latitudes on the auxiliary sphere.
        double u1 = atan((1 - WGS84_F) * Math.tan(Math.toRadians(lat1)));
        double u2 = atan((1 - WGS84_F) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l;
        double sinLambda, cosLambda, sinSigma, cosSigma, sigma, cosSqAlpha, cos2SigmaM, c;
        int iterations = 0;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            // Coincident points give 0 for distance and for bearing alike.
            if (sinSigma == 0) {
                // Same point
                return 0;
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            // On the equator cosSqAlpha is 0
            cos2SigmaM = cosSqAlpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha : 0;
            c = WGS84_F / 16 * cosSqAlpha * (4 + WGS84_F * (4 - 3 * cosSqAlpha));
            double previous = lambda;
            lambda = l + (1 - c) * WGS84_F * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            // Converged once lambda changes by under 1e-12 radians. After 100 rounds without that,
            // the sphere formulas below take over.
            if (Math.abs(lambda - previous) < 1e-12) {
                if (bearing) {
                    // The bearing uses the converged lambda and is wrapped into 0..360.
                    return wrapInRange(0, 360, Math.toDegrees(atan2(cosU2 * sinLambda,
                            cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)));
                }
                double uSq = cosSqAlpha * (WGS84_A * WGS84_A - b * b) / (b * b);
                double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
                double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
                double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                        - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
                return b * bigA * (sigma - deltaSigma);
            }
        } while (++iterations < 100);

        // Sphere
        double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
        if (bearing) {
            return wrapInRange(0, 360, Math.toDegrees(atan2(Math.sin(l) * Math.cos(phi2),
                    Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(l))));
        }
        double h = Math.sin((phi2 - phi1) / 2);
        double w = Math.sin(l / 2);
        h = h * h + Math.cos(phi1) * Math.cos(phi2) * w * w;
        // Haversine distance on the mean-radius sphere.
        return 2 * EARTH_RADIUS * atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // D A T U M S

    /**
     * States that latitude, longitude and altitude refer to this ellipsoid.
     */
    protected final void setEllipsoid(double semiMajor, double eccSquared) {
        ellipsoid = new double[] { semiMajor, eccSquared };
    }

    /**
     * Seven-parameter Helmert shift (metres, radians, scale as a fraction) applied to the
     * cartesian position; the result stays on the current ellipsoid.
     */
    protected final void applyDatumShift(double dx, double dy, double dz, double rx, double ry, double rz, double scale) {
        // Small-angle rotation matrix. The shifted cartesian point is read back on the current
        // ellipsoid, not a new one.
        double[] xyz = toCartesian();
        double x = dx + (1 + scale) * xyz[0] - rz * xyz[1] + ry * xyz[2];
        double y = dy + rz * xyz[0] + (1 + scale) * xyz[1] - rx * xyz[2];
        double z = dz - ry * xyz[0] + rx * xyz[1] + (1 + scale) * xyz[2];
        fromCartesian(x, y, z);
    }

    /**
     * Re-expresses the same point on another ellipsoid, which becomes the current one.
     */
    protected final void convertEllipsoid(double semiMajor, double eccSquared) {
        double[] xyz = toCartesian();
        // toCartesian reads the current ellipsoid, so the cartesian point must be taken before the
        // ellipsoid is replaced.
        setEllipsoid(semiMajor, eccSquared);
        fromCartesian(xyz[0], xyz[1], xyz[2]);
    }

    private double semiMajor() {
        return ellipsoid == null ? WGS84_A : ellipsoid[0];
    }

    private double eccSquared() {
        // WGS-84 eccentricity squared is f(2 - f), about 0.00669.
        return ellipsoid == null ? WGS84_F * (2 - WGS84_F) : ellipsoid[1];
    }

    private double[] toCartesian() {
        double e2 = eccSquared();
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double sinPhi = Math.sin(phi);
        // Prime-vertical radius of curvature at this latitude.
        double n = semiMajor() / Math.sqrt(1 - e2 * sinPhi * sinPhi);
        return new double[] {
            (n + altitude) * Math.cos(phi) * Math.cos(lambda),
            (n + altitude) * Math.cos(phi) * Math.sin(lambda),
            (n * (1 - e2) + altitude) * sinPhi
        };
    }

    private void fromCartesian(double x, double y, double z) {
        double a = semiMajor();
        double e2 = eccSquared();
        double p = Math.sqrt(x * x + y * y);
        // The first guess assumes zero height. Each round refines it, ending at 1e-13 radians or
        // after 20 rounds.
        double phi = atan2(z, p * (1 - e2));
        double n = a;
        double h = 0;
        for (int i = 0; i < 20; i++) {
            double sinPhi = Math.sin(phi);
            n = a / Math.sqrt(1 - e2 * sinPhi * sinPhi);
            // This height formula needs no division by cos(phi), so it also holds at the poles.
            h = p * Math.cos(phi) + z * sinPhi - a * a / n;
            double next = atan2(z, p * (1 - e2 * n / (n + h)));
            if (Math.abs(next - phi) < 1e-13) {
                phi = next;
                break;
            }
            phi = next;
        }
        latitude = Math.toDegrees(phi);
        longitude = Math.toDegrees(atan2(y, x));
        altitude = (float) h;
    }

    // P A R S I N G

    /**
     * Reads a latitude and longitude from free text such as 51°30'26"N 0°07'39"W,
     * N 51 30.437 W 0 07.653, 51.500°N,-0.127°E or a link holding "51.5,-0.127". Degree marks,
     * N/S/E/W letters or separators (, ; / newline) split the two coordinates. Text with no
     * coordinates gives 0,0.
     */
    protected static GeoLocation parse(String text) {
        GeoLocation result = new GeoLocation();
        if (text == null) {
            return result;
        }
        // Up to two coordinates of degrees, minutes and seconds
        double[][] parts = new double[2][3];
        int[] count = new int[2];
        char[] hemisphere = new char[2];
        boolean[] negative = new boolean[2];
        boolean marked = false;
        boolean secondNegative = false;
        int group = 0;
        int length = text.length();
        int i = 0;
        while (i < length && group < 2) {
            char ch = text.charAt(i);
            // A sign counts only when a digit or '.' follows it. A lone hyphen is just a
            // separator.
            boolean signed = (ch == '-' || ch == '+') && i + 1 < length
                    && (Character.isDigit(text.charAt(i + 1)) || text.charAt(i + 1) == '.');
            if (Character.isDigit(ch) || signed || (ch == '.' && i + 1 < length && Character.isDigit(text.charAt(i + 1)))) {
                int start = i;
                i++;
                while (i < length && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                double value;
                try {
                    value = Double.parseDouble(text.substring(start, i));
                } catch (NumberFormatException e) {
                    // Text such as "1.2.3" fails to parse and is skipped. i is already past it, so
                    // the loop still advances.
                    continue;
                }
                // The mark after the number says which part it is
                int slot = -1;
                if (i < length) {
                    char mark = text.charAt(i);
                    if (mark == '\u00b0' || mark == '\u00ba') {
                        slot = 0;
                    } else if (mark == '\'' || mark == '\u2032') {
                        slot = 1;
                    } else if (mark == '"' || mark == '\u2033') {
                        slot = 2;
                    }
                }
                if (slot >= 0) {
                    marked = true;
                    i++;
                }
                // Degrees, or a fourth number, begin the next coordinate
                if (count[group] > 0 && (slot == 0 || count[group] > 2)) {
                    group++;
                    if (group > 1) {
                        break;
                    }
                }
                // A minus on the first number negates the coordinate. A minus on a later number is
                // kept only for the two-bare-numbers case below.
                if (text.charAt(start) == '-') {
                    if (count[group] == 0) {
                        negative[group] = true;
                    } else {
                        secondNegative = true;
                    }
                }
                if (slot < 0) {
                    // Unmarked numbers fill the next part in order. Any extra ones overwrite
                    // seconds.
                    slot = Math.min(count[group], 2);
                }
                parts[group][slot] = Math.abs(value);
                count[group] = slot + 1;
            } else if (Character.isLowerCase(ch) || Character.isUpperCase(ch)) {
                int start = i;
                while (i < length && (Character.isLowerCase(text.charAt(i)) || Character.isUpperCase(text.charAt(i)))) {
                    i++;
                }
                char letter = Character.toUpperCase(ch);
                // Only single letters count. Words such as "North" are skipped whole.
                if (i - start == 1 && "NSEW".indexOf(letter) >= 0) {
                    if (count[group] > 0 && hemisphere[group] == 0) {
                        // Letter after the numbers ends the coordinate
                        hemisphere[group++] = letter;
                    } else {
                        // Letter before the numbers
                        if (count[group] > 0) {
                            group++;
                        }
                        if (group < 2) {
                            hemisphere[group] = letter;
                        }
                    }
                }
            } else {
                // Separators split only after a number, so leading or doubled separators are
                // ignored.
                if ((ch == ',' || ch == ';' || ch == '/' || ch == '\n') && count[group] > 0) {
                    group++;
                }
                i++;
            }
        }
        // Two bare numbers in one run are decimal latitude and longitude
        if (count[1] == 0 && !marked && hemisphere[0] == 0 && count[0] == 2) {
            parts[1][0] = parts[0][1];
            negative[1] = secondNegative;
            parts[0][1] = 0;
            count[0] = 1;
            count[1] = 1;
        }
        for (int g = 0; g < 2; g++) {
            double value = parts[g][0] + parts[g][1] / 60.0 + parts[g][2] / 3600.0;
            if (negative[g] || hemisphere[g] == 'S' || hemisphere[g] == 'W') {
                value = -value;
            }
            // E or W marks a longitude. So does the second coordinate without N or S. Hence "E 10
            // N 50" still puts 50 in latitude.
            if (hemisphere[g] == 'E' || hemisphere[g] == 'W' || (g == 1 && hemisphere[g] != 'N' && hemisphere[g] != 'S')) {
                result.longitude = value;
            } else {
                result.latitude = value;
            }
        }
        return result;
    }

    // M A T H

    /**
     * The angle in radians whose tangent is x (a slope as rise over run gives its angle).
     */
    protected static double atan(double x) {
        // NaN is the only value not equal to itself.
        if (x != x) {
            return x;
        }
        if (x > 1 || x < -1) {
            // For |x| > 1, atan(x) = ±pi/2 - atan(1/x), which brings the argument into -1..1.
            return (x > 0 ? Math.PI / 2 : -Math.PI / 2) - atan(1 / x);
        }
        // Halve the angle three times to speed up the series
        for (int i = 0; i < 3; i++) {
            // tan(a/2) = x / (1 + sqrt(1 + x^2)). Three halvings leave |x| <= tan(pi/32), about
            // 0.098, so the series converges quickly. The sum is scaled by 8.
            x = x / (1 + Math.sqrt(1 + x * x));
        }
        double square = x * x;
        double term = x;
        double sum = x;
        for (int n = 3; Math.abs(term) > 1e-19; n += 2) {
            term = -term * square;
            sum += term / n;
        }
        return sum * 8;
    }

    protected static double atan2(double y, double x) {
        if (x > 0) {
            return atan(y / x);
        } else if (x < 0) {
            // For x < 0 the result moves by pi into the correct half plane. y = 0 gives pi.
            return atan(y / x) + (y >= 0 ? Math.PI : -Math.PI);
        } else if (y > 0) {
            return Math.PI / 2;
        } else if (y < 0) {
            return -Math.PI / 2;
        }
        // Both zero gives 0.
        return y + x;
    }

    protected static double asin(double x) {
        if (x > 1 || x < -1) {
            return Double.NaN;
        }
        // atan2 avoids dividing by zero at x = ±1.
        return atan2(x, Math.sqrt(1 - x * x));
    }

    protected static double acos(double x) {
        if (x > 1 || x < -1) {
            return Double.NaN;
        }
        return atan2(Math.sqrt(1 - x * x), x);
    }

    /**
     * Natural logarithm.
     */
    protected static double ln(double x) {
        if (x != x || x < 0) {
            return Double.NaN;
        } else if (x == 0) {
            return Double.NEGATIVE_INFINITY;
        } else if (x == Double.POSITIVE_INFINITY) {
            return x;
        }
        // x = m * 2^e with m in [0.707, 1.414)
        int e = 0;
        // MIN_VALUE * 2^52 is the smallest normal double. Subnormals have no hidden bit, so they
        // are scaled into the normal range first.
        if (x < Double.MIN_VALUE * 4503599627370496.0) {
            // Subnormal: scale by 2^54 first
            x *= 18014398509481984.0;
            e = -54;
        }
        long bits = Double.doubleToLongBits(x);
        e += (int) ((bits >> 52) & 0x7ff) - 1023;
        // Forcing the exponent to zero gives m in [1, 2). For x = 8 this gives e = 3 and m = 1, so
        // ln = 3 ln2.
        double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
        // Halving above sqrt 2 keeps |s| <= 0.172, so the atanh series shrinks fast.
        if (m > 1.4142135623730951) {
            m /= 2;
            e++;
        }
        // ln(m) = 2 atanh(s)
        double s = (m - 1) / (m + 1);
        double square = s * s;
        double term = s;
        double sum = s;
        for (int n = 3; term > 1e-19 || term < -1e-19; n += 2) {
            term *= square;
            sum += term / n;
        }
        return e * LN2 + 2 * sum;
    }

    protected static double log10(double x) {
        return ln(x) / LN10;
    }

    private static double exp(double x) {
        if (x != x) {
            return x;
        } else if (x > 709.8) {
            return Double.POSITIVE_INFINITY;
        } else if (x < -745.2) {
            return 0;
        }
        // x = k ln2 + r with |r| <= ln2 / 2
        int k = (int) Math.floor(x / LN2 + 0.5);
        double r = x - k * LN2;
        double term = 1;
        double sum = 1;
        for (int n = 1; term > 1e-18 || term < -1e-18; n++) {
            term *= r / n;
            sum += term;
        }
        return sum * power(2.0, k);
    }

    protected static double sinh(double x) {
        // Below |x| = 1 the series avoids the cancellation in e - 1/e.
        if (x > -1 && x < 1) {
            double square = x * x;
            double term = x;
            double sum = x;
            for (int n = 2; term > 1e-19 || term < -1e-19; n += 2) {
                term *= square / (n * (n + 1));
                sum += term;
            }
            return sum;
        }
        double e = exp(x);
        return (e - 1 / e) / 2;
    }

    /**
     * base to the power exp (exp >= 0).
     */
    protected static int power(int base, int exp) {
        // A negative exp gives 1. Overflow wraps silently, as int arithmetic does.
        int result = 1;
        while (exp-- > 0) {
            result *= base;
        }
        return result;
    }

    protected static double power(double x, int n) {
        if (n < 0) {
            return 1 / power(x, -n);
        }
        double result = 1;
        // Squaring by bits: n = 5 multiplies x by x^4, using three squarings.
        while (n > 0) {
            if ((n & 1) != 0) {
                result *= x;
            }
            x *= x;
            n >>= 1;
        }
        return result;
    }

    /**
     * value wrapped into [min, max), e.g. 370 into 0..360 gives 10.
     */
    protected static double wrapInRange(double min, double max, double value) {
        double range = max - min;
        if (value >= min && value < max) {
            return value;
        }
        value -= range * Math.floor((value - min) / range);
        // Rounding can leave value equal to max, which maps to min. For example, -10 into 0..360
        // gives 350.
        return value < max ? value : min;
    }

    protected static double signOf(double value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * An angle in degrees as a byte of 256 steps per turn.
     */
    protected static byte toByteAngle(double degrees) {
        // Values that round to 256, such as 359.5, become 0 through the byte cast. 180 becomes 128
        // and is stored as -128.
        return (byte) (int) Math.floor(wrapInRange(0, 360, degrees) * 256.0 / 360.0 + 0.5);
    }

    /**
     * A byte angle from toByteAngle in degrees, 0 to 360.
     */
    protected static double azimuthDegrees(byte angle) {
        // Masking undoes the sign of the byte. Each step is 1.40625 degrees.
        return (angle & 0xff) * 360.0 / 256.0;
    }
}
