package ralvaria;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * A state machine with codes listed in describeState(). start() moves 0 to 6 (cache check, ending
 * at 5 on a miss) and 5 to 8 (web or local file).
 */
public final class TileDownloader implements Runnable
{
	// DATA
	private String url;                 // web location
	private String cacheKey;            // cache location

    // E V E N T   L I S T E N E R 
    private TileListener listener;

	/**
	 * Static counters shared by all downloaders; pendingCount() returns their sum.
	 */
	private static short cacheReadCount = 0;
	private static short webRequestCount = 0; // number loading in the background
	private static int bufferSize = 2048;

	// state codes as listed in describeState()
	byte state = 0;
	private Thread worker = null;
	private long lastActivity = 0; // time of last communication

	// optional
	private long maxAge = 0;         // cached data must be newer than this to be used
	
	
	public TileDownloader(TileListener listener, String cacheKey, String url, boolean skipCache, long maxAge)
	{
		this.listener = listener;
		this.cacheKey = cacheKey;
		this.maxAge = maxAge;
		this.url = url;

		// With skipCache and the engine enabled, the downloader starts at 5, so start() goes
		// straight to the web or file step.
		if (skipCache &&
			TMJ.engine.isEnabled())
		{
			this.state = 5; // not in phone cache
		}
		this.lastActivity = Alerts.currentTime;
	}

	protected static int pendingCount()
	{
		return cacheReadCount + webRequestCount;
	}

	protected final void start()
	{
		// Safe to call repeatedly; states other than 0 and 5 do nothing.
		if (this.state == 0)
		{
			// launch background loader thread to check the file cache:
			this.worker = new Thread(this);
			this.worker.setPriority(Thread.MIN_PRIORITY); // non-interference with pan/zoom/input
			this.state = 6; // checking phone cache
			this.lastActivity = Alerts.currentTime;
			this.worker.start();
		}
		else if (this.state == 5)
		{
			if (this.url == null ||
				(!TMJ.engine.isEnabled() &&
				!this.url.startsWith("file://")))
			{
				// no url, or offline and not a local file
				this.state = 7; // n/a
				this.lastActivity = Alerts.currentTime;
			}
			else if (webRequestCount >= AppState.threadCount)
			{
				// defer to backlog
			}
			else
			{
				// launch low priority thread to load
				webRequestCount++;
				this.worker = new Thread(this);
				this.worker.setPriority(Thread.MIN_PRIORITY); // non-interference with pan/zoom/input
				this.state = 8; // checking web
				this.lastActivity = Alerts.currentTime;
				this.worker.start();
			}
		}
	}

	public final void run()
	{
		// periodic update of worker's last observed activity
		this.lastActivity = Alerts.currentTime; // in milliseconds

		if (this.state == 6)
		{
			// search existing cached data...
			CacheEntry entry;
			// Cache entries of 50 bytes or less are ignored, and entries must be modified after
			// maxAge.
			if ((entry = MapCache.findEntry(this.cacheKey)) != null && entry.size > 50)
			{
				if (MapCache.getLastModified(entry) > this.maxAge)
				{
					try
					{
						this.state = 1; // loading from cache
						cacheReadCount++;
						
						// read cached data...
						byte[] data = MapCache.readData(entry);
						
						cacheReadCount--;

						this.state = 17; // loaded from cache
						// onData() updates the image bitmap in the Painter
						this.listener.onData(17, data, data.length); // n.b. worker thread
					}
					catch (Exception err)
					{
						AppState.logError(err.toString(), "WFLR1");

						this.state = 5; // not in phone cache
					}
				}
			}
			// On any cache miss or read failure, the state ends at 5, ready for a web attempt.
			if (this.state == 6)
			{
				this.state = 5;
			}
		}
		else if (this.state == 8)
		{
			if (this.url.startsWith("file://"))
			{
				// local file
				this.loadFromFile();
			}
			else
			{
				// remote file
				HttpConnection httpConnection = null;
		        InputStream inputStream = null;
		        try
		        {
		        	TrackData.requestCount++;

					httpConnection = (HttpConnection)Connector.open(this.url + WebWorker.emptyValue());
					httpConnection.setRequestMethod(HttpConnection.GET);
			        httpConnection.setRequestProperty("User-Agent", "TMJ-Mobile/" + AppState.version + " (" + System.getProperty("microedition.platform") + ")");

		            // Blocks until the server responds.
		            int responseCode = httpConnection.getResponseCode(); // n.b. invokes http connection

		            this.lastActivity = Alerts.currentTime;
					if (responseCode == HttpConnection.HTTP_OK)
					{
						TrackData.bytesReceived += 100; // estimate, incl. packet headers;
						TrackData.totalBytesReceived += 100; // estimate, incl. packet headers;

						RecordBuffer loaded;
						inputStream = httpConnection.openInputStream();

						this.state = 2; // loading from web

						// check size of download
						if (((ContentConnection)httpConnection).getLength() < 0)
						{
							loaded = new RecordBuffer(TileDownloader.bufferSize + 1024, 8192); // unknown length
						}
						else
						{
							loaded = new RecordBuffer((int)((ContentConnection)httpConnection).getLength(), 1024);
						}

						// read + append in blocks
				        for (int read = 0; (read = loaded.readFromStream(inputStream)) >= 0; )
				        {
							TrackData.bytesReceived += read;
							TrackData.totalBytesReceived += read;

					        this.lastActivity = Alerts.currentTime;
					        try { this.worker.yield(); } catch (Exception err2) { }
				        }

				        inputStream.close();

				        TrackData.responseCount++;

				        this.lastActivity = Alerts.currentTime;
				        this.state = 18; // loaded from web
				        
				        // onData() updates the image bitmap in the Painter [if important]
				        boolean updatedCache = this.listener.onData(18, loaded.getData(), loaded.getSize()); // n.b. worker thread

				        if (updatedCache)
				        {
				        	// caching success
					        MapCache.storeData(this.cacheKey, loaded.getData(), loaded.getSize());
				        }
				        loaded.release();
					}
					else if (responseCode == HttpConnection.HTTP_UNAVAILABLE)
					{
						this.state = 9; // not yet available on web
				        TrackData.responseCount++;
						this.listener.onData(this.state, null, 0);

						// back off for a minute
						this.lastActivity += 60 * 1000;
					}
					else
					{
						TrackData.errorCount++;

						this.state = 4; // loading failed
						this.listener.onData(this.state, null, 0);
						TMJ.engine.countFailure();
					}
		        }
		        catch (Exception err)
		        {
		        	TrackData.errorCount++;
		        	
		        	this.lastActivity = Alerts.currentTime;
		        	TMJ.engine.countFailure();
		        	AppState.logError(err.toString(), "WFLE");
		        	this.state = 4; // loading failed
					this.listener.onData(this.state, null, 0);
		        }
		        finally
		        {
			        // release
			        try
			        {
			            ((Connection)httpConnection).close();
					}
					catch (Exception err)
					{
						// ignore
					}

			        try
			        {
						inputStream.close();
					}
					catch (Exception err)
					{
						// ignore
					}
		        }

				// Reached after the finally block on every HTTP outcome. The file path decrements
				// inside loadFromFile().
				webRequestCount--;
			}
		}
	}	

	protected final void setUrl(String url)
	{
		// dud check
		if (url != null)
		{
			this.url = url;
		}
		// A null url keeps the old one. A tile loaded from cache returns to 5, so the next start()
		// fetches it again.
		if (this.state == 17)
		{
			this.state = 5;
		}
	}

	protected final void markQueued(byte msg)
	{
        // The msg argument is not used.
        this.state = 9; // not yet available on web
	}

	protected final void checkStalled()
	{
		// cancel a web download that has stopped making progress
		if (this.state == 2 &&
			this.worker != null &&
			this.lastActivity > 0 &&
			Alerts.currentTime - this.lastActivity > 15000)
		{
			AppState.log("Cancelling Stalled Raster Tile Request (" + this.worker.getName() + ")...");
			this.worker.interrupt();
		}
	}
	
	private void loadFromFile()
	{
		FileConnection file = null;
		InputStream inputStream = null;

		// try the path with .png, then .jpg, then as given
		byte[] data = null;
		try
		{
			// Tries the path with .png first, then .jpg, then the path as given.
			file = (FileConnection)Connector.open(this.url + ".png", Connector.READ);

			if (!file.exists())
			{
				file.close();
				file = (FileConnection)Connector.open(this.url + ".jpg", Connector.READ);
			}

			if (!file.exists())
			{
				file.close();
				file = (FileConnection)Connector.open(this.url, Connector.READ);
			}

			this.lastActivity = Alerts.currentTime; // in milliseconds
    		if (!file.exists())
    		{
    			file.close();
    		}
    		else
    		{
    			inputStream = file.openInputStream();
    	
    			// The buffer is sized from the file's reported size.
    			data = new byte[(int)file.fileSize()];
    			int offset = 0;
    			int count;
    			while (offset < data.length && (count = inputStream.read(data, offset, data.length - offset)) > 0)
    			{
    				offset += count;
    			}

    			this.lastActivity = Alerts.currentTime; // in milliseconds

    			this.state = 18; // loaded from web

    			// onData() updates the image bitmap in the Painter [if important]
    			this.listener.onData(18, data, data.length); // n.b. worker thread
    		}
		}
		catch (Exception err)
		{
			AppState.logError(err.toString(), "LFF1");
		}
        finally
        {
        	// release
        	try
        	{
	        	if (inputStream != null)
	        	{
	        		inputStream.close();
	        	}
	        	if (file != null)
	        	{
	        		file.close();
	        	}
			}
			catch (Exception err)
			{
	        	AppState.logError(err.toString(), "LFF2");
			}
        }
		
		// data stays null when no candidate file exists or reading failed; both end in state 7.
		if (data == null)
		{				
			this.state = 7; // n/a
			this.listener.onData(this.state, null, 0);
			TMJ.engine.countFailure();
		}

		webRequestCount--;
	}	

	// D E S C R I B E
	protected static String describeState(byte state)
	{
        // State 3 and any unlisted code fall through to "n/a".
        switch (state)
		{
			case 0  : return "-";
			case 1  : return "Loading from Cache";
			case 2  : return "Loading from Web";
			case 4  : return "Loading Failed";
			case 5  : return "Not in phone cache";
			case 6  : return "Checking phone cache";
			case 8  : return "Checking web";
			case 9  : return "Not yet available on web (queued for rendering).";
			case 16 : return "Loaded";
			case 17 : return "Loaded from cache";
			case 18 : return "Loaded from web";
			case 7  :
			default : return "n/a";
		}
	}
}
