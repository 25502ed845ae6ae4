/*
 * Draws a page of graphical instruments into an MIDP Graphics context, one per cell of a grid, and
 * converts positions between latitude/longitude and transverse Mercator grid coordinates. setPage
 * reads the page layout from AppState.gaugeDefs into the font mode, column count, slot count, one
 * instrument code per slot and a fresh ScaleCalculator per slot. paint splits the screen into
 * cells from those values, shades each cell and hands it to drawInstrument, which picks one
 * drawing branch by instrument code. The speed and vario branches call setPage again in the middle
 * of a paint when their scale no longer fits the data. All geometry scratch values live in
 * instance fields shared by every branch, so each branch assigns the fields it reads before using
 * them; the static methods form a separate group in which toUtm and fromUtm project each way and
 * the format and parse methods wrap them as text.
 */
package ralvaria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds a reference to the owning Alerts canvas for its fonts and text helpers, plus the layout
 * state of the current page; the remaining fields are scratch values overwritten during each draw,
 * so their contents between calls carry no meaning.
 */
public class InstrumentRenderer {

    /**
     * Owning canvas: supplies the four fonts read in paint and drawInstrument and the
     * drawTwoFontText and drawSplitLabel helpers used for value text.
     */
    private Alerts canvas;
    /**
     * Cells per row, from layout field 2. Slot s is drawn at column s % columns and row s /
     * columns, so slots fill each row left to right before moving down.
     */
    private int columns;
    /**
     * Number of instruments on the page, from layout field 3. paint divides by slotCount / columns
     * in integer arithmetic, so it must be at least columns, and setPage writes it into arrays of
     * 10, so it cannot exceed 10.
     */
    private int slotCount;
    /**
     * Font mode from layout field 1: modes 1 and 2 share the small normal font and differ only in
     * label font, and any other value selects the bold font set.
     */
    private int mode;
    /**
     * Cell size in pixels, recomputed at the start of every paint from the screen size and the
     * layout.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Index into AppState.gaugeDefs of the page shown; it also shifts the shading parity in paint,
     * so one page's pattern is the inverse of the next one's.
     */
    private int pageIndex;
    /**
     * Counter kept in 0..9999 by advanceRotation; only the solar system branch reads it, taking
     * rotation % 7 to choose among seven views. The starting value 5000 leaves remainder 2 and so
     * gives view 3 + 2 = 5.
     */
    private int rotation;
    /**
     * Instrument code per slot, filled by setPage for indices below slotCount; entries above that
     * keep values from earlier pages, but paint never reads past slotCount.
     */
    private int[] instrumentTypes;
    /**
     * Scale per slot, built in setPage. Only the speed dial and vario branches read it, through
     * lastTick, minorStep, stepSize and getRange.
     */
    private ScaleCalculator[] instruments;

    /**
     * Fonts picked in paint from mode and cell shape; drawInstrument reads them as the current
     * cell's value and label fonts.
     */
    private Font normalFont;
    private Font labelFont;

    /**
     * Satellite entry being drawn, looked up by id on each loop pass; null entries are skipped by
     * both satellite loops.
     */
    private PositionHistory selSatRef;
    /**
     * Scratch trigonometry. sinAngle and cosAngle usually hold the sine and cosine of the current
     * direction, but the satellite and solar branches store pixel offsets in them with the radius
     * already multiplied in, so read each use in its own context.
     */
    private double sinAngle;
    private double cosAngle2;
    private double cosAngle;
    private double sinAngle2;
    /**
     * Dial radius in pixels, set per cell in drawInstrument before any branch runs; the satellite
     * branch can shrink it further for the current cell only.
     */
    private double radius;
    /**
     * Reused as a degree loop counter, as a value loop counter in scale units, or as an angle in
     * radians, depending on the branch.
     */
    private double angle;
    /**
     * General scratch: a needle tip distance, a radian angle, a dot radius, a bar height, or a
     * pixels-per-unit scale in the planet view.
     */
    private double tmp;
    /**
     * innerRadius and outerRadius are paired radii for ticks and needle geometry; for needles
     * innerRadius is the shaft length and outerRadius the half width of the shaft.
     */
    private double innerRadius;
    private double outerRadius;
    /**
     * Sideways offset of the second course deviation bar; it equals outerRadius whenever the
     * deviation is at or beyond the scale end.
     */
    private double cautionOffset;
    /**
     * cx and cy first hold a cell's top-left corner in paint, are passed to drawInstrument as x
     * and y, and are then overwritten there with the dial centre.
     */
    private int cx;
    private int markX;
    /**
     * pointX..pointX4 and pointY..pointY4 are the four corners of a needle shaft: the first pair
     * on one side of the base, the third pair on the other, and the second and fourth pairs those
     * same points moved out along the needle.
     */
    private int pointX;
    private int pointX2;
    private int pointX3;
    private int pointX4;
    private int cy;
    private int markY;
    private int pointY;
    private int pointY2;
    private int pointY3;
    private int pointY4;
    /**
     * radiusInt and radiusInt2 are integer radii, but are also reused as loop indices (satellite
     * list position, body index) and as half a font height for centring text.
     */
    private int radiusInt;
    private int radiusInt2;
    /**
     * Usually half a font height for centring marks; the altimeter and clock set it to half the
     * dial radius instead.
     */
    private int halfHeight;
    /**
     * Index of the trail point in the satellite branch, or the chosen view number 3..9 in the
     * solar system branch.
     */
    private int activeIdx;
    /**
     * Loop counter for the solar system branch (day offsets along the orbit, arrow offsets, month
     * indices), and also the half-width in degrees of a daylight sector.
     */
    private int loopIndex;

    /** Whether the satellite view has room for signal bars and trails. */
    private boolean showBars;

    /**
     * Leaves every field at its Java default: both arrays are null and columns is 0, so setPage
     * throws NullPointerException and paint throws ArithmeticException until those fields are
     * assigned.
     */
    protected InstrumentRenderer() {}

    /**
     * The field defaults are replaced at once by setPage(0), which reads the first page layout;
     * canvas is stored just before that call and is first read by paint.
     */
    public InstrumentRenderer(Alerts parent) {
        columns = 1;
        slotCount = 4;
        mode = 1;
        cellWidth = 80;
        cellHeight = 40;
        pageIndex = 0;
        rotation = 5000;
        instrumentTypes = new int[10];
        instruments = new ScaleCalculator[10];
        selSatRef = null;
        canvas = parent;
        setPage(0);
    }

    /**
     * Adding 10000 before the modulo keeps the result in 0..9999 for any step from -10000 upward.
     * Java's % keeps the sign of the left operand, so rotation 0 with step -1 would otherwise give
     * -1 instead of 9999.
     */
    protected final void advanceRotation(int step) {
        rotation = (rotation + 10000 + step) % 10000;
    }

    /**
     * Recomputes cell size and fonts on every call, so a changed screen size or page layout takes
     * effect on the next paint. Slots are drawn in index order, each background filled before its
     * instrument so the instrument lies on top.
     */
    protected final void paint(Graphics graphics) {
        int background = 0x00000000, foreground = 0x00000000;

        // Rows are slotCount / columns in integer division: a 240×320 screen with 2 columns and 4
        // slots gives 2 rows of 120×160 cells. A slot count that is not a multiple of columns
        // places the extra slots below the screen bottom.
        cellWidth = Alerts.screenWidth / columns;
        cellHeight = Alerts.screenHeight / (slotCount / columns);

        // Mode 1 uses small text throughout, mode 2 keeps small values with a bold label, and any
        // other mode switches to the bold small and bold large fonts.
        if (mode == 1) {
            normalFont = canvas.smallFont;
            labelFont = canvas.boldSmallFont;
        } else if (mode == 2) {
            normalFont = canvas.smallFont;
            labelFont = canvas.boldFont;
        } else { // Large fonts
            normalFont = canvas.boldSmallFont;
            labelFont = canvas.boldLargeFont;
            // In the large font mode a cell wider than it is tall falls back from the large bold
            // label font to the regular bold font.
            if (cellWidth > cellHeight)
                labelFont = canvas.boldFont;
        }

        // cx and cy are reused here as the cell's top-left corner and handed to drawInstrument,
        // which overwrites them with the dial centre; the next pass recomputes them from slot.
        for (int slot = 0; slot < slotCount; ++slot) { // Paint all our instruments
            cx = (slot % columns) * cellWidth;
            cy = (slot / columns) * cellHeight;

            // Instrument background, alternate shading when several instruments are shown
            if (AppState.displayTheme == 0 && AppState.theme == 0) {
                // Light palette only when both AppState.displayTheme and AppState.theme are 0,
                // dark otherwise. With even columns 1 - columns % 2 is 1, so the row number joins
                // the parity and gives a checkerboard: 2 columns on page 0 give sums 0, 1, 3, 4
                // for slots 0..3, so slots 1 and 2 are plain and 0 and 3 shaded. With odd columns
                // that term is 0 and slot parity alone alternates. A single-slot page is always
                // plain.
                if (slotCount <= 1 || (pageIndex + slot + (1 - (columns % 2)) * slot / columns) % 2 != 0) {
                    background = 0x00FFFFFF; // Plain white
                    foreground = 0x00000000;
                } else {
                    background = 0x00DDDDDD; // Shaded white
                    foreground = 0x00000000;
                }
            } else {
                if (slotCount <= 1 || (pageIndex + slot + (1 - (columns % 2)) * slot / columns) % 2 != 0) {
                    background = 0x00000000; // Plain black
                    foreground = 0x00FFFFFF;
                } else {
                    background = 0x00444444; // Shaded black
                    foreground = 0x00FFFFFF;
                }
            }

            // Solid background for instruments
            graphics.setColor(background);
            // The whole cell is filled before drawInstrument runs, so a code with no drawing
            // branch still leaves the cell painted in its background.
            graphics.fillRect(cx, cy, cellWidth, cellHeight);
            drawInstrument(graphics, slot, cx, cy, cellWidth, cellHeight, background, foreground);
        }

        // Resets the clip to the full screen after the slot loop, so any clip left by the drawing
        // helpers does not limit later drawing on this Graphics.
        graphics.setClip(0, 0, Alerts.screenWidth, Alerts.screenHeight);
    }

    /**
     * Layout field 0 is not read here; fields 1..3 set mode, columns and slotCount, and slot i
     * reads its instrument name from field i + 4, turned into a code by AppState.instrumentCode.
     * Every slot receives a new ScaleCalculator, so a repeat call, as the speed and vario branches
     * make mid-paint, rebuilds all scales on the page from current TrackData values. A non-numeric
     * layout field throws NumberFormatException from Integer.parseInt.
     */
    protected final void setPage(int pageNumber) {
        Tokenizer layout;

        pageIndex = pageNumber;
        layout = new Tokenizer(AppState.gaugeDefs[pageIndex]);

        mode = Integer.parseInt(layout.getField(1));
        columns = Integer.parseInt(layout.getField(2));
        slotCount = Integer.parseInt(layout.getField(3));

        ScaleCalculator ins; // Scale details for the gauges

        for (int i = 0; i < slotCount; ++i) {
            instrumentTypes[i] = AppState.instrumentCode(layout.getField(i + 4));

            ins = new ScaleCalculator(instrumentTypes[i]);

            // The top of the range is max(3, 1.1 × maxSpeed): maxSpeed 20 gives 22, and anything
            // below about 2.73 gives 3. The speed branch compares getRange() against this same
            // expression to decide when to rebuild, so both must stay in step.
            if (instrumentTypes[i] == 6) { // Speed dial
                ins.setRange(0.0, Math.max(3.0, TrackData.maxSpeed * 1.1));
                ins.setDivisions(12);
            } else if (instrumentTypes[i] == 29 || instrumentTypes[i] == 23
                    || instrumentTypes[i] == 24 || instrumentTypes[i] == 72) {
                // Codes 29, 23, 24 and 72 all get a 0..360 range in 12 divisions.
                ins.setRange(0.0, 360.0);
                ins.setDivisions(12);
            } else if (instrumentTypes[i] == 3) { // Altimeter
                // The altimeter is given 0..100 in 10 divisions; its drawing branch lays out its
                // own fixed 50 minor and 10 numbered ticks.
                ins.setRange(0.0, 100.0);
                ins.setDivisions(10);
            } else if (instrumentTypes[i] == 28) { // Vario, pick the smallest range that covers the current value
                // The thresholds are round display-unit values divided by
                // TrackFormat.verticalSpeedFactor(), the same factor the vario labels multiply by,
                // so the chosen range ends on a round displayed number. With factor 1 and a peak
                // of 3.2 the ladder stops at 5; a peak of 10000 or more gets 1.2 × peak instead.
                if (TrackData.peakVerticalSpeed < 1.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 1.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 5.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 5.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 10.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 10.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 50.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 50.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 100.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 100.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 500.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 500.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 1000.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 1000.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 5000.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 5000.0 / TrackFormat.verticalSpeedFactor());
                else if (TrackData.peakVerticalSpeed < 10000.0 / TrackFormat.verticalSpeedFactor())
                    ins.setRange(0.0, 10000.0 / TrackFormat.verticalSpeedFactor());
                else
                    ins.setRange(0.0, 1.2 * TrackData.peakVerticalSpeed);
                // Five divisions apply to every vario range chosen above.
                ins.setDivisions(5);
            }
            // Stored under the slot index so drawInstrument reads the scale belonging to the same
            // slot.
            instruments[i] = ins;
        }
    }

    /**
     * Selects a drawing branch by the slot's instrument code; most branches return when done, the
     * rest reach the method end, and a code with no branch draws nothing beyond the background
     * paint filled. The layout block first fixes the dial centre, radius and text positions, and
     * every branch reads those values.
     */
    private void drawInstrument(Graphics graphics, int slot, int x, int y, int width, int height, int background, int foreground) {
        // Paint instrument at [x, y], within space [width, height]
        int labelX = x + width / 2;
        // Default text layout: label centred at the top of the cell and value centred on its
        // bottom edge; the landscape case below moves them to the top corners.
        int labelAnchor = Graphics.HCENTER;
        int valueX = labelX;
        int valueY = y + height - 1;
        int valueWidth = width;
        int valueAnchorV = Graphics.BOTTOM;
        int valueAnchorH = Graphics.HCENTER;

        // A cell counts as large when it takes at least two thirds of the screen in both
        // directions, which only a page of one slot in one column meets.
        if (height >= 2 * Alerts.screenHeight / 3 && width >= 2 * Alerts.screenWidth / 3) {
            // cx is taken from valueX before valueX moves to the right edge, so the dial stays
            // centred in the cell while label and value move to the top corners; 0.45 × height
            // fits the dial to the short side.
            if (height < width) { // Landscape: label at top left, value at top right
                cx = valueX;
                cy = y + height / 2;
                radius = height * 0.45;
                labelX = x + 1;
                labelAnchor = Graphics.LEFT;
                valueX = x + width - 1;
                valueY = y + 1;
                valueWidth = width / 3;
                valueAnchorV = Graphics.TOP;
                valueAnchorH = Graphics.RIGHT;
            } else {
                cx = valueX;
                cy = y + height / 2;
                // Portrait large cell: radius is half the smaller of the width and the height left
                // after two label-font lines; 240 wide, 320 high with a 20-pixel font gives
                // min(240, 280) × 0.5 = 120.
                radius = Math.min(width, height - 2 * labelFont.getHeight()) * 0.5;
            }
        } else {
            cx = valueX;
            cy = y + height / 2;
            // Smaller cells use 0.45 of the same measure: a 120×160 cell with a 16-pixel label
            // font gives min(120, 128) × 0.45 = 54.
            radius = Math.min(width, height - 2 * labelFont.getHeight()) * 0.45;
        }

        // Integer copy of radius; several branches overwrite it later for their own use.
        radiusInt = (int) radius;

        graphics.setColor(foreground);
        graphics.setFont(labelFont);

        // ---------- ARC COMPASS -----------
        if (instrumentTypes[slot] == 23) {
            // Arc compass: the card stays north-up and the markers turn to their bearings. In a
            // cell taller than two thirds of the screen, label and value share one line at the
            // top; otherwise the label is at the top and the value at the default spot.
            if (height > 2 * Alerts.screenHeight / 3) {
                canvas.drawTwoFontText(graphics, TrackFormat.fieldLabel(instrumentTypes[slot]) + ":\u00A0"
                        + TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        labelX, y + 1, width, labelAnchor, Graphics.TOP);
            } else {
                graphics.drawString(TrackFormat.fieldLabel(instrumentTypes[slot]), labelX, y + 1, Graphics.TOP | labelAnchor);
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);
            }

            // The face radius is 0.8 × radius; from the grey ring below onward radiusInt2 holds
            // 0.75 × radius.
            radiusInt2 = (int) (radius * 0.8);

            // Added to every bearing drawn in this branch: in bearing mode 1 it subtracts
            // AppState.magneticVariation, otherwise it is 0.
            double magOffset = AppState.bearingMode == 1 ? -AppState.magneticVariation : 0.0F;

            // filled circle (background)
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // circle (foreground)
            graphics.setColor(foreground);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // The grey ring at 0.75 × radius is also the rim for the satellite, sun and moon plot
            // further down, which reads radiusInt2 unchanged.
            radiusInt2 = (int) (radius * 0.75);
            graphics.setColor(0x00888888);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // Outer compass ticks
            innerRadius = radius * 0.75;
            // Sixteen minor ticks every 22.5 degrees run from 0.75 to 0.65 of the radius. Points
            // use x = cx + r·sin and y = cy − r·cos, which puts 0 degrees at the top with angles
            // increasing clockwise, the convention every dial here follows.
            outerRadius = radius * 0.65;

            for (angle = 0.0; angle < 360.0; angle += 22.5) {
                tmp = Math.toRadians(angle);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
            }

            // Cardinal ticks
            graphics.setColor(AppState.colorOf(1));
            // The four cardinal ticks reach further, from 0.8 to 0.6, and are drawn over the minor
            // ticks in their own colour.
            innerRadius = radius * 0.8;
            outerRadius = radius * 0.6;

            for (angle = 0.0; angle < 360.0; angle += 90.0) {
                tmp = Math.toRadians(angle);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
            }

            // Sun and moon azimuths
            if (AppState.showOverlays && height > 2 * Alerts.screenHeight / 3) {
                // Sky overlays appear only in a large cell with AppState.showOverlays set;
                // satellites, sun and moon are turned by the same magOffset as the markers.
                graphics.setColor(AppState.colorOf(12));
                Painter.drawSatelliteDots(graphics, cx, cy, radiusInt2, magOffset);

                graphics.setColor(0x00888888);
                graphics.setFont(canvas.smallFont);
                Painter.drawSatelliteLabels(graphics, cx, cy, radiusInt2, magOffset, true);

                if (TrackData.moonAltitude > -1.0F) {
                    tmp = Math.toRadians(TrackData.moonAzimuth + magOffset);
                    // Radial distance: an elevation of 0 or below sits at radiusInt2 and 90 sits
                    // at the centre, so radiusInt2 60 with elevation 30 gives 40 from the centre.
                    // The symbol size is 8 plus the distance in from the rim, capped at 12. This
                    // symbol appears from -1° elevation, the sun symbol below from -12°.
                    innerRadius = radiusInt2 * (1.0F - Math.max(0.0F, TrackData.moonAltitude) / 90.0F);
                    pointX = cx + (int) (innerRadius * Math.sin(tmp));
                    pointY = cy - (int) (innerRadius * Math.cos(tmp));

                    // The fraction handed to drawFractionPie is flipped by hemisphere: 1 minus the
                    // elongation fraction at latitude 0 or above, the raw fraction south of it.
                    Painter.drawFractionPie(graphics, pointX, pointY, (int) Math.min(12.0, 8 + radiusInt2 - innerRadius),
                            JourneyTracker.smoothedPoint.latitude >= 0.0
                                    ? 1.0 - SkyCalculator.getMoonElongationFraction()
                                    : SkyCalculator.getMoonElongationFraction(),
                            AppState.colorOf(21), AppState.colorOf(11), 0x00888888);
                }

                // The sun symbol is 4 pixels at the rim, growing by one per pixel inward and
                // capped at 8: rim 60 with elevation 45 puts it 30 in from the rim, so size 8.
                if (TrackData.sunAltitude > -12.0F) {
                    tmp = Math.toRadians(TrackData.sunAzimuth + magOffset);
                    innerRadius = radiusInt2 * (1.0F - Math.max(0.0F, TrackData.sunAltitude) / 90.0F);
                    pointX = cx + (int) (innerRadius * Math.sin(tmp));
                    pointY = cy - (int) (innerRadius * Math.cos(tmp));

                    Painter.drawSignalIndicator(graphics, pointX, pointY, (int) Math.min(8.0, 4 + radiusInt2 - innerRadius),
                            TrackData.sunAltitude, AppState.colorOf(1), AppState.colorOf(11));

                    // Mark the azimuth on the rim for positive elevations
                    if (TrackData.sunAltitude > 0.0F) {
                        // tmp and innerRadius are reused as the sine and cosine of the sun's
                        // azimuth. A yellow tick between 0.82 and 0.98 radius marks the azimuth,
                        // and a grey tick marks the opposite direction.
                        tmp = Math.sin(Math.toRadians(TrackData.sunAzimuth + magOffset));
                        innerRadius = Math.cos(Math.toRadians(TrackData.sunAzimuth + magOffset));
                        graphics.setColor(0x00FFFF00);
                        graphics.drawLine(cx + (int) (radius * 0.82 * tmp), cy - (int) (radius * 0.82 * innerRadius),
                                cx + (int) (radius * 0.98 * tmp), cy - (int) (radius * 0.98 * innerRadius));
                        graphics.setColor(0x00888888);
                        graphics.drawLine(cx - (int) (radius * 0.82 * tmp), cy + (int) (radius * 0.82 * innerRadius),
                                cx - (int) (radius * 0.98 * tmp), cy + (int) (radius * 0.98 * innerRadius));
                    }
                }
            }

            // --------- Compass points ---------
            graphics.setColor(foreground);
            // The compass letters are drawn after the ticks and overlays so they sit on top of
            // them.
            graphics.setFont(normalFont);

            // radiusInt becomes the letter ring at 0.82 × radius, and radiusInt2 half the font's
            // baseline height, used to centre E and W on the horizontal axis.
            radiusInt = (int) (radius * 0.82);
            radiusInt2 = graphics.getFont().getBaselinePosition() / 2;

            // Anchors put each letter just outside its point on the ring: the bottom edge of N,
            // the top edge of S, the right edge of W and the left edge of E touch it.
            graphics.drawString("N", cx, cy - radiusInt, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString("S", cx, cy + radiusInt, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("W", cx - radiusInt, cy - radiusInt2, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString("E", cx + radiusInt, cy - radiusInt2, Graphics.TOP | Graphics.LEFT);

            // Secondary compass points only on larger displays
            if (height > 2 * Alerts.screenHeight / 3) {
                // Diagonal letters sit at 7/10 of radiusInt on each axis, near cos 45°;
                // multiplying before the integer division makes radiusInt 50 give 35 rather than
                // 0.
                graphics.drawString("NE", cx + radiusInt * 7 / 10, cy - radiusInt * 7 / 10, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("SE", cx + radiusInt * 7 / 10, cy + radiusInt * 7 / 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("NW", cx - radiusInt * 7 / 10, cy - radiusInt * 7 / 10, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("SW", cx - radiusInt * 7 / 10, cy + radiusInt * 7 / 10, Graphics.TOP | Graphics.RIGHT);
            }

            // The M or MAG tag at the upper right marks bearing mode 1, the same mode in which
            // magOffset is non-zero.
            if (AppState.bearingMode == 1) {
                graphics.setColor(0x00888888);
                graphics.drawString(height > 2 * Alerts.screenHeight / 3 ? "MAG" : "M",
                        cx + (int) (radius * 0.86), cy - (int) (radius * 0.86), Graphics.BASELINE | Graphics.HCENTER);
            }

            // ---------- WAYPOINT MARKER -----------
            if (TrackData.activeWaypoint != null) {
                // Waypoint pointer. The base corners sit outerRadius either side of the centre
                // along (cos, sin), at right angles to the pointing direction (sin, −cos); the
                // shaft runs innerRadius out and a tip triangle ends at tmp. With radius 50 and
                // bearing 90: corners (cx, cy+2), (cx+30, cy+2), (cx, cy−2), (cx+30, cy−2) and tip
                // (cx+35, cy), an arrow pointing right.
                angle = Math.toRadians(TrackData.waypointBearing + magOffset);
                graphics.setColor(0x0000DD00); // Green

                innerRadius = radius * 0.6;
                outerRadius = radius / 20.0;
                tmp = radius * 0.7;

                sinAngle = Math.sin(angle);
                cosAngle = Math.cos(angle);

                pointX = cx + (int) (outerRadius * cosAngle);
                pointY = cy + (int) (outerRadius * sinAngle);
                pointX2 = pointX + (int) (innerRadius * sinAngle);
                pointY2 = pointY - (int) (innerRadius * cosAngle);
                pointX3 = cx - (int) (outerRadius * cosAngle);
                pointY3 = cy - (int) (outerRadius * sinAngle);
                pointX4 = pointX3 + (int) (innerRadius * sinAngle);
                pointY4 = pointY3 - (int) (innerRadius * cosAngle);

                // The shaft quad is filled as two triangles split along one diagonal, then the tip
                // triangle joins the two far corners to the tip point.
                graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
                graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
                graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                        cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

                // Waypoint status rows on larger displays
                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(AppState.colorOf(8));
                    graphics.setFont(canvas.boldFont);
                    // The waypoint name scrolls across the full width when no route point is
                    // active, otherwise across the left half only, leaving the right half for the
                    // route rows.
                    Painter.drawScrollingText(graphics, TrackData.activeWaypoint.name, x + 1, y + height,
                            TrackData.activeRoutePoint == null ? width : width / 2, Graphics.LEFT, Graphics.BOTTOM, true);

                    // Fields 24 and 25 are stacked above the name, one headerHeight up and then
                    // one gap higher.
                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(24), labelFont, normalFont, " ",
                            x + 1, y + height - Alerts.headerHeight, width, Graphics.LEFT, Graphics.BOTTOM);

                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(25), labelFont, normalFont, " ",
                            x + 1, y + height - Alerts.headerHeight - Alerts.gap, width, Graphics.LEFT, Graphics.BOTTOM);
                }
            }

            // ---------- ROUTE MARKER -----------
            if (TrackData.activeRoutePoint != null) {
                // Route pointer, built exactly like the waypoint pointer but in red from
                // TrackData.routeBearing; drawn later, it covers the waypoint pointer where they
                // overlap.
                angle = Math.toRadians(TrackData.routeBearing + magOffset);
                graphics.setColor(0x00DD0000); // Red

                innerRadius = radius * 0.6;
                outerRadius = radius / 20.0;
                tmp = radius * 0.7;

                sinAngle = Math.sin(angle);
                cosAngle = Math.cos(angle);

                pointX = cx + (int) (outerRadius * cosAngle);
                pointY = cy + (int) (outerRadius * sinAngle);
                pointX2 = pointX + (int) (innerRadius * sinAngle);
                pointY2 = pointY - (int) (innerRadius * cosAngle);
                pointX3 = cx - (int) (outerRadius * cosAngle);
                pointY3 = cy - (int) (outerRadius * sinAngle);
                pointX4 = pointX3 + (int) (innerRadius * sinAngle);
                pointY4 = pointY3 - (int) (innerRadius * cosAngle);

                graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
                graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
                graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                        cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

                // Route status rows on larger displays
                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(AppState.colorOf(16));
                    graphics.setFont(canvas.boldLargeFont);
                    // Route rows are right-aligned on the bottom edge, field 41 at the very bottom
                    // and field 42 one gap above, opposite the waypoint rows on the left.
                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(41), labelFont, normalFont, " ",
                            x + width - 1, y + height, width, Graphics.RIGHT, Graphics.BOTTOM);

                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(42), labelFont, normalFont, " ",
                            x + width - 1, y + height - Alerts.gap, width, Graphics.RIGHT, Graphics.BOTTOM);
                }
            }

            // ---------- HEADING MARKER -----------
            angle = Math.toRadians(TrackData.heading + magOffset);
            // Heading pointer, drawn last so it lies over the waypoint and route pointers; it is
            // narrower (half width radius/25) and slightly longer (tip at 0.75) than they are.
            graphics.setColor(0x0000FF);
            innerRadius = radius * 0.65;
            outerRadius = radius / 25.0;
            tmp = radius * 0.75;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            // Hub of the arrow
            outerRadius = radius / 18.0;
            // Hub disc of diameter about radius/9 over the bases of all pointers.
            graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius, (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            return;
        }

        // ---------- ORIENTATION -----------
        if (instrumentTypes[slot] == 29) {
            // Orientation dial: the card turns so the current heading is at the top while a fixed
            // lubber line points up. The label layout matches the arc compass.
            if (height > 2 * Alerts.screenHeight / 3) {
                canvas.drawTwoFontText(graphics, TrackFormat.fieldLabel(instrumentTypes[slot]) + ":\u00A0"
                        + TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        labelX, y + 1, width, labelAnchor, Graphics.TOP);
            } else {
                graphics.drawString(TrackFormat.fieldLabel(instrumentTypes[slot]), labelX, y + 1, Graphics.TOP | labelAnchor);
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);
            }

            // Every bearing b is drawn at b − heading (minus the variation in bearing mode 1), so
            // the heading itself lands at 0, the top. With heading 30 and no variation, a waypoint
            // at bearing 75 is drawn at 45 degrees, up and to the right.
            double magOffset = -TrackData.heading - (AppState.bearingMode == 1 ? AppState.magneticVariation : 0.0F);

            // filled disk (background)
            radiusInt2 = (int) (radius * 0.96);
            // The outer bezel fills out to 0.96 × radius and the face out to 0.9; the ticks below
            // span the band between the two.
            graphics.setColor(AppState.colorOf(13));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            graphics.setColor(AppState.colorOf(1));
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // filled circle (background)
            radiusInt2 = (int) (radius * 0.9);
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // circle (foreground)
            graphics.setColor(AppState.colorOf(1));
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // Outer compass ticks
            innerRadius = radius * 0.96;
            // Sixteen ticks every 22.5 degrees, each turned by magOffset so they move with the
            // card.
            outerRadius = radius * 0.85;

            for (angle = 0.0; angle < 360.0; angle += 22.5) {
                tmp = Math.toRadians(angle + magOffset);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
            }

            graphics.setFont(normalFont);
            // Arrowhead symbol
            angle = Math.toRadians(magOffset);
            // The card arrow points to north on the turned card, at angle magOffset; its two
            // halves share a base across the centre of half-width outerRadius. In a large cell it
            // is cut to 0.66 of its length and 0.8 of its width, making room for the overlays.
            innerRadius = radius * 0.8;
            outerRadius = radius / 8.0;
            if (height > 2 * Alerts.screenHeight / 3) {
                innerRadius *= 0.66;
                outerRadius *= 0.8;
            }

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            // The half toward −(sin, −cos) is filled in colour 0, then the north half in colour
            // 13, with that half's two edges stroked in the same colour.
            graphics.setColor(AppState.colorOf(0));
            graphics.fillTriangle(cx - (int) (innerRadius * sinAngle), cy + (int) (innerRadius * cosAngle),
                    cx + (int) (outerRadius * cosAngle), cy + (int) (outerRadius * sinAngle),
                    cx - (int) (outerRadius * cosAngle), cy - (int) (outerRadius * sinAngle));

            graphics.setColor(AppState.colorOf(13));
            graphics.fillTriangle(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                    cx + (int) (outerRadius * cosAngle), cy + (int) (outerRadius * sinAngle),
                    cx - (int) (outerRadius * cosAngle), cy - (int) (outerRadius * sinAngle));

            graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                    cx + (int) (outerRadius * cosAngle), cy + (int) (outerRadius * sinAngle));
            graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                    cx - (int) (outerRadius * cosAngle), cy - (int) (outerRadius * sinAngle));

            // outline
            graphics.setColor(AppState.colorOf(14));
            // All four edges are outlined in colour 14 so both halves stand out from the face.
            graphics.drawLine(cx - (int) (innerRadius * sinAngle), cy + (int) (innerRadius * cosAngle),
                    cx + (int) (outerRadius * cosAngle), cy + (int) (outerRadius * sinAngle));
            graphics.drawLine(cx - (int) (innerRadius * sinAngle), cy + (int) (innerRadius * cosAngle),
                    cx - (int) (outerRadius * cosAngle), cy - (int) (outerRadius * sinAngle));
            graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                    cx + (int) (outerRadius * cosAngle), cy + (int) (outerRadius * sinAngle));
            graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                    cx - (int) (outerRadius * cosAngle), cy - (int) (outerRadius * sinAngle));

            if (AppState.bearingMode == 1) {
                graphics.setColor(0x00888888);
                graphics.drawString(height > 2 * Alerts.screenHeight / 3 ? "MAG" : "M",
                        cx + (int) (radius * 0.86), cy - (int) (radius * 0.86), Graphics.BASELINE | Graphics.HCENTER);
            }

            // Overlays here use 0.9 × radius, the face rim, and the same heading-relative
            // magOffset; this branch draws no sun azimuth ticks on the rim.
            if (AppState.showOverlays && height > 2 * Alerts.screenHeight / 3) {
                graphics.setColor(AppState.colorOf(12));
                Painter.drawSatelliteDots(graphics, cx, cy, (int) (radius * 0.9), magOffset);

                graphics.setColor(0x00888888);
                graphics.setFont(canvas.smallFont);
                Painter.drawSatelliteLabels(graphics, cx, cy, (int) (radius * 0.9), magOffset, true);

                if (TrackData.moonAltitude > -1.0F) {
                    tmp = Math.toRadians(TrackData.moonAzimuth + magOffset);
                    innerRadius = radius * 0.9 * (1.0F - Math.max(0.0F, TrackData.moonAltitude) / 90.0F);
                    pointX = cx + (int) (innerRadius * Math.sin(tmp));
                    pointY = cy - (int) (innerRadius * Math.cos(tmp));

                    // Moon and sun sizes follow the arc compass rules, with 0.9 × radius as the
                    // rim.
                    Painter.drawFractionPie(graphics, pointX, pointY, (int) Math.min(12.0, 8.0 + radius * 0.9 - innerRadius),
                            JourneyTracker.smoothedPoint.latitude >= 0.0
                                    ? 1.0 - SkyCalculator.getMoonElongationFraction()
                                    : SkyCalculator.getMoonElongationFraction(),
                            AppState.colorOf(21), AppState.colorOf(11), 0x00888888);
                }

                if (TrackData.sunAltitude > -12.0F) {
                    tmp = Math.toRadians(TrackData.sunAzimuth + magOffset);
                    innerRadius = radius * 0.9 * (1.0F - Math.max(0.0F, TrackData.sunAltitude) / 90.0F);
                    pointX = cx + (int) (innerRadius * Math.sin(tmp));
                    pointY = cy - (int) (innerRadius * Math.cos(tmp));

                    Painter.drawSignalIndicator(graphics, pointX, pointY, (int) Math.min(8.0, 4.0 + radius * 0.9 - innerRadius),
                            TrackData.sunAltitude, AppState.colorOf(1), AppState.colorOf(11));
                }
            }

            // Course deviation indicator for the active route leg
            if (TrackData.activeRoutePoint != null && TrackData.routeMode == 0
                    && TrackData.previousRoutePoint != null && height > 2 * Alerts.screenHeight / 3) {
                // Course deviation bars for the current route leg, drawn only in route mode 0 with
                // a previous route point and in a large cell. Any exception inside is logged with
                // tag GCDI and the rest of the dial is still drawn.
                try {
                    // angle holds the cross-track offset from GeoLocation.crossTrackOffset, which
                    // is compared to AppState.arcScale and printed with formatDistanceShort; tmp
                    // is the leg's bearing from the previous to the active point, turned like the
                    // rest of the card.
                    angle = GeoLocation.crossTrackOffset(JourneyTracker.currentPoint,
                            TrackData.previousRoutePoint.coords, TrackData.activeRoutePoint.coords);
                    tmp = Math.toRadians(GeoLocation.bearingBetween(
                            TrackData.previousRoutePoint.coords, TrackData.activeRoutePoint.coords) + magOffset);
                    // The offset is clamped to ±arcScale and mapped so the clamp sits at half the
                    // radius: arcScale 100, offset −40 and radius 60 give −40 × 30 / 100 = −12
                    // pixels.
                    outerRadius = Math.min(Math.abs(angle), AppState.arcScale) * GeoLocation.signOf(angle)
                            * radius * 0.5 / AppState.arcScale;

                    graphics.setColor(AppState.colorOf(17));
                    // Beyond 1.1 × arcScale both bars collapse onto the clamped line in the
                    // warning colour; between 1.0 and 1.1 they also collapse but keep colour 17;
                    // on scale they split 0.06 × radius either side of the offset, 3.6 pixels each
                    // way for radius 60.
                    if (Math.abs(angle) > AppState.arcScale * 1.1) {
                        graphics.setColor(AppState.colorOf(14)); // Off scale warning
                        cautionOffset = outerRadius;
                    } else if (Math.abs(angle) > AppState.arcScale) {
                        cautionOffset = outerRadius;
                    } else {
                        cautionOffset = outerRadius + radius * 0.06;
                        outerRadius -= radius * 0.06;
                    }

                    sinAngle = Math.sin(tmp);
                    cosAngle = Math.cos(tmp);
                    innerRadius = radius * 0.5;

                    // Each bar runs along the leg direction from +0.5 to −0.5 radius through the
                    // centre, shifted sideways by its offset along (−cos, −sin), at right angles
                    // to the leg.
                    Painter.drawThickLine(graphics,
                            cx + (int) (innerRadius * sinAngle - outerRadius * cosAngle), cy - (int) (innerRadius * cosAngle + outerRadius * sinAngle),
                            cx - (int) (innerRadius * sinAngle + outerRadius * cosAngle), cy + (int) (innerRadius * cosAngle - outerRadius * sinAngle));

                    Painter.drawThickLine(graphics,
                            cx + (int) (innerRadius * sinAngle - cautionOffset * cosAngle), cy - (int) (innerRadius * cosAngle + cautionOffset * sinAngle),
                            cx - (int) (innerRadius * sinAngle + cautionOffset * cosAngle), cy + (int) (innerRadius * cosAngle - cautionOffset * sinAngle));

                    // The distance is printed only past half of arcScale, centred on the second
                    // bar's offset from the centre.
                    if (Math.abs(angle) > AppState.arcScale / 2) {
                        graphics.setFont(canvas.smallFont);
                        Painter.drawAlignedText(graphics, TrackFormat.formatDistanceShort(Math.abs(angle)),
                                cx - (int) (cautionOffset * cosAngle), cy - (int) (cautionOffset * sinAngle),
                                Graphics.BASELINE | Graphics.HCENTER, AppState.colorOf(1), AppState.colorOf(0));
                    }
                } catch (Exception e) {
                    AppState.logError(e.toString(), "GCDI");
                }
            }

            // --------- COMPASS POINTS ---------
            graphics.setFont(normalFont);
            // Labels sit on a ring at 0.75 × radius; radiusInt2 is half the baseline height so
            // each label is vertically centred on its point.
            graphics.setColor(AppState.colorOf(1));
            innerRadius = radius * 0.75;
            radiusInt2 = graphics.getFont().getBaselinePosition() / 2;

            // Eight points every 45 degrees in a large cell, four every 90 otherwise. The label
            // text comes from the unturned angle while its position is turned by magOffset, so
            // each letter names the bearing of the direction where it is drawn.
            for (angle = 0.0; angle < 360.0; angle += height > 2 * Alerts.screenHeight / 3 ? 45 : 90) {
                tmp = Math.toRadians(angle + magOffset);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);

                graphics.drawString(TrackFormat.compassPoint(angle, false), cx + (int) (innerRadius * sinAngle),
                        cy - (int) (innerRadius * cosAngle) - radiusInt2, Graphics.TOP | Graphics.HCENTER);
            }

            // Waypoint marker
            if (TrackData.activeWaypoint != null) {
                // Waypoint and route pointers here are longer than on the arc compass (shaft 0.7,
                // tip 0.9) and each gets its own hub disc at the centre.
                angle = Math.toRadians(TrackData.waypointBearing + magOffset);

                graphics.setColor(0x00DD00); // Green
                innerRadius = radius * 0.7;
                outerRadius = radius / 20.0;
                tmp = radius * 0.9;

                sinAngle = Math.sin(angle);
                cosAngle = Math.cos(angle);

                pointX = cx + (int) (outerRadius * cosAngle);
                pointY = cy + (int) (outerRadius * sinAngle);
                pointX2 = pointX + (int) (innerRadius * sinAngle);
                pointY2 = pointY - (int) (innerRadius * cosAngle);
                pointX3 = cx - (int) (outerRadius * cosAngle);
                pointY3 = cy - (int) (outerRadius * sinAngle);
                pointX4 = pointX3 + (int) (innerRadius * sinAngle);
                pointY4 = pointY3 - (int) (innerRadius * cosAngle);

                graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
                graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
                graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                        cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

                graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                        (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

                // Waypoint status rows on larger displays
                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(AppState.colorOf(8));
                    graphics.setFont(canvas.boldFont);
                    Painter.drawScrollingText(graphics, TrackData.activeWaypoint.name, x + 1, y + height,
                            TrackData.activeRoutePoint == null ? width : width / 2, Graphics.LEFT, Graphics.BOTTOM, true);

                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(24), labelFont, normalFont, " ",
                            x + 1, y + height - Alerts.headerHeight, width, Graphics.LEFT, Graphics.BOTTOM);

                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(25), labelFont, normalFont, " ",
                            x + 1, y + height - Alerts.headerHeight - Alerts.gap, width, Graphics.LEFT, Graphics.BOTTOM);
                }
            }

            // Route marker
            if (TrackData.activeRoutePoint != null) {
                angle = Math.toRadians(TrackData.routeBearing + magOffset);

                graphics.setColor(0x00DD0000); // Red
                innerRadius = radius * 0.7;
                outerRadius = radius / 20.0;
                tmp = radius * 0.9;

                sinAngle = Math.sin(angle);
                cosAngle = Math.cos(angle);

                pointX = cx + (int) (outerRadius * cosAngle);
                pointY = cy + (int) (outerRadius * sinAngle);
                pointX2 = pointX + (int) (innerRadius * sinAngle);
                pointY2 = pointY - (int) (innerRadius * cosAngle);
                pointX3 = cx - (int) (outerRadius * cosAngle);
                pointY3 = cy - (int) (outerRadius * sinAngle);
                pointX4 = pointX3 + (int) (innerRadius * sinAngle);
                pointY4 = pointY3 - (int) (innerRadius * cosAngle);

                graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
                graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
                graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                        cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

                graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                        (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

                // Route status rows on larger displays
                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(AppState.colorOf(16));
                    graphics.setFont(canvas.boldLargeFont);
                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(41), labelFont, normalFont, " ",
                            x + width - 1, y + height, width, Graphics.RIGHT, Graphics.BOTTOM);

                    canvas.drawTwoFontText(graphics, TrackFormat.formatField(42), labelFont, normalFont, " ",
                            x + width - 1, y + height - Alerts.gap, width, Graphics.RIGHT, Graphics.BOTTOM);
                }
            }

            // Fixed lubber line pointing up
            graphics.setColor(AppState.colorOf(1));
            // Fixed lubber line in colour 1: a triangle from 0.8 to 0.95 × radius at the top, a
            // three-pixel-wide shaft from the centre, and a hub of radius 0.07 × radius.
            tmp = radius * 0.07;
            innerRadius = radius * 0.95;
            outerRadius = radius * 0.8;

            graphics.fillTriangle(cx, cy - (int) outerRadius, cx + (int) tmp, cy - (int) innerRadius, cx - (int) tmp, cy - (int) innerRadius);
            graphics.drawLine(cx, cy, cx, cy - (int) innerRadius);
            graphics.drawLine(cx + 1, cy, cx + 1, cy - (int) innerRadius);
            graphics.drawLine(cx - 1, cy, cx - 1, cy - (int) innerRadius);
            graphics.fillArc(cx - (int) tmp, cy - (int) tmp, 2 * (int) tmp, 2 * (int) tmp, 0, 360);
            graphics.drawArc(cx - (int) tmp, cy - (int) tmp, 2 * (int) tmp, 2 * (int) tmp, 0, 360);

            graphics.setColor(0x0088FF);
            // A second, blue triangle from 0.95 out to 1.1 × radius carries the lubber mark past
            // the face and over the bezel.
            outerRadius = radius * 1.1;
            graphics.fillTriangle(cx, cy - (int) outerRadius, cx + (int) tmp, cy - (int) innerRadius, cx - (int) tmp, cy - (int) innerRadius);

            return;
        }

        // ---------- SPEED DIAL -----------
        if (instrumentTypes[slot] == 6) {
            // Speed dial: a 300-degree scale read from this slot's ScaleCalculator.
            graphics.drawString(TrackFormat.fieldLabel(instrumentTypes[slot]), labelX, y + 1, Graphics.TOP | labelAnchor);

            radiusInt2 = (int) (radius * 0.73);

            // Large cells split the value over two lines. The range test that follows calls
            // setPage, rebuilding every scale on the page, once max(3, 1.1 × maxSpeed) differs
            // from the stored range: maxSpeed rising from 20 to 25 moves it from 22 to 27.5.
            // Because it runs before any tick is drawn, this same paint already uses the new
            // lastTick.
            if (height > 2 * Alerts.screenHeight / 3)
                canvas.drawSplitLabel(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, " ",
                        valueX, valueY, valueWidth, 2 * normalFont.getHeight(), valueAnchorH, valueAnchorV);
            else
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);

            // Rescale when the highest speed has moved the top of the range
            if (instruments[slot].getRange() != Math.max(3.0, TrackData.maxSpeed * 1.1))
                setPage(pageIndex);

            // Filled circle (background)
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // Circle (foreground)
            graphics.setColor(0x00888888);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            radiusInt2 = (int) (radius * 0.7);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            angle = Math.toRadians(TrackData.currentSpeed * 10.0 - 180.0);

            graphics.setColor(0xBB00);
            innerRadius = radius * 0.7;
            outerRadius = radius * 0.65;

            // Minor ticks over a 300 degree scale starting at 200 degrees
            graphics.setColor(0x00888888);
            // Here angle counts scale values, not degrees. A value v sits at 200 + 300 × v /
            // lastTick degrees, so 0 is at 200 (lower left) and lastTick at 500, i.e. 140 (lower
            // right); with lastTick 30 the value 15 lands at 350, just left of the top.
            for (angle = 0.0; angle <= instruments[slot].lastTick; angle += instruments[slot].minorStep) {
                tmp = Math.toRadians(200.0 + angle * 300.0 / instruments[slot].lastTick);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
            }

            graphics.setFont(normalFont);
            // radiusInt2 becomes half the normal font height, added to each label's y so the
            // BOTTOM anchor leaves the text roughly centred on its point.
            radiusInt2 = normalFont.getHeight() / 2;

            innerRadius = radius * 0.7;
            outerRadius = radius * 0.6;

            // Numbered ticks
            for (angle = 0.0; angle <= instruments[slot].lastTick; angle += instruments[slot].stepSize) {
                tmp = Math.toRadians(200.0 + angle * 300.0 / instruments[slot].lastTick);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);

                graphics.setColor(AppState.colorOf(1));
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));

                graphics.setColor(foreground);
                // Labels sit at 1.2 × 0.7 = 0.84 of the radius and show the internal value times
                // TrackFormat.speedUnitFactor(), so positions stay in internal units while the
                // numbers read in display units.
                graphics.drawString(TrackFormat.formatFixed(angle * TrackFormat.speedUnitFactor(), 0),
                        cx + (int) (innerRadius * sinAngle * 1.2), cy - (int) (innerRadius * cosAngle * 1.2) + radiusInt2,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Low/high markers
            innerRadius = radius * 0.6;
            // Limit lines run inward from 0.6 to 0.2 of the radius, dotted, and are drawn only
            // when the limit lies below lastTick, the last point of the scale.
            outerRadius = radius * 0.2;

            // Minimum speed line in red when AppState.minSpeedActive is set, using the same 200 +
            // 300 × v / lastTick mapping as the ticks.
            if (AppState.minSpeedActive && TrackData.minSpeed < instruments[slot].lastTick) {
                graphics.setColor(0x00DD0000);
                tmp = Math.toRadians(200.0 + TrackData.minSpeed * 300.0 / instruments[slot].lastTick);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                graphics.setStrokeStyle(Graphics.SOLID);
            }

            // Speed limit line in blue when AppState.maxSpeedActive is set; the stroke is reset to
            // solid after each dotted line so later drawing is unaffected.
            if (AppState.maxSpeedActive && TrackData.speedLimit < instruments[slot].lastTick) {
                graphics.setColor(0x66DD);
                tmp = Math.toRadians(200.0 + TrackData.speedLimit * 300.0 / instruments[slot].lastTick);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.setStrokeStyle(Graphics.DOTTED);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                graphics.setStrokeStyle(Graphics.SOLID);
            }

            // Needle
            graphics.setColor(AppState.colorOf(1));

            // Needle: the current speed through the same mapping as the ticks; tmp is the tip at
            // 0.65, innerRadius the shaft at 0.55 and outerRadius the half width at 0.04 of the
            // radius.
            angle = Math.toRadians(200.0 + TrackData.currentSpeed * 300.0 / instruments[slot].lastTick);
            tmp = radius * 0.65;
            innerRadius = radius * 0.55;
            outerRadius = radius * 0.04;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            // Extend the tail behind the hub
            pointX -= (int) (innerRadius * sinAngle / 3.0);
            // Both base corners move back by a third of the shaft so the needle crosses the hub
            // and shows a tail; a 33-pixel shaft gets an 11-pixel tail.
            pointY += (int) (innerRadius * cosAngle / 3.0);
            pointX3 -= (int) (innerRadius * sinAngle / 3.0);
            pointY3 += (int) (innerRadius * cosAngle / 3.0);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));
            graphics.drawLine(pointX, pointY, pointX2, pointY2);

            // Hub of radius radius/15, filled grey and outlined, drawn last to cover the needle's
            // base.
            outerRadius = radius / 15.0;
            graphics.setColor(0x00888888);
            graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            graphics.setColor(AppState.colorOf(1));
            graphics.drawArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            return;
        }

        // ---------- VARIO -----------
        if (instrumentTypes[slot] == 28) {
            // Vertical speed indicator: climb reads on the upper half and sink on the lower half
            // of a dial whose zero is at the left.
            graphics.drawString("VSI", labelX, y + 1, Graphics.TOP | labelAnchor);

            radiusInt2 = (int) (radius * 0.73);
            // Value text first; then the range test below calls setPage when the peak exceeds 1.25
            // × lastTick, or falls under 0.1 × lastTick while lastTick is above 2 (&& binds before
            // ||). With lastTick 10, peaks of 13 or 0.8 both rebuild; with lastTick 1 a small peak
            // never shrinks the scale.
            if (height > 2 * Alerts.screenHeight / 3)
                canvas.drawSplitLabel(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, " ",
                        valueX, valueY, valueWidth, 2 * normalFont.getHeight(), valueAnchorH, valueAnchorV);
            else
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);

            // Rescale when the value leaves the useful part of the range
            if (TrackData.peakVerticalSpeed > instruments[slot].lastTick * 1.25
                    || TrackData.peakVerticalSpeed < instruments[slot].lastTick * 0.1 && instruments[slot].lastTick > 2.0)
                setPage(pageIndex);

            // Filled circle (background)
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // Circle (foreground)
            graphics.setColor(0x00888888);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            radiusInt2 = (int) (radius * 0.7);
            // MIDP arcs start at 3 o'clock and run counter-clockwise, so start 20 with extent 320
            // leaves a 40-degree gap at the right, where the climb and sink scales meet.
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 20, 320);

            graphics.setColor(0xBB00);
            innerRadius = radius * 0.7;
            outerRadius = radius * 0.6;

            // Minor ticks, mirrored above and below the horizontal
            graphics.setColor(0x00888888);
            // As on the speed dial, angle counts scale values. A value v sits at −90 + 160 × v /
            // lastTick degrees, from the left at 0 to 70 degrees (upper right) at lastTick; the
            // second line flips y about cy, mirroring each tick onto the sink half.
            for (angle = 0.0; angle <= instruments[slot].lastTick; angle += instruments[slot].minorStep) {
                tmp = Math.toRadians(-90.0 + angle * 160.0 / instruments[slot].lastTick);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy + (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy + (int) (outerRadius * cosAngle));
            }

            graphics.setColor(AppState.colorOf(1));
            graphics.setFont(normalFont);
            radiusInt2 = graphics.getFont().getHeight() / 2;

            innerRadius = radius * 0.7;
            outerRadius = radius * 0.5;

            // Major ticks at stepSize run further in, to 0.5 of the radius, and are mirrored the
            // same way.
            for (angle = 0.0; angle <= instruments[slot].lastTick; angle += instruments[slot].stepSize) {
                tmp = Math.toRadians(-90.0 + angle * 160.0 / instruments[slot].lastTick);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);

                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy + (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy + (int) (outerRadius * cosAngle));

                // Numbers only in a large cell, in display units via verticalSpeedFactor; both
                // halves show the same positive figure, and colour 1 is restored for the next tick
                // line.
                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(foreground);
                    graphics.drawString(TrackFormat.formatFixed(angle * TrackFormat.verticalSpeedFactor(), 0),
                            cx + (int) (innerRadius * sinAngle * 1.2), cy - (int) (innerRadius * cosAngle * 1.2) + radiusInt2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(TrackFormat.formatFixed(angle * TrackFormat.verticalSpeedFactor(), 0),
                            cx + (int) (innerRadius * sinAngle * 1.2), cy + (int) (innerRadius * cosAngle * 1.2) + radiusInt2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(AppState.colorOf(1));
                }
            }

            // Needle, clamped and shown in red when off scale
            angle = TrackData.verticalSpeed * 160.0 / instruments[slot].lastTick;
            // The needle angle in degrees is verticalSpeed × 160 / lastTick, clamped to ±160, and
            // the needle turns red when clamped. Climb swings it clockwise up from the left and
            // sink down: lastTick 5 with +2.5 gives 80, drawn at −10 (just left of top); −2.5
            // gives −170, near the bottom.
            if (angle > 160.0) {
                angle = 160.0;
                graphics.setColor(0x00BB0000);
            } else if (angle < -160.0) {
                angle = -160.0;
                graphics.setColor(0x00BB0000);
            }
            angle = Math.toRadians(angle - 90.0);

            tmp = radius * 0.6;
            innerRadius = radius * 0.4;
            outerRadius = radius * 0.05;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));
            // In cells narrower than 100 pixels a line from the shaft end back to the centre is
            // added over the filled needle.
            if (width < 100)
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle), cx, cy);

            // The hub's diameter is four times the needle's half width.
            graphics.fillArc(cx - (int) (outerRadius * 2.0), cy - (int) (outerRadius * 2.0),
                    (int) (outerRadius * 4.0), (int) (outerRadius * 4.0), 0, 360);

            return;
        }

        // ---------- GRADIENT -----------
        if (instrumentTypes[slot] == 72) {
            // Gradient dial: a half circle on the right of a shifted centre, with 0 pointing
            // right, rising gradients above and falling ones below.
            radiusInt2 = (int) (radius * 0.85);

            if (height > 2 * Alerts.screenHeight / 3) {
                // When a waypoint or route point is active in a large cell, label and value share
                // the top line so the bottom rows stay free for their gradients.
                if (TrackData.activeRoutePoint == null && TrackData.activeWaypoint == null) {
                    graphics.drawString("Gradient", labelX, y + 1, Graphics.TOP | labelAnchor);
                    canvas.drawSplitLabel(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, " ",
                            valueX, valueY, valueWidth, 2 * normalFont.getHeight(), valueAnchorH, valueAnchorV);
                } else {
                    canvas.drawTwoFontText(graphics, "Gradient:\u00A0" + TrackFormat.formatField(instrumentTypes[slot]),
                            labelFont, normalFont, " ", labelX, y + 1, valueWidth, labelAnchor, Graphics.TOP);
                }
            } else {
                graphics.drawString("Gradient", labelX, y + 1, Graphics.TOP | labelAnchor);
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, width, valueAnchorH, valueAnchorV);
            }

            // The centre moves left by 0.4 × radius so the right-hand half disc fits the cell.
            cx = (int) (cx - radius * 0.4);

            // Filled half-circle (background)
            graphics.setColor(AppState.colorOf(11));
            // Start 270 with extent 180 runs counter-clockwise from 6 o'clock through 3 o'clock to
            // 12 o'clock, filling the right half; the vertical line closes its flat side.
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 270, 180);

            graphics.setColor(0x00888888);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 270, 180);
            graphics.drawLine(cx, cy - radiusInt2, cx, cy + radiusInt2);

            // Small hub
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2 / 3, cy - radiusInt2 / 3, 2 * radiusInt2 / 3, 2 * radiusInt2 / 3, 0, 360);
            graphics.setColor(0x00888888);
            // The hub is filled whole but outlined only from 90 to 270, its left half, outside the
            // half disc.
            graphics.drawArc(cx - radiusInt2 / 3, cy - radiusInt2 / 3, 2 * radiusInt2 / 3, 2 * radiusInt2 / 3, 90, 180);

            radiusInt2 = (int) (radius * 0.8);
            // Extent −180 from 90 runs clockwise, giving the same right-hand half as a thin ring
            // at 0.8 × radius.
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 90, -180);

            // Slope ticks
            graphics.setColor(0xBB00);
            innerRadius = radius * 0.8;
            outerRadius = radius * 0.75;

            graphics.setColor(0x00888888);
            // Nineteen minor ticks every 10 degrees from −90 to 90; each is drawn at 90 + angle in
            // the clockwise-from-top convention, so −90 is at the top, 0 at the right and 90 at
            // the bottom.
            angle = -90.0;
            while (angle <= 90.0) {
                tmp = Math.toRadians(90.0 + angle);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                angle += 10.0;
            }

            graphics.setFont(normalFont);
            radiusInt2 = graphics.getFont().getHeight() / 2;

            innerRadius = radius * 0.85;
            outerRadius = radius * 0.7;

            // Major ticks every 30 degrees, labelled in a large cell with the absolute angle so
            // both halves read 0 to 90.
            angle = -90.0;
            while (angle <= 90.0) {
                tmp = Math.toRadians(90.0 + angle);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);

                graphics.setColor(AppState.colorOf(1));
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(foreground);
                    graphics.drawString(TrackFormat.formatFixed(Math.abs(angle), 0),
                            cx + (int) (innerRadius * sinAngle * 1.1), cy - (int) (innerRadius * cosAngle * 1.1) + radiusInt2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
                angle += 30.0;
            }

            // Pivot point
            outerRadius = radius / 10.0;
            graphics.setColor(AppState.colorOf(14));
            graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) (outerRadius * 2.0), (int) (outerRadius * 2.0), 0, 360);

            // Current track gradient arc, exaggerated tenfold
            angle = Math.toDegrees(GeoLocation.atan(TrackData.gradient)) * 10.0;
            // The track's slope angle in degrees is multiplied by ten and clamped to ±90 before
            // being drawn as an arc along the ring: a gradient of 0.05 gives about 2.86 degrees,
            // so a 28-degree arc upward from 3 o'clock. Start and extent are truncated to int.
            angle = Math.max(Math.min(angle, 90.0), -90.0);
            radiusInt2 = (int) (radius * 0.825);

            // Negative angles start at 360 + angle with a positive extent, so −20 gives an arc
            // from 340 to 360, below the horizontal; between −1 and 1 no arc is drawn.
            if (angle > 1.0) // arcs under a degree are not drawn
                graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, (int) angle);
            else if (angle < -1.0)
                graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 360 + (int) angle, -(int) angle);

            // Waypoint gradient marker
            if (TrackData.activeWaypoint != null && TrackData.waypointGradient != 0.0) {
                // The marker angle is 90 degrees minus the slope itself, not exaggerated like the
                // arc: gradient 1 gives 45 degrees (upper right). A waypointGradient of exactly 0
                // draws no marker.
                angle = Math.PI / 2 - GeoLocation.atan(TrackData.waypointGradient);

                innerRadius = radius * 0.7;
                tmp = radius * 0.8;
                outerRadius = radius * 0.05;

                graphics.setColor(0x0000DD00); // Green

                sinAngle = Math.sin(angle);
                cosAngle = Math.cos(angle);

                pointX = cx + (int) (outerRadius * cosAngle);
                pointY = cy + (int) (outerRadius * sinAngle);
                pointX2 = pointX + (int) (innerRadius * sinAngle);
                pointY2 = pointY - (int) (innerRadius * cosAngle);
                pointX3 = cx - (int) (outerRadius * cosAngle);
                pointY3 = cy - (int) (outerRadius * sinAngle);
                pointX4 = pointX3 + (int) (innerRadius * sinAngle);
                pointY4 = pointY3 - (int) (innerRadius * cosAngle);

                pointX -= (int) (innerRadius * sinAngle / 3.0);
                pointY += (int) (innerRadius * cosAngle / 3.0);
                pointX3 -= (int) (innerRadius * sinAngle / 3.0);
                pointY3 += (int) (innerRadius * cosAngle / 3.0);

                // Only the tip triangle between the two far corners and the point at 0.8 × radius
                // is filled, so the waypoint shows as a small arrowhead at the ring rather than a
                // full needle.
                graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                        cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(AppState.colorOf(8));
                    graphics.setFont(canvas.boldFont);
                    Painter.drawScrollingText(graphics, TrackData.activeWaypoint.name, x + 1, y + height,
                            TrackData.activeRoutePoint == null ? width : width / 2, Graphics.LEFT, Graphics.BOTTOM, true);

                    // The waypoint's gradient text takes the row above its name.
                    canvas.drawTwoFontText(graphics, TrackFormat.formatGradient(TrackData.waypointGradient),
                            labelFont, normalFont, " ", x + 1, y + height - Alerts.headerHeight, width,
                            Graphics.LEFT, Graphics.BOTTOM);
                }
            }

            // Route gradient marker
            if (TrackData.activeRoutePoint != null && TrackData.routeGradient != 0.0) {
                // Route marker, built like the waypoint marker in red; its gradient text goes at
                // the bottom right.
                angle = Math.PI / 2 - GeoLocation.atan(TrackData.routeGradient);

                innerRadius = radius * 0.7;
                tmp = radius * 0.8;
                outerRadius = radius * 0.05;

                graphics.setColor(0x00DD0000); // Red

                sinAngle = Math.sin(angle);
                cosAngle = Math.cos(angle);

                pointX = cx + (int) (outerRadius * cosAngle);
                pointY = cy + (int) (outerRadius * sinAngle);
                pointX2 = pointX + (int) (innerRadius * sinAngle);
                pointY2 = pointY - (int) (innerRadius * cosAngle);
                pointX3 = cx - (int) (outerRadius * cosAngle);
                pointY3 = cy - (int) (outerRadius * sinAngle);
                pointX4 = pointX3 + (int) (innerRadius * sinAngle);
                pointY4 = pointY3 - (int) (innerRadius * cosAngle);

                pointX -= (int) (innerRadius * sinAngle / 3.0);
                pointY += (int) (innerRadius * cosAngle / 3.0);
                pointX3 -= (int) (innerRadius * sinAngle / 3.0);
                pointY3 += (int) (innerRadius * cosAngle / 3.0);

                graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                        cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

                if (height > 2 * Alerts.screenHeight / 3) {
                    graphics.setColor(AppState.colorOf(16));
                    canvas.drawTwoFontText(graphics, TrackFormat.formatGradient(TrackData.routeGradient),
                            labelFont, normalFont, " ", x + width - 1, y + height, width,
                            Graphics.RIGHT, Graphics.BOTTOM);
                }
            }

            // Current gradient needle
            angle = Math.PI / 2 - GeoLocation.atan(TrackData.gradient);

            // Current gradient needle: the same unexaggerated angle as the markers, with shaft
            // 0.7, tip 0.75 and a tail a third of the shaft behind the pivot.
            innerRadius = radius * 0.7;
            tmp = radius * 0.75;
            outerRadius = radius / 30.0;

            graphics.setColor(AppState.colorOf(1));

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            pointX -= (int) (innerRadius * sinAngle / 3.0);
            pointY += (int) (innerRadius * cosAngle / 3.0);
            pointX3 -= (int) (innerRadius * sinAngle / 3.0);
            pointY3 += (int) (innerRadius * cosAngle / 3.0);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            graphics.drawLine(pointX, pointY, pointX2, pointY2);
            return;
        }

        // ---------- ALTIMETER -----------
        if (instrumentTypes[slot] == 3) {
            // Altimeter: three hands over a dial numbered 0 to 9, each turning ten times faster
            // than the one before.
            graphics.drawString(TrackFormat.fieldLabel(instrumentTypes[slot]), labelX, y + 1, Graphics.TOP | labelAnchor);

            radiusInt2 = (int) (radius * 0.95);
            // halfHeight here is half the radius, the size of the inner ring drawn in colour 0.
            halfHeight = (int) (radius * 0.5);

            if (height > 2 * Alerts.screenHeight / 3)
                canvas.drawSplitLabel(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, " ",
                        valueX, valueY, valueWidth, 2 * normalFont.getHeight(), valueAnchorH, valueAnchorV);
            else
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);

            // disk (background)
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // circle (foreground)
            graphics.setColor(AppState.colorOf(9));
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            radiusInt2 = (int) (radius * 0.9);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            graphics.setColor(AppState.colorOf(0));
            graphics.drawArc(cx - halfHeight, cy - halfHeight, halfHeight << 1, halfHeight << 1, 0, 360);

            graphics.setColor(0x00888888); // Grey
            // Minor ticks
            innerRadius = radius * 0.9;
            outerRadius = radius * 0.85;

            radiusInt2 = graphics.getFont().getHeight() / 2;
            // Fifty minor ticks 7.2 degrees apart, five per numbered division.
            for (angle = 0.0; angle < 50.0; angle += 1.0) {
                tmp = Math.toRadians(angle * 7.2);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
            }

            graphics.setFont(normalFont);
            // Numbered ticks
            graphics.setColor(AppState.colorOf(1));
            innerRadius = radius * 0.9;
            outerRadius = radius * 0.76;

            radiusInt2 = graphics.getFont().getHeight() / 2;
            // Ten numbered ticks 36 degrees apart, labelled 0 to 9 at 0.63 of the radius.
            for (angle = 0.0; angle < 10.0; angle += 1.0) {
                tmp = Math.toRadians(angle * 36.0);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);

                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                graphics.drawString(TrackFormat.formatFixed(angle, 0), cx + (int) (innerRadius * sinAngle * 0.7),
                        cy - (int) (innerRadius * cosAngle * 0.7) + radiusInt2, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Short hand
            graphics.setColor(0x88);
            // Hands turn 0.36, 3.6 and 36 degrees per displayed altitude unit (altitude ×
            // altitudeFactor), one turn per 1000, 100 and 10 units. At 1234 units the short hand
            // lies at 84.24 degrees (2.34 on the dial), the middle hand at 122.4 (3.4) and the
            // long hand at 144 (4.0).
            angle = Math.toRadians(JourneyTracker.currentPoint.altitude * 0.36 * TrackFormat.altitudeFactor());
            innerRadius = radius * 0.15;
            outerRadius = radius / 20.0;
            tmp = radius * 0.3;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            // The short hand's far corners are pushed further out by half the half-width, so it
            // widens toward the tip.
            pointX2 = pointX + (int) (innerRadius * sinAngle) + (int) (outerRadius * cosAngle * 0.5);
            pointY2 = pointY - (int) (innerRadius * cosAngle) + (int) (outerRadius * sinAngle * 0.5);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle) - (int) (outerRadius * cosAngle * 0.5);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle) - (int) (outerRadius * sinAngle * 0.5);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            // Middle hand
            graphics.setColor(0xBB);
            // Middle hand, thinner and longer than the short hand.
            angle = Math.toRadians(JourneyTracker.currentPoint.altitude * 3.6 * TrackFormat.altitudeFactor());
            innerRadius = radius * 0.5;
            outerRadius = radius / 30.0;
            tmp = radius * 0.6;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            // Long hand
            graphics.setColor(0xFF);
            // The long hand reaches 0.85 of the radius, and a centre line is stroked over it after
            // the fill.
            angle = Math.toRadians(JourneyTracker.currentPoint.altitude * 36.0F * TrackFormat.altitudeFactor());
            innerRadius = radius * 0.8;
            outerRadius = radius / 45.0;
            tmp = radius * 0.85;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            graphics.drawLine(cx, cy, cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            outerRadius = radius / 18.0;

            graphics.setColor(AppState.colorOf(0));
            graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            graphics.setColor(0x00888888); // Grey
            graphics.drawArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            return;
        }

        // ---------- CLOCK -----------
        if (instrumentTypes[slot] == 5) {
            graphics.drawString("Clock", labelX, y + 1, Graphics.TOP | labelAnchor);

            // When GpsBluetoothReader.fixValid is set the time comes from lastFixDate; otherwise
            // formatDateTime(null, ...) is used and an asterisk marks the text.
            if (GpsBluetoothReader.fixValid)
                canvas.drawTwoFontText(graphics, TrackFormat.formatDateTime(GpsBluetoothReader.lastFixDate, 1, true),
                        labelFont, normalFont, " ", valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);
            else // Device time, marked as unsynchronised
                canvas.drawTwoFontText(graphics, TrackFormat.formatDateTime(null, 1, true) + "*",
                        labelFont, normalFont, " ", valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);

            radiusInt2 = (int) (radius * 0.95);
            halfHeight = (int) (radius * 0.5);

            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            graphics.setFont(normalFont);
            graphics.setColor(0x00888888); // Grey

            innerRadius = radius * 0.95;
            outerRadius = radius * 0.9;

            radiusInt2 = graphics.getFont().getHeight() / 2;
            // Minute ticks
            for (angle = 0.0; angle < 60.0; angle += 1.0) {
                // Sixty minute ticks, 6 degrees apart.
                tmp = Math.toRadians(angle * 6.0);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
            }

            graphics.setColor(AppState.colorOf(14));

            innerRadius = radius * 0.95;
            outerRadius = radius * 0.85;

            radiusInt2 = graphics.getFont().getHeight() / 2;
            // Hour ticks and numbers
            for (angle = 0.0; angle < 12.0; angle += 1.0) {
                // Hour mark a sits at 30 + 30a degrees and is labelled a + 1, so 1 is at 30
                // degrees and 12 at 360, the top; numbers appear only in a large cell, at 0.76 of
                // the radius.
                tmp = Math.toRadians(30.0 + angle * 30.0);
                sinAngle = Math.sin(tmp);
                cosAngle = Math.cos(tmp);
                graphics.drawLine(cx + (int) (innerRadius * sinAngle), cy - (int) (innerRadius * cosAngle),
                        cx + (int) (outerRadius * sinAngle), cy - (int) (outerRadius * cosAngle));
                if (height > 2 * Alerts.screenHeight / 3)
                    graphics.drawString(TrackFormat.formatFixed(angle + 1.0, 0), cx + (int) (innerRadius * sinAngle * 0.8),
                            cy - (int) (innerRadius * cosAngle * 0.8) + radiusInt2, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Phase of moon
            if (AppState.showOverlays && height > 2 * Alerts.screenHeight / 3) {
                // Moon phase pie 0.4 × radius above the centre; here the unflipped fraction goes
                // with latitude 0 or above, the opposite pairing to the compass and skyplot
                // branches.
                innerRadius = radius * 0.4;
                outerRadius = radius * 0.12;
                Painter.drawFractionPie(graphics, cx, cy - (int) innerRadius, (int) outerRadius,
                        JourneyTracker.smoothedPoint.latitude >= 0.0
                                ? SkyCalculator.getMoonElongationFraction()
                                : 1.0 - SkyCalculator.getMoonElongationFraction(),
                        AppState.colorOf(21), AppState.colorOf(12), 0x00888888);
            }

            // Clock borders
            graphics.setColor(0x00888888); // Grey
            radiusInt2 = (int) (radius * 0.95);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            radiusInt2 = (int) (radius * 0.9);
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            outerRadius = radius / 10.0;
            graphics.setColor(AppState.colorOf(1));
            graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            // Hour hand: two turns per day
            graphics.setColor(AppState.colorOf(1));
            // fractionOfDay is scaled to degrees, 720 per day for two turns: at fraction 0.75 the
            // hour hand is at 540, i.e. 180 degrees, straight down.
            if (GpsBluetoothReader.fixValid)
                angle = Math.toRadians(720.0 * TrackFormat.fractionOfDay(GpsBluetoothReader.lastFixDate, true));
            else
                angle = Math.toRadians(720.0 * TrackFormat.fractionOfDay(null, true));
            innerRadius = radius * 0.4;
            outerRadius = radius / 20.0;
            tmp = radius * 0.5;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            // Minute hand: 24 turns per day
            if (GpsBluetoothReader.fixValid)
                angle = Math.toRadians(8640.0 * TrackFormat.fractionOfDay(GpsBluetoothReader.lastFixDate, true));
            else
                angle = Math.toRadians(8640.0 * TrackFormat.fractionOfDay(null, true));
            // The minute angle above uses 8640 degrees per day, 24 turns of 360; at fraction 0.75
            // that is 6480, exactly 18 turns, so the hand points straight up.
            innerRadius = radius * 0.7;
            outerRadius = radius / 30.0;
            tmp = radius * 0.8;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.fillTriangle(pointX2, pointY2, pointX4, pointY4,
                    cx + (int) (tmp * sinAngle), cy - (int) (tmp * cosAngle));

            outerRadius = radius / 10.0;
            graphics.setColor(AppState.colorOf(11));
            graphics.drawArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            // Second hand: 6 degrees per second
            graphics.setColor(AppState.colorOf(1));
            if (GpsBluetoothReader.fixValid)
                angle = Math.toRadians(6.0 * (86400.0 * TrackFormat.fractionOfDay(GpsBluetoothReader.lastFixDate, true)));
            else
                angle = Math.toRadians(6.0 * (86400.0 * TrackFormat.fractionOfDay(null, true)));
            // The second angle above is seconds since midnight (86400 × fraction) times 6 degrees,
            // one turn a minute.
            innerRadius = radius * 0.8;
            outerRadius = radius / 45.0;
            tmp = radius * 0.85;

            sinAngle = Math.sin(angle);
            cosAngle = Math.cos(angle);

            pointX = cx + (int) (outerRadius * cosAngle);
            pointY = cy + (int) (outerRadius * sinAngle);
            pointX2 = pointX + (int) (innerRadius * sinAngle);
            pointY2 = pointY - (int) (innerRadius * cosAngle);
            pointX3 = cx - (int) (outerRadius * cosAngle);
            pointY3 = cy - (int) (outerRadius * sinAngle);
            pointX4 = pointX3 + (int) (innerRadius * sinAngle);
            pointY4 = pointY3 - (int) (innerRadius * cosAngle);

            // The second hand gets a tail like the speed needle but no tip triangle: only the
            // shaft quad and one edge line are drawn.
            pointX -= (int) (innerRadius * sinAngle / 3.0);
            pointY += (int) (innerRadius * cosAngle / 3.0);
            pointX3 -= (int) (innerRadius * sinAngle / 3.0);
            pointY3 += (int) (innerRadius * cosAngle / 3.0);

            graphics.fillTriangle(pointX, pointY, pointX2, pointY2, pointX3, pointY3);
            graphics.fillTriangle(pointX2, pointY2, pointX3, pointY3, pointX4, pointY4);
            graphics.drawLine(pointX, pointY, pointX2, pointY2);

            outerRadius = radius / 20.0;

            graphics.setColor(0x00888888);
            graphics.fillArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            graphics.setColor(AppState.colorOf(1));
            graphics.drawArc(cx - (int) outerRadius, cy - (int) outerRadius,
                    (int) outerRadius << 1, (int) outerRadius << 1, 0, 360);

            return;
        }

        // ---------- SATELLITES -----------
        if (instrumentTypes[slot] == 8) {
            graphics.drawString("Satellites", labelX, y + 1, Graphics.TOP | labelAnchor);

            // The skyplot centre stays at the cell centre; the rim starts at 0.9 × radius and
            // grows to 0.95 in a large cell.
            cy = y + (int) (height * 0.5);
            radiusInt2 = (int) (radius * 0.9);
            halfHeight = canvas.smallFont.getHeight() / 2;

            if (height > 2 * Alerts.screenHeight / 3) {
                radiusInt2 = (int) (radius * 0.95);
                // Leave room below the skyplot for the signal bars
                if (width > height && !AppState.compactMode) {
                    // In a wide large cell, unless AppState.compactMode is set, the centre moves
                    // up by a full small-font height and both radii shrink by it, leaving a strip
                    // at the bottom for bars. radius shrinks too, which scales the trails, while
                    // the current dots use radiusInt2.
                    cy -= halfHeight << 1;
                    radiusInt2 -= halfHeight << 1;
                    radius -= (double) (halfHeight << 1);
                }
            }

            markX = canvas.smallFont.stringWidth("00");

            // Skyplot background
            graphics.setColor(AppState.colorOf(11));
            graphics.fillArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            // Bars and trails need the cell wider than twenty half font heights: a 12-pixel small
            // font gives halfHeight 6 and so needs more than 120 pixels.
            showBars = halfHeight * 20 < width;

            // Trails of past satellite positions
            graphics.setStrokeStyle(Graphics.DOTTED);

            if (showBars) {
                // radiusInt is reused as the list index here. satelliteIds[i] selects the satellites
                // entry and is also the number printed for it.
                for (radiusInt = 0; radiusInt < GpsBluetoothReader.satelliteCount; radiusInt++) {
                    // Only entries with at least two stored positions get a trail, and each
                    // satellite is reached by its id through satelliteIds.
                    selSatRef = GpsBluetoothReader.satellites[GpsBluetoothReader.satelliteIds[radiusInt]];

                    if (selSatRef != null && selSatRef.count >= 2) {
                        for (activeIdx = 0; activeIdx < selSatRef.count; activeIdx++) {
                            // azimuthAt is placed like an azimuth and elevationAt like an
                            // elevation: 0 at 0.85 radius, 90 at the centre.
                            tmp = Math.toRadians(selSatRef.azimuthAt(activeIdx));
                            innerRadius = radius * 0.85 * (1.0 - selSatRef.elevationAt(activeIdx) / 90.0);
                            sinAngle = innerRadius * Math.sin(tmp);
                            cosAngle = innerRadius * Math.cos(tmp);

                            // tmp becomes the trail dot radius, halfHeight − 3: 3 pixels for a
                            // 12-pixel font.
                            tmp = halfHeight - 3;

                            graphics.setColor(AppState.colorOf(12));
                            graphics.fillArc(cx + (int) (sinAngle - tmp), cy - (int) (cosAngle + tmp),
                                    (int) (tmp * 2.0), (int) (tmp * 2.0), 0, 360);

                            // pointX2 and pointY2 carry the previous point between passes; the
                            // activeIdx > 0 test keeps a trail's first point from joining a point
                            // left over from another satellite or branch.
                            pointX = cx + (int) sinAngle;
                            pointY = cy - (int) cosAngle;
                            graphics.setColor(AppState.colorOf(14));
                            if (activeIdx > 0)
                                graphics.drawLine(pointX, pointY, pointX2, pointY2); // Line to previous point

                            pointX2 = pointX;
                            pointY2 = pointY;
                        }
                    }
                }
            }

            graphics.setStrokeStyle(Graphics.SOLID);

            // Axes after fill & trails
            graphics.setColor(AppState.colorOf(1));
            // Rings are drawn after the fill and trails so they stay visible. Under the linear
            // elevation mapping the rings at 2/3 and 1/3 of the rim mark 30 and 60 degrees
            // elevation.
            graphics.drawArc(cx - radiusInt2, cy - radiusInt2, radiusInt2 << 1, radiusInt2 << 1, 0, 360);

            graphics.setColor(AppState.colorOf(13));
            graphics.drawArc(cx - 2 * radiusInt2 / 3, cy - 2 * radiusInt2 / 3, 4 * radiusInt2 / 3, 4 * radiusInt2 / 3, 0, 360);
            graphics.drawArc(cx - radiusInt2 / 3, cy - radiusInt2 / 3, 2 * radiusInt2 / 3, 2 * radiusInt2 / 3, 0, 360);

            graphics.drawLine(cx, cy - radiusInt2, cx, cy + radiusInt2);
            graphics.drawLine(cx - radiusInt2, cy, cx + radiusInt2, cy);

            graphics.setColor(foreground);
            graphics.setColor(AppState.colorOf(12));
            graphics.setFont(labelFont);
            // Compass letters sit just inside the rim; E and W use halfHeight to centre on the
            // horizontal axis.
            graphics.drawString("N", cx, cy - radiusInt2 + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("S", cx, cy + radiusInt2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString("E", cx + radiusInt2 - 1, cy + halfHeight, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawString("W", cx - radiusInt2 + 1, cy + halfHeight, Graphics.BOTTOM | Graphics.LEFT);

            graphics.setFont(canvas.smallFont);

            // Sun and moon
            if (showBars && AppState.showOverlays) {
                // Sun and moon as on the compasses but with no rotation (offset 0), shown only
                // when bars have room and overlays are on.
                graphics.setColor(AppState.colorOf(12));
                Painter.drawSatelliteDots(graphics, cx, cy, radiusInt2, 0.0);

                graphics.setColor(0x00888888);
                graphics.setFont(canvas.smallFont);
                Painter.drawSatelliteLabels(graphics, cx, cy, radiusInt2, 0.0, false);

                if (TrackData.moonAltitude > -1.0F) {
                    tmp = Math.toRadians(TrackData.moonAzimuth);
                    innerRadius = radiusInt2 * (1.0F - Math.max(0.0F, TrackData.moonAltitude) / 90.0F);
                    pointX = cx + (int) (innerRadius * Math.sin(tmp));
                    pointY = cy - (int) (innerRadius * Math.cos(tmp));

                    Painter.drawFractionPie(graphics, pointX, pointY, (int) Math.min(12.0, 8 + radiusInt2 - innerRadius),
                            JourneyTracker.smoothedPoint.latitude >= 0.0
                                    ? 1.0 - SkyCalculator.getMoonElongationFraction()
                                    : SkyCalculator.getMoonElongationFraction(),
                            AppState.colorOf(21), AppState.colorOf(11), 0x00888888);
                }

                if (TrackData.sunAltitude > -12.0F) {
                    tmp = Math.toRadians(TrackData.sunAzimuth);
                    innerRadius = radiusInt2 * (1.0F - Math.max(0.0F, TrackData.sunAltitude) / 90.0F);
                    pointX = cx + (int) (innerRadius * Math.sin(tmp));
                    pointY = cy - (int) (innerRadius * Math.cos(tmp));

                    Painter.drawSignalIndicator(graphics, pointX, pointY, (int) Math.min(8.0, 4 + radiusInt2 - innerRadius),
                            TrackData.sunAltitude, AppState.colorOf(1), AppState.colorOf(11));
                }
            }

            // Width of one signal bar
            outerRadius = (double) width / GpsBluetoothReader.satelliteCount;

            // outerRadius, set above, is the bar width: width / satelliteCount in double
            // arithmetic, e.g. 240 / 12 = 20. With satelliteCount 0 it becomes infinite, but this
            // loop then draws nothing. Bar i starts at x + i * outerRadius.
            for (radiusInt = 0; radiusInt < GpsBluetoothReader.satelliteCount; radiusInt++) { // Paint all our satellites
                selSatRef = GpsBluetoothReader.satellites[GpsBluetoothReader.satelliteIds[radiusInt]];

                if (selSatRef != null) {
                    // The live dot uses the last azimuth and elevation on the radiusInt2 rim:
                    // elevation 45 puts it half way in, 90 at the centre.
                    tmp = Math.toRadians(selSatRef.lastAzimuth);
                    innerRadius = radiusInt2 * (1.0 - selSatRef.lastElevation / 90.0);
                    sinAngle = innerRadius * Math.sin(tmp);
                    cosAngle = innerRadius * Math.cos(tmp);

                    // Dots are large enough to carry their id (radius halfHeight + 2) when bars
                    // are shown, otherwise 3 pixels in radius.
                    if (showBars)
                        tmp = halfHeight + 2;
                    else
                        tmp = 3.0;

                    // Colour from the signal ratio lastSnr / maxSignal, computed in double
                    // arithmetic.
                    graphics.setColor(colorForRatio((double) selSatRef.lastSnr / GpsBluetoothReader.maxSignal));

                    // satelliteUsed is indexed by list position. True gives a filled dot with an
                    // outline; false gives a 2-pixel coloured ring around a pale centre.
                    if (GpsBluetoothReader.satelliteUsed[radiusInt]) {
                        // Satellites marked used get a filled disc outlined in colour 1.
                        graphics.fillArc(cx + (int) (sinAngle - tmp), cy - (int) (cosAngle + tmp),
                                (int) (tmp * 2.0), (int) (tmp * 2.0), 0, 360);
                        graphics.setColor(AppState.colorOf(1));
                        graphics.drawArc(cx + (int) (sinAngle - tmp), cy - (int) (cosAngle + tmp),
                                (int) (tmp * 2.0), (int) (tmp * 2.0), 0, 360);
                    } else {
                        graphics.fillArc(cx + (int) (sinAngle - tmp), cy - (int) (cosAngle + tmp),
                                (int) (tmp * 2.0), (int) (tmp * 2.0), 0, 360);
                        graphics.setColor(0x00EEEECC); // Hollow dot
                        graphics.fillArc(cx + (int) (sinAngle - tmp) + 2, cy - (int) (cosAngle + tmp) + 2,
                                (int) (tmp * 2.0) - 4, (int) (tmp * 2.0) - 4, 0, 360);
                    }

                    graphics.setColor(0x00000000);

                    if (showBars) {
                        // The id is printed on the dot, shifted down by halfHeight so the BOTTOM
                        // anchor centres it vertically.
                        graphics.drawString(String.valueOf(GpsBluetoothReader.satelliteIds[radiusInt]),
                                cx + (int) sinAngle, cy - (int) cosAngle + halfHeight, Graphics.BOTTOM | Graphics.HCENTER);

                        // Signal bar chart below the skyplot
                        tmp = 0.95 * (y + height - cy - radiusInt2) * selSatRef.lastSnr / GpsBluetoothReader.maxSignal;

                        // The bar height computed above is 0.95 of the strip between the skyplot
                        // bottom (cy + radiusInt2) and the cell bottom, times the signal ratio: a
                        // 40-pixel strip at ratio 0.5 gives 19.
                        if (GpsBluetoothReader.satelliteUsed[radiusInt]) {
                            graphics.setColor(colorForRatio((double) selSatRef.lastSnr / GpsBluetoothReader.maxSignal));
                        } else {
                            graphics.setColor(0x00EEEECC);
                        }
                        // Bars stand on the cell bottom, bar i starting at x + i × bar width; the
                        // fill follows the dot colour rule, and used satellites get their id
                        // printed at the foot of the bar.
                        graphics.fillRect(x + (int) (radiusInt * outerRadius), y + height - (int) tmp - 1, (int) outerRadius, (int) tmp);

                        graphics.setColor(0x00000000);
                        graphics.drawRect(x + (int) (radiusInt * outerRadius), y + height - (int) tmp - 1, (int) outerRadius, (int) tmp);

                        if (GpsBluetoothReader.satelliteUsed[radiusInt]) {
                            graphics.drawString(String.valueOf(GpsBluetoothReader.satelliteIds[radiusInt]),
                                    x + (int) (radiusInt * outerRadius + outerRadius / 2.0), y + height - 1,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
            }

            // No room for bars: show the value text instead
            if (!showBars) {
                // Without room for bars the value text takes their place and the branch ends here.
                graphics.setColor(foreground);
                canvas.drawTwoFontText(graphics, TrackFormat.formatField(instrumentTypes[slot]), labelFont, normalFont, " ",
                        valueX, valueY, valueWidth, valueAnchorH, valueAnchorV);
                return;
            }
        } else if (instrumentTypes[slot] == 115) {
            // ---------- SOLAR SYSTEM -----------
            graphics.drawString(TrackFormat.fieldLabel(instrumentTypes[slot]), labelX, y + 1, Graphics.TOP | labelAnchor);

            // Solar system: the centre is the cell centre, the working radius 0.85 × radius or
            // 0.95 in a large cell, and halfHeight, half the bold small font height, sets body
            // sizes.
            cy = y + (int) (height * 0.5);
            radiusInt2 = (int) (radius * 0.85);

            if (height > 2 * Alerts.screenHeight / 3)
                radiusInt2 = (int) (radius * 0.95);
            halfHeight = canvas.boldSmallFont.getHeight() / 2;

            // Choose a view to show: 3 is the Earth view, higher values show more planets
            activeIdx = 3 + (rotation + 7) % 7;

            // (rotation + 7) % 7 equals rotation % 7 for the non-negative rotation kept by
            // advanceRotation, so the view is 3 to 9; only view 3 takes this Earth branch, and 4
            // to 9 fall to the planet view below. bodyPositions[..][2] is divided by 10 and used
            // as degrees throughout.
            if (activeIdx < 4) {
                // innerRadius holds the fraction of the current day; sinAngle and cosAngle hold
                // the cosine and sine of Earth's angle plus 180 degrees. Angles in this view run
                // counter-clockwise from the right, as x = cx + cos and y = cy − sin.
                innerRadius = TrackFormat.fractionOfDay(null, false);
                sinAngle = Math.cos(Math.toRadians(180.0 + SkyCalculator.bodyPositions[4][2] / 10.0));
                cosAngle = Math.sin(Math.toRadians(180.0 + SkyCalculator.bodyPositions[4][2] / 10.0));

                // Part of the Earth's orbit around the current position
                graphics.setFont(canvas.smallFont);
                graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[4], background));
                for (loopIndex = -9; loopIndex <= 11; loopIndex++) {
                    // Orbit points one day apart from 9 days back to 11 ahead, shifted by the day
                    // fraction, at 365.256363004 days per turn. Each lies on a circle of radius 6
                    // × radiusInt2 whose centre is offset by that radius along the
                    // 180-degree-turned vector, so at loopIndex equal to the fraction the point
                    // falls exactly on the cell centre.
                    angle = Math.toRadians(SkyCalculator.bodyPositions[4][2] / 10.0 + (loopIndex - innerRadius) * 360.0 / 365.256363004);
                    cosAngle2 = Math.cos(angle);
                    sinAngle2 = Math.sin(angle);
                    markX = cx + (int) (radiusInt2 * 6 * cosAngle2 + sinAngle * radiusInt2 * 6.0);
                    markY = cy - (int) (radiusInt2 * 6 * sinAngle2 + cosAngle * radiusInt2 * 6.0);
                    // Day ticks are drawn across the orbit for interior points only, half a font
                    // height long along the orbit radius; every point after the first is joined to
                    // the previous one.
                    if (loopIndex > -9 && loopIndex < 11) {
                        graphics.drawLine(markX + (int) (halfHeight * cosAngle2 / 2.0), markY - (int) (halfHeight * sinAngle2 / 2.0),
                                markX - (int) (halfHeight * cosAngle2 / 2.0), markY + (int) (halfHeight * sinAngle2 / 2.0));
                    }
                    if (loopIndex > -9) {
                        graphics.drawLine(markX, markY, pointX, pointY);
                    }
                    pointX = markX;
                    pointY = markY;
                }

                // Sunlight arrows
                graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[0], background));
                // Four arrows at offsets −3, −1, 1 and 3 fifths of radiusInt2 across the
                // direction, each spanning 0.9 to 1.1 × radiusInt2 along it, then the sun-style
                // symbol at radiusInt2.
                for (loopIndex = -3; loopIndex <= 3; loopIndex += 2) {
                    markX = cx + (int) (sinAngle * radiusInt2 * 1.1 + cosAngle * loopIndex * radiusInt2 / 5.0);
                    markY = cy + (int) (-cosAngle * radiusInt2 * 1.1 + sinAngle * loopIndex * radiusInt2 / 5.0);
                    Painter.drawArrowHead(graphics, markX - (int) (sinAngle * radiusInt2 / 5.0), markY + (int) (cosAngle * radiusInt2 / 5.0),
                            markX, markY, false);
                }
                Painter.drawSignalIndicator(graphics, cx + (int) (sinAngle * radiusInt2), cy + (int) (-cosAngle * radiusInt2),
                        halfHeight / 2, 50.0, foreground, background);

                // angle turns with the day: Earth's angle plus 360 × the day fraction. sinAngle
                // and cosAngle become offsets to the globe rim at radiusInt2 / 2, the halving done
                // in integer arithmetic first.
                angle = Math.toRadians(SkyCalculator.bodyPositions[4][2] / 10.0 + 360.0 * innerRadius);
                sinAngle = radiusInt2 / 2 * Math.cos(angle);
                cosAngle = radiusInt2 / 2 * Math.sin(angle);

                // Daylight sector at a distant waypoint
                if (TrackData.activeWaypoint != null && TrackData.activeWaypoint.distance > 500000.0F) {
                    graphics.setColor(AppState.colorOf(8));
                    // A waypoint beyond 500000 distance units gets a wider sector in colour 8
                    // behind the globe. The half-width in degrees is 180 × daylight hours / 24, so
                    // 12 hours gives 90 and a 180-degree sector centred on Earth's angle + 180.
                    loopIndex = (int) (180.0 * SkyCalculator.getDaylightHours(TrackData.activeWaypoint.position.latitude) / 24.0);
                    graphics.fillArc(cx - radiusInt2 / 2 - halfHeight + 1, cy - radiusInt2 / 2 - halfHeight + 1,
                            radiusInt2 + 2 * halfHeight - 2, radiusInt2 + 2 * halfHeight - 2,
                            SkyCalculator.bodyPositions[4][2] / 10 + 180 - loopIndex, loopIndex << 1);
                }

                // Earth with the daylight sector at the current position
                graphics.setColor(SkyCalculator.bodyColors[4]);
                // Globe of diameter radiusInt2 in Earth's colour, then the same kind of sector for
                // the current latitude in the adjusted colour.
                graphics.fillArc(cx - radiusInt2 / 2, cy - radiusInt2 / 2, radiusInt2, radiusInt2, 0, 360);
                graphics.setColor(AppState.adjustColor(SkyCalculator.bodyColors[4], true));
                loopIndex = (int) (180.0 * SkyCalculator.getDaylightHours(JourneyTracker.currentPoint.latitude) / 24.0);
                graphics.fillArc(cx - radiusInt2 / 2, cy - radiusInt2 / 2, radiusInt2, radiusInt2,
                        SkyCalculator.bodyPositions[4][2] / 10 + 180 - loopIndex, loopIndex << 1);

                graphics.setColor(AppState.colorOf(21));
                // Four spokes from the rim halfway in, at 90-degree intervals, turn with the day;
                // the first also gets a triangle from the rim to a base across the centre.
                graphics.drawLine(cx + (int) sinAngle, cy - (int) cosAngle, cx + (int) sinAngle / 2, cy - (int) cosAngle / 2);
                graphics.fillTriangle(cx + (int) sinAngle, cy - (int) cosAngle, cx + (int) cosAngle / 7, cy + (int) sinAngle / 7,
                        cx - (int) cosAngle / 7, cy - (int) sinAngle / 7);
                graphics.drawLine(cx - (int) sinAngle, cy + (int) cosAngle, cx - (int) sinAngle / 2, cy + (int) cosAngle / 2);
                graphics.drawLine(cx + (int) cosAngle, cy + (int) sinAngle, cx + (int) cosAngle / 2, cy + (int) sinAngle / 2);
                graphics.drawLine(cx - (int) cosAngle, cy - (int) sinAngle, cx - (int) cosAngle / 2, cy - (int) sinAngle / 2);

                graphics.setColor(SkyCalculator.bodyColors[4]);
                // A quarter-size disc covers the spokes' inner ends, then the globe is outlined
                // and labelled E in a contrasting colour.
                graphics.fillArc(cx - radiusInt2 / 4, cy - radiusInt2 / 4, radiusInt2 / 2, radiusInt2 / 2, 0, 360);
                graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[4], background));
                graphics.drawArc(cx - radiusInt2 / 2, cy - radiusInt2 / 2, radiusInt2, radiusInt2, 0, 360);
                graphics.setColor(AppState.contrastColor(SkyCalculator.bodyColors[4]));
                graphics.setFont(canvas.boldSmallFont);
                graphics.drawString("E", cx, cy - halfHeight, Graphics.TOP | Graphics.HCENTER);

                // Waypoint direction on the globe
                if (TrackData.activeWaypoint != null && TrackData.activeWaypoint.distance > 500000.0F) {
                    try {
                        // Marker at the waypoint's longitude added to the day angle, spanning half
                        // to two thirds of radiusInt2; any exception skips only this marker.
                        sinAngle = Math.cos(angle + Math.toRadians(TrackData.activeWaypoint.position.longitude));
                        cosAngle = Math.sin(angle + Math.toRadians(TrackData.activeWaypoint.position.longitude));
                        graphics.setColor(AppState.colorOf(4));
                        graphics.fillTriangle(cx + (int) (radiusInt2 / 2 * sinAngle), cy - (int) (radiusInt2 / 2 * cosAngle),
                                cx + (int) (2 * radiusInt2 / 3 * sinAngle + cosAngle * 4.0),
                                cy - (int) (2 * radiusInt2 / 3 * cosAngle - sinAngle * 4.0),
                                cx + (int) (2 * radiusInt2 / 3 * sinAngle - cosAngle * 4.0),
                                cy - (int) (2 * radiusInt2 / 3 * cosAngle + sinAngle * 4.0));
                    } catch (Exception e) {
                        // Marker is optional
                    }
                }

                // Current position on the globe
                sinAngle = Math.cos(angle + Math.toRadians(JourneyTracker.smoothedPoint.longitude));
                cosAngle = Math.sin(angle + Math.toRadians(JourneyTracker.smoothedPoint.longitude));
                // The current position gets the same marker at the smoothed longitude, in the
                // shaded Earth colour.
                graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[4], background));
                graphics.fillTriangle(cx + (int) (radiusInt2 / 2 * sinAngle), cy - (int) (radiusInt2 / 2 * cosAngle),
                        cx + (int) (2 * radiusInt2 / 3 * sinAngle + cosAngle * 4.0), cy - (int) (2 * radiusInt2 / 3 * cosAngle - sinAngle * 4.0),
                        cx + (int) (2 * radiusInt2 / 3 * sinAngle - cosAngle * 4.0), cy - (int) (2 * radiusInt2 / 3 * cosAngle + sinAngle * 4.0));

                // Moon orbit and moon phase
                graphics.setColor(AppState.shadeColor(0x00888888, foreground));
                // Moon orbit ring at 3/4 of radiusInt2. The moon disc is cleared to the
                // background, half filled in the foreground from Earth's angle + 90 for 180
                // degrees, then outlined.
                graphics.drawArc(cx - radiusInt2 * 3 / 4, cy - radiusInt2 * 3 / 4, radiusInt2 * 3 / 2, radiusInt2 * 3 / 2, 0, 360);
                sinAngle = radiusInt2 * 3 / 4 * Math.cos(Math.toRadians(SkyCalculator.bodyPositions[1][2] / 10.0));
                cosAngle = radiusInt2 * 3 / 4 * Math.sin(Math.toRadians(SkyCalculator.bodyPositions[1][2] / 10.0));
                graphics.setColor(background);
                graphics.fillArc(cx + (int) sinAngle - halfHeight, cy - (int) cosAngle - halfHeight, halfHeight << 1, halfHeight << 1, 0, 360);
                graphics.setColor(foreground);
                graphics.fillArc(cx + (int) sinAngle - halfHeight, cy - (int) cosAngle - halfHeight, halfHeight << 1, halfHeight << 1,
                        SkyCalculator.bodyPositions[4][2] / 10 + 90, 180);
                graphics.drawArc(cx + (int) sinAngle - halfHeight, cy - (int) cosAngle - halfHeight, halfHeight << 1, halfHeight << 1, 0, 360);
                return;
            }

            // Planet view, scaled so the outermost shown orbit fits
            tmp = (double) radiusInt2 / SkyCalculator.bodyPositions[activeIdx][3];
            // tmp is pixels per orbit unit, chosen so body activeIdx's orbit lands on radiusInt2:
            // radiusInt2 100 with an orbit value of 500 gives 0.2. The central symbol is the
            // smaller of radiusInt2 / 12 and 0.7 of body 2's orbit in pixels.
            Painter.drawSignalIndicator(graphics, cx, cy, Math.min(radiusInt2 / 12, (int) (tmp * SkyCalculator.bodyPositions[2][3] * 0.7)),
                    50.0, foreground, background);

            // Orbits
            for (radiusInt = activeIdx; radiusInt >= 2; radiusInt--) {
                // Orbits are drawn from the outermost body shown down to body 2, with radiusInt
                // serving as the body index.
                innerRadius = tmp * SkyCalculator.bodyPositions[radiusInt][3];
                outerRadius = innerRadius - halfHeight;
                // Only in view 4 are month initials written just inside Earth's orbit, 30 degrees
                // apart starting at 99 degrees counter-clockwise from the right.
                if (radiusInt == 4 && activeIdx == 4) { // Month initials around the Earth's orbit
                    graphics.setColor(0x00888888);
                    graphics.setFont(canvas.smallFont);

                    for (loopIndex = 0; loopIndex < 12; loopIndex++) {
                        angle = Math.toRadians(30 * loopIndex + 90 + 9);
                        graphics.drawString(TrackFormat.monthNames[loopIndex].substring(0, 1), cx + (int) (outerRadius * Math.cos(angle)),
                                cy - (int) (outerRadius * Math.sin(angle)) - halfHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[radiusInt], background));
                graphics.drawArc(cx - (int) innerRadius, cy - (int) innerRadius,
                        (int) (2.0 * innerRadius), (int) (2.0 * innerRadius), 0, 360);
            }

            graphics.setFont(canvas.boldSmallFont);

            // Planets
            for (radiusInt = activeIdx; radiusInt >= 2; radiusInt--) {
                innerRadius = tmp * SkyCalculator.bodyPositions[radiusInt][3];
                // Body angle from bodyPositions[..][2] / 10 in degrees, placed on its orbit radius
                // counter-clockwise from the right.
                sinAngle = innerRadius * Math.cos(Math.toRadians(SkyCalculator.bodyPositions[radiusInt][2] / 10.0));
                cosAngle = innerRadius * Math.sin(Math.toRadians(SkyCalculator.bodyPositions[radiusInt][2] / 10.0));

                // Bodies whose orbit lies within a sixth of radiusInt2 get a small dot without a
                // letter; the others get a full disc with the first letter of their name.
                if (innerRadius < radiusInt2 / 6) { // Too close to the centre for a label
                    graphics.setColor(SkyCalculator.bodyColors[radiusInt]);
                    graphics.fillArc(cx + (int) sinAngle - halfHeight / 3, cy - (int) cosAngle - halfHeight / 3,
                            2 * halfHeight / 3, 2 * halfHeight / 3, 0, 360);
                    graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[radiusInt], background));
                    graphics.drawArc(cx + (int) sinAngle - halfHeight / 3, cy - (int) cosAngle - halfHeight / 3,
                            2 * halfHeight / 3, 2 * halfHeight / 3, 0, 360);
                } else {
                    graphics.setColor(SkyCalculator.bodyColors[radiusInt]);
                    graphics.fillArc(cx + (int) sinAngle - halfHeight, cy - (int) cosAngle - halfHeight,
                            halfHeight << 1, halfHeight << 1, 0, 360);
                    graphics.setColor(AppState.shadeColor(SkyCalculator.bodyColors[radiusInt], background));
                    graphics.drawArc(cx + (int) sinAngle - halfHeight, cy - (int) cosAngle - halfHeight,
                            halfHeight << 1, halfHeight << 1, 0, 360);
                    graphics.setColor(AppState.contrastColor(SkyCalculator.bodyColors[radiusInt]));
                    graphics.drawString(SkyCalculator.bodyNames[radiusInt].substring(0, 1), cx + (int) sinAngle,
                            cy - (int) cosAngle - halfHeight, Graphics.TOP | Graphics.HCENTER);
                }

                if (radiusInt == 4 && activeIdx < 6) { // Moon next to the Earth
                    // In views 4 and 5 the moon is placed beside Earth at 5/3 halfHeight along the
                    // moon's angle, the product rounded down in integer arithmetic first
                    // (halfHeight 7 gives 11 pixels), and drawn half lit as in the Earth view.
                    sinAngle += halfHeight * 5 / 3 * Math.cos(Math.toRadians(SkyCalculator.bodyPositions[1][2] / 10.0));
                    cosAngle += halfHeight * 5 / 3 * Math.sin(Math.toRadians(SkyCalculator.bodyPositions[1][2] / 10.0));

                    graphics.setColor(background);
                    graphics.fillArc(cx + (int) sinAngle - halfHeight / 2, cy - (int) cosAngle - halfHeight / 2,
                            halfHeight, halfHeight, 0, 360);

                    graphics.setColor(foreground);
                    graphics.fillArc(cx + (int) sinAngle - halfHeight / 2, cy - (int) cosAngle - halfHeight / 2,
                            halfHeight, halfHeight, SkyCalculator.bodyPositions[4][2] / 10 + 90, 180);
                    graphics.drawArc(cx + (int) sinAngle - halfHeight / 2, cy - (int) cosAngle - halfHeight / 2,
                            halfHeight, halfHeight, 0, 360);
                }
            }
        }
    }

    /**
     * Maps a 0..1 ratio to one of ten greens in bands of 0.1, lighter at low ratios; 0.9 and
     * above, and NaN (every comparison false), give the darkest. A signal of 33 with maximum 50
     * gives 0.66 and so the 0.6..0.7 colour.
     */
    private static int colorForRatio(double ratio) {
        if (ratio < 0.1) return 0x88FF88;
        if (ratio < 0.2) return 0x7DF57D;
        if (ratio < 0.3) return 0x72EC72;
        if (ratio < 0.4) return 0x69E369;
        if (ratio < 0.5) return 0x5EDA5E;
        if (ratio < 0.6) return 0x3FBF3F;
        if (ratio < 0.7) return 0x34B534;
        if (ratio < 0.8) return 0x20A320;
        if (ratio < 0.9) return 0x149A14;
        return 0x008800;
    }

    /**
     * Always projects with grid 0, so the zone follows the longitude; the datum is passed through
     * and the zone is cast to int for the prefix.
     */
    protected static String formatCoordinates(double latitude, double longitude, int datum, int grid) {
        double[] utm = toUtm(latitude, longitude, datum, 0);

        return formatZonedUtm((int) utm[0], utm[1], utm[2]);
    }

    /**
     * Northing above 0 prints with N; otherwise 1E7 is added and S appended, so −1000000 prints as
     * 9000000S and exactly 0 as 10000000S. A zone of 0 or less drops the Z prefix.
     */
    protected static String formatZonedUtm(int zone, double easting, double northing) {
        return (zone > 0 ? "Z" + zone + "\u00A0" : "") + TrackFormat.formatFixed(easting, 0)
                + "\u00A0" + (northing > 0.0 ? TrackFormat.formatFixed(northing, 0) + "N"
                : TrackFormat.formatFixed(northing + 1E07, 0) + "S"); // southern hemisphere is offset by 1E7
    }

    /**
     * Returns {zone, easting, northing}, with zone 0 for grids 61 and 62. For UTM grids no false
     * northing is added, so southern latitudes come out with negative northing, the form
     * formatZonedUtm and fromUtm both expect.
     */
    protected static double[] toUtm(double latitude, double longitude, int datum, int grid) {
        short zone = 0;
        double semiMajor;
        double semiMinor;
        double eccSquared;

        // Datums 1 and 2 first move the point onto their own ellipsoid through GeoLocation before
        // projecting; datum 3 projects the coordinates as given on its ellipsoid; any other value
        // uses the WGS-84 figures.
        switch (datum) {
            case 1: {
                semiMajor = 6.378388E06;
                semiMinor = 6.356911946E06;
                eccSquared = 0.006722670062316669;
                GeoLocation reproject = new GeoLocation(latitude, longitude, 0.0);
                reproject.applyDatumShift(89.5, 93.8, 123.1, 0.0, 0.0, Math.toRadians(4.3333333333333334e-05), -1.2e-06);
                reproject.convertEllipsoid(6.378388E06, 0.006722670062316669);
                latitude = reproject.latitude;
                longitude = reproject.longitude;
                break;
            }
            case 2: {
                semiMajor = 6.377563396E06;
                semiMinor = 6.35625691E06;
                eccSquared = 0.006670539761597337;
                GeoLocation reproject = new GeoLocation(latitude, longitude, 0.0);
                reproject.applyDatumShift(-446.448, 125.157, -542.06, Math.toRadians(-4.172222222222222e-05),
                        Math.toRadians(-6.861111111111111e-05), Math.toRadians(-0.00023391666666666664), 2.04894e-05);
                reproject.convertEllipsoid(6.377563396E06, 0.006670539761597337);
                latitude = reproject.latitude;
                longitude = reproject.longitude;
                break;
            }
            case 3:
                semiMajor = 6.377340189E06;
                semiMinor = 6.356034447E06;
                eccSquared = 0.0066705402933363266;
                break;
            default: // WGS-84
                semiMajor = 6.378137E06;
                semiMinor = 6.3567523141E06;
                eccSquared = 0.006694380035512838;
                break;
        }

        double scaleFactor;
        double originLatitude;
        double centralMeridian;
        double falseEasting;
        double falseNorthing;

        switch (grid) {
            case 0: // UTM, zone from longitude
                scaleFactor = 0.9996;
                originLatitude = Math.toRadians(0.0);
                // UTM zones are 6 degrees wide counted from −180: longitude −3 gives ceil(177 / 6)
                // = 30 and a central meridian of −183 + 180 = −3 degrees.
                zone = (short) (int) Math.ceil((longitude + 180.0) / 6.0);
                centralMeridian = Math.toRadians(-183 + zone * 6);
                falseEasting = 500000.0;
                falseNorthing = 0.0;
                break;
            case 61: // British national grid
                scaleFactor = 0.9996012717;
                originLatitude = Math.toRadians(49.0);
                centralMeridian = Math.toRadians(-2.0);
                falseEasting = 400000.0;
                falseNorthing = -100000.0;
                break;
            case 62: // Irish grid
                scaleFactor = 1.000035;
                originLatitude = Math.toRadians(53.5);
                centralMeridian = Math.toRadians(-8.0);
                falseEasting = 200000.0;
                falseNorthing = 250000.0;
                break;
            default: // UTM in the given zone
                zone = (short) grid;
                scaleFactor = 0.9996;
                originLatitude = Math.toRadians(0.0);
                centralMeridian = Math.toRadians(-183 + zone * 6);
                falseEasting = 500000.0;
                falseNorthing = 0.0;
                break;
        }

        // Transverse Mercator series on the chosen ellipsoid: n from the semi-axes, nu and rho the
        // two principal radii of curvature already scaled by scaleFactor, and eta2 their ratio
        // minus one; deltaLambda is the longitude from the central meridian in radians.
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double tan = Math.tan(phi);
        double deltaLambda = lambda - centralMeridian;
        double n = (semiMajor - semiMinor) / (semiMajor + semiMinor);
        double denominator = 1.0 - eccSquared * Math.sin(phi) * Math.sin(phi);
        double nu = semiMajor * scaleFactor / Math.sqrt(denominator);
        double rho = semiMajor * scaleFactor * (1.0 - eccSquared) / (denominator * Math.sqrt(denominator));
        double eta2 = nu / rho - 1.0;

        // Meridional arc
        double meridionalArc = semiMinor * scaleFactor * ((n + 1.0 + n * 1.25 * n + n * 1.25 * n * n) * (phi - originLatitude)
                - (n * 3.0 + n * 3.0 * n + n * 2.625 * n * n) * Math.sin(phi - originLatitude)
                * Math.cos(phi + originLatitude) + (n * 1.875 * n + n * 1.875 * n * n)
                * Math.sin(phi * 2.0 - originLatitude * 2.0) * Math.cos(phi * 2.0 + originLatitude * 2.0) - n
                * 35.0 * n * n * Math.sin(phi * 3.0 - originLatitude * 3.0)
                * Math.cos(phi * 3.0 + originLatitude * 3.0) / 24.0);
        // The meridional arc above is the scaled distance along the central meridian from
        // originLatitude to phi; it uses the same series as the meridionalArc helper, written out
        // with semiMinor × scaleFactor.
        double northingBase = meridionalArc + falseNorthing;

        // Easting adds odd powers 1, 3 and 5 of deltaLambda to falseEasting, and northing adds
        // even powers 2, 4 and 6 to the arc plus falseNorthing; on the central meridian they
        // reduce to falseEasting and the arc.
        return new double[]{zone,
                falseEasting + nu * cos * deltaLambda + nu * cos * cos * cos * (nu / rho - tan * tan) / 6.0 * deltaLambda * deltaLambda * deltaLambda
                        + nu * cos * cos * cos * cos * cos
                        * (5.0 - tan * 18.0 * tan + tan * tan * tan * tan + eta2 * 14.0 - tan * 58.0 * tan * eta2) / 120.0 * deltaLambda
                        * deltaLambda * deltaLambda * deltaLambda * deltaLambda,
                northingBase + nu * sin * cos / 2.0 * deltaLambda * deltaLambda
                        + nu * sin * cos * cos * cos * (5.0 - tan * tan + eta2 * 9.0) / 24.0 * deltaLambda * deltaLambda * deltaLambda * deltaLambda
                        + nu * sin * cos * cos * cos * cos * cos * (61.0 - tan * 58.0 * tan + tan * tan * tan * tan) / 720.0
                        * deltaLambda * deltaLambda * deltaLambda * deltaLambda * deltaLambda * deltaLambda};
    }

    /**
     * Inverse of toUtm: a negative northing is taken as southern, solved as its northern mirror,
     * and the latitude negated at the end. Grid 0 takes the central meridian from the zone
     * argument; values other than 0, 61 and 62 use grid itself as the zone, as toUtm does.
     */
    protected static GeoLocation fromUtm(short zone, double easting, double northing, int datum, int grid) {
        boolean southern = false;

        if (northing < 0.0) {
            southern = true;
            northing = -northing; // Convert S to N system
        }

        double semiMajor;
        double semiMinor;
        double eccSquared;

        switch (datum) {
            case 1:
                semiMajor = 6.378388E06;
                semiMinor = 6.356911946E06;
                eccSquared = 0.006722670062316669;
                break;
            case 2:
                semiMajor = 6.377563396E06;
                semiMinor = 6.35625691E06;
                eccSquared = 0.006670539761597337;
                break;
            case 3:
                semiMajor = 6.377340189E06;
                semiMinor = 6.356034447E06;
                eccSquared = 0.0066705402933363266;
                break;
            default: // WGS-84
                semiMajor = 6.378137E06;
                semiMinor = 6.3567523141E06;
                eccSquared = 0.006694380035512838;
                break;
        }

        double scaleFactor;
        double originLatitude;
        double centralMeridian;
        double falseEasting;
        double falseNorthing;

        switch (grid) {
            case 0:
                scaleFactor = 0.9996;
                originLatitude = Math.toRadians(0.0);
                centralMeridian = Math.toRadians(-183 + zone * 6);
                falseEasting = 500000.0;
                falseNorthing = 0.0;
                break;
            case 61: // British national grid
                scaleFactor = 0.9996012717;
                originLatitude = Math.toRadians(49.0);
                centralMeridian = Math.toRadians(-2.0);
                falseEasting = 400000.0;
                falseNorthing = -100000.0;
                break;
            case 62: // Irish grid
                scaleFactor = 1.000035;
                originLatitude = Math.toRadians(53.5);
                centralMeridian = Math.toRadians(-8.0);
                falseEasting = 200000.0;
                falseNorthing = 250000.0;
                break;
            default: {
                short gridZone = (short) grid;
                scaleFactor = 0.9996;
                originLatitude = Math.toRadians(0.0);
                centralMeridian = Math.toRadians(-183 + gridZone * 6);
                falseEasting = 500000.0;
                falseNorthing = 0.0;
                break;
            }
        }

        double scaledMajor = semiMajor * scaleFactor;
        double scaledMinor = semiMinor * scaleFactor;
        // ecc is the first eccentricity; scaling both axes by scaleFactor cancels here, so it
        // matches the unscaled ellipsoid.
        double ecc = Math.sqrt((scaledMajor * scaledMajor - scaledMinor * scaledMinor) / (scaledMajor * scaledMajor));
        double deltaEasting = easting - falseEasting;
        // Starting footpoint latitude: the northing above falseNorthing divided by the scaled
        // semi-major axis, added to the origin latitude.
        double footpointLatitude = (northing - falseNorthing) / scaledMajor + originLatitude;
        double arc = meridionalArc(originLatitude, footpointLatitude, scaledMajor, scaledMinor);

        // Iterate the footpoint latitude until the meridional arc matches the northing
        while (northing - falseNorthing - arc > 0.001) {
            // Each pass adds the remaining northing over the scaled semi-major axis; the loop
            // continues only while the remainder exceeds 0.001 in the northing's units.
            double nextLatitude = (northing - falseNorthing - arc) / scaledMajor + footpointLatitude;
            arc = meridionalArc(originLatitude, nextLatitude, scaledMajor, scaledMinor);
            footpointLatitude = nextLatitude;
        }

        double sin = Math.sin(footpointLatitude);
        double cos = Math.cos(footpointLatitude);
        double tan = Math.tan(footpointLatitude);
        // Radii of curvature at the footpoint latitude, with ecc × sin squared written out.
        double nu = scaledMajor / Math.sqrt(1.0 - ecc * sin * (ecc * sin));
        double rho = nu * (1.0 - ecc * ecc) / (1.0 - ecc * sin * (ecc * sin));
        double eta2 = nu / rho - 1.0;

        // Latitude and longitude come from series in powers of deltaEasting about the footpoint,
        // converted to degrees at the end.
        double latitude = Math.toDegrees(footpointLatitude - tan / (rho * 2.0 * nu) * deltaEasting * deltaEasting + tan
                / (rho * 24.0 * nu * nu * nu)
                * (5.0 + tan * 3.0 * tan + eta2 - 9.0 * Math.tan(footpointLatitude * eta2) * Math.tan(footpointLatitude * eta2))
                * deltaEasting * deltaEasting * deltaEasting * deltaEasting
                - tan / (rho * 720.0 * nu * nu * nu * nu * nu)
                * (61.0 + 90.0 * (tan * tan) + tan * 45.0 * tan * tan * tan)
                * deltaEasting * deltaEasting * deltaEasting * deltaEasting * deltaEasting * deltaEasting);
        double longitude = Math.toDegrees(centralMeridian + 1.0 / (nu * cos) * deltaEasting
                - (nu / rho + tan * 2.0 * tan) / (nu * 6.0 * nu * nu * cos) * deltaEasting * deltaEasting * deltaEasting
                + (5.0 + 28.0 * (tan * tan) + 24.0 * (tan * tan * tan * tan)) / (nu * 120.0 * nu * nu * nu * nu * cos)
                * deltaEasting * deltaEasting * deltaEasting * deltaEasting * deltaEasting
                - (61.0 + 662.0 * (tan * tan) + 1320.0 * (tan * tan * tan * tan) + 720.0 * (tan * tan * tan * tan * tan * tan))
                / (nu * 5040.0 * nu * nu * nu * nu * nu * nu * cos)
                * deltaEasting * deltaEasting * deltaEasting * deltaEasting * deltaEasting * deltaEasting * deltaEasting);

        // Restores the sign taken off the northing at entry.
        if (southern) {
            latitude = -latitude;
        }

        GeoLocation result = new GeoLocation(latitude, longitude, 0.0);
        // Shift local datums back to WGS-84
        switch (datum) {
            // For datums 1 and 2 the result is marked as lying on that datum's ellipsoid, shifted
            // back with every shift parameter's sign reversed from toUtm, and converted to the
            // WGS-84 ellipsoid; other datums return the projected point unchanged.
            case 1:
                result.setEllipsoid(semiMajor, eccSquared);
                result.applyDatumShift(-89.5, -93.8, -123.1, 0.0, 0.0, -Math.toRadians(4.3333333333333334e-05), 1.2e-06);
                result.convertEllipsoid(6.378137E06, 0.006694380035512791);
                break;
            case 2:
                result.setEllipsoid(semiMajor, eccSquared);
                result.applyDatumShift(446.448, -125.157, 542.06, -Math.toRadians(-4.172222222222222e-05),
                        -Math.toRadians(-6.861111111111111e-05), -Math.toRadians(-0.00023391666666666664), -2.04894e-05);
                result.convertEllipsoid(6.378137E06, 0.006694380035512791);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Scaled length along the meridian between originLatitude and latitude, both in radians; 0
     * when the two are equal. fromUtm calls it once per refinement pass.
     */
    private static double meridionalArc(double originLatitude, double latitude, double scaledMajor, double scaledMinor) {
        double n = (scaledMajor - scaledMinor) / (scaledMajor + scaledMinor);
        return ((n + 1.0 + n * 5.0 * n / 4.0 + n * 5.0 * n * n / 4.0) * (latitude - originLatitude)
                - (n * 3.0 + n * 3.0 * n + n * 21.0 * n * n / 8.0) * Math.sin(latitude - originLatitude) * Math.cos(latitude + originLatitude)
                + (n * 15.0 * n / 8.0 + n * 15.0 * n * n / 8.0) * Math.sin(2.0 * (latitude - originLatitude)) * Math.cos(2.0 * (latitude + originLatitude))
                - n * 35.0 * n * n / 24.0 * Math.sin(3.0 * (latitude - originLatitude)) * Math.cos(3.0 * (latitude + originLatitude))) * scaledMinor;
    }

    /**
     * Parses UTM text such as formatZonedUtm produces: upper-cased, commas and no-break spaces
     * turned into spaces, and a trailing N or S stripped and remembered. Fewer than two
     * space-separated fields return null. The zone comes from zoneText and grid 0 is passed on, so
     * that zone fixes the central meridian.
     */
    protected static GeoLocation parseLatLon(String zoneText, String coordinates, byte datum, byte grid) {
        short zone = (short) (int) TrackFormat.parseIntOrZero(zoneText, 0);

        String sVal = coordinates.toUpperCase().replace(',', ' ').replace('\u00A0', ' ').trim();

        boolean southern = false;
        if (sVal.endsWith("S")) {
            southern = true;
            sVal = sVal.substring(0, sVal.length() - 1).trim();
        } else if (sVal.endsWith("N")) {
            sVal = sVal.substring(0, sVal.length() - 1).trim();
        }

        Tokenizer tokenizer = new Tokenizer(sVal, " ");

        if (tokenizer.getFieldCount() < 2)
            return null;

        double easting = TrackFormat.parseDoubleOrZero(tokenizer.getField(0), 0.0);
        double northing = TrackFormat.parseDoubleOrZero(tokenizer.getField(1), 0.0);

        if (southern && northing > 0.0)
            northing -= 1E07;

        // An S northing is turned back into toUtm's negative form: 9000000S becomes −1000000,
        // which fromUtm solves as 1000000 north and then negates the latitude.
        return fromUtm(zone, easting, northing, datum, 0);
    }

    /**
     * Parses a grid reference, optionally led by two letters; text shorter than six characters
     * returns null. The result is always solved with datum 2 and grid 61 and then shifted to
     * WGS-84.
     */
    protected static GeoLocation parseGridReference(String sValue) {
        String sVal = sValue.toUpperCase().replace('\u00A0', ' ').trim();

        if (sVal.length() < 6)
            return null;

        String letters = sVal.substring(0, 2);
        String gridIndex = "SVSWSXSYSZTV----SRSSSTSUTQTR--SMSNSOSPTLTM----SHSJSKTFTG----SCSDSETA----NWNXNYNZ------NRNSNTNU----NLNMNNNO------NFNGNHNJNK----NANBNCND------";
        double myE = 0.0;
        double myN = 0.0;
        boolean lettered = false;

        // The letter table is read as pairs, seven to a row: pair index k gives the 100 km square
        // k % 7 east and k / 7 north, so k = 9 starts at easting 200000, northing 100000. Only
        // matches at even positions count, and the two letters are then cut from the text.
        if (gridIndex.indexOf(letters) >= 0) {
            for (int pos = 0; pos < gridIndex.length(); pos += 2) {
                if (gridIndex.substring(pos, pos + 2).equals(letters)) {
                    int square = pos / 2;
                    myE = 100000 * (square % 7);
                    myN = 100000 * (square / 7);
                    lettered = true;
                    sVal = sVal.substring(2).trim();
                    break;
                }
            }
        }

        // Keep the digits, separating groups with a single space
        StringBuffer ref = new StringBuffer(sVal.length());
        // Keeps only digits, turning each run of other characters after a digit into one space, so
        // "123,456" becomes "123 456"; leading separators are dropped and a trailing space is
        // trimmed below.
        boolean grouping = false;

        for (int idx = 0; idx < sVal.length(); idx++) {
            if (sVal.charAt(idx) >= '0' && sVal.charAt(idx) <= '9') {
                ref.append(sVal.charAt(idx));
                grouping = true;
            } else if (grouping && ref.length() > 0) {
                ref.append(' ');
                grouping = false;
            }
        }

        String digits = ref.toString().trim();
        // Easting and northing split at the first space, or in the middle when there is none:
        // "123456" gives "123" and "456", and an odd "12345" gives "12" and "345".
        int split = digits.indexOf(" ");
        if (split < 0) {
            split = digits.trim().length() / 2;
        }

        String easting = digits.substring(0, split).trim();
        String northing = digits.substring(split).trim();
        if (northing.startsWith(",")) {
            northing = northing.substring(1).trim();
        }

        // Precision is the longer digit group. Without letters both groups are full metre values.
        // With letters, 2 to 6 digits scale to 1000, 100, 10, 1 and 0.1 metres, adding half a unit
        // to land mid-square; other lengths leave the square's corner. Square k = 9 with "123 456"
        // gives 212350, 145650.
        int precision = Math.max(easting.length(), northing.length());
        if (!lettered) {
            myE = TrackFormat.parseDoubleOrZero(easting, 0.0);
            myN = TrackFormat.parseDoubleOrZero(northing, 0.0);
        } else if (precision == 2) { // centre of the square
            myE += TrackFormat.parseDoubleOrZero(easting, 0.0) * 1000.0 + 500.0;
            myN += TrackFormat.parseDoubleOrZero(northing, 0.0) * 1000.0 + 500.0;
        } else if (precision == 3) {
            myE += TrackFormat.parseDoubleOrZero(easting, 0.0) * 100.0 + 50.0;
            myN += TrackFormat.parseDoubleOrZero(northing, 0.0) * 100.0 + 50.0;
        } else if (precision == 4) {
            myE += TrackFormat.parseDoubleOrZero(easting, 0.0) * 10.0 + 5.0;
            myN += TrackFormat.parseDoubleOrZero(northing, 0.0) * 10.0 + 5.0;
        } else if (precision == 5) {
            myE += TrackFormat.parseDoubleOrZero(easting, 0.0);
            myN += TrackFormat.parseDoubleOrZero(northing, 0.0);
        } else if (precision == 6) {
            myE += TrackFormat.parseDoubleOrZero(easting, 0.0) * 0.1 + 0.05;
            myN += TrackFormat.parseDoubleOrZero(northing, 0.0) * 0.1 + 0.05;
        }

        return fromUtm((short) 0, myE, myN, 2, 61);
    }

    protected static String formatGridRef(double latitude, double longitude, int gridDigits) {
        // Projects onto datum 2 and grid 61, the same pair parseGridReference solves back from.
        double[] utm = toUtm(latitude, longitude, 2, 61);

        // Positions outside 0..700000 easting or below 0 or from 1000000 northing return "n/a"
        // before the square index is computed.
        if (utm[1] < 0.0 || utm[1] > 700000.0 || utm[2] < 0.0 || utm[2] >= 1000000.0)
            return "n/a"; // outside the grid

        // Twelve digits print the full easting and northing rounded to the metre, without letters.
        if (gridDigits == 12)
            return (int) (utm[1] + 0.5) + "\u00A0" + (int) (utm[2] + 0.5);

        String gridIndex = "SVSWSXSYSZTV----SRSSSTSUTQTR--SMSNSOSPTLTM----SHSJSKTFTG----SCSDSETA----NWNXNYNZ------NRNSNTNU----NLNMNNNO------NFNGNHNJNK----NANBNCND------";
        // Pair index from the 100 km square, seven per row: easting 212350 and northing 145650
        // give 2 × (2 + 7 × 1) = 18, the letters at characters 18 and 19.
        int idx = 2 * ((int) utm[1] / 100000 + 7 * ((int) utm[2] / 100000));

        // Eight digits keep 10-metre precision, so 12350 within the square becomes 1235; ten
        // digits keep metres, and the default six keep 100 metres (123), each zero-padded to its
        // width.
        if (gridDigits == 8)
            return gridIndex.substring(idx, idx + 2) + "\u00A0" + TrackFormat.padLeft(String.valueOf((int) utm[1] % 100000 / 10), "0", 4) + "\u00A0"
                    + TrackFormat.padLeft(String.valueOf((int) utm[2] % 100000 / 10), "0", 4);
        if (gridDigits == 10)
            return gridIndex.substring(idx, idx + 2) + "\u00A0" + TrackFormat.padLeft(String.valueOf((int) utm[1] % 100000), "0", 5) + "\u00A0"
                    + TrackFormat.padLeft(String.valueOf((int) utm[2] % 100000), "0", 5);
        // 6-figure reference
        return gridIndex.substring(idx, idx + 2) + "\u00A0" + TrackFormat.padLeft(String.valueOf((int) utm[1] % 100000 / 100), "0", 3) + "\u00A0"
                + TrackFormat.padLeft(String.valueOf((int) utm[2] % 100000 / 100), "0", 3);
    }

    /**
     * Maps a position format code to text: 1 to 4 are grid references of 6, 8, 10 and 12 digits, 5
     * and 6 are zoned UTM on datums 0 and 1, and any other code gives "n/a".
     */
    protected static String formatByPrecision(double dlat, double dlon, int positionFormat) {
        switch (positionFormat) {
            case 1:
                return formatGridRef(dlat, dlon, 6);
            case 2:
                return formatGridRef(dlat, dlon, 8);
            case 3:
                return formatGridRef(dlat, dlon, 10);
            case 4:
                return formatGridRef(dlat, dlon, 12);
            case 5:
                return formatCoordinates(dlat, dlon, 0, 0);
            case 6:
                return formatCoordinates(dlat, dlon, 1, 0);
            default:
                return "n/a";
        }
    }
}
