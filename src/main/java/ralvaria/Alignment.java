package ralvaria;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The 3D track view (Visualisation): the recorded track and the route seen in perspective by a
 * camera looking at a centre point. RecordBuffer's apply*Control methods steer it.
 */
public final class Alignment {

    /**
     * Longitude degrees per latitude degree of the same ground length (1 / cos latitude) at the
     * current position.
     */
    protected static double scale = 1.0;

    /** Ground point the camera looks at, degrees. */
    protected double centerLat;
    protected double centerLon;
    /** Altitude (m) of the ground point; altitudes are drawn relative to it. */
    protected float elevation;
    /** Pixels per degree of latitude and of longitude at the centre. */
    protected double panScaleXFactor;
    protected double baseRange3;
    /** Bearing (deg) that points up the screen. */
    protected float cameraTilt;
    /** Camera tilt away from straight down, 0..72 deg. */
    protected float cameraAngle;
    /** Heading offset from the track direction while following the track in mode 2. */
    protected float cameraRoll;
    /** How the arrow keys steer: 0 pan, 1 orbit the camera, 2 move along / turn. */
    protected int displayMode;
    /** Highlighted track point, -1 for none. */
    protected int selectedIndex;
    /** Height exaggeration: altitudes are drawn 2^frameCount times their true scale. */
    protected int frameCount;

    public Alignment(Alerts owner) {
        // reset must run first so that scale matches this latitude when baseRange3 is derived
        // below.
        reset();
        centerLat = JourneyTracker.smoothedPoint.latitude;
        centerLon = JourneyTracker.smoothedPoint.longitude;
        elevation = JourneyTracker.smoothedPoint.altitude;
        panScaleXFactor = 20000.0;
        // At scale 2 the default 20000 pixels per degree of latitude gives 10000 per degree of
        // longitude, the same ground length per pixel on both axes.
        baseRange3 = panScaleXFactor / scale;
        cameraAngle = 40F;
        displayMode = 1;
        selectedIndex = -1;
        frameCount = 2;
    }

    /**
     * Recomputes scale for the latitude of the current position.
     */
    protected static void reset() {
        // Clamping the cosine at 0.01 keeps scale finite near the poles, at most 100. At latitude
        // 60 the cosine is 0.5, so scale is 2.
        scale = 1.0 / Math.max(0.01, Math.cos(Math.toRadians(JourneyTracker.smoothedPoint.latitude)));
    }

    /**
     * Zooms in (factor above 1) or out about the centre.
     */
    protected void scaleZoom(double factor) {
        // Zoom stays between 10 and 10 million pixels per degree. baseRange3 must be rederived on
        // every change so both axes keep the same ground scale.
        panScaleXFactor = Math.max(10.0, Math.min(1.0E7, panScaleXFactor * factor));
        baseRange3 = panScaleXFactor / scale;
    }

    // Working values of one paint
    private int cx, cy;
    private double focus, sinT, cosT, sinA, cosA, heightScale;
    private int px, py;

    /**
     * Projects a point onto the screen, leaving it in px/py. False when it is behind the camera.
     */
    private boolean project(double lat, double lon, float alt) {
        final double east = (lon - centerLon) * baseRange3;
        final double north = (lat - centerLat) * panScaleXFactor;
        final double up = (alt - elevation) * heightScale;
        // Rotates the offsets so that bearing cameraTilt points up the screen. With a tilt of 90,
        // a point east of the centre comes out straight ahead.
        final double right = east * cosT - north * sinT;
        final double ahead = east * sinT + north * cosT;
        // The camera sits focus pixels from the centre, tilted back by cameraAngle
        final double depth = ahead * sinA - up * cosA + focus;
        // Points behind the camera or closer than a twentieth of the focus distance are dropped,
        // which keeps the division below bounded.
        if (depth < focus / 20)
            return false;
        px = cx + (int) (right * focus / depth);
        py = cy - (int) ((ahead * cosA + up * sinA) * focus / depth);
        return true;
    }

    /**
     * Draws the view over the whole canvas.
     */
    protected void paint(Graphics g) {
        final int width = Alerts.screenWidth, height = Alerts.screenHeight;
        // The view is made before the first fix: until it has a place it takes the position
        if (centerLat == 0 && centerLon == 0) {
            reset();
            centerLat = JourneyTracker.smoothedPoint.latitude;
            centerLon = JourneyTracker.smoothedPoint.longitude;
            elevation = JourneyTracker.smoothedPoint.altitude;
            baseRange3 = panScaleXFactor / scale;
        }
        cx = width / 2;
        cy = height / 2;
        // On a 240 by 320 screen this is 640, so a ground point level with the centre is drawn at
        // scale 1.
        focus = 2 * Math.max(width, height);
        sinT = Math.sin(Math.toRadians(cameraTilt));
        cosT = Math.cos(Math.toRadians(cameraTilt));
        sinA = Math.sin(Math.toRadians(cameraAngle));
        cosA = Math.cos(Math.toRadians(cameraAngle));
        // Converts to pixels per metre of height, taking 111320 m per degree of latitude. It is
        // then doubled frameCount times, or halved for a negative count, so frameCount 2 draws
        // heights four times true scale.
        heightScale = panScaleXFactor / 111320.0;
        for (int i = 0; i < frameCount; i++)
            heightScale *= 2;
        for (int i = 0; i > frameCount; i--)
            heightScale /= 2;

        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        // Ground grid around the centre, one square per quarter of the width
        g.setColor(0xDDDDDD);
        // Nine lines each way, a quarter width apart, cover a square two screen widths across.
        final double step = width / 4.0;
        int x1, y1;
        for (int i = -4; i <= 4; i++) {
            for (int axis = 0; axis < 2; axis++) {
                final double a = i * step, b = 4 * step;
                // Axis 0 draws lines running ahead at a fixed right offset, and axis 1 lines
                // running across. A line is skipped when either end is dropped.
                if (!groundPoint(axis == 0 ? a : -b, axis == 0 ? -b : a))
                    continue;
                x1 = px;
                y1 = py;
                if (groundPoint(axis == 0 ? a : b, axis == 0 ? b : a))
                    g.drawLine(x1, y1, px, py);
            }
        }

        final Vector track = TrackData.trackPoints;
        GeoLocation p;
        boolean last = false;
        int lastX = 0, lastY = 0;

        // Drop lines from the track to the ground, then the track itself
        if (cameraAngle > 0) {
            g.setColor(0xBBBBDD);
            for (int i = 0; i < track.size(); i++) {
                p = (GeoLocation) track.elementAt(i);
                if (project(p.latitude, p.longitude, p.altitude)) {
                    // project overwrites px and py, so the track point is kept before its ground
                    // point is projected.
                    lastX = px;
                    lastY = py;
                    if (project(p.latitude, p.longitude, elevation))
                        g.drawLine(lastX, lastY, px, py);
                }
            }
        }
        g.setColor(0x0000CC);
        for (int i = 0; i < track.size(); i++) {
            p = (GeoLocation) track.elementAt(i);
            if (project(p.latitude, p.longitude, p.altitude)) {
                // A dropped point breaks the line, so no segment bridges the hidden part.
                if (last)
                    g.drawLine(lastX, lastY, px, py);
                lastX = px;
                lastY = py;
                last = true;
            } else
                last = false;
        }

        // Route
        last = false;
        g.setColor(0xCC0000);
        for (int i = 0; i < TrackData.routePoints.size(); i++) {
            p = ((GeoPoint) TrackData.routePoints.elementAt(i)).coords;
            if (project(p.latitude, p.longitude, p.altitude)) {
                g.fillRect(px - 2, py - 2, 5, 5);
                if (last)
                    g.drawLine(lastX, lastY, px, py);
                lastX = px;
                lastY = py;
                last = true;
            } else
                last = false;
        }

        // Selected point
        if (selectedIndex >= 0 && selectedIndex < track.size()) {
            p = (GeoLocation) track.elementAt(selectedIndex);
            if (project(p.latitude, p.longitude, p.altitude)) {
                g.setColor(0xFF8800);
                g.fillArc(px - 4, py - 4, 9, 9, 0, 360);
                g.setColor(0x000000);
                g.drawArc(px - 4, py - 4, 9, 9, 0, 360);
            }
        }

        // North pointer
        g.setColor(0x000000);
        x1 = width - 12;
        y1 = g.getFont().getHeight() + 12;
        // North is bearing 0 drawn rotated by cameraTilt, so with a tilt of 90 the pointer leans
        // left.
        g.drawLine(x1, y1, x1 - (int) (9 * sinT), y1 - (int) (9 * cosT));
        g.drawString("N", x1 - (int) (9 * sinT), y1 - (int) (9 * cosT), Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Projects a ground point given in screen-aligned pixels (right, ahead) from the centre.
     */
    private boolean groundPoint(double right, double ahead) {
        // This is the projection of project for a point at the centre's altitude, with the offsets
        // already in screen pixels, so there is no rotation or height term.
        final double depth = ahead * sinA + focus;
        if (depth < focus / 20)
            return false;
        px = cx + (int) (right * focus / depth);
        py = cy - (int) (ahead * cosA * focus / depth);
        return true;
    }
}
