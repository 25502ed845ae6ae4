/*
 * Parses NMEA text sentences on a worker thread and writes the results into static fields of
 * GpsBluetoothReader. enqueue puts a sentence into a 20-slot ring buffer and starts the thread if
 * none is running. run drains the buffer: it strips the checksum, tokenizes, and hands GGA, RMC,
 * GSV and GSA sentences to their parsers. It also plays a sound when the connection state changes.
 * GSA and RMC only store text such as the DOP values and the date, and parseFix converts them on
 * the next GGA, so each fix mixes the latest sentence of each type.
 */
package ralvaria;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Handles parsing and processing of supported NMEA sentences.
 */
public final class NmeaParser
implements Runnable
{
  /**
   * queueHead is the next slot to read and queueTail the next slot to write; the queue is empty
   * when they are equal.
   */
  private int queueHead;
  private int queueTail;
  private String[] queue;
  private Thread thread;

  /**
   * Connection state seen at the last sound check; a sound plays only when
   * GpsBluetoothReader.connected differs from it.
   */
  private boolean lastSignal;
  private boolean running;
  private long nextSoundTime;

  private Tokenizer sentence;
  /**
   * GMT calendar, so the fix date built from the GGA time and RMC date is taken as UTC.
   */
  private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
  private static int satelliteId;

  /**
   * Whole degrees and minutes split out of the latitude and longitude text by parseFix before they
   * are combined.
   */
  private double latDegrees;
  private double latMinutes;
  private double lonDegrees;
  private double lonMinutes;

  public NmeaParser()
  {
    this.thread = null;
    this.queue = new String[20];
    this.queueHead = 0;
    this.queueTail = 0;
    this.running = true;
    this.lastSignal = false;
    this.nextSoundTime = 0L;
  }

  public final void run()
  {
    while (this.running)
    {
      while (this.queueHead != this.queueTail) 
      {
        String token = this.queue[this.queueHead];
  
        if (token != null)
        {
          // Cuts from '*' onward, so "...,M,,*47" loses "*47".
          if (token.indexOf('*') > 0)
          {
            token = token.substring(0, token.indexOf('*'));
          }
  
          this.sentence = new Tokenizer(token);
  
          if (this.sentence.getFieldCount() >= 6) {
            // Talker IDs are accepted with or without the leading '$'.
            if ((this.sentence.getField(0).equals("$GPGGA")) || (this.sentence.getField(0).equals("GPGGA")))
            {
              AppState.markFixReceived();
  
              GpsBluetoothReader.lastGga = token;
              GpsBluetoothReader.ggaTimeText = this.sentence.getField(1);
              GpsBluetoothReader.latitudeText = this.sentence.getField(2);
              GpsBluetoothReader.latHemisphere = this.sentence.getField(3);
              GpsBluetoothReader.longitudeText = this.sentence.getField(4);
              GpsBluetoothReader.lonHemisphere = this.sentence.getField(5);
              GpsBluetoothReader.fixQualityText = this.sentence.getField(6);
              GpsBluetoothReader.satellitesUsedText = this.sentence.getField(7);
              GpsBluetoothReader.hdopText = this.sentence.getField(8);
              GpsBluetoothReader.altitudeText = this.sentence.getField(9);
  
              parseFix();
              JourneyTracker.update();
            } else if ((this.sentence.getField(0).equals("$GPRMC")) || (this.sentence.getField(0).equals("GPRMC")))
            {
              GpsBluetoothReader.lastRmc = token;
              GpsBluetoothReader.speedKnotsText = this.sentence.getField(7);
              GpsBluetoothReader.courseText = this.sentence.getField(8);
              GpsBluetoothReader.rmcDateText = this.sentence.getField(9);
  
              parseSpeed();
            } else if ((this.sentence.getField(0).equals("$GPGSV")) || (this.sentence.getField(0).equals("GPGSV")))
            {
              GpsBluetoothReader.lastGsv = token;
              parseSatellites(this.sentence);
            } else if ((this.sentence.getField(0).equals("$GPGSA")) || (this.sentence.getField(0).equals("GPGSA")))
            {
              GpsBluetoothReader.lastGsa = token;
              parseSatelliteUse(this.sentence);
            }
          }
          
          // Checked after every sentence, whether or not it was recognised. While the state is
          // unchanged it waits 3000 ms before checking again; after a change it plays the matching
          // clip and waits 6000 ms.
          if ((AppState.soundEnabled) && (this.nextSoundTime <= Alerts.currentTime))
          {
            if (this.lastSignal == GpsBluetoothReader.connected) {
                          	
              this.nextSoundTime = (Alerts.currentTime + 3000L);
            } else {
              if (GpsBluetoothReader.connected) {
                new MidiPlayer("/res/gpssig.mid");
            	this.nextSoundTime = (Alerts.currentTime + 6000L);
              } else {
                new MidiPlayer("/res/gpsnosig.mid");
                this.nextSoundTime = (Alerts.currentTime + 6000L);
              }
            }
            this.lastSignal = GpsBluetoothReader.connected;
          }
        }
        // The head moves only after the sentence has been processed, so isIdle reports busy until
        // the work is done; yield lets the producer run.
        this.queueHead = ((this.queueHead + 1) % this.queue.length);
        Thread.yield();
      }
      try
      {
        // Polls every 250 ms when the queue is empty.
        Thread.sleep(250L);
      }
      catch (InterruptedException ex)
      {
      }
    }
    // Clears the reference so isIdle reports idle and enqueue will create a new thread.
    this.thread = null;
  }
  
  /**
   * Idle when there is no thread, the parser is stopped, or the queue is empty.
   */
  protected final boolean isIdle()
  {
    if ((this.thread != null) && (this.running) && (this.queueHead != this.queueTail))
    {
      return false;
    }
    return true;
  }
  
  /**
   * Discards pending entries by moving the read index to the write index; the slots themselves are
   * not cleared.
   */
  protected final void clearQueue()
  {
    this.queueHead = this.queueTail;
  }

  protected final void stop()
  {
    // Pending sentences are dropped and the thread ends after its current one.
    clearQueue();
    this.running = false;
  }
  
  /**
   * Stores the sentence first and only then moves the tail, so the worker never sees an index
   * pointing at an unwritten slot.
   */
  protected final void enqueue(String nmeaData)
  {
    this.queue[this.queueTail] = nmeaData;
    this.queueTail = ((this.queueTail + 1) % this.queue.length);
    
    if (this.thread == null) 
    {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }
  
  /**
   * Converts knots to m/s with the factor 0.5144445, so 10 knots becomes about 5.144 m/s. An empty
   * or bad field clears speedCourseValid instead of keeping old values.
   */
  private static void parseSpeed()
  {
    try
    {
      GpsBluetoothReader.gpsSpeed = (Float.parseFloat(GpsBluetoothReader.speedKnotsText) * 0.5144445F);
      GpsBluetoothReader.gpsCourse = Float.parseFloat(GpsBluetoothReader.courseText);
      GpsBluetoothReader.speedCourseValid = true;
    }
    catch (Exception e)
    {
      GpsBluetoothReader.speedCourseValid = false;
    }
  }
  
  private void parseFix()
  {
    // step records how far parsing got and is logged as "GDS" + step if anything throws.
    int step = 0;
    try
    {	
      // Only the quality texts "V", "1" and "2" are treated as a fix. Anything else, or
      // coordinates that are too short, marks the receiver disconnected and sets
      // JourneyTracker.glitchUntil five ticks ahead.
      if ((GpsBluetoothReader.fixQualityText.equals("V")) || 
    	  (GpsBluetoothReader.fixQualityText.equals("1")) || 
    	  (GpsBluetoothReader.fixQualityText.equals("2")))
      {		
        if ((GpsBluetoothReader.latitudeText.length() > 4) && (GpsBluetoothReader.longitudeText.length() > 5))
        {
          step = 1;
          GpsBluetoothReader.connected = true;
          

          // A leading minus is dropped, because the sign comes only from the hemisphere letter.
          if (GpsBluetoothReader.latitudeText.charAt(0) == '-')
          {
            GpsBluetoothReader.latitudeText = GpsBluetoothReader.latitudeText.substring(1);
          }
          
          int index;
          

          // Accepts "deg:min" text, or otherwise the fixed ddmm.mmm layout. For example,
          // "4807.038" gives 48 degrees and 7.038 minutes, which is 48 + 7.038/60, or about
          // 48.1173.
          if ((index = GpsBluetoothReader.latitudeText.indexOf(":")) >= 0)
          {
            this.latMinutes = Double.parseDouble(GpsBluetoothReader.latitudeText.substring(index + 1));
            this.latDegrees = Double.parseDouble(GpsBluetoothReader.latitudeText.substring(0, index));
          }
          else
          {
            this.latMinutes = Double.parseDouble(GpsBluetoothReader.latitudeText.substring(2));
            this.latDegrees = Double.parseDouble(GpsBluetoothReader.latitudeText.substring(0, 2));
          }
          
          if (GpsBluetoothReader.longitudeText.charAt(0) == '-')
          {
            GpsBluetoothReader.longitudeText = GpsBluetoothReader.longitudeText.substring(1);
          }
          
          int index2;
          

          if ((index2 = GpsBluetoothReader.longitudeText.indexOf(":")) >= 0)
          {
            this.lonMinutes = Double.parseDouble(GpsBluetoothReader.longitudeText.substring(index2 + 1));
            this.lonDegrees = Double.parseDouble(GpsBluetoothReader.longitudeText.substring(0, index2));
          }
          else
          {
            // Longitude uses three degree digits: "01131.000" gives 11 + 31/60, about 11.5167.
            this.lonMinutes = Double.parseDouble(GpsBluetoothReader.longitudeText.substring(3));
            this.lonDegrees = Double.parseDouble(GpsBluetoothReader.longitudeText.substring(0, 3));
          }
          
          step = 2;
          // Any letter other than "N" is treated as south, and below any letter other than "E" as
          // west.
          if (GpsBluetoothReader.latHemisphere.equals("N")) {
            GpsBluetoothReader.latitude = (this.latDegrees + this.latMinutes / 60.0D);
          } else {
            GpsBluetoothReader.latitude = -(this.latDegrees + this.latMinutes / 60.0D);
          }
          
          step = 3;
          if (GpsBluetoothReader.lonHemisphere.equals("E")) {
            GpsBluetoothReader.longitude = (this.lonDegrees + this.lonMinutes / 60.0D);
          } else {
            GpsBluetoothReader.longitude = -(this.lonDegrees + this.lonMinutes / 60.0D);
          }
          step = 4;
        }
        else
        {
          GpsBluetoothReader.connected = false;
          
          JourneyTracker.glitchUntil = (Alerts.tickCount + 5);
        }
      }
      else
      {
        GpsBluetoothReader.connected = false;
        JourneyTracker.glitchUntil = (Alerts.tickCount + 5);
      }
      step = 5;
      // An empty altitude field clears altitudeValid instead of failing the parse.
      if ((GpsBluetoothReader.altitudeText != null) && (!GpsBluetoothReader.altitudeText.equals("")))
      {
        GpsBluetoothReader.altitudeValid = true;
        GpsBluetoothReader.altitude = Double.parseDouble(GpsBluetoothReader.altitudeText);
      }
      else
      {
        GpsBluetoothReader.altitudeValid = false;
      }
      
      step = 6;
      // Each DOP value is 1.0 when its text is null, 50.0 when it is empty, and the parsed number
      // otherwise.
      if (GpsBluetoothReader.hdopText == null) {
        GpsBluetoothReader.accuracy = 1.0F;
      } else if (GpsBluetoothReader.hdopText.equals("")) {
        GpsBluetoothReader.accuracy = 50.0F;
      } else {
        GpsBluetoothReader.accuracy = Float.parseFloat(GpsBluetoothReader.hdopText);
      }
      
      if (GpsBluetoothReader.vdopText == null) {
        GpsBluetoothReader.vdop = 1.0F;
      } else if (GpsBluetoothReader.vdopText.equals("")) {
        GpsBluetoothReader.vdop = 50.0F;
      } else {
        GpsBluetoothReader.vdop = Float.parseFloat(GpsBluetoothReader.vdopText);
      }
      
      if (GpsBluetoothReader.lastPdop == null) {
        GpsBluetoothReader.pdop = 1.0F;
      } else if (GpsBluetoothReader.lastPdop.equals("")) {
        GpsBluetoothReader.pdop = 50.0F;
      } else {
        GpsBluetoothReader.pdop = Float.parseFloat(GpsBluetoothReader.lastPdop);
      }
      
      step = 7;
      if ((GpsBluetoothReader.rmcDateText.length() > 4) && (GpsBluetoothReader.ggaTimeText.length() > 4))
      {
        step = 8;
        int year;
        // The RMC date is ddmmyy; a yy above 50 becomes 19yy and any other becomes 20yy.
        if ((year = Integer.parseInt(GpsBluetoothReader.rmcDateText.substring(4, 6))) > 50) {
          year += 1900;
        } else {
          year += 2000;
        }
        this.calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so the month text minus one.
        this.calendar.set(Calendar.MONTH, Integer.parseInt(GpsBluetoothReader.rmcDateText.substring(2, 4)) - 1);
        this.calendar.set(Calendar.DATE, Integer.parseInt(GpsBluetoothReader.rmcDateText.substring(0, 2)));
                
        step = 9;
        this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(GpsBluetoothReader.ggaTimeText.substring(0, 2)));
        this.calendar.set(Calendar.MINUTE, Integer.parseInt(GpsBluetoothReader.ggaTimeText.substring(2, 4)));
        this.calendar.set(Calendar.SECOND, Integer.parseInt(GpsBluetoothReader.ggaTimeText.substring(4, 6)));
        if (GpsBluetoothReader.ggaTimeText.length() > 7) {
          // Fractional seconds: "123519.25" gives "0.25", so 0.25 * 1000 + 0.5 rounds to 250 ms.
          this.calendar.set(Calendar.MILLISECOND, (int) (Double.parseDouble("0" + GpsBluetoothReader.ggaTimeText.substring(6)) * 1000 + 0.5));
        }
        
        step = 10;
        GpsBluetoothReader.fixValid = true;
        GpsBluetoothReader.lastFixDate = this.calendar.getTime();
        if (GpsBluetoothReader.ggaTimeText.length() > 7) {
          // Drops the '.' at index 6, so "123519.25" becomes the integer 12351925, while "123519"
          // stays 123519.
          GpsBluetoothReader.fixTime = Integer.parseInt(GpsBluetoothReader.ggaTimeText.substring(0, 6) + GpsBluetoothReader.ggaTimeText.substring(7));
        } else {
          GpsBluetoothReader.fixTime = Integer.parseInt(GpsBluetoothReader.ggaTimeText.substring(0, 6));
        }
        step = 11;
      }
      else
      {
        GpsBluetoothReader.fixValid = false;
      }
      step = 12;
      // An empty satellite count means 0 rather than a parse error.
      if (GpsBluetoothReader.satellitesUsedText.equals("")) {
        GpsBluetoothReader.satellitesUsed = 0;
      } else {
        GpsBluetoothReader.satellitesUsed = Integer.parseInt(GpsBluetoothReader.satellitesUsedText);
      }
    }
    catch( Exception e)
    {
      // Logs the exception with the step reached, then the raw GGA sentence for context.
      AppState.logEvent(e.toString(), "GDS" + step);
      AppState.logEvent(GpsBluetoothReader.lastGga, "GPGGA");
    }
  }
  
  /**
   * Counts GSV sentences; wrapping to 0 on every 50th one triggers the stale-satellite sweep.
   */
  private static int pollIdx = 0;
  private void parseSatellites(Tokenizer sentence)
  {
    // Satellites not updated for 60 s are dropped on every 50th GSV sentence.
    pollIdx = (pollIdx + 1) % 50;
    if (pollIdx <= 0) {
      for (int i = 0; i < GpsBluetoothReader.satellites.length; i++) {
        if ((GpsBluetoothReader.satellites[i] != null) && 
            (GpsBluetoothReader.satellites[i].lastTime < Alerts.currentTime - 60000L)) {
          GpsBluetoothReader.satellites[i] = null;
        }
      }
    }
    try
    {
      // Field 3 is the number of satellites in view and field 2 this sentence's number. Each GSV
      // carries up to four satellites in groups of four fields starting at field 4.
      GpsBluetoothReader.satelliteCount = Integer.parseInt(sentence.getField(3));
      int localIndex;
      int i;
      int sentenceNumber;
      if ((sentenceNumber = Integer.parseInt(sentence.getField(2))) > 0)
      {
        // (n - 1) * 4 is the first slot for this sentence. For example, sentence 3 with 10 in view
        // gives slot 8, so only i = 0 and 1 pass the check below.
        localIndex = (sentenceNumber - 1 << 2);
        for (i = 0; i < 4; i++) {
          if (i + localIndex < GpsBluetoothReader.satelliteCount)
          {
        	  
            // The satellite ID is used directly as the index into GpsBluetoothReader.satellites.
            satelliteId = parseShort(sentence.getField(4 + (i << 2)));
            if (GpsBluetoothReader.satellites[satelliteId] == null) {
            	GpsBluetoothReader.satellites[satelliteId] = new PositionHistory();
            }
            // Passes the other three fields of the group, which in GSV are elevation, azimuth and
            // SNR.
            GpsBluetoothReader.satellites[satelliteId].addSample(parseShort(sentence.getField(5 + (i << 2))), parseShort(sentence.getField(6 + (i << 2))), parseShort(sentence.getField(7 + (i << 2))));
            // maxSignal keeps the largest lastSnr seen across satellites.
            if (GpsBluetoothReader.maxSignal < GpsBluetoothReader.satellites[satelliteId].lastSnr) {
              GpsBluetoothReader.maxSignal = GpsBluetoothReader.satellites[satelliteId].lastSnr;
            }
            // Maps the slot to a satellite ID so parseSatelliteUse can find which slots are used.
            GpsBluetoothReader.satelliteIds[(i + localIndex)] = ((short)satelliteId);
          }
        }
      }
    }
    catch (Exception e)
    {
      AppState.logEvent(e.toString() + " " + sentence.toString(), "GGSV");
    }
  }

  private void parseSatelliteUse(Tokenizer sentence) {
    try {
      int i;
      // Clears the used flags for all current slots, so satellites left out of this GSA stop being
      // marked.
      for (i = 0; i < GpsBluetoothReader.satelliteCount; i++) {
    	  GpsBluetoothReader.satelliteUsed[i] = false;
      }
      // GSA fields 3 to 14 hold up to twelve satellite IDs; empty fields parse as 0 and are
      // skipped.
      for (i = 3; i < 15; i++) {
        short usedId;
        if ((usedId = parseShort(sentence.getField(i))) > 0)
        {
          for (int j = 0; j < GpsBluetoothReader.satelliteCount; j++) {
            if (GpsBluetoothReader.satelliteIds[j] == usedId) {
            	GpsBluetoothReader.satelliteUsed[j] = true;
            }
          }
        }
      }
      // PDOP, HDOP and VDOP are stored as text only; parseFix turns them into numbers on the next
      // GGA.
      GpsBluetoothReader.lastPdop = sentence.getField(15);
      GpsBluetoothReader.hdopText = sentence.getField(16);
      GpsBluetoothReader.vdopText = sentence.getField(17);
    }
    catch (Exception e) {
      AppState.logEvent(e.toString() + " " + sentence.toString(), "GGSA");
    }
  }

  /**
   * Returns 0 for null or empty text; anything else that is not a number throws, and the callers'
   * catch blocks log it.
   */
  private static short parseShort(String s) {
    if ((s == null) || (s.length() == 0)) {
      return 0;
    }
    return Short.parseShort(s);
  }

  /**
   * XORs the bytes of the whole string, the NMEA checksum rule. The result is shown as uppercase
   * hex and passed to TrackFormat.padLeft with "0" and width 2, so a value of 7 gives "07".
   */
  protected static String checksum(String nmeaSentence) {
    int checksum = 0;
    byte[] characters = nmeaSentence.getBytes();
    for (int i = 0; i < nmeaSentence.length(); i++) {
      checksum ^= characters[i];
    }
    return TrackFormat.padLeft(Integer.toString(checksum, 16).toUpperCase(), "0", 2);
  }
}
