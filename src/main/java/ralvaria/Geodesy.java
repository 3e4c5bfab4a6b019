package ralvaria;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The map view of the journey canvas. It draws and drives the Route (mode 2), Plan (3),
 * Navigation (4), Map (5) and Visualisation (7) screens: each keeps its own centre and zoom, and
 * projects the track, the route, the waypoints and the current position around that centre. The
 * vector map comes from RouteRenderer, the raster map from MapTile (online tiles) or from the
 * offline map file opened by Geofence.
 *
 * A zoom is held in pixels per degree of longitude; the matching scale, in pixels per degree of
 * latitude, is the zoom times metersPerUnit for the centre's latitude.
 */
public final class Geodesy {

	/**
	 * How many times longer a degree of latitude is than a degree of longitude at the latitude
	 * given to setLatitude (1 / cos(latitude)); aspectRatio is its inverse.
	 */
	protected static double metersPerUnit = 1.0D;
	protected static double aspectRatio = 1.0D;
	/**
	 * Alignment of the offline map, in degrees of latitude and longitude: the map file shows a
	 * place at its true position plus this offset (Settings records 173 and 174).
	 */
	protected static float panX = 0.0F;
	protected static float panY = 0.0F;

	private JourneyCanvas canvas = null;
	private RouteRenderer renderer = null;

	// Plan screen: centre, zoom (pixels per degree of longitude) and scale (per degree of latitude)
	protected double latitude, longitude, zoom, scale;
	// Map screen: centre, chosen map file layer (10000 + index) and the layer drawn last
	protected double previewLatitude, previewLongitude;
	protected int tileCode = 0;
	protected GeoGridCell routeLine = null;
	// Navigation screen: centre and zoom
	protected double overviewLat, overviewLon, rawZoom, zoomPx;
	// Visualisation screen: centre, zoom, rotation, view mode and the track point played back
	protected double centerLatitude, centerLongitude, tilt, tiltDeg;
	protected float bearing = 0.0F, baseBearing = 0.0F;
	/** Angle in degrees at which the 3D view (modeIndex 1) looks at the ground. */
	protected float speedCap = 45.0F;
	/** 0 plan, 1 3D, 2 direction of travel up. */
	protected byte modeIndex = 0;
	/** 1 while the view is fitted to the whole track. */
	protected byte viewMode = 0;
	protected int trackIndex = 0;
	// Route screen: selected route point, first row shown, rows shown, row height and map zoom
	protected int selection = 0, scrollTop = 0, pageRows = 5, rowPixels = 16;
	protected double zoomFactor, displayScale;

	/** Map element or waypoint picked on the map; never null. */
	protected RouteSelection selectedElement = new RouteSelection();

	// Pointer state written by the canvas: a press on the plan screen selects what lies under it
	protected boolean panning = true;
	protected int pressX, pressY, xMin, xMax, yMin, yMax;
	protected float startFracX, startFracY;

	// Projection of the screen being painted
	private double viewLat, viewLon, pxLat = 1.0D, pxLon = 1.0D, sinR = 0.0D, cosR = 1.0D;
	private float rotation = 0.0F;
	private int centreX, centreY, px, py;
	private boolean oblique = false;
	private double obliqueCos = 1.0D, heightScale = 0.0D, baseAltitude = 0.0D;
	// Rotation of the navigation screen added to the heading, in degrees, and whether it was moved
	// off the position (it follows the position otherwise)
	private float navRotation = 0.0F;
	private boolean navMoved = false;
	// Gesture origin
	private int gestureX, gestureY;
	private double gestureLat, gestureLon, gestureAngle;
	private boolean selectPending = false;
	// Images of the offline map by record number
	private Hashtable tileImages = new Hashtable();
	private TileMapLoader tileSource = null;

	public Geodesy(JourneyCanvas canvas) {
		this.canvas = canvas;
		if (TMJ.mapTiles == null)
			Tile.resizeCache();
		renderer = new RouteRenderer(canvas);
		GeoPoint p = JourneyTracker.smoothedPoint;
		latitude = previewLatitude = overviewLat = centerLatitude = p.latitude;
		longitude = previewLongitude = overviewLon = centerLongitude = p.longitude;
		setLatitude(latitude);
		zoom = zoomFactor = rawZoom = tilt = defaultZoom();
		scale = displayScale = zoomPx = tiltDeg = zoom * metersPerUnit;
		computeLayout();
	}

	/**
	 * Sets metersPerUnit and aspectRatio for a latitude.
	 */
	protected static void setLatitude(double lat) {
		aspectRatio = Math.max(0.01D, Math.cos(Math.toRadians(lat)));
		metersPerUnit = 1.0D / aspectRatio;
	}

	// Zoom that shows the profile distance across the screen width at the current latitude
	private static double defaultZoom() {
		return (double) JourneyCanvas.screenWidth / Math.max(20, Settings.profileDistance) * 111319.0D * aspectRatio;
	}

	protected final void onSizeChanged() {
		computeLayout();
		renderer.resizeBuffers();
		RouteRenderer.markDirty();
	}

	/**
	 * Row metrics of the route list (the top half of the screen, or the left half when split
	 * vertically) and the touch area of the plan screen.
	 */
	protected final void computeLayout() {
		rowPixels = canvas.smallFont.getHeight() + 2;
		pageRows = Math.max(1, (Settings.splitVertically ? JourneyCanvas.screenHeight : JourneyCanvas.screenHeight / 2) / rowPixels);
		xMin = 0;
		xMax = JourneyCanvas.screenWidth;
		yMin = 0;
		yMax = JourneyCanvas.screenHeight;
	}

	/** Redraws the maps from scratch, after display or colour options changed. */
	protected final void refreshView() {
		tileImages.clear();
		RouteRenderer.markDirty();
		canvas.needsRedraw = true;
	}

	/** Drops the view rotations and the list scroll, and rebuilds the map buffers. */
	protected final void resetView() {
		bearing = baseBearing = navRotation = 0.0F;
		scrollTop = 0;
		computeLayout();
		renderer.resizeBuffers();
	}

	protected final double xToFraction(int x, int min, int max) {
		return max > min ? (double) (x - min) / (max - min) : 0.0D;
	}

	protected final double yToFraction(int y, int min, int max) {
		return max > min ? (double) (y - min) / (max - min) : 0.0D;
	}

	/**
	 * Centres the plan screen on the chosen contents: the current position, the track, the route,
	 * the waypoints, the active waypoint and the active route point. Unless keepZoom is set, the
	 * zoom is fitted to them when there is more than one point.
	 */
	protected final void update(boolean position, boolean track, boolean route, boolean waypoints,
			boolean target, boolean routeTarget, boolean keepZoom) {
		double[] box = {90.0D, -90.0D, 180.0D, -180.0D, 0.0D};
		if (position && hasPosition())
			include(box, JourneyTracker.smoothedPoint);
		if (track)
			for (int i = 0; i < TrackStore.trackPoints.size(); i++)
				include(box, (GeoPoint) TrackStore.trackPoints.elementAt(i));
		if (route)
			for (int i = 0; i < TrackStore.routePoints.size(); i++)
				include(box, ((MapPoint) TrackStore.routePoints.elementAt(i)).location);
		if (waypoints)
			for (int i = 0; i < TrackStore.waypoints.size(); i++)
				include(box, ((Waypoint2) TrackStore.waypoints.elementAt(i)).location);
		if (target && TrackStore.activeWaypoint != null)
			include(box, TrackStore.activeWaypoint.location);
		if (routeTarget && TrackStore.activeRoutePoint != null)
			include(box, TrackStore.activeRoutePoint.location);
		if (box[4] == 0)
			return;
		latitude = (box[0] + box[1]) / 2.0D;
		longitude = (box[2] + box[3]) / 2.0D;
		setLatitude(latitude);
		if (!keepZoom && box[4] > 1)
			zoom = fitZoom(box, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight, zoom);
		scale = zoom * metersPerUnit;
		RouteRenderer.markDirty();
	}

	private static void include(double[] box, GeoPoint p) {
		box[0] = Math.min(box[0], p.latitude);
		box[1] = Math.max(box[1], p.latitude);
		box[2] = Math.min(box[2], p.longitude);
		box[3] = Math.max(box[3], p.longitude);
		box[4]++;
	}

	// Zoom that fits the box into a width and height with a margin, or the old zoom for a point
	private static double fitZoom(double[] box, int width, int height, double old) {
		double lonSpan = (box[3] - box[2]) * 1.2D;
		double latSpan = (box[1] - box[0]) * metersPerUnit * 1.2D;
		if (lonSpan <= 0 && latSpan <= 0)
			return old;
		return Math.min(lonSpan > 0 ? width / lonSpan : 1.0E9D, latSpan > 0 ? height / latSpan : 1.0E9D);
	}

	private static boolean hasPosition() {
		return JourneyTracker.smoothedPoint.latitude != 0.0D || JourneyTracker.smoothedPoint.longitude != 0.0D;
	}

	// Keeps a zoom within a street and a continent
	private static double clampZoom(double z) {
		return Math.max(1.0D, Math.min(5.0E7D, z));
	}

	// Step in pixels for a pan key, growing while the key is held
	private static int panStep(int accel) {
		return JourneyCanvas.screenHeight / 8 * (25 + accel) / 25;
	}

	// ------------------------------------------------------------------------------------------
	// Projection
	// ------------------------------------------------------------------------------------------

	private void setView(double lat, double lon, double perLon, double perLat, float rotationDeg, int x, int y) {
		viewLat = lat;
		viewLon = lon;
		pxLon = perLon;
		pxLat = perLat;
		rotation = rotationDeg;
		sinR = Math.sin(Math.toRadians(rotationDeg));
		cosR = Math.cos(Math.toRadians(rotationDeg));
		centreX = x;
		centreY = y;
		oblique = false;
	}

	/**
	 * Screen position of a point into px and py. A positive rotation turns the map
	 * counter-clockwise, as RouteRenderer does.
	 */
	private void project(double lat, double lon) {
		double dx = (lon - viewLon) * pxLon;
		double dy = (viewLat - lat) * pxLat;
		double x = cosR * dx + sinR * dy;
		double y = cosR * dy - sinR * dx;
		if (oblique)
			y *= obliqueCos;
		px = centreX + (int) Math.max(-30000.0D, Math.min(30000.0D, x));
		py = centreY + (int) Math.max(-30000.0D, Math.min(30000.0D, y));
	}

	// Projects a point and lifts it by its altitude in the 3D view
	private void project(GeoPoint p) {
		project(p.latitude, p.longitude);
		if (oblique)
			py -= (int) ((p.altitude - baseAltitude) * heightScale);
	}

	// Moves a centre by a screen offset, turned back by the view rotation
	private double[] shift(double lat, double lon, double dx, double dy) {
		double mx = cosR * dx - sinR * dy;
		double my = sinR * dx + cosR * dy;
		return new double[]{lat - my / pxLat, lon + mx / pxLon};
	}

	// ------------------------------------------------------------------------------------------
	// Drawing shared by the screens
	// ------------------------------------------------------------------------------------------

	private void clear(Graphics g) {
		g.setColor(Settings.colorFor(0));
		g.fillRect(0, 0, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
	}

	// The vector map under the current view, its centre moved by the given offset
	private void drawVectorMap(Graphics g, int offsetX, int offsetY) {
		if (canvas.needsRedraw)
			RouteRenderer.markDirty();
		if (TMJ.mapTiles.length > 0)
			Tile.selectTiles(viewLat, viewLon, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight, pxLon);
		renderer.paint(g, viewLat, viewLon, pxLon, pxLat, offsetX, offsetY, rotation, (float) sinR, (float) cosR, 0.0D);
	}

	private void drawLayers(Graphics g, boolean[] flags) {
		if (flags[2])
			drawTrack(g, flags[14]);
		if (flags[26] || canvas.mode == 2)
			drawRoute(g, flags[14]);
		if (flags[0] || flags[1])
			drawWaypoints(g, flags);
	}

	private void drawTrack(Graphics g, boolean thick) {
		Vector points = TrackStore.trackPoints;
		g.setColor(Settings.colorFor(2));
		int lastX = 0, lastY = 0;
		for (int i = 0; i < points.size(); i++) {
			project((GeoPoint) points.elementAt(i));
			if (i > 0) {
				g.drawLine(lastX, lastY, px, py);
				if (thick)
					g.drawLine(lastX + 1, lastY + 1, px + 1, py + 1);
			}
			lastX = px;
			lastY = py;
		}
	}

	// The route as lines between its points; a point starting a new section is not joined
	private void drawRoute(Graphics g, boolean thick) {
		Vector points = TrackStore.routePoints;
		int lastX = 0, lastY = 0;
		g.setColor(Settings.colorFor(16));
		for (int i = 0; i < points.size(); i++) {
			MapPoint point = (MapPoint) points.elementAt(i);
			project(point.location);
			if (i > 0 && !point.visible) {
				g.drawLine(lastX, lastY, px, py);
				if (thick)
					g.drawLine(lastX + 1, lastY + 1, px + 1, py + 1);
			}
			if (point == TrackStore.activeRoutePoint)
				g.fillArc(px - 4, py - 4, 9, 9, 0, 360);
			else
				g.drawArc(px - 2, py - 2, 5, 5, 0, 360);
			lastX = px;
			lastY = py;
		}
	}

	// The waypoints of the active groups and shown types, as icons (plain, small or large) and names
	private void drawWaypoints(Graphics g, boolean[] flags) {
		boolean large = flags[8] && !flags[15];
		int size = large ? JourneyCanvas.selectedIconSize : JourneyCanvas.normalIconSize;
		Image icons = large ? JourneyCanvas.largeWaypointIcons : JourneyCanvas.smallWaypointIcons;
		g.setFont(canvas.smallFont);
		for (int i = 0; i < TrackStore.visibleWaypoints.size(); i++) {
			Waypoint2 wp = (Waypoint2) TrackStore.visibleWaypoints.elementAt(i);
			project(wp.location);
			if (!shown(wp) || px < -size || py < -size || px > JourneyCanvas.screenWidth + size || py > JourneyCanvas.screenHeight + size)
				continue;
			if (flags[1]) {
				// A plain marker, which an icon drawn over it covers
				g.setColor(Settings.colorFor(8));
				g.fillRect(px - 3, py - 3, 7, 7);
				if (!flags[15] && icons != null && wp.iconType >= 0 && (wp.iconType / 8 + 1) * size <= icons.getHeight())
					g.drawRegion(icons, wp.iconType % 8 * size, wp.iconType / 8 * size, size, size, Sprite.TRANS_NONE, px, py,
							Graphics.HCENTER | Graphics.VCENTER);
			}
			if (flags[0]) {
				g.setColor(Settings.colorFor(1));
				g.drawString(wp.getName(), px, py + (flags[1] ? size / 2 : 2), Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	// Whether the waypoint's type is among the types chosen for display
	private static boolean shown(Waypoint2 wp) {
		return wp.iconType < 0 || wp.iconType >= Settings.visibleIconTypes.length || Settings.visibleIconTypes[wp.iconType];
	}

	// The current position with a line in the direction of travel
	private void drawPosition(Graphics g) {
		if (!hasPosition())
			return;
		project(JourneyTracker.smoothedPoint);
		double heading = Math.toRadians(TrackStore.headingDegrees);
		double dx = 14.0D * Math.sin(heading), dy = -14.0D * Math.cos(heading);
		g.setColor(Settings.colorFor(17));
		g.drawLine(px, py, px + (int) (cosR * dx + sinR * dy), py + (int) (cosR * dy - sinR * dx));
		g.fillArc(px - 4, py - 4, 9, 9, 0, 360);
		g.setColor(Settings.colorFor(0));
		g.drawArc(px - 4, py - 4, 9, 9, 0, 360);
	}

	private void drawSelection(Graphics g) {
		if (!selectedElement.isSet())
			return;
		project(selectedElement.getLatitude(), selectedElement.getLongitude());
		g.setColor(Settings.colorFor(6));
		g.drawArc(px - 7, py - 7, 15, 15, 0, 360);
		g.drawArc(px - 8, py - 8, 17, 17, 0, 360);
	}

	private void drawCrosshair(Graphics g, int x, int y) {
		g.setColor(Settings.colorFor(1));
		g.drawLine(x - 8, y, x - 3, y);
		g.drawLine(x + 3, y, x + 8, y);
		g.drawLine(x, y - 8, x, y - 3);
		g.drawLine(x, y + 3, x, y + 8);
	}

	// A bar of a round distance near a quarter of the screen width, bottom left
	private void drawScale(Graphics g) {
		double metres = JourneyCanvas.screenWidth / 4 / pxLon * 111319.0D * aspectRatio;
		double unit = 1.0D;
		while (unit * 10.0D <= metres)
			unit *= 10.0D;
		if (unit * 5.0D <= metres)
			unit *= 5.0D;
		else if (unit * 2.0D <= metres)
			unit *= 2.0D;
		int length = (int) (unit / 111319.0D / aspectRatio * pxLon);
		int y = JourneyCanvas.screenHeight - JourneyCanvas.cellSizeSmall - 4;
		g.setColor(Settings.colorFor(1));
		g.fillRect(4, y, length, 3);
		g.setFont(canvas.smallFont);
		g.drawString(Formatter.formatDistance(unit), 4, y - 1, Graphics.LEFT | Graphics.BOTTOM);
	}

	// The selection's name, or else the centre's coordinates, at the top of the screen
	private void drawInfo(Graphics g) {
		String text = selectedElement.isSet() ? selectedElement.getLabel() : Formatter.formatLocation(viewLat, viewLon);
		if (text == null)
			return;
		g.setFont(canvas.smallBoldFont);
		g.setColor(Settings.colorFor(0));
		g.fillRect(0, 0, JourneyCanvas.screenWidth, canvas.smallBoldFont.getHeight() + 2);
		g.setColor(Settings.colorFor(1));
		g.drawString(text, JourneyCanvas.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawMessage(Graphics g, String text) {
		g.setFont(canvas.smallBoldFont);
		g.setColor(Settings.colorFor(1));
		g.drawString(text, JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	// Overlays of a map screen after its base layer
	private void drawOverlays(Graphics g, boolean[] flags) {
		if (selectPending)
			selectAt(centreX, centreY, false);
		selectPending = false;
		drawLayers(g, flags);
		drawSelection(g);
		drawPosition(g);
		drawFurniture(g, flags);
	}

	// Crosshair, scale bar and info line, as the screen's flags choose
	private void drawFurniture(Graphics g, boolean[] flags) {
		if (flags[6])
			drawCrosshair(g, centreX, centreY);
		if (flags[19])
			drawScale(g);
		if (flags[3])
			drawInfo(g);
	}

	/**
	 * Selects the waypoint, or else the vector map element, nearest a screen point, within 10
	 * pixels; with neither, the selection is cleared.
	 */
	private void selectAt(int x, int y, boolean vector) {
		double[] at = shift(viewLat, viewLon, x - centreX, y - centreY);
		double rangeLat = 10.0D / pxLat, rangeLon = 10.0D / pxLon, best = 1.0D;
		Waypoint2 found = null;
		for (int i = 0; i < TrackStore.visibleWaypoints.size(); i++) {
			Waypoint2 wp = (Waypoint2) TrackStore.visibleWaypoints.elementAt(i);
			if (!shown(wp))
				continue;
			double dLat = (wp.location.latitude - at[0]) / rangeLat, dLon = (wp.location.longitude - at[1]) / rangeLon;
			if (dLat * dLat + dLon * dLon < best) {
				best = dLat * dLat + dLon * dLon;
				found = wp;
			}
		}
		RouteSelection hit = null;
		if (found != null)
			selectedElement.setRoute(found);
		else if (vector && (hit = TileLoader.findElementAt(at[0], at[1], rangeLat, rangeLon, false, false, true)) != null)
			selectedElement.copyFrom(hit);
		else
			selectedElement.clear();
	}

	private static boolean vectorShown(boolean[] flags) {
		return Settings.vectorMapsEnabled && flags[22];
	}

	// ------------------------------------------------------------------------------------------
	// Plan screen (mode 3)
	// ------------------------------------------------------------------------------------------

	protected final void paintMap(Graphics g) {
		boolean[] flags = Settings.sectionFlagsC;
		if (flags[17] && hasPosition()) {
			latitude = JourneyTracker.smoothedPoint.latitude;
			longitude = JourneyTracker.smoothedPoint.longitude;
		}
		setLatitude(latitude);
		zoom = clampZoom(zoom);
		scale = zoom * metersPerUnit;
		setView(latitude, longitude, zoom, scale, 0.0F, JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2);
		clear(g);
		if (vectorShown(flags))
			drawVectorMap(g, 0, 0);
		if (!panning)
			selectAt(pressX, pressY, vectorShown(flags));
		else if (selectPending)
			selectAt(centreX, centreY, vectorShown(flags));
		selectPending = false;
		drawOverlays(g, flags);
	}

	/** Keys of the plan screen: arrows pan, 10 and 11 zoom out and in, select follows the position. */
	protected final void handleKey(int command, int accel) {
		setLatitude(latitude);
		int step = panStep(accel);
		if (command >= 12 && command <= 15) {
			if (command == 12)
				latitude += step / scale;
			else if (command == 13)
				latitude -= step / scale;
			else if (command == 14)
				longitude -= step / zoom;
			else
				longitude += step / zoom;
			Settings.sectionFlagsC[17] = false;
			selectPending = true;
		} else if (command == 10) {
			zoom = clampZoom(zoom / 1.5D);
		} else if (command == 11) {
			zoom = clampZoom(zoom * 1.5D);
		} else if (command == 16) {
			Settings.sectionFlagsC[17] = true;
		}
		scale = zoom * metersPerUnit;
	}

	/** Drags the plan map with the pointer: start gives the press point, then each position. */
	protected final void panGesture(boolean start, int x, int y) {
		if (start) {
			startGesture(x, y, latitude, longitude);
			Settings.sectionFlagsC[17] = false;
		} else {
			double[] at = shift(gestureLat, gestureLon, gestureX - x, gestureY - y);
			latitude = at[0];
			longitude = at[1];
		}
	}

	private void startGesture(int x, int y, double lat, double lon) {
		gestureX = x;
		gestureY = y;
		gestureLat = lat;
		gestureLon = lon;
	}

	// ------------------------------------------------------------------------------------------
	// Navigation screen (mode 4)
	// ------------------------------------------------------------------------------------------

	/**
	 * While following the position, the navigation screen shows it low on the screen with the
	 * direction of travel up, and lines to the active waypoint and route point.
	 */
	protected final void paintInteractive(Graphics g) {
		boolean[] flags = Settings.sectionFlagsD;
		boolean follow = !navMoved && hasPosition();
		if (follow) {
			overviewLat = JourneyTracker.smoothedPoint.latitude;
			overviewLon = JourneyTracker.smoothedPoint.longitude;
		}
		setLatitude(overviewLat);
		rawZoom = clampZoom(rawZoom);
		zoomPx = rawZoom * metersPerUnit;
		int y = follow ? JourneyCanvas.screenHeight * 2 / 3 : JourneyCanvas.screenHeight / 2;
		setView(overviewLat, overviewLon, rawZoom, zoomPx, (follow ? (float) TrackStore.headingDegrees : 0.0F) + navRotation,
				JourneyCanvas.screenWidth / 2, y);
		clear(g);
		if (vectorShown(flags))
			drawVectorMap(g, 0, y - JourneyCanvas.screenHeight / 2);
		drawLayers(g, flags);
		if (hasPosition()) {
			project(JourneyTracker.smoothedPoint);
			int x0 = px, y0 = py;
			g.setStrokeStyle(Graphics.DOTTED);
			if (TrackStore.activeWaypoint != null) {
				project(TrackStore.activeWaypoint.location);
				g.setColor(Settings.colorFor(8));
				g.drawLine(x0, y0, px, py);
			}
			if (TrackStore.activeRoutePoint != null) {
				project(TrackStore.activeRoutePoint.location);
				g.setColor(Settings.colorFor(16));
				g.drawLine(x0, y0, px, py);
			}
			g.setStrokeStyle(Graphics.SOLID);
		}
		drawPosition(g);
		drawFurniture(g, flags);
	}

	/** Keys of the navigation screen: 10 and 11 zoom, left and right turn, up and down move. */
	protected final void handleMove(int command, int accel) {
		if (command == 10) {
			rawZoom = clampZoom(rawZoom / 1.5D);
		} else if (command == 11) {
			rawZoom = clampZoom(rawZoom * 1.5D);
		} else if (command == 14) {
			navRotation += 15.0F;
		} else if (command == 15) {
			navRotation -= 15.0F;
		} else if (command == 12 || command == 13) {
			double[] at = shift(overviewLat, overviewLon, 0, command == 12 ? -panStep(accel) : panStep(accel));
			overviewLat = at[0];
			overviewLon = at[1];
			if (!navMoved)
				navRotation = rotation;
			navMoved = true;
		} else if (command == 16) {
			navMoved = false;
			navRotation = 0.0F;
		}
	}

	/** Turns the navigation map by the angle the pointer sweeps around the screen centre. */
	protected final void rotateGesture(boolean start, int x, int y) {
		double angle = GeoPoint.atan2Safe(y - centreY, x - centreX);
		if (!start) {
			navRotation -= (float) Math.toDegrees(angle - gestureAngle);
			navRotation %= 360.0F;
		}
		gestureAngle = angle;
	}

	// ------------------------------------------------------------------------------------------
	// Map screen (mode 5)
	// ------------------------------------------------------------------------------------------

	// Follows the position when the map screen is set to
	private void followMap() {
		if (Settings.sectionFlagsE[17] && hasPosition()) {
			previewLatitude = JourneyTracker.smoothedPoint.latitude;
			previewLongitude = JourneyTracker.smoothedPoint.longitude;
		}
		setLatitude(previewLatitude);
	}

	/** The map screen over online raster tiles. */
	protected final void paintZoomProfile(Graphics g) {
		followMap();
		MapTile.setCenter(previewLatitude, previewLongitude);
		setView(previewLatitude, previewLongitude, MapTile.getScaleY(), MapTile.getScaleX(), 0.0F,
				JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2);
		MapTile.paint(canvas, g, centreX, centreY, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight);
		drawOverlays(g, Settings.sectionFlagsE);
	}

	/**
	 * The map screen over the offline map file: the layer chosen in the layer menu, or else the
	 * first one covering the centre. Tiles are numbered row by row from the north-west corner,
	 * starting at the layer's first record.
	 */
	protected final void paintZoom(Graphics g) {
		followMap();
		clear(g);
		double mapLat = previewLatitude + panX, mapLon = previewLongitude + panY;
		GeoGridCell cell = Geofence.isEnabled() ? findLayer(mapLat, mapLon) : null;
		if (cell != null && (cell.pixelWidth < 1 || cell.pixelHeight < 1 || cell.xMin == cell.xMax || cell.yMax == cell.yMin))
			cell = null;
		routeLine = cell;
		if (cell == null) {
			zoom = clampZoom(zoom);
			setView(previewLatitude, previewLongitude, zoom, zoom * metersPerUnit, 0.0F,
					JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2);
			drawOverlays(g, Settings.sectionFlagsE);
			drawMessage(g, Geofence.isEnabled() ? "Outside Map" : "No Map File");
			return;
		}
		double west = Math.min(cell.xMax, cell.xMin), north = Math.max(cell.yMin, cell.yMax);
		double perLon = cell.pixelWidth * cell.columns / Math.abs(cell.xMin - cell.xMax);
		double perLat = cell.pixelHeight * cell.rows / Math.abs(cell.yMax - cell.yMin);
		setView(previewLatitude, previewLongitude, perLon, perLat, 0.0F, JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2);
		int w = (int) cell.pixelWidth, h = (int) cell.pixelHeight;
		int left = centreX + (int) ((west - mapLon) * perLon), top = centreY + (int) ((mapLat - north) * perLat);
		int c0 = Math.max(0, -left / w), c1 = Math.min(cell.columns - 1, (JourneyCanvas.screenWidth - left) / w);
		int r0 = Math.max(0, -top / h), r1 = Math.min(cell.rows - 1, (JourneyCanvas.screenHeight - top) / h);
		// Up to 24 tiles are kept beyond those on the screen
		if (tileImages.size() > 24 + (r1 - r0 + 1) * (c1 - c0 + 1) || tileSource != Geofence.loader)
			tileImages.clear();
		tileSource = Geofence.loader;
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				int record = cell.level + r * cell.columns + c;
				Integer key = new Integer(record);
				Image image = (Image) tileImages.get(key);
				if (image == null && Geofence.loader != null && (image = Geofence.loader.getTileImage(record)) != null)
					tileImages.put(key, image);
				if (image != null) {
					g.drawImage(image, left + c * w, top + r * h, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(Settings.colorFor(13));
					g.drawRect(left + c * w, top + r * h, w - 1, h - 1);
				}
			}
		}
		drawOverlays(g, Settings.sectionFlagsE);
	}

	// The layer of the map file to draw at a map position
	private GeoGridCell findLayer(double lat, double lon) {
		Vector layers = Geofence.fences;
		if (tileCode >= 10000 && tileCode - 10000 < layers.size())
			return (GeoGridCell) layers.elementAt(tileCode - 10000);
		GeoGridCell cell = Geofence.layerAt(lat, lon);
		return cell != null || layers.size() == 0 ? cell : (GeoGridCell) layers.elementAt(0);
	}

	/**
	 * Keys of the map screen: 11 and 10 step the zoom of online tiles, or the layer of the map
	 * file, up and down; arrows pan; select follows the position.
	 */
	protected final void handleZoom(int command, int accel) {
		if (command >= 12 && command <= 15) {
			int step = panStep(accel);
			double[] at = shift(previewLatitude, previewLongitude, command == 14 ? -step : command == 15 ? step : 0,
					command == 12 ? -step : command == 13 ? step : 0);
			previewLatitude = at[0];
			previewLongitude = at[1];
			Settings.sectionFlagsE[17] = false;
			selectPending = true;
		} else if (command == 16) {
			Settings.sectionFlagsE[17] = true;
		} else if ((command == 10 || command == 11) && Settings.mapSource > 0) {
			if (command == 11)
				MapTile.setZoom(Math.min(MapTile.getTileSize() < 256 ? 20 : 18, MapTile.getZoom() + 1));
			else
				MapTile.changeZoom(1);
		} else if ((command == 10 || command == 11) && Geofence.fences.size() > 0) {
			int layer = routeLine == null ? 0 : Geofence.fences.indexOf(routeLine);
			layer += command == 11 ? 1 : Geofence.fences.size() - 1;
			tileCode = 10000 + layer % Geofence.fences.size();
			tileImages.clear();
		}
	}

	/** Drags the map screen with the pointer. */
	protected final void zoomGesture(boolean start, int x, int y) {
		if (start) {
			startGesture(x, y, previewLatitude, previewLongitude);
			Settings.sectionFlagsE[17] = false;
		} else {
			double[] at = shift(gestureLat, gestureLon, gestureX - x, gestureY - y);
			previewLatitude = at[0];
			previewLongitude = at[1];
		}
	}

	// ------------------------------------------------------------------------------------------
	// Route screen (mode 2)
	// ------------------------------------------------------------------------------------------

	/**
	 * The route screen: the list of route points in the top half (the left half when split
	 * vertically) and a map around the selected point in the other half.
	 */
	protected final void paintHelp(Graphics g) {
		boolean[] flags = Settings.visibleSectionsB;
		int count = TrackStore.routePoints.size();
		clear(g);
		if (count == 0) {
			drawMessage(g, "No Route");
			return;
		}
		selection = Math.max(0, Math.min(count - 1, selection));
		boolean split = Settings.splitVertically;
		int width = JourneyCanvas.screenWidth, height = JourneyCanvas.screenHeight;
		int listWidth = split ? width / 2 : width, listHeight = split ? height : height / 2;
		int mapX = split ? listWidth : 0, mapY = split ? 0 : listHeight;
		int mapWidth = width - mapX, mapHeight = height - mapY;
		pageRows = Math.max(1, listHeight / rowPixels);

		MapPoint point = (MapPoint) TrackStore.routePoints.elementAt(selection);
		setLatitude(point.location.latitude);
		zoomFactor = clampZoom(zoomFactor);
		displayScale = zoomFactor * metersPerUnit;
		setView(point.location.latitude, point.location.longitude, zoomFactor, displayScale, 0.0F,
				mapX + mapWidth / 2, mapY + mapHeight / 2);
		g.setClip(mapX, mapY, mapWidth, mapHeight);
		if (vectorShown(flags))
			drawVectorMap(g, centreX - width / 2, centreY - height / 2);
		drawLayers(g, flags);
		drawPosition(g);
		if (canvas.dragging)
			drawCrosshair(g, centreX, centreY);
		g.setClip(0, 0, width, height);

		// The list keeps the selection in view
		if (selection < scrollTop)
			scrollTop = selection;
		if (selection >= scrollTop + pageRows)
			scrollTop = selection - pageRows + 1;
		scrollTop = Math.max(0, Math.min(scrollTop, count - 1));
		g.setColor(Settings.colorFor(0));
		g.fillRect(0, 0, listWidth, listHeight);
		for (int i = scrollTop; i < TrackStore.routePoints.size() && i < scrollTop + pageRows; i++) {
			MapPoint row = (MapPoint) TrackStore.routePoints.elementAt(i);
			int y = (i - scrollTop) * rowPixels;
			if (i == selection) {
				g.setColor(Settings.colorFor(canvas.dragging ? 16 : 2));
				g.fillRect(0, y, listWidth, rowPixels);
			}
			g.setFont(row == TrackStore.activeRoutePoint ? canvas.smallBoldFont : canvas.smallFont);
			g.setColor(Settings.colorFor(i == selection ? 0 : 1));
			g.drawString((i + 1) + (row.visible ? "* " : ". ") + (row.label == null ? "" : row.label), 2, y + 1, Graphics.LEFT | Graphics.TOP);
			g.drawString(Formatter.formatDistance(row.location.accuracy), listWidth - 2, y + 1, Graphics.RIGHT | Graphics.TOP);
		}
		g.setColor(Settings.colorFor(1));
		if (split)
			g.drawLine(listWidth, 0, listWidth, height);
		else
			g.drawLine(0, listHeight, width, listHeight);
	}

	/** Moves the selected route point with the pointer while it is being edited. */
	protected final void scrollGesture(boolean start, int x, int y) {
		if (selection < 0 || selection >= TrackStore.routePoints.size())
			return;
		MapPoint point = (MapPoint) TrackStore.routePoints.elementAt(selection);
		if (start) {
			startGesture(x, y, point.location.latitude, point.location.longitude);
		} else {
			point.location.latitude = gestureLat - (y - gestureY) / displayScale;
			point.location.longitude = gestureLon + (x - gestureX) / zoomFactor;
			point.mode = 0;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Visualisation screen (mode 7)
	// ------------------------------------------------------------------------------------------

	/**
	 * The track seen from above (modeIndex 0), from the side at speedCap degrees with heights
	 * (1), or with the direction of travel up (2). While following, the view centres on the track
	 * point being played back.
	 */
	protected final void paintTrackHistory(Graphics g) {
		boolean[] flags = Settings.sectionFlagsF;
		Vector points = TrackStore.trackPoints;
		int count = points.size();
		trackIndex = Math.max(0, Math.min(count - 1, trackIndex));
		if (viewMode == 1 && count > 1) {
			double[] box = {90.0D, -90.0D, 180.0D, -180.0D, 0.0D};
			for (int i = 0; i < count; i++)
				include(box, (GeoPoint) points.elementAt(i));
			centerLatitude = (box[0] + box[1]) / 2.0D;
			centerLongitude = (box[2] + box[3]) / 2.0D;
			setLatitude(centerLatitude);
			tilt = fitZoom(box, JourneyCanvas.screenWidth, JourneyCanvas.screenHeight, tilt);
		} else if (flags[17] && count > 0) {
			centerLatitude = ((GeoPoint) points.elementAt(trackIndex)).latitude;
			centerLongitude = ((GeoPoint) points.elementAt(trackIndex)).longitude;
		} else if (centerLatitude == 0.0D && centerLongitude == 0.0D) {
			centerLatitude = JourneyTracker.smoothedPoint.latitude;
			centerLongitude = JourneyTracker.smoothedPoint.longitude;
		}
		setLatitude(centerLatitude);
		tilt = clampZoom(tilt);
		tiltDeg = tilt * metersPerUnit;
		setView(centerLatitude, centerLongitude, tilt, tiltDeg, -(modeIndex == 2 ? bearing : baseBearing),
				JourneyCanvas.screenWidth / 2, JourneyCanvas.screenHeight / 2);
		clear(g);
		if (modeIndex == 1) {
			oblique = true;
			obliqueCos = Math.sin(Math.toRadians(speedCap));
			heightScale = tiltDeg / 111319.0D * 3.0D * Math.cos(Math.toRadians(speedCap));
			baseAltitude = count > 0 ? ((GeoPoint) points.elementAt(trackIndex)).altitude : 0.0D;
		} else if (vectorShown(flags)) {
			drawVectorMap(g, 0, 0);
		}
		drawLayers(g, flags);
		if (count > 0) {
			project((GeoPoint) points.elementAt(trackIndex));
			g.setColor(Settings.colorFor(16));
			g.fillArc(px - 4, py - 4, 9, 9, 0, 360);
			if (flags[4]) {
				g.setFont(canvas.smallFont);
				g.setColor(Settings.colorFor(1));
				g.drawString("#" + (trackIndex + 1) + "/" + count, px + 6, py, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		drawPosition(g);
		oblique = false;
		if (flags[6])
			drawCrosshair(g, centreX, centreY);
		if (flags[19] && modeIndex != 1)
			drawScale(g);
	}

	/**
	 * Keys of the visualisation screen: up and down step the played-back track point (the
	 * canvas's playback sends up), left and right turn the view, 10 and 11 zoom, select follows
	 * the played-back point.
	 */
	protected final void handleRotate(int command, int accel) {
		int count = TrackStore.trackPoints.size();
		if ((command == 12 || command == 13) && count > 0) {
			trackIndex = Math.max(0, Math.min(count - 1, trackIndex + (command == 12 ? 1 : -1)));
			Settings.sectionFlagsF[17] = true;
			if (modeIndex == 2 && trackIndex < count - 1)
				bearing = turn(baseBearing - (float) GeoPoint.bearing((GeoPoint) TrackStore.trackPoints.elementAt(trackIndex),
						(GeoPoint) TrackStore.trackPoints.elementAt(trackIndex + 1)));
		} else if (command == 14 || command == 15) {
			float step = (command == 14 ? -10.0F : 10.0F) * (50 + accel) / 50;
			baseBearing = turn(baseBearing + step);
			bearing = turn(bearing + step);
		} else if (command == 10 || command == 11) {
			tilt = clampZoom(command == 11 ? tilt * 1.5D : tilt / 1.5D);
			viewMode = 0;
		} else if (command == 16) {
			Settings.sectionFlagsF[17] = true;
			viewMode = 0;
		}
	}

	// An angle in -180..180 degrees
	private static float turn(float angle) {
		while (angle > 180.0F)
			angle -= 360.0F;
		while (angle < -180.0F)
			angle += 360.0F;
		return angle;
	}

	/** Drags the visualisation along the axis the drag locked to (1 across, 2 up and down). */
	protected final void panGestureAxis(boolean start, int x, int y, byte axis) {
		if (start) {
			startGesture(x, y, centerLatitude, centerLongitude);
			Settings.sectionFlagsF[17] = false;
			viewMode = 0;
		} else {
			double[] at = shift(gestureLat, gestureLon, axis == 2 ? 0 : gestureX - x, axis == 1 ? 0 : gestureY - y);
			centerLatitude = at[0];
			centerLongitude = at[1];
		}
	}
}
