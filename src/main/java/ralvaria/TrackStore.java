package ralvaria;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/* Stores state for the current journey.
 Provides methods to add and remove items to the various collections.
 All fields, arrays and vectors are static. */
public final class TrackStore {
	// The collections of waypoints and track points, etc.
	public static Vector trackPoints = new Vector(50, 50);
	public static Vector waypoints = new Vector(50, 50);
	public static Vector filteredWaypoints = new Vector(10, 10);
	public static Vector visibleWaypoints = new Vector(10, 10);
	public static Vector nearbyWaypoints = new Vector(10, 10);
	public static Vector searchResults = new Vector(10, 10);
	public static Vector routePoints = new Vector(50, 50);
	public static Vector trackSections = new Vector(10, 10);
	public static Vector annotations = new Vector(30, 20);
	public static Vector markers = new Vector(30, 20);

	// Currently active items
	public static Waypoint2 activeWaypoint = null;
	public static MapPoint activeRoutePoint = null;
	public static MapPoint previousRoutePoint = null;
	public static MapPoint nextRoutePoint = null;
	public static MapPoint prevSegmentPoint = null;
	public static GeoPoint routeMaxBounds = new GeoPoint(-90, -180, -10000);
	public static GeoPoint routeMinBounds = new GeoPoint(90, 180, 10000);
	public static GeoPoint segmentMaxBounds = new GeoPoint(-90, -180, -10000);
	public static GeoPoint segmentMinBounds = new GeoPoint(90, 180, 10000);

	// record indices
	public static int lastFlaggedIndex = 0;
	public static int activeRouteIndex = -1;
	public static int nextSegmentIndex = -1;
	public static int prevSegmentIndex = -1;
	public static int pendingIndex = -1;
	public static int lastSunUpdateSeconds = 0;
	public static int lastGridUpdateSeconds = 0;

	// counts and summary statistics
	protected static int trackPointCount;
	protected static int routePointCount;
	protected static int waypointChangeCount;
	protected static int pendingTrackCount;
	protected static int pendingRouteCount;
	protected static int webBytesSentTally;
	protected static int webBytesReceivedTally;
	protected static int webReplyCount;
	protected static int[] categoryCounts = new int[9];
	protected static double currentSpeed, smoothedSpeed, peakSpeed;
	protected static double maxSpeed, averageSpeed, totalTrackDistance;
	protected static double verticalSpeed, peakVerticalSpeed, lastAscent, travelBearing;
	protected static double lastGradient; // smoothed gradient of the recent path (rise over distance)
	protected static double activeBearing, activeDistance;
	protected static double routePointDistance, routePointBearing;
	protected static double routeLength;
	protected static double minTargetSpeed = 5.00, defaultTargetSpeed = 6.00;
	protected static double sunAzimuth, lastSunAltitude;
	protected static double stopwatchDistance, lapDistance, routePointAngle;
	protected static double routeOffset, waypointGradient, routePointGradient, headingDegrees;
	protected static float routeAscent, routeDescent;
	protected static short sunEvents[][];
	protected static long movingTime, gpsBytesRead, idleTime, removedDistance, webBytesSent, webBytesReceived, stopwatchTime;
	protected static byte routeState;

	private static int lastProximityCheck;
	private static short proximityCursor;

	protected static String webStatus = "", gridReference = "", lastPlaceQuery = "";
	// Trip times, time offset, trip distance, odometer and track name, saved and restored by Settings
	protected static long tripStartTime, tripStopTime, timeOffset;
	protected static double tripDistance, totalDistance;
	protected static String trackName = "";
	protected static MapElement nearestMapPlace;
	private static byte lastMinuteSlot;
	protected static int nonDefaultWaypointCount;
	protected static int defaultWaypointCount;

	// Basic MET values for calculation of calories burnt. (Speed in m/s)
	// Row 0 holds the uphill and downhill gradient factors; the remaining rows
	// map speed to MET values.
	protected static final float[][] walkingCalorieTable = { { 1.0f, -0.75f }, { 0f, 1f }, { 1.1176f, 3.0f }, { 1.34112f, 3.3f },
			{ 1.56464f, 3.8f }, { 1.78816f, 5.0f }, { 2.01168f, 6.3f }, { 2.2352f, 8.0f }, { 2.324608f, 9.0f },
			{ 2.68224f, 10.0f }, { 2.995168f, 11.0f }, { 3.12928f, 11.5f }, { 3.3528f, 12.5f }, { 3.57632f, 13.5f },
			{ 3.844544f, 14.0f }, { 4.02336f, 15.0f }, { 4.4704f, 16.0f }, { 4.872736f, 18.0f },
			{ 8.9408f, 50.0f } };
	protected static final float[][] runningCalorieTable = { { 0.5f, -0.2f }, { 0f, 1f }, { 1.1176f, 3.0f }, { 1.34112f, 3.3f },
			{ 1.56464f, 3.8f }, { 1.78816f, 5.0f }, { 2.01168f, 6.3f }, { 2.2352f, 8.0f }, { 3.57632f, 15.0f } };
	protected static final float[][] cyclingCalorieTable = { { 2.0f, -4.0f }, { 0f, 1f }, { 2.2352f, 5.0f }, { 4.4704f, 6.0f },
			{ 5.36448f, 8.0f }, { 6.25856f, 10.0f }, { 7.15264f, 12.0f }, { 8.9408f, 16.0f },
			{ 13.4112f, 25.0f }, { 22.352f, 50.0f } };

	// Transient fields for buffering track records
	private static int routeDirtyCount = 0;
	protected static int waypointChangeCountUnused;
	private static StreamBuffer trackBuffer = new StreamBuffer(1024);
	private static int trackBufferCount = 0;

	// Transient flag which tracks whether a track rebuild is in progress.
	// If true, then functions modifying the collections of trackpoints exit
	// immediately.
	private static boolean rebuildInProgress = false;

	// Initialize sun event table and default track sections
	static {
		// resetSections guarantees at least two sections: the overall track and the current
		// section.
		sunEvents = new short[24][2];
		resetSections();
	}

	// Add a point to the recorded track, writing it to the store and updating
	// the sections
	public static void addTrackPoint(GeoPoint point, boolean writeStore, boolean startSection) {
		appendTrackPoint(point, true, true, true);
	}

	// Add a point to the recorded track
	public static void appendTrackPoint(GeoPoint point, boolean writeStore, boolean startSection, boolean limitTrack) {
		// Don't do anything if a store rebuild is in progress
		if (rebuildInProgress)
			return;

		// A trackLimit of 0 disables recording of points entirely.
		if (Settings.screenRefresh == 0)
			return;

		// For Basic version, allow up to 100 trackpoints to be stored. Display
		// an alert when the limit is reached.
		if (!Settings.registered && limitTrack) {
			// Basic limit. The alert fires as the 100th point is added, and later points are
			// refused.
			if (trackPoints.size() == 99)
				JourneyCanvas.setAlertContent("Trackpoint Limit Reached", "The recorded track has reached the limit of 100 "
						+ "trackpoints. Please Clear the track (Menu/Clear/Track) "
						+ "or upgrade to the Full Version to remove this limit "
						+ "(see www.mobile-gps.example for details).", (byte) 8, 0);
			else if (trackPoints.size() >= 100)
				return;
		}
		// Drop the first quarter of the points in the Full Version
		else if (Settings.registered && trackPoints.size() >= Settings.screenRefresh) {
			// For example, a trackLimit of 2000 drops the oldest 500 points, unless section 1 has
			// fewer than 666 points and at least one more section follows. In that case, section 1
			// alone is removed.
			int saveCount = Settings.screenRefresh / 4;
			int minCount = Settings.screenRefresh / 3;
			// Remove the first section instead if it is small enough
			if (trackSections.size() > 2 && ((GeoBounds) trackSections.elementAt(1)).countA < minCount)
				removeTrackSection(1);
			else if (trackPoints.size() > saveCount && !rebuildInProgress) {
				// Set while the track is rebuilt so that the removal and rewrite helpers, and
				// reentrant appends, return at once instead of nesting.
				rebuildInProgress = true;
				Vector newTrack = new Vector(50, 50);
				for (int i = saveCount; i < trackPoints.size(); i++)
					newTrack.addElement(trackPoints.elementAt(i));

				// Rebuild the store and set any flags
				trackPoints = newTrack;
				rebuildTrackSections();
				trackBuffer = new StreamBuffer(1024);
				trackBufferCount = 0;
				try {
					// Every kept point is rewritten to the emptied store. Points left in the
					// buffer reach the store only on a later flush.
					Settings.clearRecordStore("TMJTrackpoints");
				} catch (Exception e) {
				}
				for (int i = 0; i < trackPoints.size(); i++) {
					if (((GeoPoint) trackPoints.elementAt(i)).hasFlag(4))
						lastFlaggedIndex = i;
					writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
				}
				rebuildInProgress = false;
			}
		}
		// Add the new point to the track and update track section info

		trackPoints.addElement(point);

		// Update section statistics for the new leg
		if (startSection && trackPoints.size() > 1)
			updateTrackSection(trackPoints.size() - 1);

		trackPointCount = trackPoints.size();

		// Write TrackPoint to RecordStore
		if (writeStore)
			writeTrackPointRecord(point);
	}

	// Write a track point to the persistent store
	private static void writeTrackPointRecord(GeoPoint p) {
		trackBuffer.writeDouble(p.latitude);
		trackBuffer.writeDouble(p.longitude);
		trackBuffer.writeDouble(p.altitude);
		trackBuffer.writeLong(p.time);
		trackBuffer.writeInt(p.flags);

		// Use a buffer to reduce the number of writes to the RecordStore
		trackBufferCount++;
		// One store record holds 21 points. Points still buffered are not persisted until
		// flushTrackBuffer runs.
		if (trackBufferCount > 20)
			flushTrackBuffer();
	}

	// Turn recording on/off
	protected static void setStopwatchRunning(boolean enable) {
		if (enable) {
			// Only need to copy on recording start
			JourneyTracker.lastPoint = JourneyTracker.currentPoint.copyPoint();
			JourneyTracker.lastPoint.time = System.currentTimeMillis();
			lapDistance = 0;
			Settings.stopwatchRunning = true;

		} else {
			JourneyTracker.recordLap();
			Settings.stopwatchRunning = false;
		}
	}

	// Reset the section counters and the last recorded point
	protected static void resetStopwatch() {
		stopwatchDistance = 0;
		lapDistance = 0;
		stopwatchTime = 0;
		JourneyTracker.lastPoint = JourneyTracker.currentPoint.copyPoint();
		JourneyTracker.lastPoint.time = System.currentTimeMillis();
	}

	// Flush the track buffer to the RecordStore
	protected static void flushTrackBuffer() {
		if (trackBufferCount == 0)
			return;

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TMJTrackpoints", true);
			store.addRecord(trackBuffer.getData(), 0, trackBuffer.size());
			store.closeRecordStore();
		} catch (Exception e) {
			Settings.logError(e.toString(), "SRPTS");
			Settings.closeRecordStore(store);
		}
		// The buffer is discarded even when the write failed. Those points then stay only in
		// memory.
		trackBuffer = new StreamBuffer(1024);
		trackBufferCount = 0;
	}

	// Fill the collection of displayed waypoints, should be called after
	// filters applied
	public static void rebuildDisplayWaypoints() {
		visibleWaypoints.removeAllElements();
		for (int i = 0; i < waypoints.size(); i++)
			if (Settings.visibleGroups[((Waypoint2) waypoints.elementAt(i)).zoom])
				visibleWaypoints.addElement(waypoints.elementAt(i));
		visibleWaypoints.trimToSize();
	}

	// Find the nearest Vector MapElement to display. To save time this is
	// called no more than once every 5 seconds.
	protected static void updateNearestMapPlace() {
		// The slot number is a 5-second bucket. It repeats every 500 seconds, so a call exactly
		// 500 s later is also skipped.
		if ((JourneyCanvas.currentTime / 5000) % 100 == lastMinuteSlot)
			return;
		lastMinuteSlot = (byte) ((JourneyCanvas.currentTime / 5000) % 100);

		// No need to do anything if previous map place still valid
		if (nearestMapPlace != null
				&& nearestMapPlace.hitTest(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 2.0f))
			return;

		// Find a nearby place
		RouteSelection result = TileLoader.findElementAt(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 0.001,
				0.001, true, true, false);
		if (result == null)
			nearestMapPlace = null;
		else
			nearestMapPlace = result.waypoint;
	}

	// Build the displayed waypoints for the current category, or for search
	// results
	protected static void rebuildCategoryList() {
		// Display search results if search was performed
		if (JourneyCanvas.activeListIndex == 9) {
			// A copy, because sortWaypoints on the filtered list must not reorder searchResults.
			Vector newVector = new Vector(searchResults.size());
			for (int i = 0; i < searchResults.size(); i++)
				newVector.addElement(searchResults.elementAt(i));
			filteredWaypoints = newVector;
			return;
		}

		// Initialize the new vector. Display all waypoints for the current
		// category
		Vector newVector = new Vector(categoryCounts[JourneyCanvas.activeListIndex]);
		for (int i = 0; i < waypoints.size(); i++)
			if (JourneyCanvas.activeListIndex == ((Waypoint2) waypoints.elementAt(i)).zoom)
				newVector.addElement(waypoints.elementAt(i));
		filteredWaypoints = newVector;
	}

	// Rebuild the displayed waypoint list, if it is displaying the category
	// specified
	protected static void refreshCategory(int newZoom) {
		if (JourneyCanvas.activeListIndex == newZoom)
			rebuildCategoryList();
	}

	// Rebuild the counts in each zoom category and the waypoint totals
	public static void recountCategories() {
		// Zoom must be 0..8 or the increment throws. Here, zoom 0 alone defines the non-default
		// count.
		categoryCounts = new int[9];
		for (int i = 0; i < waypoints.size(); i++)
			categoryCounts[((Waypoint2) waypoints.elementAt(i)).zoom]++;
		nonDefaultWaypointCount = categoryCounts[0];
		defaultWaypointCount = waypoints.size() - nonDefaultWaypointCount;
	}

	// Clear flag 4 on all track points
	public static void resetTrackMarks() {
		for (int i = 0; i < trackPoints.size(); i++)
			((GeoPoint) trackPoints.elementAt(i)).setFlag(4, false);
		lastFlaggedIndex = 0;
		if (TMJ.connection != null)
			TMJ.connection.wakeNow();
	}

	// Clear the recorded track
	public static void clearTrack() {
		if (rebuildInProgress)
			return;
		try {
			rebuildInProgress = true;
			// The overall distance of the cleared track is kept in removedDistance.
			if (trackSections.size() > 0)
				removedDistance += (long) ((GeoBounds) trackSections.firstElement()).statA;
			resetSections();
			trackPointCount = 0;
			trackPoints.removeAllElements();
			trackPoints.trimToSize();
			maxSpeed = 0;
			totalTrackDistance = 0;
			averageSpeed = 0;
			movingTime = 0;
			lastFlaggedIndex = 0;
			JourneyTracker.resetStartTime();
			trackBuffer = new StreamBuffer(1024);
			trackBufferCount = 0;
			Settings.deleteRecordStore("TMJTrackpoints");
		} catch (Exception e) {
			Settings.logError(e.toString(), "CT");
		} finally {
			rebuildInProgress = false;
		}
	}

	// Rewrite the stored track from the points in memory
	public static void rewriteTrackStore() {
		if (rebuildInProgress)
			return;
		try {
			rebuildInProgress = true;
			trackBuffer = new StreamBuffer(1024);
			trackBufferCount = 0;
			Settings.clearRecordStore("TMJTrackpoints");
			for (int i = 0; i < trackPoints.size(); i++)
				writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
		} catch (Exception e) {
			Settings.logError(e.toString(), "CT");
		} finally {
			rebuildInProgress = false;
		}
	}

	// Reset the track sections to the overall section and one empty section
	private static void resetSections() {
		GeoBounds section1 = new GeoBounds();
		GeoBounds section2 = new GeoBounds();
		Vector newSections = new Vector(10, 10);
		newSections.addElement(section1);
		newSections.addElement(section2);
		trackSections = newSections;
	}

	// Remove the section break after section index (numbered from 1, as in trackSections)
	public static void clearSectionBreak(int index) {
		if (rebuildInProgress)
			return;
		rebuildInProgress = true;

		// The first point opens section 1, and each point flagged 8 opens the next, as in
		// removeTrackSection; the point that opens section index + 1 loses its flag.
		int sectionCount = 0;
		for (int i = 0; i < trackPoints.size(); i++) {
			GeoPoint t = (GeoPoint) trackPoints.elementAt(i);
			if (t.hasFlag(8) || i == 0) {
				sectionCount++;
				if (index + 1 == sectionCount)
					t.setFlag(8, false);
			}
		}
		// Save the updated trackpoints to the RecordStore
		rebuildTrackSections();
		trackBuffer = new StreamBuffer(1024);
		trackBufferCount = 0;
		try {
			Settings.clearRecordStore("TMJTrackpoints");
		} catch (Exception e) {
		}
		for (int i = 0; i < trackPoints.size(); i++) {
			if (((GeoPoint) trackPoints.elementAt(i)).hasFlag(4))
				lastFlaggedIndex = i;
			writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
		}
		rebuildInProgress = false;
	}

	// Remove the track section at the specified index
	public static void removeTrackSection(int index) {
		if (rebuildInProgress)
			return;
		rebuildInProgress = true;

		Vector newPoints = new Vector(50, 50);
		int sectionCount = 0;
		// The removed section's distance is kept in removedDistance before the points go.
		removedDistance += (long) ((GeoBounds) trackSections.elementAt(index)).statA;
		for (int i = 0; i < trackPoints.size(); i++) {
			GeoPoint t = (GeoPoint) trackPoints.elementAt(i);
			// The first point opens section 1, and each point flagged 8 opens the next. This
			// numbering matches trackSections, where index 0 is the overall track.
			if (t.hasFlag(8) || i == 0)
				sectionCount++;
			if (index != sectionCount)
				newPoints.addElement(t);
		}
		trackPoints = newPoints;

		// Save the updated trackpoints to the RecordStore
		rebuildTrackSections();
		trackBuffer = new StreamBuffer(1024);
		trackBufferCount = 0;
		try {
			Settings.clearRecordStore("TMJTrackpoints");
		} catch (Exception e) {
		}
		for (int i = 0; i < trackPoints.size(); i++) {
			if (((GeoPoint) trackPoints.elementAt(i)).hasFlag(4))
				lastFlaggedIndex = i;
			writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
		}
		rebuildInProgress = false;
	}

	// Remove a single track point
	public static void removeTrackPoint(int index) {
		if (index < 0 || index >= trackPoints.size() || rebuildInProgress)
			return;
		rebuildInProgress = true;

		// Keeps the flagged index pointing at the same point after the shift. The rewrite loop
		// then sets it again from the flags.
		if (lastFlaggedIndex > index)
			lastFlaggedIndex--;
		trackPoints.removeElementAt(index);
		rebuildTrackSections();
		trackBuffer = new StreamBuffer(1024);
		trackBufferCount = 0;
		try {
			Settings.clearRecordStore("TMJTrackpoints");
		} catch (Exception e) {
		}
		for (int i = 0; i < trackPoints.size(); i++) {
			if (((GeoPoint) trackPoints.elementAt(i)).hasFlag(4))
				lastFlaggedIndex = i;
			writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
		}
		rebuildInProgress = false;
	}

	// Toggle a section break at the given location
	public static void toggleSectionBreak(int index) {
		if (index < 0 || index >= trackPoints.size() || rebuildInProgress)
			return;
		rebuildInProgress = true;

		((GeoPoint) trackPoints.elementAt(index)).setFlag(8, !((GeoPoint) trackPoints.elementAt(index)).hasFlag(8));
		rebuildTrackSections();
		trackBuffer = new StreamBuffer(1024);
		trackBufferCount = 0;
		try {
			Settings.clearRecordStore("TMJTrackpoints");
		} catch (Exception e) {
		}
		for (int i = 0; i < trackPoints.size(); i++) {
			if (((GeoPoint) trackPoints.elementAt(i)).hasFlag(4))
				lastFlaggedIndex = i;
			writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
		}
		rebuildInProgress = false;
	}

	public static void clearRoute() {
		try {
			resetRouteState();
			routePoints.removeAllElements();
			routePoints.trimToSize();
			routePointCount = 0;
			routeLength = 0;
			routeAscent = 0;
			routeDescent = 0;
			routeState = 0;
			saveRoute(true);
		} catch (Exception e) {
			Settings.logError(e.toString(), "CR");
		}
	}

	protected static void clearSearchResults() {
		searchResults.removeAllElements();
		searchResults.trimToSize();
	}

	// Delete waypoints of the specified category, or all waypoints if negative.
	public static void deleteWaypointCategory(int zoom) {
		try {
			if (zoom < 0) {
				activeWaypoint = null;
				visibleWaypoints.removeAllElements();
				visibleWaypoints.trimToSize();
				waypoints.removeAllElements();
				waypoints.trimToSize();
				filteredWaypoints.removeAllElements();
				filteredWaypoints.trimToSize();
				defaultWaypointCount = 0;
				nonDefaultWaypointCount = 0;
				Settings.clearRecordStoresWithPrefix("Waypoints");
			} else {
				activeWaypoint = null;
				// The index is decremented after a removal so that the element shifted into slot i
				// is checked.
				for (int i = 0; i < waypoints.size(); i++)
					if (((Waypoint2) waypoints.elementAt(i)).zoom == zoom)
						waypoints.removeElementAt(i--);
				for (int i = 0; i < filteredWaypoints.size(); i++)
					if (((Waypoint2) filteredWaypoints.elementAt(i)).zoom == zoom)
						filteredWaypoints.removeElementAt(i--);
				rebuildDisplayWaypoints();
				recountCategories();
				Settings.clearRecordStoresWithPrefix("Waypoints");
				saveWaypoints(false, false);
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "CW");
		}
		TMJ.connection.requestWaypoints();
	}

	// Add a waypoint to the collection and mark as requiring to be saved to the
	// store
	protected static int addWaypoint(Waypoint2 w, boolean autoSave, boolean showMessage) {
		return addWaypointChecked(w, autoSave, showMessage, true);
	}

	// Add a waypoint to the collection and mark as requiring to be saved to the
	// store
	protected static int addWaypointChecked(Waypoint2 w, boolean autoSave, boolean showMessage, boolean alerts) {
		try {
			// Replace any existing item with the same id
			boolean overwrite = false;
			if (w.kind != 0 && showMessage) {
				for (int i = 0; i < waypoints.size(); i++) {
					Waypoint2 existing = (Waypoint2) waypoints.elementAt(i);
					// Ids match by absolute value within the same flagged state, and replacement
					// only happens when showMessage is set.
					if (existing.flagged == w.flagged && Math.abs(existing.kind) == Math.abs(w.kind)) {
						existing.copyFrom(w);
						// A negative id is stored as positive
						existing.kind = Math.abs(existing.kind);
						overwrite = true;
						if (autoSave)
							waypointChangeCount++;
						break;
					}
				}
			}

			// The 15 limit applies only to unflagged waypoints and only when alerts is set. With
			// alerts off, the waypoint is added regardless.
			if (!overwrite) {
				// Limit Basic Version to 15 waypoints
				if (!w.flagged && !Settings.registered && defaultWaypointCount > 14 && alerts) {
					JourneyCanvas.setAlertContent("15 Waypoints Limit", "The Basic Version of TMJ-Mobile supports up to 15 "
							+ "waypoints. Please delete an existing " + "waypoint or upgrade to the Full Version "
							+ "to allow more waypoints to be stored "
							+ "(see www.mobile-gps.example for details).", (byte) 8, 0);
				} else {
					// Add the new waypoint
					waypoints.addElement(w);

					// Update category counts and visible waypoints
					if (Settings.visibleGroups[w.zoom])
						visibleWaypoints.addElement(w);
					if (w.flagged)
						nonDefaultWaypointCount++;
					else
						defaultWaypointCount++;
					categoryCounts[w.zoom]++;
					if (autoSave)
						waypointChangeCount++;
				}
			}
		} catch (Exception e) {
			Settings.logError(e.toString(), "ADW");
		}
		// Returns the count even when the waypoint was refused.
		return waypoints.size();
	}

	// Build list of nearby waypoints within range of current position.
	protected static void calcNearby() {
		nearbyWaypoints.removeAllElements();
		nearbyWaypoints.trimToSize();

		double proximityMax = Settings.proximityRadius * 2 + peakSpeed * 90;
		for (int i = 0; i < waypoints.size(); i++) {
			Waypoint2 wp = (Waypoint2) waypoints.elementAt(i);
			if (Settings.alertGroups[wp.zoom]) {
				// Coordinates are recomputed only when layer is more than 10 behind frameCounter2.
				// A point beyond the radius is re-armed for alerts at once.
				if (wp.layer < JourneyCanvas.frameCounter2 - 10)
					wp.initCoords();
				if (wp.mapY > Settings.proximityRadius)
					wp.location.setFlag(32, false);
				if (wp.mapY < proximityMax)
					nearbyWaypoints.addElement(wp);
			}
		}
		proximityCursor = 0;
	}

	// Check list of nearby waypoints for any within range of current position.
	protected static void checkProximityAlerts() {
		try {
			// Do nothing if already checked during this frame, unless this is
			// the first scan
			if (proximityCursor > 0 && lastProximityCheck == JourneyCanvas.frameCounter2)
				return;
			lastProximityCheck = JourneyCanvas.frameCounter2;

			// Find nearest waypoint to current position within proximity
			// radius.
			Waypoint2 nearestWpt = null;
			// Same reach as in calcNearby. For example, a radius of 100 with a peakSpeed of
			// 0 gives 200, and nearby entries are dropped beyond 220.
			double proximityMax = peakSpeed * 90 + Settings.proximityRadius * 2;

			// Scan a subset of the waypoints on each call, spreading the scan
			// over successive calls
			int iStart, iIncrement;
			// With a cursor of 0 every waypoint is scanned. After that each call checks every 30th
			// waypoint (over 60 waypoints) or every 15th, starting at cursor % 60. For example,
			// with 100 waypoints and cursor 7, indices 7, 37, 67 and 97 are checked. Every index
			// is visited at least once in each run of 60 calls.
			if (proximityCursor == 0) {
				iStart = 0;
				iIncrement = 1;
			} else if (waypoints.size() > 60) {
				iStart = proximityCursor % 60;
				iIncrement = 30;
			} else {
				iStart = proximityCursor % 60;
				iIncrement = 15;
			}
			// The cursor wraps at 30000 so it stays positive in a short. Each wrap lands on 0, and
			// the next call then does a full scan, the same as after calcNearby.
			proximityCursor = (short) ((proximityCursor + 1) % 30000);

			for (int i = iStart; i < waypoints.size(); i += iIncrement) {
				Waypoint2 wp = (Waypoint2) waypoints.elementAt(i);
				if (Settings.alertGroups[wp.zoom]
						&& GeoPoint.approxDistance(wp.location, JourneyTracker.smoothedPoint) < proximityMax && !nearbyWaypoints.contains(wp))
					nearbyWaypoints.addElement(wp);
			}

			Waypoint2 candidate;
			// Flag 32 marks a waypoint that has already alerted. It is re-armed only beyond 1.15 ×
			// radius + 20, so with a radius of 100 it must move past 135 m. This gap stops
			// repeated alerts at the edge of the radius.
			for (int i = 0; i < nearbyWaypoints.size(); i++) {
				candidate = (Waypoint2) nearbyWaypoints.elementAt(i);
				candidate.initCoords();

				// Remove waypoints now beyond the proximity radius
				if (candidate.mapY > proximityMax * 1.1) {
					// Step back so the element shifted into slot i is not skipped.
					nearbyWaypoints.removeElementAt(i);
					i--;
				} else if (!candidate.location.hasFlag(32) && candidate.mapY <= Settings.proximityRadius
						&& (nearestWpt == null || nearestWpt.mapY > candidate.mapY)) {
					nearestWpt = candidate;
				}

				// Make waypoints eligible for new alert when they move beyond
				// the range.
				else if (candidate.location.hasFlag(32) && candidate.mapY > 1.15 * Settings.proximityRadius + 20)
					candidate.location.setFlag(32, false);
			}

			// No waypoints near current position
			if (nearestWpt == null)
				return;

			String newAlert = ((nearestWpt.iconType > 20) ? Settings.categoryNames[nearestWpt.iconType] : "Waypoint") + ":\n" + nearestWpt.label
                    + "\nis within " + Settings.proximityRadius + "m\n" + "Distance: "
                    + Formatter.formatDistance(nearestWpt.mapY) + "\nBearing: " + Formatter.formatBearing(nearestWpt.mapX, true);

			// Display Alert
			if (Settings.proximityMode == 0) {
				JourneyCanvas.setAlertContent("Proximity Alert", newAlert, (byte) 2, nearestWpt.iconType);
				nearestWpt.location.setFlag(32, true);
			} else if (Settings.proximityMode == 1) {
				JourneyCanvas.setAlertContent("Proximity Alert", newAlert, (byte) 4, nearestWpt.iconType);
				nearestWpt.location.setFlag(32, true);
			} else if (Settings.proximityMode == 2) {
				setActiveWaypoint(nearestWpt);
				nearestWpt.location.setFlag(32, true);
			} else if (Settings.proximityMode == 3) {
				setActiveWaypoint(nearestWpt);
				JourneyCanvas.setAlertContent("Proximity Alert", newAlert, (byte) 2, nearestWpt.iconType);
				nearestWpt.location.setFlag(32, true);
			} else if (Settings.proximityMode == 4) {
				setActiveWaypoint(nearestWpt);
				JourneyCanvas.setAlertContent("Proximity Alert", newAlert, (byte) 4, nearestWpt.iconType);
				nearestWpt.location.setFlag(32, true);
			} else if (Settings.proximityMode == 5) {
				// Modes 5 to 7 switch the active waypoint only when none is set or the new one is
				// strictly closer. Only modes 0 to 4 set flag 32 here.
				if (activeWaypoint != null && !(activeWaypoint.mapY > nearestWpt.mapY))
					return;
				setActiveWaypoint(nearestWpt);
			} else if (Settings.proximityMode == 6) {
				if (activeWaypoint == null || activeWaypoint.mapY > nearestWpt.mapY) {
					setActiveWaypoint(nearestWpt);
					JourneyCanvas.setAlertContent("Proximity Alert", newAlert, (byte) 2, nearestWpt.iconType);
				}
			} else if (Settings.proximityMode == 7) {
				if (activeWaypoint == null || activeWaypoint.mapY > nearestWpt.mapY) {
					setActiveWaypoint(nearestWpt);
					JourneyCanvas.setAlertContent("Proximity Alert", newAlert, (byte) 4, nearestWpt.iconType);
				}
			}

		} catch (Exception e) {
			Settings.logError(e.toString(), "FLTWP2");
		}

	}

	// Move the specified value to the front of the recent list. Set flag to
	// save recent values if the list has changed.
	protected static void setCategoryFilter(short recentZoom) {
		if (Settings.groupIndexes[0] == recentZoom)
			return;

		// Find the value to move in the recent list
		int index = 0;
		// If the value is absent, the scan stops at the last slot, which is then overwritten. For
		// example, pushing 7 into [3,5,7,9] gives [7,3,5,9], and pushing 2 gives [2,3,5,7].
		while (index < Settings.groupIndexes.length - 1 && Settings.groupIndexes[index] != recentZoom)
			index++;

		// Shift other items up
		while (index > 0) {
			Settings.groupIndexes[index] = Settings.groupIndexes[index - 1];
			index--;
		}

		// Set most recent entry
		Settings.groupIndexes[0] = recentZoom;
		Settings.settingsDirty = true;
	}

	// Remove specified waypoint from the collection
	public static void removeWaypoint(int index) {
		Waypoint2 wp = (Waypoint2) waypoints.elementAt(index);
		// Index must be valid, because elementAt throws otherwise. Zoom values above 8 are left
		// untouched.
		if (!waypoints.contains(wp) || wp.zoom > 8)
			return;
		if (wp.flagged)
			nonDefaultWaypointCount--;
		else {
			defaultWaypointCount--;
		}
		categoryCounts[wp.zoom]--;
		waypoints.removeElement(wp);
		filteredWaypoints.removeElement(wp);
		visibleWaypoints.removeElement(wp);
		searchResults.removeElement(wp);
		waypointChangeCount++;
	}

	// Make the nearest waypoint in an enabled category the active waypoint
	protected static void activateNearestWaypoint() {
		int nearest = -1;
		double minDistY = 999999999;

		// Find nearest waypoint for which nearest-waypoint selection is enabled
		for (int i = 0; i < waypoints.size(); i++) {
			((Waypoint2) waypoints.elementAt(i)).initCoords();
			if (Settings.nearestGroups[((Waypoint2) waypoints.elementAt(i)).zoom]
					&& ((Waypoint2) waypoints.elementAt(i)).mapY < minDistY) {
				minDistY = ((Waypoint2) waypoints.elementAt(i)).mapY;
				nearest = i;
			}
		}

		if (nearest >= 0)
			setActiveWaypoint((Waypoint2) waypoints.elementAt(nearest));
		else
			activeWaypoint = null;
	}

	// Set the currently active waypoint
	protected static void setActiveWaypoint(Waypoint2 wp) {
		activeWaypoint = wp;
		activeWaypoint.initCoords();
		activeBearing = activeWaypoint.mapX;
		activeDistance = activeWaypoint.mapY;
		if (activeWaypoint != null)
			activeWaypoint.location.setFlag(64, false);
	}

	// Sort waypoints in ascending order of distance or name. Uses Bubblesort
	// because this is a quick
	// sort when the list is nearly sorted. (The current list should be
	// partially sorted when the sort is called again.)
	protected static void sortWaypoints(boolean sortDistance, boolean sortWaypoints) {
		// Determine whether to sort internal waypoints or the filtered list
		Vector list;
		if (sortWaypoints)
			list = waypoints;
		else
			list = filteredWaypoints;
		int lastIndex = list.size() - 1;
		int i, j;
		if (lastIndex <= 0)
			return;

		// Initialize the location info
		for (i = 0; i <= lastIndex; i++)
			((Waypoint2) list.elementAt(i)).initCoords();

		// Bubble sort
		Object temp;
		boolean changed;
		// Each pass bubbles the smallest remaining item to position i. A pass with no swap ends
		// the sort early.
		for (i = 0; i < lastIndex; i++) {
			changed = false;
			// sort by distance
			if (sortDistance)
				for (j = lastIndex; j > i; j--)
					if (((Waypoint2) list.elementAt(j)).mapY < ((Waypoint2) list.elementAt(j - 1)).mapY) {
						temp = list.elementAt(j);
						list.setElementAt(list.elementAt(j - 1), j);
						list.setElementAt(temp, j - 1);
						changed = true;
					}
			// sort by label
			else
				for (j = lastIndex; j > i; j--)
					if (((Waypoint2) list.elementAt(j)).label.compareTo(((Waypoint2) list.elementAt(j - 1)).label) < 0) {
						temp = list.elementAt(j);
						list.setElementAt(list.elementAt(j - 1), j);
						list.setElementAt(temp, j - 1);
						changed = true;
					}
			if (!changed)
				return;
		}
	}

	// Return a string summarizing storage usage;
	protected static String buildStorageSummary() {
		// Fixed byte estimates per item, plus label and link lengths.
		long waypointSize = waypoints.size() * 105;
		long trackSize = 76 * trackPoints.size();
		long routeSize = 134 * routePoints.size();

		// Add label and link text size
		for (int i = 0; i < waypoints.size(); i++) {
			Waypoint2 w = (Waypoint2) waypoints.elementAt(i);
			if (w.label != null)
				waypointSize += w.label.length();
			if (w.link != null)
				waypointSize += w.link.length();
		}

		return "Total=" + Formatter.formatSize(waypointSize + trackSize + routeSize) + "\n Waypts=" + Formatter.formatSize(waypointSize)
				+ "\n Track=" + Formatter.formatSize(trackSize) + "\n Route=" + Formatter.formatSize(routeSize);
	}

	// Sort the stored trackPoints vector into time order with a bubble sort,
	// which is quick for a nearly sorted list.
	protected static void sortTrackPoints(SplashCanvas display) {
		int lastIndex = trackPoints.size() - 1;
		int i, j;
		if (lastIndex <= 0)
			return;

		// Sort the array
		Object temp;
		for (i = 0; i < lastIndex; i++) {
			// Update the sorting progress on display periodically
			if (i % 20 == 0 && display != null)
				display.setProgress(-1.0);

			// Bubble the next item down
			for (j = lastIndex; j > i; j--) {
				if (((GeoPoint) trackPoints.elementAt(j)).time < ((GeoPoint) trackPoints.elementAt(j - 1)).time) {
					temp = trackPoints.elementAt(j);
					trackPoints.setElementAt(trackPoints.elementAt(j - 1), j);
					trackPoints.setElementAt(temp, j - 1);
				}
			}
			// Setting busy on the display aborts the sort and leaves the list partly ordered.
			if (display != null && display.busy)
				i = lastIndex;
		}
	}

	// Rebuild all track sections and recalculate distance, etc.
	protected static void rebuildTrackSections() {
		// Reset all statistics
		totalTrackDistance = 0;
		movingTime = 0;
		maxSpeed = 0;
		trackPointCount = trackPoints.size();
		resetSections();
		for (int i = 1; i < trackPoints.size(); i++)
			updateTrackSection(i);
	}

	// Get the current/last section
	protected static GeoBounds currentSection() {
		// sampleIndex wraps around the section count, so any value selects a valid section.
		return (GeoBounds) trackSections.elementAt(Settings.unusedIntA % trackSections.size());
	}

	// Search waypoints and map place for specified text
	protected static void searchItems(JourneyCanvas display, String match) {
		searchResults.removeAllElements();

		// Search waypoints for label matching search string
		for (int i = 0; i < visibleWaypoints.size(); i++) {
			Waypoint2 wp = (Waypoint2) visibleWaypoints.elementAt(i);
			// Labels are upper-cased before matching, so match must already be upper case.
			if (wp.label.toUpperCase().indexOf(match) >= 0)
				searchResults.addElement(wp);
		}

		// Search for nearby Vector MapElements
		MapElement item;
		for (int i = 0; i < TMJ.mapTiles.length; i++) {
			if (TMJ.mapTiles[i] == null)
				continue;

			// Loop over the item lists, skipping list 1
			for (int j = 0; j < 4; j++) {
				// Only lists 0, 2 and 3 are searched.
				if (TMJ.mapTiles[i].items[j] == null || j == 1)
					continue;

				for (int k = 0; k < TMJ.mapTiles[i].items[j].length; k++) {
					item = TMJ.mapTiles[i].items[j][k];
					if (item != null && item.hasName() && item.getName().toUpperCase().indexOf(match) >= 0)
						searchResults.addElement(new Waypoint2(item.getName(), null, false, 0, item.originX, item.originY, 0,
								item.getType() == 9 ? item.getIndex() : 9, (byte) 9));
				}
			}
		}
		searchResults.trimToSize();

		// Display the items found
		if (searchResults.size() > 0) {
			display.setMode((byte) 1);
			JourneyCanvas.activeListIndex = 9;
			rebuildCategoryList();
			sortWaypoints(true, false);
		} else
			display.showAlert("Search Failed", "Cannot find any items containing \"" + match + "\"", (byte) 2, 0);
	}

	// Update the statistics of the current and the overall section with the
	// leg ending at the given index
	private static void updateTrackSection(int index) {
		// Needs a leg, so index 0 and out-of-range indices are ignored.
		if (index < 1 || index >= trackPoints.size())
			return;

		double speed = 0, horizDist = 0, dist3 = 0;
		double calories = 0;

		GeoPoint p1 = (GeoPoint) trackPoints.elementAt(index - 1);
		GeoPoint p2 = (GeoPoint) trackPoints.elementAt(index);
		if (trackSections.size() < 2)
			resetSections();

		GeoBounds section1 = (GeoBounds) trackSections.firstElement();
		if (section1.minPoint == null)
			section1.minPoint = p1;

		// At first element or following section break, add a new GeoBounds section
		if (p1.hasFlag(8) || index == 1) {
			// A new section starts on the leg after a break point, or at the first leg. When the
			// last section is still the empty one created by resetSections, that section is reused
			// instead of appending another.
			GeoBounds newSection = new GeoBounds();
			String newSectionLabel = "SECTION " + trackSections.size();
			newSection.timeA = p1.time;
			newSection.countA = 1;
			newSection.minPoint = p1;
			newSection.maxPoint = p1;
			newSection.countB = index - 1;
			section1.countA++;

			// Only add first section, or if last added section is non-empty
			if (trackSections.size() < 2 || ((GeoBounds) trackSections.lastElement()).countA > 0)
				trackSections.addElement(newSection);
		}

		// The last element is always the section receiving this leg, and element 0 is always the
		// overall track.
		GeoBounds section2 = (GeoBounds) trackSections.lastElement();
		section2.countA++;

		// Set min point for the first point in new section
		if (section2.minPoint == null)
			section2.minPoint = p1;

		// Increment count of trackpoints in the first section
		section1.countA++;

		// Set start time for first section
		if (section1.timeA == 0)
			section1.timeA = p1.time;

		// A break flag on p2 ends the current section at p1. The leg into the break point adds no
		// distance, time or climb, and p2 only records the running total.
		if (p2.hasFlag(8)) {
			section2.timeB = p1.time;
			section1.timeB = p1.time;
			section2.maxPoint = p1;
			section1.maxPoint = p1;
			section2.countC = index - 1;
			p2.accuracy = (float) totalTrackDistance;
		}

		else {
			// Initialise section start time
			if (section2.timeA == 0)
				section2.timeA = p1.time;

			// Calculate leg distance
			horizDist = GeoPoint.greatCircleDistance(p1, p2);
			dist3 = GeoPoint.distance3d(p1, p2);
			totalTrackDistance += dist3;

			// Update distance, moving time travelled to current bounds
			section2.statA += dist3;
			section1.statA += dist3;
			section2.timeB = p2.time;
			section1.timeB = p2.time;
			section2.timeC += p2.time - p1.time;
			section1.timeC += p2.time - p1.time;
			section2.maxPoint = p2;
			section1.maxPoint = p2;
			section2.countC = index;
			section1.countC = index;
			movingTime += p2.time - p1.time;

			// Calculate area under track (Green's Theorem). The factor is
			// square metres per square degree.
			double DX1, DX2, DY1, DY2;
			DY1 = p1.latitude - section2.minPoint.latitude;
			DY2 = p2.latitude - section2.minPoint.latitude;
			DX1 = p1.longitude * Math.cos(Math.toRadians((p1.latitude + p2.latitude) / 2));
			DX2 = p2.longitude * Math.cos(Math.toRadians((p1.latitude + p2.latitude) / 2));
			section2.statL += 1.2392029030473719E10 * (DX2 * DY1 - DX1 * DY1 - DX1 * DY2 + DX2 * DY2)
                    / 2;
			// Area closing the section back to its first point
			DY2 = p2.latitude - section2.minPoint.latitude;
			DX2 = p2.longitude * Math.cos(Math.toRadians((p2.latitude + section2.minPoint.latitude) / 2));
			section2.statM = 1.2392029030473719E10 * (section2.minPoint.longitude
					* Math.cos(Math.toRadians((p2.latitude + section2.minPoint.latitude) / 2)) * DY2 - DX2 * DY2)
                    / 2;

			// Calculate area under track for overall journey (Green's Theorem)
			DY1 = p1.latitude - section1.minPoint.latitude;
			DY2 = p2.latitude - section1.minPoint.latitude;
			DX1 = p1.longitude * Math.cos(Math.toRadians((p1.latitude + p2.latitude) / 2));
			DX2 = p2.longitude * Math.cos(Math.toRadians((p1.latitude + p2.latitude) / 2));
			section1.statL += 1.2392029030473719E10 * (DX2 * DY1 - DX1 * DY1 - DX1 * DY2 + DX2 * DY2)
                    / 2;
			// Area closing the journey back to its first point
			DY2 = p2.latitude - section1.minPoint.latitude;
			DX2 = p2.longitude * Math.cos(Math.toRadians((p2.latitude + section1.minPoint.latitude) / 2));
			section1.statM = 1.2392029030473719E10 * (section1.minPoint.longitude
					* Math.cos(Math.toRadians((p2.latitude + section1.minPoint.latitude) / 2)) * DY2 - DX2 * DY2)
                    / 2;

			// Calculate slope
			double gradient;
			// Legs shorter than 0.5 m horizontally get gradient 0, which avoids huge slopes from
			// GPS jitter. The first gradient seeds statG/statH instead of comparing it against
			// their initial values.
			if (horizDist > 0.5) {
				gradient = (p2.altitude - p1.altitude) / horizDist;
				if (section2.countA > 1) {
					section2.statG = Math.max(section2.statG, gradient);
					section2.statH = Math.min(section2.statH, gradient);
				} else {
					section2.statG = gradient;
					section2.statH = gradient;
				}
				if (section1.countA > 1) {
					section1.statG = Math.max(section1.statG, gradient);
					section1.statH = Math.min(section1.statH, gradient);
				} else {
					section1.statG = gradient;
					section1.statH = gradient;
				}
			} else
				gradient = 0;

			// Calculate speed and calories over the leg
			if (p2.time > p1.time) {
				// Distance in metres over milliseconds, so the result is m/s. For example, 50 m in
				// 10000 ms is 5 m/s.
				speed = dist3 * 1000 / (p2.time - p1.time);

				// Legs with zero or negative duration add no calories and leave speed at 0.
				calories = calorieBurn(walkingCalorieTable, speed, p2.time - p1.time, gradient);
				section2.statJ += calories;
				section1.statJ += calories;
				calories = calorieBurn(runningCalorieTable, speed, p2.time - p1.time, gradient);
				section2.statI += calories;
				section1.statI += calories;

				calories = calorieBurn(cyclingCalorieTable, speed, p2.time - p1.time, gradient);
				section2.statK += calories;
				section1.statK += calories;
			}

			// Set the maximum speed for current and overall section
			if (speed > maxSpeed)
				maxSpeed = speed;
			if (speed > section2.statD)
				section2.statD = speed;
			if (speed > section1.statD)
				section1.statD = speed;

			// calculate time travelling more than the target speed
			if (speed >= Settings.targetSpeed) {
				section2.timeD += p2.time - p1.time;
				section1.timeD += p2.time - p1.time;

				section2.statB += dist3;
				section1.statB += dist3;
			}

			// store speed and distance travelled on last trackpoint
			p2.heading = (float) speed;
			p2.accuracy = (float) totalTrackDistance;

			// Accumulate ascent and descent
			double climb = p2.altitude - p1.altitude;
			if (climb > 0) {
				section2.statE += climb;
				section1.statE += climb;
			} else {
				section2.statF -= climb;
				section1.statF -= climb;
			}
		}

		// Both ends of the leg count, so a section's first point is in its bounds too.
		section2.include(p1, p2);
		section1.include(p1, p2);

		// Overall average speed in m/s, over moving time only.
		if (movingTime > 0)
			averageSpeed = totalTrackDistance / (movingTime / 1000.0);

		if (section2.timeC > 0)
			section2.statC = 1000 * section2.statA / section2.timeC;
		if (section1.timeC > 0)
			section1.statC = 1000 * section1.statA / section1.timeC;
	}

	// Estimate the calories burnt over a leg from the speed, duration and
	// gradient
	private static double calorieBurn(float[][] calorieTable, double speed, long duration, double gradient) {
		int i1 = 2;
		double result = 0, hourEquiv;
		if (!Settings.gradientInEnergy)
			gradient = 0;

		// Row 0 holds gradient factors and rows 1 onward hold (speed, MET) pairs, so the search
		// starts at the pair of rows 1 and 2. A speed below row 1 or at or above the last row
		// matches no pair and yields 0.
		while (i1 < calorieTable.length) {
			// Use interpolation to estimate MET at the given speed
			if (speed >= calorieTable[i1 - 1][0] && speed < calorieTable[i1][0]) {
				// Linear interpolation between rows. For example, walking at 1.2 m/s lies between
				// 1.1176 (3.0) and 1.34112 (3.3): the fraction is 0.3686, giving a MET of about
				// 3.11.
				hourEquiv = (speed - calorieTable[i1 - 1][0]) / (calorieTable[i1][0] - calorieTable[i1 - 1][0])
						* (calorieTable[i1][1] - calorieTable[i1 - 1][1]) + calorieTable[i1 - 1][1];
				// Gradients are clamped to ±1. Walking at -10% scales by 1 - 0.1 × 0.75 = 0.925,
				// and walking at +10% scales by 1.1.
				if (gradient < 0) {
					// Downhill: scale by the table's downhill factor
					hourEquiv *= 1.0 - Math.max(-1.0, gradient) * calorieTable[0][1];
					// MET × kg × hours. For example, MET 3.11 at 70 kg for 60000 ms gives about
					// 3.6.
					result = hourEquiv * Settings.bodyWeight * duration / 3600000;
				} else {
					// Uphill: scale by the table's uphill factor
					hourEquiv *= 1.0 + Math.min(1.0, gradient) * calorieTable[0][0];
					result = hourEquiv * Settings.bodyWeight * duration / 3600000;
				}
				break;
			}
			i1++;
		}
		// Clamped at zero because a steep downhill factor can make the result negative. For
		// example, cycling at -40% gives 1 - 0.4 × 4 = -0.6.
		return Math.max(0.0, result);
	}

	// Insert the specified point in the route
	protected static void insertRoutePoint(MapPoint point, int index, boolean force) {
		if (index < 0 || index >= routePoints.size())
			routePoints.addElement(point);
		else {
			routePoints.insertElementAt(point, index);

			// Inserting at the active route point makes the new point active
			if (index == activeRouteIndex) {
				int newIndex = routePoints.indexOf(point);
				if (newIndex >= 0)
					setActiveRoutePoint(newIndex);
			}
		}

		routePointCount = routePoints.size();
		if (force)
			recalculateRoute();
	}

	// Generate detailed status in text form
	protected static String buildStatusReport() {
		StringBuffer output = new StringBuffer(1024);

		// Header
		output.append("TMJ-Mobile v" + Settings.appVersion + " Status Report");
		output.append("\nGenerated " + Formatter.formatDate(new Date(), 3, true));

		// Current location info
		output.append("\n\nCurrent position: " + Formatter.fieldValue(1) + " " + Formatter.fieldValue(2));
		output.append("\nAltitude: " + Formatter.fieldValue(3));
		output.append("\nSpeed: " + Formatter.fieldValue(6) + " " + Formatter.fieldValue(23));

		// Waypoint info
		if (activeWaypoint != null) {
			output.append("\n\nActive Waypoint: " + activeWaypoint.getName());
			output.append("\nLocation: " + Formatter.formatLocation(activeWaypoint.location.latitude, activeWaypoint.location.longitude));
			if (activeWaypoint.location.altitude != 0)
				output.append("\nAltitude: " + Formatter.formatHeight(activeWaypoint.location.altitude));
			output.append("\nDistance/Bearing: " + Formatter.fieldValue(25) + " " + Formatter.fieldValue(24));
			output.append("\nHeight Difference to Wpt: " + Formatter.fieldValue(105));
			output.append("\nGradient to Wpt: " + Formatter.fieldValue(104));
			output.append("\nHeading to Wpt: " + Formatter.fieldValue(90));
			output.append("\nETA: " + Formatter.fieldValue(70));
			output.append("\nETA (VMG): " + Formatter.fieldValue(95));
		}

		// Track details
		if (trackPoints.size() > 0) {
			// With only two sections, the overall summary would repeat section 1, so it is
			// skipped.
			int startIndex = 0;
			// With a single section, skip the overall summary
			if (trackSections.size() == 2)
				startIndex = 1;
			for (int i = startIndex; i < trackSections.size(); i++) {
				GeoBounds bounds = (GeoBounds) trackSections.elementAt(i);
				if (i == 0)
					output.append("\n\n\nRECORDED TRACK - ALL SECTIONS");
				else
					output.append("\n\nTrack Section " + i);
				output.append(" (" + bounds.countA + " points)");
				output.append("\nDistance: " + Formatter.formatDistance(bounds.statA));
				output.append("\nTime: " + Formatter.formatTimeRange(bounds.timeA, bounds.timeB));
				output.append("\nDuration: " + Formatter.formatDuration(bounds.timeC));
				output.append("\nAverage Speed: " + Formatter.formatSpeed(bounds.statC, true));
				output.append("\nMaximum Speed: " + Formatter.formatSpeed(bounds.statD, true));
				output.append("\nAscent: " + Formatter.formatHeight(bounds.statE));
				output.append("\nDescent: " + Formatter.formatHeight(bounds.statF));
				output.append("\nAltitude Range: " + Formatter.formatRange(bounds.minBound.altitude, bounds.maxBound.altitude));
				output.append("\nGradient Range: " + Formatter.formatGradient(bounds.statH, bounds.statG));
				output.append("\nCalories Burnt (Walking/Running/Cycling): " + Formatter.formatCalories(bounds.statI) + "/"
						+ Formatter.formatCalories(bounds.statJ) + "/" + Formatter.formatCalories(bounds.statK));
				if (Settings.targetSpeed > 0) {
					output.append("\nTarget speed = " + Formatter.formatSpeed(Settings.targetSpeed, true));
					output.append("\nDistance travelled above target speed: " + Formatter.formatDistance(bounds.statB));
					output.append("\nDuration spent above target speed: " + Formatter.formatDuration(bounds.timeD));
				}
			}
		}
		output.append("\n\n\n");
		return output.toString();
	}

	// Recalculate details of current route
	protected static void recalculateRoute() {
		double dist3 = 0, distY = 0, distX = 0;

		// Reset the route statistics
		if (routePoints.size() > 0) {
			((MapPoint) routePoints.firstElement()).location.accuracy = 0;
			routePoints.firstElement();
			routePoints.lastElement();
		}

		MapPoint prevPoint = null, currentPoint = null;

		routeMinBounds.latitude = 90;
		routeMinBounds.longitude = 180;
		routeMinBounds.altitude = 30000;
		routeMaxBounds.latitude = -90;
		routeMaxBounds.longitude = -180;
		routeMaxBounds.altitude = -30000;

		segmentMinBounds.latitude = 90;
		segmentMinBounds.longitude = 180;
		segmentMinBounds.altitude = 30000;
		segmentMaxBounds.latitude = -90;
		segmentMaxBounds.longitude = -180;
		segmentMaxBounds.altitude = -30000;

		routeAscent = 0;
		routeDescent = 0;
		float lastAltitude = 0;
		for (int i = 0; i < routePoints.size(); i++) {
			currentPoint = (MapPoint) routePoints.elementAt(i);

			// Determine maximum and minimum route bounds (all legs)
			routeMinBounds.latitude = Math.min(currentPoint.location.latitude, routeMinBounds.latitude);
			routeMinBounds.longitude = Math.min(currentPoint.location.longitude, routeMinBounds.longitude);
			routeMinBounds.altitude = Math.min(currentPoint.location.altitude, routeMinBounds.altitude);
			routeMaxBounds.latitude = Math.max(currentPoint.location.latitude, routeMaxBounds.latitude);
			routeMaxBounds.longitude = Math.max(currentPoint.location.longitude, routeMaxBounds.longitude);
			routeMaxBounds.altitude = Math.max(currentPoint.location.altitude, routeMaxBounds.altitude);

			// Bounds and ascent of the route from the active point onwards
			if (i >= activeRouteIndex && activeRouteIndex >= 0 || activeRoutePoint == null) {
				// Segment bounds and ascent cover the points from the active one onward, or every
				// point when no point is active.
				segmentMinBounds.latitude = Math.min(currentPoint.location.latitude, segmentMinBounds.latitude);
				segmentMinBounds.longitude = Math.min(currentPoint.location.longitude, segmentMinBounds.longitude);
				segmentMinBounds.altitude = Math.min(currentPoint.location.altitude, segmentMinBounds.altitude);
				segmentMaxBounds.latitude = Math.max(currentPoint.location.latitude, segmentMaxBounds.latitude);
				segmentMaxBounds.longitude = Math.max(currentPoint.location.longitude, segmentMaxBounds.longitude);
				segmentMaxBounds.altitude = Math.max(currentPoint.location.altitude, segmentMaxBounds.altitude);

				if (i > 0) {
					// Calculate ascent and descent
					if (currentPoint.location.altitude - lastAltitude > 0) {
						routeAscent += currentPoint.location.altitude - lastAltitude;
					} else
						routeDescent -= currentPoint.location.altitude - lastAltitude;
				}
			}

			// Leg statistics start from the second point
			if (i > 0) {
				prevPoint = (MapPoint) routePoints.elementAt(i - 1);
				distY = GeoPoint.distance3d(prevPoint.location, currentPoint.location);
				dist3 += distY;
				// Location accuracy carries the cumulative route distance up to each point. The
				// first point holds 0.
				currentPoint.location.accuracy = (float) dist3;

				// Direction of the leg in percent, with longitude scaled by
				// the aspect ratio
				distX = Math.sqrt((currentPoint.location.latitude - prevPoint.location.latitude)
						* (currentPoint.location.latitude - prevPoint.location.latitude)
						+ (currentPoint.location.longitude - prevPoint.location.longitude)
						* (currentPoint.location.longitude - prevPoint.location.longitude)
						* Geodesy.aspectRatio
						* Geodesy.aspectRatio);
				if (distX > 0) {
					// Leg direction as percent components: level is the eastward share and kind
					// the southward share. A due-east leg gives level 100 and kind 0.
					currentPoint.level = (byte) Math.floor(0.5 + 100 * Geodesy.aspectRatio
							* (currentPoint.location.longitude - prevPoint.location.longitude) / distX);
					currentPoint.kind = (byte) Math.floor(0.5 + 100 * (prevPoint.location.latitude - currentPoint.location.latitude) / distX);
				} else {
					currentPoint.level = 0;
					currentPoint.kind = 0;
				}

				// Set the turn at this point if not already set.
				if ((currentPoint.mode == 0) && (i < routePoints.size() - 1)) {
					double elbowAngle = (GeoPoint.bearing(currentPoint.location, ((MapPoint) routePoints.elementAt(i + 1)).location) - GeoPoint
							.bearing(prevPoint.location, currentPoint.location));
					if (elbowAngle > 180)
						elbowAngle -= 360;
					else if (elbowAngle < -180)
						elbowAngle += 360;
					// The turn is normalised to -180..180 and halved to fit a byte. A mode of 0
					// means unset, so a straight-on turn is recomputed on every call.
					currentPoint.mode = (byte) (elbowAngle / 2);
				}
			}
			lastAltitude = currentPoint.location.altitude;
		}

		routeLength = dist3;
		routePointCount = routePoints.size();
	}

	// Make the route point nearest to the current position active, or the
	// next one if it lies ahead
	protected static void advanceToNearestRoutePoint() {
		if (routePoints.size() < 1)
			return;
		double minDist = 999999999999d;
		int nearest = -1;
		for (int i = 0; i < routePoints.size(); i++) {
			double dist = GeoPoint.greatCircleDistance(((MapPoint) routePoints.elementAt(i)).location, JourneyTracker.smoothedPoint);
			if (dist < minDist) {
				minDist = dist;
				nearest = i;
			}
		}
		if (nearest < routePoints.size() - 1) {
			double bearing1 = GeoPoint.bearing(JourneyTracker.smoothedPoint, ((MapPoint) routePoints.elementAt(nearest)).location);
			double bearing2 = GeoPoint.bearing(JourneyTracker.smoothedPoint, ((MapPoint) routePoints.elementAt(nearest + 1)).location);
			// Angular difference folded to 0..180. For example, a heading of 0 with a bearing of
			// 170 gives 170.
			double turnToPrev = Math.min(Math.abs(headingDegrees - bearing1), 360 - Math.abs(headingDegrees - bearing1));
			double turnToNext = Math.min(Math.abs(headingDegrees - bearing2), 360 - Math.abs(headingDegrees - bearing2));
			// If the nearest point lies behind (over 90°) and the next one lies ahead, the next
			// one becomes active.
			if (turnToPrev > 90 && turnToNext < 90)
				nearest += 1;
		}
		setActiveRoutePoint(nearest);
	}

	// Clear the active route point and its neighbours
	protected static void resetRouteState() {
		activeRoutePoint = null;
		nextRoutePoint = null;
		prevSegmentPoint = null;
		previousRoutePoint = null;
		activeRouteIndex = -1;
		nextSegmentIndex = -1;
		prevSegmentIndex = -1;
		routePointDistance = 0;
		routePointBearing = 0;
		JourneyTracker.nextAlertTime = 0;
	}

	// Set the active route point
	protected static void setActiveRoutePoint(int index) {
		activeRouteIndex = index;
		activeRoutePoint = (MapPoint) routePoints.elementAt(index);
		activeRoutePoint.heading = (float) 1.0E10;

		// Set previous route point
		if (index > 0)
			previousRoutePoint = (MapPoint) routePoints.elementAt(index - 1);
		else
			previousRoutePoint = null;

		// Set the bearing to the new target.
		JourneyTracker.updateRouteBearing();
		updateRouteNeighbours();
	}

	// Find the nearest route points with a non-zero state ahead of and behind
	// the active point
	private static void updateRouteNeighbours() {
		if (activeRoutePoint == null) {
			nextRoutePoint = null;
			prevSegmentPoint = null;
			return;
		}

		boolean found = false;
		// The search ahead includes the active point itself. The search behind starts one before
		// it, and both fall back to the active point.
		for (int i = activeRouteIndex; i < routePoints.size(); i++)
			if (((MapPoint) routePoints.elementAt(i)).state != 0) {
				nextRoutePoint = (MapPoint) routePoints.elementAt(i);
				nextSegmentIndex = i;
				found = true;
				break;
			}
		if (!found) {
			nextRoutePoint = activeRoutePoint;
			nextSegmentIndex = activeRouteIndex;
		}

		found = false;
		for (int i = activeRouteIndex - 1; i >= 0 && i < routePoints.size(); i--)
			if (((MapPoint) routePoints.elementAt(i)).state != 0) {
				prevSegmentPoint = (MapPoint) routePoints.elementAt(i);
				prevSegmentIndex = i;
				found = true;
				break;
			}
		if (!found) {
			prevSegmentPoint = activeRoutePoint;
			prevSegmentIndex = activeRouteIndex;
		}
	}

	// Remove a point from the route
	protected static void removeRoutePoint(int index) {
		routePointCount--;
		routePoints.removeElementAt(index);
		recalculateRoute();
	}

	// Reverse the order of points in the route
	protected static void reverseRoute() {
		Vector newPoints = new Vector(50, 50);
		// Turns are cleared so that recalculateRoute derives them for the new direction.
		for (int i = routePoints.size(); i > 0; i--) {
			newPoints.addElement(routePoints.elementAt(i - 1));
			((MapPoint) newPoints.lastElement()).mode = 0;
		}
		routePoints = newPoints;
		recalculateRoute();
	}

	// Convert the recorded track to a route, dropping points closer than 1/50
	// of the track length to the previous route point
	protected static void convertTrackToRoute() {
		Vector newPoints = new Vector(trackPoints.size() / 10, 50);
		// Points are measured against the last kept route point, not the previous track point. A
		// 10 km track keeps points at least 200 m apart.
		double minSegmentLength = totalTrackDistance / 50;
		double segmentLength = 0;
		for (int i = 0; i < trackPoints.size(); i++) {
			GeoPoint p = (GeoPoint) trackPoints.elementAt(i);
			int lastPointAdded = newPoints.size();

			// Always use start and end of track
			if (i == 0 || i == trackPoints.size() - 1)
				newPoints.addElement(new MapPoint(p.latitude, p.longitude, p.altitude));

			// Filter out points that are too close together
			else {
				segmentLength = GeoPoint.distance3d(p, ((MapPoint) newPoints.elementAt(lastPointAdded - 1)).location);
				if (segmentLength > minSegmentLength)
					newPoints.addElement(new MapPoint(p.latitude, p.longitude, p.altitude));
			}
		}

		// Clear the current route and replace it
		clearRoute();
		// clearRoute has already saved an empty route, so these points are not persisted until
		// saveRoute is called again.
		routePoints = newPoints;
		recalculateRoute();
	}

	// Save the current route to the persistent store
	protected static void saveRoute(boolean immediately) {
		// Remove any existing route points from the persistent store
		try {
			RecordStore store;
			// Opening with create=false throws when no route store exists, and that is ignored.
			// Every record is deleted before the store itself.
			store = RecordStore.openRecordStore("TMJRoutepoints", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement())
				store.deleteRecord(enumeration.nextRecordId());

			store.closeRecordStore();
			RecordStore.deleteRecordStore("TMJRoutepoints");
		} catch (Exception e) {
		}

		// An empty route leaves no route store at all.
		if (routePoints.size() == 0)
			return;

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TMJRoutepoints", true);
			// Initial capacity estimate only. Labels add to the real length.
			int packetSize = routePoints.size() * 9 + 4;
			StreamBuffer buffer = new StreamBuffer(packetSize);
			buffer.writeInt(routePoints.size());
			MapPoint p;
			for (int i = 0; i < routePoints.size(); i++) {
				p = (MapPoint) routePoints.elementAt(i);
				// Coordinates are stored as floats, so reloaded points are less precise than those
				// in memory.
				buffer.writeFloat((float) p.location.latitude);
				buffer.writeFloat((float) p.location.longitude);
				buffer.writeFloat(p.location.altitude);
				if (p.visible)
					buffer.writeByte((byte) 1);
				else
					buffer.writeByte((byte) 0);
				if (p.label == null)
					buffer.writeString("");
				else
					buffer.writeString(p.label);
				buffer.writeByte(p.state);
				buffer.writeByte(p.mode);
			}
			store.addRecord(buffer.getData(), 0, buffer.size());
			store.closeRecordStore();
		} catch (Exception e) {
			Settings.logError(e.toString(), "SRTS");
			Settings.closeRecordStore(store);
		}
		routeDirtyCount = 0;
	}

	// Simplify the recorded track by dropping points that lie close to a chord
	// between kept points
	protected static void simplifyTrack(int saveMark) {
		// Don't do anything if a store rebuild is in progress
		if (rebuildInProgress || trackPoints.size() < 3)
			return;
		rebuildInProgress = true;

		int originalSize = trackPoints.size(), i0 = 0;
		Vector newTrack = new Vector();
		// Convert the tolerance to degrees
		double epsilon = Settings.profileInterval / 222639.0;

		// Check the distance of each point to the straight chord
		for (int i = 0; i < trackPoints.size() - 1; i++) {
			GeoPoint p0 = (GeoPoint) trackPoints.elementAt(i);
			double maxPerpDist;
			// The next start is the chord endpoint i0, or the point after i0 when no chord was
			// extended. A chord never reaches
			// past a point flagged 8.
			i0 = i;
			GeoPoint p2;
			newTrack.addElement(p0);
			maxPerpDist = 0;

			// Find an endpoint
			p2 = (GeoPoint) trackPoints.elementAt(i + 1);
			// A break right after p0 leaves p0 without a chord, so section breaks survive
			// simplification.
			if (!p2.hasFlag(8)) {
				for (int j = 2; i + j < trackPoints.size(); j++) {
					p2 = (GeoPoint) trackPoints.elementAt(i + j);
					if (p2.hasFlag(8))
						break;

					// Check that all intermediate points lie within the
					// tolerance from the chord through the two endpoints
					boolean acceptSection = true;
					// Every intermediate point must lie within epsilon of the chord p0–p2. One
					// outlier ends the extension at the previous endpoint.
					for (int k = 1; k < j; k++) {
						maxPerpDist = GeoPoint.lineDistance((GeoPoint) trackPoints.elementAt(i + k), p0, p2);
						if (maxPerpDist > epsilon) {
							acceptSection = false;
							break;
						}
					}

					if (acceptSection) {
						// Extend the chord to this endpoint
						i0 = i + j;
					} else
						break;
				}

			}
			// Skip ahead to the next start point
			if (i0 > i)
				i = i0 - 1;
		}

		// Always keep the last point
		if (newTrack.lastElement() != trackPoints.lastElement())
			newTrack.addElement(trackPoints.lastElement());

		// Replace the current trackPoints, and recalculate section bounds
		trackPoints = newTrack;
		rebuildInProgress = false;
		// This also refreshes trackPointCount, which the result message below reads.
		rebuildTrackSections();

		// Save the updated trackpoints to the RecordStore
		trackBuffer = new StreamBuffer(1024);
		trackBufferCount = 0;
		try {
			Settings.clearRecordStore("TMJTrackpoints");
		} catch (Exception e) {
		}
		for (int i = 0; i < trackPoints.size(); i++) {
			if (((GeoPoint) trackPoints.elementAt(i)).hasFlag(4))
				lastFlaggedIndex = i;
			writeTrackPointRecord((GeoPoint) trackPoints.elementAt(i));
		}

		// Display result
		JourneyCanvas.setAlertContent("Track Simplified", "Number of track points reduced " + "from " + originalSize + " to "
				+ trackPointCount + " points.", (byte) 2, 0);
	}

	// Add the specified marker to the collection. Replace if a marker with the
	// same id exists.
	protected static void addMarker(IdSequence m, boolean replaceExisting) {
		// Only the first matching id is replaced. Without replaceExisting, duplicates are
		// appended.
		if (replaceExisting)
			for (int i = 0; i < markers.size(); i++)
				if (((IdSequence) markers.elementAt(i)).id == m.id) {
					markers.setElementAt(m, i);
					return;
				}
		markers.addElement(m);
	}

	// Add the specified annotation to the collection. Replace if an annotation
	// with the same index
	// exists.
	protected static void addAnnotation(Waypoint p, boolean replaceExisting) {
		if (replaceExisting)
			for (int i = 0; i < annotations.size(); i++)
				if (((Waypoint) annotations.elementAt(i)).index == p.index) {
					annotations.setElementAt(p, i);
					return;
				}
		annotations.addElement(p);
	}

	// Save the current waypoints to the persistent store, unless forced only
	// on every 10th change
	protected static void saveWaypoints(boolean saveNow, boolean saveIfModified) {
		if (saveIfModified && waypointChangeCount == 0)
			return;

		// Without saveNow, a write happens only once 10 or more changes have accumulated.
		// Otherwise this call itself counts as one more change.
		if (saveNow || waypointChangeCount >= 10) {
			waypointChangeCount = 0;

			// Write waypoints to RecordStore, 100 per store
			RecordStore trackPointStore = null;
			try {
				// Clear all existing waypoints then copy across the most
				// recent.
				Settings.clearRecordStoresWithPrefix("Waypoints");
				// For example, 250 waypoints make the records Waypoints0 to Waypoints2, holding
				// 100, 100 and 50 entries. Exactly 200 gives a third, empty record.
				int packetCount = 1 + waypoints.size() / 100;
				for (int i = 0; i < packetCount; i++) {
					StreamBuffer buffer = new StreamBuffer(30 * waypoints.size());
					for (int j = i * 100; j < waypoints.size() && j < i * 100 + 100; j++) {
						Waypoint2 w = (Waypoint2) waypoints.elementAt(j);
						// Flagged waypoints and the id -999999999 are never written.
						if (!w.flagged && w.kind != -999999999) {
							buffer.writeInt(w.kind);
							buffer.writeInt(w.iconType);
							buffer.writeInt(w.zoom);
							buffer.writeString(w.label);
							buffer.writeText(w.link);
							buffer.writeFloat((float) w.location.latitude);
							buffer.writeFloat((float) w.location.longitude);
							buffer.writeFloat(w.location.altitude);
						}
					}

					trackPointStore = RecordStore.openRecordStore("Waypoints" + i, true);
					trackPointStore.addRecord(buffer.getData(), 0, buffer.size());
					trackPointStore.closeRecordStore();
					buffer.reset();
				}
			} catch (Exception e) {
				Settings.logError(e.toString(), "SCW");
				Settings.closeRecordStore(trackPointStore);
			}
		} else
			waypointChangeCount++;
	}

	// Update the formatted position text at most every 8 seconds
	protected static void updateGridReference() {
		// The text is recomputed when the time differs by 8 s or more in either direction.
		if (Math.abs(lastGridUpdateSeconds - JourneyCanvas.currentTime / 1000) < 8)
			return;
		gridReference = TextPanel.formatCoordinate(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude,
				Settings.coordinateFormat);
		lastGridUpdateSeconds = (int) (JourneyCanvas.currentTime / 1000);
	}

	// Describe the sun position and the next sunrise, transit and sunset
	protected static String buildSunTimesText(double latitude, double longitude, long genTime) {
		long dayLength = 0, sunriseTime = 0, sunsetTime = 0, time = 0, time1 = 0;
		double sunrise = 0, sunset = 0;
		long timeIncr = 0;
		double sunTime[] = computeSunPosition(genTime, latitude, longitude);
		StringBuffer sunText = new StringBuffer("Azimuth: " + Formatter.formatBearing(sunTime[0], true));
		sunText.append("\nAltitude: " + Formatter.formatNumber(sunTime[1], 0) + ((sunTime[1] > -0.8f) ? "°" : "° (Set)"));
		double[] sunTime1 = sunTime;
		// Scans forward up to 90,000,000 ms (25 hours). Steps are 1 minute within 1° of the
		// horizon, 5 minutes within 5°, and 30 minutes otherwise.
		while (timeIncr < 90000000 && (sunriseTime == 0 || sunsetTime == 0)) {
			sunTime1 = sunTime;
			time1 = timeIncr;
			// Smaller steps near the horizon
			if (Math.abs(sunTime1[1]) < 1)
				timeIncr += 60 * 1000;
			else if (Math.abs(sunTime1[1]) < 5)
				timeIncr += 5 * 60 * 1000;
			else
				timeIncr += 30 * 60 * 1000;
			sunTime = computeSunPosition(genTime + timeIncr, latitude, longitude);
			// -0.8° is the altitude counted as the horizon, for both the crossing and the "(Set)"
			// label.
			if (sunriseTime == 0 && sunTime[1] > -0.8f && sunTime1[1] < -0.8f) {
				// Linear interpolation of the crossing time. From -1.0 to -0.4 over one 60 s step,
				// the fraction is 0.2 / 0.6, so the crossing falls 20 s after the earlier sample.
				sunriseTime = genTime + time1 + (long) ((timeIncr - time1) * (-0.8f - sunTime1[1]) / (sunTime[1] - sunTime1[1]));
				sunrise = sunTime1[0] + (long) ((sunTime[0] - sunTime1[0]) * (-0.8f - sunTime1[1]) / (sunTime[1] - sunTime1[1]));
			} else if (sunsetTime == 0 && sunTime[1] < -0.8f && sunTime1[1] > -0.8f) {
				sunsetTime = genTime + time1 + (long) ((timeIncr - time1) * (-0.8f - sunTime1[1]) / (sunTime[1] - sunTime1[1]));
				sunset = sunTime1[0] + (long) ((sunTime[0] - sunTime1[0]) * (-0.8f - sunTime1[1]) / (sunTime[1] - sunTime1[1]));
			}
		}
		// During polar day or night no crossing is found, so these lines are omitted.
		if (sunriseTime > 0)
			sunText.append("\nSunrise " + Formatter.formatBearing(sunrise, true) + " at "
					+ Formatter.formatDate(new Date(sunriseTime), 12, true) + " ("
					+ Formatter.formatDate(new Date(sunriseTime), 12, false) + " UTC)");
		if (sunriseTime > 0 && sunsetTime > 0) {
			// When sunset comes before the next sunrise, the sunrise is moved back a day. For
			// example, a sunset at 18:00 with a sunrise at 06:00 tomorrow gives a transit at 12:00
			// today.
			if (sunriseTime > sunsetTime)
				time = (sunriseTime - 86400 * 1000 + sunsetTime) / 2;
			else
				time = (sunriseTime + sunsetTime) / 2;
			sunText.append("\nTransit at " + Formatter.formatDate(new Date(time), 12, true) + " ("
					+ Formatter.formatDate(new Date(time), 12, false) + " UTC)");

		}
		if (sunsetTime > 0)
			sunText.append("\nSunset " + Formatter.formatBearing(sunset, true) + " at "
					+ Formatter.formatDate(new Date(sunsetTime), 12, true) + " (" + Formatter.formatDate(new Date(sunsetTime), 12, false)
					+ " UTC)");

		if (sunriseTime > 0 && sunsetTime > 0) {
			if (sunriseTime > sunsetTime)
				dayLength = sunsetTime - sunriseTime + 86400 * 1000;
			else
				dayLength = sunsetTime - sunriseTime;
			sunText.append("\nDay Length: " + Formatter.formatDuration(dayLength));
		}
		return sunText.toString();
	}

	// Update sun azimuth and altitude, and the table of sun positions over
	// the day
	protected static void updateSunTimes(long genTime) {
		// Runs at most every 120 s in either time direction.
		if (Math.abs(lastSunUpdateSeconds - genTime / 1000) < 120)
			return;
		double sunTime[];
		sunAzimuth = (sunTime = sunPosition(genTime, JourneyTracker.currentPoint))[0];
		if (Settings.autoNightColours) {
			// Sun state changes only when the altitude crosses -4°, and on the first update, when
			// the sun is at or above -4°.
			if (lastSunAltitude >= -4 && sunTime[1] < -4) {
				Settings.colorStyle = 1;
				Tile.clearAll();
			} else if ((lastSunAltitude < -4 || lastSunUpdateSeconds == 0) && sunTime[1] >= -4) {
				Settings.colorStyle = 0;
				Tile.clearAll();
			}
		}
		lastSunAltitude = sunTime[1];

		// Cycle through the 24 hours and record the sun positions above the
		// horizon
		if (lastSunUpdateSeconds == 0)
		{
			// The hourly table is built only on the first update.
			double eventTime[] = null, eventTime1[] = null;
			int j = 0;
			Calendar date;
			date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			date.setTime(new Date());
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.MINUTE, 0);
			// UTC midnight is shifted by longitude. At 15° east, the day starts one hour earlier,
			// because 15/360 × 24 = 1.
			long dayStart = date.getTime().getTime() - (long) (JourneyTracker.currentPoint.longitude / 360
					* 24 * 3600000.0);
			try {
				for (int i = 0; i < 24; i++) {
					eventTime = sunPosition(dayStart + (i) * 60 * 60 * 1000, JourneyTracker.currentPoint);
					if (eventTime[1] >= 0d) {
						// The first above-horizon hour is preceded by a row holding the
						// interpolated rising azimuth at altitude 0. This row is written only when
						// an earlier, below-horizon sample exists.
						if ((j == 0) && (eventTime1 != null)) {
							sunEvents[j][0] = (short) (eventTime1[0] + (-eventTime1[1] / (eventTime[1] - eventTime1[1]) * (eventTime[0] - eventTime1[0])));
							sunEvents[j][1] = 0;
							j += 1;
						}
						sunEvents[j][0] = (short) eventTime[0];
						sunEvents[j][1] = (short) eventTime[1];
						j += 1;
					} else {
						// At sunset, add the last value and end the table
						if (j > 0) {
							// The setting azimuth is interpolated to altitude 0, and a -1,-1 row
							// ends the table.
							sunEvents[j][0] = (short) (eventTime1[0] + (-eventTime1[1] / (eventTime[1] - eventTime1[1]) * (eventTime[0] - eventTime1[0])));
							sunEvents[j][1] = 0;
							j += 1;
							sunEvents[j][0] = -1;
							sunEvents[j][1] = -1;
							break;
						}
					}
					eventTime1 = eventTime;
				}
			} catch (Exception e) {
				Settings.logError(e.toString(), "CECL");
			}
		}
		lastSunUpdateSeconds = (int) (genTime / 1000);
	}

	private static double[] sunPosition(long eventTime, GeoPoint currentLocation) {
		return computeSunPosition(eventTime, currentLocation.latitude, currentLocation.longitude);
	}

	// Calculate azimuth and elevation of the sun.
	private static double[] computeSunPosition(long eventTime, double latitude, double longitude) {
		double sunAlt = 0, sunAz = 0;
		Calendar realTime;
		realTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		realTime.setTime(new Date(eventTime));
		boolean leapYear;
		int year = realTime.get(Calendar.YEAR), month = realTime.get(Calendar.MONTH);
		int day = realTime.get(Calendar.DAY_OF_MONTH), hour = realTime.get(Calendar.HOUR_OF_DAY);
		int minute = realTime.get(Calendar.MINUTE);

		try {
			// Gregorian rule: every 4th year, except centuries not divisible by 400.
			leapYear = (year % 4 == 0);
			if (year % 100 == 0)
				leapYear = false;
			if (year % 400 == 0)
				leapYear = true;

			double dayFraction = hour + minute / 60d;
			year = year - 1900;
			double months[] = new double[] { -0.5d, 30.5d, 58.5d, 89.5d, 119.5d, 150.5d, 180.5d, 211.5d, 242.5d, 272.5d, 303.5d, 333.5d };
			double monthDays = months[month];
			if (leapYear && (month < 2))
				monthDays -= 1d; // January and February of a leap year

			double eclipticLongitude, meanAnomaly, eTheta, ecPe;
			double decLong, elevation, tau;
			// Days counted from 1900 with the month offsets above, plus the hour as a fraction of
			// a day.
			double jd = (int) (365.25 * year) + monthDays + day + dayFraction / 24;
			double jcen = jd / (365.25 * 100);
			eclipticLongitude = 279.697 + jcen * 36000.769; // Mean sun's
			// ecliptic
			// longitude
			if (eclipticLongitude >= 360)
				eclipticLongitude -= 360 * (int) (eclipticLongitude / 360);
			meanAnomaly = 358.476 + jcen * 35999.050; // Mean solar anomaly
			if (meanAnomaly >= 360)
				meanAnomaly -= 360 * (int) (meanAnomaly / 360);
			eTheta = 23.452 - jcen * 0.013; // obliquity of ecliptic
			ecPe = eclipticLongitude + (1.919 - jcen * .005) * Math.sin(Math.toRadians(meanAnomaly)) + 0.020 * Math.sin(Math.toRadians(
							meanAnomaly * 2));
			// Near the March equinox the sum passes 360, which would put decLong in the wrong half.
			if (ecPe >= 360)
				ecPe -= 360;
			// atan only spans ±90°, so the result is moved into the same half circle as ecPe.
			decLong = Math.toDegrees(GeoPoint.atanValue(Math.tan(Math.toRadians(ecPe)) * Math.cos(Math.toRadians(eTheta))));
			if (decLong < 0)
				decLong += 360;
			if (ecPe > 180 && decLong < 180)
				decLong += 180;
			else if (ecPe < 180 && decLong > 180)
				decLong -= 180;
			elevation = Math.toDegrees(GeoPoint.asinSafe(Math.sin(Math.toRadians(ecPe)) * Math.sin(Math.toRadians(eTheta))));

			// Only values above 180 are reduced.
			tau = eclipticLongitude - decLong + 180 + dayFraction * 15 + longitude;
			while (tau > 180)
				tau -= 360;
			sunAlt = Math.toDegrees(GeoPoint.asinSafe(Math.sin(Math.toRadians(latitude)) * Math.sin(Math.toRadians(elevation))
					+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(elevation)) * Math.cos(Math.toRadians(tau))));
			// Adding 180 gives an azimuth measured from north in 0..360.
			sunAz = 180
					+ Math.toDegrees(GeoPoint.atan2Safe(
                            Math.sin(Math.toRadians(tau)),
                            Math.cos(Math.toRadians(tau)) * Math.sin(Math.toRadians(latitude)) - Math.tan(Math.toRadians(elevation)) * Math.cos(Math.toRadians(latitude))));
		} catch (Exception e) {
			// On failure the returned azimuth and altitude are both 0.
			Settings.logError(e.toString(), "CSAA");
		}
		double[] sunReading = { sunAz, sunAlt };
		return sunReading;
	}
}
