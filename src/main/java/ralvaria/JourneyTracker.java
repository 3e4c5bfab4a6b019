/*
 * Turns each new Bluetooth GPS fix into a smoothed position and derives speed, travel bearing,
 * vertical speed and gradient from it. It raises speed, route and waypoint alerts, steps through
 * route points, and decides when to record a track point into TrackStore. updateTracking reads
 * BluetoothGpsReader, Settings and JourneyCanvas counters and writes results into TrackStore
 * fields, which advanceTime, recordLap and the bearing helpers then read or extend. All state
 * lives in static fields shared across calls, so the first processed fix after resetStartTime
 * reseeds the smoothing, the anchor and the history ring.
 */
package ralvaria;

import com.nokia.mid.ui.DeviceControl;

// Handles filtering GPS fixes and recording track or route points.
public final class JourneyTracker {
    /**
     * Smoothed position at the last recorded track point; the distance and elapsed time for the
     * next recording are measured from it.
     */
    protected static GeoPoint anchorPoint = new GeoPoint();
    /**
     * The anchor before the last recording, used as the earlier end for vertical speed and
     * gradient.
     */
    protected static GeoPoint prevPoint = new GeoPoint();
    /**
     * Exponentially weighted blend of fixes; its distance field holds smoothed elapsed seconds,
     * not metres.
     */
    protected static GeoPoint smoothedPoint = new GeoPoint();
    /**
     * Latest raw fix; its distance field is reused for seconds since startTime.
     */
    protected static GeoPoint currentPoint = new GeoPoint();
    /**
     * While paused, latitude, longitude and altitude hold running sums and time holds the number
     * of fixes summed.
     */
    protected static GeoPoint sumPoint = new GeoPoint();
    /**
     * Start of the current stopwatch lap; recordLap stamps its time with the wall clock rather
     * than GPS time.
     */
    protected static GeoPoint lastPoint = new GeoPoint();
    /**
     * Ring of recent raw fixes; historySize must not exceed its 20 slots or indexing throws and
     * the outer catch drops the fix.
     */
    private static GeoPoint[] history = new GeoPoint[20];
    private static int historySize = 20;
    /**
     * Next slot to overwrite; right after advancing it points at the oldest stored fix.
     */
    private static int historyIndex = 0;
    /**
     * fixTimeCode of the last processed fix, so a repeated code is ignored.
     */
    private static int lastIndex = 0;
    /**
     * Recording stays blocked while JourneyCanvas.frameCounter2 is at or below this value.
     */
    protected static int jumpHoldUntil = 0;
    /**
     * Zero means the next fix reseeds all filter state.
     */
    private static long startTime = 0L;
    /**
     * Fix time before which the route-state-1 arrival test is skipped, giving at most one test per
     * 700 ms of fix time.
     */
    protected static long nextAlertTime = 0L;
    /**
     * Weight of a new fix in the position, distance and time blend; speedKeep is its complement.
     */
    private static double speedWeight = 0.25D;
    private static double speedKeep = 0.75D;
    /**
     * Same pairing for the altitude blend, which can be damped separately.
     */
    private static double filterWeight = 0.25D;
    private static double filterKeep = 0.75D;
    /**
     * Blend weight for vertical speed and gradient, taken as 1 over vertical accuracy and capped
     * at 0.5.
     */
    private static double blendWeight = 0.0D;
    private static double headingStep = 10.0D;
    /**
     * When set, the next recorded point gets flag 8 and is logged as a split.
     */
    protected static boolean splitPending = true;
    /**
     * When set, the next fix records a point regardless of the distance and time tests.
     */
    protected static boolean alertPending = true;
    private static int lastMinAlertTime = 0;
    private static int lastMaxAlertTime = 0;
    /**
     * 0 armed, 1 seen once, 2 latched; starting at 2 means no minimum-speed alert until speed has
     * first reached the target.
     */
    private static byte minSpeedState = 2;
    /**
     * Same states for the maximum-speed alert, starting armed.
     */
    private static byte maxSpeedState = 0;
    /**
     * Counts consecutive route-deviation tests, wrapping at 100; drives find-closest, re-download
     * and give-up steps.
     */
    protected static byte routeDevCounter = 0;
    /**
     * Reused: first the distance from prevPoint for the gradient, then the distance from the
     * anchor for recording.
     */
    private static double segmentDistance = 0.0;
    private static double recentDistance = 0.0;
    /**
     * Reused: first the raw speed over the history window, then the smoothed-point speed used by
     * the recording test.
     */
    private static double recentSpeed = 0.0;
    private static double prevSpeed = 0.0;

    /**
     * The next updateTracking call with a fresh fix then reseeds smoothing, anchor and history.
     */
    protected static void resetStartTime() {
        startTime = 0L;
    }

    /**
     * Processes at most one new fix per call and otherwise only counts idle calls; everything
     * after the fix check runs in order, because later steps read values the earlier ones set.
     */
    public static void updateTracking() {
        TrackStore.idleTime += 1L;
        // Defaults for calls with no new fix; a processed fix overwrites both.
        speedKeep = 0.0D;
        speedWeight = 1.0D;
        try {
            // The body runs only when fixValid is set and fixTimeCode differs from the value
            // seen on the previous call.
            if (BluetoothGpsReader.fixValid && lastIndex != BluetoothGpsReader.fixTimeCode) {
                lastIndex = BluetoothGpsReader.fixTimeCode;
                currentPoint.latitude = BluetoothGpsReader.latitude;
                currentPoint.longitude = BluetoothGpsReader.longitude;
                if (BluetoothGpsReader.altitudeValid)
                    currentPoint.altitude = (float)BluetoothGpsReader.altitude;
                currentPoint.time = BluetoothGpsReader.lastDataTime.getTime();
                currentPoint.updateEcef();
                // Trust falls linearly with horizontal accuracy: 1.5 or better gives 1, 11.5 gives
                // 0.8, 26.5 gives 0.5.
                if (BluetoothGpsReader.horizontalAccuracy < 1.5D) {
                    speedWeight = 1.0D;
                } else {
                    speedWeight = (51.5D - BluetoothGpsReader.horizontalAccuracy) / 50.0D;
                }
                filterWeight = speedWeight;
                // Extra altitude smoothing scales the altitude weight by 0.02, e.g. 0.8 becomes
                // 0.016; pausing further scales both weights by 0.3.
                if (Settings.extraAltitudeSmoothing)
                    filterWeight *= 0.02D;
                if (Settings.trackPaused) {
                    speedWeight *= 0.3D;
                    filterWeight *= 0.3D;
                }
                // Each keep is the complement of its weight, so every blend is a weighted average
                // summing to one.
                filterKeep = 1.0D - filterWeight;
                speedKeep = 1.0D - speedWeight;

                // First fix after a reset: the smoothed point starts at the fix with no blending.
                if (startTime == 0L) {
                    startTime = currentPoint.time;
                    GeoPoint.copyInto(currentPoint, smoothedPoint);
                    // With points already stored, the anchor continues from the last one so
                    // distance is not recounted; otherwise the anchor and prevPoint start at this
                    // fix.
                    if (TrackStore.trackPointCount > 0) {
                        anchorPoint = ((GeoPoint)TrackStore.trackPoints.lastElement()).copyPoint();
                    } else {
                        GeoPoint.copyInto(currentPoint, anchorPoint);
                        GeoPoint.copyInto(currentPoint, prevPoint);
                    }
                    historySize = Settings.historyLength;
                    // Filling every slot with the first fix makes the window distance start at
                    // zero instead of reading empty slots.
                    for (int i = 0; i < historySize; ++i) {
                        history[i] = new GeoPoint();
                        GeoPoint.copyInto(currentPoint, history[i]);
                    }
                } else {
                    // Seconds since the first fix, e.g. a fix 2500 ms later gives 2.5.
                    currentPoint.distance = (currentPoint.time - startTime) / 1000.0D;
                    // Accumulates sums for averaging while paused; toggleRecording seeded the
                    // count at 1.
                    if (Settings.trackPaused) {
                        sumPoint.latitude += currentPoint.latitude;
                        sumPoint.longitude += currentPoint.longitude;
                        sumPoint.altitude += currentPoint.altitude;
                        sumPoint.distance = currentPoint.distance;
                        sumPoint.time += 1L;
                    }
                    // Exponential blend, e.g. weight 0.8 with smoothed 10.0 and fix 10.5 gives
                    // 10.4.
                    smoothedPoint.latitude = currentPoint.latitude * speedWeight + smoothedPoint.latitude * speedKeep;
                    smoothedPoint.longitude = currentPoint.longitude * speedWeight + smoothedPoint.longitude * speedKeep;
                    smoothedPoint.altitude = (float)(currentPoint.altitude * filterWeight + smoothedPoint.altitude * filterKeep);
                    smoothedPoint.distance = currentPoint.distance * speedWeight + smoothedPoint.distance * speedKeep;
                    // Time moves by the weighted share of the gap, truncated to an int.
                    smoothedPoint.time += (int)((currentPoint.time - smoothedPoint.time) * speedWeight);
                }
                smoothedPoint.updateEcef();

                // Store this fix, then advance; the slot now indexed holds the fix historySize
                // minus 1 fixes back, the oldest in the window.
                GeoPoint.copyInto(currentPoint, history[historyIndex]);
                historyIndex = (historyIndex + 1) % historySize;
                recentDistance = GeoPoint.distance3d(history[historyIndex], currentPoint);
                // A paused track reports no motion, whatever the receiver says.
                if (Settings.trackPaused) {
                    TrackStore.currentSpeed = 0.0D;
                    TrackStore.travelBearing =0.0d;
                } else if (Settings.useGpsSpeed && BluetoothGpsReader.speedCourseValid) {
                    TrackStore.currentSpeed = BluetoothGpsReader.speed;
                    TrackStore.travelBearing = blendAngle(TrackStore.travelBearing, BluetoothGpsReader.heading, TrackStore.currentSpeed);
                    if (TrackStore.currentSpeed > TrackStore.maxSpeed)
                        TrackStore.maxSpeed = TrackStore.currentSpeed;
                } else if (history[historyIndex].time < currentPoint.time) {
                    recentSpeed = 1000.0D * recentDistance / (currentPoint.time - history[historyIndex].time);
                    // At or below 0.25 the value is zeroed. Above it, the heading blends with
                    // fraction currentSpeed minus 0.25, so it reaches the full bearing at 1.25.
                    if (recentSpeed > 0.25D) {
                        TrackStore.currentSpeed = recentSpeed;
                        TrackStore.travelBearing = blendAngle(TrackStore.travelBearing, GeoPoint.bearing(history[historyIndex], currentPoint), TrackStore.currentSpeed - 0.25D);
                    } else {
                        TrackStore.currentSpeed = 0.0D;
                    }
                    // Only one turn is added or removed, which covers the range advanceTime can
                    // push headingDegrees to.
                    if (TrackStore.headingDegrees < 0.0D)
                        TrackStore.headingDegrees += 360.0D;
                    if (TrackStore.headingDegrees >= 360.0D)
                        TrackStore.headingDegrees -= 360.0D;
                    if (TrackStore.currentSpeed > TrackStore.maxSpeed)
                        TrackStore.maxSpeed = TrackStore.currentSpeed;
                } else {
                    // No time elapsed across the window, so no speed can be derived.
                    TrackStore.currentSpeed = 0.0D;
                }
                // A second speed, using the smoothed point and great-circle distance against the
                // oldest history fix, feeds the jump test and the recording test.
                recentSpeed = 1000.0D * GeoPoint.greatCircleDistance(history[historyIndex], smoothedPoint) / (smoothedPoint.time - history[historyIndex].time);
                // A sudden jump in speed holds off recording for a few frames
                if (Math.abs((prevSpeed - recentSpeed) / (smoothedPoint.time - history[historyIndex].time)) > 10.0D)
                    jumpHoldUntil = JourneyCanvas.frameCounter2 + 3;
                prevSpeed = recentSpeed;
                // Minimum-speed alert: speed below target but above a quarter of it must be seen
                // on two fixes before alerting, and only nonzero speeds are tested.
                if (Settings.minSpeedAlert && TrackStore.currentSpeed > 0.0D)
                    if (TrackStore.currentSpeed < TrackStore.minTargetSpeed && TrackStore.currentSpeed > TrackStore.minTargetSpeed / 4.0D) {
                        if (minSpeedState != 2) {
                            if (minSpeedState == 0)
                                minSpeedState = 1;
                            else if (minSpeedState == 1) {
                                // Alerts are spaced by comparing frameCounter2 with the last alert
                                // against alertIntervalSec.
                                if (JourneyCanvas.frameCounter2 - lastMinAlertTime > Settings.alertIntervalSec) {
                                    if (Settings.alertStyle == 0) {
                                        JourneyCanvas.setAlertContent("Minimum Speed Alert", "Your speed has dropped below " + Formatter.formatSpeed(TrackStore.minTargetSpeed, true) + "\nCurrent Speed: " + Formatter.formatSpeed(TrackStore.currentSpeed, true), (byte)2, 0);
                                    } else {
                                        new MidiPlayer("/res/minspd.mid");
                                    }
                                    lastMinAlertTime = JourneyCanvas.frameCounter2;
                                }
                                // Only the dialog style latches to 2; the sound style stays in 1
                                // and repeats each interval while the speed stays in range.
                                if (Settings.alertStyle == 0)
                                    minSpeedState = 2;
                            }
                        }
                    } else if (TrackStore.currentSpeed < TrackStore.minTargetSpeed / 4.0D) {
                        minSpeedState = 2;
                    } else {
                        // At or above the target re-arms the alert.
                        minSpeedState = 0;
                    }
                // Maximum-speed alert: the same two-fix confirmation and interval spacing,
                // re-armed once speed drops to or below the target.
                if (Settings.maxSpeedAlert)
                    if (TrackStore.currentSpeed > TrackStore.defaultTargetSpeed) {
                        if (maxSpeedState != 2) {
                            if (maxSpeedState == 0) {
                                maxSpeedState = 1;
                            } else if (maxSpeedState == 1) {
                                if (JourneyCanvas.frameCounter2 - lastMaxAlertTime > Settings.alertIntervalSec) {
                                    if (Settings.alertStyle == 0) {
                                        JourneyCanvas.setAlertContent("Speed Alert", "Your speed has exceeded " + Formatter.formatSpeed(TrackStore.defaultTargetSpeed, true) + "\nCurrent Speed: " + Formatter.formatSpeed(TrackStore.currentSpeed, true), (byte)2, 0);
                                    } else {
                                        new MidiPlayer("/res/maxspd.mid");
                                    }
                                    lastMaxAlertTime = JourneyCanvas.frameCounter2;
                                }
                                if (Settings.alertStyle == 0)
                                    maxSpeedState = 2;
                            }
                        }
                    } else {
                        maxSpeedState = 0;
                    }
                // Vertical speed needs elapsed smoothed time since prevPoint and a stored track
                // point; it is altitude change per second blended in, e.g. vertical accuracy 4
                // gives weight 0.25.
                if (prevPoint.distance < smoothedPoint.distance & TrackStore.trackPointCount > 0) {
                    blendWeight = 1.0F / BluetoothGpsReader.verticalAccuracy;
                    if (blendWeight > 0.5D)
                        blendWeight = 0.5D;
                    TrackStore.verticalSpeed = (1.0D - blendWeight) * TrackStore.verticalSpeed +
                            blendWeight * (smoothedPoint.altitude - prevPoint.altitude) / (smoothedPoint.distance -
                                    prevPoint.distance);
                    // The peak jumps up to any larger magnitude at once.
                    if (Math.abs(TrackStore.verticalSpeed) > TrackStore.peakVerticalSpeed)
                        TrackStore.peakVerticalSpeed = Math.abs(TrackStore.verticalSpeed);
                }
                // Then on every fix it decays 5% toward the current magnitude.
                TrackStore.peakVerticalSpeed = TrackStore.peakVerticalSpeed * 0.95D + Math.abs(TrackStore.verticalSpeed) * 0.05D;
                updateWaypointBearing();
                // Route following runs only with an active route point; routeState 1 uses the
                // throttled test with deviation handling, other states a simpler test on every
                // fix.
                if (TrackStore.activeRoutePoint != null) {
                    if (TrackStore.routeState == 1) {
                        updateRouteBearing();
                        // The route point's heading field keeps the closest distance reached so
                        // far; overshoot tests compare against it.
                        if (TrackStore.routePointDistance < TrackStore.activeRoutePoint.heading)
                            TrackStore.activeRoutePoint.heading = (float)TrackStore.routePointDistance;
                        // The test also waits while the connection has a request pending.
                        if (nextAlertTime <= currentPoint.time && !TMJ.connection.hasPendingRequest()) {
                            nextAlertTime = currentPoint.time + 700L;
                            // Arrival test. Reached when within 10, or inside a window of
                            // routeDeviationMargin plus five times TrackStore.currentSpeed while
                            // either the angle at 398 exceeds 70 (90 when state is non-zero) or
                            // the distance has grown 5% past the closest recorded in heading, or
                            // outside that window and more than 50 plus 1.25 times the closest.
                            // Example: margin 20 and currentSpeed 4 give a window of 40.
                            if (TrackStore.routePointDistance < 10.0D || (TrackStore.routePointDistance < Settings.distanceLimit + TrackStore.currentSpeed * 5.0D && (TrackStore.routePointAngle > ((TrackStore.activeRoutePoint.state == 0) ? 70 : 90) || TrackStore.routePointDistance > TrackStore.activeRoutePoint.heading * 1.05D)) || (TrackStore.routePointDistance > Settings.distanceLimit + TrackStore.currentSpeed * 5.0D && TrackStore.routePointDistance > 50.0D + TrackStore.activeRoutePoint.heading * 1.25D)) {
                                // For a visible point, a split point 100 ms before the smoothed
                                // time is stored, and both flags make the next regular point
                                // record and split too.
                                if (TrackStore.activeRoutePoint.visible) {
                                    alertPending = true;
                                    splitPending = true;
                                    GeoPoint splitPoint = smoothedPoint.copyPoint();
                                    splitPoint.time -= 100L;
                                    TrackStore.addTrackPoint(splitPoint, true, true);
                                }
                                int nextIndex;
                                // pendingIndex keeps the index just reached; a circular route
                                // wraps to 0, so it never runs past the end.
                                TrackStore.pendingIndex = nextIndex = TrackStore.activeRouteIndex;
                                nextIndex++;
                                if (Settings.circularRoute)
                                    nextIndex %= TrackStore.routePoints.size();
                                if (nextIndex < TrackStore.routePoints.size()) {
                                    TrackStore.setActiveRoutePoint(nextIndex);
                                } else {
                                    TrackStore.resetRouteState();
                                }
                                // Recalculate after the change; a null active point afterwards
                                // means the route finished.
                                TrackStore.recalculateRoute();
                                if (TrackStore.activeRoutePoint == null) {
                                    JourneyCanvas.setAlertContent("Routing Complete", "Destination Reached!", (byte)2, 26);
                                } else if (Settings.routePointAlerts) {
                                    JourneyCanvas.setAlertContent("Routepoint Reached", "Next routepoint: " + Formatter.fieldValue(42) + "\n Route remaining: " + Formatter.fieldValue(45), (byte)2, 0);
                                }
                            }
                            // Deviation check: routeOffset must exceed the larger of 50 plus twice
                            // distanceLimit and a third of the accuracy difference between the two
                            // route points, e.g. distanceLimit 20 gives at least 90.
                            if (Settings.autoRecalcRoute && TrackStore.routeOffset > Math.max((50 + (Settings.distanceLimit << 1)), (TrackStore.previousRoutePoint == null) ? 0.0F : ((TrackStore.activeRoutePoint.location.accuracy - (TrackStore.previousRoutePoint.location).accuracy) / 3.0F))) {
                                // Counts 4 and 8 search for the nearest point; 9 asks the
                                // connection for a new route if it is active; without one, 31
                                // gives up and clears the route.
                                if ((routeDevCounter = (byte)((routeDevCounter + 1) % 100)) % 4 == 0) {
                                    Settings.logMessage("Rte dev- Find Closest");
                                    TrackStore.advanceToNearestRoutePoint();
                                } else if (routeDevCounter > 8 && TMJ.connection.isActive()) {
                                    Settings.logMessage("Rte dev- D/L New Rte");
                                    TMJ.connection.setAutoRoute(smoothedPoint, ((MapPoint)TrackStore.routePoints.lastElement()).location, true, true);
                                    routeDevCounter = 0;
                                } else if (routeDevCounter > 30) {
                                    JourneyCanvas.setAlertContent("Route Deviation", "Unable to follow Route!", (byte)1, 108);
                                    TrackStore.resetRouteState();
                                    routeDevCounter = 0;
                                }
                            } else {
                                // Any test without deviation restarts the escalation.
                                routeDevCounter = 0;
                            }
                        }
                    } else {
                        // Reached within 5, within distanceLimit once 5% past the closest, or
                        // beyond it once past 50 plus 1.25 times the closest, e.g. closest 100
                        // triggers beyond 175.
                        updateRouteBearing();
                        if (TrackStore.routePointDistance < TrackStore.activeRoutePoint.heading)
                            TrackStore.activeRoutePoint.heading = (float)TrackStore.routePointDistance;
                        if (TrackStore.routePointDistance < 5.0D || (TrackStore.routePointDistance < Settings.distanceLimit && TrackStore.routePointDistance > TrackStore.activeRoutePoint.heading * 1.05D) || (TrackStore.routePointDistance > Settings.distanceLimit && TrackStore.routePointDistance > 50.0D + TrackStore.activeRoutePoint.heading * 1.25D)) {
                            if (TrackStore.activeRoutePoint.visible) {
                                alertPending = true;
                                splitPending = true;
                                GeoPoint splitPoint = smoothedPoint.copyPoint();
                                splitPoint.time -= 100L;
                                TrackStore.addTrackPoint(splitPoint, true, true);
                            }
                            // The reached index is found by searching the list, then advanced.
                            TrackStore.pendingIndex = TrackStore.activeRouteIndex = TrackStore.routePoints.indexOf(TrackStore.activeRoutePoint);
                            TrackStore.activeRouteIndex++;
                            if (Settings.circularRoute)
                                TrackStore.activeRouteIndex %= TrackStore.routePoints.size();
                            if (TrackStore.activeRouteIndex < TrackStore.routePoints.size()) {
                                TrackStore.activeRoutePoint = (MapPoint)TrackStore.routePoints.elementAt(TrackStore.activeRouteIndex);
                                // A large seed so the first distance computed becomes the closest.
                                TrackStore.activeRoutePoint.heading = 999999999.0F;
                                // Refresh distance and bearing for the new point before the next
                                // fix.
                                updateRouteBearing();
                            } else {
                                TrackStore.resetRouteState();
                            }
                            TrackStore.recalculateRoute();
                            // Here even completion is announced only when route point alerts are
                            // on.
                            if (Settings.routePointAlerts) {
                                if (TrackStore.activeRoutePoint == null) {
                                    JourneyCanvas.setAlertContent("Routepoint Reached", "Route complete!", (byte)2, 0);
                                } else {
                                    JourneyCanvas.setAlertContent("Routepoint Reached", "Next routepoint: " + Formatter.fieldValue(42) + "\n Route remaining: " + Formatter.fieldValue(45), (byte)2, 0);
                                }
                            }
                        }
                    }
                }
                // Gradient is rise over ground distance from prevPoint, updated only past 0.5 of
                // movement to avoid dividing by near zero.
                if ((segmentDistance = GeoPoint.greatCircleDistance(prevPoint, smoothedPoint)) > 0.5D) {
                    blendWeight = 1.0F / BluetoothGpsReader.verticalAccuracy;
                    if (blendWeight > 0.5D)
                        blendWeight = 0.5D;
                    TrackStore.lastGradient = (1.0D - blendWeight) * TrackStore.lastGradient +
                            blendWeight * (smoothedPoint.altitude - prevPoint.altitude) / segmentDistance;
                }
                segmentDistance = GeoPoint.greatCircleDistance(anchorPoint, smoothedPoint);
                // Lap distance runs from the lap start to the raw fix.
                if (Settings.stopwatchRunning)
                    TrackStore.lapDistance = GeoPoint.greatCircleDistance(lastPoint, currentPoint);
                // Record when not paused, or auto-unpausing after profileDistance from the anchor,
                // past any jump hold, and either pending alert, empty track, or all of: distance
                // and time-times-speed at least profileInterval, optional average under 1.5 times
                // smoothedSpeed, elapsed over 1000 times profileStopTime ms, and average below
                // maxTrackSpeed unless under 0.1.
                if ((!Settings.trackPaused || (Settings.autoUnpause && segmentDistance >= Settings.profileDistance)) && JourneyCanvas.frameCounter2 > jumpHoldUntil && ((segmentDistance >= Settings.profileInterval && (smoothedPoint.time - anchorPoint.time) * recentSpeed >= Settings.profileInterval && (!Settings.useSpeedCheck || segmentDistance * 1000.0D / (smoothedPoint.time - anchorPoint.time) < TrackStore.smoothedSpeed * 1.5D) && smoothedPoint.time - anchorPoint.time >= 1000 * Settings.profileStopTime + 1 && (Settings.maxTrackSpeed < 0.1D || 1000.0D * segmentDistance / (smoothedPoint.time - anchorPoint.time) < Settings.maxTrackSpeed)) || alertPending || TrackStore.trackPointCount == 0)) {
                    // Recording while paused means auto-unpause: vibrate for 400 ms and resume.
                    if (Settings.trackPaused) {
                        DeviceControl.startVibra(100, 400L);
                        Settings.trackPaused = false;
                    }
                    GeoPoint point = smoothedPoint.copyPoint();
                    // Flag 8 marks a split, set after a gap of profileFilter seconds or more since
                    // the anchor, or when a split is pending.
                    if ((Settings.profileFilter > 0 && smoothedPoint.time - anchorPoint.time >= 1000 * Settings.profileFilter) || splitPending) {
                        point.setFlag(8, true);
                        Settings.logTrackPoint(point, true);
                    } else {
                        Settings.logTrackPoint(point, false);
                    }
                    if (Settings.stopwatchRunning)
                        recordLap();
                    TrackStore.addTrackPoint(point, true, true);
                    // prevPoint must take the old anchor before the anchor moves to the new point,
                    // or the vertical speed and gradient would span zero distance.
                    GeoPoint.copyInto(anchorPoint, prevPoint);
                    GeoPoint.copyInto(smoothedPoint, anchorPoint);
                    splitPending = false;
                    alertPending = false;
                }
                // Waypoint alert: mapY is the distance compared with the limit, mapX the bearing
                // shown; flag 64 suppresses repeats in modes 2 and 3 until the waypoint is left.
                if (Settings.waypointAlertMode > 0 && TrackStore.activeWaypoint != null)
                    try {
                        TrackStore.activeWaypoint.initCoords();
                        if (TrackStore.activeWaypoint.mapY <= Settings.mapPointLimit) {
                            TrackStore.activeWaypoint.location.setFlag(32, true);
                            String message = ((TrackStore.activeWaypoint.iconType > 20) ? Settings.categoryNames[TrackStore.activeWaypoint.iconType] : "Waypoint") + ":\n" + TrackStore.activeWaypoint.label + "\nis within " + Settings.mapPointLimit + "m\nDistance: " + Formatter.formatDistance(TrackStore.activeWaypoint.mapY) + "\nBearing: " + Formatter.formatBearing(TrackStore.activeWaypoint.mapX, true);
                            if (Settings.waypointAlertMode == 1) {
                                // Mode 1 just drops the active waypoint without an alert.
                                TrackStore.activeWaypoint = null;
                            } else if (Settings.waypointAlertMode == 2 && !TrackStore.activeWaypoint.location.hasFlag(64)) {
                                JourneyCanvas.setAlertContent("Waypoint Reached", message, (byte)2, TrackStore.activeWaypoint.iconType);
                                TrackStore.activeWaypoint.location.setFlag(64, true);
                            } else if (Settings.waypointAlertMode == 3 && !TrackStore.activeWaypoint.location.hasFlag(64)) {
                                JourneyCanvas.setAlertContent("Waypoint Reached", message, (byte)4, TrackStore.activeWaypoint.iconType);
                                TrackStore.activeWaypoint.location.setFlag(64, true);
                            } else if (Settings.waypointAlertMode == 4) {
                                JourneyCanvas.setAlertContent("Waypoint Reached", message, (byte)2, TrackStore.activeWaypoint.iconType);
                                TrackStore.activeWaypoint = null;
                            } else if (Settings.waypointAlertMode == 5) {
                                JourneyCanvas.setAlertContent("Waypoint Reached", message, (byte)4, TrackStore.activeWaypoint.iconType);
                                TrackStore.activeWaypoint = null;
                            } else if (Settings.waypointAlertMode == 6) {
                                // Mode 6 checks no flag, so it alerts and forces a split on each
                                // fix inside the limit.
                                JourneyCanvas.setAlertContent("New Section Started", message, (byte)2, TrackStore.activeWaypoint.iconType);
                                alertPending = true;
                                splitPending = true;
                            }
                        } else if (TrackStore.activeWaypoint.mapY > 50.0D + Settings.mapPointLimit * 1.2D) {
                            TrackStore.activeWaypoint.location.setFlag(64, false);
                        }
                    } catch (Exception e) {
                        // A waypoint failure is logged on its own so the sun-time update still
                        // runs.
                        Settings.logError(e.toString(), "FLTWP1");
                    }
                TrackStore.updateSunTimes(currentPoint.time);
            }
        } catch (Exception e) {
            // Any other failure abandons the rest of this fix; lastIndex is already updated, so it
            // is not retried.
            Settings.logError(e.toString(), "FLTLC");
        }

    }

    /**
     * Closes a lap: distance from the lap start is added only with a valid fix, and elapsed
     * wall-clock time is always added.
     */
    protected static void recordLap() {
        TrackStore.lapDistance = 0.0D;
        if (BluetoothGpsReader.fixValid)
            TrackStore.stopwatchDistance += GeoPoint.greatCircleDistance(currentPoint, lastPoint);
        long now = System.currentTimeMillis();
        TrackStore.stopwatchTime += now - lastPoint.time;
        // The new lap starts at this fix, stamped with the current wall-clock time.
        lastPoint = currentPoint.copyPoint();
        lastPoint.time = now;
    }

    /**
     * Weight is capped at 1. smoothedSpeed tracks currentSpeed at rate 0.1 times weight.
     * peakSpeed is the larger of that and a 0.02-rate average, so it rises at once but
     * decays slowly. The heading moves only above 4 or above a fifth of peakSpeed. The step
     * is the shortest angle, divided by max(1, 6 minus the lower value), e.g. divided by 4 at 2.
     */
    protected static void advanceTime(double weight) {
        if (weight > 1.0D)
            weight = 1.0D;
        TrackStore.peakSpeed = Math.max(TrackStore.smoothedSpeed = TrackStore.smoothedSpeed * (1.0D - weight * 0.1D) + 0.1D * TrackStore.currentSpeed * weight, TrackStore.peakSpeed * (1.0D - weight * 0.02D) + 0.02D * TrackStore.smoothedSpeed * weight);
        if (TrackStore.currentSpeed > 4.0D || TrackStore.currentSpeed > TrackStore.peakSpeed / 5.0D) {
            // Below speed 4 the weight scales with speed, e.g. speed 2 halves it.
            if (TrackStore.currentSpeed < 4.0D)
                weight *= TrackStore.currentSpeed / 4.0D;
            // Shortest angular gap between heading and travel bearing, folded into 0 to 180.
            if ((headingStep = TrackStore.headingDegrees - TrackStore.travelBearing) < 0.0D)
                headingStep += 360.0D;
            if (headingStep > 180.0D)
                headingStep = 360.0D - headingStep;
            // The sign picks the shorter way round, e.g. heading 10 and bearing 350 subtract; with
            // weight 1 and speeds 2 the step is 20 over 4, giving 5. The result is not wrapped
            // here.
            if ((TrackStore.travelBearing < TrackStore.headingDegrees && TrackStore.headingDegrees - TrackStore.travelBearing < 180.0D) || (TrackStore.travelBearing > TrackStore.headingDegrees && TrackStore.travelBearing - TrackStore.headingDegrees > 180.0D)) {
                TrackStore.headingDegrees -= headingStep * weight / Math.max(1.0D, 6.0D - Math.min(TrackStore.currentSpeed, TrackStore.smoothedSpeed));
            } else {
                TrackStore.headingDegrees += headingStep * weight / Math.max(1.0D, 6.0D - Math.min(TrackStore.currentSpeed, TrackStore.smoothedSpeed));
            }
        }
    }

    /**
     * Distance and bearing run from the smoothed point, so raw jitter does not move them.
     */
    protected static void updateWaypointBearing() {
        if (TrackStore.activeWaypoint != null) {
            TrackStore.activeDistance = GeoPoint.greatCircleDistance(smoothedPoint, TrackStore.activeWaypoint.location);
            TrackStore.activeBearing = GeoPoint.bearing(smoothedPoint, TrackStore.activeWaypoint.location);
            // Gradient needs more than 10 of distance and a nonzero waypoint altitude; otherwise
            // it reads 0.
            if (TrackStore.activeDistance > 10.0D && TrackStore.activeWaypoint.location.altitude != 0.0F) {
                TrackStore.waypointGradient = (TrackStore.activeWaypoint.location.altitude - smoothedPoint.altitude) / TrackStore.activeDistance;
            } else {
                TrackStore.waypointGradient = 0.0D;
            }
        }
    }

    /**
     * Same distance, bearing and gradient for the active route point, plus how far the bearing to
     * it is off the travel bearing, folded into 0 to 180.
     */
    protected static void updateRouteBearing() {
        if (TrackStore.activeRoutePoint != null) {
            TrackStore.routePointDistance = GeoPoint.greatCircleDistance(smoothedPoint, TrackStore.activeRoutePoint.location);
            TrackStore.routePointBearing = GeoPoint.bearing(smoothedPoint, TrackStore.activeRoutePoint.location);
            if (TrackStore.routePointDistance > 10.0D && TrackStore.activeRoutePoint.location.altitude != 0.0F) {
                TrackStore.routePointGradient = (TrackStore.activeRoutePoint.location.altitude - smoothedPoint.altitude) / TrackStore.routePointDistance;
            } else {
                TrackStore.routePointGradient = 0.0D;
            }
            double angleDiff;
            if ((angleDiff = TrackStore.routePointBearing - TrackStore.travelBearing) < 0.0D)
                angleDiff += 360.0D;
            if (angleDiff > 180.0D)
                angleDiff = 360.0D - angleDiff;
            TrackStore.routePointAngle = angleDiff;
            // On the first route point the offset is simply the distance to it; later ones use the
            // distance to the leg from the previous point, scaled by 111319.5.
            if (TrackStore.activeRouteIndex <= 0) {
                TrackStore.routeOffset = TrackStore.routePointDistance;
            } else {
                TrackStore.routeOffset = GeoPoint.segmentDistance(smoothedPoint, ((MapPoint)TrackStore.routePoints.elementAt(TrackStore.activeRouteIndex - 1)).location, TrackStore.activeRoutePoint.location) * 111319.5D;
            }
        }
    }

    protected static void toggleRecording() {
        // Flips the pause state; entering a pause seeds the sums with this fix and a count of 1,
        // so updateTracking adds further fixes to them.
        if (Settings.trackPaused = (Settings.trackPaused != true)) {
            sumPoint.latitude = currentPoint.latitude;
            sumPoint.longitude = currentPoint.longitude;
            sumPoint.altitude = currentPoint.altitude;
            sumPoint.time = 1L;
        }
    }

    /**
     * Moves from toward to by the fraction of the shortest arc, clamped so 0 or less returns from
     * and 1 or more returns to. E.g. 90 to 120 at 0.25 gives 97.5; 10 to 350 at 0.5 gives 0.
     */
    private static double blendAngle(double from, double to, double fraction) {
        if (fraction <= 0.0D)
            return from;
        if (fraction >= 1.0D)
            return to;
        double diff;
        if ((diff = from - to) < 0.0D)
            diff += 360.0D;
        if (diff > 180.0D)
            diff = 360.0D - diff;
        return (to < from && from - to < 180.0D) || (to > from && to - from > 180.0D) ? ((from -= diff * fraction) < 0.0D) ? from + 360.0D : ((from > 360.0D) ? from - 360.0D : from) : ((from += diff * fraction) < 0.0D) ? from + 360.0D : ((from > 360.0D) ? from - 360.0D : from);
    }

}
