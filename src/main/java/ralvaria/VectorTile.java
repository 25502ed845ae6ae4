/*
 * Downloads, decodes and caches binary map tiles and answers position queries against the tiles
 * currently in view. loadTilesAround derives a zoom from the display, fills the shared TMJ.tiles
 * slots through getTile, and starts downloads. getTile caches each tile by a "z<zoom>r<row>c<col>"
 * key and gives it a TileDownloader. The downloader calls back onData, which runs decode to build
 * the per-layer feature arrays, the altitude grid and the relations. Static state (tileCache,
 * currentZoom, expiryTime, loadedIds) is shared by all tiles, and every load pass also evicts
 * stale cache entries. The static query helpers scan TMJ.tiles, and the feature searches look only
 * at tiles whose loaded flag is set.
 */
package ralvaria;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance stands for one tile at a zoom, row and column and is the listener for its own
 * download; tiles made by getTile get their bounds and key from the private constructor.
 */
public final class VectorTile implements TileListener {

  /**
   * Set by setExpiry to the current time in seconds plus a duration; getTile passes tickCount <
   * expiryTime as the refresh flag for new downloads, and buildUrl turns that flag into "&u=y".
   */
  private static int expiryTime = 0;
  /**
   * Maps the key string to its tile; evictExpired and evictUnlicensed remove entries, while
   * deleteCachedFiles and clearAll empty it completely.
   */
  private static Hashtable tileCache = new Hashtable(0);
  /**
   * Holds Integer relation ids; buildPoiItems copies only the members of relations listed here,
   * and with poiSort 1 the list position becomes the colour index.
   */
  protected static Vector loadedIds = new Vector(0);
  /** zoom level used for last batch of tiles */
  protected static byte currentZoom = 7;
  private static byte loadDepth = 0;
  /**
   * Five layers: 0 holds styled line items (only with vectorStyle 5 or 21), 1 holds relation
   * member copies, 2 holds type 3 items with flag 4, 3 holds styled items that are neither area
   * nor line, and 4 holds styled areas; it starts as five empty arrays so the counting helpers
   * work before a decode.
   */
  protected MapFeature[][] itemsByType = new MapFeature[5][0];
  /**
   * Filled by decode with the first index running over columns; signed byte values are scaled
   * linearly onto minAltitude..maxAltitude by interpolateAltitude.
   */
  protected byte[][] altitudeGrid = null;
  protected byte[][] contourCells = null;
  protected short[][][] itemIndex = null;
  /**
   * Raw bytes of extension block 3, stored without parsing; describeTiles only reports their
   * length.
   */
  protected byte[] contourData = null;
  /**
   * Grid bounds use X for latitude and Y for longitude, the same convention as the feature points;
   * decode widens them half a cell past the tile edges.
   */
  protected float gridMinX;
  private float gridMaxX;
  protected float gridMinY;
  private float gridMaxY;
  protected float gridWidth, gridHeight;
  /**
   * Read as single bytes from extension block 1; they stay 0 when the tile has no altitude grid.
   */
  protected byte gridCols = 0;
  protected byte gridRows = 0;
  /**
   * Relations read from extension block 2; their members point into the decoded item list.
   */
  protected OsmRelation[] pois = null;
  /**
   * Built in the same format getTile uses for lookup, so evictExpired and evictUnlicensed can
   * remove the tile by this key.
   */
  private String key = null;
  private String description = null;
  /**
   * Bounds in degrees, first computed from the tile numbers in the constructor and then
   * overwritten by the values in the tile header.
   */
  protected double minLat, maxLat, minLon, maxLon;
  /**
   * Both stay 0 without a grid, so altitudeAt uses maxAltitude > minAltitude to tell that a tile
   * carries heights.
   */
  protected float minAltitude, maxAltitude;
  /** tile properties */
  protected int tileZoom;
  private int tileRow, tileCol;
  /**
   * Length of the last decoded buffer, summed by describeTiles.
   */
  private int byteSize = 0;
  /**
   * Set to true only at the end of a decode that threw nothing; getState then reports 16.
   */
  protected boolean loaded = false;
  /**
   * created holds the tile's timestamp after a decode, but onData reuses it as a retry time (now
   * plus 30 s), which evictExpired checks for tiles in state 9; lastUsed is stamped on each load
   * pass.
   */
  private long created, lastUsed = 0;
  private short decodeMillis = 0;
  /**
   * Non-null while a download is pending; onData clears it after a successful decode or a licence
   * refusal, which makes getState fall back to 7.
   */
  private TileDownloader downloader = null;

  /**
   * Leaves the bounds at zero and the key null; only tiles from getTile are keyed for the cache.
   */
  public VectorTile() {
  }

  /**
   * minLat uses the row fraction 1.0 and maxLat the fraction 0.0, while longitudes use 0.0 for the
   * west edge and 1.0 for the east edge.
   */
  private VectorTile(int zoom, int row, int col) {
    this.tileZoom = zoom;
    this.tileRow = row;
    this.tileCol = col;
    minLat = GeoMath.tileRowToLat(tileRow, 1.0, tileZoom);
    maxLat = GeoMath.tileRowToLat(tileRow, 0.0, tileZoom);
    minLon = GeoMath.tileColumnToLon(tileCol, 0.0, tileZoom);
    maxLon = GeoMath.tileColumnToLon(tileCol, 1.0, tileZoom);
    // This must match the key format in getTile, or eviction would remove a different entry or
    // none.
    key = new StringBuffer().append("z").append(zoom).append("r").append(row).append("c").append(col).toString();
  }

  /**
   * Builds the download URL: style 1 uses query parameters and style 2 uses path segments such as
   * "t3/z9/r170/c260.tmj". Both add the user name and a hash of the upper-cased password, "&u=y"
   * when a refresh is allowed and "&h=n" when heights are turned off. It returns null when there
   * is no usable server, the engine is disabled, or the style is neither 1 nor 2.
   */
  private String buildUrl(boolean allowRefresh) {
    // The length test also rejects the 12-character "TRIALEXPIRED" that onData writes after a
    // licence refusal, so no URLs are built after that.
    if (AppState.serverUrl != null && AppState.serverUrl.length() > 15 && TMJ.engine.isEnabled()) {
      if (AppState.urlStyle == 1) {
        return new StringBuffer().append(AppState.serverUrl).append("?t=").append(3).append("&z=").append(tileZoom).append("&r=").append(tileRow).append("&c=").append(tileCol).append("&un=").append(AppState.userName).append("&pwh=").append(AppState.hashPassword(AppState.password.toUpperCase())).append(allowRefresh ? "&u=y" : "").append(Alerts.noHeights ? "&h=n" : "").toString();
      } else if (AppState.urlStyle == 2) {
        return new StringBuffer().append(AppState.serverUrl).append("t").append(3).append("/z").append(tileZoom).append("/r").append(tileRow).append("/c").append(tileCol).append(".tmj?un=").append(AppState.userName).append("&pwh=").append(AppState.hashPassword(AppState.password.toUpperCase())).append(allowRefresh ? "&u=y" : "").append(Alerts.noHeights ? "&h=n" : "").toString();
      }
    }
    return null;
  }

  /**
   * Parses a tile and returns the loaded flag. It returns false on a wrong magic, and also when
   * reloading is allowed and the tile is too old, so onData can request a refresh. An exception in
   * the main records is logged and leaves the tile unloaded, while one in the extension blocks
   * keeps the items already read.
   */
  private boolean decode(byte[] buffer, boolean allowReload) {
    final RecordBuffer in = new RecordBuffer(buffer);

    final long start = System.currentTimeMillis();
    // One collector per layer, copied into itemsByType only after all records are read.
    final Vector[] drawable = new Vector[5];
    for (int xx = 0; xx < drawable.length; xx++) {
      drawable[xx] = new Vector();
    }
    try {
      // The first three bytes must be the letters T, M and J.
      if (in.readByte() != 'T') {
        return false;
      }
      if (in.readByte() != 'M') {
        return false;
      }
      if (in.readByte() != 'J') {
        return false;
      }
      loadDepth++;
      // The version decides the optional parts: 1002 or later adds a short after the description,
      // and 1004 or later enables the extension blocks.
      short version = in.readShort();
      in.readShort(); // unused
      in.readShort(); // unused
      created = in.readLong();
      // check if we should reload tile
      if (AppState.autoReloadOldTiles > 0 && allowReload == true && TMJ.engine.isEnabled() && AppState.autoReload == true && created < Alerts.currentTime - 86400000L * AppState.autoReloadOldTiles) {
        AppState.logMessage(new StringBuffer().append("Reloading tile z").append(tileZoom).append("r").append(tileRow).append("c").append(tileCol).append(" (").append(TrackFormat.formatDate(created, 1, true)).append(")").toString());
        return false;
      }
      int firstLine = -1;
      description = in.readString();
      if (version >= 1002) {
        in.readShort(); // unused
      }
      // The header's zoom, row, column and bounds replace the constructor values, and every
      // coordinate below is scaled against these bounds.
      this.tileZoom = in.readShort();
      this.tileRow = in.readInt();
      this.tileCol = in.readInt();
      minLat = in.readDouble();
      maxLat = in.readDouble();
      minLon = in.readDouble();
      maxLon = in.readDouble();
      final MapFeature[] items = new MapFeature[in.readInt()];
      int added = 0;
      int hidden = 0;
      int water = 0;
      int lines = 0;
      int streams = 0;
      int vertices = 0;
      float totalLength = 0;
      int shapeCount = 0;
      Object lastItem = null;
      double lineMaxLon = 0, lineMaxLat = 0;
      double lineMinLon = 0, lineMinLat = 0;

      // Each record holds a type, a group id and the flag word ni, and the bits of ni decide which
      // optional fields follow; every optional field must be read in exactly this order to keep
      // the stream aligned.
      for (int i = 0, ni; i < items.length; i++) {
        short type = in.readShort();
        final int groupId = in.readInt();
        ni = in.readInt();
        // Bit 0x40000000 adds a second flag word, whose bits 0 and 1 each add one skipped byte
        // further down.
        int bType = (ni & 0x40000000) != 0 ? in.readInt() : 0; // 2nd bitmap
        int rank = in.readInt();
        float width = in.readFloat();
        int scaleMax = (ni & 0x400000) != 0 ? in.readInt() : 0;
        int scaleMin = (ni & 0x200000) != 0 ? in.readInt() : 0;
        // Bit 0x20 carries the name; with bit 0x800000 a second string follows that replaces the
        // name only when vectorStyle 17 is on, and is otherwise read just to advance.
        String name = (ni & 0x20) != 0 ? in.readString() : null;
        if ((ni & 0x800000) != 0) {
          if (AppState.vectorStyle[17]) {
            name = in.readString();
          } else {
            in.readString();
          }
        }
        // skipped strings
        if ((ni & 0x1000000) != 0) {
          in.readString();
        }
        if ((ni & 0x2000000) != 0) {
          in.readString();
        }
        if ((ni & 0x4000000) != 0) {
          in.readString();
        }
        double textX;
        double textY;
        double textW;
        double textH;
        // A label anchor exists only when bits 0x40 and 0x100 are both set. Each short maps
        // -30000..30000 onto 0..1 of the tile span, so 0 lands halfway. With bit 0x80 an end point
        // follows: start 10 and end 14 give a centre of 12 and textW -2, half the signed length.
        if ((ni & 0x40) != 0 && (ni & 0x100) != 0) {
          textX = ((in.readShort() + 30000) / 60000.0) * (maxLat - minLat) + minLat;
          textY = ((in.readShort() + 30000) / 60000.0) * (maxLon - minLon) + minLon;
          textW = textH = 0;
          if ((ni & 0x80) != 0) {
            double endX = ((in.readShort() + 30000) / 60000.0) * (maxLat - minLat) + minLat;
            double endY = ((in.readShort() + 30000) / 60000.0) * (maxLon - minLon) + minLon;
            textX = (textX + endX) / 2.0;
            textY = (textY + endY) / 2.0;
            textW = textX - endX;
            textH = textY - endY;
          }
        } else {
          textX = textY = textW = textH = 0;
        }
        // Bit 0x20000000 adds a one-byte label priority, which defaults to 0.
        byte priority = (ni & 0x20000000) != 0 ? in.readByte() : 0;
        if ((bType & 0x0001) != 0) {
          in.readByte(); // skipped (bitmap bit 0)
        }
        if ((bType & 0x0002) != 0) {
          in.readByte(); // skipped (bitmap bit 1)
        }
        // Points are stored as latitude and longitude pairs, so the array holds twice pointCount
        // floats; a negative count throws, and the outer catch leaves the tile unloaded.
        short pointCount = in.readShort();
        float[] points = new float[pointCount << 1];
        for (int j = 0; j < pointCount; j++) {
          points[j << 1] = (float) ((in.readShort() + 30000) / 60000.0 * (maxLat - minLat) + minLat);
          points[(j << 1) + 1] = (float) ((in.readShort() + 30000) / 60000.0 * (maxLon - minLon) + minLon);
        }
        vertices = Math.max(vertices, pointCount);
        final MapFeature item = new MapFeature(type, groupId, name, ni, rank, width, textX, textY, textW, textH, points);
        // Smoothing applies only to types 3 and 5, and only when vectorStyle 4 is on.
        if (AppState.vectorStyle[4]) {
          if (item.type == 3 || item.type == 5) {
            item.smoothPoints();
          }
        }
        // Areas get scaleMax as their id and every other item gets scaleMin.
        item.setOsmId(item.isArea() ? (long) scaleMax : scaleMin);
        item.labelPriority = priority;
        // simplify rank 21-29 items of type 3 at zoom 10
        if (tileZoom == 10 && item.nameIndex > 20 && item.nameIndex < 30 && item.type == 3 && AppState.vectorStyle[8] && AppState.vectorStyle[15]) {
          item.convertToPath();
        }

        // Every item goes into items, styled or not, because relation members in extension block 2
        // are looked up by their index here.
        items[i] = item;
        // Only styled items reach the drawable layers; an item that is neither area nor line goes
        // to layer 3, and if it is also type 3 with flag 4 it goes to layer 2 as well.
        if (item.hasStyle()) {
          if (item.isArea()) {
            drawable[4].addElement(item);
          } else if (!item.isLine()) {
            drawable[3].addElement(item);
            if (firstLine < 0) {
              firstLine = i;
            }
          } else {
            if (AppState.vectorStyle[5] || AppState.vectorStyle[21]) {
              drawable[0].addElement(item);
            }
          }
        }
        if (item.getType() == 3 && item.hasFlag(4) && item.hasStyle()) {
          drawable[2].addElement(item);
        }
      }
      // Keeps the last block type so the error tag names the failing block, for example "VTLN2".
      byte type = -1;
      // extensions
      try {
        boolean eof = false;
        // The loop ends at the end of the buffer, when the version is older than 1004, or at the
        // first unknown block type.
        while (in.remaining() > 0 && version >= 1004 && !eof) {
          type = in.readByte();
          if (type == 1) {
            gridCols = in.readByte();
            gridRows = in.readByte();
            // Allocated as [cols][rows] and filled column index first, with rows outermost in the
            // stream.
            altitudeGrid = new byte[gridCols][gridRows];
            minAltitude = in.readFloat();
            maxAltitude = in.readFloat();
            for (int y = 0; y < gridRows; y++) {
              for (int x = 0; x < gridCols; x++) {
                altitudeGrid[x][y] = in.readByte();
              }
            }
            // bounds contain centres so interpolation can pick the right
            // cell
            gridMinX = (float) (minLat - ((maxLat - minLat) / (gridRows - 2) / 2));
            gridMaxX = (float) (maxLat + ((maxLat - minLat) / (gridRows - 2) / 2));
            gridMinY = (float) (minLon - ((maxLon - minLon) / (gridCols - 2) / 2));
            gridMaxY = (float) (maxLon + ((maxLon - minLon) / (gridCols - 2) / 2));
            gridWidth = gridMaxX - gridMinX;
            gridHeight = gridMaxY - gridMinY;
          } else if (type == 2) {
            // Relation block: a count, then per relation an id, a code, a type string, name, note,
            // colour and member indices; any field marked unused is still read to stay aligned.
            int count = in.readInt();
            this.pois = new OsmRelation[count];
            for (int i = 0; i < count; i++) {
              final int id = in.readInt();
              in.readByte(); // unused
              final short code = in.readShort();
              final String rType = in.readString();
              final OsmRelation rel = new OsmRelation(id, rType, code);
              this.pois[i] = rel;
              in.readString(); // unused
              rel.name = in.readString();
              rel.note = in.readString();
              rel.color = in.readInt();
              in.readInt(); // unused
              in.readInt(); // unused
              in.readInt(); // unused
              in.readInt(); // unused
              final int memberCount = in.readInt();
              rel.computeColor();
              rel.members = new MapFeature[memberCount];
              for (int x = 0; x < memberCount; x++) {
                // A member index points into the full item list rather than a layer; an index out
                // of range throws and ends the extension loop.
                rel.members[x] = items[in.readShort()];
              }
            }
          } else if (type == 3) {
            int count = in.readInt();
            // Block 3 is a length prefix followed by that many raw bytes.
            this.contourData = in.readBytes(count);
          } else {
            eof = true;
          }
        }
      } catch (Exception ignore) {
        AppState.logError(ignore.toString(), new StringBuffer().append("VTLN").append(type).toString());
      }
      byteSize = buffer.length;
      // This replaces all five layers, which leaves layer 1 empty unless buildPoiItems refills it
      // below.
      for (int i = 0; i < 5; i++) {
        MapFeature[] layerItems = new MapFeature[drawable[i].size()];
        drawable[i].copyInto(layerItems);
        itemsByType[i] = layerItems;
      }
      // Heights must come after the layer copy because computeItemHeights walks itemsByType, and
      // after the extensions so the grid is present; without a grid every altitude is 0.
      computeItemHeights();
      if (pois != null && pois.length > 0) {
        buildPoiItems();
      }
      loaded = true;
    } catch (Exception e) {
      AppState.logError(e.toString(), "VTLM");
      e.printStackTrace();
    } finally {
      loadDepth--;
    }
    // Timed on failure as well; the value is cast to a short for display.
    decodeMillis = (short) (System.currentTimeMillis() - start);
    return loaded;
  }

  /**
   * Builds scaled copies of the member shapes of relations whose ids are in
   * loadedIds and stores them in layer 1.
   */
  private void buildPoiItems() {
    // Builds into a local vector and assigns layer 1 only at the end, so a failure leaves the
    // previous layer 1 in place and a rebuild drops copies of relations no longer listed.
    final Vector poiAreas = new Vector(50);
    try {
      for (int i = 0; i < pois.length; i++) {
        final OsmRelation rel;
        final int index;
        if ((rel = pois[i]) != null && (index = VectorTile.loadedIds.indexOf(new Integer(rel.id))) >= 0) {
          // With poiSort 1 the relation's position in loadedIds becomes its colour index.
          if (AppState.poiSort == 1) {
            rel.setColorIndex(index);
          }
          for (int r = 0; r < rel.members.length; r++) {
            // Each member is copied through withZoom with the tile's longitude span and then takes
            // the relation's colour.
            final MapFeature relItem = rel.members[r].withZoom(3.0, maxLon - minLon);
            final boolean moveMissing = AppState.vectorStyle[11];
            relItem.color = rel.color;
            poiAreas.addElement(relItem);
          }
        }
      }
      MapFeature[] out = new MapFeature[poiAreas.size()];
      poiAreas.copyInto(out);
      itemsByType[1] = out;
    } catch (Exception e) {
      AppState.logError(e.toString(), "VTHR");
    }
  }

  /**
   * Rebuilds POI items in all current tiles.
   */
  protected static void rebuildAllPois() {
    // Only tiles that carry relations are rebuilt; an exception stops the loop and is logged.
    try {
      for (int i = 0; i < TMJ.tiles.length; i++) {
        if (TMJ.tiles[i] != null && TMJ.tiles[i].pois != null) {
          TMJ.tiles[i].buildPoiItems();
        }
      }
    } catch (Exception e) {
      AppState.logError(e.toString(), "VTHAR");
    }
  }

  /**
   * Estimates the altitudes of map features by interpolating them from the
   * nearby grid points.
   */
  private void computeItemHeights() {
    // Items whose auxPoints are already set are skipped, so an item listed in both layer 2 and
    // layer 3 is computed only once.
    for (int ft = 0; ft < 5; ft++) {
      final MapFeature[] features = itemsByType[ft];
      for (int i = 0; i < features.length; i++) {
        MapFeature item;
        if ((item = features[i]).auxPoints == null) {
          if (item.type == 3 || item.type == 5) {
            // one altitude for the centre of each point pair
            item.auxPoints = new float[item.points.length / 4];
            // Types 3 and 5 store their vertices in pairs, four floats per step, so 8 floats give
            // 2 altitudes, each taken at the midpoint of a pair.
            for (int j = 0; j < item.points.length; j += 4) {
              item.auxPoints[j / 4] = interpolateAltitude((item.points[j] + item.points[j + 2]) / 2.0f, (item.points[j + 1] + item.points[j + 3]) / 2.0f);
            }
          } else {
            // one altitude for each vertex
            item.auxPoints = new float[item.points.length / 2];
            for (int j = 0; j < item.points.length; j += 2) {
              item.auxPoints[j / 2] = interpolateAltitude(item.points[j], item.points[j + 1]);
            }
          }
          // altitude at the item's centre
          item.altitude = interpolateAltitude(item.centerX, item.centerY);
        }
      }
    }
  }

  /**
   * Returns the estimated altitude for a point by bilinear interpolation of
   * the altitude grid.
   */
  private float interpolateAltitude(final double postTileX, final double postTileY) {
    // Tiles without an altitude grid report 0 everywhere.
    if (altitudeGrid == null) {
      return 0;
    }
    double tileX;
    double tileY;
    // Positions outside the grid are clamped, and the upper clamp of 0.999999 keeps the floor one
    // below the last index so the +1 neighbour stays in range.
    if (postTileX < gridMinX) {
      tileX = 0;
    } else if (postTileX >= gridMaxX) {
      tileX = 0.999999;
    } else {
      tileX = (postTileX - gridMinX) / gridWidth;
    }
    if (postTileY < gridMinY) {
      tileY = 0;
    } else if (postTileY >= gridMaxY) {
      tileY = 0.999999;
    } else {
      tileY = (postTileY - gridMinY) / gridHeight;
    }
    // fx scales the latitude fraction by gridRows - 1 and fy scales the longitude fraction by
    // gridCols - 1; with gridRows 10 and tileX 0.5, fx is 4.5, so col is 4 and the remaining
    // fraction is 0.5.
    double fx = tileX * (gridRows - 1);
    double fy = tileY * (gridCols - 1);
    byte col = (byte) Math.floor(fx);
    byte row = (byte) Math.floor(fy);
    // do bilinear interpolation
    final byte sw = altitudeGrid[row][col];
    final byte nw = altitudeGrid[row + 1][col];
    final byte se = altitudeGrid[row][col + 1];
    final byte ne = altitudeGrid[row + 1][col + 1];
    fx -= col;
    fy -= row;
    // Interpolates along fx first, on both rows, and then between those results along fy.
    final double s = sw + (se - sw) * fx;
    final double n = nw + (ne - nw) * fx;
    final double alt = s + (n - s) * fy;
    // Maps the signed grid value onto the altitude range, with -128 giving minAltitude and 127
    // giving maxAltitude; for a range of 100 to 610, a value of 0 gives 100 + 510 * 128 / 255,
    // which is 356.
    return (float) (minAltitude + (maxAltitude - minAltitude) * (alt + 128) / 255.0);
  }

  /**
   * Returns the estimated altitude at a geographical location.
   */
  protected static float altitudeAt(double latitude, double longitude) {
    // The first slot in TMJ.tiles whose bounds contain the point and which has an altitude range
    // wins; unloaded tiles keep both altitudes at 0 and fail that test, and when no slot matches
    // the result is 0.
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] != null) {
        if (latitude >= TMJ.tiles[i].minLat && latitude <= TMJ.tiles[i].maxLat && longitude >= TMJ.tiles[i].minLon && longitude <= TMJ.tiles[i].maxLon && TMJ.tiles[i].maxAltitude > TMJ.tiles[i].minAltitude) {
          return TMJ.tiles[i].interpolateAltitude(latitude, longitude);
        }
      }
    }
    return 0;
  }

  /**
   * Returns the range of altitudes encountered in all currently loaded tiles.
   */
  protected static float altitudeRange() {
    // Every non-null slot counts, so a tile without a grid pulls both ends toward 0; with no tiles
    // the sentinels stay crossed and the result is 0.
    float min = 999999;
    float max = -999999;
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] != null) {
        min = Math.min(min, TMJ.tiles[i].minAltitude);
        max = Math.max(max, TMJ.tiles[i].maxAltitude);
      }
    }
    if (max < min) {
      return 0;
    }
    return (max - min);
  }

  /**
   * Returns the spread between the west edge and the east edge of the
   * first tile (in degrees).
   */
  protected static float altitudeSpan() {
    // Only slot 0 is used; with no tile there the result is a tiny positive value instead of zero.
    float min = 999999;
    float max = -999999;
    if (TMJ.tiles[0] != null) {
      min = Math.min(999999f, (float) TMJ.tiles[0].minLon);
      max = Math.max(-999999f, (float) TMJ.tiles[0].maxLon);
    }
    if (max < min) {
      return 0.000001f;
    }
    return max - min;
  }

  /**
   * Returns the number of lines or areas in the tiles in view.
   */
  protected static int countItems(final boolean countLines) {
    // With countLines the count covers layer 3; otherwise it covers layers 4 and 0.
    int count = 0;
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] != null) {
        if (countLines) {
          count += TMJ.tiles[i].itemsByType[3].length;
        } else {
          count += TMJ.tiles[i].itemsByType[4].length + TMJ.tiles[i].itemsByType[0].length;
        }
      }
    }
    return count;
  }

  /**
   * Returns the number of OSM relations in tiles in view.
   */
  protected static int countPois() {
    // Adds up the relation arrays of all non-null slots and skips tiles without relations.
    int count = 0;
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] != null) {
        if (TMJ.tiles[i].pois != null) {
          count += TMJ.tiles[i].pois.length;
        }
      }
    }
    return count;
  }

  /**
   * Selects the tiles around the given position for the zoom level derived
   * from the display size and scale, and starts downloads for tiles that are
   * not loaded yet.
   *
   * @param latitude geophysical position
   * @param longitude geophysical position
   * @param mapWidth width of map display
   * @param mapHeight height of map display
   * @param scale display scale
   * @return zoom level
   */
  protected static float loadTilesAround(double latitude, double longitude, int mapWidth, int mapHeight, double scale) {
    // Returns 0 without touching any tile when vector maps are disabled.
    if (!AppState.vectorMapsEnabled) {
      return 0;
    }
    final long now = Alerts.currentTime;
    double zoom = GeoMath.zoomLevelFor(Math.max(mapHeight, mapWidth), Math.min(mapHeight, mapWidth), scale);
    int z = (int) zoom;
    // On a zoom change the cutoff is now itself, so every cached tile not in state 2 goes, because
    // none has been stamped in this pass yet.
    if (currentZoom != (byte) z) {
      evictExpired(now);
    }
    currentZoom = (byte) z;
    // Below zoom 7 all slots are cleared and no download starts.
    if (currentZoom < 7) {
      for (int i = 0; i < TMJ.tiles.length; i++) {
        TMJ.tiles[i] = null;
      }
    } else {
      final int row = GeoMath.latToTileRow(latitude, currentZoom);
      final int col = GeoMath.lonToTileColumn(longitude, currentZoom);
      VectorTile[] newTiles = new VectorTile[TMJ.tiles.length];
      newTiles[0] = VectorTile.getTile(currentZoom, row, col);
      if (AppState.tilesToLoad > 1) {
        // load the neighbouring tiles
        int dx = latitude > GeoMath.tileRowToLat(row, 0.5, currentZoom) ? -1 : 1;
        int dy = longitude > GeoMath.tileColumnToLon(col, 0.5, currentZoom) ? 1 : -1;
        newTiles[1] = VectorTile.getTile(currentZoom, row + dx, col);
        newTiles[2] = VectorTile.getTile(currentZoom, row, col + dy);
        newTiles[3] = VectorTile.getTile(currentZoom, row + dx, col + dy);
        // Places slots 0 to 3 in a 2x2 order using the index (dx < 0 ? 0 : 2) + (dy > 0 ? 0 : 1);
        // for dx = -1 and dy = +1 this sets slotOrder[0]=0, [2]=1, [1]=2 and [3]=3.
        TMJ.slotOrder[(dx < 0 ? 0 : 2) + (dy > 0 ? 0 : 1)] = 0;
        TMJ.slotOrder[(dx < 0 ? 2 : 0) + (dy > 0 ? 0 : 1)] = 1;
        TMJ.slotOrder[(dx < 0 ? 0 : 2) + (dy > 0 ? 1 : 0)] = 2;
        TMJ.slotOrder[(dx < 0 ? 2 : 0) + (dy > 0 ? 1 : 0)] = 3;
        // Six tiles add the far column (col - dy) on a wide display and the far row (row - dx)
        // otherwise; nine tiles fill the whole 3x3 block around the centre tile.
        if (AppState.tilesToLoad == 6) {
          if (mapWidth > mapHeight) {
            newTiles[4] = VectorTile.getTile(currentZoom, row, col - dy);
            newTiles[5] = VectorTile.getTile(currentZoom, row + dx, col - dy);
            TMJ.slotOrder[4] = 4;
            TMJ.slotOrder[5] = 5;
          } else {
            newTiles[4] = VectorTile.getTile(currentZoom, row - dx, col);
            newTiles[5] = VectorTile.getTile(currentZoom, row - dx, col + dy);
            TMJ.slotOrder[4] = 4;
            TMJ.slotOrder[5] = 5;
          }
        } else if (AppState.tilesToLoad == 9) {
          newTiles[4] = VectorTile.getTile(currentZoom, row, col - dy);
          newTiles[5] = VectorTile.getTile(currentZoom, row - dx, col);
          newTiles[6] = VectorTile.getTile(currentZoom, row - dx, col - dy);
          newTiles[7] = VectorTile.getTile(currentZoom, row - dx, col + dy);
          newTiles[8] = VectorTile.getTile(currentZoom, row + dx, col - dy);
          TMJ.slotOrder[4] = 4;
          TMJ.slotOrder[5] = 5;
          TMJ.slotOrder[6] = 6;
          TMJ.slotOrder[7] = 7;
          TMJ.slotOrder[8] = 8;
        }
      }
      // The slots are replaced in one copy only after every lookup has been done.
      System.arraycopy(newTiles, 0, TMJ.tiles, 0, newTiles.length);
      // mark the tiles as used and start pending downloads
      for (int i = 0; i < TMJ.tiles.length; i++) {
        if (TMJ.tiles[i] != null) {
          TMJ.tiles[i].lastUsed = now;
          if (!TMJ.tiles[i].loaded && TMJ.tiles[i].downloader != null) {
            TMJ.tiles[i].downloader.start();
          }
        }
      }
    }
    // The 250 ms margin lets tiles touched during the last quarter second survive, while anything
    // older that is not in state 2 is dropped.
    evictExpired(now - 250);
    return (float) zoom;
  }

  /**
   * Removes tiles from the cache that have not been used since the cutoff
   * or whose retry time has passed.
   */
  private static void evictExpired(long cutoff) {
    // State 2 tiles are never evicted for age; a state 9 tile is removed once its retry time
    // stored in created has passed, so the next getTile builds a fresh tile and downloader.
    final Enumeration c = tileCache.elements();
    while (c.hasMoreElements()) {
      VectorTile mapTile = (VectorTile) c.nextElement();
      if ((mapTile.lastUsed < cutoff && mapTile.getState() != 2)
              || (mapTile.getState() == 9 && mapTile.created < Alerts.currentTime)) {
        tileCache.remove(mapTile.key);
      }
    }
  }

  /**
   * Returns a requested tile from the cache, or creates a new tile with a
   * downloader and caches it.
   */
  private static VectorTile getTile(final int zoom, final int row, final int col) {
    // A new tile is cached at once, so later calls for the same key share one tile and one
    // downloader; its URL may be null when buildUrl finds no usable server.
    final String key = new StringBuffer().append("z").append(zoom).append("r").append(row).append("c").append(col).toString();
    VectorTile vt = (VectorTile) tileCache.get(key);
    if (vt == null) {
      vt = new VectorTile(zoom, row, col);
      // create the download request
      final String shortPath = new StringBuffer().append("tmjv:t3z").append(vt.tileZoom).append("r").append(vt.tileRow).append("c").append(vt.tileCol).append(".tmj").toString();
      final String httpPath = vt.buildUrl(Alerts.tickCount < expiryTime);
      vt.downloader = new TileDownloader(vt, shortPath, httpPath, Alerts.tickCount < expiryTime, 0L);
      tileCache.put(key, vt);
    }
    return vt;
  }

  /**
   * Returns whether any current tile is loaded.
   */
  protected static boolean anyLoaded() {
    // True as soon as any non-null slot reports loaded.
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] != null) {
        if (TMJ.tiles[i].loaded) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sets an expiry timeout on created map tiles.
   *
   * @param duration time in seconds for expiry to be reached
   */
  private static void setExpiry(int duration) {
    // Stored in seconds, while currentTime is in milliseconds, and cast to int.
    VectorTile.expiryTime = (int) (Alerts.currentTime / 1000) + duration;
  }

  /**
   * Removes cached tiles from store.
   */
  protected static void deleteCachedFiles() {
    // Sets a 30 s expiry so tiles created afterwards ask for a refresh, empties the memory cache,
    // and removes store entries only for tiles in the current slots, using the same path format as
    // getTile; the slots themselves keep their tiles.
    final String prefix = "tmjv:t3z";
    VectorTile.setExpiry(30);
    VectorTile.tileCache.clear();
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] != null) {
        final StringBuffer path = new StringBuffer(prefix).append(TMJ.tiles[i].tileZoom).append("r").append(TMJ.tiles[i].tileRow).append("c").append(TMJ.tiles[i].tileCol).append(".tmj");
        MapCache.removeEntry(path.toString(), -1);
      }
    }
  }

  /**
   * Removes all the tiles and unloads from memory.
   */
  protected static void clearAll() {
    // Does nothing when vector maps are disabled; otherwise it empties the cache and replaces the
    // slot arrays.
    if (!AppState.vectorMapsEnabled) {
      return;
    }
    VectorTile.tileCache.clear();
    VectorTile.resetTileArrays();
  }

  /**
   * Cancels any download in progress.
   */
  protected static void flushTiles() {
    // Calls checkStalled on each cached tile that still has a downloader; any exception is
    // swallowed.
    try {
      final Enumeration tiles = VectorTile.tileCache.elements();
      while (tiles.hasMoreElements()) {
        final VectorTile tile = (VectorTile) tiles.nextElement();
        if (tile.downloader != null) {
          tile.downloader.checkStalled();
        }
      }
    } catch (Exception e) {
      // ignored
    }
  }

  /**
   * Resets the tile arrays to match the current tile count.
   */
  protected static void resetTileArrays() {
    // Must run whenever tilesToLoad changes, because loadTilesAround writes slots by fixed index
    // and copies an array as long as TMJ.tiles.
    TMJ.tiles = new VectorTile[AppState.tilesToLoad];
    TMJ.slotOrder = new byte[AppState.tilesToLoad];
  }

  /**
   * Sets a short expiry and removes tiles in state 7 from the cache.
   */
  protected static void evictUnlicensed() {
    // State 7 is also what getState reports for an unloaded tile with no downloader, as after a
    // licence refusal, so such tiles leave the cache and are requested again later.
    if (!AppState.vectorMapsEnabled) {
      return;
    }
    VectorTile.setExpiry(5);
    final Enumeration tiles = VectorTile.tileCache.elements();
    while (tiles.hasMoreElements()) {
      VectorTile tile = (VectorTile) tiles.nextElement();
      if (tile.getState() == 7) {
        VectorTile.tileCache.remove(tile.key);
      }
    }
  }

  /**
   * Returns details of current vector tile decodings.
   */
  protected static String describeTiles(boolean includeTimings) {
    // Empty slots are listed as not loaded; totals are summed in the loop and the header is
    // inserted at the front afterwards, because only then are they known. Descriptions starting
    // with "<Desc" are left out, and timings appear only with debugInfo.
    int count = 0;
    final StringBuffer buff = new StringBuffer();
    long bytes = 0;
    long items = 0;
    for (int i = 0; i < TMJ.tiles.length; i++) {
      if (TMJ.tiles[i] == null) {
        buff.append(new StringBuffer().append(">Tile ").append(i + 1).append(": Not Loaded\n\n").toString());
      } else {
        count++;
        buff.append(new StringBuffer().append(">Tile ").append(i + 1).toString());
        bytes += TMJ.tiles[i].byteSize;
        items += TMJ.tiles[i].itemsByType[0].length + TMJ.tiles[i].itemsByType[3].length + TMJ.tiles[i].itemsByType[4].length;
        if (TMJ.tiles[i].byteSize > 0) {
          buff.append(new StringBuffer().append(" (").append(TrackFormat.formatBytes(TMJ.tiles[i].byteSize)).append(" ").append(TMJ.tiles[i].itemsByType[0].length + TMJ.tiles[i].itemsByType[3].length + TMJ.tiles[i].itemsByType[4].length).append("itms)").toString());
        }
        if (TMJ.tiles[i].description != null && !TMJ.tiles[i].description.startsWith("<Desc")) {
          buff.append(new StringBuffer().append("\n").append(TMJ.tiles[i].description).toString());
        }
        if (TMJ.tiles[i].altitudeGrid != null) {
          buff.append(new StringBuffer().append("\nAltitude Grid Size: ").append(TMJ.tiles[i].gridCols).append("x").append(TMJ.tiles[i].gridRows).toString());
        }
        if (TMJ.tiles[i].altitudeGrid != null) {
          buff.append(new StringBuffer().append("\nAltitude Range: ").append(TrackFormat.formatAltitudePair(TMJ.tiles[i].minAltitude, TMJ.tiles[i].maxAltitude)).toString());
        }
        if (TMJ.tiles[i].contourData != null) {
          buff.append(new StringBuffer().append("\nContour Data: ").append(TrackFormat.formatBytes(TMJ.tiles[i].contourData.length)).toString());
        }
        buff.append(new StringBuffer().append("\nZoom: ").append(TMJ.tiles[i].tileZoom).append(", Row: ").append(TMJ.tiles[i].tileRow).append(", Col: ").append(TMJ.tiles[i].tileCol).toString());
        buff.append(new StringBuffer().append("\nCentre: ").append(TrackFormat.formatLatLon((TMJ.tiles[i].maxLat + TMJ.tiles[i].minLat) / 2, (TMJ.tiles[i].minLon + TMJ.tiles[i].maxLon) / 2)).toString());
        buff.append(new StringBuffer().append("\nCreated: ").append(TrackFormat.formatDateTime(new Date(TMJ.tiles[i].created), 14, true)).append("\n").toString());
        buff.append(TileDownloader.describeState(TMJ.tiles[i].getState()));
        if (AppState.debugInfo) {
          buff.append("\nDecoding time: ").append(TMJ.tiles[i].decodeMillis).append(" ms");
        }
        buff.append("\n\n");
      }
    }
    if (count > 0) {
      buff.insert(0, new StringBuffer().append("Tiles: ").append(TMJ.tiles.length).append("\nTotal Size: ").append(TrackFormat.formatBytes(bytes)).append("\nTotal Items: ").append(items).append("\n\n").toString());
      if (AppState.debugInfo) {
        buff.append("Backbuffer rendering time: ").append(MapRenderer.lastFrameMillis).append(" ms\n");
      }
      return buff.toString();
    } else if (currentZoom < 7) {
      return "Vector Map Tiles only display at zoom levels 7-10\n";
    } else {
      return new StringBuffer().append("No Vector Map Tiles Loaded!\n\nTo download Vector Maps use Menu/Web/Enable Web\n").append(AppState.unlocked ? "" : "\nNote that the Basic version only includes a limited trial of the Vector Tiles. See the TMJ website for info on upgrading to the Full Version.\n").toString();
    }
  }

  /**
   * Type 17 decodes with the age check, type 18 is either a short server text or a tile decoded
   * without that check, and type 9 only sets a retry time. It returns false only for a short type
   * 18 reply.
   */
  public final boolean onData(int type, byte[] buffer, int bytes) {
    if (type == 17) {
      if (decode(buffer, true)) {
        // success
        if (TileDownloader.pendingCount() == 0) {
          MapRenderer.resetDelay();
        } else {
          MapRenderer.addDelay(1);
        }
        downloader = null;
      } else {
        // After a failed or stale decode the downloader is kept and pointed at a refresh URL.
        downloader.setUrl(buildUrl(true));
      }
    } else if (type == 18) {
      // Replies under 50 bytes are read as text rather than tile data.
      if (bytes < 50) {
        final String res = new String(buffer, 0, bytes);
        if (res.equals("NOLICENSE")) {
          // shown once: the tiles requested together all get the refusal, on their own threads
          final boolean first;
          // Reading and writing serverUrl in one synchronized block means only one thread inside
          // this block sees first as true.
          synchronized (VectorTile.class) {
            first = !"TRIALEXPIRED".equals(AppState.serverUrl);
            AppState.serverUrl = "TRIALEXPIRED";
          }
          if (first) Alerts.show("Trial Expired", "Your Vector Map Trial data has now expired so map downloads are no longer available, Please see www.mobilemaps.example for information on upgrading to the full version of TMJ-Mobile.", (byte) 8, 0);
          downloader = null;
        } else {
          // Any other short reply sets a retry time 30 s ahead and queues the downloader in state
          // 9, which evictExpired clears once that time passes.
          created = Alerts.currentTime + 30000L;
          downloader.markQueued((byte) 9);
        }
        return false;
      } else {
        decode(buffer, false);
        if (TileDownloader.pendingCount() < 2) {
          MapRenderer.resetDelay();
        } else {
          MapRenderer.addDelay(1);
        }
        downloader = null;
      }
    } else if (type == 9) {
      created = Alerts.currentTime + 30000L;
    }
    return true;
  }

  /**
   * Returns 16 when loaded, otherwise the downloader's state, and 7 when there is no downloader.
   */
  protected final byte getState() {
    if (loaded) {
      return 16;
    } else if (downloader != null) {
      return downloader.state;
    }
    return 7;
  }

  /**
   * Returns a list of map features and waypoints near the given position,
   * ordered by distance.
   *
   * @param latRange vertical (latitude) search range in geo degrees
   * @param lonRange horizontal (longitude) search range in geo degrees
   * @param scanTiles whether to search the tile features
   * @return ordered list of matches, or null
   */
  protected static PointSelection[] findItemsNear(double latitude, double longitude, double latRange, double lonRange, boolean scanTiles, boolean waysOnly, boolean areasOnly, boolean includeWaypoints) {
    // Collects every named item (or type 9 item) and every shown waypoint within the search
    // radius, then sorts them by distance. Layers 0, 3 and 4 are searched, and distances are
    // squared in degrees. Returns null after logging if anything throws.
    try {
      final Vector out = new Vector(10);
      double snapX = 0.0, snapY = 0.0;
      final float minLat = (float) (latitude - latRange);
      final float maxLat = (float) (latitude + latRange);
      final float minLon = (float) (longitude - lonRange);
      final float maxLon = (float) (longitude + lonRange);
      float length = 0.0f;
      // The radius is the mean of both ranges; for 0.002 and 0.004 it is 0.003, so minDistSq is
      // 0.000009.
      float searchRadius = (float) (latRange + lonRange) / 2;
      float minDistSq = searchRadius * searchRadius;
      if (scanTiles) {
        int interest = 0;
        // The step jumps from layer 0 to 3 and then to 4, skipping layers 1 and 2.
        for (int layer = 0; layer < 5; layer += (layer == 0 ? 3 : 1)) {
          for (int tIndx = 0; tIndx < TMJ.tiles.length; tIndx++) {
            final VectorTile vt;
            if ((vt = TMJ.tiles[tIndx]) != null && vt.loaded && vt.maxLat > minLat && vt.minLat < maxLat && vt.maxLon > minLon && vt.minLon < maxLon) {
              final MapFeature[] items = vt.itemsByType[layer];
              for (int index = 0; index < items.length; index++) {
                final MapFeature item;
                if ((item = items[index]) != null) {
                  if ((item.nameHash != 0 || item.type == 9) && item.maxX > minLat && item.minX < maxLat && item.maxY > minLon && item.minY < maxLon) {
                    // The start value of 10000 means an item is kept only if one of the tests
                    // below brings distSq under the radius.
                    float distSq = 10000;
                    boolean usedNormal = false;
                    // check feature type
                    switch (item.type) {
                      case 0:
                      case 9: {
                        float pointDistSq = (float) (((item.centerX - latitude) * (item.centerX - latitude)) + ((item.centerY - longitude) * (item.centerY - longitude)));
                        if (pointDistSq < minDistSq) {
                          distSq = pointDistSq;
                        }
                        break;
                      }
                      case 1:
                      case 2: {
                        float ax, ay, nx, ny;
                        float[] coords = item.coords();
                        ax = coords[0];
                        ay = coords[1];
                        for (int i = 2; i < coords.length; i += 2) {
                          nx = coords[i];
                          ny = coords[i + 1];
                          // check it's inside box
                          if (maxLat >= Math.min(ax, nx) && minLat <= Math.max(ax, nx) && maxLon >= Math.min(ay, ny) && minLon <= Math.max(ay, ny)) {
                            // The squared cross product over the squared segment length gives the
                            // squared distance to the line through the segment; a zero-length
                            // segment yields NaN, which fails every comparison.
                            float segDistSq = (float) Math.abs(((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax)) * ((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax))) / ((ny - ay) * (ny - ay) + (nx - ax) * (nx - ax));
                            if (segDistSq < distSq && segDistSq < minDistSq) {
                              distSq = segDistSq;
                              // The snap point is the midpoint of the best segment, not the foot
                              // of the perpendicular.
                              snapX = (ax + nx) / 2.0f;
                              snapY = (ay + ny) / 2.0f;
                              usedNormal = true;
                            }
                          }
                          ax = nx;
                          ay = ny;
                        }
                        break;
                      }
                      case 3:
                      case 5: {
                        float ax, ay, nx, ny;
                        float[] coords = item.coords();
                        // Eight floats give two midpoints, the fewest that let the loop below run
                        // once.
                        if (coords.length < 8) {
                          // there must be at least 2 line segments
                          break;
                        }
                        ax = (coords[0] + coords[2]) / 2.0f;
                        ay = (coords[1] + coords[3]) / 2.0f;
                        // The box test is widened by half the item width plus a quarter of both
                        // ranges added together.
                        float reach = item.getWidth() * 0.5f + (float) (latRange + lonRange) / 4;
                        for (int i = 4; i < coords.length; i += 4) {
                          nx = (coords[i] + coords[i + 2]) / 2.0f;
                          ny = (coords[i + 1] + coords[i + 3]) / 2.0f;
                          // check it's inside box
                          if (latitude + reach >= Math.min(ax, nx) && latitude - reach <= Math.max(ax, nx) && longitude + reach >= Math.min(ay, ny) && longitude - reach <= Math.max(ay, ny)) {
                            float segDistSq = (float) Math.abs(((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax)) * ((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax))) / ((ny - ay) * (ny - ay) + (nx - ax) * (nx - ax));
                            if (segDistSq < distSq && segDistSq < minDistSq) {
                              distSq = segDistSq;
                              snapX = (ax + nx) / 2.0f;
                              snapY = (ay + ny) / 2.0f;
                              usedNormal = true;
                            }
                          }
                          ax = nx;
                          ay = ny;
                        }
                        break;
                      }
                      case 4:
                      case 6:
                      case 8: {
                        float pointDistSq = (float) (((item.centerX - latitude) * (item.centerX - latitude)) + ((item.centerY - longitude) * (item.centerY - longitude)));
                        if (pointDistSq < minDistSq) {
                          distSq = pointDistSq;
                        }
                        break;
                      }
                      default:
                        break;
                    }
                    // The limit here stays fixed, so every qualifying item is kept, unlike
                    // findNearestItem, which narrows as it goes.
                    if (distSq < minDistSq) {
                      PointSelection psel = new PointSelection();
                      psel.setSegment(item);
                      psel.setValue((float) Math.sqrt(distSq));
                      if (usedNormal) {
                        psel.point = new GeoLocation(snapX, snapY, 0);
                      }
                      out.addElement(psel);
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Waypoints pass a box test first and then the same radius test, whatever scanTiles is set
      // to.
      for (int i = 0; i < TrackData.shownWaypoints.size(); i++) {
        final Waypoint wp = (Waypoint) TrackData.shownWaypoints.elementAt(i);
        if (wp.position.latitude > latitude - latRange && wp.position.latitude < latitude + latRange && wp.position.longitude > longitude - lonRange && wp.position.longitude < longitude + lonRange) {
          PointSelection psel = new PointSelection();
          psel.setWaypoint(wp);
          double dist = (wp.position.latitude - latitude) * (wp.position.latitude - latitude) + (wp.position.longitude - longitude) * (wp.position.longitude - longitude);
          if (dist < minDistSq) {
            psel.setValue((float) Math.sqrt(dist));
            out.addElement(psel);
          }
        }
      }
      boolean finished = false;
      // sort out found features into order
      for (int i = 0; i < out.size() && !finished; i++) {
        finished = true;
        for (int j = out.size() - 1; j > i; j--) {
          PointSelection last = (PointSelection) out.elementAt(j);
          PointSelection prev = (PointSelection) out.elementAt(j - 1);
          if (last.value < prev.value) {
            out.setElementAt(prev, j);
            out.setElementAt(last, j - 1);
            finished = false;
          }
          if (!last.isWaypoint() && !prev.isWaypoint()) {
            if (last.segment.nameHash == prev.segment.nameHash && last.segment.nameHash != 0 && last.segment.type != 9 && last.segment.type == prev.segment.type) {
              out.removeElementAt(j - 1);
              finished = false;
            }
          }

        }
      }
      PointSelection[] matchesA = new PointSelection[out.size()];
      out.copyInto(matchesA);
      return matchesA;
    } catch (Exception e) {
      AppState.logError(e.toString(), "FCIS");
    }
    return null;
  }

  /**
   * Returns the map feature nearest to the given position.
   *
   * @param latRange vertical (latitude) search range in geo degrees
   * @param lonRange horizontal (longitude) search range in geo degrees
   * @param areasOnly whether to search layer 3 only
   * @param visibleTilesOnly whether to search the first tile only
   * @return encapsulation of the nearest feature, or null
   */
  protected static PointSelection findNearestItem(double latitude, double longitude, double latRange, double lonRange, boolean areasOnly, boolean visibleTilesOnly, boolean includeWaypoints) {
    // Keeps only the single best item, starting from a limit of 1000 that every match lowers.
    // areasOnly searches layer 3 alone and visibleTilesOnly searches slot 0 alone. Returns null
    // after logging on an exception, or when no item ends within range.
    try {
      final float minLat = (float) (latitude - latRange);
      final float maxLat = (float) (latitude + latRange);
      final float minLon = (float) (longitude - lonRange);
      final float maxLon = (float) (longitude + lonRange);
      float minDistSq = 1000;
      int foundLayer = 0;
      MapFeature nearestItem = null;
      int startLayer = areasOnly ? 3 : 0;
      int upto = areasOnly ? 4 : 5;
      for (int layer = startLayer; layer < upto; layer += (layer == 0 ? 3 : 1)) {
        for (int tIndx = 0; tIndx < (visibleTilesOnly ? 1 : TMJ.tiles.length); tIndx++) {
          final VectorTile vt;
          if ((vt = TMJ.tiles[tIndx]) != null && vt.loaded && vt.maxLat > minLat && vt.minLat < maxLat && vt.maxLon > minLon && vt.minLon < maxLon) {
            final MapFeature[] items = vt.itemsByType[layer];
            for (int index = 0; index < items.length; index++) {
              final MapFeature item;
              if ((item = items[index]) != null) {
                if ((item.nameHash != 0 || item.type == 9) && item.maxX > minLat && item.minX < maxLat && item.maxY > minLon && item.minY < maxLon) {
                  // check feature type
                  switch (item.type) {
                    case 0:
                    case 9: {
                      float distSq = (float) (((item.centerX - latitude) * (item.centerX - latitude)) + ((item.centerY - longitude) * (item.centerY - longitude)));
                      // Since && binds tighter than ||, a point also wins when the current best is
                      // not an area and it is within three times the limit; after a win the limit
                      // is halved, so the returned value is the distance divided by √2.
                      if (distSq < minDistSq || nearestItem != null && !nearestItem.isArea() && distSq < minDistSq * 3) {
                        minDistSq = distSq / 2; // favour points a bit
                        nearestItem = item;
                        foundLayer = layer;
                      }
                      break;
                    }
                    case 1:
                    case 2: {
                      float ax, ay, nx, ny;
                      float distSq;
                      float[] coords = item.coords();
                      ax = coords[0];
                      ay = coords[1];
                      float reach = (float) latRange;
                      for (int i = 2; i < coords.length; i += 2) {
                        nx = coords[i];
                        ny = coords[i + 1];
                        // check it's inside box
                        if (maxLat >= Math.min(ax, nx) && minLat <= Math.max(ax, nx) && maxLon >= Math.min(ay, ny) && minLon <= Math.max(ay, ny)) {
                          distSq = (float) Math.abs(((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax)) * ((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax))) / ((ny - ay) * (ny - ay) + (nx - ax) * (nx - ax));
                          // Types 1 and 2 must also come under latRange itself, compared against
                          // the squared distance.
                          if (distSq < minDistSq && distSq < reach) {
                            nearestItem = item;
                            minDistSq = distSq;
                            foundLayer = layer;
                          }
                        }
                        ax = nx;
                        ay = ny;
                      }
                      break;
                    }
                    case 3:
                    case 5: {
                      float ax, ay, nx, ny;
                      float distSq;
                      float[] coords = item.coords();
                      if (coords.length < 8) {
                        // there must be at least 2 line segments
                        break;
                      }
                      ax = (coords[0] + coords[2]) / 2.0f;
                      ay = (coords[1] + coords[3]) / 2.0f;
                      // Types 3 and 5 are accepted only within 0.75 of the item width, squared.
                      float reach = item.getWidth() * 0.75f;
                      for (int i = 4; i < coords.length; i += 4) {
                        nx = (coords[i] + coords[i + 2]) / 2.0f;
                        ny = (coords[i + 1] + coords[i + 3]) / 2.0f;
                        // check it's inside box
                        if (latitude + reach >= Math.min(ax, nx) && latitude - reach <= Math.max(ax, nx) && longitude + reach >= Math.min(ay, ny) && longitude - reach <= Math.max(ay, ny)) {
                          distSq = (float) Math.abs(((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax)) * ((longitude - ay) * (nx - ax) - (ny - ay) * (latitude - ax))) / ((ny - ay) * (ny - ay) + (nx - ax) * (nx - ax));
                          if (distSq < minDistSq && distSq < reach * reach) {
                            nearestItem = item;
                            minDistSq = distSq;
                            foundLayer = layer;
                          }
                        }
                        ax = nx;
                        ay = ny;
                      }
                      break;
                    }
                    case 4:
                    case 6:
                    case 8: {
                      float distSq = (float) (((item.centerX - latitude) * (item.centerX - latitude)) + ((item.centerY - longitude) * (item.centerY - longitude)));
                      // Types 4, 6 and 8 must beat half of the current limit.
                      if (distSq < minDistSq / 2) {
                        nearestItem = item;
                        minDistSq = distSq;
                        foundLayer = layer;
                      }
                      break;
                    }
                    default:
                      break;
                  }
                }
              }
            }
          }
        }
        // widen the limit after layer 3
        if (layer == 3) {
          // Raising the limit by 15% after layer 3 gives layer 4 items a slightly looser test.
          minDistSq = (float) (minDistSq * 1.15);
        }
      }
      float res = (float) Math.sqrt(minDistSq);
      // If both ranges fail, for example with no match so the limit stays 1000 and res is about
      // 31.6, the result is null.
      if (!(res < latRange) && !(res < lonRange)) {
        return null;
      }
      PointSelection psel = new PointSelection();
      psel.setSegment(nearestItem);
      psel.setValue(res);
      // attach the other parts of a layer 3 feature
      if (foundLayer == 3 && includeWaypoints) {
        attachNeighbours(psel);
      }
      return psel;
    } catch (Exception e) {
      AppState.logError(e.toString(), "FCI");
    }
    return null;
  }

  /**
   * Collects the other layer 3 features of the loaded tiles that share the
   * selected feature's group id.
   */
  protected static void attachNeighbours(PointSelection sel) {
    // Clears segments first, so a waypoint, area or line selection, or one with no matches, always
    // ends with segments null.
    if (sel == null) {
      return;
    }
    try {
      sel.segments = null;
      if (sel.isWaypoint() || sel.segment.isArea() || sel.segment.isLine()) {
        return;
      }
      int count = 0;
      // The capacity is 6 plus two per slot, so 14 for four tiles; entries past count stay null.
      MapFeature[] matches = new MapFeature[6 + (2 * AppState.tilesToLoad)];
      for (int t = 0; t < TMJ.tiles.length && count < matches.length; t++) {
        if (TMJ.tiles[t] != null && TMJ.tiles[t].loaded) {
          final MapFeature[] fx = TMJ.tiles[t].itemsByType[3];
          for (int i = 0; i < fx.length; i++) {
            final MapFeature f;
            // Matches share the selected feature's name hash and exclude the feature itself.
            if ((f = fx[i]) != null && f.nameHash == sel.segment.nameHash && f != sel.segment) {
              matches[count++] = f;
              if (count >= matches.length) {
                t = 5;
                break;
              }
            }
          }
        }
      }
      if (count > 0) {
        sel.segments = matches;
      }
    } catch (Exception e) {
      AppState.logError(e.toString(), "FDP");
    }
  }

  /**
   * Returns true if this tile is loaded or its downloader is in state 7, 4
   * or 9.
   */
  protected final boolean isReady() {
    // Ready means loaded, or waiting in downloader state 7, 4 or 9; an unloaded tile whose
    // downloader was cleared reports 7 from getState but is not ready here.
    if (loaded || (downloader != null && (downloader.state == 7 || downloader.state == 4 || downloader.state == 9))) {
      return true;
    }
    return false;
  }
}
