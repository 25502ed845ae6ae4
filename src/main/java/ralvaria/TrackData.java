/*
 * Holds the shared in-memory track, waypoint, route and sketch data in static fields and keeps it
 * in step with the device record stores. A new track point goes through addTrackPointChecked into
 * trackPoints. computeTrackSegment then folds it into the totals entry and the per-section
 * statistics, and storeTrackPoint buffers it until flushTrackPoints appends the batch to the track
 * store. Edits that delete, hide, remove, mark or simplify points replace the list, rebuild every
 * section and rewrite the whole store, and trackBusy keeps these rewrites from overlapping one
 * another and new points. Waypoint methods keep waypoints, visibleWaypoints, shownWaypoints,
 * searchResults and the per-category counts consistent and raise proximity alerts. Route methods
 * keep the active point, its neighbours and the route statistics aligned after every edit.
 */
package ralvaria;

import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class TrackData {


    /**
     * Elements are GeoLocation objects. Several methods assign a new Vector here instead of
     * editing the old one, so a reference taken before a rewrite still points at the old list.
     */
    public static Vector trackPoints = new Vector(50, 50);     //Recorded track points
    public static Vector waypoints = new Vector(50, 50);        //All stored waypoints
    public static Vector visibleWaypoints = new Vector(10, 10);   //Waypoints of the active category
    public static Vector shownWaypoints = new Vector(10, 10);       //Waypoints of all visible categories
    public static Vector nearbyWaypoints = new Vector(10, 10); //Waypoints within range of the user for proximity alerts
    public static Vector searchResults = new Vector(10, 10);           //Items found when searching by name
    public static Vector routePoints = new Vector(50, 50);         //The points of the current route
    /**
     * Elements are BoundingBox objects used as accumulators. Entries from 1 on follow track order,
     * and computeTrackSegment appends them as it meets split-flagged points.
     */
    public static Vector trackSections = new Vector(10, 10);           //Track sections; element 0 holds the totals for the whole track
    public static Vector overlays = new Vector(30, 20);
    public static Vector markers = new Vector(30, 20);
    public static Vector sketches = new Vector(0, 10); //The polylines sketched on the map
    public static Waypoint activeWaypoint = null;       //The waypoint the user is navigating to
    public static GeoPoint activeRoutePoint = null;         //The route point the user is navigating to
    public static GeoPoint previousRoutePoint = null;     //The route point before the active one
    public static GeoPoint nextRoutePoint = null;
    public static GeoPoint previousTrackRoutePoint = null;
    /**
     * Each high corner starts at the lowest values and each low corner at the highest, so the
     * first point compared replaces both; recalcRouteStats resets them the same way on every run.
     */
    public static GeoLocation routeHighCorner = new GeoLocation(-90, -180, -10000);
    public static GeoLocation routeLowCorner = new GeoLocation(90, 180, 10000);
    public static GeoLocation aheadHighCorner = new GeoLocation(-90, -180, -10000);
    public static GeoLocation aheadLowCorner = new GeoLocation(90, 180, 10000);
    public static int currentTrackIndex = 0;             //The index in the track points vector of the point flagged as current
    public static int activeRouteIndex = -1;                 //The index in the route point vector of the route point being navigated to
    public static int nextRouteIndex = -1;
    public static int previousRouteIndex = -1;
    public static int noRouteIndex = -1;
    public static int trackCursor = 0;
    /**
     * updateLocationText stores Alerts.currentTime in whole seconds here and compares it with
     * Alerts.tickCount to decide when to reformat locationText.
     */
    public static int routeCursor = 0;           //Controls when to update the location text
    protected static int waypointCount = 0;
    protected static int fullWaypointCount = 0;
    protected static int trackPointCount = 0;                  //The number of recorded track points
    protected static int routeCount = 0;                   //The number of route points
    protected static int trackVersion = 0;
    protected static int markerCount = 0;
    protected static int sketchCount = 0;
    protected static int overlayCount = 0;
    protected static int trackStep = 0;
    /**
     * Indexed by waypoint category (0 to 9). Index 9 is overwritten with the number of search
     * results by countWaypointsByType and searchItems.
     */
    protected static int[] groupCounts = new int[10]; //The counts for each waypoint category
    protected static double currentSpeed = 0;
    protected static double shortTermSpeed = 0;
    protected static double proximityScale = 0;             //The scale factor for waypoint proximity alerts
    protected static double maxSpeed = 0;                      //The maximum speed recorded across the track
    protected static double averageSpeed = 0;                  //The total distance / total time
    protected static double cumulativeDistance = 0;       //The recorded cumulative distance along the track
    protected static double sectionGain = 0;
    protected static double headingSum = 0;
    protected static double rateSum = 0;
    protected static double bearingSum = 0;
    protected static double heading = 0;      //The current heading in degrees from North
    protected static double waypointBearing = 0;       //The bearing to the active waypoint
    protected static double waypointDistance = 0;           //The distance to the waypoint that the user is navigating to
    protected static double routeDistance = 0;
    protected static double routeDuration = 0;
    protected static double routeLength = 0;                    //The length of the route in metres
    protected static double sampleWindow = 5;
    protected static double sampleLimit = 6;
    protected static double stopwatchDistance = 0;
    protected static long stopwatchElapsed = 0;
    protected static double elevationOffset = 0;
    protected static double speedOffset = 0;
    protected static double routeScale;
    protected static double minSpeed = 0;
    protected static double minGradient = 0;
    protected static double speedLimit = 0;              //Maximum speed alarm limit (minSpeed is the minimum)
    protected static double bearingTarget = 0;           //Damped bearing that follows the heading
    protected static double smoothedSpeed = 0;
    protected static double peakSpeed = 0;
    protected static double verticalSpeed = 0;           //Vertical speed in m/s
    protected static double peakVerticalSpeed = 0;       //Smoothed peak of the absolute vertical speed
    protected static double gradient = 0;                //Current slope (rise over run)
    protected static double waypointGradient = 0;        //Slope to the active waypoint
    protected static double routeBearing = 0;            //Bearing to the active route point
    protected static double distanceToActive = 0;        //Distance to the active route point
    protected static double routeGradient = 0;           //Slope to the active route point
    protected static double headingDelta = 0;            //Angle between heading and route point bearing, 0..180
    protected static double routeDeviation = 0;          //Distance from the current route leg
    protected static double routeRemaining = 0;          //Distance to the next flagged route point
    protected static double pendingDistance = 0;         //Distance since the last checkpoint
    protected static float sunAltitude = 0;
    protected static float sunAzimuth = 0;
    protected static float moonAltitude = 0;
    protected static float moonAzimuth = 0;
    protected static int lastUpdateSeconds = 0;          //Sky values time, epoch seconds (0 = never)
    protected static int lastNewMoon = 0;
    protected static int nextNewMoon = 0;
    protected static int nextFullMoon = 0;
    protected static int updateCount = 0;
    protected static int requestCount = 0;               //Web and tile requests
    protected static int responseCount = 0;
    protected static int errorCount = 0;
    protected static int lastWebResponse = 0;            //Alerts.tickCount of the last web reply
    protected static int routeHasDestination = 0;        //1 if the last route point is the destination
    protected static int gpsStatusCount = 0;
    protected static long gpsDataBytes = 0;
    protected static long bytesSent = 0;
    protected static long bytesQueued = 0;               //All bytes sent
    protected static long bytesReceived = 0;
    protected static long totalBytesReceived = 0;
    protected static float sketchScale = 0;
    protected static float sketchAngle = 0;
    protected static float sketchX = 0;
    protected static float sketchY = 0;
    protected static int routeStart = 0;
    protected static int routeEnd = 0;
    protected static int sketchStart = 0;
    protected static int sketchEnd = 0;
    protected static float routeAscent = 0;       //The ascent for the selected route
    protected static float routeDescent = 0;      //The descent for the selected route
    protected static long trackDuration = 0;   //The total time of the recorded track, excluding section breaks
    protected static long lastSaveTime = 0;
    protected static long lastLoadTime = 0;
    protected static long removedDistance = 0;
    protected static long lastAlertTime = 0;
    protected static long lastTickTime = 0;
    protected static long sessionStart = 0;
    protected static byte routeMode = 0;
    private static int lastProximityTick = 0; //The clock tick of the last proximity check
    private static short proximityCursor = 0; //Controls checking the waypoints for proximity in blocks
    protected static String trackStatusText = "";
    protected static String locationText = "";         //The current location as a short string
    protected static String sketchText = "";
    protected static MapFeature nearestRouteSegment = null;
    /**
     * Holds the last 5-second bucket of Alerts.currentTime, taken modulo 100, for which
     * updateCurrentPlace ran.
     */
    private static byte nearestTick = 0;
    //Speed (m/s) and calorie rate pairs from row 1 on; row 0 holds the uphill and downhill gradient factors
    protected static final float[][] speedGradientTable = {{1.0F, -0.75F}, {0.0F, 1.0F}, {1.1176F, 3.0F}, {1.34112F, 3.3F},
            {1.56464F, 3.8F}, {1.78816F, 5.0F}, {2.01168F, 6.3F}, {2.2352F, 8.0F}, {2.324608F, 9.0F}, {2.68224F, 10.0F},
            {2.995168F, 11.0F}, {3.12928F, 11.5F}, {3.3528F, 12.5F}, {3.57632F, 13.5F}, {3.844544F, 14.0F},
            {4.02336F, 15.0F}, {4.4704F, 16.0F}, {4.872736F, 18.0F}, {8.9408F, 50.0F}};
    /**
     * Same layout as speedGradientTable. Row 0 gives an uphill factor of 0.5 and a downhill factor
     * of -0.2, so a 10% uphill scales the rate by 1.05 and a 10% downhill by 0.98.
     */
    protected static final float[][] walkingCalorieTable = {{0.5F, -0.2F}, {0.0F, 1.0F}, {1.1176F, 3.0F}, {1.34112F, 3.3F},
            {1.56464F, 3.8F}, {1.78816F, 5.0F}, {2.01168F, 6.3F}, {2.2352F, 8.0F}, {3.57632F, 15.0F}};
    /**
     * Same layout for cycling. A 10% uphill scales the rate by 1 + 0.1 * 2.0 = 1.2, and a 10%
     * downhill by 1 - (-0.1) * (-4.0) = 0.6.
     */
    protected static final float[][] cyclingCalorieTable = {{2.0F, -4.0F}, {0.0F, 1.0F}, {2.2352F, 5.0F}, {4.4704F, 6.0F},
            {5.36448F, 8.0F}, {6.25856F, 10.0F}, {7.15264F, 12.0F}, {8.9408F, 16.0F}, {13.4112F, 25.0F},
            {22.352F, 50.0F}};

    /**
     * Only saveRoute writes this here, setting it back to 0 after storing the route.
     */
    private static int routeDirtyCount = 0;
    protected static int waypointChangeCount = 0;                     //The number of waypoint changes since the last save

    /**
     * Replaced with a new buffer before each rewrite of the track store, so points buffered for
     * the old store contents are never appended to the new ones.
     */
    private static RecordBuffer trackRecordStream = new RecordBuffer(1024); //Buffers new track points before they are stored
    private static int pendingRecordCount = 0;            //Number of track points held in trackRecordStream
    /**
     * Set while a method replaces or rewrites trackPoints and the track store. Other track edits
     * and new points return at once while it is set.
     */
    private static boolean trackBusy = false;

    static {
        // Makes sure trackSections holds the totals entry and a second entry before the first
        // point is added.
        initTrackSections();
    }

    /**
     * Delegates with storing, segment computation and the limit check all enabled. It then calls
     * MapRenderer.addDelay(5) whenever trackPointCount is a multiple of 15, such as after points
     * 15, 30 and 45, and also when the count is still 0.
     */
    public static void addTrackPoint(GeoLocation point, boolean allowClear, boolean reorganise)
    {
        addTrackPointChecked(point, true, true, true);
        if (trackPointCount % 15 ==0) {
            MapRenderer.addDelay(5);
        }
    }

//Inserts the point into trackPoints if space
    public static void addTrackPointChecked(GeoLocation point, boolean allowClear, boolean reorganise, boolean checkLimit)
    {
        // A point offered during a rewrite is dropped, not queued.
        if (trackBusy) return;
        // A maxTrackPoints of 0 turns recording off completely.
        if (AppState.maxTrackPoints==0) return;
        // In the locked state the alert appears when the list holds 99 points, but the 100th point
        // is still added. From 100 points on, nothing more is added.
        if (! AppState.unlocked && checkLimit) {
            if (trackPoints.size() == 99) {
                Alerts.show("Trackpoint Limit Reached", "The recorded track has reached the limit of 100 trackpoints. Please " +
                        "Clear the track (Menu/Clear/Track) or upgrade to the Full Version to remove this limit " +
                        "(see www.gps-logger.example for details).", (byte) 8, 0);
            } else if (trackPoints.size() >= 100) {
                return;
            }
        } else if (AppState.unlocked && trackPoints.size()>=AppState.maxTrackPoints) { //Full version limit
            // Example: maxTrackPoints 4000 gives lowerLimit 1000 and batchSize 1333.
            int lowerLimit = AppState.maxTrackPoints/4;
            int batchSize = AppState.maxTrackPoints/3;
            try {
               // Size above 2 means the totals entry plus at least two sections. If the first
               // section holds fewer than batchSize points, only that section is deleted;
               // trackBusy is still false here, so deleteTrackSection runs.
               if (trackSections.size() > 2 && ((BoundingBox) trackSections.elementAt(1)).pointCount < batchSize) {
                    deleteTrackSection(1, null); //Clear the first section, not the whole track
               } else if (trackPoints.size() > lowerLimit && ! trackBusy) { //Drop the oldest quarter of the track
                    // Blocks other track edits while the list is replaced and the store rewritten.
                    trackBusy = true;
                    Vector shortTrackPoints = new Vector(50, 50);
                    // Copies from index lowerLimit on. With maxTrackPoints 4000, the oldest 1000
                    // points are dropped and 3000 remain before the new point.
                    for (int i= lowerLimit; i < trackPoints.size(); i++) {
                        shortTrackPoints.addElement(trackPoints.elementAt(i));
                    }
                    trackPoints = shortTrackPoints;
                    // Sections are recomputed from the shortened list, because they still describe
                    // the dropped points.
                    rebuildTrackSections();
                    // The buffer and the store are cleared together, and every kept point is then
                    // written again below.
                    trackRecordStream = new RecordBuffer(1024);
                    pendingRecordCount =0;
                    try {AppState.resetStore("TMJTrackpoints");} catch (Exception e) {}
                    for (int i= 0; i < trackPoints.size(); i++) {
                        // Points the current index at whichever kept point carries flag 4. If none
                        // carries it, currentTrackIndex keeps its old value.
                        if (((GeoLocation) trackPoints.elementAt(i)).hasFlag(4)) {
                            currentTrackIndex = i;
                        }
                            storeTrackPoint((GeoLocation) trackPoints.elementAt(i));
                    }
                    trackBusy = false;
                }
            } catch (Exception e) {
                AppState.logError(e.toString(), "CSTP");
                trackBusy = false;
            }

        }

        // The point is appended even when the trimming above failed and logged.
        trackPoints.addElement(point);
        // Updates the sections for just the new last segment. Without it, the statistics stay
        // stale until the next rebuildTrackSections.
        if (reorganise && trackPoints.size() > 1) computeTrackSegment(trackPoints.size()-1);
        trackPointCount = trackPoints.size();
        // allowClear decides whether the point also goes to the record store.
        if (allowClear) storeTrackPoint(point);
    }

    private static void storeTrackPoint(GeoLocation point) {
        // The write order (latitude, longitude, altitude, time, flags) is the record layout of the
        // track store.
        trackRecordStream.writeDouble(point.latitude);
        trackRecordStream.writeDouble(point.longitude);
        trackRecordStream.writeDouble(point.altitude);
        trackRecordStream.writeLong(point.time);
        trackRecordStream.writeInt(point.flags);
        pendingRecordCount++;

        // The batch is written on the 21st buffered point, so each full record holds 21 points.
        if (pendingRecordCount > 20) {
            flushTrackPoints();
        }

    }

    /**
     * Starting takes a checkpoint from JourneyTracker.currentPoint, stamped with the current time,
     * and zeroes stopwatchElapsed. Stopping saves the checkpoint before clearing
     * AppState.recording.
     */
    protected static void setRecording(boolean active) {
        if (active) {
            JourneyTracker.checkpoint = JourneyTracker.currentPoint.copy();
            JourneyTracker.checkpoint.time = System.currentTimeMillis();
            stopwatchElapsed = 0;
            AppState.recording = true;
        } else {
            JourneyTracker.saveCheckpoint();
            AppState.recording = false;
        }
    }

    /**
     * Zeroes the stopwatch and session values and restarts the checkpoint from the current point
     * at the current time, without touching the recorded track.
     */
    protected static void resetTrack() {
        stopwatchDistance = 0;
        stopwatchElapsed = 0;
        sessionStart = 0;
        JourneyTracker.checkpoint = JourneyTracker.currentPoint.copy();
        JourneyTracker.checkpoint.time = System.currentTimeMillis();
    }

    /**
     * Appends all buffered points as one record. Nothing is written when no points are pending.
     */
    protected static void flushTrackPoints() {
        if (pendingRecordCount == 0) return;

        try {
            // The store is created if it does not exist yet.
            RecordStore currentStore = RecordStore.openRecordStore("TMJTrackpoints", true);
            currentStore.addRecord(trackRecordStream.getData(), 0, trackRecordStream.getSize());
            currentStore.closeRecordStore();
        } catch (Exception e) {
            AppState.logError(e.toString(), "SRPTS");
        }
        // The buffer is emptied even after a failed write. The points then stay in trackPoints but
        // are missing from the store until a rewrite.
        trackRecordStream = new RecordBuffer(1024);
        pendingRecordCount =0;
    }

    /**
     * Rebuilds the list of every waypoint whose category is visible. Search results are added only
     * when category 9 is visible.
     */
    public static void refreshShownWaypoints() {
        shownWaypoints.removeAllElements();
        for (int i= 0; i < waypoints.size(); i++) {
            if (AppState.categoryVisible[((Waypoint) waypoints.elementAt(i)).category] ) {
                shownWaypoints.addElement(waypoints.elementAt(i));
            }
        }
        if (AppState.categoryVisible[9] && searchResults != null && searchResults.size() > 0) {
            for (int i = 0; i < searchResults.size(); i++) {
                shownWaypoints.addElement(searchResults.elementAt(i));
            }
        }
        // Releases spare capacity left from earlier, larger contents.
        shownWaypoints.trimToSize();

    }

    /**
     * Finds the map segment nearest to the smoothed position, at most once per 5-second bucket of
     * Alerts.currentTime.
     */
    protected static void updateCurrentPlace() {
        // Example: currentTime 123456 ms gives bucket 24. Any other call during the same 5 seconds
        // returns here.
        if (Alerts.currentTime / 5000 % 100 == nearestTick) return;

        nearestTick = (byte) (Alerts.currentTime / 5000 %100);

        // The current segment is kept while it still passes hitTest with tolerance 2 at the
        // smoothed position, so the tile search below is skipped.
        if (nearestRouteSegment != null && nearestRouteSegment.hitTest(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 2)) {
            return;
        }
        // Searches a box of 0.001 by 0.001 around the position. No hit clears nearestRouteSegment.
        PointSelection newSel = VectorTile.findNearestItem(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 0.001, 0.001, true, true, false);
        if (newSel == null) {
            nearestRouteSegment = null;
        } else {
            nearestRouteSegment = newSel.segment;
        }
    }

    /**
     * Builds a new Vector with either the search results (category 9) or the waypoints of the
     * active category, and then swaps the reference.
     */
    protected static void refreshVisibleWaypoints() {
        if (Alerts.activeCategory == 9) {
            Vector newWaypoints = new Vector(searchResults.size());
            for (int i= 0; i < searchResults.size(); i++) {
                newWaypoints.addElement(searchResults.elementAt(i));
            }
            visibleWaypoints = newWaypoints;
        } else {
            // groupCounts only sizes the new Vector. A stale count does not limit how many
            // waypoints are copied.
            Vector newWaypoints = new Vector(groupCounts[Alerts.activeCategory]); //Copy across the waypoints of this category
            for (int i= 0; i < waypoints.size(); i++) {
                if (Alerts.activeCategory == ((Waypoint) waypoints.elementAt(i)).category) {
                    newWaypoints.addElement(waypoints.elementAt(i));
                }
            }

            visibleWaypoints = newWaypoints;
        }
    }

    /**
     * Avoids rebuilding the visible list when the changed category is not on screen.
     */
    protected static void refreshIfActive(int category) {
        if (Alerts.activeCategory == category) refreshVisibleWaypoints();
    }

    //Shows the waypoints of the given category (9 = search results)
    protected static void selectWaypointType(int category) {
        Alerts.activeCategory = (byte) category;
        refreshVisibleWaypoints();
    }

    /**
     * Recounts from scratch. fullWaypointCount becomes the category 0 count and waypointCount
     * everything else in waypoints.
     */
    public static void countWaypointsByType() {
        groupCounts = new int[10];
        for (int i= 0; i < waypoints.size(); i++) {
            groupCounts[((Waypoint) waypoints.elementAt(i)).category] ++;
        }
        fullWaypointCount = groupCounts[0];
        waypointCount = waypoints.size() - fullWaypointCount;
        // Category 9 holds the search-result count, replacing any count of waypoints stored with
        // category 9.
        groupCounts[9] = searchResults.size();
    }

    /**
     * Clears flag 4 on every point, sets the current index to 0 and, when the main canvas exists,
     * lets it reset its own track index.
     */
    public static void resetTrackIndex() {
        //Reset the current flag for all track points
        for (int i= 0; i < trackPoints.size(); i++) {
            ((GeoLocation) trackPoints.elementAt(i)).setFlag(4, false);
        }
        currentTrackIndex = 0;
        if (TMJ.mainCanvas !=null) {
            TMJ.mainCanvas.resetTrackIndex();
        }
    }

    /**
     * Empties the track in memory and in the store and zeroes the track statistics. trackBusy is
     * released in finally, even when a step throws.
     */
    public static void clearTrack() {
        if (trackBusy) return;
        try {
            trackBusy = true;
            // The distance of the cleared track, read from section 0's distance, is carried
            // into removedDistance before the sections are reset.
            if (trackSections.size()>0) removedDistance+= (long)((BoundingBox) trackSections.firstElement()).distance;
            // The sections are reset before the points are cleared.
            initTrackSections();
            trackPointCount = 0;
            trackPoints.removeAllElements();
            trackPoints.trimToSize();
            maxSpeed = 0;
            cumulativeDistance = 0;
            averageSpeed = 0;
            trackDuration = 0;
            currentTrackIndex = 0;
            JourneyTracker.resetStartTime();

            // Buffered points are discarded before the store is cleared, so none reach the emptied
            // store.
            trackRecordStream = new RecordBuffer(1024); //Buffered points belong to the cleared track
            pendingRecordCount = 0;
            AppState.clearStore("TMJTrackpoints");
        } catch (Exception e) {
            AppState.logError(e.toString(), "CT");
        } finally {
            trackBusy = false;
        }
    }

    /**
     * Writes the store anew from trackPoints, without rebuilding sections or changing
     * currentTrackIndex.
     */
    public static void reloadTrack() {
        if (trackBusy) return;
        try {
            // Rewrites the store from the in-memory points. This does not set trackBusy, but it
            // does clear it at the end.
            // Buffered points are dropped: every point is stored again below.
            trackRecordStream = new RecordBuffer(1024);
            pendingRecordCount = 0;
            AppState.resetStore("TMJTrackpoints");
            for (int i= 0; i < trackPoints.size(); i++) {
                    storeTrackPoint((GeoLocation) trackPoints.elementAt(i));
            }
        } catch (Exception e) {
            AppState.logError(e.toString(), "CT");
        } finally {
            trackBusy = false;
        }
    }

    /**
     * Assigns a new Vector, so totals from the previous track are not carried over.
     */
    private static void initTrackSections() {
        BoundingBox section0 = new BoundingBox();
        BoundingBox section1 = new BoundingBox();
        Vector newSections = new Vector(10, 10);
        newSections.addElement(section0); //Cumulative total section
        newSections.addElement(section1);
        trackSections = newSections;
    }

    /**
     * Example: split flags at points 10 and 20 give sections 1 = [0..9], 2 = [10..19] and 3 =
     * [20..]. hideTrackSection(1) clears the flag on point 10, so sections 1 and 2 become one.
     */
    public static void hideTrackSection(int sectionIndex) {
        if (trackBusy) return;
        trackBusy = true;
        GeoLocation trackPoint;

        //Clear the split flag that ends the given section
        int lastSection = 1;
        // Sections are numbered as deleteTrackSection numbers them (section 1 starts at point 0).
        // The flag that opens section sectionIndex + 1 is cleared, merging it into sectionIndex.
        for (int i = 0; i < trackPoints.size(); i++) {
            // Point 0 is skipped even when flagged, because it opens section 1 anyway.
            trackPoint = (GeoLocation) trackPoints.elementAt(i);
            if (trackPoint.hasFlag(8) && i > 0) {
                if (sectionIndex == lastSection) trackPoint.setFlag(8, false);
                lastSection++;
            }
        }
        // The sections are rebuilt before the store rewrite, so the counts match the new split
        // flags.
        rebuildTrackSections();

        trackRecordStream = new RecordBuffer(1024);
        pendingRecordCount =0; //Stop any points being added to the store
        try {AppState.resetStore("TMJTrackpoints");} catch (Exception e) {}


        //Write the new list to the data store
        for (int i = 0; i < trackPoints.size(); i++) {
            // A rewrite also re-finds the current point by its flag 4.
            if (((GeoLocation) trackPoints.elementAt(i)).hasFlag(4)) currentTrackIndex = i;
             storeTrackPoint((GeoLocation) trackPoints.elementAt(i));
        }
        trackBusy = false;
    }

    /**
     * Example: with split flags at points 10 and 20, deleteTrackSection(2, null) drops points 10
     * to 19, and points 20 and later form the new section 2.
     */
    public static void deleteTrackSection(int sectionIndex, Alerts alerts) {
        if (trackBusy) return;
        trackBusy = true;
        Vector newTrackPoints = new Vector(50, 50);
        GeoLocation trackPoint;

        //Keep every point that does not belong to the given section
        int lastSection = 0;

        // The section's distance field is added to removedDistance before the points are
        // removed.
        removedDistance = removedDistance + (long)((BoundingBox) trackSections.elementAt(sectionIndex)).distance;
        // removedDistance is read from the old sections above, because rebuildTrackSections
        // replaces them. Point 0 and each split-flagged point start the next section number,
        // matching the numbering in trackSections.
        for (int i = 0; i < trackPoints.size(); i++) {
            trackPoint = (GeoLocation) trackPoints.elementAt(i);
            if (trackPoint.hasFlag(8) || i == 0) {
                lastSection++;
            }
            if (sectionIndex != lastSection) {
                newTrackPoints.addElement(trackPoint);
            }
        }
        trackPoints = newTrackPoints;
        rebuildTrackSections();


        trackRecordStream = new RecordBuffer(1024);
        pendingRecordCount =0; //Stop any points being added to the store
        try {AppState.resetStore("TMJTrackpoints");} catch (Exception e) {}


        //Write the new list to the data store
        for (int i = 0; i < trackPoints.size(); i++) {
            if (((GeoLocation) trackPoints.elementAt(i)).hasFlag(4)) currentTrackIndex = i;
            storeTrackPoint((GeoLocation) trackPoints.elementAt(i));
        }
        // When a caller passes its Alerts instance, the graph view is reset to match the shortened
        // track.
        if (alerts != null) alerts.graphView.reset();
        trackBusy = false;
    }

    /**
     * Invalid indexes and calls during a rewrite do nothing.
     */
    public static void removeTrackPoint(int pointIndex) {
        if (pointIndex < 0 || pointIndex >= trackPoints.size() || trackBusy) return;
        trackBusy = true;

        // Keeps the current index on the same point after the removal shifts later points down by
        // one.
        if (currentTrackIndex > pointIndex) currentTrackIndex--;
        trackPoints.removeElementAt(pointIndex);
        rebuildTrackSections();

         //Stop any points being added to the store
        trackRecordStream = new RecordBuffer(1024);
        pendingRecordCount = 0;

        try {AppState.resetStore("TMJTrackpoints");} catch (Exception e) {}

        //Write the new list to the data store
        for (int i = 0; i < trackPoints.size(); i++) {
            // Any point carrying flag 4 overrides the adjusted index from above.
            if (((GeoLocation) trackPoints.elementAt(i)).hasFlag(4)) currentTrackIndex = i;
            storeTrackPoint((GeoLocation) trackPoints.elementAt(i));
        }

        trackBusy = false;
    }

    /**
     * Setting the split flag on a point starts a new section there, and clearing it joins that
     * point's section to the one before.
     */
    public static void toggleTrackPointMark(int pointIndex) {
        if (pointIndex < 0 || pointIndex >= trackPoints.size() || trackBusy) return;
        trackBusy = true;

        //Toggle the split flag of the point
        ((GeoLocation) trackPoints.elementAt(pointIndex)).setFlag(8,
                    ! ((GeoLocation) trackPoints.elementAt(pointIndex)).hasFlag(8));

        // The sections must be rebuilt because the split points changed.
        rebuildTrackSections();

         //Stop any points being added to the store
        trackRecordStream = new RecordBuffer(1024);
        pendingRecordCount = 0;

        try {AppState.resetStore("TMJTrackpoints");} catch (Exception e) {}

        //Write the new list to the data store
        for (int i = 0; i < trackPoints.size(); i++) {
            if (((GeoLocation) trackPoints.elementAt(i)).hasFlag(4)) currentTrackIndex = i;
            storeTrackPoint((GeoLocation) trackPoints.elementAt(i));
        }

        trackBusy = false;
    }

    /**
     * Clears the navigation state first, then the points and route statistics.
     */
    public static void clearRoute() {
        try {
            resetRoute();
            routePoints.removeAllElements();
            routePoints.trimToSize();
            routeCount = 0;
            routeLength = 0;
            routeAscent = 0;
            routeDescent = 0;
            routeMode = 0;
            routeHasDestination = 0;
            // With routePoints now empty, saveRoute deletes the route store and returns without
            // writing.
            saveRoute(true); //Clear RMS file
        } catch (Exception e) {
            AppState.logError(e.toString(), "CR");
        }
    }

    /**
     * The shown list is rebuilt so that the cleared results disappear from the map.
     */
    protected static void clearSearchResults() {
        searchResults.removeAllElements();
        searchResults.trimToSize();
        refreshShownWaypoints();
    }

    /**
     * A negative category clears every waypoint and both waypoint store families. Otherwise only
     * the given category is removed, and the rest is written back.
     */
    public static void deleteWaypoints(int category){ //Category <0 for all
        try {
            if (category < 0) {
                activeWaypoint = null;
                shownWaypoints.removeAllElements();
                shownWaypoints.trimToSize();
                waypoints.removeAllElements();
                waypoints.trimToSize();
                visibleWaypoints.removeAllElements();
                visibleWaypoints.trimToSize();
                waypointCount = 0;
                fullWaypointCount = 0;
                // Recounting the empty lists also resets groupCounts, including index 9.
                countWaypointsByType();
                AppState.purgeStore("Waypoints");
                AppState.purgeStore("WPTS-");

            } else {
                activeWaypoint = null;
                Waypoint sourceWaypoint;
                for (int i = 0; i < waypoints.size(); i++) {
                    sourceWaypoint = (Waypoint) waypoints.elementAt(i);
                    if (sourceWaypoint.category == category) {
                        // The decrement makes the loop test index i again, because the next
                        // element has shifted into it.
                        waypoints.removeElementAt(i --);
                    }
                }
                for (int i = 0; i < visibleWaypoints.size(); i++) {
                    sourceWaypoint = (Waypoint) visibleWaypoints.elementAt(i);
                    if (sourceWaypoint.category == category) {
                        visibleWaypoints.removeElementAt(i --);
                    }
                }

                refreshShownWaypoints();
                countWaypointsByType();
                AppState.purgeStore("Waypoints");
                // allWaypoints true skips the change-count threshold, so the remaining waypoints
                // are written at once after the purge.
                saveWaypoints(true, false);
            }
        } catch (Exception e) {
            AppState.logError(e.toString(), "CW");
        }
        // The main canvas is refreshed after both branches and after a logged failure.
        TMJ.mainCanvas.refreshView();

    }

    //Adds a waypoint; a matching linked waypoint is updated instead
    protected static int addWaypoint(Waypoint newWaypoint, boolean countChange, boolean setNearest) {
        // The setNearest argument is passed on as merge. checkVisible is true, so the locked-state
        // limit applies.
        return addOrMergeWaypoint(newWaypoint, 0, countChange, setNearest, true);
    }

    protected static int addWaypointDefault(Waypoint newWaypoint, boolean countChange, boolean setNearest, boolean checkVisible) {
        // Adds without merging, without counting a change and without the locked-state limit
        // check. Its own boolean arguments are not passed on.
        return addOrMergeWaypoint(newWaypoint, 0, false, false, false);
    }

    /**
     * Updates the first matching waypoint in place when merging is allowed. Otherwise it appends
     * the new one and updates the counters. Returns the list size, also after a logged failure.
     */
    protected static int addOrMergeWaypoint(Waypoint newWaypoint, int oldId, boolean countChange, boolean merge, boolean checkVisible) {
        boolean existingWaypointUpdated = false;
        try {
            // A waypoint with key 0 is never merged and is always added as a new entry.
            if (newWaypoint.key != 0 && merge) {
                Waypoint originalWaypoint;
                for (int i= 0; i < waypoints.size(); i++) {
                    originalWaypoint = (Waypoint) waypoints.elementAt(i);
                    // A match needs the same flag 1 state and either the same key or, when oldId
                    // is nonzero, a key equal to oldId.
                    if (originalWaypoint.hasFlag(1) == newWaypoint.hasFlag(1) &&
                        (originalWaypoint.key == newWaypoint.key ||
                        originalWaypoint.key == oldId && oldId != 0)) {
                        // The existing object keeps its place in every list, so no counts or lists
                        // change.
                        originalWaypoint.copyFrom(newWaypoint);
                        existingWaypointUpdated = true;
                        if (countChange) {
                            waypointChangeCount++;
                        }
                        break;
                    }
                }
            }
            if (! existingWaypointUpdated) {
                // waypointCount above 14 means 15 are stored. Waypoints with flag 1 and calls with
                // checkVisible false are not limited.
                if (! newWaypoint.hasFlag(1) && !AppState.unlocked && waypointCount > 14 && checkVisible) {
                    Alerts.show("15 Waypoints Limit", "The Basic Version of TMJ-Mobile supports " +
                            "up to 15 waypoints. Please delete an existing waypoint or upgrade to the Full Version to allow " +
                            "more waypoints to be stored (see www.gps-logger.example for details).", (byte) 8, 0);
                } else {
                    // Only shownWaypoints is extended here. visibleWaypoints is rebuilt by
                    // refreshVisibleWaypoints or refreshIfActive.
                    waypoints.addElement(newWaypoint); //Does not check for duplicate waypoints
                    if (AppState.categoryVisible[newWaypoint.category]){
                        shownWaypoints.addElement(newWaypoint);
                    }
                    if (newWaypoint.hasFlag(1)) {
                        fullWaypointCount++;
                    } else {
                        waypointCount++;
                    }
                    groupCounts[newWaypoint.category]++;
                    if (countChange) {
                        waypointChangeCount++;
                    }
                }
            }
        } catch (Exception e) {
            AppState.logError(e.toString(), "ADW");
        }
        MapRenderer.resetDelay();
        // The returned size is the same whether the waypoint was merged, added or refused.
        return waypoints.size();
    }

    /**
     * Acts on the first waypoint found, then returns. A waypoint without flag 1 and key oldId gets
     * key newId when newId is nonzero. Otherwise the first waypoint with key newId is matched.
     * Flag 2 is cleared on the waypoint, flags 2 and 4 on its position, and one change is counted.
     */
    protected static void unlinkWaypoint(int oldId, int newId) {
        Waypoint waypoint;
        for (int i = 0; i < waypoints.size(); i++) {
            waypoint = (Waypoint) waypoints.elementAt(i);
            if (waypoint.key == oldId && ! waypoint.hasFlag(1)) {
                if (newId != 0) waypoint.key = newId;
                waypoint.setFlag(2, false);
                waypoint.position.setFlag(2, false);
                waypoint.position.setFlag(4, false);
                waypointChangeCount++;
                return;
            } else if (waypoint.key == newId && newId != 0) {
                waypoint.setFlag(2, false);
                waypoint.position.setFlag(2, false);
                waypoint.position.setFlag(4, false);
                waypointChangeCount++;
                return;
            }
        }

    }

    /**
     * Keeps a single Last Location waypoint, found by the marker text in its description, and
     * moves it to the smoothed position. Returns its name.
     */
    protected static String saveLastLocation() {
        Waypoint lastLocWptTmp = null;
        Waypoint w;
        for (int i= 0; i < waypoints.size(); i++) {
            w = (Waypoint) waypoints.elementAt(i);
            if (w.description != null && w.description.indexOf("***#***") >= 0) {
                lastLocWptTmp = w;
                break;
            }
        }

        // The marker is written back into the description, so the next call finds and updates this
        // waypoint instead of adding another.
        String desc = "Updated: " + TrackFormat.formatDateTime(null, 3, true)
                + "\n\n***#***";

        if (lastLocWptTmp == null) {
            lastLocWptTmp = new Waypoint("Last Location", desc, false, 0,
                    JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, JourneyTracker.smoothedPoint.altitude, 0, 1);
            lastLocWptTmp.position.time = JourneyTracker.smoothedPoint.time;
            lastLocWptTmp.setFlag(2, true);
            // merge is false here, so the waypoint is always appended.
            addWaypoint(lastLocWptTmp, true, false);
        } else {
            lastLocWptTmp.description = desc;
            lastLocWptTmp.position.latitude = JourneyTracker.smoothedPoint.latitude;
            lastLocWptTmp.position.longitude = JourneyTracker.smoothedPoint.longitude;
            lastLocWptTmp.position.altitude = JourneyTracker.smoothedPoint.altitude;
            lastLocWptTmp.position.time = JourneyTracker.smoothedPoint.time;
            lastLocWptTmp.setFlag(2, true);
        }
        // The waypoint is also saved on its own through AppState.saveWaypoint, independent of the
        // bulk saveWaypoints.
        AppState.lastLocationDirty = true;
        refreshVisibleWaypoints();
        AppState.saveWaypoint(lastLocWptTmp);
        return lastLocWptTmp.name;
    }


    /**
     * Rebuilds nearbyWaypoints from scratch and sets proximityCursor to 0, so the next
     * checkProximityAlerts scans every waypoint.
     */
    protected static void clearSearchLocks() {
        nearbyWaypoints.removeAllElements();
        nearbyWaypoints.trimToSize();
        double triggerDistance = proximityScale*90 + 2 * AppState.proximityRadius;
        Waypoint waypoint;
        for (int i= 0; i < waypoints.size(); i++) {
            waypoint = (Waypoint) waypoints.elementAt(i);
            if (AppState.categoryEnabled[waypoint.category]){
                // Distances are recomputed only when older than 10 clock ticks.
                if (waypoint.lastUpdateTick < Alerts.tickCount - 10) {
                    waypoint.refreshDistance();
                }
                // Leaving the radius clears the alerted flag (32), so the waypoint can alert again
                // on return.
                if (waypoint.distance> AppState.proximityRadius) waypoint.position.setFlag(32, false);
                if (waypoint.distance< triggerDistance) nearbyWaypoints.addElement(waypoint);
            }
        }
        proximityCursor = 0;
    }

    //Collects the waypoints near the user and alerts for the nearest one within the proximity radius
    protected static void checkProximityAlerts() {
        try {
            // The first pass after a reset (cursor 0) runs even within the same tick.
            if (proximityCursor > 0 && lastProximityTick == Alerts.tickCount) return; //Only once per clock tick
            lastProximityTick = Alerts.tickCount;

            Waypoint waypoint;
            Waypoint alertWaypoint = null;
            int start;
            int step;
            // Example: proximityScale 0.5 and radius 100 m give 0.5 * 90 + 2 * 100 = 245 m.
            double triggerDistance = proximityScale*90 + 2 * AppState.proximityRadius;

            if (proximityCursor ==0 ){ //First pass checks every waypoint
                start = 0;
                step=1;
           } else if (waypoints.size() > 60) { //Later passes check a slice of the waypoints
                // Later passes sample every 15th or 30th waypoint, starting at cursor % step, so
                // each waypoint is looked at once in step passes.
                step = 30;
                // Example with 100 waypoints and cursor 7: step 30, start 7, so indices 7, 37, 67
                // and 97 are checked on this pass.
                start = proximityCursor % step;
            } else {
                step = 15;
                start = proximityCursor % step;
            }
            // The wrap at 30000 keeps the short cursor positive. A value of 0 after a wrap
            // triggers another full pass.
            proximityCursor = (short)((proximityCursor +1)% 30000);
            for (int i= start; i < waypoints.size(); i+=step) {
                waypoint = (Waypoint) waypoints.elementAt(i);

                if ( AppState.categoryEnabled[waypoint.category]){
                    // This loop only adds candidates. Stale entries are removed in the loop below.
                    if (GeoLocation.groundDistance(waypoint.position, JourneyTracker.smoothedPoint) < triggerDistance) {
                        if (! nearbyWaypoints.contains(waypoint)) nearbyWaypoints.addElement(waypoint);
                    }
                }
            }
            for (int i= 0; i < nearbyWaypoints.size(); i++) {
                waypoint = (Waypoint) nearbyWaypoints.elementAt(i);
                waypoint.refreshDistance();
                // Entries are dropped only beyond 1.1 times the trigger distance, which is 269.5 m
                // in the 245 m example. This keeps a waypoint near the edge from being added and
                // removed on alternate passes.
                if (waypoint.distance > triggerDistance * 1.1) {
                    nearbyWaypoints.removeElementAt(i --);
                } else {
                    // Picks the nearest waypoint inside the radius that has not alerted yet.
                    if (!waypoint.position.hasFlag(32)) {
                        if (waypoint.distance <= AppState.proximityRadius && (alertWaypoint == null || alertWaypoint.distance > waypoint.distance)) {
                            alertWaypoint = waypoint;
                        }
                    } else {
                        //Already alerted: reset once the user has moved well away
                        if  (waypoint.distance > (20+AppState.proximityRadius * 1.15)){
                            // Example: a 100 m radius re-arms the alert beyond 20 + 115 = 135 m.
                            waypoint.position.setFlag(32, false);
                        }
                    }
                }
            }
            if (alertWaypoint == null) return;
            // Kinds above 20 use their type name as the label. Lower kinds are shown as Waypoint.
            String msgText = ((alertWaypoint.kind > 20) ?
                AppState.waypointTypeNames[alertWaypoint.kind] : "Waypoint")
                        + ":\n" + alertWaypoint.name +
                    "\nis within " + AppState.proximityRadius + "m\nDistance: "
                    + TrackFormat.formatDistance(alertWaypoint.distance)
                    + "\nBearing: " + TrackFormat.formatBearing(alertWaypoint.bearing, true);

            // Modes 0 to 4 mark the waypoint as alerted. Modes 2 to 4 also make it the navigation
            // target, mode 2 without a message. Modes 5 to 7 act only when the waypoint is closer
            // than the current target, and they do not set the alerted flag.
            if (AppState.alertMode == 0) {
                if (AppState.usePerWaypointSound && alertWaypoint.getContentType() == 3) {
                    Alerts.show("Proximity Alert", msgText, (byte) 2, alertWaypoint.kind, alertWaypoint.description);
                } else {
                    Alerts.show("Proximity Alert", msgText, (byte) 2, alertWaypoint.kind);
                }
                alertWaypoint.position.setFlag(32, true);

            } else if (AppState.alertMode == 1) {
                Alerts.show("Proximity Alert", msgText, (byte) 4, alertWaypoint.kind);
                alertWaypoint.position.setFlag(32, true);

            } else if (AppState.alertMode == 2) {
                setActiveWaypoint(alertWaypoint);
                alertWaypoint.position.setFlag(32, true);

            } else if (AppState.alertMode == 3) {
                setActiveWaypoint(alertWaypoint);
                if (AppState.usePerWaypointSound && alertWaypoint.getContentType() == 3) {
                    Alerts.show("Proximity Alert", msgText, (byte) 2, alertWaypoint.kind, alertWaypoint.description);
                } else {
                    Alerts.show("Proximity Alert", msgText, (byte) 2, alertWaypoint.kind);
                }
                alertWaypoint.position.setFlag(32, true);
            } else if (AppState.alertMode == 4) {
                setActiveWaypoint(alertWaypoint);
                Alerts.show("Proximity Alert", msgText, (byte) 4, alertWaypoint.kind);
                alertWaypoint.position.setFlag(32, true);

            } else if (AppState.alertMode == 5) {
                // With no alerted flag set, this waypoint can be chosen again on later passes
                // while it stays in range.
                if (activeWaypoint == null || activeWaypoint.distance > alertWaypoint.distance) {
                    setActiveWaypoint(alertWaypoint);
                }
            } else if (AppState.alertMode == 6) {
                if (activeWaypoint == null || activeWaypoint.distance > alertWaypoint.distance) {
                    setActiveWaypoint(alertWaypoint);
                    if (AppState.usePerWaypointSound && alertWaypoint.getContentType() == 3) {
                        Alerts.show("Proximity Alert", msgText, (byte) 2, alertWaypoint.kind, alertWaypoint.description);
                    } else {
                        Alerts.show("Proximity Alert", msgText, (byte) 2, alertWaypoint.kind);
                    }
                }
            } else if (AppState.alertMode == 7) {
                if (activeWaypoint == null || activeWaypoint.distance > alertWaypoint.distance) {
                   setActiveWaypoint(alertWaypoint);
                   Alerts.show("Proximity Alert", msgText, (byte) 4, alertWaypoint.kind);
                }
            }
        } catch (Exception ex) {
            AppState.logError(ex.toString(), "FLTWP2");
        }
    }

    /**
     * Moves the id to the front of the recent list. Example: [A, B, C, D] with C becomes [C, A, B,
     * D]. An id not in the list pushes the last entry out.
     */
    protected static void rememberRecentItem(short uniqueId) {
        if (AppState.recentItems[0] == uniqueId) return;
        int i;
        for (i = 0; i < AppState.recentItems.length - 1; i++) { //find the item or the end of the list
            if (AppState.recentItems[i] == uniqueId) break;
        }
        // Shifts entries down from the found position, or from the last slot, so the item's old
        // slot is overwritten.
        for (; i > 0; i--) {
            AppState.recentItems[i] = AppState.recentItems[i - 1]; //Move down the list of recent items
        }
        AppState.recentItems[0] = uniqueId;
        AppState.settingsChanged = true;
    }

    /**
     * Only categories up to 8 are deleted, so search-result entries (category 9) are left alone.
     */
    public static void deleteWaypoint(int index){
        Waypoint sourceWaypoint = (Waypoint) waypoints.elementAt(index);
        if (waypoints.contains(sourceWaypoint) && sourceWaypoint.category <= 8) {
            // Waypoints with flag 1 lower fullWaypointCount, others lower waypointCount and their
            // category count.
            if (sourceWaypoint.hasFlag(1)) {
                fullWaypointCount--;
            } else {
                waypointCount--;
                groupCounts[sourceWaypoint.category] --;
            }
            // Clearing the target prevents navigation toward a waypoint that is no longer in the
            // lists.
            if (activeWaypoint == sourceWaypoint) activeWaypoint = null; //No longer a target
            waypoints.removeElement(sourceWaypoint);
            visibleWaypoints.removeElement(sourceWaypoint);
            shownWaypoints.removeElement(sourceWaypoint);
            searchResults.removeElement(sourceWaypoint);
            waypointChangeCount++;
        }
    }

    /**
     * Refreshes every waypoint's distance and targets the nearest one in a category enabled for
     * nearest search. With none, the target is cleared directly.
     */
    protected static void findNearestActiveWaypoint() {
        int nearestIndex = -1;
        // Any real distance is smaller than this starting value.
        double nearestDistance = 999999999;
        for (int i= 0; i < waypoints.size(); i++) {
            ((Waypoint)waypoints.elementAt(i)).refreshDistance();
            if (AppState.nearestEnabled[((Waypoint)waypoints.elementAt(i)).category] && ((Waypoint)waypoints.elementAt(i)).distance< nearestDistance){
                nearestDistance = ((Waypoint)waypoints.elementAt(i)).distance;
                nearestIndex = i;
            }
        }
        if (nearestIndex >= 0) {
            setActiveWaypoint((Waypoint) waypoints.elementAt(nearestIndex));
        } else {
            activeWaypoint = null;
        }
    }

    /**
     * Copies bearing and distance into the shared navigation fields and clears flag 64 on the
     * position. Passing null only clears the target.
     */
    protected static void setActiveWaypoint(Waypoint newWaypoint) {
        activeWaypoint = newWaypoint;
        if (newWaypoint == null) return; //Null deselects the target
        activeWaypoint.refreshDistance();
        waypointBearing = activeWaypoint.bearing;
        waypointDistance = activeWaypoint.distance;
        if (activeWaypoint != null) activeWaypoint.position.setFlag(64, false);
    }

    /**
     * Sorts the full or the visible list in place, by distance or by name.
     */
    protected static void sortWaypoints(boolean byDistance, boolean wholeList) {
        //Bubble sort
        int maxIndex;
        Vector pointsList;

        if (wholeList) {
             pointsList = waypoints;
        } else {
             pointsList = visibleWaypoints;
        }

        maxIndex = pointsList.size() - 1;
        if (maxIndex <= 0) return;

        // Distances are refreshed first, so every comparison uses current values.
        for(int j=0; j<=maxIndex; j++) {
            ((Waypoint) pointsList.elementAt(j)).refreshDistance();
        }

        // Each pass bubbles the smallest remaining element from the end down to index i. swap
        // stays true when a pass exchanged nothing, and the sort then stops early.
        for (int i = 0; i < maxIndex; i++) {
            boolean swap = true;
            if (byDistance) {
                for (int j = maxIndex; j > i; j--) {
                    if (((Waypoint) pointsList.elementAt(j)).distance< ((Waypoint) pointsList.elementAt(j-1)).distance) {
                        Object temp = pointsList.elementAt(j);
                        pointsList.setElementAt(pointsList.elementAt(j - 1), j);
                        pointsList.setElementAt(temp, j - 1);
                        swap = false;
                    }
                }
            } else {
                for (int j = maxIndex; j > i; j--) {
                    // compareTo orders by character code, so upper-case names sort before
                    // lower-case ones.
                    if (((Waypoint) pointsList.elementAt(j)).name.compareTo(((Waypoint) pointsList.elementAt(j-1)).name) < 0) {
                        Object temp = pointsList.elementAt(j);
                        pointsList.setElementAt(pointsList.elementAt(j - 1), j);
                        pointsList.setElementAt(temp, j - 1);
                        swap = false;
                    }
                }
            }
            if (swap) return;
        }
    }

    /**
     * Estimates storage from fixed per-item sizes. Example: 10 waypoints with 20-character names
     * and no description count 10 * 105 + 200 = 1250 bytes.
     */
    protected static String describeStorageUsage() {
        long wpUsage = TrackData.waypoints.size() * 105;
        long trUsage = 76 * TrackData.trackPoints.size();
        long roUsage = 134 * TrackData.routePoints.size();

        Waypoint wpt;
        for (int i = 0; i<TrackData.waypoints.size(); i++) {
            wpt = (Waypoint) TrackData.waypoints.elementAt(i);
            if (wpt.name != null) wpUsage +=wpt.name.length();
            if (wpt.description != null) wpUsage+= wpt.description.length();
        }

        return "Total="+TrackFormat.formatBytes(wpUsage+trUsage+roUsage)+ "\n Waypts="+TrackFormat.formatBytes(wpUsage)+
            "\n Track="+TrackFormat.formatBytes(trUsage)+"\n Route="+TrackFormat.formatBytes(roUsage);
    }

    /**
     * Orders trackPoints by time in place, with progress and cancel through the task when one is
     * given.
     */
    protected static void sortTrackPoints(Callback task) {
        //Bubble sort by time
        int maxIndex;

        maxIndex = trackPoints.size() - 1;
        if (maxIndex <= 0) return;

        try {
            for (int i = 0; i < maxIndex; i++) {
                // Progress is reported every 20 passes.
                if (i % 20 == 0 && task != null) task.setProgress(-1);
                boolean swap = true;
                for (int j = maxIndex; j > i; j--) {
                    if (((GeoLocation) trackPoints.elementAt(j)).time< ((GeoLocation) trackPoints.elementAt(j-1)).time) {
                        Object temp = trackPoints.elementAt(j);
                        trackPoints.setElementAt(trackPoints.elementAt(j - 1), j);
                        trackPoints.setElementAt(temp, j - 1);
                        swap = false;
                    }
                }
                // Stops when a pass moved nothing or when the user skipped the task.
                if (swap || (task != null && task.userSkipped)) return;
            }
       } catch (Exception e) {
           AppState.logError(e.toString(), "SRTT");
       }
    }

    //Clear and rebuild all the sections of the TrackPoints vector
    protected static void rebuildTrackSections() {
        // computeTrackSegment only adds to these values, so they must be zeroed before replaying
        // the track.
        cumulativeDistance = 0;
        trackDuration = 0;
        maxSpeed = 0;
        trackPointCount = trackPoints.size();
        initTrackSections();

        // Each call handles the segment from point k-1 to point k. With 0 or 1 points, the
        // sections stay as initTrackSections left them.
        for (int k = 1; k < trackPoints.size(); k++) {
            computeTrackSegment(k);
        }

    }

    /**
     * The modulo keeps the index in range. Example: 3 entries and routeIndex 4 select entry 1.
     */
    protected static BoundingBox currentTrackSection() {
        return (BoundingBox) trackSections.elementAt(AppState.routeIndex % trackSections.size());
    }

    /**
     * Names are upper-cased before matching, so searchString must already be upper case to match.
     */
    protected static void searchItems(Alerts alerts, String searchString) {
        searchResults.removeAllElements();
        Waypoint waypoint;
        for (int i = 0; i < waypoints.size(); i++) {
            waypoint = (Waypoint) waypoints.elementAt(i);
            if (waypoint.name.toUpperCase().indexOf(searchString) >= 0) {
                searchResults.addElement(waypoint);
            }
        }

        MapFeature feature;
        for (int i = 0; i<TMJ.tiles.length; i++) {
            if (TMJ.tiles[i] != null) {
                // Only item types 0, 3 and 4 are searched.
                for (int j = 0; j < 5; j++) {
                    if (TMJ.tiles[i].itemsByType[j] != null && j != 2 && j != 1) {
                        for (int k = 0; k < TMJ.tiles[i].itemsByType[j].length; k++) {
                            feature = TMJ.tiles[i].itemsByType[j][k];
                            if (feature != null && feature.hasName() && feature.getName().toUpperCase().indexOf(searchString) >= 0) {
                                // Tile matches become new Waypoint objects. They take the
                                // feature's category when its type is 9, otherwise category 9.
                                searchResults.addElement(new Waypoint(feature.getName(), null, false, 0,
                                        feature.centerX, feature.centerY, 0, (feature.getType() == 9 ? feature.getCategory() : 9), 9));
                            }
                        }
                    }
                }
            }
        }

        searchResults.trimToSize();

        // On success, search results become the active category, sorted by distance.
        if (searchResults.size() > 0) {
            alerts.setMode((byte) 1);
            Alerts.activeCategory = 9;
            refreshVisibleWaypoints();
            sortWaypoints(true, false);
        } else {
           alerts.show("Search Failed", "Cannot find any items containing \"" + searchString + "\"", (byte) 2, 0);
        }

        // The count and the shown list are updated whether or not anything was found.
        groupCounts[9] = searchResults.size();
        refreshShownWaypoints();

    }

    /**
     * Adds the segment from point index-1 to index to the current section and to the totals in
     * entry 0. The work depends on whether the segment opens a section, crosses a split or is an
     * ordinary step.
     */
    private static void computeTrackSegment(int index) {
        // Index 0 has no previous point, and indexes past the end are ignored.
        if (index <= 0 || index >= trackPoints.size()) return;

        try {
            GeoLocation previousPoint = (GeoLocation) trackPoints.elementAt(index -1);
            GeoLocation thisPoint = (GeoLocation) trackPoints.elementAt(index);
            double distanceMoved = 0;
            double groundDistance = 0;
            double pointSpeed = 0;
            double sectionHeight = 0;
            double calories = 0;
            double walkRunCalories = 0;
            double cycleCalories = 0;

            // Recreates the totals and placeholder entries if the list was left too short.
            if (trackSections.size() < 2) initTrackSections();

            BoundingBox totalSection = (BoundingBox) trackSections.firstElement(); //The zeroth section for cumulative totals

            // The first segment ever processed fixes the totals' first point, which is the
            // reference for the area sums.
            if (totalSection.firstPoint == null) totalSection.firstPoint = previousPoint;
            // A split-flagged previous point, or the first segment of the track, opens a new
            // section starting at that point.
            if (previousPoint.hasFlag(8) || index == 1) { //new section
                BoundingBox newSection = new BoundingBox();
                new StringBuffer().append("SECTION ").append(trackSections.size()).toString();
                newSection.startTime = previousPoint.time;
                // pointCount is the section's point count. It starts at 1 for the
                // section's first point, and each segment then adds one.
                newSection.pointCount = 1; //use as point count
                newSection.firstPoint = previousPoint;
                newSection.lastPoint = previousPoint;
                newSection.startIndex = index -1;
                newSection.endIndex = index;
                // The extent starts at the section's first point (the totals at the track's first)
                newSection.lowerCorner = previousPoint.copy();
                // The corners are copies, so widening them never moves the point itself.
                newSection.upperCorner = previousPoint.copy();
                if (index == 1) {
                    totalSection.lowerCorner = previousPoint.copy();
                    totalSection.upperCorner = previousPoint.copy();
                }

                // The totals section counts the opening point of each section as well. Together
                // with the increment below, its pointCount ends as the total point count.
                totalSection.pointCount++;
                // An entry that has counted no points is taken over by the new section instead of
                // being left empty before it.
                if (trackSections.size() < 2 || ((BoundingBox) trackSections.lastElement()).pointCount > 0) {
                    trackSections.addElement(newSection);
                }
                else trackSections.setElementAt(newSection, trackSections.size() - 1); //Takes the empty section's place
            }
            // The segment always goes to the last entry, which is the section just opened or the
            // one still running.
            BoundingBox thisSection = (BoundingBox) trackSections.lastElement();
            thisSection.pointCount++; //count of points in section
            if (thisSection.firstPoint == null) thisSection.firstPoint = previousPoint;
            // Example: five points and no splits give a count of 1 + 4 = 5 in both the section and
            // the totals.
            totalSection.pointCount++;
            if (totalSection.startTime == 0) totalSection.startTime = previousPoint.time;

            // A split-flagged point closes the section at the previous point. The time gap and any
            // distance across it are not counted.
            if (thisPoint.hasFlag(8)) {
                thisSection.endTime = previousPoint.time; //Does not count the gap
                totalSection.endTime = previousPoint.time;
                thisSection.lastPoint = previousPoint;
                totalSection.lastPoint = previousPoint;
                thisSection.endIndex = index -1;
                // The point after the gap is counted by the section it opens, not this one
                thisSection.pointCount--;
                totalSection.pointCount--;
                // The point gets the cumulative distance so far, without the jump across the gap.
                thisPoint.distance = (float) cumulativeDistance;
            } else {
                if (thisSection.startTime == 0) thisSection.startTime = previousPoint.time;

                // distanceMoved feeds distances, speed and calories. groundDistance only feeds the
                // gradient.
                distanceMoved = GeoLocation.distanceBetween(previousPoint, thisPoint);
                groundDistance = GeoLocation.groundDistance(previousPoint, thisPoint);

                cumulativeDistance += distanceMoved;
                // BoundingBox fields are used as accumulators. distance holds distance in
                // metres, movingTime holds moving time in ms, and areaSum and areaClosingTerm
                // hold the area terms. Later code such as buildStatusReport and deleteTrackSection
                // reads them under these meanings.
                thisSection.distance += distanceMoved;
                totalSection.distance += distanceMoved;
                thisSection.endTime = thisPoint.time;
                totalSection.endTime = thisPoint.time;
                // movingTime adds up segment durations, so gaps at section breaks are left out.
                thisSection.movingTime += thisPoint.time - previousPoint.time;
                totalSection.movingTime += thisPoint.time - previousPoint.time;
                thisSection.lastPoint = thisPoint;
                totalSection.lastPoint = thisPoint;
                thisSection.endIndex = index;
                totalSection.endIndex = index;
                // trackDuration grows only here, so it also excludes section breaks.
                trackDuration+= thisPoint.time - previousPoint.time;

                //Signed areas relative to the first point of each section, in square metres
                //(1.2392029030473719E10 square metres per square degree)
                double lat1;
                double lat2;
                double lon1;
                double lon2;
                double areaScale = 1.2392029030473719E10;
                double avgLat;

                // Latitudes are taken relative to the section's first point. Longitudes are scaled
                // by the cosine of the segment's mean latitude.
                lat1 = previousPoint.latitude - thisSection.firstPoint.latitude;
                lat2 = thisPoint.latitude - thisSection.firstPoint.latitude;
                avgLat = Math.cos(Math.toRadians((previousPoint.latitude + thisPoint.latitude) / 2.0D));
                lon1 = previousPoint.longitude * avgLat;
                lon2 = thisPoint.longitude * avgLat;
                // The term equals (lon2 - lon1) * (lat1 + lat2) / 2, the trapezoid rule for one
                // edge, converted to square metres.
                thisSection.areaSum += areaScale * (lon2 * lat1 - lon1 * lat1 - lon1 * lat2 + lon2 * lat2) / 2.0D;
                lat2 = thisPoint.latitude - thisSection.firstPoint.latitude;
                avgLat = Math.cos(Math.toRadians((thisPoint.latitude + thisSection.firstPoint.latitude) / 2.0D));
                lon2 = thisPoint.longitude * avgLat;
                lon1 = thisSection.firstPoint.longitude * avgLat;
                // This term is for the closing edge from the current point back to the first one,
                // and it is overwritten on every segment. areaSum plus areaClosingTerm gives the
                // signed area of the polygon closed at the current point.
                thisSection.areaClosingTerm = areaScale * (lon1 * lat2 - lon2 * lat2) / 2.0D;
                // The same two terms for the totals, relative to the track's first point.
                lat1 = previousPoint.latitude - totalSection.firstPoint.latitude;
                lat2 = thisPoint.latitude - totalSection.firstPoint.latitude;
                avgLat = Math.cos(Math.toRadians((previousPoint.latitude + thisPoint.latitude) / 2.0D));
                lon1 = previousPoint.longitude * avgLat;
                lon2 = thisPoint.longitude * avgLat;
                totalSection.areaSum += areaScale * (lon2 * lat1 - lon1 * lat1 - lon1 * lat2 + lon2 * lat2) / 2.0D;
                lat2 = thisPoint.latitude - totalSection.firstPoint.latitude;
                avgLat = Math.cos(Math.toRadians((thisPoint.latitude + totalSection.firstPoint.latitude) / 2.0D));
                lon2 = thisPoint.longitude * avgLat;
                lon1 = totalSection.firstPoint.longitude * avgLat;
                totalSection.areaClosingTerm = areaScale * (lon1 * lat2 - lon2 * lat2) / 2.0D;

                // Segments under 0.5 m of ground distance get no gradient, so tiny moves cannot
                // produce huge slopes.
                if (groundDistance > 0.5D) {
                    // Example: a 3 m climb over 60 m of ground gives 0.05.
                    sectionHeight = (thisPoint.altitude - previousPoint.altitude) / groundDistance;
                    // The first measured gradient of a section seeds both max (maxGradient) and
                    // min (minGradient), so neither is compared against an initial 0.
                    if (thisSection.pointCount > 2) {
                        thisSection.maxGradient = Math.max(thisSection.maxGradient, sectionHeight);
                        thisSection.minGradient = Math.min(thisSection.minGradient, sectionHeight);
                    } else {
                        thisSection.maxGradient = sectionHeight;
                        thisSection.minGradient = sectionHeight;
                    }
                    if (totalSection.pointCount > 2) {
                        totalSection.maxGradient = Math.max(totalSection.maxGradient, sectionHeight);
                        totalSection.minGradient = Math.min(totalSection.minGradient, sectionHeight);
                    } else {
                        totalSection.maxGradient = sectionHeight;
                        totalSection.minGradient = sectionHeight;
                    }
                } else {
                    sectionHeight = 0;
                }

                // Speed and calories need a positive time step. A repeated or backward time leaves
                // the speed at 0.
                if (thisPoint.time > previousPoint.time) {
                    // Metres per millisecond times 1000 gives m/s. Example: 50 m in 10000 ms is 5
                    // m/s.
                    pointSpeed = distanceMoved * 1000 / (thisPoint.time - previousPoint.time);
                    calories = calorieFor(speedGradientTable, pointSpeed, thisPoint.time - previousPoint.time, sectionHeight);
                    // Calorie totals per table: runningCalories uses the general speed table,
                    // walkingCalories the walking table and cyclingCalories the cycling table.
                    thisSection.runningCalories += calories;
                    totalSection.runningCalories += calories;
                    walkRunCalories = calorieFor(walkingCalorieTable, pointSpeed, thisPoint.time - previousPoint.time, sectionHeight);
                    thisSection.walkingCalories += walkRunCalories;
                    totalSection.walkingCalories += walkRunCalories;
                    cycleCalories = calorieFor(cyclingCalorieTable, pointSpeed, thisPoint.time - previousPoint.time, sectionHeight);
                    thisSection.cyclingCalories += cycleCalories;
                    totalSection.cyclingCalories += cycleCalories;
                }
                // The global, section and totals maxima are all updated from the same segment
                // speed.
                if (pointSpeed > maxSpeed) maxSpeed = pointSpeed;
                if (pointSpeed > thisSection.maxSpeed) thisSection.maxSpeed = pointSpeed;
                if (pointSpeed > totalSection.maxSpeed) totalSection.maxSpeed = pointSpeed;
                // Time and distance at or above the target speed go into timeAboveTarget and
                // distanceAboveTarget.
                if (pointSpeed >= AppState.targetSpeed) {
                    // timeAboveTarget and distanceAboveTarget only grow for segments whose speed
                    // is at least AppState.targetSpeed.
                    thisSection.timeAboveTarget += thisPoint.time - previousPoint.time;
                    totalSection.timeAboveTarget += thisPoint.time - previousPoint.time;
                    thisSection.distanceAboveTarget += distanceMoved; //distance above target speed
                    totalSection.distanceAboveTarget += distanceMoved; //distance above target speed
                }
                // Each point stores its own segment speed and the cumulative distance at that
                // point.
                thisPoint.speed = (float) pointSpeed;
                thisPoint.distance = (float) cumulativeDistance;
                // Example: altitudes 100 then 97 add 3 to descent. Altitudes 97 then 100 add 3 to
                // ascent.
                double deltaHeight = thisPoint.altitude - previousPoint.altitude;
                if (deltaHeight > 0) {
                    // ascent accumulates the climb and descent accumulates the drop as a
                    // positive number.
                    thisSection.ascent += deltaHeight;
                    totalSection.ascent += deltaHeight;

                } else {
                    thisSection.descent -= deltaHeight;
                    totalSection.descent -= deltaHeight;
                }

            }

            // lowerCorner keeps the minimum and upperCorner the maximum of each coordinate.
            // Readers such as the Altitude Range line rely on this.
            if (!thisPoint.hasFlag(8)) { //A point after a gap belongs to the next section
            thisSection.lowerCorner.latitude = Math.min(thisSection.lowerCorner.latitude, thisPoint.latitude);
            thisSection.lowerCorner.longitude = Math.min(thisSection.lowerCorner.longitude, thisPoint.longitude);
            thisSection.lowerCorner.altitude = Math.min(thisSection.lowerCorner.altitude, thisPoint.altitude);

            thisSection.upperCorner.latitude = Math.max(thisSection.upperCorner.latitude, thisPoint.latitude);
            thisSection.upperCorner.longitude = Math.max(thisSection.upperCorner.longitude, thisPoint.longitude);
            thisSection.upperCorner.altitude = Math.max(thisSection.upperCorner.altitude, thisPoint.altitude);
            thisSection.computeExtent();
            }

            // The totals corners are widened by every point, including one that opens the next
            // section.
            totalSection.lowerCorner.latitude = Math.min(totalSection.lowerCorner.latitude, thisPoint.latitude);
            totalSection.lowerCorner.longitude = Math.min(totalSection.lowerCorner.longitude, thisPoint.longitude);
            totalSection.lowerCorner.altitude = Math.min(totalSection.lowerCorner.altitude, thisPoint.altitude);

            totalSection.upperCorner.latitude = Math.max(totalSection.upperCorner.latitude, thisPoint.latitude);
            totalSection.upperCorner.longitude = Math.max(totalSection.upperCorner.longitude, thisPoint.longitude);
            totalSection.upperCorner.altitude = Math.max(totalSection.upperCorner.altitude, thisPoint.altitude);
            totalSection.computeExtent();

            // Example: 1200 m over 600000 ms of trackDuration gives 2 m/s.
            if (trackDuration > 0) averageSpeed = cumulativeDistance / (trackDuration / 1000D);
            // The section averages use moving time, which excludes gaps.
            if (thisSection.movingTime > 0) thisSection.averageSpeed = 1000.0 * thisSection.distance / thisSection.movingTime;
            if (totalSection.movingTime > 0) totalSection.averageSpeed = 1000.0 * totalSection.distance / totalSection.movingTime;
        } catch (Exception e) {
            AppState.logError(e.toString(), "CLCS");
        }
    }

    /**
     * Interpolates the calorie rate for the speed between the table rows around it and scales it
     * by the gradient factor, body mass and duration in hours. Example with speedGradientTable:
     * 1.2 m/s lies between 1.1176 and 1.34112, so the rate is 3.0 + 0.0824 / 0.22352 * 0.3 = 3.11.
     * For 70 kg over 60000 ms this gives 3.11 * 70 / 60 = 3.63.
     */
    private static double calorieFor(float[][] table, double speedMps, long timeMillis, double sectionHeight) {
        double calories = 0;
        // The setting turns the gradient factor off by treating the slope as flat.
        if (AppState.gradientInEnergy==false) sectionHeight = 0;
        // The loop starts at 2, so row 0 (the gradient factors) is never read as a speed and row 1
        // serves as the lower bound.
        for (int i = 2; i < table.length; i++) {
            //Row 0 holds the gradient factors; interpolate the rate between the rows around the speed
            if (speedMps >= table[i - 1][0] && speedMps < table[i][0]) {
                double calorieRate = (speedMps - table[i - 1][0]) / (table[i][0] - table[i - 1][0]) * (table[i][1] - table[i - 1][1]) + table[i - 1][1];
                if (sectionHeight < 0) {
                    // Downhill slopes are capped at -1. With speedGradientTable, -0.1 gives 1 -
                    // 0.075 = 0.925.
                    calories = (1 - Math.max(-1, sectionHeight) * table[0][1]) * calorieRate * AppState.bodyMass * timeMillis / 3600000D;
                } else {
                    // Uphill slopes are capped at 1. With speedGradientTable, 0.1 gives a factor
                    // of 1.1.
                    calories = (1 + Math.min(1.0D, sectionHeight) * table[0][0]) * calorieRate * AppState.bodyMass * timeMillis / 3600000D;
                }
                break;
            }
        }
        // Speeds at or above the last row, or below 0, match no row and give 0. A negative product
        // is also raised to 0.
        return Math.max(0, calories);
    }

    protected static void insertRoutePoint(GeoPoint newWpt, int i, boolean recalc) {
        // Indexes outside the list append the point at the end instead of inserting it.
        if (i >= 0 && i < TrackData.routePoints.size()) {
            TrackData.routePoints.insertElementAt(newWpt, i);
            // Inserting at the active index pushes the old active point one place on, and the new
            // point becomes the target.
            if (i == TrackData.activeRouteIndex) {
                int newIndex;
                if ((newIndex = TrackData.routePoints.indexOf(newWpt)) >= 0) {
                    TrackData.activeRouteIndex = newIndex;
                    TrackData.activeRoutePoint = newWpt;
                    newWpt.heading = 1e10f;
                    if (newIndex > 0) {
                        TrackData.previousRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(newIndex - 1);
                    } else {
                        TrackData.previousRoutePoint = null;
                    }
                    JourneyTracker.updateRouteTarget();
                    updateAdjacentRoutePoints();
                }
            }
        } else {
            TrackData.routePoints.addElement(newWpt);
        }
        // Re-finds the active point's index after earlier points shifted. Example: an insert at 2
        // while the active index is 4 moves the target to 5.
        keepActiveRoutePoint();
        routeCount = routePoints.size();
        if (recalc) recalcRouteStats();
    }

    /**
     * Builds a plain-text report of the current position, the active waypoint and each recorded
     * track section.
     */
    protected static String buildStatusReport() {
        StringBuffer report = new StringBuffer(1024);
        report.append("TMJ-Mobile v"+AppState.version + " Status Report");
        report.append("\nGenerated "+TrackFormat.formatDateTime(new Date(), 3, true));

        //1. Current location
        report.append("\n\nCurrent position: "+TrackFormat.formatField(1)+" "+TrackFormat.formatField(2));
        report.append("\nAltitude: "+TrackFormat.formatField(3));
        report.append("\nSpeed: "+TrackFormat.formatField(6)+" "+TrackFormat.formatField(23));

        //2. Active waypoint info
        if (activeWaypoint != null) {
            report.append("\n\nActive Waypoint: "+activeWaypoint.getDisplayName());
            report.append("\nLocation: "+TrackFormat.formatLatLon(activeWaypoint.position.latitude, activeWaypoint.position.longitude));
            if (activeWaypoint.position.altitude!= 0) {
                report.append("\nAltitude: "+TrackFormat.formatAltitude(activeWaypoint.position.altitude));
            }
            report.append("\nDistance/Bearing: "+TrackFormat.formatField(25)+" "+TrackFormat.formatField(24));
            report.append("\nHeight Difference to Wpt: "+TrackFormat.formatField(105));
            report.append("\nGradient to Wpt: "+TrackFormat.formatField(104));
            report.append("\nHeading to Wpt: "+TrackFormat.formatField(90));
            report.append("\nETA: "+TrackFormat.formatField(70));
            report.append("\nETA (VMG): "+TrackFormat.formatField(95));
        }

        //3. Summary of the recorded track
        if (trackPoints.size() > 0) {
            int startIndex = 0;
            // With entries 0 and 1 only, the totals would repeat section 1, so they are skipped.
            if (trackSections.size() == 2) startIndex = 1; //With one section the totals are not reported separately
            for (int i = startIndex; i < trackSections.size(); i++) {
                BoundingBox thisSection = (BoundingBox) trackSections.elementAt(i);
                if (i == 0) {
                    report.append("\n\n\nRECORDED TRACK - ALL SECTIONS");
                } else {
                    report.append("\n\nTrack Section " +i);
                }
                // pointCount is the point count, as set in computeTrackSegment.
                report.append(" (" + thisSection.pointCount +" points)");
                report.append("\nDistance: "+TrackFormat.formatDistance(thisSection.distance));
                report.append("\nTime: "+TrackFormat.formatTimeRange(thisSection.startTime, thisSection.endTime));
                report.append("\nDuration: "+TrackFormat.formatHmsShort(thisSection.movingTime));
                report.append("\nAverage Speed: "+TrackFormat.formatSpeed(thisSection.averageSpeed, true));
                report.append("\nMaximum Speed: "+TrackFormat.formatSpeed(thisSection.maxSpeed, true));
                report.append("\nAscent: "+TrackFormat.formatAltitude(thisSection.ascent));
                report.append("\nDescent: "+TrackFormat.formatAltitude(thisSection.descent));
                report.append("\nAltitude Range: "+TrackFormat.formatAltitudePair(thisSection.lowerCorner.altitude, thisSection.upperCorner.altitude));
                report.append("\nGradient Range: "+TrackFormat.formatGradientPair(thisSection.minGradient, thisSection.maxGradient));
                report.append("\nCalories Burnt (Walking/Running/Cycling): "+TrackFormat.formatCalories(thisSection.walkingCalories)+
                    "/"+TrackFormat.formatCalories(thisSection.runningCalories)+"/"+TrackFormat.formatCalories(thisSection.cyclingCalories));

                // The target-speed lines appear only when a target speed is set above 0.
                if (AppState.targetSpeed> 0) {
                    report.append("\nTarget speed = "+TrackFormat.formatSpeed(AppState.targetSpeed, true));
                    report.append("\nDistance travelled above target speed: "+TrackFormat.formatDistance(thisSection.distanceAboveTarget));
                    report.append("\nDuration spent above target speed: "+TrackFormat.formatHmsShort(thisSection.timeAboveTarget));
                }
            }
        }
        report.append("\n\n\n");
        return report.toString();
    }

    /**
     * Recomputes route bounds, ascent, descent and length, and stamps per-point cumulative
     * distance, direction and turn values. Errors are logged, and the fields keep whatever was
     * computed up to that point.
     */
    protected static void recalcRouteStats() {
        try {
            GeoPoint prevPoint;
            GeoPoint tmpPoint;
            double totalLength = 0;
            double bearingDiff;

            if (routePoints.size() > 0) {
                ((GeoPoint) routePoints.firstElement()).coords.distance = 0;
                // These two assignments only seed the locals. The loop assigns both before use.
                prevPoint = (GeoPoint)routePoints.firstElement();
                tmpPoint = (GeoPoint)routePoints.lastElement();
            }
            // The corner variables are reset to opposite extremes and then narrowed. The low
            // corners take minimums and the high corners take maximums.
            routeLowCorner.latitude = 90;
            routeLowCorner.longitude = 180;
            routeLowCorner.altitude = 30000;
            routeHighCorner.latitude = -90;
            routeHighCorner.longitude = -180;
            routeHighCorner.altitude = -30000;
            aheadLowCorner.latitude = 90;
            aheadLowCorner.longitude = 180;
            aheadLowCorner.altitude = 30000;
            aheadHighCorner.latitude = -90;
            aheadHighCorner.longitude = -180;
            aheadHighCorner.altitude = -30000;
            routeAscent = 0;
            routeDescent = 0;
            float altTmp = 0;

            for (int i = 0; i < routePoints.size(); i++){
                tmpPoint = (GeoPoint)routePoints.elementAt(i);
                routeLowCorner.latitude = Math.min(tmpPoint.coords.latitude, routeLowCorner.latitude);
                routeLowCorner.longitude = Math.min(tmpPoint.coords.longitude, routeLowCorner.longitude);
                routeLowCorner.altitude = Math.min(tmpPoint.coords.altitude, routeLowCorner.altitude);

                routeHighCorner.latitude = Math.max(tmpPoint.coords.latitude, routeHighCorner.latitude);
                routeHighCorner.longitude = Math.max(tmpPoint.coords.longitude, routeHighCorner.longitude);
                routeHighCorner.altitude = Math.max(tmpPoint.coords.altitude, routeHighCorner.altitude);

                //Route bounds and climb only count from the active route point onward
                if (i >= activeRouteIndex && activeRouteIndex >= 0 || activeRoutePoint == null) {
                    aheadLowCorner.latitude = Math.min(tmpPoint.coords.latitude, aheadLowCorner.latitude);
                    aheadLowCorner.longitude = Math.min(tmpPoint.coords.longitude, aheadLowCorner.longitude);
                    aheadLowCorner.altitude = Math.min(tmpPoint.coords.altitude, aheadLowCorner.altitude);

                    aheadHighCorner.latitude = Math.max(tmpPoint.coords.latitude, aheadHighCorner.latitude);
                    aheadHighCorner.longitude = Math.max(tmpPoint.coords.longitude, aheadHighCorner.longitude);
                    aheadHighCorner.altitude = Math.max(tmpPoint.coords.altitude, aheadHighCorner.altitude);

                    // altTmp holds the previous point's altitude even for points outside the
                    // counted range. Example: with active index 3, the climb from point 2 to point
                    // 3 is included.
                    if (i > 0) {
                        if (tmpPoint.coords.altitude - altTmp > 0) {
                            routeAscent += tmpPoint.coords.altitude - altTmp;
                        } else {
                            routeDescent -= tmpPoint.coords.altitude - altTmp;
                        }
                    }
                }

                if (i > 0) {
                    prevPoint = (GeoPoint)routePoints.elementAt(i - 1);
                    // Each point's distance field ends as the route length up to that point.
                    totalLength += GeoLocation.distanceBetween(prevPoint.coords, tmpPoint.coords);
                    tmpPoint.coords.distance = (float) totalLength;

                    // Plane distance in degrees scaled by GeoMath.metersPerDegree, with no
                    // latitude correction.
                    double xDistance = GeoMath.metersPerDegree * Math.sqrt((tmpPoint.coords.latitude
                            - prevPoint.coords.latitude) * (tmpPoint.coords.latitude - prevPoint.coords.latitude) + (tmpPoint.coords.longitude
                        - prevPoint.coords.longitude) * (tmpPoint.coords.longitude - prevPoint.coords.longitude));

                    if (xDistance > 0) {
                        // state and flags receive direction components rounded to -100..100.
                        // Example: a leg due east gives state 100 and flags 0, and a leg due north
                        // gives state 0 and flags -100.
                        tmpPoint.state = (byte) Math.floor(0.5 + 100.0 * (tmpPoint.coords.longitude
                                            - prevPoint.coords.longitude) * GeoMath.metersPerDegree / xDistance);
                        tmpPoint.flags = (byte) Math.floor(0.5 + 100.0 *
                                (prevPoint.coords.latitude - tmpPoint.coords.latitude)
                                * GeoMath.metersPerDegree / xDistance);
                    } else {
                        tmpPoint.state = 0;
                        tmpPoint.flags = 0;
                    }

                    // The turn value is computed only while level is 0 and the point has a
                    // successor, so it is kept across later recalculations.
                    if (tmpPoint.level == 0 && i < routePoints.size() - 1) {
                        GeoPoint nextPoint = (GeoPoint) routePoints.elementAt(i + 1);
                        bearingDiff = GeoLocation.bearingBetween(tmpPoint.coords, nextPoint.coords)
                                - GeoLocation.bearingBetween(prevPoint.coords, tmpPoint.coords);

                        // Normalises to -180..180. Example: next bearing 10 after 350 gives -340,
                        // which becomes +20 and level 10. Halving keeps ±180 inside a byte.
                        if (bearingDiff > 180) {
                            bearingDiff = bearingDiff - 360;
                        } else if (bearingDiff < -180) {
                            bearingDiff = bearingDiff + 360;
                        }
                        tmpPoint.level = (byte) (bearingDiff / 2);
                    }
                }
                altTmp = tmpPoint.coords.altitude;
            }

            // routeCount is set from the list size, undoing any earlier manual adjustment.
            routeLength = totalLength;
            routeCount = routePoints.size();

       } catch (Exception e) {
            AppState.logError(e.toString(), "CRSTS");
        }
    }

//Finds the point in the list closest to the current position and updates the navigate to and from points
    protected static void selectNearestRoutePoint() {
        if (routePoints.size() <= 0) return;

        // Any real distance is smaller than this starting value.
        double shortestDistance = 999999999999D;
        double thisDistance;
        int nearestIndex = -1;
        //First, find the closest point in the route to the user location
        for (int i = 0; i < routePoints.size(); i++) {
            thisDistance = GeoLocation.groundDistance(((GeoPoint) routePoints.elementAt(i)).coords, JourneyTracker.smoothedPoint);
            if (thisDistance < shortestDistance) {
                shortestDistance = thisDistance;
                nearestIndex = i;
            }
        }

        //then determine whether this or the next point is in front of the user
        if (nearestIndex < routePoints.size() - 1) {
            // Example: heading 0, nearest point behind at bearing 180 and next point at bearing 20
            // give diff1 180 and diff2 20, so the next point becomes the target.
            double bearing1 = GeoLocation.bearingBetween(JourneyTracker.smoothedPoint, ((GeoPoint) routePoints.elementAt(nearestIndex)).coords);
            double bearing2 = GeoLocation.bearingBetween(JourneyTracker.smoothedPoint, ((GeoPoint) routePoints.elementAt(nearestIndex + 1)).coords);
            double diff1 = Math.min(Math.abs(TrackData.heading - bearing1), 360.0D - Math.abs(TrackData.heading - bearing1));
            double diff2 = Math.min(Math.abs(TrackData.heading - bearing2), 360.0D - Math.abs(TrackData.heading - bearing2));
            if (diff1 > 90 && diff2 < 90) nearestIndex++; //if the next point is in the direction of the user
        }

        // The chosen index is always valid here, because the route has at least one point.
        setActiveRouteIndex(nearestIndex);
    }

    /**
     * Clears every navigation link into the route without changing the route points. The main
     * canvas is then asked to find the nearest waypoint, when it exists.
     */
    protected static void resetRoute() {
        TrackData.activeRoutePoint = null;
        TrackData.nextRoutePoint = null;
        TrackData.previousTrackRoutePoint = null;
        TrackData.previousRoutePoint = null;
        TrackData.activeRouteIndex = -1;
        TrackData.nextRouteIndex = -1;
        TrackData.previousRouteIndex = -1;
        TrackData.routeDistance = 0;
        TrackData.routeDuration = 0;
        JourneyTracker.nextAlertTime = 0;

        if (TMJ.mainCanvas != null) TMJ.mainCanvas.findNearestActiveWaypoint();

    }

    protected static void setActiveRouteIndex(int newActiveIndex) {
        TrackData.activeRouteIndex = newActiveIndex;
        // The index must be within routePoints, because elementAt throws otherwise.
        TrackData.activeRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(newActiveIndex);
        // The point's heading is set to 1e10f before the route target is updated.
        TrackData.activeRoutePoint.heading = 1e10f;
        if (newActiveIndex > 0) {
            TrackData.previousRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(newActiveIndex - 1);
        } else {
            TrackData.previousRoutePoint = null;
        }
        JourneyTracker.updateRouteTarget();
        updateAdjacentRoutePoints();
    }

    /**
     * Finds the nearest route points with a nonzero kind ahead of and behind the active point.
     * When none exists, the active point itself is used.
     */
    private static void updateAdjacentRoutePoints() {
        if (TrackData.activeRoutePoint == null) {
            TrackData.nextRoutePoint = null;
            TrackData.previousTrackRoutePoint = null;
            return;
        }

        //Look forward for the next route point with a kind set
        boolean foundNextRouteFlag = false;
        // The forward search includes the active point, so a flagged active point is its own next
        // point.
        for (int i = TrackData.activeRouteIndex; i < TrackData.routePoints.size(); i++) {
            if (((GeoPoint) TrackData.routePoints.elementAt(i)).kind != 0) {
                TrackData.nextRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(i);
                TrackData.nextRouteIndex = i;
                foundNextRouteFlag = true;
                break;
            }
        }
        if (! foundNextRouteFlag) { //If reached the end without finding another route point
            TrackData.nextRoutePoint = TrackData.activeRoutePoint;
            TrackData.nextRouteIndex = TrackData.activeRouteIndex;
        }

        //Look backward for the previous route point with a kind set
        boolean foundPreviousRouteFlag = false;
        // The backward search starts one before the active point.
        for (int i = TrackData.activeRouteIndex - 1; i >= 0 && i < TrackData.routePoints.size(); i--) {
            if (((GeoPoint) TrackData.routePoints.elementAt(i)).kind != 0) {
                TrackData.previousTrackRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(i);
                TrackData.previousRouteIndex = i;
                foundPreviousRouteFlag = true;
                break;
            }
        }
        if (! foundPreviousRouteFlag) { //If reached the start without finding another route point
            TrackData.previousTrackRoutePoint = TrackData.activeRoutePoint;
            TrackData.previousRouteIndex = TrackData.activeRouteIndex;
        }
    }

    protected static void removeRoutePoint(int selectedIndex) {
        // recalcRouteStats sets routeCount from the list size again.
        TrackData.routeCount--;
        TrackData.routePoints.removeElementAt(selectedIndex);
        // Statistics are recalculated before the active point is realigned.
        recalcRouteStats();
        keepActiveRoutePoint();
    }

    //Points the active route index back at the active point after the route changed
    private static void keepActiveRoutePoint() {
        if (activeRoutePoint == null) return;
        int index = routePoints.indexOf(activeRoutePoint);
        if (index >= 0) {
            setActiveRouteIndex(index);
        } else if (routePoints.size() > 0) {
            setActiveRouteIndex(Math.min(activeRouteIndex, routePoints.size() - 1));
        } else {
            resetRoute();
        }
    }

    //Recalculates and stores the route after it was edited from a menu
    protected static void cleanupRouteWaypoints() {
        // The stored route is rewritten after the statistics are refreshed.
        recalcRouteStats();
        saveRoute(false);
    }

    protected static void reverseRoute() {
        Vector reversePoints = new Vector(50, 50);
        // The points are reused in reverse order, not copied.
        for (int i= TrackData.routePoints.size(); i > 0; i--) {
            // Resetting level lets recalcRouteStats recompute the turn values for the new
            // direction. Without it, the old turns would be kept, because level is only set while
            // 0.
            reversePoints.addElement(TrackData.routePoints.elementAt(i-1));
            ((GeoPoint) reversePoints.lastElement()).level = 0;
        }
        TrackData.routePoints = reversePoints;
        recalcRouteStats();
        keepActiveRoutePoint();
    }

    /**
     * Builds a route from the track, keeping points more than 1/50 of the track length apart.
     * Example: a 10 km track keeps points over 200 m from the last kept one.
     */
    protected static void routeFromTrack() {

        Vector tmpRoutePoints = new Vector(TrackData.trackPoints.size() / 10, 50);
        double distanceLimit = TrackData.cumulativeDistance / 50;
        GeoLocation thisTrackPoint;
        double maxSegmentDistance = 0;
        int lastpoint = 0;
        for (int i= 0; i < TrackData.trackPoints.size(); i++) {
            thisTrackPoint = (GeoLocation) TrackData.trackPoints.elementAt(i);
            int n = tmpRoutePoints.size();

            // The first and last track points are always kept.
            if (i != 0 && i != TrackData.trackPoints.size()-1) {
                // Distance is measured from the last kept route point, not from the previous track
                // point.
                double distance = GeoLocation.distanceBetween(thisTrackPoint, ((GeoPoint) tmpRoutePoints.elementAt(n-1)).coords);
                if (distance > distanceLimit) {
                    tmpRoutePoints.addElement(new GeoPoint(thisTrackPoint.latitude, thisTrackPoint.longitude, thisTrackPoint.altitude));
                }
            } else {
                tmpRoutePoints.addElement(new GeoPoint(thisTrackPoint.latitude, thisTrackPoint.longitude, thisTrackPoint.altitude));
            }
        }


        // clearRoute resets navigation and deletes the stored route before the new list is
        // installed. The new route is not saved here.
        clearRoute();
        TrackData.routePoints = tmpRoutePoints;
        recalcRouteStats();
    }

    /**
     * Deletes every record and the route store itself, ignoring errors, then writes the whole
     * route as one record when it has points. Coordinates are stored as floats.
     */
    protected static void saveRoute(boolean deleteOnly) {
        //Remove the existing store; errors are ignored, e.g. when it does not exist
        try {
            RecordStore currentStore = RecordStore.openRecordStore("TMJRoutepoints", false);
            RecordEnumeration enum1 = currentStore.enumerateRecords(null, null, false);
            while (enum1.hasNextElement()) {

                currentStore.deleteRecord(enum1.nextRecordId());
            }
            currentStore.closeRecordStore();
            RecordStore.deleteRecordStore("TMJRoutepoints");
        } catch (Exception e) {
        }

        // An empty route leaves no route store.
        if (routePoints.size() == 0) return;

        try {

            RecordStore currentStore = RecordStore.openRecordStore("TMJRoutepoints", true);
            // Record layout: point count, then for each point latitude, longitude, altitude, a
            // valid byte (1 or 0), the label (empty for null), kind and level.
            RecordBuffer dataStream = new RecordBuffer(routePoints.size() * 9 + 4);
            dataStream.writeInt(routePoints.size());
            GeoPoint thisPoint;
            for (int i = 0; i < routePoints.size(); i++) {
                thisPoint = (GeoPoint) routePoints.elementAt(i);
                dataStream.writeFloat((float) thisPoint.coords.latitude);
                dataStream.writeFloat((float) thisPoint.coords.longitude);
                dataStream.writeFloat(thisPoint.coords.altitude);
                if (thisPoint.valid) {
                    dataStream.writeByte((byte) 1);
                } else {
                    dataStream.writeByte((byte) 0);
                }
                if (thisPoint.label == null) {
                    dataStream.writeString("");
                } else {
                    dataStream.writeString(thisPoint.label);
                }
                dataStream.writeInt(thisPoint.kind);
                dataStream.writeByte(thisPoint.level);
            }
            currentStore.addRecord(dataStream.getData(), 0, dataStream.getSize());
            currentStore.closeRecordStore();

        } catch (Exception e) {
           AppState.logError(e.toString(), "SRTS");
        }
        // The counter is reset even when the write failed and was logged.
        routeDirtyCount = 0;
    }

    /**
     * Replaces the sketch store with one record: the sketch count, then for each sketch its length
     * followed by all its floats.
     */
    protected static void saveSketches() {
        AppState.clearStore("TMJSketches");

        if (sketches.size()==0) return;

        try {
            RecordStore currentStore = RecordStore.openRecordStore("TMJSketches", true);

            RecordBuffer dataStream = new RecordBuffer(1024);

            dataStream.writeInt(sketches.size()); //number of sketches
            float[] shape;
            for (int i = 0; i < sketches.size(); i++) {
                shape = (float[]) sketches.elementAt(i);
                dataStream.writeInt(shape.length);
                for (int j = 0; j < shape.length; j++ ){
                    dataStream.writeFloat(shape[j]);
                }
            }

            currentStore.addRecord(dataStream.getData(), 0, dataStream.getSize());
            currentStore.closeRecordStore();

        } catch (Exception e) {
           AppState.logError(e.toString(), "SSKT");
        }
    }

    /**
     * Reduces the track by keeping a point and skipping ahead while every point in between stays
     * within tolerance of the straight line, then rebuilds the sections and rewrites the store.
     */
    protected static void simplifyTrack(int mode){
        if (trackBusy) return;

        // With fewer than three points there is nothing to simplify.
        if (trackPoints.size() < 3 || 0 >= trackPoints.size()) return;
        trackBusy = true;
        int oldPoints = trackPoints.size();
        Vector newTrackPoints = new Vector();
        double tolerance = AppState.simplifyTolerance / 222639D;

        //From each kept point, skip ahead as far as all points in between stay within the tolerance of the line
        int skip;
        // The next kept point is i + skip + 1. Example: if points 1 to 3 lie near the line from 0
        // to 4, but a point falls off the line from 0 to 5, skip is 3 and point 4 is kept next.
        for (int i = 0; i < trackPoints.size() - 1; i += skip, i++) {
            GeoLocation start = (GeoLocation) trackPoints.elementAt(i);
            newTrackPoints.addElement(start);
            skip = 0;
            GeoLocation next = (GeoLocation) trackPoints.elementAt(i + 1);
            // A split-flagged next point is never skipped, so section boundaries survive.
            if (! next.hasFlag(8)) {
                GeoLocation end;
                // The look-ahead also stops before any split-flagged point.
                for (int j = 2; i + j < trackPoints.size() && !(end = (GeoLocation) trackPoints.elementAt(i + j)).hasFlag(8); j++) {
                    boolean withinTolerance = true;
                    for (int k = 1; k < j; k++) {
                        if (GeoLocation.offsetFromLine((GeoLocation) trackPoints.elementAt(i + k), start, end) > tolerance) {
                            withinTolerance = false;
                            break;
                        }
                    }
                    if (! withinTolerance) break;
                    skip = j - 1;
                }
            }
        }
        // The last point is added when the loop did not already keep it.
        if (newTrackPoints.lastElement() != trackPoints.lastElement()) {
            newTrackPoints.addElement(trackPoints.lastElement());
        }
        trackPoints = newTrackPoints;

        trackBusy = false;

        // rebuildTrackSections also sets trackPointCount, which the message below reports.
        rebuildTrackSections();

        trackRecordStream = new RecordBuffer(1024);
        pendingRecordCount =0; //Stop any points being added to the store
        try {AppState.resetStore("TMJTrackpoints");} catch (Exception e) {}


        //Write the new list to the data store
        for (int j = 0; j < trackPoints.size(); j++) {
            if (((GeoLocation) trackPoints.elementAt(j)).hasFlag(4)) currentTrackIndex = j;
            storeTrackPoint((GeoLocation) trackPoints.elementAt(j));
        }

        Alerts.show("Track Simplified", "Number of track points reduced from "+oldPoints+
                " to "+trackPointCount+" points.", (byte) 2, 0);
    }

    protected static void addOverlay(RouteFolder overlay, boolean avoidDuplicates) {

        // A duplicate is an overlay with the same value. It is replaced in place, so its position
        // in the list is kept.
        if (avoidDuplicates) {
            for (int i = 0; i < TrackData.overlays.size(); i++) {
                if (((RouteFolder) TrackData.overlays.elementAt(i)).value == overlay.value) {
                    TrackData.overlays.setElementAt(overlay, i);
                    return; //Already in the list
                }
            }
        }

        TrackData.overlays.addElement(overlay);
    }

    protected static void addMarker(RouteFile marker, boolean avoidDuplicates) {

        if (avoidDuplicates) {
            //Check if the file is already in the list
            for (int i = 0; i < TrackData.markers.size(); i++) {
                // Markers count as duplicates when their size fields are equal. The new marker
                // then replaces the old one in place.
                if (((RouteFile) TrackData.markers.elementAt(i)).size
                        == marker.size) {
                    TrackData.markers.setElementAt(marker, i);
                    return; //Already in the list
                }
            }
        }

        TrackData.markers.addElement(marker);
    }

    protected static void saveWaypoints(boolean allWaypoints, boolean onTransitions) {
        // A transition save with no recorded changes is skipped.
        if (onTransitions && waypointChangeCount == 0) return;
        // Partial saves only count the call until 10 changes have built up. Example: a count of 9
        // becomes 10 and returns, and the next call writes.
        if (! allWaypoints && waypointChangeCount < 10) {
            waypointChangeCount++;
            return;
        }
        waypointChangeCount = 0;

        try {
            AppState.purgeStore("Waypoints");
            AppState.purgeStore("WPTS-");

            // Example: 250 waypoints give three stores, WPTS-0 to WPTS-2. Exactly 200 also give
            // three, the last holding only the header.
            int fileCount = 1 + waypoints.size() / 100;

            for (int j = 0; j < fileCount; j++) {
                RecordBuffer byteStream = new RecordBuffer(waypoints.size() * 40);
                // Each store starts with the int 1, then one entry per written waypoint.
                byteStream.writeInt(1);
                Waypoint sourceWaypoint;

                for (int i = j * 100; i < waypoints.size() && i < (j * 100 + 100); i++) { //Write 100 waypoints per store
                    sourceWaypoint = (Waypoint) waypoints.elementAt(i);
                    // Category 0 waypoints and waypoints with key -999999999 are not written.
                    if (sourceWaypoint.category == 0 || sourceWaypoint.key == -999999999) continue;
                    byteStream.writeLong(sourceWaypoint.key);
                    byteStream.writeInt(sourceWaypoint.kind);
                    byteStream.writeInt(sourceWaypoint.category);
                    byteStream.writeInt(sourceWaypoint.flags);
                    byteStream.writeString(sourceWaypoint.name);
                    byteStream.writeShortString(sourceWaypoint.description);

                    byteStream.writeFloat((float) sourceWaypoint.position.latitude);
                    byteStream.writeFloat((float) sourceWaypoint.position.longitude);
                    byteStream.writeFloat(sourceWaypoint.position.altitude);
                    byteStream.writeLong(sourceWaypoint.position.time);
                }


                // Store j holds waypoints j*100 to j*100+99.
                RecordStore currentStore = RecordStore.openRecordStore("WPTS-"+j, true);
                currentStore.addRecord(byteStream.getData(), 0, byteStream.getSize());
                currentStore.closeRecordStore();
                byteStream.release();
            }

        } catch (Exception e) {
           AppState.logError(e.toString(), "SCW");
        }
    }

    protected static void updateLocationText() {
        // Returns while routeCursor is within 8 of Alerts.tickCount.
        if (Math.abs(TrackData.routeCursor - Alerts.tickCount) < 8) return; //Only update every 8 clock ticks

        locationText = InstrumentRenderer.formatByPrecision(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, AppState.gridFormat);
        // The cursor is set to the current time in whole seconds.
        TrackData.routeCursor = (int) (Alerts.currentTime / 1000);
    }

    /**
     * Appends every sketched polyline's points to the route, recalculates it and then removes the
     * sketches.
     */
    protected static void loadSketchesToRoute() {
        float[] thisPolyline;

        if (TrackData.sketches.size() > 0) {
            for (int i = 0; i < TrackData.sketches.size(); i++) {
                thisPolyline = (float[]) TrackData.sketches.elementAt(i);
                // Coordinates start at index 5 as latitude, longitude and altitude triples.
                for (int j = 5; j < thisPolyline.length; j+=3) {
                    TrackData.routePoints.addElement(new GeoPoint(thisPolyline[j], thisPolyline[j+1], thisPolyline[j+2]));
                }
            }
            recalcRouteStats();
            TrackData.sketches.removeAllElements();
            TrackData.sketches.trimToSize();
        }
    }

    protected static String describeSketches() {
        // Reports the polyline count, the total point count and the length per class. Example: a
        // 14-float polyline has (14 - 5) / 3 = 3 points.
        String sketchReport = "Polylines: "+ TrackData.sketches.size()+"\nPoints: ";
        int points = 0;
        float[] thisPolyline;
        double distance;
        double[] distanceByClass = new double[AppState.distanceBuckets.length];
        double totalDistance = 0;

        try {
            for (int i = 0; i < TrackData.sketches.size(); i++) {
                thisPolyline = (float[]) TrackData.sketches.elementAt(i);
                points +=(thisPolyline.length - 5) / 3;
                // Lengths are measured from the second triple on, so a polyline needs at least two
                // points to add length.
                if (thisPolyline.length > 8){
                    GeoLocation lastPoint = new GeoLocation(thisPolyline[5], thisPolyline[6], thisPolyline[7]);
                    GeoLocation thisPoint;
                    for (int j = 8; j < thisPolyline.length; j+=3) {
                         thisPoint = new GeoLocation(thisPolyline[j], thisPolyline[j+1], thisPolyline[j+2]);
                         distance = GeoLocation.distanceBetween(thisPoint, lastPoint);
                         // Value 4 of each polyline, rounded, selects the class whose total
                         // receives its length.
                         distanceByClass[(int)(thisPolyline[4]+0.5)] += distance;
                         totalDistance += distance;
                         lastPoint = thisPoint;
                    }
                }
            }
        } catch (Exception e) {AppState.logError(e.toString(), "SKI");}
        sketchReport +=  points  + "\nTotal length: "+TrackFormat.formatDistance(totalDistance)+"\n";
        // Classes with no length are left out of the report.
        for (int i = 0; i < distanceByClass.length ; i++ ){
            if (distanceByClass[i] > 0) {
                sketchReport +="\n"+ AppState.categoryLabels[i] + ": "+TrackFormat.formatDistance(distanceByClass[i] );
            }
        }

        return sketchReport;
    }

}
