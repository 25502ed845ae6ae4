/*
 * Holds one drawable map feature built from tile data: a typed list of x,y floats, a 24-bit
 * colour, bit flags and a label position. The large constructor works out the final colour from an
 * optional static RGB565 palette and the global settings in AppState, then computes a bounding box
 * and a label centre. At low zoom it also pulls type-3 strips inward. withZoom copies a feature
 * and widens lines (types 1, 2) or strips (types 3, 5) into type-3 strips sized by zoom, while
 * hitTest uses the bounding box and per-type geometry to decide whether a touch lands on it.
 */
package ralvaria;

public final class MapFeature {
    /**
     * Indexed by type, so types 0, 7 and 9 count as areas; any type outside 0..14 makes isArea and
     * isLine throw an index exception.
     */
    private static final boolean[] areaTypes = {true, false, false, false, false, false, false, true, false, true,
            false, false, false, false, false};
    /**
     * Parallel to areaTypes: types 4, 6 and 8 count as lines.
     */
    private static final boolean[] lineTypes = {false, false, false, false, true, false, true, false, true, false,
            false, false, false, false, false};
    /**
     * points holds interleaved x,y pairs; for type-3 strips each group of four floats is a left
     * and a right edge point. auxPoints holds per-vertex values that withZoom carries over to the
     * widened strip.
     */
    protected float[] points = null, auxPoints = null;
    /**
     * Set to points.length / 2 in the constructor and copied by withZoom; as a short it wraps
     * above 32767 pairs.
     */
    private short pointCount = 0;
    protected short type = 0;
    protected int color;
    private int flags;
    protected int nameIndex = 0;
    protected long osmId = 0;
    protected int nameHash = 0;
    /**
     * Start inverted so the constructor's loop narrows them to the points' extent; an empty points
     * array leaves min above max, so hitTest's range check rejects every touch.
     */
    protected float minX = 90f, maxX = -90f, minY = 180, maxY = -180;
    protected float centerX = 0, centerY = 0, extraX = 0, extraY = 0;  // center of labelled things
    protected float weight = 0;
    protected float altitude = 0;
    private  float width = 0;
    protected boolean visible = true, selectable = true;
    protected short labelPriority = 500;
    protected byte layer = 0;
    /**
     * Taken from the top byte of style; values 128..255 become negative as a byte and so fail
     * every "> 0" palette lookup.
     */
    protected byte paletteIndex = 0;  // max = 127
    protected int speedLimit = 0;  // 0 = unknown; tiles carry none
    private String name = null;
    /**
     * Shared by all features; null means no palette is loaded and a zero entry means that index
     * has no colour (see hasStyle). Entries 1, 2 and 3 are read directly for the default, type-7
     * and shaded colours.
     */
    protected static short[] palette = null;  // stored as RGB565

    public MapFeature() { }

    /**
     * style packs a palette index in its top byte and an RGB colour in its low 24 bits; weight
     * lands in width and hashCode in nameIndex. The steps below run in order because each reads
     * the colour and flags left by the one before. points must be non-null and even in length,
     * since the bounding-box loop reads c + 1.
     */
    public MapFeature(short type, int style, String name, int flags, int hashCode, float weight, double centerX,
                         double centerY, double extraX, double extraY, float[] points) {
        color = style & 0xFFFFFF;
        this.type = type;
        this.points = points;
        this.flags = flags;
        nameIndex = hashCode;
        this.width = weight;
        // The arithmetic shift and byte cast keep only the top byte, e.g. style 0x05336699 gives
        // paletteIndex 5 and colour 0x336699.
        paletteIndex = (byte)(style >> 24);

        // Recolour according to palette membership
        if (paletteIndex != 0 && palette != null) {
            // The range check guards the array read; a zero entry marks an index with no palette
            // colour, so the raw 24-bit colour is kept.
            if (paletteIndex > 0 && paletteIndex < palette.length && palette[paletteIndex] != 0) {
                // Work out the luminance and recolour
                int packed = rgb565ToRgb888(palette[paletteIndex]);
                int pr = (packed >> 16) & 0xFF;
                int pg = (packed >> 8) & 0xFF;
                int pb = packed & 0xFF;
                packed = color;
                int cr = (packed >> 16) & 0xFF;
                int cg = (packed >> 8) & 0xFF;
                int cb = packed & 0xFF;
                int luminance = (cr ^ cg) ^ cb;
                // Each palette channel is scaled by (luminance + 3968) / 4096, so a value of 128
                // returns it unchanged, 0 gives about 97% (200 becomes 193), and Math.min caps
                // overflow, e.g. 255 with 255 gives 262, clamped to 255.
                cr = Math.min(255, pr * (luminance + 3968) / 4096);
                cg = Math.min(255, pg * (luminance + 3968) / 4096);
                cb = Math.min(255, pb * (luminance + 3968) / 4096);
                color = cr << 16 | cg << 8 | cb;
            } else {
                // It's not in the current palette, so just use the 24-bit input colour
                color = style & 0xFFFFFF;
            }
            // Runs whether or not the lookup above succeeded; type 1 with flag 0x0004 always takes
            // palette entry 3, which needs a palette of at least four entries.
            if (this.type == 1 && hasFlag(0x0004)) {
                color = rgb565ToRgb888(palette[3]);
            }
        } else {
            color = style & 0xFFFFFF;
        }

        // nameIndex later indexes AppState.waypointTypeNames in text() and is returned by
        // getCategory(), so for type 9 values of 111 and above fall back to 0.
        if (this.type == 9 && nameIndex >= 111) {
            nameIndex = 0;
        }
        // Overrides every colour chosen above: with a palette loaded, type 7 always takes palette
        // entry 2.
        if (this.type == 7 && palette != null) {
            color = rgb565ToRgb888(palette[2]);
        }

        // Format the string
        if (name == null || name.length() == 0) {
            // An empty name is stored as null, so hasName() is false and nameHash stays 0, which
            // setOsmId relies on when deciding to add a synthetic name.
            this.name = null;
        } else if (name.length() == 1) {
            this.name = name.toUpperCase();
        } else {  // bigger than 1
            // Only the first character is upper-cased; "river bend" becomes "River bend".
            this.name = name.substring(0, 1).toUpperCase() + name.substring(1);
        }
        if (this.name != null) {
            nameHash = this.name.hashCode();
        }

        pointCount = (short)(points.length / 2);

        for (int c = 0; c < this.points.length; c += 2) {  // explicit bounding box
            this.minX = Math.min(this.minX, this.points[c]);
            this.maxX = Math.max(this.maxX, this.points[c]);
            this.minY = Math.min(this.minY, this.points[c + 1]);
            this.maxY = Math.max(this.maxY, this.points[c + 1]);
        }

        // Work out where to put the text label
        if (isArea()) {
            this.centerX = points[0];
            this.centerY = points[1];  // give the first corner
            this.extraX = 0;
            this.extraY = 0;
        } else if (centerX != 0 && centerY != 0) {
            this.centerX = (float)centerX;
            this.centerY = (float)centerY;
            this.extraX = (float)extraX;
            this.extraY = (float)extraY;
        } else if (points.length == 2) {  // a labelled point
            this.centerX = points[0];
            this.centerY = points[1];
        } else if (points.length >= 2) {
            // Lines label at the centre of their bounding box.
            if (isLine()) {
                this.centerX = (this.minX + this.maxX) / 2;
                this.centerY = (this.minY + this.maxY) / 2;
            } else {
                // Other shapes average the two vertices around the middle: with 8 floats (4
                // pairs), (8 / 4 - 1) << 1 = 2, so the label sits between pairs (points[2],
                // points[3]) and (points[4], points[5]); with 4 floats it is the midpoint of the
                // only segment.
                this.centerX = (points[points.length / 4 - 1 << 1] + points[(points.length / 4 - 1 << 1) + 2]) / 2;
                this.centerY = (points[(points.length / 4 - 1 << 1) + 1] + points[(points.length / 4 - 1 << 1) + 3]) / 2;
            }
        }

        // Flag 0x0010 without a palette turns white (or 0xEEEEEE in a non-default theme) when
        // vectorStyle[14] or the theme asks, and on an alert turns type 3 to colorOf(21). With a
        // palette the flag is swapped for 0x0004, so smoothPoints and the flag-0x1000 step below
        // no longer see it.
        if (hasFlag(0x0010)) {
            if (palette == null) {
                if (AppState.vectorStyle[14] || AppState.displayTheme != 0) {
                    color = 0xFFFFFF;
                    this.setFlag(0x0004, false);
                    if (AppState.displayTheme != 0) {
                        color = 0xEEEEEE;
                    }
                }
                if (AppState.alertLevel > 0) {
                    if (this.type == 3 && AppState.displayTheme == 0) {
                        color = AppState.colorOf(21);
                        this.setFlag(0x0004, true);
                    }
                }
            } else {
                this.setFlag(0x0010, false);
                this.setFlag(0x0004, true);
            }
        }

        // Recolour to luminance if we're in that mode
        if (AppState.vectorStyle[11] || AppState.colorMode > 0 || this.isLine()) {
            int red = (color >> 16) & 0xFF;
            int grn = (color >> 8) & 0xFF;
            int blu = color & 0xFF;
            // Lines in colour mode 1 with a palette keep their colour unchanged here unless they
            // use paletteIndex 5.
            if (palette == null || AppState.colorMode != 1 || !isLine() || this.paletteIndex == 5) {
                if (AppState.colorMode == 1 || (AppState.colorMode == 2 && isLine() && this.paletteIndex != 5)) {
                    // Squares each channel on a 0..255 scale, darkening mid-tones: 200 becomes 200
                    // * 200 / 256 = 156.
                    red = (red * red / 256);
                    grn = (grn * grn / 256);
                    blu = (blu * blu / 256);
                } else if (AppState.colorMode == 2) {
                    // Evaluated left to right as a fourth power: 200 becomes 156, then 121, then
                    // 94.
                    red = red * red / 256 * red / 256 * red / 256;
                    grn = grn * grn / 256 * grn / 256 * grn / 256;
                    blu = blu * blu / 256 * blu / 256 * blu / 256;
                } else if (AppState.colorMode == 3) {
                    // Mode 3 compresses channels into 128..255 in the default theme or into 0..127
                    // otherwise.
                    if (AppState.displayTheme == 0) {
                        red = 128 + red / 2;
                        grn = 128 + grn / 2;
                        blu = 128 + blu / 2;
                    } else {
                        red /= 2;
                        grn /= 2;
                        blu /= 2;
                    }
                }
            }
            if (AppState.vectorStyle[11]) {
                // Greyscale with weights 3:5:2, e.g. (100, 200, 50) gives (300 + 1000 + 100) / 10
                // = 140 on all three channels.
                red = (red * 3 + grn * 5 + blu * 2) / 10;
                grn = red;
                blu = red;
            }
            // In a non-default theme lines are cut to a third of their brightness after any
            // greyscale step.
            if (AppState.displayTheme != 0 && this.isLine()) {
                red /= 3;
                grn /= 3;
                blu /= 3;
            }
            color = red << 16 | grn << 8 | blu;
        }

        // Fixed colour for flagged features when the option is on
        if (AppState.vectorStyle[12] && this.hasFlag(0x1000)) {
            if (this.hasFlag(0x0010)) {
                this.setFlag(0x0010, false);
                this.setFlag(0x0004, true);
            }
            if (AppState.displayTheme == 0) {
                color = 0xFF00;
            } else {
                color = 0x88FF88;
            }
        }
        // Checked last so that black from any earlier step becomes grey in a non-default theme.
        if (AppState.displayTheme != 0 && color == 0) {
            color = 0x666666;  // replace black
        }
        if (isArea()) {
            labelPriority = 0;
        }
        // Below zoom 6, type-3 strips are narrowed by 10% of their width on each side;
        // expandPoints ignores every other type.
        if (AppState.mapZoom < 6) {
            expandPoints(-0.1);
        }
    }

    // Derive an outline colour
    protected static int dimColor(int input) {
        int red = (input >> 16) & 0xFF;
        int grn = (input >> 8) & 0xFF;
        int blu = input & 0xFF;
        // Mode 3 takes three quarters; otherwise bright colours (channel sum over 400) halve and
        // darker ones move halfway to 255, e.g. 0x202020 becomes 0x909090.
        if (AppState.colorMode == 3) {
            red = red * 3 / 4;
            grn = grn * 3 / 4;
            blu = blu * 3 / 4;
        } else if (red + grn + blu > 400) {
            red /= 2;
            grn /= 2;
            blu /= 2;
        } else {
            red = 128 + red / 2;
            grn = 128 + grn / 2;
            blu = 128 + blu / 2;
        }
        return red << 16 | grn << 8 | blu;
    }

    protected static int getDefaultColor() {
        // Palette entry 1 serves as the default only in theme 0; otherwise AppState's colour 0 is
        // used.
        if (AppState.displayTheme == 0 && palette != null) {
            return MapFeature.rgb565ToRgb888(palette[1]);
        }
        return AppState.colorOf(0);
    }

    // Give the colour a more somber tint of grey
    protected final int getShadedColor() {
        int result = color;
        // A non-zero palette entry 3 wins over the feature's own colour; otherwise the colour mode
        // picks three quarters, black, a third, or (by default) half, e.g. 0xFF8040 halves to
        // 0x7F4020.
        if (palette != null && this.palette[3] != 0) {
            result = MapFeature.rgb565ToRgb888(this.palette[3]);
        } else if (AppState.colorMode == 3) {  // night vision
            result = ((result >> 16) & 0xFF) * 3 / 4 << 16 | ((result >> 8) & 0xFF) * 3 / 4 << 8 | (result & 0xFF) * 3 /4;
        } else if (AppState.colorMode == 2) {
            result = 0;
        } else if (AppState.colorMode == 1) {
            result = ((result >> 16) & 0xFF) / 3 << 16 | ((result >> 8) & 0xFF) / 3 << 8 | (result & 0xFF) / 3;
        } else {
            result = ((result >> 16) & 0xFF) >> 1 << 16 | ((result >> 8) & 0xFF) >> 1 << 8 | (result & 0xFF) >> 1;
        }
        return result;
    }

    // Make a colour paler
    protected static int lightenColor(int input) {
        int red = (input >> 16) & 0xFF;
        int green = (input >> 8) & 0xFF;
        int blue = input & 0xFF;
        // In theme 0 without a palette each channel moves halfway to 254 (0 becomes 127); with a
        // palette it averages with palette entry 1; other themes simply halve.
        if (AppState.displayTheme == 0) {
            if (palette == null) {
                red = red / 2 + 127;
                green = green / 2 + 127;
                blue = blue / 2 + 127;
            } else {
                int palColor = MapFeature.rgb565ToRgb888(palette[1]);
                red = red / 2 + ((palColor >> 16) & 0xFF) / 2;
                green = green / 2 + ((palColor >> 8) & 0xFF) / 2;
                blue = blue / 2 + (palColor & 0xFF) / 2;
            }
        } else {
            red /= 2;
            green /= 2;
            blue /= 2;
        }
        return red << 16 | green << 8 | blue;
    }

    protected final void convertToPath() {
        // smoothPoints turns types 3 and 5 into type 1 first; type is then set to 2 for every
        // feature, including ones smoothPoints left untouched.
        smoothPoints();
        type = 2;
    }

    // Collapse a widened strip back to its centre line
    protected final void smoothPoints() {
        // Averages each left/right edge pair in a group of four floats into one centre vertex,
        // halving the array. Type 5 keeps every group (8 floats give 4), while type 3 starts at i
        // = 2 and so drops the first group (12 floats give 4).
        if (this.type == 3 || this.type == 5) {
            int c0;
            int endIndex;
            int size;
            if (this.type == 3) {
                c0 = 2;
                endIndex = points.length / 2 - 1;
                size = points.length / 2 - 2;
            } else {
                c0 = 0;
                endIndex = points.length / 2;
                size = points.length / 2;
            }
            float[] nextPoints = new float[size];
            for (int i = c0; i < endIndex; i += 2) {
                nextPoints[i - c0] = (points[i << 1] + points[(i << 1) + 2]) / 2;
                nextPoints[i + 1 - c0] = (points[(i << 1) + 1] + points[(i << 1) + 3]) / 2;
            }
            points = nextPoints;
            // Flag 0x0010 in theme 0 takes AppState colour 14 once the strip becomes a centre
            // line.
            if (hasFlag(0x0010) && AppState.displayTheme == 0) {
                color = AppState.colorOf(14);
            }
            type = 1;
        }
    }

    protected final void setOsmId(long osmId) {
        this.osmId = osmId;
        // Negative ids are read as unsigned 32-bit values, so -1 becomes 4294967295.
        if (this.osmId < 0) {
            this.osmId += 4294967296L;
        }

        // With vectorStyle[12] on, an unnamed feature with a label position gets a synthetic name:
        // "OSM Node n" for flag 0x400000, or "OSM Way n" for flag 0x200000 on strip types 3 and 5.
        // Both cases also set flags 0x0020 and 0x0080.
        if (AppState.vectorStyle[12] && this.osmId != 0 && nameHash == 0) {
            if (centerX != 0 || centerY != 0) {
                if (this.hasFlag(0x400000)) {
                    name = "OSM Node " + this.osmId;
                    nameHash = name.hashCode();
                    this.setFlag(0x0020, true);
                    this.setFlag(0x0080, true);
                } else if (hasFlag(0x200000) && (type == 3 || type == 5)) {
                    name = "OSM Way " + this.osmId;
                    nameHash = name.hashCode();
                    this.setFlag(0x0020, true);
                    this.setFlag(0x0080, true);
                }
            }
        }
    }

    protected final long getOsmId() {
        return osmId;
    }

    protected final boolean isArea() {
        return areaTypes[type];
    }

    protected final boolean isLine() {
        return lineTypes[type];
    }

    protected final short getType() {
        return type;
    }

    protected final String getName() {
        return name;
    }

    /**
     * Falls back in order: real name, waypoint category name for type 9, then a generic word
     * chosen by paletteIndex band, e.g. 15 gives "Road"; negative indexes give "Un-named Item".
     */
    protected final String text() {
        String result;
        if (name != null && name.length() > 0) {
            result = name;
        } else if (type == 9) {
            result = AppState.waypointTypeNames[nameIndex];
        } else if (paletteIndex < 10) {
            result = "Un-named Item";
        } else if (paletteIndex < 20) {
            result = "Road";
        } else if (paletteIndex < 30) {
            result = "Path";
        } else if (paletteIndex < 40) {
            result = "Railway";
        } else {
            result = "Name Unknown";
        }
        return result;
    }

    protected final int getCategory() {
        // Only points of interest (type 9) report a category; every other type gives 0.
        if (type == 9) {
            return nameIndex;
        }
        return 0;
    }

    protected final boolean isPoi() {
        return type == 9;
    }

    // Font size 0..5 of a type-7 label, carried in its width.
    protected final int fontSize() {
        return (int) width;
    }

    // Number of extra info strings the tile held for this feature (flags 0x1000000..0x4000000).
    protected final int getInfoCount() {
        return (hasFlag(0x1000000) ? 1 : 0) + (hasFlag(0x2000000) ? 1 : 0) + (hasFlag(0x4000000) ? 1 : 0);
    }

    protected final boolean hasName() {
        return name != null && name.length() > 0;
    }

    protected final boolean hasFlag(int which) {
        if ((flags & which) != 0) return true;
        return false;
    }

    protected final float getWidth() {
        return width;
    }

    private void setFlag(int which, boolean state) {
        // Clearing XORs only when a bit of the mask is set; for the single-bit masks used in this
        // class that removes exactly that bit and leaves an unset bit alone.
        if (state) {
            flags = flags | which;
        } else {
            if ((flags & which) != 0) {
                flags = flags ^ which;
            }
        }
    }

    protected final int getNameIndexValue() {
        return nameIndex;
    }

    protected final float[] coords() {
        // Returns the internal array itself, so callers that write to it change this feature.
        return points;
    }

    protected final float[] getAuxPoints() {
        return auxPoints;
    }

    protected final int getColorValue() {
        return color;
    }

    protected final String describe() {
        // Reads auxPoints.length as well as points.length, so it needs both arrays set.
        return text() + " P" + points.length + "A" + auxPoints.length + " OSM" + osmId + " 0x" + Integer.toHexString(color);
    }

    private void expandPoints(final double multiplier) {
        // Only type-3 strips are changed; every other type returns unchanged.
        if (this.type != 3) {
            return;  // not meaningful for this
        }

        float nx = 0, ny = 0, mx = 0, my = 0;
        double dx, dy;
        // Works on groups of four floats (two edge points). Each edge moves away from the other by
        // multiplier times their separation: edges at x 0 and 10 with 0.1 become -1 and 11, and
        // with -0.1 become 1 and 9. The array length must be a multiple of four.
        for (int i = 0; i < this.points.length; i += 4) {
            dx = this.points[i];
            dy = this.points[i + 1];
            mx = this.points[i + 2];
            my = this.points[i + 3];
            nx = (float)(dx - (mx - dx) * multiplier);
            ny = (float)(dy - (my - dy) * multiplier);
            this.points[i] = nx;
            this.points[i + 1] = ny;
            nx = (float)(mx + (mx - dx) * multiplier);
            ny = (float)(my + (my - dy) * multiplier);
            this.points[i + 2] = nx;
            this.points[i + 3] = ny;
        }
    }

    protected final MapFeature withZoom(final double latitude, final double zoomLevel) {
        // Builds a copy whose point arrays are new, so widening does not touch this feature;
        // paletteIndex, labelPriority and speedLimit keep their defaults in the copy, so text() on
        // it falls back by paletteIndex 0.
        final MapFeature result = new MapFeature();

        result.flags = this.flags;  // bit flags

        result.pointCount = this.pointCount;
        result.type = this.type;
        result.color = this.color;
        result.osmId = this.osmId;
        result.nameIndex = this.nameIndex;
        result.nameHash = this.nameHash;
        result.weight = this.weight;
        result.centerX = this.centerX;
        result.extraX = this.extraX;
        result.centerY = this.centerY;
        result.extraY = this.extraY;
        result.altitude = this.altitude;
        result.width = this.width;
        result.visible = this.visible;
        result.selectable = this.selectable;
        result.minX = this.minX;
        result.maxX = this.maxX;
        result.minY = this.minY;
        result.maxY = this.maxY;
        result.layer = this.layer;
        result.name = this.name;
        if (this.points != null) {
            result.points = new float[this.points.length];
            System.arraycopy(this.points, 0, result.points, 0, this.points.length);
        }
        if (this.auxPoints != null) {
            result.auxPoints = new float[this.auxPoints.length];
            System.arraycopy(this.auxPoints, 0, result.auxPoints, 0, this.auxPoints.length);
        }

        // Clears seven flags, 0x0004 and 0x0010 among them, on the copy only; the original keeps
        // its flags.
        result.setFlag(0x0010, false);
        result.setFlag(0x0004, false);
        result.setFlag(0x0800, false);
        result.setFlag(0x08000000, false);
        result.setFlag(0x10000000, false);
        result.setFlag(0x0020, false);
        result.setFlag(0x0040, false);

        if (result.type == 3 || result.type == 5) {
            result.type = 3;

            // Strip width scales with zoom over this feature's width: zoom 15 and width 2 give 15
            // / 2 / 30 = 0.25. Speed profile 1 widens by half and profile 2 narrows to 60%.
            double footWidth = 1.0 * (zoomLevel / width / 30.0);
            if (AppState.speedProfile == 1) {
                footWidth *= 1.5;
            } else if (AppState.speedProfile == 2) {
                footWidth *= 0.6;
            }
            result.expandPoints(footWidth);
        } else if (result.type == 1 || result.type == 2) {
            result.type = 3;
            // Lines get zoom / 90 on each side, e.g. zoom 15 gives about 0.167, stored in the
            // copy's width for hitTest.
            double roadWidth = 0.3333333333333333 * (zoomLevel / 30.0);
            if (AppState.speedProfile == 1) {
                roadWidth *= 1.5;
            } else if (AppState.speedProfile == 2) {
                roadWidth *= 0.6;
            }
            result.width = (float)(roadWidth);

            // A line of n vertices (2n floats) has n - 1 segments, and each writes its own four
            // corners (8 floats), so 4 * 2n - 8 = 8(n - 1). newAux holds two values per segment,
            // which needs auxPoints to hold at least one value per vertex.
            float[] newPoints = new float[4 * points.length - 8];
            float[] newAux = new float[newPoints.length / 4];
            double xDiff, yDiff, oldX, oldY, hypot;

            for (int currentPoint = 0; currentPoint < this.points.length - 2; currentPoint += 2) {
                xDiff = points[currentPoint + 2] - points[currentPoint];  // ...along the line
                // The y difference is scaled by Alignment.scale before normalising. The offset
                // (-yDiff, xDiff) is perpendicular to the segment and sized to roadWidth, and the
                // y offset takes the scale again. For (0,0) to (1,0) the corners are (0, +s*w),
                // (0, -s*w), (1, +s*w), (1, -s*w).
                yDiff = (points[currentPoint + 3] - points[currentPoint + 1]) * Alignment.scale;
                hypot = xDiff * xDiff + yDiff * yDiff;
                // A zero-length segment has no direction, so it falls back to a vertical offset of
                // plus and minus roadWidth.
                if (hypot > 0) {
                    // Rotate line by 90 degree and make it as long as the width
                    hypot = Math.sqrt(hypot);
                    oldX = xDiff * Alignment.scale * roadWidth / hypot;
                    oldY = yDiff * roadWidth / hypot;
                    newPoints[currentPoint << 2] = (float)(points[currentPoint] - oldY);
                    newPoints[(currentPoint << 2) + 1] = (float)(points[currentPoint + 1] + oldX);
                    newPoints[(currentPoint << 2) + 2] = (float)(points[currentPoint] + oldY);
                    newPoints[(currentPoint << 2) + 3] = (float)(points[currentPoint + 1] - oldX);
                    newPoints[(currentPoint << 2) + 4] = (float)(points[currentPoint + 2] - oldY);
                    newPoints[(currentPoint << 2) + 5] = (float)(points[currentPoint + 3] + oldX);
                    newPoints[(currentPoint << 2) + 6] = (float)(points[currentPoint + 2] + oldY);
                    newPoints[(currentPoint << 2) + 7] = (float)(points[currentPoint + 3] - oldX);
                } else {
                    // Default to a vertical line
                    newPoints[currentPoint << 2] = points[currentPoint];
                    newPoints[(currentPoint << 2) + 1] = (float)(points[currentPoint + 1] + roadWidth);
                    newPoints[(currentPoint << 2) + 2] = points[currentPoint];
                    newPoints[(currentPoint << 2) + 3] = (float)(points[currentPoint + 1] - roadWidth);
                    newPoints[(currentPoint << 2) + 4] = points[currentPoint + 2];
                    newPoints[(currentPoint << 2) + 5] = (float)(points[currentPoint + 3] + roadWidth);
                    newPoints[(currentPoint << 2) + 6] = points[currentPoint + 2];
                    newPoints[(currentPoint << 2) + 7] = (float)(points[currentPoint + 3] - roadWidth);
                }
                newAux[currentPoint] = auxPoints[currentPoint / 2];
                newAux[currentPoint + 1] = auxPoints[currentPoint / 2 + 1];
            }
            result.points = newPoints;
            result.auxPoints = newAux;
        }

        return result;
    }

    // Find if something close to the given point was touched
    protected final boolean hitTest(double x, double y, float halfWidth) {
        // The bounding box is a cheap first filter; types with no case below (such as 7) always
        // return false.
        if (minX <= x && maxX >= x && minY <= y && maxY >= y) {
            switch (type) {
                case 3:
                case 5: {
                    float midX = (points[0] + points[2]) / 2;
                    float midY = (points[1] + points[3]) / 2;
                    float oldDist;
                    // (2 * width) squared serves both as padding for each segment's box and as the
                    // squared-distance limit.
                    float halfSquared = width * 2 * (width * 2);
                    for (int currentPoint = 4; currentPoint < points.length; currentPoint += 4) {
                        float nextX = (points[currentPoint] + points[currentPoint + 2]) / 2;
                        float nextY = (points[currentPoint + 1] + points[currentPoint + 3]) / 2;
                        if (x + halfSquared >= Math.min(midX, nextX) && x - halfSquared <= Math.max(midX, nextX)) {
                            if (y + halfSquared >= Math.min(midY, nextY) && y - halfSquared <= Math.max(midY, nextY)) {
                                // The squared cross product divided by the squared segment length
                                // gives the squared perpendicular distance from the touch to the
                                // line through the two centres. A zero-length segment divides by
                                // zero, giving NaN or infinity, so it never matches.
                                oldDist = (float)(Math.abs(((y - midY) * (nextX - midX) - (nextY - midY) * (x - midX)) * ((y - midY) * (nextX - midX) - (nextY - midY) * (x - midX))))
                                        / ((nextY - midY) * (nextY - midY) + (nextX - midX) * (nextX - midX));
                                if (oldDist < halfSquared) {
                                    return true;
                                }
                            }
                        }
                        midY = nextY;
                        midX = nextX;
                    }
                    break;
                }
                case 1:
                case 2: {
                    float oldX = points[0];
                    float oldY = points[1];
                    float nextX, nextY;
                    for (int currentPoint = 2; currentPoint < points.length; currentPoint += 2) {
                        nextX = points[currentPoint];
                        nextY = points[currentPoint + 1];
                        // Unlike strips, the touch must lie inside the segment's own unpadded box
                        // before the distance test.
                        if (x >= Math.min(oldX, nextX) && x <= Math.max(oldX, nextX)) {
                            if (y >= Math.min(oldY, nextY) && y <= Math.max(oldY, nextY)) {
                                float oldDist = (float)(Math.abs(((y - oldY) * (nextX - oldX) - (nextY - oldY) * (x - oldX)) * ((y - oldY) * (nextX - oldX) - (nextY - oldY) * (x - oldX))))
                                        / ((nextY - oldY) * (nextY - oldY) + (nextX - oldX) * (nextX - oldX));
                                // The squared limit 8.1e-7 is a distance of 0.0009 in point units.
                                if (oldDist < 8.0999996e-07f) {
                                    return true;
                                }
                            }
                        }
                        oldY = nextY;
                        oldX = nextX;
                    }
                    break;
                }

                case 0:
                case 4:
                case 6:
                case 8:
                case 9: {
                    // Squared distance to the label centre, in degrees
                    float distSquared =(float)((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
                    // The squared limit 3.24e-6 is a radius of 0.0018 around the label centre.
                    if (distSquared < 3.2399998e-06f) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    // check whether the current palette has a colour for this feature
    protected final boolean hasStyle() {
        // Returns false only when a palette is loaded, the index is in range and that entry is
        // zero; no palette or an out-of-range index counts as styled.
        if (palette != null && paletteIndex > 0 && paletteIndex < palette.length && palette[paletteIndex] == 0) {
            return false;
        }
        return true;
    }

    protected static short toRgb565(final int input) {
        // Black maps to 0x0020 (lowest green bit) so it never encodes to 0, the value the palette
        // uses for a missing entry.
        if (input == 0) {
            return 0x0020;
        }

        int result;

        // 1111100000000000  // Red is 5 bit wide in RGB 565
        // 0000011111100000  // Green is 6 bit
        // 0000000000011111  // Blue is 5 bit
        result = (input & 0x00F80000) >> 8
               | (input & 0x0000FC00) >> 5
               | (input & 0x000000F8) >> 3;

        // Values above 32767 are shifted into the signed short range: 0xFF8040 packs to 0xFC08 and
        // is stored as a negative short.
        if (result > 32767) {
            result = result - 65536;
        }

        return (short)result;
    }

    protected static int rgb565ToRgb888(int input) {
        // Restores negative shorts from toRgb565 to 0..65535 before unpacking.
        if (input < 0) {
            input += 65536;
        }

        // 1111100000000000  // Red is 5 bit wide in RGB565
        // 0000011111100000  // Green is 6 bit
        // 0000000000011111  // Blue is 5 bit
        int result = (input & 0xF800) << 8
                   | (input & 0x07E0) << 5
                   | (input & 0x001F) << 3;

        // The low bits lost in packing come back as zeros, so 0xFF8040 round-trips to 0xF88040.
        return result;
    }
}
