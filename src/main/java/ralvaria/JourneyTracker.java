package ralvaria;

/**
 *
 * Handles position tracking and calculation
 */
public final class JourneyTracker {

    // Position of the last recorded track point
    protected static GeoLocation previousPoint = new GeoLocation();

    // Position of the track point before the last one
    protected static GeoLocation olderPoint = new GeoLocation();

    // Current smoothed position
    protected static GeoLocation smoothedPoint = new GeoLocation();

    // Latest raw fix
    protected static GeoLocation currentPoint = new GeoLocation();

    // Accumulated position while paused
    protected static GeoLocation sumPoint = new GeoLocation();

    // Last checkpoint position
    protected static GeoLocation checkpoint = new GeoLocation();

    private static GeoLocation[] pointHistory = new GeoLocation[20];
    private static int historySize = 20;
    private static int historyIndex = 0;


    // Last GPS sequence number
    private static int lastSequence = 0;

    // Time to resume after GPS glitch
    protected static int glitchUntil = 0;

    // Start time of receiver
    private static long startTime = 0;

    // Time of the next route check
    protected static long nextAlertTime = 0;

    // Smoothing factors
    private static double newWeight = 0.25;
    private static double oldWeight = 0.75;

    // New and old altitude smoothing factors
    private static double newSpeedWeight = 0.25;
    private static double oldSpeedWeight = 0.75;

    // Blend factor for rate smoothing
    private static double bearingBlend = 0;
    
    // Angle between the bearing target and the course heading
    private static double turnDelta = 10;

    // Flag for new section and recalculation
    protected static boolean forceRecalc = true;
    protected static boolean forceNewSection = true;

    // Tick of the last min/max speed alert
    private static int lastMinAlert = 0;
    private static int lastMaxAlert = 0;

    // Min/max speed alert flags
    private static byte minAlertState = 2;
    private static byte maxAlertState = 0;

    // Route deviation warning counter
    protected static byte deviationCount = 0;

    // Scratch variable
    private static double distanceScratch = 0;

    // Previous speed
    private static double previousRate = 0;

    // Distance covered over the history window
    private static double avgSpeed = 0;

    // Current speed
    private static double currentRate = 0;

    // Reset the start time to the next received fix
    protected static void resetStartTime() {
        startTime = 0;

    }

    // Restart the checkpoint clock at startup, so the time the app was closed is not counted
    protected static void loadState() {
        checkpoint = currentPoint.copy();
        checkpoint.time = System.currentTimeMillis();
    }

    /**
     * Updates the tracked journey.
     */
    public static void update() {
        TrackData.updateCount++;

        // Both weights are reset before the connection check, so a call that returns early leaves
        // them at full weight for the newest value.
        oldWeight = 0;
        newWeight = 1;

        try {
            // Ensure a GPS connection has been made
            if (!GpsBluetoothReader.connected || lastSequence == GpsBluetoothReader.fixTime) {
                return;
            }
            // The fix time is stored only after the connection check passes, so a disconnected call
            // does not consume a change.
            lastSequence = GpsBluetoothReader.fixTime;

            // Retrieve the latest fix
            currentPoint.latitude = GpsBluetoothReader.latitude;
            currentPoint.longitude = GpsBluetoothReader.longitude;
            if (GpsBluetoothReader.altitudeValid) {
                // Altitude is copied only while altitudeValid is set. Otherwise the previous
                // altitude stays in currentPoint and feeds the altitude smoothing.
                currentPoint.altitude = (float) GpsBluetoothReader.altitude;
            }
            currentPoint.time = GpsBluetoothReader.lastFixDate.getTime();

            // Screen positions are refreshed here on the raw fix. smoothedPoint gets its own
            // refresh after smoothing.
            currentPoint.updateScreenPosition();

            // Set position smoothing significance
            if (GpsBluetoothReader.accuracy < 1.5) {
                newWeight = 1.0f;
            } else {
                // Weight falls linearly with reported accuracy. At 1.5 it is 1.0, at 26.5 it is
                // 0.5, and at 51.5 it is 0.
                newWeight = Math.max(0, (51.5 - GpsBluetoothReader.accuracy) / 50);
            }
            newSpeedWeight = newWeight;

            if (AppState.extraAltitudeSmoothing) {
                // Slow sampling damps only the speed/altitude weight. For example, a weight of 0.5
                // becomes 0.01.
                newSpeedWeight *= 0.02;
            }
            if (AppState.paused) {
                // While paused, each new fix moves the smoothed values 30% as far as it otherwise
                // would.
                newWeight *= 0.3;
                newSpeedWeight *= 0.3;
            }
            // Each old weight is computed as one minus its new weight, so every blend stays a
            // weighted average of new and old.
            oldSpeedWeight = 1.0 - newSpeedWeight;
            oldWeight = 1.0 - newWeight;

            // Set the start time for relative timecodes
            if (startTime == 0) {
                startTime = currentPoint.time;
                GeoLocation.copyTo(currentPoint, smoothedPoint);
                if (TrackData.trackPointCount > 0) {
                    // When a track already exists, movement is measured from its last stored
                    // point, so resuming does not add a duplicate point.
                    previousPoint = ((GeoLocation) TrackData.trackPoints.lastElement()).copy();
                } else {
                    GeoLocation.copyTo(currentPoint, previousPoint);
                    GeoLocation.copyTo(currentPoint, olderPoint);
                }

                // Initalise speed samples
                historySize = AppState.historyLength;
                for (int index = 0; index < historySize; ++index) {
                    pointHistory[index] = new GeoLocation();
                    GeoLocation.copyTo(currentPoint, pointHistory[index]);
                }
            } else {
                // Elapsed time is in seconds relative to startTime. For example, a fix 2500 ms
                // after start gives 2.5.
                currentPoint.elapsedSeconds = (currentPoint.time - startTime) / 1000.0;

                // Average position when paused
                if (AppState.paused) {
                    // Paused fixes are summed into sumPoint. Its timestamp field counts the
                    // samples, starting at 1 from toggleMode, so sum divided by count gives the
                    // mean.
                    sumPoint.latitude += currentPoint.latitude;
                    sumPoint.longitude += currentPoint.longitude;
                    sumPoint.altitude += currentPoint.altitude;
                    sumPoint.elapsedSeconds = currentPoint.elapsedSeconds;
                    sumPoint.time += 1;
                }

                // Smooth the position
                smoothedPoint.latitude = currentPoint.latitude * newWeight + smoothedPoint.latitude * oldWeight;
                smoothedPoint.longitude = currentPoint.longitude * newWeight + smoothedPoint.longitude * oldWeight;
                smoothedPoint.altitude = (float) (currentPoint.altitude * newSpeedWeight + smoothedPoint.altitude * oldSpeedWeight);
                smoothedPoint.elapsedSeconds = currentPoint.elapsedSeconds * newWeight + smoothedPoint.elapsedSeconds * oldWeight;
                // The smoothed timestamp moves toward the fix by the same weight as position,
                // truncated to whole milliseconds.
                smoothedPoint.time = smoothedPoint.time + (int) ((currentPoint.time - smoothedPoint.time) * newWeight);

            }

            smoothedPoint.updateScreenPosition();

            // Set the history point to be used for speed and course calc
            GeoLocation.copyTo(currentPoint, pointHistory[historyIndex]);

            // After the write and increment, historyIndex points at the oldest sample. Distance
            // and speed are therefore measured across the whole window.
            historyIndex = (historyIndex + 1) % historySize;

            // Despite its name, avgSpeed holds a distance in metres across the window, not a
            // speed.
            avgSpeed = GeoLocation.groundDistance(pointHistory[historyIndex], currentPoint);

            // When in manual pause mode, clear speed and heading
            if (AppState.paused) {
                TrackData.currentSpeed = 0;
                TrackData.heading = 0;


                // Otherwise use the receiver's own values when available
            } else if (AppState.useGpsSpeedBearing && GpsBluetoothReader.speedCourseValid) {
                TrackData.currentSpeed = GpsBluetoothReader.gpsSpeed;

                TrackData.heading = interpolateAngle(TrackData.heading, GpsBluetoothReader.gpsCourse, TrackData.currentSpeed);

                // Track the peak speed
                if (TrackData.currentSpeed > TrackData.peakSpeed) {
                    TrackData.peakSpeed = TrackData.currentSpeed;
                }

                // If the history point is older than the current fix
            } else if (pointHistory[historyIndex].time < currentPoint.time) {

                // Calculate the speed over the history window
                currentRate = (1000.0 * avgSpeed / (currentPoint.time - pointHistory[historyIndex].time));

                // Calculate the current course heading
                if (currentRate > 0.25) {
                    TrackData.currentSpeed = currentRate;
                    TrackData.heading = interpolateAngle(TrackData.heading, GeoLocation.bearingBetween(pointHistory[historyIndex], currentPoint), TrackData.currentSpeed - 0.25);
                } else {
                    TrackData.currentSpeed = 0;
                }
                // bearingTarget is wrapped into the range 0 to less than 360. Callers compare it
                // with courseHeading on that range.
                if (TrackData.bearingTarget < 0) {
                    TrackData.bearingTarget += 360;
                }
                if (TrackData.bearingTarget >= 360) {
                    TrackData.bearingTarget -= 360;
                }


                if (TrackData.currentSpeed > TrackData.peakSpeed) {
                    TrackData.peakSpeed = TrackData.currentSpeed;
                }
            } else {
                TrackData.currentSpeed = 0;
            }

            // This rate is measured against the smoothed point, not the raw fix, and is the rate
            // used later by the movement threshold.
            currentRate = 1000.0 * GeoLocation.groundDistance(pointHistory[historyIndex], smoothedPoint) / (smoothedPoint.time - pointHistory[historyIndex].time);


            // GPS glitch rejection
            if (Math.abs((previousRate - currentRate) / (smoothedPoint.time - pointHistory[historyIndex].time)) > 10) {
                glitchUntil = Alerts.tickCount + 3;
            }
            previousRate = currentRate;


            // CHECK MIN SPEED
            if (AppState.minSpeedActive && TrackData.currentSpeed > 0) {
                // Speeds under a quarter of the limit count as stopped and latch the alert off
                // instead of raising it.
                if (TrackData.currentSpeed < TrackData.minSpeed && TrackData.currentSpeed > TrackData.minSpeed / 4) {
                    // One extra fix below the limit is needed (state 0 to 1) before any alert, so
                    // a single low sample does not trigger it.
                    if (minAlertState != 2) {
                        if (minAlertState == 0) {
                            minAlertState = 1;
                        } else if (minAlertState == 1) {
                            // Alerts are spaced by more than alertRepeatSeconds of ticks.
                            if (Alerts.tickCount - lastMinAlert > AppState.alertRepeatSeconds) {
                                if (AppState.alertSoundMode == 0) {
                                    Alerts.show("Minimum Speed Alert", "Your speed has dropped below " + TrackFormat.formatSpeedShort(TrackData.minSpeed, true) + "\nCurrent Speed: " + TrackFormat.formatSpeed(TrackData.currentSpeed, true), (byte) 2, 0);
                                } else {
                                    new MidiPlayer("/res/minspd.mid");
                                }
                                lastMinAlert = Alerts.tickCount;
                            }
                            // With a popup the alert latches after one showing. With sound, the
                            // state stays 1, so the tune repeats each interval until speed
                            // recovers.
                            if (AppState.alertSoundMode == 0) {
                                minAlertState = 2;
                            }
                        }
                    }
                } else if (TrackData.currentSpeed < TrackData.minSpeed / 4) {
                    minAlertState = 2;
                } else {
                    minAlertState = 0;
                }
            }
            // CHECK MAX SPEED
            if (AppState.maxSpeedActive) {
                // The maximum-speed alert uses the same three-state sequence as the minimum alert,
                // without the quarter-limit cut-off.
                if (TrackData.currentSpeed > TrackData.speedLimit) {
                    if (maxAlertState != 2) {
                        if (maxAlertState == 0) {
                            maxAlertState = 1;
                        } else if (maxAlertState == 1) {
                            if (Alerts.tickCount - lastMaxAlert > AppState.alertRepeatSeconds) {
                                if (AppState.alertSoundMode == 0) {
                                    Alerts.show("Speed Alert", "Your speed has exceeded " + TrackFormat.formatSpeedShort(TrackData.speedLimit, true) + "\nCurrent Speed: " + TrackFormat.formatSpeed(TrackData.currentSpeed, true), (byte) 2, 0);
                                } else {
                                    new MidiPlayer("/res/maxspd.mid");
                                }
                                lastMaxAlert = Alerts.tickCount;
                            }

                            if (AppState.alertSoundMode == 0) {
                                maxAlertState = 2;
                            }
                        }
                    }
                } else {
                    maxAlertState = 0;
                }
            }

            // Only calculate the rate once time has advanced and track points exist
            if ((olderPoint.elapsedSeconds < smoothedPoint.elapsedSeconds) & (TrackData.trackPointCount > 0)) {

                // The blend is the inverse of vdop, capped at 0.5. For example, a
                // vdop of 4 gives 0.25, and any vdop of 2 or less gives 0.5.
                bearingBlend = 1.0f / GpsBluetoothReader.vdop;
                if (bearingBlend > 0.5) {
                    bearingBlend = 0.5;
                }

                // Smooth the altitude change per second, based on GPS accuracy
                TrackData.verticalSpeed = (1.0 - bearingBlend) * TrackData.verticalSpeed + bearingBlend * (smoothedPoint.altitude - olderPoint.altitude) / (smoothedPoint.elapsedSeconds - olderPoint.elapsedSeconds);

                // The peak rate jumps up immediately to any larger magnitude, then decays below at
                // 5% per call.
                if (Math.abs(TrackData.verticalSpeed) > TrackData.peakVerticalSpeed) {
                    TrackData.peakVerticalSpeed = Math.abs(TrackData.verticalSpeed);
                }
            }

            // Smooth the peak rate
            TrackData.peakVerticalSpeed = TrackData.peakVerticalSpeed * 0.95 + Math.abs(TrackData.verticalSpeed) * 0.05;


            // Calculate distance and bearing to next waypoint
            updateWaypointDistance();

            if (TrackData.activeRoutePoint != null) {

                // Dynamic mode
                if (TrackData.routeMode == 1) {

                    // Calculate distance and active point
                    updateRouteTarget();

                    // Set the shortest distance to the route point
                    if (TrackData.distanceToActive < TrackData.activeRoutePoint.heading) {
                        // heading on a route point stores the closest distance seen so far, used
                        // below to detect moving away.
                        TrackData.activeRoutePoint.heading = (float) TrackData.distanceToActive;
                    }

                    // Only check for active point every 0.7 seconds, and not while the buffer is full
                    if (nextAlertTime <= currentPoint.time && !TMJ.engine.hasPendingRequest()) {
                        nextAlertTime = currentPoint.time + 700;
                        // If close to the route point
                        if (TrackData.distanceToActive < 10 ||

                                //   OR
                                // Within alerting distance and heading away from point and not approaching point (with a 5% tolerance) then preempt arrival
                                (TrackData.distanceToActive < AppState.arrivalRadius + TrackData.currentSpeed * 5 &&
                                (TrackData.headingDelta > (TrackData.activeRoutePoint.kind == 0 ? 70 : 90) || TrackData.distanceToActive > TrackData.activeRoutePoint.heading * 1.05)) ||

                                //   OR
                                // Far from the destination and the current distance to the next point is greater than the closest distance
                                (TrackData.distanceToActive > AppState.arrivalRadius + TrackData.currentSpeed * 5 && TrackData.distanceToActive > 50 + TrackData.activeRoutePoint.heading * 1.25)) {

                            // If this is a section change midpoint
                            if (TrackData.activeRoutePoint.valid) {
                                // Start a new track section
                                forceNewSection = true;
                                forceRecalc = true;

                                // Add extra tracking point with same time but new section
                                GeoLocation routePoint = smoothedPoint.copy();
                                // The extra point is stamped 100 ms earlier than the smoothed fix,
                                // so it precedes the next recorded point.
                                routePoint.time -= 100;
                                TrackData.addTrackPoint(routePoint, true, true);
                            }

                            // Select the next routepoint
                            int nextIndex;
                            // noRouteIndex keeps the index of the point just reached.
                            TrackData.noRouteIndex = nextIndex = TrackData.activeRouteIndex;
                            nextIndex++;
                            if (AppState.wrapRoute) {
                                // With wrapping the index is always below the size, so resetRoute
                                // is reached only on non-wrapping routes.
                                nextIndex %= TrackData.routePoints.size();
                            }
                            if (nextIndex < TrackData.routePoints.size()) {
                                TrackData.setActiveRouteIndex(nextIndex);
                            } else {
                                TrackData.resetRoute();
                            }

                            // Update statistics for new route and check if still in route
                            TrackData.recalcRouteStats();
                            if (TrackData.activeRoutePoint == null) {
                                Alerts.show("Routing Complete", "Destination Reached!", (byte) 2, 26);
                            } else if (AppState.routepointAlertOn) {
                                Alerts.show("Routepoint Reached", "Next routepoint: " + TrackFormat.formatField(42) + "\n Route remaining: " + TrackFormat.formatField(45), (byte) 2, 0);
                            }
                        }

                        // If deviation is more than the distance to the previous point then mark off-route
                        if (TrackData.routeDeviation > Math.max((10 + (AppState.arrivalRadius << 1)), TrackData.previousRoutePoint == null ? 0 : (TrackData.activeRoutePoint.coords.distance - TrackData.previousRoutePoint.coords.distance) / 3)) {
                            // The counter wraps at 100 to stay inside the byte range.
                            deviationCount = (byte) ((deviationCount + 1) % 100);

                            // Route search applies only when the current route name has no '-'.
                            // Other routes only re-search their own points.
                            if (AppState.autoRecalculate && AppState.routingMethodNames[AppState.routingMethod].indexOf('-') < 0) {

                                // Search for the closest point on every fourth check
                                if (deviationCount % 4 == 0) {
                                    AppState.logEvent("Rte dev- Find Closest");
                                    TrackData.selectNearestRoutePoint();

                                // Once the tolerance has expired, request a new route if there is room
                                } else if (deviationCount > AppState.deviationTolerance && !TMJ.engine.hasPendingRequest()) {

                                    AppState.logEvent("Rte dev- D/L New Rte");

                                    // Add a request for a new route
                                    TMJ.engine.requestAutoRoute(null, ((GeoPoint) TrackData.routePoints.lastElement()).coords, true, true);
                                    deviationCount = 0;

                                // Cancel if tolerance has elapsed
                                } else if (deviationCount > AppState.deviationTolerance + 24) {

                                    Alerts.show("Route Deviation", "Unable to follow Route!", (byte) 1, 108);
                                    TrackData.resetRoute();
                                    deviationCount = 0;
                                }

                            // Otherwise only search the current route
                            } else {

                                // Search for the closest point on every eighth check
                                if (deviationCount % 8 == 0) {
                                    AppState.logEvent("Rte dev- Find Closest");

                                    TrackData.selectNearestRoutePoint();

                                // Cancel if tolerance has elapsed
                                } else if (deviationCount > 30) {

                                    Alerts.show("Route Deviation", "Unable to follow Route!", (byte) 1, 108);
                                    TrackData.resetRoute();
                                    deviationCount = 0;
                                }
                            }
                        } else {
                            deviationCount = 0;
                        }
                    }


                } else { // Static routing
                    // Get distance to active route point, and test for arrival
                    updateRouteTarget();

                    // Set the shortest distance to the route point
                    if (TrackData.distanceToActive < TrackData.activeRoutePoint.heading) {
                        TrackData.activeRoutePoint.heading = (float) TrackData.distanceToActive;
                    }

                    // Regular routepoint alert
                    if (TrackData.distanceToActive < 5 ||
                            (TrackData.distanceToActive < AppState.arrivalRadius && TrackData.distanceToActive > TrackData.activeRoutePoint.heading * 1.05) ||
                            TrackData.distanceToActive > AppState.arrivalRadius && TrackData.distanceToActive > 50 + TrackData.activeRoutePoint.heading * 1.25) {

                        // If this is a section change midpoint
                        if (TrackData.activeRoutePoint.valid) {
                            // Start a new track section
                            forceNewSection = true;
                            forceRecalc = true;

                            // Add extra tracking point with same time but new section
                            GeoLocation routePoint = smoothedPoint.copy();
                            routePoint.time -= 100;
                            TrackData.addTrackPoint(routePoint, true, true);
                        }

                        // Calculate the index of the routepoint that was reached using the linear search index
                        TrackData.noRouteIndex = TrackData.activeRouteIndex = TrackData.routePoints.indexOf(TrackData.activeRoutePoint);

                        // Select the next routepoint
                        TrackData.activeRouteIndex++;

                        // On a wrap around route jump to the beginning after finishing
                        if (AppState.wrapRoute) {
                            TrackData.activeRouteIndex = TrackData.activeRouteIndex % TrackData.routePoints.size();
                        }

                        if (TrackData.activeRouteIndex < TrackData.routePoints.size()) {
                            TrackData.activeRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(TrackData.activeRouteIndex);
                            // A very large closest-distance value makes the first measurement to
                            // the new point become its closest.
                            TrackData.activeRoutePoint.heading = 1000000000;

                            if (TrackData.activeRouteIndex > 0) {
                                TrackData.previousRoutePoint = (GeoPoint) TrackData.routePoints.elementAt(TrackData.activeRouteIndex - 1);
                            } else {
                                TrackData.previousRoutePoint = null;
                            }

                            updateRouteTarget();

                        } else {
                            TrackData.resetRoute();
                        }

                        // Update the display
                        TrackData.recalcRouteStats();
                        if (AppState.routepointAlertOn) {
                            if (TrackData.activeRoutePoint == null) {
                                Alerts.show("Routepoint Reached", "Route complete!", (byte) 2, 0);
                            } else {
                                Alerts.show("Routepoint Reached", "Next routepoint: " + TrackFormat.formatField(42) + "\n Route remaining: " + TrackFormat.formatField(45), (byte) 2, 0);
                            }
                        }
                    }
                }
            }


            // Record current climb rate
            distanceScratch = GeoLocation.groundDistance(olderPoint, smoothedPoint);
            if (distanceScratch > 0.5) {
                bearingBlend = 1.0f / GpsBluetoothReader.vdop;
                if (bearingBlend > 0.5) {
                    bearingBlend = 0.5;
                }// Smooth the climb rate, based on GPS accuracy
                TrackData.gradient = (1.0 - bearingBlend) * TrackData.gradient + bearingBlend * (smoothedPoint.altitude - olderPoint.altitude) / distanceScratch;
            }

            distanceScratch = GeoLocation.groundDistance(previousPoint, smoothedPoint);

            // Update the distance from the last checkpoint
            if (AppState.trackCheckpoints) {
                TrackData.pendingDistance = GeoLocation.groundDistance(checkpoint, currentPoint);
            }

            // Only add position when moving far enough, unless forced to add
            if (!AppState.paused || (AppState.autoUnpause && distanceScratch >= AppState.unpauseDistance)) { // And not in a GPS glitch
                // A point is stored outside a glitch window when every threshold passes: distance,
                // the distance at the current rate since the last point, the speed check against
                // 1.5 times shortTermSpeed, more than minTrackTime, and the optional maximum rate. A
                // forced section or an empty track bypasses the thresholds.
                if (Alerts.tickCount > glitchUntil && ((distanceScratch >= AppState.minTrackDistance && (smoothedPoint.time - previousPoint.time) * currentRate / 1000.0 >= AppState.minTrackDistance &&
                        (!AppState.speedCheck || distanceScratch * 1000.0 / (smoothedPoint.time - previousPoint.time) < TrackData.shortTermSpeed * 1.5) &&
                        (smoothedPoint.time - previousPoint.time >= 1000 * AppState.minTrackTime + 1) && (AppState.maxTrackSpeed < 0.1 || 1000.0 * distanceScratch / (smoothedPoint.time - previousPoint.time) < AppState.maxTrackSpeed)) || forceNewSection || TrackData.trackPointCount == 0)) {

                    if (AppState.paused) {
                        AppState.paused = false;
                    }

                    // Record position to store
                    final GeoLocation newPoint = smoothedPoint.copy();

                    // Flag 8 marks points that carry period statistics. These are written every
                    // recordIntervalSec or when a recalculation is forced.
                    if ((AppState.newSectionTime > 0 && smoothedPoint.time - previousPoint.time >= 1000 * AppState.newSectionTime) || forceRecalc) {

                        // Calculate stats for this period
                        newPoint.setFlag(8, true);
                        AppState.record(newPoint, true);
                    } else {

                        // Otherwise just save the point without stats
                        AppState.record(newPoint, false);
                    }

                    // Update the last checkpoint time and distance, and the average
                    if (AppState.trackCheckpoints) {
                        saveCheckpoint();
                    }
                    // Add the updated point to the map
                    TrackData.addTrackPoint(newPoint, true, true);

                    // Previous point becomes older, this point becomes previous
                    GeoLocation.copyTo(previousPoint, olderPoint);
                    GeoLocation.copyTo(smoothedPoint, previousPoint);
                    forceRecalc = false;
                    forceNewSection = false;
                }
            }


            // Proximity alerts for the waypoints of the alert groups (at most once per clock tick)
            if (AppState.proximityAlerts) {
                TrackData.checkProximityAlerts();
            }

            // Waypoint handling runs only after the track update. A failure inside it is logged
            // separately and does not undo recording.
            if (AppState.waypointAlertMode <= 0 || TrackData.activeWaypoint == null) {
                return;
            }
            try {
                TrackData.activeWaypoint.refreshDistance();

                if (TrackData.activeWaypoint.distance <= AppState.waypointRadius) {
                    // Flag 32 marks a waypoint as reached. Flag 64 suppresses repeat alerts and
                    // clears once the waypoint is more than 50 m plus 1.2 times the radius away.
                    TrackData.activeWaypoint.position.setFlag(32, true);

                    // Common alert message for all alert modes
                    final String waypointMessage = (TrackData.activeWaypoint.kind > 20 ? AppState.waypointTypeNames[TrackData.activeWaypoint.kind] : "Waypoint") + ":\n" + TrackData.activeWaypoint.name + "\nis within " + AppState.waypointRadius + "m\nDistance: " + TrackFormat.formatDistance(TrackData.activeWaypoint.distance) + "\nBearing: " + TrackFormat.formatBearing(TrackData.activeWaypoint.bearing, true);
                    // Pause + next
                    if (AppState.waypointAlertMode == 1) {
                        // Mode 1 drops the waypoint with no alert.
                        TrackData.activeWaypoint = null;

                    // Alert only
                    } else if (AppState.waypointAlertMode == 2 && !TrackData.activeWaypoint.position.hasFlag(64)) {

                        // Use extended alerts for 'next' and 'previous' navigation buttons
                        if (AppState.extendedAlerts && TrackData.activeWaypoint.getContentType() == 3) {
                            Alerts.showExtended("Waypoint Reached", waypointMessage, (byte) 2, TrackData.activeWaypoint.kind, TrackData.waypoints.indexOf(TrackData.activeWaypoint));
                        } else {
                            Alerts.show("Waypoint Reached", waypointMessage, (byte) 2, TrackData.activeWaypoint.kind);
                        }

                        // Set flag so alert will only show once
                        TrackData.activeWaypoint.position.setFlag(64,true);

                    // Audible alert only
                    } else if (AppState.waypointAlertMode == 3 && !TrackData.activeWaypoint.position.hasFlag(64)) {
                        Alerts.show("Waypoint Reached", waypointMessage, (byte) 4, TrackData.activeWaypoint.kind);
                        // Set flag so alert will only show once
                        TrackData.activeWaypoint.position.setFlag(64,true);

                    // Alert and pause
                    } else if (AppState.waypointAlertMode == 4) {

                        // Use extended alerts for 'next' and 'previous' navigation buttons
                        if (AppState.extendedAlerts && TrackData.activeWaypoint.getContentType() == 3) {
                            Alerts.showExtended("Waypoint Reached", waypointMessage, (byte) 2, TrackData.activeWaypoint.kind, TrackData.waypoints.indexOf(TrackData.activeWaypoint));
                        } else {
                            Alerts.show("Waypoint Reached", waypointMessage, (byte) 2, TrackData.activeWaypoint.kind);
                        }
                        TrackData.activeWaypoint = null;
                    } else if (AppState.waypointAlertMode == 5) {
                        Alerts.show("Waypoint Reached", waypointMessage, (byte) 4, TrackData.activeWaypoint.kind);
                        TrackData.activeWaypoint = null;
                    } else if (AppState.waypointAlertMode == 6) {
                        // Mode 6 keeps the waypoint active and forces a new section on the next
                        // recording pass.
                        Alerts.show("New Section Started", waypointMessage, (byte) 2, TrackData.activeWaypoint.kind);
                        // Force a new section
                        forceNewSection = true;
                        forceRecalc = true;
                    }
                    
                } else if(TrackData.activeWaypoint.distance > 50+AppState.waypointRadius * 1.2) {

                    // Reset the alert flag if the waypoint is out of range
                    TrackData.activeWaypoint.position.setFlag(64,false);
                }
            } catch (Exception exception) {
                AppState.logError(exception.toString(), "FLTWP1");
                return;
            }
        } catch (Exception exception) {
            AppState.logError(exception.toString(), "FLTLC");
        }
    }


    /**
     * Recalculates the time and distance values for a checkpoint
     */
    protected static void saveCheckpoint() {
        // Reset the current checkpoint accumulated distance
        TrackData.pendingDistance = 0;

        // Accumulate checkpoint distance and time
        if (GpsBluetoothReader.connected) {
            // Travel accumulates only with a connection, but elapsed time accumulates regardless.
            TrackData.stopwatchDistance += GeoLocation.groundDistance(currentPoint, checkpoint);
        }
        long currentTimeMillis = System.currentTimeMillis();
        TrackData.stopwatchElapsed += currentTimeMillis - checkpoint.time;

        // Set a sample point to the new location and time
        checkpoint = currentPoint.copy();
        // The checkpoint uses device clock time rather than fix time, to match the checkpointTime
        // arithmetic above.
        checkpoint.time = currentTimeMillis;
    }

    /**
     * Moves the bearing target towards the course heading.
     * @param damping fraction to damp heading adjustment
     */
    protected static void adjustHeading(double damping) {

        // Limit the damping factor to 1
        if (damping > 1) {
            damping = 1;
        }

        // shortTermSpeed is updated inside the expression first, and that new value feeds the second
        // term. smoothedSpeed is the larger of shortTermSpeed and its own slow 2% blend.
        TrackData.smoothedSpeed = Math.max(TrackData.shortTermSpeed = (TrackData.shortTermSpeed * (1 - damping * 0.1) + 0.1 * TrackData.currentSpeed * damping), TrackData.smoothedSpeed * (1 - damping * 0.02) + 0.02 * TrackData.shortTermSpeed * damping);

        // Only rotate when moving fast enough
        if (TrackData.currentSpeed > 4 || TrackData.currentSpeed > TrackData.smoothedSpeed / 5) {

            // Slow the rotation at low speed
            if (TrackData.currentSpeed < 4) {
                damping *= TrackData.currentSpeed / 4;
            }

            // Angle between the bearing target and the course heading
            if ((turnDelta = TrackData.bearingTarget - TrackData.heading) < 0) {
                turnDelta += 360;
            }

            // Use the smaller angle
            if (turnDelta > 180) {
                turnDelta = 360.0 - turnDelta;
            }

            // Rotate towards the course heading in the shorter direction
            if (TrackData.heading < TrackData.bearingTarget && TrackData.bearingTarget - TrackData.heading < 180 || (TrackData.heading > TrackData.bearingTarget && TrackData.heading - TrackData.bearingTarget > 180)) {
                // The divisor shrinks as speed rises, with a minimum of 1. For example, at speed 2
                // each step turns a quarter of the damped difference.
                TrackData.bearingTarget -= turnDelta * damping / Math.max(1, 6 - Math.min(TrackData.currentSpeed, TrackData.shortTermSpeed));
            } else {
                TrackData.bearingTarget += turnDelta * damping / Math.max(1, 6 - Math.min(TrackData.currentSpeed, TrackData.shortTermSpeed));
            }
        }
    }

    /**
     * Calculates the running distance, bearing and vertical speed to the active waypoint.
     */
    protected static void updateWaypointDistance() {
        if (TrackData.activeWaypoint != null) {
            TrackData.waypointDistance = GeoLocation.groundDistance(smoothedPoint, TrackData.activeWaypoint.position);
            TrackData.waypointBearing = GeoLocation.bearingBetween(smoothedPoint, TrackData.activeWaypoint.position);
            // The slope is skipped within 10 m or when the target altitude is 0, which is treated
            // as unknown.
            if (TrackData.waypointDistance > 10 && TrackData.activeWaypoint.position.altitude != 0) {
                TrackData.waypointGradient = (TrackData.activeWaypoint.position.altitude - smoothedPoint.altitude) / TrackData.waypointDistance;
            } else {
                TrackData.waypointGradient = 0;
            }
        }
    }

    /**
     * Calculates the running distance, bearing and ascent rate to the active route point.
     */
    protected static void updateRouteTarget() {

        if (TrackData.activeRoutePoint != null) {
            TrackData.distanceToActive = GeoLocation.groundDistance(smoothedPoint, TrackData.activeRoutePoint.coords);
            TrackData.routeBearing = GeoLocation.bearingBetween(smoothedPoint, TrackData.activeRoutePoint.coords);
            if (TrackData.distanceToActive > 10 && TrackData.activeRoutePoint.coords.altitude != 0) {
                TrackData.routeGradient = (TrackData.activeRoutePoint.coords.altitude - smoothedPoint.altitude) / TrackData.distanceToActive;
            } else {
                TrackData.routeGradient = 0;
            }

            // Ensure relative route heading is between 0-180 degrees
            double turn;
            // headingDelta is the unsigned difference from 0 to 180 between the bearing to the
            // point and the course.
            if ((turn = TrackData.routeBearing - TrackData.heading) < 0) {
                turn += 360.0;
            }
            if (turn > 180) {
                turn = 360.0 - turn;
            }

            TrackData.headingDelta = turn;

            // Find the distance to the nearest point on the route from the current active routepoint
            if (TrackData.activeRouteIndex <= 0) {
                TrackData.routeDeviation = TrackData.distanceToActive;
            } else {
                // Converts the segment distance from degrees to metres (GeoMath.metersPerDegree m per
                // degree).
                TrackData.routeDeviation = GeoLocation.offsetFromLine(smoothedPoint, ((GeoPoint) TrackData.routePoints.elementAt(TrackData.activeRouteIndex - 1)).coords, TrackData.activeRoutePoint.coords) * GeoMath.metersPerDegree;
            }

            if (TrackData.nextRoutePoint != null) {
                // Remaining distance is the distance to the active point plus cumulative route
                // distance from it to the next point.
                TrackData.routeRemaining = (TrackData.distanceToActive + TrackData.nextRoutePoint.coords.distance - TrackData.activeRoutePoint.coords.distance);
            } else {
                TrackData.routeRemaining = 0;
            }
        }
    }

    /**
     * Toggles manual Pause mode state
     */
    protected static void toggleMode() {
        // The assignment flips the flag and tests the new value, so the sums are seeded only when
        // pausing.
        if (AppState.paused = !AppState.paused) {
            // Pausing
            sumPoint.latitude = currentPoint.latitude;
            sumPoint.longitude = currentPoint.longitude;
            sumPoint.altitude = currentPoint.altitude;
            // The timestamp field is used here as the sample count for averaging.
            sumPoint.time = 1;

        }
    }

    /**
     * Moves start toward end by fraction step. A step of 0 or less returns start, and 1 or more
     * returns end.
     */
    private static double interpolateAngle(double start, double end, double step) {

    if (step <= 0) {
        return start;
    } else if (step >= 1) {
        return end;
    }

    // Find the difference between the two angles
    double delta = start - end;
    if (delta < 0) {
        delta += 360;
    }

    // Ensure that direction is towards the closest angle
    if (delta > 180) {
        delta = 360.0 - delta;
    }

    // Adjust angle toward new angle
    if ((end < start && (start - end < 180)) || (end > start && (end - start > 180))) {
        end = start - delta * step;
    } else {
        end = start + delta * step;
    }

    // Ensure the angle is between 0 and 360
    if (end < 0) {
        end += 360.0;
    }
    if (end > 360.0) {
        end -= 360.0;
    }
        return end;
    }
}
