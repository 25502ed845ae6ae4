/*
 * Describes a route relation by id, title and numeric type code, mapping the code to a display
 * name and an icon code through two parallel tables. A display colour is chosen from AppState's
 * colour table, either by index, by colour scheme, or by blending with a hash of the id.
 */
package ralvaria;

public final class OsmRelation {
    private static final String[] routeTypeNames = {"General", "General Routes", "Bus Routes", "Cycle Routes",
           "Walking Routes", "Rail Routes", "Hiking Routes", "Ship & Ferry Routes", "Tram Routes", "Subway Routes",
           "Mountain Bike Routes", "Winter Sports", "Scenic Routes", "Driving Routes"};
    /**
     * Parallel to routeTypeNames and indexed by typeCode.
     */
    private static final byte[] routeTypeCodes = {0, 0, 0x36, 0x2B, 0x34, 0x21, 0x34, 0x26, 0x21, 0x35, 0x2B, 0x4D, 0x33, 0x6A};
    protected String name = null, note, subtitle;
    protected int id = 0, color = 0;  // start with none
    protected short typeCode = 0;
    protected MapFeature[] members = null;

    public OsmRelation(int id, String title, short typeCode) {
        this.id = id;
        this.name = title;
        this.typeCode = typeCode;
    }

    protected final String getTypeName() {
        return typeNameOf(this.typeCode);
    }

    protected final short getIcon() {
        // Codes past the table get icon 0.
        if (typeCode >= routeTypeCodes.length) {
            return 0;
        } else {
            return routeTypeCodes[typeCode];
        }
    }

    protected final void setColorIndex(int index) {
        // (index + 1) % 4 picks one of table entries 2..5 for non-negative index, e.g. index 2
        // gives entry 5.
        color = AppState.colorTable[2 + (index + 1) % 4];
    }

    protected final void computeColor() {
        if (AppState.colorScheme > 1) {
            color = AppState.colorTable[AppState.colorScheme - 2];
        } else {
            // Green and blue of the id string's hash are pulled two thirds toward its red byte,
            // then each channel is averaged with the current colour, so repeated calls keep
            // mixing.
            int hash = String.valueOf(id).hashCode();
            int tRed = (color >> 16) & 0xFF;
            int tGrn = (color >> 8) & 0xFF;
            int tBlu = color & 0xFF;
            int hRed = (hash >> 16) & 0xFF;
            int hGrn = (hash >> 8) & 0xFF;
            int hBlu = hash & 0xFF;
            hGrn = (2 * hRed + hGrn) / 3;
            hBlu = (2 * hRed + hBlu) / 3;
            tRed = (tRed + hRed) / 2;
            tGrn = (tGrn + hGrn) / 2;
            tBlu = (tBlu + hBlu) / 2;
            color = tRed << 16 | tGrn << 8 | tBlu;
        }
    }

    protected static String typeNameOf(int code) {
        // Codes past the table are named "Miscellaneous".
        if (code >= routeTypeNames.length) {
            return "Miscellaneous";
        } else {
            return routeTypeNames[code];
        }
    }
}
