/*
 * Reads NMEA text from a serial port, a file or a stream connection on a background thread, cuts
 * the bytes into sentences and queues each one on an NmeaParser. The constructor starts the worker
 * thread, and run does the rest. It opens the connection chosen by the URL prefix and loops until
 * a stop is requested, no data arrives within the timeout, or the auto-stop time passes. It then
 * closes everything, waits for the parser to drain and resets the shared position fields. Status
 * and fix values are static, so they are shared by all instances.
 */
package ralvaria;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public final class GpsBluetoothReader implements Runnable
{
	private String connectionUrl = "";
	/**
	 * May hold a label and the URL joined by '#'. Only the text after the first '#' is opened.
	 */
	private String deviceAddress = null;
	
		
	// Shared state
	protected static String satellitesUsedText = "",
		hdopText = "",
		vdopText = "",
		lastCourse = "",
		fixQualityText = "",
		latitudeText = "",
		latHemisphere = "",
		lonHemisphere = "",
		longitudeText = "",
		altitudeText = "",
		ggaTimeText = "",
		rmcDateText = TrackFormat.formatDateTime(null, 5, false),
		speedKnotsText = "",
		courseText = "";
	protected static long startTimeMillis = System.currentTimeMillis();
	protected static double latitude = 0,
		longitude = 0,
		altitude = 0;
	protected static float pdop = 0,
		accuracy = 50,
		vdop = 50,
		courseDegrees = 0,
		heading = 0,
		gpsSpeed = 0,
		gpsCourse = 0;
	protected static int satelliteCount = 0,
		satellitesUsed = 0;
	protected static byte positionSource = 0;
	protected static String lastGga = "",
		lastRmc = "",
		lastGsv,
		lastGsa,
		lastPdop = "";
	protected static String gpsStatus = "GPS\u00a0Not\u00a0Connected";
	protected static Date lastFixDate = new Date();
	protected static boolean connected = false,
		fixValid = false,
		altitudeValid = false,
		speedCourseValid = false,
		sentenceParsed = false;
	private String[] recentSentences = new String[30];
	protected static short[] satelliteIds = new short[50];
	protected static short maxSignal = (short)10;
	protected static boolean[] satelliteUsed = new boolean[50];
	protected static int instanceCount = 0;
	protected static int fixTime = 0;
	protected static int parseErrors = 0,
		fixCount = 0,
		sentenceCount = 0,
		retryCount = 0;
	protected static String lastError = null;
	protected static PositionHistory[] satellites = new PositionHistory[50];
	
	// Object variables
	protected boolean running = false,
		btConnected = false;
	private boolean stopRequested = false;
	private NmeaParser parser = null;
	private Thread worker = null;

	
	// Constructor
	public GpsBluetoothReader(String s)
	{
		Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// set global values
		deviceAddress = s;
		running = true;
		for (int i=0;i<30;i++) {recentSentences[i] = "";}
		// The worker starts as soon as the object is built, so no separate start call exists.
		// requestStop is the only way to end it before the data or the timeout does.
		worker = new Thread(this, "GPSR");
		worker.start();
	}
	
	// "Run" method
	public final void run()
	{
		CommConnection btconn = null;
		FileConnection fconn = null;
		InputStream strm = null;
		Connection conn = null;
		int lastTime = Alerts.tickCount;
		byte buffer[] = new byte[AppState.bufferSize];
		boolean readFirst = false;
		boolean usebuffer = true;
		AppState.log("Starting BT");
		StringBuffer strbuf = new StringBuffer(AppState.bufferSize);
		// Records how far setup or the loop got. The catch blocks log it, so an error message
		// shows the failing stage.
		int connectID = 0;
		// 1 = stream, 3 = comm port, 5 = file
		int sourceType = 0;
		parser = new NmeaParser();
		try
		{
			btConnected = false;
			gpsStatus = "BT\u00a0GPS\u00a0Connecting...";
			// For example, "label#comm:COM5" gives "comm:COM5", and an address without '#' is used
			// whole. A null address throws here and is logged by the outer catch.
			if (deviceAddress.indexOf("#") < 0) {connectionUrl = deviceAddress;} else {connectionUrl = deviceAddress.substring(deviceAddress.indexOf("#")+1);}
			if (connectionUrl != null && connectionUrl.startsWith("comm:"))
			{
				// comm
				btconn = (CommConnection)Connector.open(connectionUrl);
			}
			else if (connectionUrl != null && connectionUrl.startsWith("file:"))
			{
				// file
				fconn = (FileConnection)Connector.open(connectionUrl,Connector.READ);
			}
			else
			{
				// Any URL that is neither comm: nor file: is opened as a plain stream connection.
				conn = (StreamConnection)Connector.open(connectionUrl);
			}
			
			connectID = 1;
			if (connectionUrl != null && connectionUrl.startsWith("comm:"))
			{
				sourceType = 3;
				try
				{
					AppState.log("Starting SE HGE-100");
					
					// Start SE HGE-100
					
					// comm
					DataOutputStream dout = btconn.openDataOutputStream();
					connectID = 2;
					// The port is sent this command before reading starts. A failure in this block
					// is only logged, so strm can stay null; the first read in the loop then
					// throws into the outer catch.
					String s = "$STA\r\n";
					byte data[] = s.getBytes();
					dout.write(data);
					dout.flush();
					dout.close();
					connectID = 3;
					
					// comm
					strm = btconn.openInputStream();
					connectID = 4;
					AppState.fileSource = false;
				}
				catch (Exception ex)
				{
					AppState.logError(ex.toString(),"HGE-100:"+connectID);
				}
			}
			else if (connectionUrl != null && connectionUrl.startsWith("file:"))
			{
				sourceType = 5;
				// file
				strm = fconn.openInputStream();
				// File sources skip the available() polling. They use blocking fixed-size reads
				// paced by fileReadDelay instead.
				usebuffer = false;
				AppState.fileSource = true;
			}
			else
			{
				sourceType = 1;
				strm = ((StreamConnection)conn).openInputStream();
				AppState.fileSource = false;
			}
			
			connectID = 5;
			btConnected = true;
			
			TrackData.gpsStatusCount = 0;
			int intval = 0;
			
			// Move this device to the top of the recent devices list
			String deviceID = deviceAddress;
			int idx = 0;
			// Finds the device's index, or ends at the array length if it is absent.
			for (idx=0;idx<AppState.recentDevices.length;idx++)
			{
				if (AppState.recentDevices[idx] == null) {continue;}
				if (deviceID.equals(AppState.recentDevices[idx])) {break;}
			}
			// Shifts the entries above it down by one and puts the device first. With [A,B,C,D]
			// and C found at 2, the list becomes [C,A,B,D]. An absent device pushes the last entry
			// out.
			int x = Math.min(idx,AppState.recentDevices.length - 1);
			for (;x>0;x--) {AppState.recentDevices[x] = AppState.recentDevices[x-1];}
			AppState.recentDevices[0] = deviceID;
			AppState.settingsChanged = true;
			
			// main loop
			do
			{
				connectID = 6;
				if (usebuffer)
				{
					// Reads only what is already available, so the loop never blocks and checks
					// stopRequested on every pass. With nothing available it sleeps for
					// btPollDelay.
					intval = Math.min(strm.available(), AppState.bufferSize);
					if (intval > 0)
					{
						intval = strm.read(buffer, 0, intval);
						if (intval > 0) {TrackData.gpsDataBytes += intval;}
						
						if (!readFirst)
						{
							readFirst = true;
							// Runs on the first chunk only, showing the connected status for 5
							// ticks.
							Alerts.statusUntil = Alerts.tickCount + 5;
							gpsStatus = "BT\u00a0GPS\u00a0Connected";
							if (AppState.soundEnabled && !stopRequested) {new MidiPlayer("/res/btcon.mid");}
						}
						
						lastTime = Alerts.tickCount;
					}
					else
					{
						// Wait for data
						try
						{
							worker.sleep(AppState.btPollDelay);
						}
						catch (InterruptedException ex)
						{
						}	
					}
					
					connectID = 7;
				}
				else
				{
					connectID = 8;
					try
					{
						int av = 0x30;
						// Reads at most 48 bytes, so the buffer must be at least that large.
						intval = strm.read(buffer,0,av);
						if (intval > 0) {TrackData.gpsDataBytes += intval;}
						
						if (!readFirst)
						{
							readFirst = true;
							Alerts.statusUntil = Alerts.tickCount + 5;
							gpsStatus = "BT\u00a0GPS\u00a0Connected";
							if (AppState.soundEnabled && !stopRequested) {new MidiPlayer("/res/btcon.mid");}
						}
						
						// The end of a file is no data either, so dataTimeout ends the replay there.
						if (intval > 0) {lastTime = Alerts.tickCount;}
					}
					catch (Exception ex)
					{
						intval = 0;
					}
					
					connectID = 9;
					try
					{
						Thread.sleep((int)(AppState.fileReadDelay));
					}
					catch (InterruptedException ex)
					{
					}
				}
				
				if (intval <= 0)
				{
					// Idle time is counted in Alerts ticks since the last non-empty read.
					if (Alerts.tickCount - lastTime > AppState.dataTimeout)
					{
						AppState.log("No BT Data - disconnecting...");
						stopRequested = true;
					}
				}
				else
				{
					connectID = 10;
					// '$' (36) starts a new sentence and discards any partial one. Bytes of 32 or
					// less, including space, CR, LF and negative bytes, are never appended.
					for (int i=0;i<intval;i++)
					{
						if (buffer[i] == 36)
						{
							// Start of data, clear buffer
							strbuf.delete(0,strbuf.length());
							strbuf.append('$');
						}
						else if (strbuf.length() > 10 && strbuf.charAt(strbuf.length()-3) == '*')
						{
							// End of data
							AppState.logNmea(strbuf.toString() + "\n");
							// Cuts off "*4F", so the parser gets the sentence without its
							// checksum; the checksum is not verified here.
							strbuf.setLength(strbuf.length()-3);
							
							// Becomes 1, 3 or 5, matching the stream, comm port or file source.
							positionSource = (byte)sourceType;
							
							parser.enqueue(strbuf.toString());
							TrackData.gpsStatusCount++;
							
							// Clear command
							strbuf.delete(0,strbuf.length());
							
							sentenceParsed = true;
						}
						else if (buffer[i] > 32)
						{
							// Add data to buffer
							strbuf.append((char)buffer[i]);
						}
					}
				}
				
				// Compares the time of the last fix with autoStopTime in milliseconds.
				if (lastFixDate.getTime() > AppState.autoStopTime)
				{
					// Auto Stop
					stopRequested = true;
				}
			
			} while (!stopRequested);
			
			sentenceParsed = false;
			fixValid = false;
			AppState.log("Resetting BT");
			// Clears the replay flag only when the loop ends normally. An exception skips this
			// line.
			if (connectionUrl != null && connectionUrl.startsWith("file:")) {AppState.fileReplayActive = false;}
		
		}
		catch (IOException ex)
		{
			AppState.logError(ex.toString(),"BT Error "+connectID+" "+connectionUrl);
		}
		catch (Exception ex)
		{
			AppState.logError(ex.toString(),"BT Error "+connectID+" "+connectionUrl);
		}
		finally
		{
			// Runs after a normal end and after an exception. Each close has its own try, so one
			// failure does not skip the rest.
			gpsStatus = "BT\u00a0GPS\u00a0Disconnecting";
			if (strm != null)
			{
				try {strm.close();} catch (Exception ex) {}
			}
			strm = null;
			if (conn != null)
			{
				try {conn.close();} catch (Exception ex) {}
			}
			if (btconn != null)
			{
				try {btconn.close();} catch (Exception ex) {}
			}
			if (fconn != null)
			{
				try {fconn.close();} catch (Exception ex) {}
			}
			conn = null;
		}
		
		if (readFirst && AppState.soundEnabled)
		{
			new MidiPlayer("/res/btdisc.mid");
		}
		
		// Wait for the parser to finish
		try
		{
			// Waits until the parser reports idle before the shared fields are reset. Otherwise a
			// queued sentence could overwrite the reset values.
			while(true)
			{
				if (parser.isIdle()) {break;}
				worker.sleep(100);
			}
		}
		catch (Exception ex)
		{
		}
		
		running = false;
		btConnected = false;
		sentenceParsed = false;
		connected = false;
		// The parser may have taken a queued fix after the loop cleared fixValid
		fixValid = false;
	
		// Zeroes the shared position, so readers do not see the last fix after the disconnect.
		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0;
		
		
		parser.stop();
		parser = null;
		
		gpsStatus = "BT\u00a0GPS\u00a0Disconnected";
		Alerts.statusUntil = Alerts.tickCount + 5;
		AppState.log("Stopping BT");
	}
	
	// Method to set the stop requested flag
	public final void requestStop()
	{
		// The loop sees this flag only at the end of its current pass. A blocking file read can
		// therefore delay the stop. parser is null before run creates it and after run finishes,
		// hence the check.
		stopRequested = true;
		if (parser != null) {parser.stop();}
	}
	
	
}
