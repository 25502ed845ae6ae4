package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

// Background worker for server communication
public final class WebWorker implements Runnable {
	
	private static String urlHttp = "http://www.routeserver.example/store084.php";
	private static String urlHttps = "https://www.routeserver.example/store084.php";

	/**
	 * Indexed by a waypoint level value, not by level index. During pruning a waypoint expires
	 * once its age exceeds 100 times this entry, so level value 5 maps to 20 and expires after age
	 * 2000. Zero entries never expire.
	 */
	private static short[] levelThresholds = { 0, 0, 0, 5, 10, 20, 50, 100, 150, 250, 500, 1000, 2500 };
	/**
	 * Shared by all instances. It stays unchanged between sketched requests so that consecutive
	 * sketched points reuse one seed.
	 */
	private static int requestSeed = 0;

	private int retryDelay = 2;		// delay between server exchanges
	private Thread worker;
	protected byte state = 0;
	private boolean active = false;
	private boolean sendAllUsers = true;
	private boolean running = true;
	private boolean lastOk = false;
	private boolean serverOk = false;
	private boolean forceWaypoints = false;
	private boolean pendingReload = false;
	private boolean sendTest = false;
	private int liveInterval = 0;
	private int failCount = 0;
	private int stallStart = 0;

	private String pendingText = null;

	private StringBuffer query = new StringBuffer(10);
	private int queryFlags = 0;
	private StringBuffer stateTrace = new StringBuffer();
	private String savedQuery = null;

	private Alerts midlet;
	private int waitCountdown = 0;
	private int sentFlags = 0;

	protected int backoff = 0;
	private boolean requestSent = false;

	public WebWorker(Alerts midlet) {
	
		// Init the worker
		this.midlet = midlet;
		urlHttps = AppState.serverUrlFor(urlHttps);
		this.active = false;
		this.worker = new Thread(this, "WEB");
		this.worker.start();
	}

	/**
	 * Immediately enables web transactions
	 */
	protected final void enable() {
	
		// Enable the service
		this.active = true;
		AppState.webRequested = true;
		this.waitCountdown = 0;
	}

	/**
	 * Disables web transactions - note that a transaction in process will continue
	 */
	protected final void disable() {
	
		// Disable the service
		this.active = false;
		this.waitCountdown = 0;
		new BackgroundTask( this.midlet, ( byte ) 13 );
	}

	/**
	 * Disables web transactions and clears pending requests - does not stop an active transaction
	 */
	protected final void abort() {
	
		// Disable the service
		try {
			forceWaypoints = false; // Cancel any pending waypoint posts
			this.clearQuery();
			this.disable();
		} catch ( Exception e ) {
			AppState.logError( e.toString(), "WCAR" );
		}
	}	

	// Request the full list of active users on the next exchange
	protected final void requestUsers() {
	
		AppState.webRequested = true;
		this.sendAllUsers = true;
	}	

	// Interrupt the worker thread
	protected final void interruptWorker() {
	
		if ( this.worker == null ) return;
		try {
			this.worker.interrupt();
		} catch ( Exception e ) {}
	}	

	// Increase the error count
	protected final void countFailure() {
	
		this.failCount++;
	}

	// Accessor for the current server connection status flag
	protected final boolean isServerOk() {
	
		return this.serverOk;
	}

	// Accessor for the current activation status flag
	protected final boolean isEnabled() {
	
		return this.active;
	}

	// Accessor for the worker running flag
	protected final boolean isRunning() {
	
		return this.running;
	}

	protected final void resetCountdown() {
	
		this.waitCountdown = 0;
	}

	/**
	 * Sets the flag forcing waypoint send on next service exchange
	 */	
	protected final void forceWaypointSend() {
	
		// Flag all waypoints for resend
		AppState.webRequested = true;
		this.forceWaypoints = true;

		// Reset all location flags
		try {
			for ( int i = 0; i < TrackData.waypoints.size(); i++ ) {
				( ( Waypoint ) TrackData.waypoints.elementAt( i ) ).position.setFlag( 4, false );
				( ( Waypoint ) TrackData.waypoints.elementAt( i ) ).position.setFlag( 2, false );
			}
		} catch ( Exception e ) {}

		this.waitCountdown = 0;
	}

	/**
	 * Sets the flag forcing route info request on next service exchange
	 */
	protected final void requestRoutes() {
	
		AppState.webRequested = true;
		TrackData.overlays.removeAllElements();
		TrackData.markers.removeAllElements(); 
		this.query.append( "&getrtes=y&getfldrs=y" );
		this.queryFlags |= 0x800;
		this.waitCountdown = 0;
	}

	protected final void requestPostTest() {
		
		AppState.webRequested = true;
		this.sendTest = true;
		this.waitCountdown = 0;
	}

	protected final void requestRouteMaps() {
	
		this.query.append( "&getrstmaps=y&getvctmaps=y" );
		this.queryFlags |= 0x20000;
		this.waitCountdown = 0;
	}
	
	protected final void clearMapName() {
	
		AppState.routeMap = null;
		this.waitCountdown = 0;
	}	

	protected final void requestVectorMap() {
	
		if ( AppState.vectorMapId > 0 ) {
			this.query.append( "&getvctmap=" + AppState.vectorMapId );
			this.queryFlags |= 0x40000;
			this.waitCountdown = 0;
		}
	}

	protected final void requestRoute( int routeId, boolean keepCurrent ) {
	
		AppState.webRequested = true;

		// Clear any previous auto route request
		if ( this.query.toString().indexOf( "rte=" ) >= 0 ) this.clearQuery();
		this.query.append( "&rte=" + routeId );

		this.queryFlags |= 8;
		if ( keepCurrent ) this.queryFlags |= 0x100000;
		this.waitCountdown = 0;
	}

	protected final void clearAutoRouteFlag() {
	
		this.sentFlags &= ~0x100000;
		this.queryFlags &= ~0x100000;
	}

	private void clearQuery() {
	
		this.query.setLength( 0 );
		this.queryFlags = 0;
	}

	/**
	 * Sets the flag requesting auto route request on next service exchange
	 */
	protected final void requestAutoRoute( GeoLocation start, GeoLocation finish, boolean keepCurrent, boolean sketched ) {
	
		AppState.webRequested = true;

		// Clear any previous auto route request
		if ( this.query.toString().indexOf( "rte=" ) >= 0 ) this.clearQuery();

		// Pick a new routing seed unless continuing a sketched point sequence
		if ( ( !sketched ) || ( requestSeed == 0 ) ) {
			Random r;
			requestSeed = ( r = new Random() ).nextInt( 1000000000 );
		}

		// Default for the two trailing autorte values. When no start is given, they become the
		// ascent and current altitude instead.
		String doneRadii = "0%7C0";
		
		// A null start means routing from the current smoothed position.
		if ( start == null ) {
			start = JourneyTracker.smoothedPoint;
			doneRadii = TrackFormat.formatFixed( TrackData.shortTermSpeed, 1 ) + "%7C" + ( int ) TrackData.heading;
		}

		// autorte: start lat|start lng|goal lat|goal lng|route type|sketched|seed|two trailing values
		this.query.append( "&" + "autorte" + "=" +

			( ( float ) start.latitude ) + "%7C" +
			( ( float ) start.longitude ) + "%7C" +
			( ( float ) finish.latitude ) + "%7C" +
			( ( float ) finish.longitude ) + "%7C" +
			AppState.routingMethod + "%7C" +
			( sketched ? 1 : 0 ) + "%7C" +
			requestSeed + "%7C" +
			doneRadii
		);

		this.queryFlags |= 8;
		if ( keepCurrent ) this.queryFlags |= 0x100000;
		if ( sketched ) this.queryFlags |= 0x10;
		this.waitCountdown = 0;
	}

	protected final boolean hasPendingRequest() {
		
		// True while a route request is either queued or included in the exchange currently in
		// progress.
		if ( ( ( this.queryFlags & 8 ) == 0 )
			&& ( ( this.sentFlags & 8 ) == 0 ) ) return false;
		return true;
	}


	/**
	 * Sends a geo search request on next service exchange
	 * @param text the search text
	 */
	protected final void requestGeoSearch( String text ) {
	
		AppState.webRequested = true;
		// webRequested is set even when the text is rejected. Texts shorter than 3 characters add
		// nothing to the query.
		if (( text == null )||( text.length() < 3 )) return;
		TrackData.sketchText = text;

		// Convert the radius index to a search radius
		short[] levelRadii = new short[] { 0, 1, 5, 20, 50, 100, 500, 1000 };
		// geoRadiusIndex must stay within 0..7, or the array access throws.
		this.query.append( "&getgeo=" + urlEncode( htmlEntityEncode( text ))
			+ "&geobbox=" + levelRadii[AppState.searchRadius]
			+ "%7C" + TrackFormat.formatFixed( JourneyTracker.smoothedPoint.latitude, 5 )
			+ "%7C" + TrackFormat.formatFixed( JourneyTracker.smoothedPoint.longitude, 5 )
		);
		TrackData.clearSearchResults();
		this.queryFlags |= 0x4000;

		// Maintain list of recent searches
		String temp = text;
		String temp2 = null;
		// Shifts the list down one slot and puts the new text first. A case-insensitive duplicate
		// is overwritten in place by the shift, so it is not repeated. Without a duplicate, the
		// oldest entry drops off the end.
		for ( int i = 0; i < AppState.recentSearches.length; i++ ) {
			temp2 = AppState.recentSearches[i];
			AppState.recentSearches[i] = temp;
			if (( temp2 != null )&&( temp2.toUpperCase().equals( text.toUpperCase() ))) break;
			temp = temp2;
		}
		AppState.uiDirty = true;

		this.waitCountdown = 0;
	}

	protected final String getStateTrace() {
	
		return String.valueOf( this.stateTrace );
	}

	protected static String emptyValue() {
	
		return "";
	}
	
	protected static void noOp() {
	
		return;
	}

	// The main run() method
	public final void run() {
	
		// local worker variables
		RecordBuffer buffer = null;
		StringBuffer aux = new StringBuffer( 200 );
		Tokenizer response = null;
		String text = null;
		Date dateTime = new Date();
		int savedFlags = 0; // Flags of the query held for retry

		// Local I/O variables
		InputStream in = null;
		OutputStream out = null;
		HttpConnection con = null;
		ContentConnection cc = null;

		this.failCount = 0;
		this.running = true;
		boolean resynchRequired = true;
		boolean done = true; // Marks whether all pending waypoints fitted in the last post

		// Initial delay of six 950 ms sleeps
		try {
			// Gives the application about 5.7 seconds to start before the first exchange.
			for ( int i = 0; i < 6; i++ ) {
				Thread.sleep( 950 );
			}
		} catch ( Exception e ) {}

		while ( TMJ.alive ) {

			this.state = 0;
			try {
			
				// Default delay for this pass. The branches below may replace it.
				this.retryDelay = 5;
				this.stateTrace.setLength( 0 );
				this.stateTrace.append( 'A' );

				// Exchange only when enabled, logged in and something is to be sent
				if ( AppState.webRequested && !AppState.deviceCode.equals( "" ) && !AppState.password.equals( "" )
					&& ( this.active || forceWaypoints || query.length() > 0 )) {

					this.stateTrace.append( 'B' );
					this.state = 1;
					// sentFlags collects what this exchange carries. The response handling below
					// reads it to decide what to refresh.
					this.sentFlags = 0;

					// The limits are in characters of aux. A postLimit of 0 forces every exchange
					// into the GET branch.
					switch ( AppState.httpMethod ) {
					case 1: // WAP POST
						AppState.postLimit = 1024;
						AppState.urlLimit = 512;
						break;
					case 2: // HTTP GET
						AppState.postLimit = 0;
						AppState.urlLimit = 1024;
						break;
					default: // HTTP POST
						AppState.postLimit = 2048;
						AppState.urlLimit = 512;
						break;
					}

					this.requestSent = false;
					AppState.fastRetry = false;

					// Opening step - close any previous connections - should be none at this point
					try {
						if ( in != null ) {
							in.close();
						}
						in = null;
					} catch ( Exception e ) {
						AppState.logError( e.toString(), "WCS1.1" );
					} finally {
						in = null;
					}

					try {
						if ( out != null ) {
							out.close();
						}
						out = null;
					} catch ( Exception e ) {
						AppState.logError( e.toString(), "WCS1.2" );
					} finally {
						out = null;
					}

					try {
						if ( con != null ) {
							con.close();
						}
						con = null;
					} catch ( Exception e ) {
						AppState.logError( e.toString(), "WCS1.3" );
					} finally {
						con = null;
					}

					this.stateTrace.append( 'C' );
					aux.setLength( 0 );
					text = "&un=" + AppState.deviceCode + "&pwh=" + AppState.hashPassword( AppState.password.toUpperCase() );

					// Add the registration code when renewal is due within 14 days or on early requests
					if (( !AppState.registrationLapsed || AppState.registrationTime < Alerts.currentTime + 1209600000L ) && ( resynchRequired || TrackData.requestCount - TrackData.errorCount < 2 )) {
						text += "&regcode=" + AppState.regCode;
						this.sentFlags |= 0x200;
					}

					// Send a request number and the timezone offset
					text += "&rnd=" + ( Alerts.currentTime % 100000L ) + "&tz=" +  TrackFormat.getDstOffsetMinutes();

					// Version and usage statistics go only with the first exchange after start, or
					// after resynchRequired is set again.
					if ( resynchRequired ) {
						text += "&version=" + AppState.version;
						text += "&platform=" + urlEncode( TrackGraph.getPlatform() );
						aux.append( "&jar=" + urlEncode( this.midlet.getMidlet().getAppProperty( "MIDlet-Jar-URL" )));
						aux.append( "&screen=" + Alerts.screenWidth + "x" + Alerts.screenHeight );
						aux.append( "&vendor=TMJ" );
						aux.append( "&usgdst=" + ( TrackData.removedDistance + ( long ) TrackData.cumulativeDistance ));
						aux.append( "&usgwpt=" + TrackData.waypointCount );
						aux.append( "&usgtme=" + AppState.usageTime );
						aux.append( "&usgcnt=" + AppState.usageCount );
						aux.append( "&usgtcv=" + AppState.usageCv );
						aux.append( "&usgtcr=" + AppState.usageCr );
						aux.append( "&usgbts=" + TrackData.bytesSent );
						aux.append( "&usgbtr=" + TrackData.bytesReceived );
						this.sentFlags |= 0x40;
						resynchRequired = false;
					}

					// Send post text to test working post size
					if ( this.sendTest ) {
						int length = aux.length();
						// Adds 20 fixed parameters. testsize reports how many characters they
						// took, so the server can compare it with what arrived.
						for ( int i = 0; i < 20; i++ ) aux.append( "&posttest[]=ThisIsTestNumber" + i );
						aux.append( "&testsize=" + ( aux.length() - length ));
						this.sentFlags |= 0x400;
						this.sendTest = false;
					}

					// Add waypoint details to report
					if ( forceWaypoints || AppState.dataChanged && AppState.autoUpload && !resynchRequired ) {

						this.stateTrace.append( 'D' );
						done = true;
						for ( int i = 0; i < TrackData.waypoints.size(); i++ ) {

							// The limit is checked before each waypoint is added. The last one
							// added can therefore push aux past the limit, and done=false means
							// some waypoints wait for a later exchange.
							if (( AppState.postLimit > 0 && aux.length() > AppState.postLimit )
								|| ( AppState.postLimit == 0 && aux.length() > AppState.urlLimit ))
							{
								done = false;
								break;
							}

							Waypoint w = ( Waypoint ) TrackData.waypoints.elementAt( i );
							// Only waypoints whose level is enabled, that are not yet sent
							// (location flag 4) and that have no flag 1 are sent. The id
							// -999999999 is excluded.
							if (  w.hasFlag( 2 ) 
								&& AppState.waypointLevels[w.category] > 0
								&& !w.position.hasFlag( 4 )
								&& !w.hasFlag( 1 )
								&& w.key != -999999999
							)
							{
								// Add this waypoint to send
								// wpu[] W|id|kind|level|label|desc|lat|lng|alt|time
								aux.append( "&wpu%5B%5D=W%7C" );
								aux.append( w.key + "%7C" ); 
								aux.append( w.kind + "%7C" ); 
								aux.append( w.category + "%7C" ); 
								aux.append( urlEncode( htmlEntityEncode( w.name )) + "%7C" ); 

								// Only send a description that ends with a non-breaking space
								if ( w.description.endsWith( "\u00a0" )) {
									aux.append( urlEncode( htmlEntityEncode( w.description.substring( 0, w.description.length() - 1 ))) + "%7C" );
								} else {
									aux.append( "nc%7C" );
								}
								aux.append( w.position.latitude + "%7C" );
								aux.append( w.position.longitude + "%7C" );
								aux.append( w.position.altitude + "%7C" );
								aux.append( w.position.time / 1000L );
								// Flag 2 marks the waypoint as sent in this exchange. It becomes
								// flag 4 only after the server confirms.
								w.position.setFlag( 2, true );
								w.position.setFlag( 4, false );
							}
						}

						// Level status is reported only once all waypoints fitted. Level values 1
						// and 3..12 map to the same numbers as levelThresholds, and 2 or 0 send
						// nothing.
						if ( done && forceWaypoints ) {
						
							// Add current status for each waypoint class
							for ( int i = 1; i < AppState.waypointLevels.length; i++ ) {
								if ( AppState.waypointLevels[i] == 1 ) { // Simple flag
									text += "&wpt%5B" + i + "%5D=y";
								} else if ( AppState.waypointLevels[i] == 3 ) {
									text += "&wpt%5B" + i + "%5D=5";
								} else if ( AppState.waypointLevels[i] == 4 ) {
									text += "&wpt%5B" + i + "%5D=10";
								} else if ( AppState.waypointLevels[i] == 5 ) {
									text += "&wpt%5B" + i + "%5D=20";
								} else if ( AppState.waypointLevels[i] == 6 ) {
									text += "&wpt%5B" + i + "%5D=50";
								} else if ( AppState.waypointLevels[i] == 7 ) {
									text += "&wpt%5B" + i + "%5D=100";
								} else if ( AppState.waypointLevels[i] == 8 ) {
									text += "&wpt%5B" + i + "%5D=150";
								} else if ( AppState.waypointLevels[i] == 9 ) {
									text += "&wpt%5B" + i + "%5D=250";
								} else if ( AppState.waypointLevels[i] == 10 ) {
									text += "&wpt%5B" + i + "%5D=500";
								} else if ( AppState.waypointLevels[i] == 11 ) {
									text += "&wpt%5B" + i + "%5D=1000";
								} else if ( AppState.waypointLevels[i] == 12 ) {
									text += "&wpt%5B" + i + "%5D=2500";
								}
							}
						}
						// Always send current location on resend of pending waypoints
						text += "&wptloc=" + TrackFormat.formatFixed( JourneyTracker.smoothedPoint.latitude, 5 ) + "%2C" +  TrackFormat.formatFixed( JourneyTracker.smoothedPoint.longitude, 5 );
						this.sentFlags |= 0x20;
					}

					// Add query string, kept to allow retry if the connection fails
					synchronized ( this.query ) {
						if ( this.query.length() > 0 ) {
							this.savedQuery = this.query.toString();
							savedFlags = this.queryFlags;
							this.sentFlags |= savedFlags;
							this.clearQuery();
							text += this.savedQuery;
						} else {
							this.savedQuery = null;
						}
					}

					// Add variables to trigger advanced transaction queries
					if ( AppState.vectorMapsEnabled && AppState.mapsVisible && AppState.mapKind == 0 ) {
						text += "&maps=y";
						this.sentFlags |= 0x1000;
					}
					if ( this.sendAllUsers ) {
						 text += "&users=y";
						 this.sendAllUsers = false;
					} else {
						 text += "&users=600";
					}

					if ( AppState.routeMap == null ) {
						 text += "&getrstmap=" + AppState.routeMapId;
						 this.sentFlags |= 0x2000;
					}

					// Always request route maps if Route Map list is empty
					if ( AppState.routeMapNames.length < 2 ) {
						 text += "&getrstmaps=y&getvctmaps=y&getrtemethods=y";
						 this.sentFlags |= 0x20000;
					}

					// Set to 0 below if the track points did not all fit. That suppresses live
					// location, keeps the retry delay at 0 and keeps backoff.
					int locPointCount = 1;
					if ( !GpsBluetoothReader.connected && !GpsBluetoothReader.sentenceParsed && AppState.cellIdAllowed ) {
						// No Cell ID request is added here
					}

					if ( this.active && !AppState.paused ) {
						this.stateTrace.append( 'E' );
						int i;
						if ( AppState.sendFromStart ) {

							// Search from the first track location
							i = 0;
						} else {

							// Search from the last track location marked sent
							i = Math.max( TrackData.currentTrackIndex - 1, 0 );
							// Index 0 means nothing has been confirmed yet, so the server is told
							// a new track begins.
							if ( TrackData.currentTrackIndex == 0 ) aux.append( "&new=y" );
						}
						if ( AppState.sendTrack ) {
							for ( ; i < TrackData.trackPoints.size(); i++ ) {

								if (( AppState.postLimit > 0 && aux.length() > AppState.postLimit )
									|| ( AppState.postLimit == 0 && aux.length() > AppState.urlLimit )) {
									locPointCount = 0;
									this.sentFlags |= 4;
									break;
								}
								GeoLocation w = ( GeoLocation ) TrackData.trackPoints.elementAt( i );
								// Flag 4 means the server already confirmed the point. Flag 2
								// marks it as sent now, and flag 8 appends a trailing ",1".
								if ( !w.hasFlag( 4 )) {
									w.setFlag( 2, true );
									aux.append( "&loc%5B%5D=" );
									aux.append( TrackFormat.formatFixed( w.latitude, 6 ) + "%2C" );
									aux.append( TrackFormat.formatFixed( w.longitude, 6 ) + "%2C" );
									aux.append( TrackFormat.formatFixed( w.altitude, 2 ) + "%2C" );
									dateTime.setTime( w.time );
									aux.append( TrackFormat.formatDateTime( dateTime, 5, false ) + "%2C" );
									aux.append( TrackFormat.formatDateTime( dateTime, 6, false ) );
									if ( w.hasFlag( 8 )) aux.append( "%2C1" );
									this.sentFlags |= 2;
								}
							}
							// Points left for a later exchange lose a sent mark from a failed one,
							// so that only the points sent now are confirmed
							for ( ; i < TrackData.trackPoints.size(); i++ ) {
								( ( GeoLocation ) TrackData.trackPoints.elementAt( i )).setFlag( 2, false );
							}
						}
						
						// Add client location
						// @liveloc lat|lng|alt|date|time|0|ascent|altitude
						if ( AppState.sendLiveLocation && ( GpsBluetoothReader.connected || locPointCount > 0 )) {
							if ( !AppState.liveLocked ) {
								this.stateTrace.append( 'F' );
								GeoLocation geo = JourneyTracker.smoothedPoint;

								text += "&liveloc=";
								text += TrackFormat.formatFixed( geo.latitude, 6 ) + "%2C";
								text += TrackFormat.formatFixed( geo.longitude, 6 ) + "%2C";
								text += TrackFormat.formatFixed( geo.altitude, 2 ) + "%2C";
								dateTime.setTime( geo.time );
								text += TrackFormat.formatDateTime( dateTime, 5, false ) + "%2C";
								text += TrackFormat.formatDateTime( dateTime, 6, false ) + "%2C";
								text += "0%2C";
								text += TrackFormat.formatFixed( TrackData.shortTermSpeed, 3 ) + "%2C";
								text += TrackFormat.formatFixed( TrackData.heading, 2 );

								if ( AppState.cellFallback && GpsBluetoothReader.connected && GpsBluetoothReader.accuracy < 3.0f
									&& GpsBluetoothReader.vdop < 5.0f && GpsBluetoothReader.altitudeValid ) {
									// No location limits are added here
								}
								if ( Alerts.displayMode == 0 ) {
									// Adds hd=y only in display mode 0, and only when signal level
									// 0 is 6 or 7.
									if ( this.midlet.signalLevels[0] > 5 && this.midlet.signalLevels[0] < 8 ) {
										text += "&hd=y";
									}
								}
								this.sentFlags |= 0x100;
							}
						}
					}

					// Mark the start of the exchange for stall detection
					this.stallStart = Alerts.tickCount;

				 	// POST the data
					if ( aux.length() > AppState.urlLimit && AppState.postLimit > 0 ) {

						this.stateTrace.append( 'G' );
						String body = aux.toString().substring( 1 ) + "\r\n";
						byte[] bytes = body.getBytes();
						// A length mismatch means non-single-byte characters in the default
						// encoding, so Content-Length and the ps value may not match what the
						// server expects.
						if ( bytes.length != body.length() ) AppState.setStatus( "WBL-PossibleError003" );

						// Increase the query counter
						TrackData.requestCount++;
						con = ( HttpConnection )Connector.open( urlHttps + "?" + text.substring( 1 ) + "&ps=" + bytes.length + "" );
						this.stateTrace.append( 'H' );
						con.setRequestMethod( HttpConnection.POST );

						// Set header props for different transaction methods
						if ( AppState.httpMethod == 0 ) {	// HTTP POST
				
							con.setRequestProperty( "Accept", "text/html, text/plain, text/xml, application/tmj" );
							con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
							con.setRequestProperty( "Content-Length", Integer.toString( bytes.length ));
							con.setRequestProperty( "Content-Language", "en-US" );
							con.setRequestProperty( "User-Agent", "TMJ-Mobile/" + AppState.version );
							con.setRequestProperty( "Connection", "close" );

						} else { // WAP POST
						
							con.setRequestProperty( "Accept", "multipart/mixed, application/vnd.wap.multipart.mixed, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/vnd.wap.wml, */*" );
							con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
						}

						// Write the main message body
						out = ( ( OutputConnection )con ).openOutputStream();
						this.stateTrace.append( 'I' );
						out.write( bytes );
						// The 70 is a fixed per-request overhead added to the byte counters.
						TrackData.bytesQueued += text.length() + bytes.length + 70;
						TrackData.bytesSent += text.length() + bytes.length + 70;
						this.stateTrace.append( 'J' );
						out.flush();
					} else {
						this.stateTrace.append( 'K' );
				
						// Assemble the GET query
						String query = aux.toString();
						text = text + query;

						// Increase the query counter
						TrackData.requestCount++;
						con = ( HttpConnection )Connector.open( urlHttps + "?" + text.substring( 1 ) + "" );
						TrackData.bytesQueued += text.length();
					}

					this.stateTrace.append( 'L' );
					// Set by W lines during parsing, so a reload is requested only for waypoint
					// changes in this response.
					this.pendingReload = false;

					// Check the server response
					if ( con.getResponseCode() == HttpConnection.HTTP_OK ) {

						this.failCount = 0;
						this.lastOk = true;
						AppState.lastSuccessTime = Alerts.tickCount;

						this.stateTrace.append( 'M' );
						cc = ( ContentConnection )con;
						long totalLength = cc.getLength();

						// Build the receive buffer to hold the whole contents from the connection
						in = ( ( InputConnection ) con ).openInputStream();
						this.state = 2;
						// getLength returns -1 when the server sends no length. A 4096-byte buffer
						// then grows as needed.
						if ( totalLength < 0 ) {
							buffer = new RecordBuffer( 4096, 2048 );
						} else {
							buffer = new RecordBuffer(( int ) totalLength, 1024 );
						}

						// Read the whole response into the buffer
						this.stateTrace.append( 'N' );
						int tRead;
						int pollPeriod = AppState.pollPeriod;

						while (( tRead = buffer.readFromStream( in )) >= 0 ) {
							TrackData.totalBytesReceived += tRead;
							TrackData.bytesReceived += tRead;
							// Refreshed on every read, so a slow but progressing download is not
							// seen as stalled.
							this.stallStart = Alerts.tickCount;
							try { Thread.yield(); } catch( Exception e ) {}
						}
			
						this.stateTrace.append( 'O' );
						in.close();
						TrackData.responseCount++;
						this.stallStart = 0;

						this.state = 3;

						// Parse the response to extract control options
						this.stateTrace.append( 'P' );
						try {
							// The buffer holds the raw bytes, and decoding must wait until the
							// response is complete.
							text = new String( buffer.getData(), 0, buffer.getSize(), "utf-8" );
							response = new Tokenizer( text, String.valueOf( '\n' ));

							// Immediately clear buffer to save memory during processing
							buffer.release();

							// Process response data - lines beginning with character ID
							while ( response.hasMore() ) {
								this.processCommand( response.next() );
							}

							this.stateTrace.append( 'Q' );
						} catch ( Exception e ) {
							AppState.logError( e.toString(), "WRP" );
						}

						this.state = 0;

						// Perform the following only if server status ok
						if ( this.serverOk )  {

							// Confirm the track points sent in this exchange
							resynchRequired = false;
							for ( int i = 0; i < TrackData.trackPointCount; i++ ) {
							
								GeoLocation w = ( GeoLocation ) TrackData.trackPoints.elementAt( i );

								// Promotes the sent mark (2) to confirmed (4) and moves
								// currentTrackIndex to the highest confirmed point.
								if ( w.hasFlag( 2 )) {
									w.setFlag( 4, true );
									w.setFlag( 2, false );
									if ( i > TrackData.currentTrackIndex ) TrackData.currentTrackIndex = i;
								}
							}
							this.stateTrace.append( 'R' );

							if ( forceWaypoints ) {

								if ( done ) { // Ready to unflag resend

									// Reset to avoid possible loop sending waypoints
									forceWaypoints = false;
									for ( int i = 0; i < TrackData.waypoints.size(); i++ ) {

										Waypoint w = ( Waypoint ) TrackData.waypoints.elementAt( i );

										// Prune expired waypoints if enabled
										if ( AppState.pruneWaypoints && !w.hasFlag( 1 )) {

											if ( levelThresholds[AppState.waypointLevels[w.category]] > 0 ) {

												w.refreshDistance();
												if ( !w.hasFlag( 2 )) {

													// Remove if expired item
													if ( w.age > 100 * levelThresholds[AppState.waypointLevels[w.category]] ) {
													
														TrackData.waypoints.removeElement( w );
														// Steps back so the element moved into slot i is not
														// skipped.
														i--;
													}
												}
											}
										}
										// Reset the waypoint location sent status
										w.position.setFlag( 2, false );
										w.position.setFlag( 4, true );
									}
									if ( pendingReload ) new BackgroundTask( this.midlet, ( byte ) 7 );

									// Flag route send complete
									AppState.dataChanged = false;
									TrackData.waypoints.trimToSize();
									TrackData.refreshShownWaypoints();
									TrackData.refreshVisibleWaypoints();
									TrackData.countWaypointsByType();
								} else {
								
									// Confirm the waypoints sent so far
									for ( int i = 0; i < TrackData.waypoints.size(); i++ ) {
										Waypoint w = ( Waypoint ) TrackData.waypoints.elementAt( i );
										if ( w.position.hasFlag( 2 )) {
											w.position.setFlag( 2, false );
											w.position.setFlag( 4, true );
										}
									}
								}
							} else if ( pendingReload ) { // Still need to reload main screen if not resending prior waypoints
								new BackgroundTask( this.midlet, ( byte ) 7 );
								if ( AppState.dataChanged && done ) AppState.dataChanged = false;
							}
							this.stateTrace.append( 'S' );

							// Reload route info
							if (( this.sentFlags & 0x800 ) != 0 ) AppState.refreshRoutes();
							if (( this.sentFlags & 8 ) != 0 ) {
								TrackData.recalcRouteStats();
								if ( TrackData.routeHasDestination == 1 ) {
									( ( GeoPoint ) TrackData.routePoints.lastElement()).label = "Destination";
									( ( GeoPoint ) TrackData.routePoints.lastElement()).level = 0;
									( ( GeoPoint ) TrackData.routePoints.lastElement()).kind = 1;
								}
								// Mark nearest route point
								if (( this.sentFlags & 0x180000 ) != 0 ) {
									TrackData.selectNearestRoutePoint();
								}
							}
							if (( this.sentFlags & 0x4000 ) != 0 && TrackData.searchResults.size() > 0 ) {
								// Search results are shown only when the search was part of this
								// exchange and returned something.
								Alerts.pendingCode = 9;
								TrackData.selectWaypointType( Alerts.pendingCode );
								TrackData.refreshShownWaypoints();
								TrackData.countWaypointsByType();
								this.midlet.postEvent( ( byte ) 1 );
							}
						}
					} else {
						TrackData.trackStatusText = con.getResponseCode() + ": " + con.getResponseMessage();
						this.lastOk = false;
						TrackData.errorCount++;
						this.failCount++;
						// 501 makes the client move to the next transaction method, the same as a
						// server "C|1".
						if ( con.getResponseCode() == HttpConnection.HTTP_NOT_IMPLEMENTED ) {

							// Switch to the next transaction method
							processCommand( "C|1" );
						}

						AppState.logError( con.getResponseCode() + " - " + con.getResponseMessage(), "WFLD" );
					}

					// Set the delay before the next exchange
					this.stateTrace.append( 'T' );
					if ( this.active ) {
						// A delay of 0 means the next exchange starts at once, because there is
						// still data to send or a new request was queued meanwhile.
						if ( done && locPointCount > 0 && queryFlags == 0 ) {
							if ( AppState.autoAdjustInterval && ( AppState.fastRetry || ( TrackData.activeWaypoint != null
								&& TrackData.activeWaypoint.hasFlag( 1 ) && !( TrackData.activeWaypoint.age > 500F )
								&& TrackData.activeWaypoint.position.time >= Alerts.currentTime - 120000L ))) {
								// The fast delay is a quarter of retryBase, but at least 4. It is
								// used after a C|3 line, or while the active waypoint is recent
								// (under 2 minutes, age at most 500) and has flag 1.
								this.retryDelay = Math.max( 4, AppState.transmitInterval / 4 );
							} else {
								this.retryDelay = AppState.transmitInterval;
							}
						} else {
							this.retryDelay = 0;
						}
					}

					// Clear backoff controller flag on successful complete update
					if ( locPointCount > 0 && this.backoff > 0 ) {
						this.backoff = 0;
						this.midlet.finishingUpload = false;
					}
				} else {

					// Suspended or nothing to send - close any open connection
					this.retryDelay = 2;
					this.lastOk = false;
					try {
						this.stateTrace.append( 'U' );
						if ( in != null ) {
							in.close();
						}
						if ( out != null ) {
							out.close();
						}
						if ( con != null ) {
							con.close();
						}
						this.stateTrace.append( 'V' );
					} catch ( Exception e ) {
						AppState.logError( e.toString(), "WCS2" );
					}
				}
			} 
			
			catch ( SecurityException e ) {
				
				AppState.setStatus( "Web Operations Cancelled by User." );
				this.abort();
				AppState.webRequested = false;
			}
			
			catch ( Exception e ) {

				this.failCount++;
				TrackData.trackStatusText = e.toString();
				this.stateTrace.append( 'Z' );
				AppState.logError( e.toString(), "W" );

				// Alert only on the first few failures
				if ( this.failCount < 5 ) {
					Alerts.showNotice( "Web Connection Error!", 3 );
				}
				TrackData.errorCount++;
				this.stallStart = 0;
			}
		
			// Retain the unsent query for retry after a failure
			synchronized ( this.query ) {
				// After a failure the saved query is prepended to any requests added since, along
				// with its flags. Otherwise all sent state is dropped.
				if ( this.failCount > 0 && this.savedQuery != null ) {

					// Add the stored query back for retry
					this.query.append( this.savedQuery );
					this.queryFlags |= savedFlags;
				} else {
					this.savedQuery = null;
					this.sentFlags = 0;
					savedFlags = 0;
				}
			}

			this.state = 0;

			// Clear an expired backoff
			if ( this.backoff > 0 && this.backoff < Alerts.tickCount ) {
				this.backoff = 0;
				this.midlet.finishingUpload = false;
			}

			// Close all connections before a long delay
			if ( this.retryDelay > 5 ) {
				try {
					if ( in != null ) {
						in.close();
					}
					in = null;
				} catch ( Exception e ) {
					in = null;
				} finally {
					in = null;
				}

				try {
					if ( out != null ) {
						out.close();
					}
					out = null;
				} catch ( Exception e ) {
					out = null;
				} finally {
					out = null;
				}

				try {
					if ( con != null ) {
						con.close();
					}
					con = null;
				} catch ( Exception e ) {
					con = null;
				} finally {
					con = null;
				}
			}

			// Disconnect after defined number of consecutive actual connect failures
			if ( this.failCount > 4 ) {

				// Increase the delay if still not sending
				this.failCount = 0;
				if ( this.backoff == 0 ) this.retryDelay = AppState.transmitInterval + 60;

				this.stateTrace.append( 'u' );
				try {
					if ( in != null ) {
						in.close();
					}
				} catch ( Exception e ) {}

				try {
					if ( out != null ) {
						out.close();
					}
				} catch ( Exception e ) {}

				try {
					if ( con != null ) {
						con.close();
					}
				} catch ( Exception e ) {}
				this.stateTrace.append( 'v' );
			}

			this.stateTrace.append( 'W' );
			this.waitCountdown = Alerts.tickCount + this.retryDelay;
			// Setting waitCountdown to 0 from another thread ends this wait within one sleep.
			// keepAlive keeps pushing the deadline forward while everything is sent and the last
			// exchange succeeded.
			while ( this.waitCountdown >= Alerts.tickCount ) {
				try { Thread.sleep( 950 ); } catch ( Exception e ) {}

				// Keep waiting while all track points have been sent
				if (  AppState.sendOnNewTrackpoint && this.active
					&& this.lastOk && ( TrackData.trackPointCount == 0 || TrackData.currentTrackIndex == TrackData.trackPointCount - 1 )
					&& this.waitCountdown > 0 )
				{
					this.waitCountdown = Alerts.tickCount + this.retryDelay;
				}
			}
		}

		// Shutting down - issue close connection state calls again for safety
		this.state = 0;
		try {
			if ( in != null ) {
				in.close();
			}
		} catch ( Exception e ) {
			AppState.logError( e.toString(), "WCS4" );
		}

		try {
			if ( out != null ) {
				out.close();
			}
		} catch ( Exception e ) {
			AppState.logError( e.toString(), "WCS4" );
		}

		try {
			if ( con != null ) {
				con.close();
			}
		} catch ( Exception e ) {
			AppState.logError( e.toString(), "WCS4" );
		}

		this.running = false;
	}

	protected final void scheduleNext() {
	
		// Retry at once while unsent track points remain
		if ( TrackData.currentTrackIndex < TrackData.trackPointCount - 2 && TrackData.trackPointCount > 0 ) {
			this.waitCountdown = Alerts.tickCount; // Retry immediately
			this.backoff = Alerts.tickCount + 60; // Backoff expires after 60 ticks
		} else { // Already sent - clear flag
			this.midlet.finishingUpload = false;
		}
	}	

	// Method to process commands
	// @param line the next line from a retrieved response: [Opcode]|[fields...]
	// Opcode list	: C = Control : U = update : W = waypoint : R = round trip complete
	private void processCommand( String line ) {
	
		Tokenizer aux = null;
		String cmd = null;

		try {
			aux = new Tokenizer( line, "|" );
			cmd = aux.token( 0 ).trim();

			// Received waypoint ?
			if ( cmd.equals( "W" )) {

				// Lines with more than 3 fields add or merge a waypoint. Shorter W lines unlink
				// waypoint token 1 from the journey in token 2.
				if ( aux.count() > 3 ) {

					// Replace existing waypoint if present, otherwise add this
					Waypoint w = new Waypoint(
											decodeLineBreaks( aux.token(5) ),
											decodeLineBreaks( aux.token(6) ),
											false,
											Integer.parseInt( aux.token(1) ),
											Double.parseDouble( aux.token(7) ),
											Double.parseDouble( aux.token(8) ),
											Double.parseDouble( aux.token(9) ),
											Integer.parseInt( aux.token(3) ),
											Integer.parseInt( aux.token(4) )
										);

					// Add the timestamp
					w.position.time = Long.parseLong( aux.token(10) ) * 1000L;

					TrackData.addOrMergeWaypoint( w, Integer.parseInt( aux.token(2) ), false, true, true );

				} else {

					// Unlinking waypoint from journey
					TrackData.unlinkWaypoint( Integer.parseInt( aux.token(2) ), Integer.parseInt( aux.token(1) ));
				}

				this.pendingReload = true;

			} else if ( cmd.equals( "L" )) {

				// Live waypoint received ?
				if ( aux.token(7).equals( "" )) {
					// An empty interval field defaults to 120.
					this.liveInterval = 120;
				} else {
					this.liveInterval = Integer.parseInt( aux.token(7) );
				}
				Waypoint w = new Waypoint( 
											decodeLineBreaks( aux.token(2) ),
											decodeLineBreaks( aux.token(3) ),
											true,
											Integer.parseInt( aux.token(1) ),
											Double.parseDouble( aux.token(4) ), 
											Double.parseDouble( aux.token(5) ),
											Double.parseDouble( aux.token(6) ),
											this.liveInterval,
											0
										);

				// Add timestamp if element 8 and 9 are present (contain date and time)
				if ( !aux.token(8).equals( "" ) && !aux.token(9).equals( "" )) {
					w.position.time = AppState.toTimestamp( aux.token(8), aux.token(9) );
				}
				w.refreshDistance();
				TrackData.addWaypoint( w, false, true );

			} else if ( cmd.equals( "E" )) {

				// Received search result waypoint
				TrackData.searchResults.addElement( new Waypoint(
					decodeLineBreaks( aux.token(4) ),
					decodeLineBreaks( aux.token(5) ),
					false,
					0,
					Double.parseDouble( aux.token(6) ),
					Double.parseDouble( aux.token(7) ),
					Double.parseDouble( aux.token(8) ),
					Integer.parseInt( aux.token(2) ),
					9
				));

			} else if ( cmd.equals( "O" )) {

				// Received option list
				aux = new Tokenizer(decodeLineBreaks( aux.token(1)));

				// Update all of the options by creating new string of current option count
				String[] opts = new String[aux.count()];
				for ( int i = 0; i < opts.length; i++ ) {
					opts[i] = aux.next();
				}
				// Keeps the selected route type within the new option list. An empty list gives
				// -1.
				AppState.routingMethod = ( byte )( Math.min( AppState.routingMethod, opts.length - 1 ));
				AppState.routingMethodNames = opts;
				AppState.uiDirty = true;

			} else if ( cmd.equals( "P" )) {

				// Received GeoPoint ?
				if (( this.sentFlags & 0x80000 ) == 0 ) {
				
					// Clear the route on the first point of this response
					TrackData.clearRoute();
					this.sentFlags |= 0x80000;
				}

				GeoPoint g = new GeoPoint( Double.parseDouble( aux.token(2) ), Double.parseDouble( aux.token(3) ), Double.parseDouble( aux.token(4) ));
				// Both "0" and an empty field mean invalid.
				if ( !aux.token(5).equals( "0" ) && aux.token(5).length() > 0 ) {
					g.valid = true;
				}
				g.kind = ( byte ) Byte.parseByte( aux.token(6) );

				if ( aux.token(7) != null ) {
					g.label = decodeLineBreaks( aux.token(7));
					TrackData.routeHasDestination = 1;
				}
				// The server level is halved, so 7 becomes 3.
				if ( aux.token(8) != null ) g.level = ( byte )( Double.parseDouble( aux.token(8)) / 2.0 );
				TrackData.insertRoutePoint( g, -1, false );

			} else if ( cmd.equals( "R" )) {

				// Round trip completed ?
				// Set the status variable
				TrackData.trackStatusText = aux.token(1);
				TrackData.lastWebResponse = Alerts.tickCount;
				this.serverOk = !TrackData.trackStatusText.toUpperCase().startsWith( "ERROR" );
				if ( aux.count() > 2 ) AppState.setStatus( aux.token(2) );

			} else if ( cmd.equals( "D" )) {

				// Received route folder?
				RouteFolder f = new RouteFolder( aux.token(2).trim(), Integer.parseInt( aux.token(1) ));
				TrackData.addOverlay( f, true );

			} else if ( cmd.equals( "F" )) {

				// Received route file ?
				RouteFile f = new RouteFile( aux.token(3).trim(), Integer.parseInt( aux.token(1) ), Integer.parseInt( aux.token(2) ));
				TrackData.addMarker( f, true );
				this.midlet.postCommand((short) 20 );
				this.midlet.postCommand((short) 19 );

			} else if ( cmd.equals( "M" )) {

				AppState.setStatus( aux.token(2) );
				if ( aux.token(3) == null ) {
					Alerts.show( aux.token(1), decodeLineBreaks( aux.token(2)), ( byte ) 1, 0 );
				} else {
					Alerts.show( aux.token(1), decodeLineBreaks( aux.token(2)), aux.token(3).equals( "1" ) ? ( byte ) 2 : ( byte ) 1, 0 );
				}

			} else if ( cmd.equals( "G" )) {

				// Group names - 8 in the order as supplied
				for ( int p = 1; p <= 8; p++ ) {
					if ( aux.token( p ) == null ) {
						AppState.groupNames[p] = "Group " + p;
					} else {
						AppState.groupNames[p] = aux.token( p );
					}
				}

			} else if ( cmd.equals( "T" )) {

				// Bookmark name
				int i ;
				// Out-of-range indexes are ignored. A negative index throws and is logged.
				if (( i = Integer.parseInt( aux.token(1))) < AppState.bookmarkNames.length ) {
					AppState.bookmarkNames[i] = aux.token(2);
					Alerts.refreshMenu();
				}

			} else if ( cmd.equals( "H" )) {

				// Map feature codes in hex
				short[] codes = new short[aux.count() - 1];
				for ( int i = 0; i < codes.length; i++ ) {
					String s;
					if (( s = aux.token( i + 1 )).length() == 0 ) {
						codes[i] = 0;
					} else {
						codes[i] = MapFeature.toRgb565( Integer.parseInt( s, 16 ));
					}
				}

				MapFeature.palette = codes;
				AppState.applyCodes(); // Apply the map feature information
				VectorTile.clearAll(); // Reset any previous tile information

			} else if ( cmd.equals( "V" )) {

				// Received vector map details
				AppState.mapKind = ( byte ) Integer.parseInt(  aux.token(1));
				AppState.mapName = aux.token(2).trim();

				VectorTile.evictUnlicensed();

			} else if ( cmd.equals( "A" )) { // Route Map name and limits

				AppState.routeMap = aux.token(2).trim();
				AppState.mapMinZoom = Byte.parseByte(aux.token(3).trim());
				AppState.mapMaxZoom = Byte.parseByte(aux.token(4).trim());

				// Adjust for return of null when map not yet determined for zoom
				if ( AppState.routeMap.equals( "null" )) AppState.routeMap = null;

				// Reset any failed tile entries when map details received
				MapTile.purgeFailed();
				MapTile.changeZoom(0);

			} else if ( cmd.equals( "C" )) {

				// Control or status return
				if ( aux.token(1) != null ) {

					if ( aux.token(1).equals( "1" )) {

						// Switch to the next transaction method
						AppState.httpMethod = ( byte )(( AppState.httpMethod + 1 ) % 3 );
						AppState.setStatus( "HTTP Error - switching to method " + ( AppState.httpMethod + 1 ));
						if ( AppState.httpMethod > 1 ) {
							AppState.postLimit = 0;
							AppState.urlLimit = 1024;
						}
					} else if ( aux.token(1).equals( "2" )) { // Unused
						
					} else if ( aux.token(1).equals( "3" )) {

						AppState.fastRetry = true; // Use the short retry delay

					} else if ( aux.token(1).equals( "4" )) {

						AppState.serverNotice = aux.token(2);

					} else if ( aux.token(1).equals( "5" )) { // Login success

						// Fields of 0 or 1 characters leave the stored value unchanged.
						if ( aux.token(2) != null && aux.token(2).length() > 1 )
							AppState.userName = aux.token( 2 );

						if ( aux.token(3) != null && aux.token(3).length() > 1 )
							AppState.deviceCode = aux.token( 3 );

						if ( aux.token(4) != null && aux.token(4).length() > 1 )
							AppState.password = decodeLineBreaks( aux.token( 4 ));

						String device = decodeLineBreaks( aux.token(5));
						if ( device == null ) {
							device = "";
						} else {
							device = "\nDevice: " + device;
						}
						Alerts.show( "Login Success!", "Device details set:\n\nUsername: " + AppState.userName + device + "\nDevice Code: " + AppState.deviceCode + "\n\nSettings Stored.\nUse Menu/Web/Enable Web to activate online functions.", ( byte ) 1, 0 );
						AppState.saveSettings( ( OutputStream ) null );
					} else if ( aux.token(1).equals( "6" )) {

						AppState.setStatus( aux.token( 2 ));
					} else if ( aux.token(1).equals( "7" )) {

						TrackData.activeRoutePoint = null;

					} else if ( aux.token(1).equals( "8" )) {

						AppState.logLevel = Byte.parseByte( aux.token( 2 ));
					
					} else if ( aux.token(1).equals( "9" )) {

						// Capture the route map name list
						String[] names = new String[aux.count() - 2];
						// Names start at field 2, so a line "C|9|a|b" gives two names.
						for ( int i = 0; i < names.length; i++ ) {
							names[i] = aux.token( i + 2 );
						}
						AppState.routeMapNames = names;
						AppState.uiDirty = true;

					} else if ( aux.token(1).equals( "10" )) {

						// Capture the route method list
						String[] methods = new String[aux.count() - 2];
						for ( int i = 0; i < methods.length; i++ ) {
							methods[i] = aux.token( i + 2 );
						}
						AppState.routingMethodNames = methods;
						AppState.uiDirty = true;

					} else if ( aux.token(1).equals( "11" )) {

						// Capture the status message
						AppState.statusNote = decodeLineBreaks( aux.token( 2));
						AppState.uiDirty = true;
					}
				}

			} else if ( cmd.equals( "U" )) { // Reply to the status function

				if ( aux.token(1) != null ) {
				
					// 1 with a token to apply, 0 to clear authorisation
					if ( aux.token(1).equals( "1" ) && aux.token(2) != null ) {
						AppState.authToken = aux.token( 2 );
						// A lapsed registration passes null in place of the midlet.
						AppState.applyAuth( AppState.registrationLapsed ? null :this.midlet, false );

					} else if ( aux.token(1).equals( "0" )) { // Clear authorisation flags

						AppState.registrationLapsed = false;
						AppState.authToken = null;
						AppState.uiDirty = true;
					}
				}

			} else if ( cmd.equals( "X" )) { // Cell ID location response

				// A cell fix is used only when no GPS device is connected or parsing, and when
				// cell ID is allowed.
				if ( GpsBluetoothReader.connected || GpsBluetoothReader.sentenceParsed || !AppState.cellIdAllowed ) return;

				try {
					GeoLocation gps = new GeoLocation( Double.parseDouble( aux.token(1) ), Double.parseDouble( aux.token(2) ), Double.parseDouble( aux.token(3) ));
					double disM = GeoLocation.distanceBetween( JourneyTracker.currentPoint, gps );
					// The cell fix is taken when the current fix came from cell ID, or when it
					// lies farther away than the server's accuracy value in field 4.
					if ( GpsBluetoothReader.positionSource == 4 || disM > Double.parseDouble( aux.token(4))) {

						AppState.setStatus( "Location Updated from CellID " + TrackFormat.formatPosition( gps, 3 ));
						GpsBluetoothReader.latitude = gps.latitude;
						GpsBluetoothReader.longitude = gps.longitude;
						GpsBluetoothReader.altitude = gps.altitude;

						GpsBluetoothReader.lastFixDate.setTime( System.currentTimeMillis() );
						GpsBluetoothReader.positionSource = 4; // Cell ID

						// Move the current point to the new fix
						JourneyTracker.currentPoint.latitude = GpsBluetoothReader.latitude;
						JourneyTracker.currentPoint.longitude = GpsBluetoothReader.longitude;
						JourneyTracker.currentPoint.altitude = ( float ) GpsBluetoothReader.altitude;
						JourneyTracker.currentPoint.time = System.currentTimeMillis();
						GeoLocation.updateMotion( JourneyTracker.currentPoint, JourneyTracker.smoothedPoint );
					} else {
						AppState.setStatus( "CellID Location Ignored " + TrackFormat.formatPosition( gps, 3 ) + " Dist: " + TrackFormat.formatDistanceShort( disM ));
					}
				} catch ( Exception e ) {
					AppState.logError( e.toString(), "CELLID" );
				}
			}
		} catch ( Exception e ) {
			AppState.logError( e.toString(), "WPL" );
		}
	}

	protected static String urlEncode( String s ) {

		if ( s != null ) {
			char c;
			StringBuffer buffer = new StringBuffer( s.length());
			for ( int i = 0; i < s.length(); i++ ) {
				// Only ASCII letters and digits pass through. A space becomes "%20" and a newline
				// "%0a" with lower-case hex.
				if ((( c =s.charAt(i)) >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' )) {
					buffer.append(( char ) c );
				} else {
					if (c < 256) {
						buffer.append( "%" );
						if ( c <= 0xF ) buffer.append( "0" );
						buffer.append( Integer.toHexString( c ));
					} else {
						// Characters above 255 are sent as an encoded numeric entity, so 8364
						// becomes "%26%238364%3b".
						buffer.append( "%26%23" + (int) c + "%3b" );
					}
				}
			}
			return buffer.toString();
		}
		// A null input gives an empty string.
		return "";
	}

	private static String htmlEntityEncode( String s ) {

		if ( s != null ) {
			char c;
			StringBuffer buffer = new StringBuffer();
			for ( int i = 0; i < s.length(); i++ ) {
				// Non-ASCII characters become numeric entities, so é becomes "&#233;". The result
				// is then passed through urlEncode.
				if (( c =s.charAt(i)) < 128 ) {
					buffer.append(( char ) c );
				} else {
					buffer.append( "&#" + (int) c  + ";" );
				}				
			}
			return buffer.toString();
		}
		return "";
	}

	// Replace encoded line breaks with newlines
	protected static String decodeLineBreaks( String s ) {

		return Tokenizer.replace( "<br/>", "\n", s );
	}

	// Universal watchdog timer for protection against frozen web connections and delayed generic operations
	protected static void watchdog( Thread showThread ) {
	
		// Add stalled check
		try {
			WebWorker w;
			// Applies only while an exchange is in progress (stallStart > 0). The interrupt aims
			// to break a blocked connection so the run loop can reach its failure handling.
			if (( w = TMJ.engine ).stallStart > 0 && Alerts.tickCount - w.stallStart > 15 ) { // stalled for more than 15 ticks
				w.worker.interrupt();
				AppState.setStatus( "Cancelling Stalled Web Request..." );

			}
		} catch ( Exception e ) {}

		// flush vector tile if required
		try {
			VectorTile.flushTiles();
		} catch ( Exception e ) {}

		// Start any required map tile load thread 
		try {
			MapTile.startLoading( showThread );
		} catch ( Exception e ) {}
	}
}
