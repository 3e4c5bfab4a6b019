package ralvaria;

/**
 * Geographic boundary estimations
 */

public final class GeoBounds {

	protected double statA = 0;
	protected double statB = 0;
	protected double statC = 0;
	protected double statD = 0;
	protected double statE = 0;
	protected double statF = 0;
	protected double statG = 0;
	protected double statH = 0;
	protected double statI = 0;
	protected double statJ = 0;
	protected double statK = 0;
	protected double statL = 0;
	protected double statM = 0;

	protected int countA = 0;
	protected int countB = 0;
	protected int countC = 0;

	protected GeoPoint minPoint = null;
	protected GeoPoint maxPoint = null;

	protected long timeA = 0;
	protected long timeB = 0;
	protected long timeC = 0;
	protected long timeD = 0;

	/**
	 * The defaults are the opposite ends (maxBound the lowest values, minBound the highest), so the
	 * first point sets both.
	 */
	protected GeoPoint maxBound = new GeoPoint(-90, -180, -999999);
	protected GeoPoint minBound = new GeoPoint(90, 180, 999999);

	protected GeoPoint extent = new GeoPoint(0, 0, 0);
	protected GeoPoint center = new GeoPoint(0, 0, 0);

	/**
	 * Compute extent information based on latitude, longitude and elevation
	 * bounds
	 */

	protected final void computeExtent() {

		// Max minus min, so the extent is zero or positive once a point is in. The defaults give
		// a latitude extent of -180.
		extent.latitude = (maxBound.latitude - minBound.latitude);
		extent.longitude = (maxBound.longitude - minBound.longitude);
		extent.altitude = (maxBound.altitude - minBound.altitude);

		// Midpoint of the bounds. The defaults give 0, 0, 0.
		center.latitude = (maxBound.latitude + minBound.latitude) / 2;
		center.longitude = (maxBound.longitude + minBound.longitude) / 2;
		center.altitude = (maxBound.altitude + minBound.altitude) / 2.0F;
	}

	/**
	 * Widens the bounds to take in both points, then computes the extent again.
	 */
	protected final void include(GeoPoint a, GeoPoint b) {
		minBound.latitude = Math.min(minBound.latitude, Math.min(a.latitude, b.latitude));
		minBound.longitude = Math.min(minBound.longitude, Math.min(a.longitude, b.longitude));
		minBound.altitude = Math.min(minBound.altitude, Math.min(a.altitude, b.altitude));
		maxBound.latitude = Math.max(maxBound.latitude, Math.max(a.latitude, b.latitude));
		maxBound.longitude = Math.max(maxBound.longitude, Math.max(a.longitude, b.longitude));
		maxBound.altitude = Math.max(maxBound.altitude, Math.max(a.altitude, b.altitude));
		computeExtent();
	}
}
