/*
 * Handles the menu commands of a full-screen MIDP canvas for a journey-tracking app; the canvas
 * also holds the display state such as mode, fonts, edit and focus flags and the current
 * selection. handleCommand2 maps a clicked item's numeric id to one action: reordering or editing
 * route points in TrackStore, changing waypoint fields, moving the map centre held by the Geodesy
 * view, asking TMJ.connection for routes or waypoints, or opening a browser page built from a
 * resolved coordinate through the MIDlet. Many actions branch on mode, where 3, 5, 7 and 8 choose
 * which centre fields or selection index apply. Changes are shared through static fields of
 * Settings, TrackStore and Geodesy, and menus that show the changed state are rebuilt afterwards.
 */
package ralvaria;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class JourneyCanvas extends Canvas implements Runnable {
	/**
	 * Holds values passed in from menu items: case 145 writes index 0 and case 344 writes index 3.
	 */
	private int[] argValues = new int[10];
	
	// screen size in pixels
	protected static int screenWidth = 176;
	protected static int screenHeight = 220;

	/**
	 * In MIDP terms face 0 is the system face, style 0 plain and 1 bold, size 8 small and 16
	 * large.
	 */
	protected Font smallFont = Font.getFont(0, 0, 8);
	private Font largeFont = Font.getFont(0, 0, 16);
	private Font boldFont = Font.getFont(0, 1, 8);
	protected static short lineSpacing = 16;
	
	boolean needsRedraw = true;
	protected boolean dragging = false;
	protected boolean animating = false;
	protected boolean clearRequested = false;
	private boolean awaitingKeyMap = false;
	private byte focusIndex = -1;
	protected boolean inEditMode = false;
	private boolean followingLive = false;
	private boolean followingPaused = false;
	/**
	 * Must be non-null before any case that calls buildMenu or setCheckedByValue; case 217
	 * replaces it with a fresh MenuList.
	 */
	private MenuList currentMenu = null;
	/**
	 * Holds MapElement objects that case 159 indexes by the clicked item's value.
	 */
	protected Vector menuItems = null;

	protected GeoPoint currentPosition;
	protected GeoPoint anchorPoint;
	protected Waypoint selectedWaypoint;
	
	/**
	 * Static, so the time stamp written by case 217 is shared by all instances.
	 */
	private static long actionStartTime = 0L;
	
	private BluetoothGpsReader activeScreen;
	private MIDlet midlet;
	/**
	 * Cases below treat 3, 5, 7 and 8 as distinct screens, each with its own centre fields or
	 * selection index.
	 */
	protected byte mode = 0;

	protected static long currentTime;
	/**
	 * Case 164 sets this to 1 after leaving edit mode.
	 */
	private static int inputState;
	
	protected ChartRenderer dataScreen = null;
	private InstrumentPanel helpScreen = null;
	
	protected Geodesy mapScreen = null;

	/**
	 * Returns true when the id matched a case and false otherwise; the item's getNoneIndex value
	 * carries the chosen option for list-style items.
	 */
	private boolean handleCommand2(MenuItem clickedItem) {
		switch (clickedItem.getItemId()) {
		case 14: // Request Waypoints from Server
			TMJ.connection.requestWaypoints();
			break;
		// Starts following and clears any earlier pause, so following is always resumed in the
		// live state.
		case 20:
			followingLive = true;
			followingPaused = false;
			break;
		case 44: // Insert Map Center as Point
			// Mode 3 keeps its centre in the start fields, every other mode uses the pivot fields;
			// the inserted point gets altitude 0.
			if (mode == 3) {
				TrackStore.insertRoutePoint(new MapPoint(mapScreen.startLatitude,
						mapScreen.startLongitude, 0.0), -1, true);
			} else {
				TrackStore.insertRoutePoint(new MapPoint(mapScreen.pivotLatitude,
						mapScreen.pivotLongitude, 0.0), -1, true);
			}
			break;
		case 47: // Insert Current Position as Point
			TrackStore.insertRoutePoint(new MapPoint(currentPosition.latitude,
					currentPosition.longitude, currentPosition.altitude), -1, true);
			break;
		case 48: // Raise Mark Flag
			JourneyTracker.alertPending = true;
			JourneyTracker.splitPending = true;
			TrackStore.headingDegrees = TrackStore.lastDescent;
			TrackStore.lastLongitude = TrackStore.lastLatitude;
			TrackStore.proximityFactor = TrackStore.lastLatitude;
			break;
		case 54: // Delete Waypoint
			// With no waypoint selected this item does nothing.
			if (selectedWaypoint != null) {
				TrackStore.removeWaypoint(TrackStore.waypoints
						.indexOf(selectedWaypoint));
			}
			break;
		case 55: { // Insert Waypoint as Route Point
			GeoPoint latLon = selectedWaypoint.location;
			TrackStore.insertRoutePoint(
					new MapPoint(latLon.latitude, latLon.longitude,
							latLon.altitude), -1, true);
			break;
		}
		case 60: // Move Point Back
			// Swaps the selected point with the one before it and moves routeIndex with it, so the
			// selection follows the point: [A,B,C] at index 1 becomes [B,A,C] at index 0.
			if (mapScreen.routeIndex > 0) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints
						.elementAt(mapScreen.routeIndex);
				TrackStore.routePoints.setElementAt(
						(MapPoint) TrackStore.routePoints
								.elementAt(mapScreen.routeIndex - 1),
						mapScreen.routeIndex);
				TrackStore.routePoints.setElementAt(latLon,
						mapScreen.routeIndex - 1);
				TrackStore.recalculateRoute();
				mapScreen.routeIndex--;
			} else if (Settings.keepAwake && mapScreen.routeIndex == 0) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints.firstElement();
				TrackStore.routePoints.removeElementAt(0);
				TrackStore.routePoints.addElement(latLon);
				TrackStore.recalculateRoute();
				mapScreen.routeIndex = TrackStore.routePoints.size() - 1;
			}
			break;
		case 61: // Move Point Forward
			// Mirror of case 60; recalculateRoute runs after every reorder so derived route data
			// matches the new order.
			if (mapScreen.routeIndex < TrackStore.routePoints.size() - 1) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints
						.elementAt(mapScreen.routeIndex);
				TrackStore.routePoints.setElementAt(
						(MapPoint) TrackStore.routePoints
								.elementAt(mapScreen.routeIndex + 1),
						mapScreen.routeIndex);
				TrackStore.routePoints.setElementAt(latLon,
						mapScreen.routeIndex + 1);
				TrackStore.recalculateRoute();
				mapScreen.routeIndex++;
			} else if (Settings.keepAwake 
					&& mapScreen.routeIndex == TrackStore.routePoints.size() - 1) {
				MapPoint latLon = (MapPoint) TrackStore.routePoints.lastElement();
				TrackStore.routePoints
						.removeElementAt(TrackStore.routePoints.size() - 1);
				TrackStore.routePoints.insertElementAt(latLon, 0);
				TrackStore.recalculateRoute();
				mapScreen.routeIndex = 0;
			}
			break;
		case 63:  // Delete Point
			// Out-of-range indexes, including -1, are ignored.
			if (mapScreen.routeIndex >= 0 
				&& mapScreen.routeIndex < TrackStore.routePoints.size()) {
				TrackStore.removeRoutePoint(mapScreen.routeIndex);
			}
			break;
		case 64:
			TrackStore.reverseRoute();
			break;
		case 65:
			TrackStore.convertTrackToRoute();
			break;
		case 75: // Change Waypoint Type
			// Acts only when the chosen type differs, so picking the current type changes nothing;
			// kind is forced to zero or below and the change counter is raised, as in case 132.
			if (selectedWaypoint.iconType != clickedItem.getNoneIndex()) {
 				selectedWaypoint.iconType = (short) clickedItem.getNoneIndex();
				selectedWaypoint.kind = -java.lang.Math.abs(selectedWaypoint.kind);
				TrackStore.waypointChangeCount += 1;
				TrackStore.setDisplayMode((byte)clickedItem.getNoneIndex());
				currentMenu.buildMenu();
			}
			break;
		case 80: // Enable All Key Alerts
			// Requires keyStates to hold at least 111 entries; the menu is rebuilt so its checks
			// show the new states.
			for (int f = 0; f < 111; f++) Settings.keyStates[f] = true;
			currentMenu.buildMenu();
			break;
		case 81: // Invert Key Alerts
			for (int f = 0; f < 111; f++) Settings.keyStates[f] = !Settings.keyStates[f];
			currentMenu.buildMenu();
			break;
		case 85:
			TMJ.connection.requestRoutes();
			break;
		case 86:
			// Passes the chosen route index and whether a route point is currently active.
			TMJ.connection.setRoute(
					clickedItem.getNoneIndex(), 
					TrackStore.activeRoutePoint != null);
			break;
		case 101: // Recenter Map on Current Location
			// The pan offset grows by how far the pivot moves before the pivot is overwritten:
			// pivot latitude 51.5 and current 51.4 adds 0.1 to panX.
			Geodesy.panX += mapScreen.pivotLatitude - currentPosition.latitude;
			Geodesy.panY += mapScreen.pivotLongitude - currentPosition.longitude;
			mapScreen.pivotLatitude = currentPosition.latitude;
			mapScreen.pivotLongitude = currentPosition.longitude;
			break;
		case 102: // Clear Map Offset
			Geodesy.panX = 0.0F;
			Geodesy.panY = 0.0F;
			break;
		case 110:
			// Mode 8 splits at the chart's selected point, mode 7 at the map's track index; a
			// negative index means nothing is selected, and other modes do nothing.
			if (mode == 8) {
				if (dataScreen.getSelected() >= 0) {
					TrackStore.splitTrackAt(dataScreen.getSelected());
				}
			} else if (mode == 7 && mapScreen.trackIndex >= 0) {
				TrackStore.splitTrackAt(mapScreen.trackIndex);
			}
			break;
		case 118:
			// Same selection rules as case 110, but cuts the track instead of splitting it.
			if (mode == 8) {
				if (dataScreen.getSelected() >= 0) {
					TrackStore.truncateTrackAt(dataScreen.getSelected());
				}
			} else if (mode == 7 && mapScreen.trackIndex >= 0) {
				TrackStore.truncateTrackAt(mapScreen.trackIndex);
			}
			break;
		case 119: // Recenter at Track Point
			// The point is copied into both the start and pivot centres, then mode 5 is chosen
			// when geofences exist and mode 3 otherwise, clearing flag 17 in that mode's section
			// array.
			if ((mode == 8 && dataScreen.getSelected() >= 0)
					|| (mode == 7 && mapScreen.trackIndex >= 0)) {
				try {
					GeoPoint pt = (GeoPoint) TrackStore.trackPoints.elementAt(
						mode == 8 ? 
						dataScreen.getSelected() : mapScreen.trackIndex);
					mapScreen.startLatitude = pt.latitude;
					mapScreen.startLongitude = pt.longitude;
					mapScreen.pivotLatitude = pt.latitude;
					mapScreen.pivotLongitude = pt.longitude;
					if (Geofence.fences.size() > 0) {
						setMode((byte) 5);
						Settings.sectionFlagsE[17] = false;
					} else {
						setMode((byte) 3);
						Settings.sectionFlagsC[17] = false;
					}
				} catch (Exception e) {
				}
			}
			break;
		case 126:
			inEditMode = false;
			// Edit mode ends first, then the item's value is handled as a key code.
			processKey(clickedItem.getNoneIndex(), false);
			break;
		case 128: // Set Map Type
			// With a profile above 0 the value sets the tile zoom; with profile 0 it becomes a
			// tile code offset by 10000, so 3 gives 10003.
			if (Settings.currentProfile > 0) {
				MapTile.setZoom(clickedItem.getNoneIndex());
			} else {
				mapScreen.tileCode = clickedItem.getNoneIndex() + 10000;
			}
			inEditMode = false;
			break;
		case 132: // Change Waypoint Range
			// Moves one count from the old range bucket to the new one so categoryCounts stays
			// consistent: range 2 to 4 decrements index 2 and increments index 4. The new value
			// must be a valid index into that array.
			if (selectedWaypoint.zoom != clickedItem.getNoneIndex()) {
				TrackStore.categoryCounts[selectedWaypoint.zoom]--;
				selectedWaypoint.zoom = (byte) clickedItem.getNoneIndex();
				TrackStore.categoryCounts[selectedWaypoint.zoom]++;
				selectedWaypoint.kind = -java.lang.Math.abs(selectedWaypoint.kind);
				// Display and category lists are rebuilt after the counts change so both reflect
				// the new range.
				TrackStore.rebuildDisplayWaypoints();
				TrackStore.rebuildCategoryList();
				TrackStore.waypointChangeCount += 1;
				currentMenu.buildMenu();
			}
			break;
		case 143:
			performAction();
			break;
		case 144: // Record Voice Comment
			// A null or empty log folder shows an ActionScreen with code 10 instead of starting
			// the recorder.
			if (Settings.logFolder == null ||
					Settings.logFolder.equals("")) {
				ActionScreen loginMessage = new ActionScreen(
						midlet, this, 10,
						Settings.logFolder);
				loginMessage.show();
			} else {
				AudioRecorderCanvas recorder = new AudioRecorderCanvas(false);
				recorder.open(midlet);
			}
			break;
		case 145:
			// The value is stored before resetState and applyArguments run, in that order.
			argValues[0] = clickedItem.getNoneIndex();
			resetState();
			applyArguments();
			break;
		case 159: // Select Map Element from List
			// The item's value indexes menuItems; mode 3 recentres the start fields and mode 7 the
			// centre fields, and other modes ignore the item.
			if (mode == 3) {
				Settings.sectionFlagsC[17] = false;
				MapElement menuSelected = (MapElement) menuItems.elementAt(clickedItem.getNoneIndex());
				mapScreen.startLatitude = menuSelected.originX;
				mapScreen.startLongitude = menuSelected.originY;
				mapScreen.selection.setElement(menuSelected);
				// After selecting the element, its neighbours are attached to the selection.
				TileLoader.attachNeighbours(mapScreen.selection);
			} else if (mode == 7) {
				Settings.sectionFlagsF[17] = false;
				MapElement menuSelected = (MapElement) menuItems.elementAt(clickedItem.getNoneIndex());
				mapScreen.centerLatitude = menuSelected.originX;
				mapScreen.centerLongitude = menuSelected.originY;
				mapScreen.selection.setElement(menuSelected);
				TileLoader.attachNeighbours(mapScreen.selection);
			}
			break;
		case 162:
			TrackStore.resetTrack();
			break;
		case 163: { // Screen shot
			// Renders the current frame into an off-screen image of screen size through paint.
			Image newImage = Image.createImage(screenWidth, screenHeight);
			paint(newImage.getGraphics());
			break;
		}
		case 164:
			inEditMode = false;
			inputState = 1;
			break;
		case 168: // Select map feature as Waypoint
			// Three outcomes: a locked selection that already is the active waypoint is cleared,
			// so the item toggles; another locked selection makes its waypoint active; an unlocked
			// one builds a new waypoint whose icon is the element index for type 9 and 31
			// otherwise.
			if (mapScreen.selection.hasElement()) {
				if (mapScreen.selection.isLocked()
						&& mapScreen.selection.matchesWaypoint(TrackStore.activeWaypoint)) {
					TrackStore.activeWaypoint = null;
				} else if (mapScreen.selection.isLocked()) {
					TrackStore.setActiveWaypoint(mapScreen.selection.waypoint);
					// The bearing is refreshed after the active waypoint changes.
					JourneyTracker.updateWaypointBearing();
				} else {
					TrackStore.setActiveWaypoint(new Waypoint(
							mapScreen.selection.getName(), null, false, 0,
							mapScreen.selection.getX(), mapScreen.selection.getY(),
							mapScreen.selection.getLayer(), 
							mapScreen.selection.element.type == 9 ? 
								mapScreen.selection.element.index : 31, 
						1));
					JourneyTracker.updateWaypointBearing();				
				}
			}
			break; 
		case 173: // Pause or Unpause Track
			JourneyTracker.toggleRecording();
			// The label is set after the toggle so it offers the opposite of the new state.
			clickedItem.setText(
				Settings.trackPaused ? "Unpause Track" : "Pause Track");
			break;
		case 177: // Set Units Option
			Settings.units = (byte) clickedItem.getNoneIndex();
			// Moves the menu's check mark to the newly chosen unit.
			currentMenu.setCheckedByValue(Settings.units);
			break;
		case 182:
			dragging = true;
			break;
		case 186: // Reset Map Center to Smoothed Position
			// Also clears section F flag 17 and asks for a redraw.
			mapScreen.centerLatitude = JourneyTracker.smoothedPoint.latitude;
			mapScreen.centerLongitude = JourneyTracker.smoothedPoint.longitude;
			needsRedraw = true;
			Settings.sectionFlagsF[17] = false;
			break;
		case 188: // Reset Map View to Extents
			// Uses the first bounds entry, so boundsList must not be empty.
			mapScreen.centerLatitude = ((GeoBounds) TrackStore.boundsList.firstElement()).center.latitude;
			mapScreen.centerLongitude = ((GeoBounds) TrackStore.boundsList.firstElement()).center.longitude;
			// fitScale is the smaller screen side over the larger of the scaled latitude extent
			// and the longitude extent, divided by 1.5; for 176 by 220 with extents 0.02 and 0.04
			// this is 176 / 0.04 / 1.5, about 2933.
			mapScreen.fitScale = 
				Math.min(screenHeight, screenWidth) 
				/ Math.max(
				(((GeoBounds) TrackStore.boundsList.firstElement()).extent.latitude / Geodesy.scale),
						((GeoBounds) TrackStore.boundsList.firstElement()).extent.longitude)
						/ 1.5D;
			mapScreen.mapScale = mapScreen.baseScale * Geodesy.scale;
			needsRedraw = true;
			Settings.sectionFlagsF[17] = false;
			mapScreen.viewMode = 1;
			break;
		case 191: // Start Focus Animation
			// Only in mode 7 with at least two track points; view mode 1 is dropped to 0 first.
			if (mode == 7) {
				if (TrackStore.trackPoints.size() > 1) {
					if (mapScreen.viewMode == 1)
						mapScreen.viewMode = 0;
					// Restarts from the first point when within the last five points or when flag
					// 17 was off: with 20 points, index 16 restarts and index 15 continues.
					if (mapScreen.trackIndex > TrackStore.trackPoints.size() - 5 || 
						!Settings.sectionFlagsF[17]) {
						mapScreen.trackIndex = 0;
					}
					Settings.sectionFlagsF[17] = true;
					animating = true;
					inEditMode = false;
				}
			}
			break;
		case 204: // Reset Current Profile to Defaults
			// The profile for the current map type is reset and then loaded again, and the menu is
			// rebuilt to show the defaults.
			Settings.resetProfile(Settings.mapType);
			Settings.loadProfile(Settings.mapType);
			currentMenu.buildMenu();
			break;
		case 208:
			TrackStore.activateNearestWaypoint();
			break;
		case 209:
			// A failed platformRequest is only logged.
			try {
				midlet.platformRequest("http://www.tripapp.example/mobile");
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 217: // Open a new menu in edit mode
			// Records when the edit menu was opened, then opens a new MenuList with id 1 in edit
			// mode.
			actionStartTime = currentTime;
			currentMenu = new MenuList((short) 1, null, this);
			inEditMode = true;
			openMenu();
			break;
		case 221: // Clear Route
			// Places the anchor at the current mode's view centre with altitude 0 and raises
			// clearRequested; modes other than 3, 5 and 7 do nothing.
			if (mode == 3) {
				anchorPoint = new GeoPoint(mapScreen.startLatitude,
						mapScreen.startLongitude, 0.0);
				clearRequested = true;
				Settings.sectionFlagsC[17] = false;
			} else if (mode == 5) {
				anchorPoint = new GeoPoint(mapScreen.pivotLatitude, mapScreen.pivotLongitude, 0.0);
				clearRequested = true;
				Settings.sectionFlagsE[17] = false;
			} else if (mode == 7) {
				anchorPoint = new GeoPoint(mapScreen.centerLatitude,
						mapScreen.centerLongitude, 0.0);
				Settings.sectionFlagsF[17] = false;
				clearRequested = true;
			}
			break;
		case 232: // Start/Pause Recording
			// Passes the negation of Settings.trackLoaded.
			TrackStore.setRecording(!Settings.trackLoaded);	
			break;
		case 233: // Insert Marked Point
			TrackStore.startNewSection();
			break;
		case 236: // Open OSM data browser page
			// Only an unlocked selection with a positive id opens the page; isArea chooses which
			// query parameter name is used.
			if (mapScreen.selection.hasElement() 
				&& !mapScreen.selection.isLocked()
				&& mapScreen.selection.element.getOsmId() > 0) {
				try {
					midlet.platformRequest("http://www.tripapp.example/mobile/osmbrowser.php5?" 
							+ (mapScreen.selection.element.isArea() ? "node=" : "way=")
							+ mapScreen.selection.element.getOsmId());
				} catch (Exception e) {
					Settings.logMessage("Cannot Start Browser!");
				}
			}
			break;
		case 240:
			awaitingKeyMap = true;
			break;
		case 243: // Insert selected Feature as Point
			// Uses the selection's coordinates with altitude 0.
			if (mapScreen.selection.hasElement()) {
				TrackStore.insertRoutePoint(new MapPoint(
					mapScreen.selection.getX(),
					mapScreen.selection.getY(), 0.0), -1, true);
			}
			break;
		case 245: // Panoramio
			// resolvePoint picks the coordinate for the item; any exception, including one from
			// resolvePoint, is logged. Casting to float gives shorter decimal text in the query.
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/panoramio.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&un=" + Settings.licenseUser);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 250: // Web Map
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/map/?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude));
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 253: // Start Turn by Turn Routing
			// One route point routes from the smoothed position to it, two or more route from the
			// first to the last, and an empty route does nothing.
			if (TrackStore.routePoints.size() == 1) {
					TMJ.connection.setAutoRoute(
						JourneyTracker.smoothedPoint,
						((MapPoint) TrackStore.routePoints.firstElement()).point,
						TrackStore.activeRoutePoint != null, 
						false);
				} else if (TrackStore.routePoints.size() > 1) {
					TMJ.connection.setAutoRoute(
						((MapPoint) TrackStore.routePoints
							.firstElement()).point,
						((MapPoint) TrackStore.routePoints
							.lastElement()).point,
						TrackStore.activeRoutePoint != null, 
						false);
				}
			break;
		case 254: // Find Wikipedia Articles
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/wikipedia.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&un=" + Settings.licenseUser);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 255: // Find Weather Report
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/weather.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&un=" + Settings.licenseUser);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 256: // Yoursky
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				// The query takes unsigned values plus hemisphere words: latitude -33.9 becomes
				// lat=33.9 with ns=South.
				midlet.platformRequest("http://fourmilab.ch/cgi-bin/Yoursky?z=1"
						+ "&lat=" + ((float) java.lang.Math.abs(currentPoint.latitude)) 
						+ "&ns=" + (currentPoint.latitude < 0.0 ? "South" : "North") 
						+ "&lon=" + ((float) java.lang.Math.abs(currentPoint.longitude)) 
						+ "&ew=" + (currentPoint.longitude < 0.0 ? "West" : "East"));
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 257: // Satellite Flares
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				// Altitude is appended unchanged as a double.
				midlet.platformRequest("http://www.heavens-above.com/iridium.asp"
						+ "?Dur=7&TZ=GMT"
						+ "&lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude)
						+ "&alt=" + currentPoint.altitude);
			} catch (Exception ex) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;			
		case 263: // Find Postcode
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				midlet.platformRequest("http://www.tripapp.example/mobile/freethepostcode.php5?"
						+ "lat=" + ((float) currentPoint.latitude) 
						+ "&lng=" + ((float) currentPoint.longitude));
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 267: // Save Active Feature as Waypoint
			// The new waypoint takes its type code from the selection.
			if (mapScreen.selection.hasElement()) {
				TrackStore.addWaypoint(new Waypoint(
						mapScreen.selection.getName(), null, false, 0,
						mapScreen.selection.getX(), mapScreen.selection.getY(),
						mapScreen.selection.getLayer(), mapScreen.selection.getTypeCode(), 
						1), true, false);
			}
			break;
		case 274: // Select Map Profile
			// The tile cache is emptied right after the size changes, so tiles of the previous
			// profile do not stay in it.
			Settings.settingsDirty = true;
			Settings.currentProfile = (short) clickedItem.getNoneIndex();
			MapTile.updateTileSize();
			MapTile.clearCache();
			currentMenu.setCheckedByValue(Settings.currentProfile);
			inEditMode = false;
			break;
		case 276:
			TMJ.connection.requestTest();
			break;
		case 280: // Calculate Declination
			try {
				GeoPoint currentPoint = resolvePoint(clickedItem);
				// Uses unsigned values with single-letter hemisphere codes, as in case 256.
				midlet.platformRequest("http://www.ngdc.noaa.gov/geomagmodels/struts/calcDeclination"
						+ "?minLatStr=" + ((float) java.lang.Math.abs(currentPoint.latitude)) 
						+ "&minLatHemisphere=" + (currentPoint.latitude < 0.0 ? "s" : "n") 
						+ "&minLonStr=" + ((float) java.lang.Math.abs(currentPoint.longitude)) 
						+ "&minLonHemisphere=" + (currentPoint.longitude < 0.0 ? "w" : "e"));
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		case 304: // Reset Map Options to Defaults
			// Restores marker, label and map size values, rebuilds the menu to show them and marks
			// settings for saving.
			Settings.markerSize = 50;
			Settings.labelOffset = 10;
			Settings.mapMaxSize = 64;
			currentMenu.buildMenu();
			Settings.settingsDirty = true;
			break;
		case 343: // Clear favourites, or use a favourite device for tracking
			// A negative value clears the favourites to three empty slots; otherwise, only while
			// activeScreen is null, the chosen device URL is picked and recordingFlag is set.
			if (clickedItem.getNoneIndex() < 0) {
				Settings.favoritesList = new String[3];
				Settings.settingsDirty = true;
			} else if (activeScreen == null) {
				DeviceScanner.selectedDeviceUrl = Settings.favoritesList[clickedItem.getNoneIndex()];
				Settings.recordingFlag = true;
			}
			break;
		case 344:
			// The chosen page is kept in argValues[3] and loaded; helpScreen must be non-null
			// here.
			argValues[3] = clickedItem.getNoneIndex();
			helpScreen.loadPage(argValues[3]);
			break;
		case 345:
			inEditMode = false;
			// Leaves edit mode and stores the current mode as the focus index.
			focusIndex = mode;
			break;
		case 347: // Register
			try {
				// Uses the static coordinates of BluetoothGpsReader; the platform name is
				// URL-encoded since it may hold spaces.
				midlet.platformRequest("http://www.tripapp.example/register.php?simpleview=y"
						+ "&lat=" + ((float) BluetoothGpsReader.latitude)
						+ "&lng=" + ((float) BluetoothGpsReader.longitude)
						+ "&platform=" + TextUtils.encodeUrl(System.getProperty("microedition.platform")));
			} catch (Exception e) {
				Settings.logMessage("Cannot Start Browser!");
			}
			break;
		default:
			return false;
		}
		return true;
	}

}
