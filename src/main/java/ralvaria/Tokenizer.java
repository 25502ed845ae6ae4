/*
 * Splits a string on a delimiter string, a comma unless another is given, in two independent ways:
 * nextToken walks forward from a position, while getField indexes fields whose bounds are computed
 * once on first use. Empty fields are kept, so "a,,b" gives "a", "" and "b" either way. The
 * short-named methods forward to these, and replaceAll substitutes every occurrence of one string
 * with another.
 */
package ralvaria;

/**
 * Alternative to java.util.StringTokenizer.
 */
public final class Tokenizer {
    private String text;
    private String delim;
    private String token;
    
    /**
     * Start and end offsets of each field, filled by scanFields on the first indexed access.
     */
    private int[] fieldStarts = null;
    private int[] fieldEnds = null;
    
    /**
     * Index where the next token starts; -1 means no tokens remain.
     */
    private int position = 0;
    /**
     * 0 means not yet scanned; a scan finds at least one field, so it runs only once.
     */
    private int fieldCount = 0;
    private int foundIndex=0;
    
    
    public Tokenizer(String text) {
      
        this.text = text;
        this.delim = ",";
    }
    
    public Tokenizer(String text, String delimiter) {
        this.text = text;
        this.delim = delimiter;
        // A null text is treated as having no tokens.
        if (text == null) {position = -1;}
    }
    
    protected final String nextToken() {
        if (position < 0) {return null;}
        // The delimiter may be several characters long; the next search starts after all of it.
        foundIndex = text.indexOf(delim, position);
        // With no further delimiter the rest of the text is the last token and the tokenizer is
        // spent, so text ending in a delimiter yields a final empty token.
        if (foundIndex == -1) {
          token=text.substring(position);
          position = -1;
        } else {
          token= text.substring(position, foundIndex);
          position = foundIndex + delim.length();
        }
        return token;
    }
    
    /**
     * True until the last token has been returned, so an empty text still yields one empty token.
     */
    protected final boolean hasMoreTokens() {
        if (position >= 0) {return true;}
        else return false;
    }
    
    protected final int getFieldCount() {
        if (fieldCount==0) {
            scanFields();
        }
        return fieldCount;
    }

    private void scanFields() {
      int i;
        if (fieldCount > 0) {return;}
        int idx=0;
        fieldCount=1;
        // The field count is one more than the number of non-overlapping delimiter matches.
        while ((idx = text.indexOf(delim, idx)) >= 0) {
          fieldCount++;
          idx+=delim.length();
        }
        fieldStarts = new int[fieldCount];
        fieldEnds = new int[fieldCount];
        
        fieldStarts[0]=0;
        // Each field ends at the next delimiter after its start, and the following field starts
        // just past that delimiter.
        for (i=0;i<fieldCount-1;i++) {
          fieldEnds[i] = text.indexOf(delim, fieldStarts[i]);
          fieldStarts[i+1] = fieldEnds[i] + delim.length();
        }
        fieldEnds[fieldCount-1] = text.length();
    }
    
    protected final String getField(int idx) {
        String s;
        
        if (fieldCount==0) {
            scanFields();
        }
        // An index past the last field gives null rather than an exception.
        if (idx>=fieldCount) {return null;}

        if (fieldStarts[idx] == fieldEnds[idx]) {s="";} else {
          s=text.substring(fieldStarts[idx], fieldEnds[idx]);
        }
        
        return s;
    }
    
    // The names the callers use for the methods above
    protected final String token(int idx) {return getField(idx);}
    protected final String tokenAt(int idx) {return getField(idx);}
    protected final int count() {return getFieldCount();}
    protected final int countTokens() {return getFieldCount();}
    protected final String next() {return nextToken();}
    protected final boolean hasMore() {return hasMoreTokens();}
    /**
     * Argument order is search string, replacement, then the text.
     */
    protected static String replace(String search, String replace, String original) {return replaceAll(search, replace, original);}
    
    public final String toString() {
      return text;
    }
    
    /**
     * Returns the original object when nothing matches. Otherwise it copies the pieces between
     * matches with the replacement in between: (",", ";", "a,b,") gives "a;b;", since nothing
     * follows the last comma.
     */
    protected static String replaceAll(String search, String replace, String original) {
      StringBuffer sb;
      int i=0;
      int k=0;
      
      if ((i=original.indexOf(search)) < 0) {
        return original;
      }
      
      sb=new StringBuffer(original.length());
      
      do {
        sb.append(original.substring(k, i));
        sb.append(replace);
        k=i + search.length();
      }
      while ((i=original.indexOf(search, k)) > 0);
      
      if (k<original.length()) {
        sb.append(original.substring(k));
      }
      
      return sb.toString();
    }
    
    
}
