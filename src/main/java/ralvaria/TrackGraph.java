/*
 * Draws a scrollable, zoomable graph of the recorded track. The horizontal axis is chosen by
 * AppState.axisMode: point index, distance, absolute time or elapsed time, with speed and/or
 * elevation plotted above it. offset and scale define the visible horizontal window in axis units.
 * updateRange rebuilds the three ScaleCalculator axes from the track data and, while
 * AppState.flags[17] is set, pins the window to the newest data. paint clears the screen,
 * refreshes the ranges, draws the ruler, calls drawAxis for one or two stacked panels and then
 * draws a header for the marked point; drawAxis writes selectedIndex, which paint and scrollTo
 * read back. The key, drag and mode methods only change offset, scale, viewMode or the axis mode
 * and leave the redraw to the next paint, while the static helpers at the end open a URL and
 * derive a numeric device identifier.
 */
package ralvaria;

import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class TrackGraph {
    /**
     * Owner that supplies the fonts, drawTwoFontText and the midlet used by openBrowser; screen
     * metrics come from static fields of Alerts instead.
     */
    private Alerts host;

    /**
     * Left edge of the visible window in the current axis units: point index, distance as stored
     * in GeoLocation.distance, or milliseconds for the two time modes.
     */
    private double offset;
    /**
     * Width of the visible window in the same units as offset; toFraction maps offset to 0 and
     * offset + scale to 1.
     */
    private double scale;

    /**
     * Horizontal tick generator; while it is null, paint, scrollTo and drawAxis call
     * updateRange(true, 0) before using any axis.
     */
    private ScaleCalculator primaryAxis;
    private ScaleCalculator elevationAxis;
    private ScaleCalculator speedAxis;

    /**
     * A value of 0 or more is a track point index, -1 means nothing is selected, and a value below
     * -1 encodes route point r as -r - 2 (route point 0 is -2, route point 3 is -5).
     */
    private int selectedIndex;
    /**
     * Panel layout cycled by handleKey: 0 shows elevation and speed stacked, 1 speed only, 2
     * elevation only.
     */
    private byte viewMode;
    private String title;

    /**
     * Offset and pointer coordinate captured when a drag starts; dragScroll measures later moves
     * against them.
     */
    private float savedOffset;
    private int savedY;
    /**
     * Shared scratch value: it steps through ruler ticks in paint and holds the base value for
     * route points in drawAxis.
     */
    private double cursorValue;
    /**
     * pixelX through segmentCount are per-draw scratch values overwritten on each use. titleWidth
     * also serves as the running point index while a section is drawn, and segmentCount also holds
     * the route fill colour.
     */
    private int pixelX;
    private double gridValue;
    private int lastPixelX;
    private double span;

    private int prevPixelX;

    private int markerX;
    private int pixelY;
    private int lastPixelY;
    private int prevPixelY;
    private int markerY;
    private int titleWidth;
    private int barColor;
    private int segmentCount;

    /**
     * Candidate selection found while a panel is drawn; the end of drawAxis copies markerIndex
     * into selectedIndex when markerVisible is set.
     */
    private int markerIndex;
    /**
     * Index into TrackData.trackSections for the section being drawn; drawAxis starts it at 1
     * because element 0 is used as the bounds of the whole track.
     */
    private int seriesIndex;
    private boolean markerVisible;

    /**
     * Leaves primaryAxis null so the first paint or scroll rebuilds every axis from the data, and
     * starts with no selection and the stacked layout.
     */
    public TrackGraph(Alerts owner) {
        offset = 0;
        scale = 1;

        primaryAxis = null;
        elevationAxis = null;
        speedAxis = null;

        selectedIndex = -1;
        viewMode = 0;
        title = "";

        host = owner;

        // Width of the widest coordinate label (result not used):
        host.defaultFont.stringWidth("100.123456°E");
    }

    /**
     * Returns the selection written by the most recent drawAxis call, so it lags one frame behind
     * any change in the data or the view.
     */
    protected final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Centres the window on a point by setting offset to its axis value minus half the window. For
     * example, in point mode with scale 20, index 50 gives offset 40 and a window of 40..60. While
     * recording the window is pinned, so the call is ignored.
     */
    protected final void scrollTo(int pointIndex) {
        if (AppState.flags[17]) { return; }

        // Builds the axes first so that scale has a value worked out from the data before it is
        // halved.
        if (primaryAxis == null) {
            updateRange(true, 0);
        }

        // A value of -1 falls through both branches and leaves offset unchanged.
        if (pointIndex >= 0) {
            offset = valueAt(pointIndex) - scale / 2;
        } else if (pointIndex < -1 && TrackData.activeRoutePoint != null) {
            // Undoes the -r - 2 encoding, so -2 becomes route point 0.
            int routeIndex = -pointIndex - 2;
            GeoPoint rp = (GeoPoint)(TrackData.routePoints.elementAt(routeIndex));

            switch (AppState.axisMode) {
                case 0: // Point
                    // Route points are numbered on from the last track point, counting from the
                    // active route index, the same numbering drawAxis uses to place them.
                    offset = TrackData.trackPoints.size() + routeIndex - TrackData.activeRouteIndex - scale / 2;
                    break;
                case 1: // Distance
                    // Distance so far plus the distance along the route from the active point to
                    // this one, plus the remaining distance to the active point.
                    offset =
                        TrackData.cumulativeDistance + rp.coords.distance -
                            TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive - scale / 2;
                    break;
                case 2: // Time
                    // Time modes project arrival using the last section's average speed; at 0.2 or
                    // below, offset is left unchanged. The factor 1000 puts distance over speed
                    // into the millisecond units of the time axis.
                    if (((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed > 0.2) {
                        offset =
                            Alerts.currentTime - 1009843200000L +
                                ((rp.coords.distance - TrackData.activeRoutePoint.coords.distance +
                                    TrackData.distanceToActive) * 1000) /
                                    ((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed -
                                        scale / 2;
                    }
                    break;
                case 3: // Elapsed
                    if (((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed > 0.2) {
                        // Elapsed time so far is taken as the first section's end time minus its
                        // start time, with the projected travel time added.
                        offset = ((BoundingBox)TrackData.trackSections.firstElement()).endTime - ((BoundingBox)TrackData.trackSections.firstElement()).startTime +
                                    ((rp.coords.distance - TrackData.activeRoutePoint.coords.distance +
                                        TrackData.distanceToActive) * 1000) /
                                            ((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed - scale / 2;
                    }
                    break;
            }
        }
    }

    /**
     * Moves the window by a fraction of its own width; factor 0.01 with scale 1000 moves it 10
     * units. updateRange(false, 0) keeps scale apart from the minimum clamp and refreshes the axis
     * ranges.
     */
    protected final void scrollBy(double factor) {
        offset += (factor * scale);
        updateRange(false, 0);
    }

    /**
     * Keeps the window centre fixed: with offset 0, scale 100 and factor 0.9, offset becomes 5 and
     * scale 90, so the window is 5..95 and its centre stays 50. Factors below 1 zoom in.
     */
    private void zoom(double factor) {
        offset += (0.5 * scale * (1 - factor));
        scale *= factor;
        updateRange(false, 0);
    }

    protected final void paint(Graphics g) {
        // Background:
        g.setColor(AppState.colorOf(0));
        // Clears the whole screen in the background colour before anything else is drawn.
        g.fillRect(0, 0, Alerts.screenWidth, Alerts.screenHeight);

        // Layout/ranges:
        if (primaryAxis != null && (Alerts.loadingCount <= 0 || TrackData.trackPointCount >= 25)) {
            // While recording, the window is re-pinned every frame; otherwise only the speed and
            // elevation axes are widened, and only when live or recorded values escape them.
            if (AppState.flags[17]) {
                updateRange(false, 0);
            } else {
                // The speed range grows only once the current speed exceeds it, so the axis does
                // not rescale every frame.
                if (speedAxis.maxValue < TrackData.currentSpeed) {
                    speedAxis.setRange(0,
                        ((BoundingBox)TrackData.trackSections.firstElement()).maxSpeed);
                }

                // The elevation axis is reset when the first section's altitude corners fall
                // outside it, or when the route's high corner is above it while a route is active
                // and shown (flags[26]).
                if (elevationAxis.minValue >
                        ((BoundingBox)TrackData.trackSections.firstElement()).lowerCorner.altitude ||
                            elevationAxis.maxValue <
                                ((BoundingBox)TrackData.trackSections.firstElement()).upperCorner.altitude ||
                                    (elevationAxis.maxValue < TrackData.routeHighCorner.altitude
                                        && TrackData.activeRoutePoint != null
                                        && AppState.flags[26])) {
                    elevationAxis.setRange(
                        ((BoundingBox)TrackData.trackSections.firstElement()).lowerCorner.altitude,
                        ((BoundingBox)TrackData.trackSections.firstElement()).upperCorner.altitude);
                }
            }
        } else {
            // Taken when there are no axes yet, or while loading with fewer than 25 points; either
            // way everything is rebuilt from the data.
            updateRange(true, 0);
        }

        // Horizontal ruler/scale:
        g.setColor(AppState.colorOf(20));
        // Ruler strip along the bottom row, inset by two pixels at its top.
        g.fillRect(0, Alerts.screenHeight - Alerts.rowHeight + 2, Alerts.screenWidth,
            Alerts.rowHeight - 2);

        // This first pass draws only minor grid lines so the graphs cover them; major lines and
        // labels follow after the graphs. With flags[6] set, the lines stop below the header band
        // of height margin << 1.
        if (AppState.flags[16]) {
            cursorValue = primaryAxis.firstTick;
            while (cursorValue < primaryAxis.lastTick) {
                // toFraction gives 0..1 across the window, so multiplying by the screen width
                // gives the pixel column.
                pixelX = (int)(Alerts.screenWidth * toFraction(cursorValue));

                g.setColor(AppState.colorOf(19));
                if (AppState.flags[6]) {
                    g.drawLine(pixelX, Alerts.margin << 1, pixelX,
                        Alerts.screenHeight - Alerts.rowHeight);
                } else {
                    g.drawLine(pixelX, 0, pixelX, Alerts.screenHeight - Alerts.rowHeight);
                }

                g.setColor(AppState.colorOf(14));
                // Short tick in the ruler strip below each grid line.
                g.drawLine(pixelX, Alerts.screenHeight, pixelX,
                    Alerts.screenHeight - Alerts.rowHeight + 2);

                cursorValue += primaryAxis.minorStep;
            }
        }

        // Graph(s):
        if (AppState.flags[6]) {
            // With the header band, panels start at margin << 1 and are shortened by the same
            // amount.
            if (viewMode == 1) { // Speed
                drawAxis(g, (byte)6, 0,
                    Alerts.margin << 1, Alerts.screenWidth,
                        Alerts.screenHeight - Alerts.rowHeight - (Alerts.margin << 1), true);
            } else if (viewMode == 2) { // Elevation
                drawAxis(g, (byte)3, 0,
                    Alerts.margin << 1, Alerts.screenWidth,
                        Alerts.screenHeight - Alerts.rowHeight - (Alerts.margin << 1), true);
            } else { // Both
                // In the stacked layout elevation takes the lower half and is drawn first with
                // includeText true, so it chooses the marker and writes selectedIndex. The speed
                // panel above it, drawn with includeText false, then shows the marker at that same
                // point.
                drawAxis(g, (byte)3, 0,
                    ((Alerts.screenHeight - Alerts.rowHeight) / 2) + Alerts.margin + 1,
                        Alerts.screenWidth,
                            ((Alerts.screenHeight - Alerts.rowHeight) / 2) - Alerts.margin, true);
                drawAxis(g, (byte)6, 0, Alerts.margin << 1, Alerts.screenWidth,
                    ((Alerts.screenHeight - Alerts.rowHeight) / 2) - Alerts.margin - 1, false);
            }
        } else {
            if (viewMode == 1) { // Speed
                drawAxis(g, (byte)6, 0, 0, Alerts.screenWidth,
                    Alerts.screenHeight - Alerts.rowHeight, true);
            } else if (viewMode == 2) { // Elevation
                drawAxis(g, (byte)3, 0, 0, Alerts.screenWidth,
                    Alerts.screenHeight - Alerts.rowHeight, true);
            } else { // Both
                drawAxis(g, (byte)3, 0, ((Alerts.screenHeight -
                    Alerts.rowHeight) / 2) + 1, Alerts.screenWidth,
                        (Alerts.screenHeight - Alerts.rowHeight) / 2, true);
                drawAxis(g, (byte)6, 0, 0, Alerts.screenWidth,
                    ((Alerts.screenHeight - Alerts.rowHeight) / 2) - 1, false);
            }
        }

        // Second pass at the major step size, drawn over the graphs, adds the lines and the
        // unit-specific labels.
        if (AppState.flags[16]) {
            g.setFont(host.smallFont);

            cursorValue = primaryAxis.firstTick;
            while (cursorValue < primaryAxis.lastTick) {
                pixelX = (int)(Alerts.screenWidth * toFraction(cursorValue));

                g.setColor(AppState.colorOf(18));
                if (AppState.flags[6]) {
                    g.drawLine(pixelX, Alerts.margin << 1, pixelX,
                        Alerts.screenHeight - Alerts.rowHeight);
                } else {
                    g.drawLine(pixelX, 0, pixelX, Alerts.screenHeight - Alerts.rowHeight);
                }

                g.setColor(AppState.colorOf(21));
                // Negative tick values get no label in the point, elapsed and distance modes; the
                // time mode labels every tick.
                if (AppState.axisMode == 0 && cursorValue >= 0) {
                    g.drawString(String.valueOf((int)cursorValue), pixelX, Alerts.screenHeight - 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                } else if (AppState.axisMode == 2) {
                    // The detail of the time label depends on the window width in milliseconds:
                    // below 120000 format code 2, below 2E8 code 12, otherwise code 15.
                    if (scale < 120000) {
                        // Adds back the constant that valueAt subtracts, giving absolute
                        // milliseconds for Date.
                        g.drawString(TrackFormat.formatDateTime(new Date((long)cursorValue +
                            1009843200000L), 2, true), pixelX,
                                Alerts.screenHeight - 2,
                                    Graphics.BASELINE | Graphics.HCENTER);
                    } else if (scale < 2E8) {
                        g.drawString(TrackFormat.formatDateTime(new Date((long)cursorValue + 1009843200000L),
                            12, true), pixelX, Alerts.screenHeight - 2,
                                Graphics.BASELINE | Graphics.HCENTER);
                    } else {
                        g.drawString(TrackFormat.formatDateTime(new Date((long)cursorValue +
                            1009843200000L), 15, true), pixelX,
                                Alerts.screenHeight - 2,
                                    Graphics.BASELINE | Graphics.HCENTER);
                    }
                } else if (AppState.axisMode == 3 && cursorValue >= 0) {
                    g.drawString(TrackFormat.formatClock((long)cursorValue), pixelX,
                        Alerts.screenHeight - 2, Graphics.BASELINE | Graphics.HCENTER);
                } else if (AppState.axisMode == 1 && cursorValue >= 0) {
                    g.drawString(TrackFormat.formatDistanceShort(cursorValue), pixelX,
                        Alerts.screenHeight - 2, Graphics.BASELINE | Graphics.HCENTER);
                }

                cursorValue += primaryAxis.stepSize;
            }
        }
        // Restores the default font changed by the label pass.
        g.setFont(host.defaultFont);

        // Graph title:
        g.setColor(AppState.colorOf(20));
        // The title box is filled in the ruler colour so that tick labels under the title are
        // hidden.
        titleWidth = host.smallFont.stringWidth(title);
        g.fillRect(Alerts.screenWidth - titleWidth,
            Alerts.screenHeight - Alerts.rowHeight + 2, titleWidth, Alerts.rowHeight - 2);
        // Fixed literal colour, not taken from the theme through AppState.colorOf.
        g.setColor(0x449944);
        g.drawString(title, Alerts.screenWidth, Alerts.screenHeight - 2,
            Graphics.BASELINE | Graphics.RIGHT);

        // Cursor information:
        if (AppState.flags[6]) {
            // The header shows one of four things: the selected track point, the selected route
            // point ahead, live recording values, or an empty band. The range check guards against
            // a selection left over from a frame drawn before the data changed.
            if (! AppState.flags[17] && selectedIndex >= 0
                    && selectedIndex < TrackData.trackPoints.size()) {
                g.setColor(AppState.adjustColor(AppState.colorOf(2), false));
                g.fillRect(0, 0, Alerts.screenWidth, Alerts.margin << 1);

                g.setColor(AppState.colorOf(21));
                GeoLocation point = (GeoLocation)TrackData.trackPoints.elementAt(selectedIndex);
                // Header cells are centred at 1/6, 1/2 and 5/6 of the width, each one third wide;
                // the second row puts coordinates at 1/3 and altitude at 5/6.
                host.drawTwoFontText(g, TrackFormat.formatSpeed(point.speed, true), host.largeFont,
                    host.defaultFont, " ", Alerts.screenWidth / 6, 1, Alerts.screenWidth / 3, 1,
                        Graphics.TOP);
                host.drawTwoFontText(g, TrackFormat.formatDistance(point.distance), host.largeFont,
                    host.defaultFont, " ", Alerts.screenWidth / 2, 1, Alerts.screenWidth / 3, 1,
                        Graphics.TOP);
                host.drawTwoFontText(g,
                    TrackFormat.formatDateTime(new Date(point.time), 11,
                        true), host.largeFont, host.defaultFont, " ",
                            (Alerts.screenWidth * 5) / 6, 1, Alerts.screenWidth / 3, 1,
                                Graphics.TOP);
                g.setFont(host.defaultFont);
                g.drawString(TrackFormat.formatCoordinate(point.latitude, "NS") + " " +
                    TrackFormat.formatCoordinate(point.longitude, "EW"), Alerts.screenWidth / 3,
                        Alerts.margin, Graphics.TOP | Graphics.HCENTER);
                host.drawTwoFontText(g, TrackFormat.formatAltitude(point.altitude), host.smallFont,
                    host.defaultFont, " ", (Alerts.screenWidth * 5) / 6, Alerts.margin,
                        Alerts.screenWidth / 3, 1, Graphics.TOP);
                g.setFont(host.smallFont);
                // The bracketed number is 1-based, so track point 0 is shown as [1].
                Painter.drawAlignedText(g, "[" + String.valueOf(selectedIndex + 1) + "]", Alerts.screenWidth - 1, (Alerts.margin << 1) + 1,
                    Graphics.TOP | Graphics.RIGHT,
                        AppState.colorOf(1), 0);
            } else if (TrackData.activeRoutePoint != null && AppState.flags[26]
                    && ! AppState.flags[17]
                        && selectedIndex < -1 && selectedIndex > -TrackData.routePoints.size() - 2) {
                g.setColor(AppState.adjustColor(AppState.colorOf(17),
                    AppState.theme == 0));
                g.fillRect(0, 0, Alerts.screenWidth, Alerts.margin << 1);

                GeoLocation point =
                    ((GeoPoint)(TrackData.routePoints.elementAt(-selectedIndex - 2))).coords;
                g.setColor(AppState.colorOf(1));
                // Distance still to go: distance along the route from the active point to this
                // one, plus the distance to the active point.
                host.drawTwoFontText(g, "+" + TrackFormat.formatDistance(point.distance -
                    TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive),
                        host.largeFont, host.defaultFont, " ", Alerts.screenWidth / 6, 1,
                            Alerts.screenWidth / 3, 1, Graphics.TOP);
                // Total distance at that route point, which is the distance still to go plus the
                // distance already travelled.
                host.drawTwoFontText(g, TrackFormat.formatDistance(point.distance -
                    TrackData.activeRoutePoint.coords.distance + TrackData.distanceToActive +
                        TrackData.cumulativeDistance), host.largeFont, host.defaultFont, " ",
                            Alerts.screenWidth / 2, 1, Alerts.screenWidth / 3, 1,
                                Graphics.TOP);

                g.setFont(host.largeFont);
                // Estimated arrival is the current time plus the distance to go in milliseconds at
                // the last section's average speed; a dash is shown when that speed is 0.2 or
                // below.
                if (((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed > 0.2) {
                    g.drawString("(" + TrackFormat.formatDateTime(new Date(Alerts.currentTime +
                        (long)(((point.distance - TrackData.activeRoutePoint.coords.distance +
                            TrackData.distanceToActive) * 1000) /
                                ((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed)),
                                    12, true) + ")",
                                        (Alerts.screenWidth * 5) / 6, 1,
                                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("-", (Alerts.screenWidth * 5) / 6, 1,
                        Graphics.TOP | Graphics.HCENTER);
                }

                g.setFont(host.defaultFont);
                g.drawString(TrackFormat.formatCoordinate(point.latitude, "NS") + " " +
                    TrackFormat.formatCoordinate(point.longitude, "EW"), Alerts.screenWidth / 3,
                        Alerts.margin, Graphics.TOP | Graphics.HCENTER);
                host.drawTwoFontText(g, TrackFormat.formatAltitude(point.altitude), host.smallFont,
                    host.defaultFont, " ", (Alerts.screenWidth * 5) / 6, Alerts.margin,
                        Alerts.screenWidth / 3, 1, Graphics.TOP);
                g.setFont(host.smallFont);
                // Shows the route index 1-based: -selectedIndex - 1 turns -2 into [1].
                Painter.drawAlignedText(g, "[" + String.valueOf(-selectedIndex - 1) + "]", Alerts.screenWidth - 1, (Alerts.margin << 1) + 1,
                    Graphics.TOP | Graphics.RIGHT,
                        AppState.colorOf(1), 0);
            } else if (AppState.flags[17] && AppState.flags[6]) {
                // While recording, the header shows live speed, the smoothed position and
                // altitude, the distance so far and formatField(5).
                g.setColor(AppState.colorOf(13));
                g.fillRect(0, 0, Alerts.screenWidth, Alerts.margin << 1);

                g.setColor(AppState.colorOf(1));
                host.drawTwoFontText(g, TrackFormat.formatSpeed(TrackData.currentSpeed, true),
                    host.largeFont, host.defaultFont, " ", Alerts.screenWidth / 6, 1,
                        Alerts.screenWidth / 3, 1, Graphics.TOP);
                g.setFont(host.defaultFont);
                g.drawString(TrackFormat.formatCoordinate(JourneyTracker.smoothedPoint.latitude, "NS") + " " +
                    TrackFormat.formatCoordinate(JourneyTracker.smoothedPoint.longitude, "EW"), Alerts.screenWidth / 3,
                        Alerts.margin, Graphics.TOP | Graphics.HCENTER);
                host.drawTwoFontText(g, TrackFormat.formatAltitude(JourneyTracker.smoothedPoint.altitude), host.smallFont,
                    host.defaultFont, " ", (Alerts.screenWidth * 5) / 6, Alerts.margin,
                        Alerts.screenWidth / 3, 1, Graphics.TOP);
                host.drawTwoFontText(g, TrackFormat.formatDistance(TrackData.cumulativeDistance),
                    host.largeFont, host.defaultFont, " ", Alerts.screenWidth / 2, 1,
                        Alerts.screenWidth / 3, 1, Graphics.TOP);
                host.drawTwoFontText(g, TrackFormat.formatField(5), host.largeFont,
                    host.defaultFont, " ", (Alerts.screenWidth * 5) / 6, 1, Alerts.screenWidth / 3, 1,
                        Graphics.TOP);
            } else {
                // With no selection and no recording, the band is only cleared.
                g.setColor(AppState.colorOf(13));
                g.fillRect(0, 0, Alerts.screenWidth, Alerts.margin << 1);
            }
        }

        // A ring at the bottom left: a 15-pixel disc, with an 11-pixel disc in the background
        // colour painted over its centre.
        if (AppState.flags[17]) { // Recording indicator
            g.setColor(AppState.colorOf(1));
            g.fillArc(1, Alerts.screenHeight - 16, 15, 15, 0, 360);
            g.setColor(AppState.colorOf(0));
            g.fillArc(3, Alerts.screenHeight - 14, 11, 11, 0, 360);
        }
    }

    /**
     * Rebuilds the horizontal window and the three axes. With recalculate false, scale is kept
     * apart from the minimum clamp, but offset is still re-pinned while recording. boundsIndex
     * picks the trackSections element whose first and last points bound the window; negative
     * values are treated as 0.
     */
    protected final void updateRange(boolean recalculate, int boundsIndex) {
        double max = 0, min;

        // Each axis mode gets a new ScaleCalculator with its own argument and the matching ruler
        // title; the axis is rebuilt only when it is missing or when recalculate is true.
        if (primaryAxis == null || recalculate) {
            if (AppState.axisMode == 0) {
                primaryAxis = new ScaleCalculator(22);
                title = "Points";
            } else if (AppState.axisMode == 1) {
                primaryAxis = new ScaleCalculator(10);
                title = "Distance";
            } else if (AppState.axisMode == 2) {
                primaryAxis = new ScaleCalculator(5);
                title = "Time";
            } else if (AppState.axisMode == 3) {
                primaryAxis = new ScaleCalculator(14);
                title = "Elapsed";
            }

            primaryAxis.setDivisions(4);
        }

        if (recalculate) {
            // With no track points, max stays 0 and offset keeps its old value.
            if (TrackData.trackPoints.size() > 0) {
                if (boundsIndex < 0) { boundsIndex = 0; }
                // indexOf returns -1 when a section's end point is not in the list; the next lines
                // fall back to the first and last track points.
                int firstIndex =
                    TrackData.trackPoints.indexOf(
                        ((BoundingBox)TrackData.trackSections.elementAt(boundsIndex)).firstPoint);
                int lastIndex =
                    TrackData.trackPoints.indexOf(
                        ((BoundingBox)TrackData.trackSections.elementAt(boundsIndex)).lastPoint);
                if (firstIndex < 0) { firstIndex = 0; }
                if (lastIndex < 0) { lastIndex = TrackData.trackPoints.size() - 1; }
                offset = valueAt(firstIndex);

                // Stretches max by (W + rowHeight) / W so the data ends left of the recording box.
                // With W 240, rowHeight 20 and a data span of 1000, max becomes offset + 1083.3.
                if (AppState.flags[17]) {
                    // Shift screen centre leftwards because of recording box on right:
                    max = offset + ((Alerts.screenWidth + Alerts.rowHeight) /
                        (double)Alerts.screenWidth) * (valueAt(lastIndex) - offset);
                } else {
                    max = valueAt(lastIndex);
                }
            }

            // Only for the whole-track bounds with an active route: the window is extended to the
            // route's end, as a count of points, as a distance, or as milliseconds at the last
            // section's average speed.
            if (boundsIndex == 0 && TrackData.activeRoutePoint != null) {
                if (AppState.axisMode == 0) {
                    max += (TrackData.routePoints.size() - TrackData.activeRouteIndex);
                } else if (AppState.axisMode == 1) {
                    max += TrackData.distanceToActive -
                        TrackData.activeRoutePoint.coords.distance + TrackData.routeLength;
                } else if (((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed > 0.2) {
                    max += ((TrackData.distanceToActive - TrackData.activeRoutePoint.coords.distance +
                        TrackData.routeLength) * 1000) /
                            ((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed;
                }
            }

            scale = max - offset;
        }

        // Minimum window widths: 10 points, 60000 ms in both time modes, and 200 distance units.
        // They also apply after scrolling and zooming, so zooming in stops at these widths.
        if (AppState.axisMode == 0 && scale < 10) {
            scale = 10;
        } else if (AppState.axisMode == 2 && scale < 60000) {
            scale = 60000;
        } else if (AppState.axisMode == 3 && scale < 60000) {
            scale = 60000;
        } else if (AppState.axisMode == 1 && scale < 200) {
            scale = 200;
        }

        // The elevation range runs from the first section's lower corner up to the higher of its
        // upper corner and the live smoothed altitude.
        min = max = ((BoundingBox)TrackData.trackSections.firstElement()).lowerCorner.altitude;
        max =
            java.lang.Math.max(JourneyTracker.smoothedPoint.altitude,
                ((BoundingBox)TrackData.trackSections.firstElement()).upperCorner.altitude);
        if (TrackData.activeRoutePoint != null) {
            // Mixing the route-ahead low corner into min and its high corner into max widens the
            // elevation range to the altitudes of the route ahead.
            min = java.lang.Math.min(min, TrackData.aheadLowCorner.altitude);
            max = java.lang.Math.max(max, TrackData.aheadHighCorner.altitude);
        }

        // Speed axis divisions: a third of the available rows.
        if (speedAxis == null) {
            speedAxis =
                new ScaleCalculator(6,
                    (Alerts.screenHeight / Alerts.rowHeight) / 3);
        }

        // The speed axis keeps its range until a recalculation or until its maximum drops below
        // TrackData.currentSpeed.
        if (recalculate || speedAxis.maxValue < TrackData.currentSpeed) {
            // Uses the larger of the live speed and the first section's maximum, so a current
            // speed above the recorded peak still fits.
            speedAxis.setRange(0,
                java.lang.Math.max(TrackData.currentSpeed,
                    ((BoundingBox)TrackData.trackSections.firstElement()).maxSpeed));
        }

        if (elevationAxis == null) {
            // Starts with 5 divisions; handleKey changes the divisions when the layout changes.
            elevationAxis = new ScaleCalculator(3, 5);
        }

        // Refreshed only on recalculation or when the recorded extremes escape the axis, so the
        // live altitude and the route corners in min and max enter the axis only at those times.
        if (recalculate || elevationAxis.minValue >
                ((BoundingBox)TrackData.trackSections.firstElement()).lowerCorner.altitude
                    || elevationAxis.maxValue <
                        ((BoundingBox)TrackData.trackSections.firstElement()).upperCorner.altitude) {
            elevationAxis.setRange(min, max);
        }

        // Visible range, excluding the width of one row:
        span = scale * ((Alerts.screenWidth - Alerts.rowHeight) / (double)Alerts.screenWidth);
        // While recording with a route shown, the newest data sits at about two thirds of the plot
        // width, close to where drawAxis draws the live indicator, leaving the rest of the width
        // for the route ahead. In the example above, span becomes 605.
        if (TrackData.activeRoutePoint != null && AppState.flags[26]
                && AppState.flags[17]) {
            span *= 0.66;
        }

        // While recording, offset is set so that the latest value lies span units right of the
        // left edge; in every mode the primary axis covers offset..offset + scale.
        if (AppState.axisMode == 0) {
            if (AppState.flags[17]) {
                offset = (TrackData.trackPoints.size() - 1) - span;
            }

            primaryAxis.setRange(offset, offset + scale);
        } else if (AppState.axisMode == 2) {
            if (AppState.flags[17]) {
                // Uses the same constant as valueAt so that live and recorded times share one
                // origin.
                offset = (JourneyTracker.currentPoint.time - 1009843200000L) - span;
            }

            primaryAxis.setRange(offset, offset + scale);
        } else if (AppState.axisMode == 3) {
            if (AppState.flags[17]) {
                // Elapsed time is the first section's end time minus its start time, the same
                // value scrollTo uses.
                offset =
                    (((BoundingBox)TrackData.trackSections.firstElement()).endTime -
                        ((BoundingBox)TrackData.trackSections.firstElement()).startTime) - span;
            }

            primaryAxis.setRange(offset, offset + scale);
        } else if (AppState.axisMode == 1) {
            if (AppState.flags[17]) {
                offset = TrackData.cumulativeDistance - span;
            }

            primaryAxis.setRange(offset, offset + scale);
        }
    }

    /**
     * Maps axis units to a fraction of the window: with offset 40 and scale 20, the value 50 gives
     * 0.5. Values outside the window give results below 0 or above 1, which callers use to skip or
     * clip points.
     */
    private double toFraction(double worldUnits) {
        return (worldUnits - offset) / scale;
    }

    /**
     * Changes the global axis mode and rebuilds everything; the bounds index of -1 is clamped to
     * 0, the whole track.
     */
    protected final void setMode(byte axisMode) {
        AppState.axisMode = axisMode;
        updateRange(true, -1);
    }

    /**
     * Converts a track point index into axis units: the index itself, milliseconds since the fixed
     * constant, milliseconds since the first section's start, or the stored distance. Modes other
     * than 0, 2 and 3 fall to distance. Every mode except point mode needs the index to lie within
     * trackPoints.
     */
    private static double valueAt(int index) {
        switch (AppState.axisMode) {
            case 0: return index; // Point#.
            case 2: return ((GeoLocation)TrackData.trackPoints.elementAt(index)).time - 1009843200000L;
            case 3: return ((GeoLocation)TrackData.trackPoints.elementAt(index)).time -
                        ((BoundingBox)TrackData.trackSections.firstElement()).startTime;
            default: return ((GeoLocation)TrackData.trackPoints.elementAt(index)).distance;
        }
    }

    /**
     * Dropping the axes makes the next paint or drawAxis rebuild them through updateRange(true,
     * 0); viewMode, title and selectedIndex are kept.
     */
    protected final void reset() {
        offset = 0;
        scale = 1;

        primaryAxis = null;
        elevationAxis = null;
        speedAxis = null;
    }

    /**
     * Draws one panel in the rectangle y..y+h: axisType 6 is speed and 3 is elevation. With
     * includeText true the panel chooses the marker from its peaks and always writes
     * selectedIndex; with includeText false it marks only the point already selected.
     */
    private void drawAxis(Graphics g, byte axisType, int x, int y, int w, int h, boolean includeText) {
        int prevStep, verticalCounter, pointHeight;

        // Axes can be missing after reset(), so they are rebuilt before any range is read.
        if (primaryAxis == null || elevationAxis == null || speedAxis == null) {
            updateRange(true, 0);
        }

        // Clears the scratch state left over from the previous panel.
        pixelY = 0;
        markerVisible = false;

        lastPixelX = 0;
        prevPixelX = 0;

        // Clip drawing to the graph area:
        g.setClip(0, y, w, h);

        if (axisType == 6) {
            if (AppState.flags[16]) {
                g.setColor(AppState.colorOf(19)); // Grid:

                gridValue = speedAxis.firstTick;
                while (gridValue < speedAxis.maxValue) {
                    if (gridValue > speedAxis.minValue) {
                        // The speed scale starts at zero: with h 100, max 50 and value 20, the
                        // line sits at y + 60.
                        pixelY = y + h - (int)((h * gridValue) / speedAxis.maxValue);
                        g.drawLine(0, pixelY, w, pixelY);
                    }
                    gridValue += speedAxis.minorStep;
                }
            }
        } else if (axisType == 3 && AppState.flags[16]) {
            g.setColor(AppState.colorOf(19)); // Grid:

            gridValue = elevationAxis.firstTick;
            while (gridValue < elevationAxis.maxValue) {
                if (gridValue > elevationAxis.minValue) {
                    // Elevation maps between min and max: with min 100, max 300, h 100 and value
                    // 150, the line sits at y + 75.
                    pixelY = y + h - (int)(
                        (h * (gridValue - elevationAxis.minValue)) /
                            (elevationAxis.maxValue - elevationAxis.minValue));
                    g.drawLine(0, pixelY, w, pixelY);
                }
                gridValue += elevationAxis.minorStep;
            }
        }

        // Graph(s):
        verticalCounter = 0;
        pointHeight = 0;
        prevStep = 0;

        // At least two points are needed to draw a line.
        if (TrackData.trackPoints.size() > 1 && TrackData.trackSections.size() > 0) {
            for (seriesIndex = 1; seriesIndex < TrackData.trackSections.size(); seriesIndex++) {
                int startIndex = ((BoundingBox)TrackData.trackSections.elementAt(seriesIndex)).startIndex;
                int endIndex = ((BoundingBox)TrackData.trackSections.elementAt(seriesIndex)).endIndex;

                // Pixel extent of the section; sections that are wholly off screen, empty or
                // reversed are skipped.
                pixelX = (int)(w * toFraction(valueAt(startIndex)));
                lastPixelX = (int)(w * toFraction(valueAt(endIndex)));
                if (pixelX < Alerts.screenWidth && lastPixelX > 0 && lastPixelX > pixelX && endIndex > startIndex) {
                    // The panel's field label is drawn at the start of section 1, and only when
                    // that section is visible.
                    if (seriesIndex == 1) {
                        g.setFont(host.titleFont);
                        g.setColor(AppState.colorOf(13));
                        g.drawString(TrackFormat.fieldLabel(axisType), pixelX, y + h / 2, Graphics.BASELINE | Graphics.LEFT);
                    }

                    // Neighbouring sections alternate between two colours by index parity.
                    barColor = ((seriesIndex % 2) == 0 ?
                        AppState.colorOf(2)
                            : AppState.colorOf(3));

                    segmentCount = 0;

                    // Result is not used:
                    Math.max(1, 2 * ((BoundingBox)TrackData.trackSections.elementAt(seriesIndex)).pointCount /
                        (lastPixelX - pixelX));

                    // The sentinel far to the left makes the first pass of the inner loop stop
                    // after one point.
                    lastPixelX = -999;

                    // Skip points left of the visible range, then back up to a multiple of ten:
                    titleWidth = startIndex;

                    // Advances to the first point whose axis value is inside the window.
                    while (titleWidth < endIndex && toFraction(valueAt(titleWidth)) < 0) {
                        titleWidth++;
                    }

                    // Backs up to ten before the previous multiple of ten so that column grouping
                    // stays steady while scrolling. With startIndex 0 and the first visible point
                    // 37, this gives max(0, 20) - 1 = 19, and the do loop then begins at point 20.
                    titleWidth = Math.max(startIndex, ((titleWidth / 10) * 10) - 10) - 1;

                    while (titleWidth < endIndex && lastPixelX < w) {
                        // A very low start value, so the first point of each group always becomes
                        // its maximum.
                        pixelY = -99999999;

                        // Only one point per pixel column is rendered - the maximum - and its
                        // position is remembered so that peaks don't move left and right:

                        do {
                            // Collects points until one lands at least 3 pixels right of the last
                            // drawn column, or the section or screen ends, keeping the tallest
                            // point of the group.
                            titleWidth++;

                            pixelX = (int)(w * toFraction(valueAt(titleWidth)));

                            if (axisType == 6) {
                                pointHeight = (int)((h * ((GeoLocation)TrackData.trackPoints.elementAt(titleWidth)).speed) /
                                    speedAxis.maxValue);
                            } else if (axisType == 3) {
                                // Elevation heights are computed only when the first section's
                                // spanPoint altitude is positive; otherwise pointHeight keeps its
                                // previous value.
                                if (((BoundingBox)TrackData.trackSections.firstElement()).spanPoint.altitude > 0F) {
                                    pointHeight = (int)((h * (((GeoLocation)TrackData.trackPoints.elementAt(titleWidth)).altitude -
                                        elevationAxis.minValue)) / (elevationAxis.maxValue - elevationAxis.minValue));
                                }
                            }

                            if (pointHeight > pixelY) {
                                pixelY = pointHeight;

                                // Remembers the column and point index of the group's peak as a
                                // marker candidate.
                                if (includeText) {
                                    verticalCounter = pixelX;
                                    prevStep = titleWidth;
                                }
                            }

                            // The panel without text marks the point the other panel selected, at
                            // the group height reached so far.
                            if (! includeText && titleWidth == selectedIndex) {
                                markerX = pixelX;
                                markerY = pixelY;
                                markerIndex = selectedIndex;
                                markerVisible = true;
                            }
                        } while (pixelX - lastPixelX < 3 && titleWidth < endIndex && pixelX < Alerts.screenWidth);

                        if (axisType == 6) {
                            g.setColor(AppState.colorOf(9));
                        } else if (axisType == 3) {
                            if (((BoundingBox)TrackData.trackSections.firstElement()).spanPoint.altitude > 0F) {
                                g.setColor(AppState.colorOf(11));
                            }
                        }

                        // The first column only records a position. Later ones fill under the
                        // line: a gap wider than 2 pixels gets two triangles forming a trapezoid,
                        // a 2-pixel gap gets two vertical lines with the left one at the average
                        // height, and a 1-pixel gap gets one line. Any other column is drawn only
                        // if it is taller than the last.
                        if (segmentCount > 0) {
                            if (pixelX - lastPixelX > 2) {
                                g.fillTriangle(lastPixelX, y + h - lastPixelY + 1, lastPixelX, y + h,
                                    pixelX + 1, y + h);
                                g.fillTriangle(pixelX + 1, y + h - pixelY + 1, lastPixelX,
                                    y + h - lastPixelY + 1, pixelX + 1, y + h);
                            } else if (pixelX == lastPixelX + 2) {
                                g.drawLine(pixelX - 1, y + h, pixelX - 1,
                                    y + h - ((pixelY + lastPixelY) / 2) + 1);
                                g.drawLine(pixelX, y + h, pixelX, y + h - pixelY + 1);
                            } else if (pixelX == lastPixelX + 1) {
                                g.drawLine(pixelX, y + h, pixelX, y + h - pixelY + 1);
                            } else if (pixelY > lastPixelY) {
                                g.drawLine(pixelX, y + h, pixelX, y + h - pixelY + 1);
                            }

                            // The outline runs one column behind, from prev to last, two pixels
                            // thick, so each segment is drawn over fill that is already in place.
                            if (segmentCount > 1) {
                                g.setColor(barColor);
                                g.drawLine(prevPixelX, y + h - prevPixelY, lastPixelX, y + h - lastPixelY);
                                g.drawLine(prevPixelX, y + h - prevPixelY + 1, lastPixelX, y + h - lastPixelY + 1);
                            }
                        }

                        segmentCount++;

                        // Place the marker on a peak between a third and two thirds of the width:
                        if (includeText && AppState.flags[6] && ! AppState.flags[17] &&
                                verticalCounter > w / 3 &&
                                    (verticalCounter <= w / 2 || (verticalCounter <= (w << 1) / 3 && ! markerVisible))) {
                            markerVisible = true;
                            markerX = verticalCounter;
                            markerY = pixelY;
                            markerIndex = prevStep;
                        }

                        // Shifts the column history so that the next pass can draw the previous
                        // segment.
                        prevPixelX = lastPixelX;
                        prevPixelY = lastPixelY;
                        lastPixelX = pixelX;
                        lastPixelY = pixelY;
                    }

                    // Don't forget lastPixelX:
                    if (segmentCount > 2) {
                        g.setColor(barColor);
                        g.drawLine(prevPixelX, y + h - prevPixelY, lastPixelX, y + h - lastPixelY);
                        g.drawLine(prevPixelX, y + h - prevPixelY + 1, lastPixelX, y + h - lastPixelY + 1);
                        g.drawLine(lastPixelX, y + h - lastPixelY, lastPixelX, y + h);
                    }

                    // Section boundary and number:
                    if (AppState.flags[2]) {
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.setColor(barColor);

                        pixelX = (int)(w * toFraction(valueAt(startIndex)));

                        g.drawLine(pixelX - 1, y, pixelX - 1, y + h);
                        g.setStrokeStyle(Graphics.SOLID);

                        g.setFont(host.defaultFont);
                        Painter.drawAlignedText(g, String.valueOf(seriesIndex), pixelX - 2,
                            y + h - 2, Graphics.BASELINE | Graphics.RIGHT,
                                AppState.colorOf(14), 0);
                    }

                    // Draw in closing section after loop:
                    if (titleWidth > 1) {
                        // Repeats the closing outline and edge whenever the point index has moved
                        // past 1.
                        g.setColor(barColor);
                        g.drawLine(prevPixelX, y + h - prevPixelY, lastPixelX, y + h - lastPixelY);
                        g.drawLine(prevPixelX, y + h - prevPixelY + 1, lastPixelX, y + h - lastPixelY + 1);
                        g.drawLine(lastPixelX, y + h, lastPixelX, y + h - lastPixelY);
                    }
                }
            }
        }

        if (axisType == 6) {
            // Limit lines are solid, each with a dotted companion toward the band between the
            // limits: below the maximum and above the minimum.
            if (AppState.maxSpeedActive) {
                g.setColor(AppState.colorOf(22));
                pixelY = y + h - (int)((h * TrackData.speedLimit) / speedAxis.maxValue);
                g.drawLine(0, pixelY, w, pixelY);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(0, pixelY + 1, w, pixelY + 1);
                g.setStrokeStyle(Graphics.SOLID);
            }

            if (AppState.minSpeedActive) {
                g.setColor(AppState.colorOf(22));
                pixelY = y + h - (int)((h * TrackData.minSpeed) / speedAxis.maxValue);
                g.drawLine(0, pixelY, w, pixelY);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(0, pixelY - 1, w, pixelY - 1);
                g.setStrokeStyle(Graphics.SOLID);
            }

            // Labels sit half a row above their line and are skipped within a third of a row of
            // either panel edge, so they do not spill over the border.
            if (AppState.flags[16]) {
                g.setFont(host.smallFont);

                gridValue = speedAxis.firstTick; // Scale:
                while (gridValue < speedAxis.maxValue) {
                    if (gridValue > speedAxis.minValue) {
                        pixelY = y + h - (int)((h * gridValue) / speedAxis.maxValue);

                        g.setColor(AppState.colorOf(18));
                        g.drawLine(0, pixelY, w, pixelY);

                        if (pixelY > y + Alerts.rowHeight / 3 && pixelY < y + h - Alerts.rowHeight / 3) {
                            Painter.drawAlignedText(g,
                                TrackFormat.formatSpeed(gridValue, true), 1,
                                    pixelY - Alerts.rowHeight / 2, Graphics.TOP | Graphics.LEFT,
                                        AppState.colorOf(14), 0);
                        }
                    }
                    gridValue += speedAxis.stepSize;
                }
            }
        } else if (axisType == 3 && elevationAxis.getRange() > 0) {
            // span is reused here to hold the last section's average speed.
            span = ((BoundingBox)TrackData.trackSections.lastElement()).averageSpeed;

            // The route ahead is drawn only while a route is active and shown and the active point
            // is not the last one; the two time modes also need an average speed above 0.2.
            if (TrackData.activeRoutePoint != null && AppState.flags[26] &&
                    TrackData.activeRouteIndex < TrackData.routePoints.size() - 1 &&
                        (AppState.axisMode == 0 || AppState.axisMode == 1 || span > 0.2)) {
                // Base value for the remaining route points:
                if (AppState.axisMode == 0) {
                    // Base values are chosen so that adding a route index or a route distance
                    // gives the same axis position scrollTo uses. In point mode, for example,
                    // route point r lands at trackPoints.size() + r - activeRouteIndex.
                    cursorValue = TrackData.trackPoints.size() - TrackData.activeRouteIndex;
                } else if (AppState.axisMode == 1) {
                    cursorValue = TrackData.distanceToActive - TrackData.activeRoutePoint.coords.distance;

                    if (TrackData.trackPoints.size() > 0) {
                        cursorValue += ((GeoLocation)TrackData.trackPoints.lastElement()).distance;
                    }
                } else {
                    // In the time modes the base is a distance, and the sum is turned into
                    // milliseconds at the average speed in the loop below.
                    cursorValue = TrackData.distanceToActive - TrackData.activeRoutePoint.coords.distance;
                }

                // segmentCount now holds the adjusted fill colour for the area under the route.
                barColor = AppState.colorOf(17);
                segmentCount = AppState.adjustColor(barColor, AppState.theme == 0);

                // The route starts from the last track point except in time mode or with no
                // points, where lastPixelY -1 tells the loop to start from the first route point.
                // Here lastPixelY is a screen y rather than a height.
                if (TrackData.trackPoints.size() != 0 && AppState.axisMode != 2) {
                    lastPixelX = (int)(w * toFraction(valueAt(TrackData.trackPoints.size() - 1)));
                    lastPixelY = y + h -
                        (int)((h * (((GeoLocation)TrackData.trackPoints.lastElement()).altitude -
                            elevationAxis.minValue)) / (elevationAxis.maxValue - elevationAxis.minValue));
                } else {
                    lastPixelX = 0;
                    lastPixelY = -1;
                }

                for (int routeIndex = TrackData.activeRouteIndex; routeIndex < TrackData.routePoints.size(); routeIndex++) {
                    GeoPoint gp = (GeoPoint)(TrackData.routePoints.elementAt(routeIndex));

                    if (AppState.axisMode == 0) {
                        pixelX = (int)(w * toFraction(routeIndex + cursorValue));
                    } else if (AppState.axisMode == 1) {
                        pixelX = (int)(w * toFraction(gp.coords.distance + cursorValue));
                    } else if (AppState.axisMode == 2) {
                        pixelX = (int)(w * toFraction((Alerts.currentTime - 1009843200000L) +
                            ((gp.coords.distance + cursorValue) * 1000) / span));
                    } else if (AppState.axisMode == 3) {
                        pixelX =
                            (int)(w * toFraction(
                                (((BoundingBox)TrackData.trackSections.firstElement()).endTime -
                                    ((BoundingBox)TrackData.trackSections.firstElement()).startTime) +
                                        ((gp.coords.distance + cursorValue) * 1000) / span));
                    }

                    pixelY = y + h - (int)((h * (gp.coords.altitude - elevationAxis.minValue)) /
                        (elevationAxis.maxValue - elevationAxis.minValue));

                    // The first route point only sets the starting position when there was no
                    // track point to start from.
                    if (routeIndex == TrackData.activeRouteIndex && lastPixelY < 0) {
                        lastPixelX = pixelX;
                        lastPixelY = pixelY;
                    } else if (pixelX - lastPixelX > 2 || pixelY > lastPixelY || routeIndex == TrackData.activeRouteIndex) {
                        // Stops once the previous drawn point is past the right edge.
                        if (lastPixelX > w) {
                            break;
                        }

                        // Route:
                        g.setColor(segmentCount);
                        // Two triangles fill the area between the segment and the panel bottom;
                        // the outline above it is two pixels thick.
                        g.fillTriangle(pixelX, pixelY, lastPixelX, lastPixelY, lastPixelX, y + h);
                        g.fillTriangle(lastPixelX, y + h, pixelX, y + h, pixelX, pixelY);

                        g.setColor(barColor);
                        g.drawLine(pixelX, pixelY, lastPixelX, lastPixelY);
                        g.drawLine(pixelX, pixelY - 1, lastPixelX, lastPixelY - 1);

                        lastPixelX = pixelX;
                        lastPixelY = pixelY;
                    }

                    // Waypoint:
                    if (gp.valid) {
                        // Waypoints flagged valid get a 3-pixel bar from the point down to the
                        // panel bottom.
                        g.fillRect(pixelX - 2, pixelY, 3, y + h - pixelY);
                        g.setColor(barColor);
                    }

                    // Same window rule as the track marker. The marker height is turned back from
                    // a screen y into a height, and the index uses the -r - 2 route encoding.
                    if (includeText && AppState.flags[6] && ! AppState.flags[17] && pixelX > w / 3 &&
                            (pixelX <= w / 2 || (pixelX <= (w << 1) / 3 && ! markerVisible))) {
                        markerVisible = true;
                        markerX = lastPixelX;
                        markerY = y + h - pixelY;
                        markerIndex = - routeIndex - 2;
                    }
                }

                // Double dotted line at the last route point handled, which is the route end or
                // the point where the loop stopped.
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(pixelX, y, pixelX, y + h);
                g.drawLine(pixelX + 1, y, pixelX + 1, y + h);
                g.setStrokeStyle(Graphics.SOLID);
            }

            if (AppState.flags[16]) {
                g.setFont(host.smallFont);

                g.setColor(AppState.colorOf(18));

                gridValue = elevationAxis.firstTick; // Scale:
                while (gridValue < elevationAxis.maxValue) {
                    if (gridValue > elevationAxis.minValue) {
                        pixelY = y + h - (int)(
                            (h * (gridValue - elevationAxis.minValue)) /
                                (elevationAxis.maxValue - elevationAxis.minValue));
                        g.drawLine(0, pixelY, w, pixelY);

                        if (pixelY > y + Alerts.rowHeight / 3
                                && pixelY < y + h - Alerts.rowHeight / 3) {
                            // The label colour is passed to drawAlignedText; colour 18 is set
                            // again afterwards so that the next grid line keeps its colour.
                            g.setColor(AppState.colorOf(1));
                            Painter.drawAlignedText(g,
                                TrackFormat.formatAltitude(gridValue), 1,
                                    pixelY - Alerts.rowHeight / 2, Graphics.TOP | Graphics.LEFT,
                                        AppState.colorOf(14), 0);
                            g.setColor(AppState.colorOf(18));
                        }
                    }
                    gridValue += elevationAxis.stepSize;
                }
            }
        }

        // Current value indicator while recording:
        if (GpsBluetoothReader.connected && AppState.flags[17]) {
            if (axisType == 6) {
                pixelY = y + h - (int)((h * TrackData.currentSpeed) / speedAxis.maxValue);
            } else if (axisType == 3 && ((BoundingBox)TrackData.trackSections.firstElement()).spanPoint.altitude > 0F) {
                pixelY = y + h - (int)((h * (JourneyTracker.smoothedPoint.altitude - elevationAxis.minValue)) /
                    (elevationAxis.maxValue - elevationAxis.minValue));
            }

            // With a route shown, the indicator is a line at 2W/3 - rowHeight with a triangle
            // pointing at the value; otherwise it sits in a one-row box at the right edge, the row
            // updateRange leaves out of span.
            if (TrackData.activeRoutePoint != null && AppState.flags[26]) {
                pixelX = ((Alerts.screenWidth << 1) / 3) - Alerts.rowHeight;
                g.setColor(AppState.colorOf(1));
                g.drawLine(pixelX, y, pixelX, y + h);
                g.fillTriangle(pixelX, pixelY, pixelX + Alerts.rowHeight, pixelY - Alerts.rowHeight / 3,
                    pixelX + Alerts.rowHeight, pixelY + Alerts.rowHeight / 3);
            } else {
                g.setColor(AppState.colorOf(20));
                pixelX = Alerts.screenWidth - Alerts.rowHeight;
                g.fillRect(pixelX, y, Alerts.rowHeight, h);
                g.setColor(AppState.colorOf(21));
                g.fillTriangle(pixelX, pixelY, pixelX + Alerts.rowHeight, pixelY - Alerts.rowHeight / 3,
                    pixelX + Alerts.rowHeight, pixelY + Alerts.rowHeight / 3);
            }
        }

        // Marker/flag:
        if (AppState.flags[6] && markerVisible) {
            // Marker: a 3-pixel stem up to the value, a 13-pixel crossbar on top, and a dotted
            // continuation up to the panel top.
            g.setColor(AppState.colorOf(1));
            g.drawLine(markerX + 1, y + h, markerX + 1, y + h - markerY);
            g.drawLine(markerX - 1, y + h, markerX - 1, y + h - markerY);
            g.drawLine(markerX, y + h, markerX, y + h - markerY);
            g.drawLine(markerX - 6, y + h - markerY, markerX + 6, y + h - markerY);
            g.setColor(AppState.colorOf(18));
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(markerX + 1, y, markerX + 1, y + h - markerY);
            g.drawLine(markerX - 1, y, markerX - 1, y + h - markerY);
            g.drawLine(markerX, y, markerX, y + h - markerY);
            g.setStrokeStyle(Graphics.SOLID);
            // Publishes the marker as the selection; a text panel without a marker clears it to
            // -1, and a panel without text leaves it unchanged.
            selectedIndex = markerIndex;
        } else if (includeText) {
            selectedIndex = -1;
        }

        // Drops the clip before drawing the panel borders, plus a background-coloured line just
        // above the panel that separates stacked panels.
        g.setClip(0, 0, Alerts.screenWidth, Alerts.screenHeight);
        g.setColor(AppState.colorOf(1));
        g.drawLine(0, y, w, y);
        g.drawLine(0, y + h, w, y + h);
        g.setColor(AppState.colorOf(0));
        g.drawLine(0, y - 1, w, y - 1);
    }

    /**
     * Drag scrolling, ignored while recording. The move since the start is a fraction of the
     * screen width times scale: with scale 1000 and W 240, moving from 100 to 40 adds 250 to
     * offset.
     */
    protected final void dragScroll(boolean start, int y) {
        if (AppState.flags[17]) { return; }

        if (start) {
            savedOffset = (float)offset;
            savedY = y;
        } else {
            offset = savedOffset + ((savedY - y) * scale) / Alerts.screenWidth;
        }
    }

    protected final void handleKey(int keyCode, byte repeatCount) {
        // The step grows with key repeats: 0.01 + 0.001 × repeats, so five repeats move 1.5% of
        // the window per press.
        double allowance = (0.01 + repeatCount * 0.001);

        switch (keyCode) {
            case 14: scrollBy(-allowance); break;
            case 15: scrollBy(allowance); break;
            // Key 11 zooms in to 90% of the width and key 10 zooms out to 110%, both around the
            // centre.
            case 11: zoom(0.9); break;
            case 10: zoom(1.1); break;
            case 12:
                if (repeatCount == 0) {
                    // Layout changes act only on the first press. Each panel gets one division per
                    // row when shown alone and a third of the rows when stacked: with 16 rows, 16
                    // or 5.
                    viewMode = (byte)((viewMode + 1) % 3);
                    elevationAxis.setDivisions((Alerts.screenHeight /
                        Alerts.rowHeight) / (viewMode > 0 ? 1 : 3));
                    speedAxis.setDivisions((Alerts.screenHeight /
                        Alerts.rowHeight) / (viewMode > 0 ? 1 : 3));
                }
                break;
            case 13:
                if (repeatCount == 0) {
                    // Adding 2 modulo 3 steps the layout back by one.
                    viewMode = (byte)((viewMode + 2) % 3);
                    elevationAxis.setDivisions((Alerts.screenHeight /
                        Alerts.rowHeight) / (viewMode > 0 ? 1 : 3));
                    speedAxis.setDivisions((Alerts.screenHeight /
                        Alerts.rowHeight) / (viewMode > 0 ? 1 : 3));
                }
                break;
            // Toggles the flag that switches between the recording view and free browsing.
            case 16: AppState.flags[17] = ! AppState.flags[17]; break;
        }
    }

    /**
     * Creates an instance with host null and every field at its Java default, including offset,
     * scale and selectedIndex at 0.
     */
    public TrackGraph() {}

    // --- Miscellaneous methods go here: ---

    protected static void openBrowser(Alerts host, String url) {
        try {
            // Hands the URL to the MIDP platformRequest call; any exception it throws is reported
            // as a browser start error.
            host.midlet.platformRequest(url);
        } catch (Exception e) {
            AppState.showError("Cannot Start Browser!");
        }
    }

    protected static String getPlatform() {
        // Returns the MIDP platform property, which may be null.
        return System.getProperty("microedition.platform");
    }

    protected static String getDeviceId() {
        // Tries a chain of generic and vendor-specific IMEI property names in turn, moving on
        // whenever the value is null, the text "null" or empty.
        String sRedlinedDeviceId = null;

        try {
            try {
                sRedlinedDeviceId = System.getProperty("com.imei");

                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("phone.imei");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("com.nokia.IMEI");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("com.nokia.mid.imei");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("com.sonyericsson.imei");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("IMEI");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("com.motorola.IMEI");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("com.samsung.imei");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("com.siemens.imei");
                }
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId)) {
                    sRedlinedDeviceId = System.getProperty("imei");
                }
                // An identifier that is missing or shorter than 10 characters is replaced by the
                // current time plus the platform name. That value changes on every call, and the
                // result is flagged with a trailing "1".
                if (sRedlinedDeviceId == null || "null".equals(sRedlinedDeviceId) || "".equals(sRedlinedDeviceId) || sRedlinedDeviceId.length() < 10) {
                    sRedlinedDeviceId =
                        String.valueOf(System.currentTimeMillis()) + System.getProperty("microedition.platform");
                    return
                        String.valueOf(100000000 + Math.abs(sRedlinedDeviceId.hashCode()) % 900000000) +
                            "1"; // Device source flag.
                }
                // A hash of the identifier plus the platform name, reduced into
                // 100000000..999999999, followed by "0". For example, a hash of 1234567890 gives
                // 334567890 + 100000000 = 434567890 and the result "4345678900".
                return
                    String.valueOf(100000000 +
                        Math.abs((sRedlinedDeviceId + System.getProperty("microedition.platform")).hashCode()) %
                            900000000) + "0"; // Device source flag.
            } catch (Exception oops) {
                // Any exception during the property lookups falls back to the time-based
                // identifier with flag "1".
                sRedlinedDeviceId =
                    String.valueOf(System.currentTimeMillis()) + System.getProperty("microedition.platform");
                return
                    String.valueOf(100000000 + Math.abs(sRedlinedDeviceId.hashCode()) % 900000000) + "1"; // Device source flag.
            }
        } catch (Exception oops) {
            // Only a failure in the fallback itself reaches here; it is logged with the tag "GUID"
            // and a fixed identifier is returned.
            AppState.logError(oops.toString(), "GUID");
            return "9876543210";
        }
    }
}
