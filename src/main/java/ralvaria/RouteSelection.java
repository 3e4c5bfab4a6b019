/*
 * Holds the current selection as a route, a map element waypoint or nothing, tracked by kind.
 * Name, number, label and position queries dispatch on that kind and fall back to null, 0 or an
 * empty string when nothing is selected. setRoute and setWaypoint each null the other target, so
 * after either one, or after clear, at most one of route and waypoint is set. speed and waypoints
 * ride along separately: clear leaves them alone and only copyFrom copies them.
 */
package ralvaria;

/**
 * Identifies the currently selected route or route waypoint.
 */
public final class RouteSelection {
	/**
	 * 0 means nothing selected, 1 a route and 2 a waypoint.
	 */
	private short kind = 0;
	protected Waypoint2 route = null;
	protected MapElement waypoint = null;
	protected MapElement[] waypoints = null;
	private float speed = 0;

	public RouteSelection() {
		kind = 0;
	}

	protected final void setRoute(Waypoint2 route) {
		kind = 1;
		this.route = route;
		this.waypoint = null;
	}
	protected final void setWaypoint(MapElement waypoint) {
		kind = 2;
		this.waypoint = waypoint;
		this.route = null;
	}
	protected final void setSpeed(float speed) {
		this.speed = speed;
	}
	protected final float getSpeed() {
		return speed;
	}
	/**
	 * Assigns the other selection's references, so both objects afterwards share the same route,
	 * waypoint and waypoints array.
	 */
	protected final void copyFrom(RouteSelection rts2) {
		this.kind = rts2.kind;
		this.waypoint = rts2.waypoint;
		this.route = rts2.route;
		this.speed = rts2.speed;
		this.waypoints = rts2.waypoints;
	}
	protected final void clear() {
		kind = 0;
		waypoint = null;
		route = null;
	}
	protected final boolean matchesRoute(Waypoint2 rt) {
		if (kind != 1) return false;
		return (rt == route);
	}
	protected final boolean isSet() {
		if (kind > 0) return true;
		return false;
	}
	protected final boolean isEmpty() {
		if (kind == 0) return true;
		return false;
	}
	protected final boolean matchesWaypoint(MapElement mapelem) {
		if (kind != 2) return false;
		return (mapelem == waypoint);
	}
	protected final boolean isRoute() {
		if (kind == 1) return true;
		return false;
	}
	protected final String getName() {
		if (kind == 1)
			return route.label;
		else if (kind == 2)
			return waypoint.getName();
		return null;
	}
	/**
	 * A waypoint yields a number only when its type is 9, and the index passes through a byte
	 * cast, so an index of 200 comes back as -56.
	 */
	protected final short getNumber() {
		if (kind == 1)
			return route.iconType;
		else if (kind == 2 && waypoint.type == 9)
			return (byte) waypoint.getIndex();
		return 0;
	}
	protected final String getLabel() {
		if (kind == 1)
			return route.getName();
		else if (kind == 2)
			return waypoint.getDisplayName();
		return "";
	}
	/**
	 * For a waypoint the latitude is read from originX, the longitude from originY and the
	 * altitude from lineOffset.
	 */
	public final double getLatitude() {
		if (kind == 1)
			return route.location.latitude;
		else if (kind == 2)
			return waypoint.originX;
		return 0;
	}
	protected final double getLongitude() {
		if (kind == 1)
			return route.location.longitude;
		else if (kind == 2)
			return waypoint.originY;
		return 0;
	}
	protected final double getAltitude() {
		if (kind == 1)
			return route.location.altitude;
		else if (kind == 2)
			return waypoint.lineOffset;
		return 0;
	}
}
