/*
 * Checks the rules the map code rests on directly, with no server running. It compares GeoMath's
 * grids with the Web Mercator formulas and with the bounds of each vector tile. It reads tiles
 * from MapCache through TileDownloader and decodes a vector tile written byte by byte by
 * vectorTile. It also indexes a two-by-two map file written by stubs.MapFile. vectorTile also
 * feeds MapsPhone.planOnCachedVectorTile. All tests run on one app started once and share the
 * static state of these classes.
 */
package ralvaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the map jobs rest on: tile grids, the tile cache, vector tile decoding, map file index. */
public class MapsRulesTest {

  @BeforeClass
  public static void startApp() throws Exception {
    EmulatedPhone.start();
  }

  @Test
  public void tileGridsHoldThePosition() {
    // The four places have both signs of latitude and longitude, so every hemisphere is covered.
    double[][] places = { { 47.265, 11.39 }, { -33.86, 151.21 }, { 40.71, -74.01 }, { -22.91, -43.17 } };
    for (double[] p : places) {
      double lat = p[0], lon = p[1], phi = Math.toRadians(lat);
      // This loop tries zoom levels 3, 9 and 15. Example: longitude 151.21 at z = 3 gives floor(8
      // × 331.21 / 360) = 7.
      for (int z = 3; z <= 15; z += 6) {  // raster: 2^z Web Mercator tiles, row 0 north
        int n = 1 << z;
        assertEquals((int) Math.floor(n * (lon + 180) / 360), (int) Math.floor(n * GeoMath.lonToFraction(lon)));
        assertEquals((int) Math.floor(n * (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2),
            (int) Math.floor(n * GeoMath.latToMercatorFraction(lat)));
      }
      for (int z = 7; z <= 10; z++) {  // vector: 3^z tiles, latitude row first
        int row = GeoMath.latToTileRow(lat, z), col = GeoMath.lonToTileColumn(lon, z);
        // Offset 1 gives the tile's southern edge and offset 0 its northern one, both inclusive.
        // Columns include the western edge but not the eastern one.
        assertTrue(lat + " z" + z, GeoMath.tileRowToLat(row, 1, z) <= lat && lat <= GeoMath.tileRowToLat(row, 0, z));
        assertTrue(lon + " z" + z, GeoMath.tileColumnToLon(col, 0, z) <= lon && lon < GeoMath.tileColumnToLon(col, 1, z));
      }
    }
  }

  @Test
  public void cachedTilesLoadWithoutAServerAndTinyEntriesAreSkipped() throws Exception {
    byte[] png = png(0x123456);
    MapCache.storeData("tmjo:rules-tile", png, png.length);
    // These 20 zero bytes are the small entry, next to the real 16×16 image.
    MapCache.storeData("tmjo:rules-tiny", new byte[20], 20);
    Received tile = new Received(), tiny = new Received();
    TileDownloader fromCache = new TileDownloader(tile, "tmjo:rules-tile", null, false, 0);
    TileDownloader skipped = new TileDownloader(tiny, "tmjo:rules-tiny", null, false, 0);
    fromCache.start();
    skipped.start();
    // The listener stores the code passed to onData, so tile.code shows the cached image reached
    // it. tiny.code staying 0 shows the small entry never did.
    EmulatedPhone.waitUntil("the cached tile", 5000, () -> tile.code == 17 && skipped.state == 5);
    assertArrayEquals(png, tile.data);
    skipped.start();  // not cached and no address: nothing to load
    // start is followed by no wait here, so the state checked is the one start itself leaves when
    // nothing is cached and no address is set.
    assertEquals(7, skipped.state);
    assertEquals(0, tiny.code);
  }

  @Test
  public void handBuiltVectorTileIsDecodedIntoLayersRelationsAndHeights() throws Exception {
    double lat = 46.95, lon = 7.45;
    int z = 7, row = GeoMath.latToTileRow(lat, z), col = GeoMath.lonToTileColumn(lon, z);
    byte[] data = vectorTile(z, row, col);
    MapCache.storeData("tmjv:t3z" + z + "r" + row + "c" + col + ".tmj", data, data.length);
    // With one tile to load and the tile arrays emptied, TMJ.tiles[0] is the tile this test
    // cached.
    AppState.tilesToLoad = 1;
    VectorTile.resetTileArrays();
    EmulatedPhone.waitUntil("the tile from the cache", 5000, () -> {
      // loadTilesAround is called on every poll until the tile is loaded, so a call made before
      // the cache read ends does no harm.
      VectorTile.loadTilesAround(lat, lon, 176, 220, GeoMath.pixelsPerDegree[z] * 1.1);
      return TMJ.tiles[0] != null && TMJ.tiles[0].loaded;
    });
    VectorTile tile = TMJ.tiles[0];
    // Written type 4 (the area) lands in itemsByType[0] and type 9 (the POI) in [4]. Type 3 with
    // its flags lands in [3] and also in [2].
    assertEquals(1, tile.itemsByType[0].length);  // area fill
    assertEquals("Main Street", tile.itemsByType[3][0].text());
    assertEquals(1, tile.itemsByType[2].length);  // highlighted road
    assertEquals("Town Hall", tile.itemsByType[4][0].text());
    assertEquals(2, VectorTile.countItems(false));
    assertEquals(1, VectorTile.countItems(true));
    // the tile's own extent, the point at its centre, the relation with its member
    assertEquals(GeoMath.tileRowToLat(row, 0, z), tile.maxLat, 1e-9);
    assertEquals(GeoMath.tileColumnToLon(col, 0, z), tile.minLon, 1e-9);
    MapFeature hall = tile.itemsByType[4][0];
    // The point written at (0, 0) lands at the tile's centre. centerX holds latitude and centerY
    // longitude.
    assertEquals((tile.minLat + tile.maxLat) / 2, hall.centerX, 1e-4);
    assertEquals((tile.minLon + tile.maxLon) / 2, hall.centerY, 1e-4);
    assertEquals(1, VectorTile.countPois());
    assertEquals("Line 7", tile.pois[0].name);
    // Checking with == shows the relation's member is the decoded road object itself.
    assertTrue(tile.pois[0].members[0] == tile.itemsByType[3][0]);
    // heights: grid centre 1500 m, corners 500 m
    assertEquals(1500, VectorTile.altitudeAt(hall.centerX, hall.centerY), 1);
    assertTrue(VectorTile.altitudeAt(tile.minLat, tile.minLon) < 1100);
    assertEquals(0, tile.itemsByType[1].length);
    // Marking relation 42 as loaded and rebuilding adds one item to itemsByType[1], coloured with
    // the relation's colour 0xAA00AA.
    VectorTile.loadedIds.addElement(new Integer(42));
    VectorTile.rebuildAllPois();
    assertEquals(1, tile.itemsByType[1].length);
    assertEquals(tile.pois[0].color, tile.itemsByType[1][0].color);
  }

  @Test
  public void mapFileTilesAreIndexedRowByRowFromTheNorthWest() throws Exception {
    Path root = EmulatedPhone.fileRoots();
    // The map file spans latitudes 10.0 to 10.2 and longitudes 20.0 to 20.4 in 2×2 tiles, so each
    // tile is 0.2° wide and 0.1° high.
    Files.write(root.resolve("c/rules.tmj"), stubs.MapFile.build("Rules", 2, 2, 10.0, 10.2, 20.0, 20.4));
    AppState.mapFileName = "c/rules.tmj";
    VectorMap.loadMaps(null, true);
    MapItem map = VectorMap.getCurrentMap();
    assertEquals("Rules", map.name);
    assertEquals(512, map.width);
    int[] expected = { 0, 1, 2, 3 };
    // Each pair is longitude then latitude. Example: (20.3, 10.05) is column 1 of the southern
    // row, index 1 × 2 + 1 = 3.
    double[][] points = { { 20.1, 10.15 }, { 20.3, 10.15 }, { 20.1, 10.05 }, { 20.3, 10.05 } };
    for (int i = 0; i < 4; i++) {
      assertEquals(expected[i], map.indexAt(points[i][0], points[i][1]));
      assertEquals(i % 2 == 0 ? 20.0 : 20.2, VectorMap.getMapLeft(i), 1e-9);
      assertEquals(i < 2 ? 10.2 : 10.1, VectorMap.getMapTop(i), 1e-9);
      Image image = null;
      // Tile images appear asynchronously, so the loop polls for up to 50 × 50 ms.
      for (int k = 0; k < 50 && (image = VectorMap.getCachedImage(i)) == null; k++) {
        Thread.sleep(50);
      }
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, 20, 20, 1, 1);
      assertEquals(stubs.MapFile.TINTS[i], pixel[0] & 0xFFFFFF);
    }
    // Longitude 20.5 is past the eastern edge, so no tile holds it.
    assertEquals(-1, map.indexAt(20.5, 10.1));
  }

  /**
   * A small TMJ vector tile (layout in notes maps.md 2c, version 1004): an area over the whole tile,
   * a highlighted road "Main Street", a POI "Town Hall" at the centre, a 3x3 height grid (1500 m in the
   * middle, 500 m around) and relation 42 "Line 7" with the road as its member.
   */
  static byte[] vectorTile(int z, int row, int col) throws IOException {
    // The assertions depend on the order in which these fields are written. Changing a field or
    // its order means changing the decoder's expectations too.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] { 'T', 'M', 'J' });
    out.writeShort(1004);
    out.writeInt(0);
    out.writeLong(System.currentTimeMillis());
    string(out, "Hand-built tile");
    out.writeShort(0);
    out.writeShort(z);
    out.writeInt(row);
    out.writeInt(col);
    // The bounds are written south, north, west, east.
    out.writeDouble(GeoMath.tileRowToLat(row, 1, z));
    out.writeDouble(GeoMath.tileRowToLat(row, 0, z));
    out.writeDouble(GeoMath.tileColumnToLon(col, 0, z));
    out.writeDouble(GeoMath.tileColumnToLon(col, 1, z));
    // This count of 3 matches the three item calls below.
    out.writeInt(3);
    // The area's corners at ±30000 enclose the whole tile, around the centre at 0.
    item(out, 4, 0x33AA55, 0, 0, 0f, null, -30000, -30000, 30000, -30000, 30000, 30000, -30000, 30000);
    item(out, 3, 0xFF8800, 0x20 | 0x4, 0, 0.001f, "Main Street", -20000, -20000, -19000, -20000, 20000, 20000, 20000, 19000);
    item(out, 9, 0xCC0000, 0x20, 20, 0.002f, "Town Hall", 0, 0);
    // The height section is a grid of 3 × 3 cells with a minimum and maximum, then one byte per
    // cell row by row. Index 4 is the centre cell.
    out.writeByte(1);  // heights
    out.writeByte(3);
    out.writeByte(3);
    out.writeFloat(500f);
    out.writeFloat(1500f);
    for (int i = 0; i < 9; i++) {
      out.writeByte(i == 4 ? 127 : -128);
    }
    // The relation section holds one relation, id 42, with the road as its one member.
    out.writeByte(2);  // relations
    out.writeInt(1);
    out.writeInt(42);
    out.writeByte(0);
    out.writeShort(0);
    string(out, "bus");
    string(out, "");
    string(out, "Line 7");
    string(out, "Centre");
    out.writeInt(0xAA00AA);
    out.write(new byte[16]);
    out.writeInt(1);
    out.writeShort(1);
    return bytes.toByteArray();
  }

  /**
   * The name is written only when non-null. Points are x, y pairs, so their count must be even.
   */
  private static void item(DataOutputStream out, int type, int style, int flags, int rank, float width, String name,
      int... points) throws IOException {
    out.writeShort(type);
    out.writeInt(style);
    out.writeInt(flags);
    out.writeInt(rank);
    out.writeFloat(width);
    if (name != null) {
      string(out, name);
    }
    // The point count written is the number of pairs: the POI's (0, 0) gives 1.
    out.writeShort(points.length / 2);
    for (int p : points) {
      out.writeShort(p);
    }
  }

  private static void string(DataOutputStream out, String s) throws IOException {
    byte[] b = s.getBytes("UTF-8");
    // The length byte is the UTF-8 byte count minus 128. For example, "bus" is written as −125 and
    // "" as −128, which allows up to 255 bytes.
    out.writeByte(b.length - 128);
    out.write(b);
  }

  private static byte[] png(int rgb) throws IOException {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // The index i covers all 256 pixels, as column i % 16 and row i / 16.
    for (int i = 0; i < 256; i++) {
      image.setRGB(i % 16, i / 16, rgb);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /**
   * The fields are volatile because onData runs on the downloader's thread while the test thread
   * polls them.
   */
  private static final class Received implements TileListener {
    volatile int code;
    volatile byte[] data;

    public boolean onData(int code, byte[] data, int bytes) {
      this.data = data;
      this.code = code;
      return true;
    }
  }
}
