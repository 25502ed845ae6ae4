package ralvaria;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Provides management of the map cache, including storage and retrieval of images in a RecordStore 
 * or the file system.
 *
 */
public final class MapCache {
  private static Vector        entries    = new Vector();
  protected static int         totalSize  = 0;
  protected static int         entryCount = 0;
  protected static int         freeSpace  = 0;
  private static int           useCounter = 0;
  private static boolean       indexDirty = false;
  private static boolean       busy       = false;

  /**
   * Returns a {@link CacheEntry} for the specified key.
   * 
   * @param key       the key to search for
   * @param suffix    a suffix to append to the key when searching
   * @return          the {@link CacheEntry} (as a <code>CacheEntry</code>), 
   *                  or <code>null</code> if not found
   */
  protected static CacheEntry findEntryByName(String key, int suffix) {
    if ((!AppState.cacheEnabled) && (!key.startsWith("tmjv")))
      return null;

    // The slash itself is kept, so "a/b/c.png" with suffix 2 becomes the key "/c.png2".
    // cacheAndCreateImage builds its keys the same way, so lookups and stores stay in step.
    key = key.substring(key.lastIndexOf('/'), key.length()) + suffix;
    return findEntry(key);
  }

  /**
   * Returns a {@link CacheEntry} for the specified key.
   * 
   * @param key     the key to search for
   * @return        the {@link CacheEntry} (as a <code>CacheEntry</code>), 
   *                or <code>null</code> if not found
   */
  protected static CacheEntry findEntry(String key) {
    if (key == null)
      return null;
    // Keys starting with "tmjv" or "tmjo" are still looked up when the cache is disabled.
    if ((!AppState.cacheEnabled) && (!key.startsWith("tmjv")) && (!key.startsWith("tmjo")))
      return null;

    // In file mode the lookup does not use the in-memory index. A fresh entry with storeId 0 is
    // built from the file, and its size is taken from the file length.
    if (AppState.fileCacheRoot != null) {
      // No need for a key/storeId search in the case of the file cache
      try {
        FileConnection fc;
        // ..construct the path to be used for any required cache entry
        fc = (FileConnection) Connector.open(AppState.fileCacheRoot + buildPath(key), Connector.READ);
        // ..check the entry exists in the cache, and if not, return null
        if (!fc.exists()) {
          fc.close();
          return null;
        }
        // ..otherwise, create a cache entry for it...
        CacheEntry entry = new CacheEntry(key, 0);
        entry.size = (int) fc.fileSize();
        // ..and return it
        fc.close();
        return entry;
      } catch (Exception e) {
        return null;
      }

    } else {
      // Perform a search for a cache entry which has a key which matches the passed key value
      for (int i = 0; i < entries.size(); i++) {
        CacheEntry entry = (CacheEntry) entries.elementAt(i);
        if (entry.key.equals(key))
          return entry;
      }
    }

    // If no entry found, return null
    return null;
  }

  /**
   * Returns a path in the file system which corresponds to the passed key
   * <p/>
   * The method creates an alphanumeric string to replace the key name, then uses the first two
   * characters of this string as a sub-directory to create an overall file name. This prevents
   * growth of files in a single directory.
   * 
   * @param key     the key to be encoded
   * @return        the encoded key, representing the path to be used to restore the specified key
   *                from the file system
   */
  private static String buildPath(String key) {
    StringBuffer sb = new StringBuffer(30);
    // The salt is part of the hash, so changing AppState.cacheSalt maps every key to a different
    // path. Files written under another salt are then never found.
    int dirHash = Math.abs((key + "TMJ" + (AppState.cacheSalt == null ? "" : AppState.cacheSalt)).hashCode());
    for (int n = 0; n < key.length(); n++) {
      int c = (int) key.charAt(n);
      // Each output character depends on its position, the hash and the input character. The same
      // key and salt therefore always give the same path. The modulo keeps the index inside the
      // 50-character alphabet, and the output is exactly as long as the key.
      sb.append("QW8RTYPL7KJHG6FDSZXCV5BNMp9ytrwq4sdfghjk3lmnbvcxz2".charAt((n + dirHash + c) % 50));
    }

    String path = sb.toString();
    // An encoded string "ABCD" gives "TMJ-AB/TMJ-ABCD". The key must be at least two characters
    // long for the directory part. storeData relies on the first six characters being the
    // directory name.
    path = "TMJ-" + path.substring(0, 2) + "/TMJ-" + path;

    return path;
  }

  /**
   * Returns an Image which corresponds to a {@link CacheEntry}.
   * 
   * @param entry     the {@link CacheEntry} for which the image should be returned
   * @return          the created Image (as an <code>Image</code>) 
   *                  or <code>null</code> if the data could not be read from cache
   */
  protected static Image loadImage(CacheEntry entry) {
    byte[] data = readData(entry);
    if (data == null)
      return null;
    else
      return Image.createImage(data, 0, data.length);
  }

  /**
   * Gets the last modified timestamp for a {@link CacheEntry}.
   * 
   * @param entry     the {@link CacheEntry} (as a <code>CacheEntry</code>) to check
   * @return          the last modified timestamp (as a <code>long</code>)
   */
  protected static long getLastModified(CacheEntry entry) {
    long lastModified = 0;
    // In RecordStore mode there is no per-entry time, so a single shared timestamp is returned. In
    // file mode a failed open leaves the result at 0.
    if (AppState.fileCacheRoot == null)
      lastModified = Alerts.currentTime;
    else
      try {
        FileConnection fc = (FileConnection) Connector.open(AppState.fileCacheRoot
            + buildPath(entry.key), Connector.READ);
        lastModified = fc.lastModified();
        fc.close();
      } catch (Exception e) {
      }

    return lastModified;
  }

  /**
   * Returns the data corresponding to a {@link CacheEntry}.
   * 
   * @param entry     the {@link CacheEntry} for which the data should be returned
   * @return          the data (as a <code>byte</code> array), or <code>null</code> if the data
   *                  could not be returned from cache
   */
  protected static byte[] readData(CacheEntry entry) {
    byte[] data = null;
    if (AppState.fileCacheRoot == null) {
      RecordStore rsCache = null;
      try {
        // Open the RecordStore
        rsCache = RecordStore.openRecordStore("TMJMapCache" + entry.storeId, false);
        RecordEnumeration re = rsCache.enumerateRecords(null, null, false);
        // The image is stored within a single record
        if (re.hasNextElement()) {
          // useCounter only increases between resets, so a larger lastUsed means more recent use.
          // oldestEntry evicts the smallest value.
          entry.lastUsed = useCounter++;
          data = re.nextRecord();
        }
        entryCount = entries.size();
        freeSpace = rsCache.getSizeAvailable();
      } catch (RecordStoreNotFoundException e) {
        // If the store wasn't found, the entry is invalid - so locate its position in the entries
        // vector and remove it
        int pos = entries.indexOf(entry);
        if (pos >= 0) {
          entries.removeElement(entry);
          updateTotals();
        }
      } catch (Exception e) {
        // An error occurred
        AppState.logError(e.toString(), "GCI1");
      } finally {
        // Close the RecordStore
        try {
          if (rsCache != null)
            rsCache.closeRecordStore();
        } catch (Exception e) {
          AppState.logError(e.toString(), "GCI2");
        }
      }
      // lastUsed may have changed, so the index must be rewritten on the next save even if the
      // read failed.
      indexDirty = true;

    } else {
      FileConnection fc = null;
      InputStream is = null;
      try {
        fc = (FileConnection) Connector.open(AppState.fileCacheRoot + buildPath(entry.key),
            Connector.READ);
        if (!fc.exists()) {
          fc.close();
          return null;
        }
        entry.lastUsed = useCounter++;
        is = fc.openInputStream();
        // The file size is cast to int, and the whole file is read into one buffer.
        data = new byte[(int) fc.fileSize()];
        new DataInputStream(is).readFully(data);
        entryCount = entries.size();
        freeSpace = 0;
      } catch (Exception e) {
        AppState.logError(e.toString(), "GCD1");
      } finally {
        try {
          if (is != null)
            is.close();
          if (fc != null)
            fc.close();
        } catch (Exception e) {
          AppState.logError(e.toString(), "GCD2");
        }
      }
      indexDirty = true;
    }

    return data;
  }

  /**
   * Caches the received data and returns an Image corresponding to this data.
   * 
   * @param key     the key to associate with the data
   * @param suffix  an integer to append to the key
   * @param data    the data to store and create the image from
   * @return        the image created from the data (as an <code>Image</code>)
   */
  protected static Image cacheAndCreateImage(String key, int suffix, byte[] data) {
    Image im = Image.createImage(data, 0, data.length);

    if (AppState.cacheEnabled) {
      storeData(key.substring(key.lastIndexOf('/'), key.length())
          + suffix, data, data.length);
    }
    return im;
  }

  /**
   * Adds an entry (or overwrites an existing entry) into the cache.
   * 
   * @param key       a key for the data to be stored
   * @param data      the data to be stored
   * @param len       the length of the data
   */
  protected static void storeData(String key, byte[] data, int len) {
    // Wait while the cache is busy, and then set the cache to busy
    try {
      // Concurrent storeData callers take turns by yielding until the flag clears. The flag is
      // cleared only at the end of this method.
      while (busy)
        Thread.currentThread().yield();
    } catch (Exception e) {
    }
    busy = true;

    if (AppState.fileCacheRoot == null) {
      // Every store call takes a new id, so each image goes into a store name that has not been
      // used before. An overwritten key gets a new store rather than reusing the old one.
      int storeId = CacheEntry.nextSequence();
      RecordStore rsCache = null;
      long timestamp = System.currentTimeMillis();
      try {
        // Open the RecordStore
        rsCache = RecordStore.openRecordStore("TMJMapCache" + storeId, true);
        // Ensure the RecordStore has no existing records using the same new store id
        // (there should be none, but it's a good safety check)
        if (rsCache.getNumRecords() > 0) {
          // As we need to ensure this store only has one record, remove the existing one
          RecordEnumeration rec = rsCache.enumerateRecords(null, null, false);
          // The store must end up with a single record, because readData returns only the first
          // record it finds.
          while (rec.hasNextElement()) {
            rsCache.deleteRecord(rec.nextRecordId());
            // Give other threads a chance to write...
            Thread.currentThread().yield();
          }
          rec.destroy();
        }
        // If the cache is too big, delete some entries. Conditions for this are:
        // ..number of cache entries is > 0 AND
        // ..(total cache size is > cache limit OR
        // .. available space is less than twice current image size)
        if ((entryCount > 0)
            && (totalSize > AppState.cacheLimitKb << 10 || rsCache.getSizeAvailable() < 2 * len)) {
          // ..calculate how many entries to remove (1/4 of existing)
          int count = entryCount / 4;
          // ..remove the required number of oldest entries
          for (int n = count; n > 0; n--) {
            if (entries.size() == 0)
              break;

            CacheEntry entry = oldestEntry();
            if (AppState.fileCacheRoot == null)
              try {
                RecordStore.deleteRecordStore("TMJMapCache" + entry.storeId);
                totalSize -= entry.size;
              } catch (Exception e) {
                AppState.logError(e.toString(), "MRC");
              }
            else {
              FileConnection fc = null;
              try {
                fc = (FileConnection) Connector.open(AppState.fileCacheRoot + buildPath(entry.key),
                    Connector.READ_WRITE);
                if (fc.exists()) {
                  fc.delete();
                  fc.close();
                }
              } catch (Exception e) {
                AppState.logError(e.toString(), "MRCF");
              }
            }
            // The index entry is removed even if deleting the stored data failed. Otherwise the
            // same oldest entry would be picked again on the next loop.
            entries.removeElement(entry);
            entryCount = entries.size();
          }
          Thread.currentThread().yield();
        }

        // Store the image
        freeSpace = rsCache.getSizeAvailable();
        rsCache.addRecord(data, 0, len);
        // Close the RecordStore
        rsCache.closeRecordStore();
        removeEntry(key, 0);

        // and record in the cache list
        CacheEntry entry = new CacheEntry(key, storeId);
        entry.size = len;
        entries.addElement(entry);
        entryCount = entries.size();
        totalSize += entry.size;

      } catch (Exception e) {
        AppState.logError(e.toString(), "SCI");
      }
    } else {
      long timestamp = System.currentTimeMillis();
      try {
        String path = buildPath(key);

        FileConnection fc;
        // The six characters are "TMJ-" plus two encoded characters, which matches the directory
        // prefix that buildPath produces.
        String dir = path.substring(0, 6) + "/";
        fc = (FileConnection) Connector.open(AppState.fileCacheRoot + dir, Connector.READ_WRITE);
        if (!fc.exists())
          fc.mkdir();
        fc.close();
        
        fc = (FileConnection) Connector.open(AppState.fileCacheRoot + path, Connector.READ_WRITE);
        // An existing file is deleted and the connection reopened, so that create() is called on a
        // path that does not exist.
        if (fc.exists()) {
          // Clear the existing file if it exists
          fc.delete();
          fc.close();
          fc = (FileConnection) Connector.open(AppState.fileCacheRoot + path, Connector.READ_WRITE);
        }
        freeSpace = 0;
        fc.create();
        OutputStream os = fc.openOutputStream();
        os.write(data, 0, len);
        os.close();
        fc.close();

      } catch (Exception e) {
        AppState.logError(e.toString(), "SCI");
      }
    }

    // The flag is reset even after a logged failure, so later callers are not blocked.
    indexDirty = true;
    // Set the cache as not busy
    busy = false;
  }

  /**
   * Clears the entire cache.
   * 
   * @param callback  the {@link Callback} to use to report progress (as a <code>Callback</code>),
   *                  or <code>null</code> for no progress callbacks 
   */
  protected static void clearCache(Callback callback) {
    // Get a list of RecordStore names
    String[] recordStoreNames = RecordStore.listRecordStores();
    if (recordStoreNames == null)
      return;
    // Enumerate through the list and delete stores we want to remove
    for (int n = 0; n < recordStoreNames.length; n++) {
      if (callback != null)
        callback.setProgress(-1D);
      try {
        // This prefix also matches the index store "TMJMapCacheIndexes", so the saved index is
        // deleted along with the images.
        if (recordStoreNames[n].startsWith("TMJMapCache"))
          RecordStore.deleteRecordStore(recordStoreNames[n]);
      } catch (Exception e) {
        AppState.logError(e.toString(), "CC-" + recordStoreNames[n]);
      }
    }
    AppState.removeStore("TMJMapCache");
    AppState.statusText = "";
    // Also clear the cache index
    entries.removeAllElements();
    entries.trimToSize();
    // The sequence is reset so that new store ids start again at 1 once all stores are gone.
    CacheEntry.resetSequence(0);
    indexDirty = true;

    useCounter = 0;
    updateTotals();
  }

  /**
   * Removes a {@link CacheEntry} from the cache.
   * 
   * @param key       the key to search for
   * @param suffix    unused
   */
  protected static void removeEntry(String key, int suffix) {
    int entryPos = -1;
    // Only RecordStore mode keeps the in-memory index and totals up to date. File mode deletes the
    // file only. The key is compared exactly as given, without a suffix.
    if (AppState.fileCacheRoot == null) {
      // Find the cache entry corresponding to the key value
      for (int i = 0; i < entries.size(); i++) {
        CacheEntry entry = (CacheEntry) entries.elementAt(i);
        if (entry.key.equals(key)) {
          entryPos = i;
          break;
        }
      }

      if (entryPos >= 0) {
        // Remove the item from RecordStore
        if (AppState.fileCacheRoot == null)
          try {
            RecordStore.deleteRecordStore("TMJMapCache"
                + ((CacheEntry) entries.elementAt(entryPos)).storeId);
          } catch (Exception e) {
            AppState.logError(e.toString(), "MRFC");
          }
        else {
          FileConnection fc = null;
          try {
            fc = (FileConnection) Connector.open(AppState.fileCacheRoot
                + ((CacheEntry) entries.elementAt(entryPos)).storeId, Connector.READ_WRITE);
            if (fc.exists()) {
              fc.delete();
              fc.close();
            }
          } catch (Exception e) {
            AppState.logError(e.toString(), "MRFF");
          }
        }
        // Remove the index entry
        totalSize -= ((CacheEntry) entries.elementAt(entryPos)).size;
        entries.removeElementAt(entryPos);
        entryCount = entries.size();
      }
    } else {
      FileConnection fc = null;
      try {
        fc = (FileConnection) Connector.open(AppState.fileCacheRoot + buildPath(key),
            Connector.READ_WRITE);
        if (fc.exists()) {
          fc.delete();
          fc.close();
        }
      } catch (Exception e) {
        AppState.logError(e.toString(), "RFC");
      }
    }
  }

  /**
   * Recalculates the number of cache entries and total size of all cache entries.
   * 
   * The method should be called whenever items are manually removed from the cache.
   */
  private static void updateTotals() {
    entryCount = entries.size();
    totalSize = 0;
    for (int i = 0; i < entries.size(); i++)
      totalSize += ((CacheEntry) entries.elementAt(i)).size;
  }

  /**
   * Identifies and returns the least recently used {@link CacheEntry}.
   * 
   * @return    the least recently used {@link CacheEntry} (as a <code>CacheEntry</code>)
   */
  private static CacheEntry oldestEntry() {
    if (entries.size() <= 0)
      return null;

    CacheEntry oldestEntry = (CacheEntry) entries.firstElement();
    for (int i = 1; i < entries.size(); i++) {
      if (((CacheEntry) entries.elementAt(i)).lastUsed < oldestEntry.lastUsed)
        oldestEntry = (CacheEntry) entries.elementAt(i);
    }
    return oldestEntry;
  }

  /**
   * Saves the cache index to RMS storage.
   */
  protected static void saveIndex() {

    // The index is rewritten only after something has changed since the last successful save.
    if (!indexDirty)
      return;

    // Sort the entries in order of last used
    for (int n = 0; n < entries.size(); n++) {
      boolean sorted = true;
      for (int m = entries.size() - 2; m > n; m--)
        if (((CacheEntry) entries.elementAt(m)).lastUsed > ((CacheEntry) entries.elementAt(m + 1)).lastUsed) {
          // Swap over
          Object obj = entries.elementAt(m);
          entries.setElementAt(entries.elementAt(m + 1), m);
          entries.setElementAt(obj, m + 1);
          sorted = false;
        }
      if (sorted)
        break;
    }

    // Delete the existing cache index
    RecordStore rsIndex = null;
    try {
      // Deleting the whole store removes any old records. A missing store throws an exception,
      // which is ignored here.
      RecordStore.deleteRecordStore("TMJMapCacheIndexes");
    } catch (Exception e) {
    }

    // Save the cache index
    try {
      // Open the RecordStore
      rsIndex = RecordStore.openRecordStore("TMJMapCacheIndexes", true);
      // Delete the existing record(s) and recreate them with the current cache index
      // ..delete records
      RecordEnumeration re = rsIndex.enumerateRecords(null, null, false);
      // ..remove all of them to prevent residual old records causing trouble
      while (re.hasNextElement()) {
        rsIndex.deleteRecord(re.nextRecordId());
      }
      re.destroy();

      // ..recreate records
      if (entries.size() > 0) {
        // ..create a record array for the cache index
        RecordBuffer buffer = new RecordBuffer(entries.size() * 30);
        // ..add the number of entries
        buffer.writeInt(entries.size());
        // ..iterate through them, saving them into the byte buffer
        for (int n = 0; n < entries.size(); n++) {
          CacheEntry entry = (CacheEntry) entries.elementAt(n);
          // ..store details
          buffer.writeInt(entry.storeId);
          buffer.writeString(entry.key);
          buffer.writeInt(entry.size);
        }

        // ..save the index
        rsIndex.addRecord(buffer.getData(), 0, buffer.getSize());
      }
      // The dirty flag is cleared only after a successful write, so a failed save is retried next
      // time.
      indexDirty = false;

    } catch (Exception e) {
      // An error occurred
      AppState.logError(e.toString(), "SCI");
    } finally {
      // Close the RecordStore
      try {
        if (rsIndex != null)
          rsIndex.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Loads cache index from RMS to memory.
   * 
   * If the stored version is older than 0.6.5, the cache is cleared instead.
   * 
   * @param callback  the {@link Callback} used to report progress (as a <code>Callback</code>), or
   *                  <code>null</code> for no progress callbacks
   */
  protected static void loadIndex(Callback callback) {
    // If an earlier version has been used, clear the cache
    if ((AppState.storedVersion.compareTo("0.6.5") < 0) && (!AppState.storedVersion.equals("0.0.0"))) {
      AppState.logInfo("Version upgrade - clearing Map Cache");
      if (callback != null)
        callback.setMessage("Clearing Map Cache");
      clearCache(callback);
      return;
    }

    RecordStore rsCache = null;

    try {
      if (callback != null)
        callback.setMessage("Loading Map Cache");

      // Open the cache index
      rsCache = RecordStore.openRecordStore("TMJMapCacheIndexes", false);

      // Load the cache index
      RecordEnumeration re = rsCache.enumerateRecords(null, null, false);
      byte[] data = null;
      while (re.hasNextElement()) {
        data = re.nextRecord();
        RecordBuffer buffer = new RecordBuffer(data);
        int recordCount = buffer.readInt();
        // Every record carries its own count, so more than one record would be read in sequence.
        for (int n = 0; n < recordCount; n++) {
          // Update progress
          if (callback != null && n % 30 == 0)
            callback.setProgress(n * 1D / recordCount);
          // Store details
          int storeId = buffer.readInt();
          // This keeps the next id above every loaded storeId, so new stores cannot reuse the name
          // of an existing one.
          CacheEntry.syncSequence(storeId);
          String key = buffer.readString();
          int size = buffer.readInt();
          // Record entry in the cache
          CacheEntry entry = new CacheEntry(key, storeId);
          entry.size = size;
          // The position in the saved order becomes the recency rank, from 0 for the oldest.
          entry.lastUsed = entries.size();
          entries.addElement(entry);
        }
      }

      // The counter resumes above every restored rank, so newly used entries count as more recent
      // than any loaded entry.
      useCounter = entries.size();
      updateTotals();

    } catch (RecordStoreNotFoundException e) {
      // If the store wasn't found, it hasn't been initialised in the first place We don't need to
      // do anything
    } catch (Exception e) {
      // Record an error
      AppState.logError(e.toString(), "LCI");
    } finally {
      // Close the RecordStore
      try {
        if (rsCache != null)
          rsCache.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }
}
