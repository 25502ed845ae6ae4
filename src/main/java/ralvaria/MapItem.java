package ralvaria;

/**
 * One section of an offline map file (a "TILES" header entry): a grid of tilesX by tilesY images
 * covering minY..maxY latitude and minX..maxX longitude. Tile indices count row by row from the
 * north-west corner; tileBase is the index of the first tile in the whole file.
 */
public final class MapItem {
  /**
   * Tile index arithmetic below divides by tilesX, so it must be positive for leftOf and topOf;
   * indexAt checks it itself.
   */
  protected String name, path;
  protected double minX, maxX, minY, maxY;  // longitude, latitude
  protected double left, top;               // north-west corner
  protected int tilesX, tilesY, tileWidth, tileHeight, width, height;
  protected int tileBase;
  protected int imageIndex = -1;             // -1: tiles of a map file, not one image

  public MapItem(double minLat, double maxLat, double minLon, double maxLon, int tx, int ty, int cx, int cy,
                 int tileBase, String path, String id) {
    minY = minLat;
    maxY = maxLat;
    minX = minLon;
    maxX = maxLon;
    left = minLon;
    top = maxLat;
    tilesX = tx;
    tilesY = ty;
    tileWidth = cx;
    tileHeight = cy;
    width = tx * cx;
    height = ty * cy;
    this.tileBase = tileBase;
    this.path = path;
    name = id;
  }

  // Index of the tile holding the point, or -1 outside the section.
  protected final int indexAt(double lon, double lat) {
    if (lon < minX || lon > maxX || lat < minY || lat > maxY || tilesX <= 0 || tilesY <= 0) {
      return -1;
    }
    // Clamped because lon == maxX gives tilesX. With 4 columns over 0..8, lon 8 gives 4, which
    // becomes column 3.
    int col = Math.min(tilesX - 1, (int) ((lon - minX) * tilesX / (maxX - minX)));
    // Rows count down from maxY, so lat == maxY is row 0 and lat == minY is clamped to the last
    // row.
    int row = Math.min(tilesY - 1, (int) ((maxY - lat) * tilesY / (maxY - minY)));
    // Index within this section; tileBase is not added.
    return row * tilesX + col;
  }

  // Longitude of the west edge of a tile.
  protected final double leftOf(int index) {
    // Index must be section-relative. index % tilesX is the column.
    return minX + (index % tilesX) * (maxX - minX) / tilesX;
  }

  // Latitude of the north edge of a tile.
  protected final double topOf(int index) {
    // Integer division gives the row. With tilesX 4, index 9 is row 2.
    return maxY - (index / tilesX) * (maxY - minY) / tilesY;
  }
}
