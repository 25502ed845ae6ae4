package ralvaria;

/**
 * Data storage for a cached image.
 * 
 * @see {@link MapCache}
 *
 */
public final class CacheEntry {
  protected String key = "";
  protected int    storeId = -1;
  protected int    size = 0;
  protected int    lastUsed = 0;
  private static int sequence = 0;

  /**
   * Constructor.
   * 
   * @param key     the key used to match the entry
   * @param storeId the integer generated for internal storage identification
   */
  public CacheEntry(String key, int storeId) {
    this.key = key;
    this.storeId = storeId;
  }
  
  /**
   * Pre-increment makes the first id 1, never 0.
   */
  protected static int nextSequence() {
    return ++sequence;
  }

  /**
   * The sequence is always set back to 0, whatever value is passed.
   */
  protected static void resetSequence(int value) {
    sequence = 0;
  }

  protected static void syncSequence(int value) {
    // With sequence 3 and a loaded id of 7, the sequence becomes 8. A smaller id leaves it
    // unchanged.
    sequence = Math.max(sequence, value + 1);
  }

}
