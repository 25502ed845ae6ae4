package ralvaria;

/**
 * Position and appearance of one sky body, as computed by SkyCalculator. Angles are in degrees,
 * times in epoch seconds.
 */
public final class BodyPosition {

    protected float azimuth;
    protected float altitude;
    protected double localSiderealAngle;
    protected double rightAscension;
    protected double declination;
    /** AU; for the moon, the sun's distance from the Earth. */
    protected double distanceFromSun;
    /** AU; Earth radii for the moon. */
    protected double distanceFromEarth;
    /** Heliocentric ecliptic longitude (geocentric for the moon). */
    protected double orbitalPosition;
    protected float apparentDiameter;
    protected float apparentMagnitude;
    /** Lit fraction of the disc, 0..1. */
    protected float illumination;
    /** Lunation fraction, 0 new, 0.5 full. */
    protected float moonPhase;
    protected float elongation;
    /**
     * Rise and set times are epoch seconds held in an int, so they can only hold instants up to
     * 2^31 - 1 seconds after 1970.
     */
    protected int riseTime;
    protected int setTime;
    protected float riseAzimuth;
    protected float setAzimuth;
    protected float transitAltitude;
}
