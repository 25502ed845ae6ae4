/*
 * Reads a map file whose first line, ended by a carriage-return byte, is a text index, and serves
 * tile images from the bytes after it. loadMap gets the index text from a record-store cache or
 * from the file. parseIndex turns that text into per-tile offsets and lengths and registers each
 * TILES section with VectorMap. loadTileImage then moves one shared forward-only stream to a
 * tile's offset and reads it, unless MapCache already holds it. fileError is set by closeStreams
 * and cleared only when loadMap completes, and while it is set the tile methods return empty
 * results. The tile methods need loadMap to have run first, because parseIndex creates the tile
 * arrays.
 */
package ralvaria;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// 亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘
// RALVARIA Map File Reader
// 亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘亘

public final class MapFileReader {
  /**
   * Shared by the index read in loadMap and by tile reads. closeStreams nulls it, and
   * loadTileImage reopens it lazily.
   */
  private FileConnection    connection = null;
  /**
   * Forward-only stream over the file. Seeking backwards means reopening it.
   */
  private InputStream       stream;



  /**
   * Bytes consumed past the end of the index, in the same frame as mapTileOffsets. loadTileImage
   * compares a tile's offset with this value to decide whether to skip forward or reopen.
   */
  private int streamPosition = 0;
  /**
   * Byte length of the index line including its carriage return. Every tile offset is relative to
   * this point in the file.
   */
  private int indexLength = 0;
  /**
   * Tile count from the index. parseIndex resets it to 0 when it is negative or larger than
   * indexLength.
   */
  private int mapTileCount = 0;


  /**
   * Number of sections to parse, taken from the first index token.
   */
  private int indexCount = 0;
  /**
   * Start of each tile relative to the end of the index, built by adding up the positive lengths
   * before it.
   */
  private int[] mapTileOffsets;
  /**
   * A positive value is stored bytes, a negative value is read by getTileState as state 2, and
   * zero means empty.
   */
  private int[] mapTileLengths;


  /**
   * Normalised path of the current map. Comparing against it lets loadMap skip work, and it is the
   * key MapCache uses.
   */
  private String lastFilePath = "";


  /**
   * Starts false. It is set by closeStreams and cleared only at the end of a completed loadMap.
   */
  private boolean fileError = false;
  
  
  
  //------------------------------------------------
  // Load Map Header and Index
  //------------------------------------------------
  protected final boolean loadMap(String filePath, Callback progress, boolean reloadMap) {
    // After an earlier failed or closed load, with VectorMap enabled, this refuses at once without
    // touching the file.
    if (fileError && VectorMap.isEnabled()) {
      return false;
    } else if (!filePath.toLowerCase().startsWith("file:///")) {
      filePath = "file:///" + filePath;
    }
    
    // The same path without reloadMap falls through to the plain true at the end, and nothing is
    // reopened.
    if (!lastFilePath.equals(filePath) || reloadMap) {
      lastFilePath = filePath;
      // This leaves fileError true, so every return false below keeps tile access blocked.
      closeStreams();
      
      String mapHeader = null;
      boolean cachedHeader = false;
      int bytesRead;


      // Load cached map index
      if (AppState.headerCacheEnabled && AppState.headerCachePath.equals(filePath)) {
        // The cache is used only for the path it was saved for, and only the first record is read.
        // On any failure mapHeader stays null and the file is read instead.
        try {
          RecordStore cacheStore = RecordStore.openRecordStore("TMJMapCacheHeader", false);
          
          RecordEnumeration cacheRecords = cacheStore.enumerateRecords(null, null, false);
          
          if (cacheRecords.hasNextElement()) {
            byte[] mapHeaderBytes = cacheRecords.nextRecord();
            
            mapHeader = new String(mapHeaderBytes);
            cachedHeader = true;
            // The cached text holds no carriage return, so one is added back so that indexLength
            // matches the layout in the file.
            indexLength = mapHeaderBytes.length + 1;
          }
          cacheStore.closeRecordStore();
        } catch (RecordStoreNotFoundException rsnfe) {
          
        } catch (Exception e) {
          
        }
      }


      // Load map index from file
      if (mapHeader == null) {
        try {
          if (stream != null) {
            stream.close();
          }
          
          if (connection != null) {
            connection.close();
          }
          
          // When the header came from the cache this block is skipped, so loadTileImage opens the
          // connection itself later.
          connection = (FileConnection) Connector.open(lastFilePath, Connector.READ);
          
          // A missing file shows an error and returns false with fileError still set.
          if (connection.exists()) {
            stream = connection.openInputStream();
            int chunkLoadCount = 0;
            StringBuffer headerBuffer = new StringBuffer(2000);
            byte[] buffer = new byte[512];
            streamPosition = 0;
            indexLength = 0;
            
            if (progress != null) {
              progress.setMessage("Loading Map Index");
            }
            
            
            // Read header up to the first carriage return
            do {
              // Reads 512-byte chunks until the carriage return or the end of the stream. Without
              // a carriage return the whole file becomes the header.
              bytesRead = stream.read(buffer);
              
              if (bytesRead > 0) {
                streamPosition += bytesRead;
              
                for (int i = 0; i < bytesRead; i++) {
                  // Setting bytesRead to -1 ends both the for loop and the do-while, after the
                  // carriage return has been counted in indexLength. The rest of the chunk is not
                  // appended, but it was already added to streamPosition.
                  if (buffer[i] == 13) {
                    bytesRead = -1;
                  } else {
                    // Each byte becomes one char, so the header text has one char per byte.
                    headerBuffer.append((char) buffer[i]);
                  }
                  indexLength++;
                }
              }
              
              chunkLoadCount++;
              
              if (progress != null && chunkLoadCount % 10 == 0) {
                // Sends -1 once every 10 chunks, which is every 5120 bytes.
                progress.setProgress(-1);
              }
            } while (bytesRead > 0);
            
            
            mapHeader = headerBuffer.toString();
            // For example, the first 512-byte read finds the carriage return at byte 99, so
            // indexLength is 100 and streamPosition goes from 512 to 412, meaning the stream sits
            // 412 bytes into the tile data.
            streamPosition -= indexLength;
          } else {
            AppState.showError("Map file not found!");
            return false;
          }
        } catch (Exception e) {
          // Any read error is logged and returns false with fileError left set.
          AppState.logError(e.toString(), "MMOF");
          return false;
        }
      }


      // Process map index
      if (mapHeader != null) {
        parseIndex(progress, new Tokenizer(mapHeader));
      }


      // Save the map header to cache
      if (AppState.headerCacheEnabled && !cachedHeader) {
        // The old store is deleted first, so it holds just the one record that the read path takes
        // as its first element.
        try {
          RecordStore.deleteRecordStore("TMJMapCacheHeader");
        } catch (RecordStoreNotFoundException rsnfe) {
          
        } catch (Exception e) {
          
        }
        
        try {
          if (mapHeader != null) {
            RecordStore cacheStore = RecordStore.openRecordStore("TMJMapCacheHeader", true);
            byte[] headerBytes = mapHeader.getBytes();
            
            cacheStore.addRecord(headerBytes, 0, headerBytes.length);
            cacheStore.closeRecordStore();
            // Set only after the record is written, so a failed write leaves the earlier path and
            // the cache is not trusted for this file.
            AppState.headerCachePath = lastFilePath;
          }
        } catch (RecordStoreNotFoundException rsnfe) {
          
        } catch (Exception e) {
          
        }
      }


      // Reached on success, with or without tiles parsed, whether the header came from the cache
      // or the file.
      fileError = false;
      return true;
    } else {
      return true;
    }
  }
  
  

  //------------------------------------------------
  // Close Streams and Connection
  //------------------------------------------------
  protected final void closeStreams() {
    // Set before closing so that tile methods refuse until loadMap completes again. Each close has
    // its own try, so a failing stream close still lets the connection close.
    fileError = true;


    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception e) {
      AppState.logError(e.toString(), "MMFCS");
    }


    try {
      if (connection != null) {
        connection.close();
      }
    } catch (Exception e) {
      AppState.logError(e.toString(), "MMCC");
    }


    // Nulling both fields makes loadTileImage open a fresh connection and stream when it next
    // needs them.
    stream = null;
    connection = null;
  }
  
  

  //------------------------------------------------
  // Tile State: (0 = Stored, 1 = Empty or Closed,
  //              2 = Negative Length)
  //------------------------------------------------
  protected final byte getTileState(int tileIndex) {
    // fileError is checked before the array is touched and reports the tile as empty.
    if (fileError) {
      return 1;
    } else if (mapTileLengths[tileIndex] > 0) {
      return 0;
    } else if (mapTileLengths[tileIndex] < 0) {
      return 2;
    } else {
      return 1;
    }
  }
  
  

  //------------------------------------------------
  // Get Map Tile Length (0 If Stored)
  //------------------------------------------------
  protected final int getTileLength(int tileIndex) {
    // Stored tiles give 0, and other tiles give the size of their length. For example, 512 gives
    // 0, -37 gives 37 and 0 gives 0.
    return mapTileLengths[tileIndex] > 0 ? 0 : Math.abs(mapTileLengths[tileIndex]);
  }
  
  

  //------------------------------------------------
  // Load Map Tile Image
  //------------------------------------------------
  protected final Image loadTileImage(int tileIndex) {
    if (fileError) {
      return null;
    } else if (mapTileLengths.length <= tileIndex || mapTileLengths[tileIndex] <= 0) {
      return null;
    }
    
    Image tileImage = null;
    // A MapCache hit for this path and index skips file access entirely.
    CacheEntry cacheEntry = MapCache.findEntryByName(lastFilePath, tileIndex);
    
    if (cacheEntry == null) {
      try {
        if (connection == null) {
          // Needed when the header came from the cache, because closeStreams left the connection
          // null and nothing reopened it.
          connection = (FileConnection) Connector.open(lastFilePath, Connector.READ);
          
          if (!connection.exists()) {
            connection = null;
            return null;
          }
        }
        
        // The long cast keeps the sum from overflowing int. For example, offset 1000, indexLength
        // 100 and length 500 need a file of at least 1600 bytes.
        if (mapTileOffsets[tileIndex] < 0 || (long) mapTileOffsets[tileIndex] + indexLength + mapTileLengths[tileIndex] > connection.fileSize()) {
          return null;
        }
        
        if (stream == null) {
          stream = connection.openInputStream();
          // A new stream starts at the beginning of the file, so the index is skipped and position
          // 0 then means the start of the tile data.
          stream.skip(indexLength);
          streamPosition = 0;
        }
        
        // A target behind the current position needs a reopened stream and a skip from the start
        // of the file, index included. A target ahead needs only the gap to be skipped.
        if (mapTileOffsets[tileIndex] < streamPosition) {
          stream.close();
          stream = connection.openInputStream();
          streamPosition = 0;
          skipBytes(mapTileOffsets[tileIndex] + indexLength);
        } else if (mapTileOffsets[tileIndex] > streamPosition) {
          skipBytes(mapTileOffsets[tileIndex] - streamPosition);
        }
        
        byte[] tileBuffer = new byte[mapTileLengths[tileIndex]];
        // A short file makes readFully throw. The catch logs it and the method returns null.
        new DataInputStream(stream).readFully(tileBuffer);
        // Records where the stream now sits, so the next tile read can skip forward from here.
        streamPosition = mapTileOffsets[tileIndex] + mapTileLengths[tileIndex];
        
        tileImage = MapCache.cacheAndCreateImage(lastFilePath, tileIndex, tileBuffer);
      } catch (Exception e) {
        AppState.logError(e.toString(), "MMMGI");
      }
    } else {
      tileImage = MapCache.loadImage(cacheEntry);
    }
    
    return tileImage;
  }
  
  
  
  //------------------------------------------------
  // Skip Bytes (Reads Instead of Skipping When
  //             Buffered Skip Is Enabled)
  //------------------------------------------------
  private long skipBytes(long numBytes) throws IOException {
    // Buffered mode reads and throws away bytes instead of calling skip. The chunk is sized from
    // available(): values above 10240 or below 50 become 10240, and then the chunk is capped at
    // the skip length. For example, available 30 and a skip of 25000 reads 10240, 10240 and then
    // 4520 bytes.
    if (AppState.bufferedSkip) {
      int bytesToSkip = (int) numBytes;
      byte[] suckBuffer;
      int suckSize = stream.available();
      
      if (suckSize > 10240 || suckSize < 50) {
        suckSize = 10240;
      }
      
      if (suckSize > numBytes) {
        suckSize = bytesToSkip;
      }
      
      suckBuffer = new byte[suckSize];
      
      while (bytesToSkip > 0) {
        if (bytesToSkip > suckSize) {
          new DataInputStream(stream).readFully(suckBuffer);
          bytesToSkip -= suckSize;
        } else {
          new DataInputStream(stream).readFully(suckBuffer, 0, bytesToSkip);
          bytesToSkip = 0;
        }
      }
      
      // Both branches return 0, and callers ignore the result.
      return 0;
    } else {
      stream.skip(numBytes);
      return 0;
    }
  }
  
  

  //------------------------------------------------
  // Parse Map Index
  //------------------------------------------------
  private void parseIndex(Callback load, Tokenizer indexParser) {
    String sectionType;
    int sectionCount, tilesParsed = 0;
    int totalOffset = 0;
    int baseIndex = 0;


    // Token layout: section count, tile count, then the sections. A FILES section has a count
    // followed by that many lengths. A TILES section has an id, four grid counts, four bounds,
    // then tx*ty lengths. Any other section reads no lengths.
    indexCount = Integer.parseInt(indexParser.nextToken()); // Section Count
    mapTileCount = Integer.parseInt(indexParser.nextToken()); // Tile Count
    
    // A count that is negative or larger than indexLength becomes 0, so the arrays are empty and
    // no section can claim tiles.
    if (mapTileCount < 0 || mapTileCount > indexLength) {
      mapTileCount = 0;
    }
    
    mapTileOffsets = new int[mapTileCount];
    mapTileLengths = new int[mapTileCount];


    if (load != null) {
      load.setMessage("Processing Indexes");
    }


    for (int section = 0; section < indexCount; section++) {
      sectionType = indexParser.nextToken();


      // File header section
      if (sectionType.equals("FILES")) {
        sectionCount = Integer.parseInt(indexParser.nextToken());
      } else if (sectionType.equals("TILES")) {
        String id = indexParser.nextToken(); // File ID
        int tx = Integer.parseInt(indexParser.nextToken()); // Tile X-Count
        int ty = Integer.parseInt(indexParser.nextToken()); // Tile Y-Count
        int cx = Integer.parseInt(indexParser.nextToken()); // Chunk X-Count
        int cy = Integer.parseInt(indexParser.nextToken()); // Chunk Y-Count
        double minLat = Double.parseDouble(indexParser.nextToken()); // Min Latitude
        double maxLat = Double.parseDouble(indexParser.nextToken()); // Max Latitude
        double minLon = Double.parseDouble(indexParser.nextToken()); // Min Longitude
        double maxLon = Double.parseDouble(indexParser.nextToken()); // Max Longitude
        
        
        // Stops all parsing when this grid does not fit in the remaining tile slots. The long
        // product avoids overflow. Tiles not reached keep length 0, which is state 1.
        if (tx < 0 || ty < 0 || (long) tx * ty > mapTileCount - baseIndex) {
          break;
        }
        
        sectionCount = tx * ty;
        // The map's tiles occupy baseIndex up to baseIndex+tx*ty-1 in the shared arrays.
        VectorMap.addMap(new MapItem(minLat, maxLat, minLon, maxLon, tx, ty, cx, cy, baseIndex, lastFilePath, id));
      } else {
        sectionCount = 0;
      }
      
      // The same fit check, here catching a FILES count that is negative or too large.
      if (sectionCount < 0 || sectionCount > mapTileCount - baseIndex) {
        break;
      }


      for (int sc = 0; sc < sectionCount; sc++) {
        mapTileLengths[sc + baseIndex] = Integer.parseInt(indexParser.nextToken());
        // The offset is the running sum of earlier positive lengths. For example, lengths 300, -5
        // and 200 give offsets 0, 300 and 300.
        mapTileOffsets[sc + baseIndex] = totalOffset;
        
        if (mapTileLengths[sc + baseIndex] > 0) {
          totalOffset += mapTileLengths[sc + baseIndex];
        }
        
        tilesParsed++;
        
        if (tilesParsed % 100 == 0) {
          if (load != null) {
            // Reports progress every 100 tiles as a fraction of mapTileCount.
            load.setProgress((double) tilesParsed / mapTileCount);
          }
        }
      }


      // The next section's tiles follow straight after this one's in the arrays.
      baseIndex += sectionCount;
    }
  }
}
