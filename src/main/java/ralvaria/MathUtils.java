package ralvaria;

/**
 * Maths that CLDC 1.1 lacks (atan, exp, log) and the web-map tile maths built on them.
 * Tiles follow the spherical Mercator ("slippy map") scheme: at zoom z the world is 2^z rows by
 * 2^z columns. Here a row is counted from the north and is picked by latitude, a column is picked
 * by longitude.
 */
public final class MathUtils {

	private static final double LN2 = 0.6931471805599453;
	private static final double SQRT3 = 1.7320508075688772;

	/**
	 * Span in degrees of longitude of one tile at each zoom level, 360 / 2^z.
	 */
	protected static final double[] scaleTable = new double[24];

	static {
		for (int z = 0; z < scaleTable.length; z++) {
			scaleTable[z] = 360.0 / (1L << z);
		}
	}

	/**
	 * Arctangent in radians, in (-PI/2, PI/2).
	 */
	protected static double atan(double x) {
		if (x != x) {
			return x;
		}
		boolean negative = x < 0;
		if (negative) {
			x = -x;
		}
		double offset = 0;
		// atan(x) = PI/2 - atan(1/x) brings x into [0, 1].
		boolean inverted = x > 1;
		if (inverted) {
			x = 1 / x;
		}
		// atan(x) = PI/6 + atan((x*sqrt3 - 1) / (x + sqrt3)) brings x below tan(PI/12).
		if (x > 0.2679491924311227) {
			offset = Math.PI / 6;
			x = (x * SQRT3 - 1) / (x + SQRT3);
		}
		double x2 = x * x, term = x, sum = x;
		for (int n = 3; Math.abs(term) > 1e-18; n += 2) {
			term = -term * x2;
			sum += term / n;
		}
		sum += offset;
		if (inverted) {
			sum = Math.PI / 2 - sum;
		}
		return negative ? -sum : sum;
	}

	/**
	 * e to the power x.
	 */
	protected static double exp(double x) {
		if (x != x) {
			return x;
		}
		if (x > 709.8) {
			return Double.POSITIVE_INFINITY;
		}
		if (x < -745.2) {
			return 0;
		}
		// x = k*ln2 + r with |r| <= ln2/2, so e^x = 2^k * e^r.
		int k = (int) Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2;
		double term = 1, sum = 1;
		for (int n = 1; term > 1e-18 * sum || -term > 1e-18 * sum; n++) {
			term = term * r / n;
			sum += term;
		}
		for (; k > 0; k--) {
			sum *= 2;
		}
		for (; k < 0; k++) {
			sum /= 2;
		}
		return sum;
	}

	/**
	 * Natural logarithm. 0 gives negative infinity, negative values give NaN.
	 */
	protected static double log(double x) {
		if (x != x || x < 0) {
			return Double.NaN;
		}
		if (x == 0) {
			return Double.NEGATIVE_INFINITY;
		}
		if (x == Double.POSITIVE_INFINITY) {
			return x;
		}
		// x = m * 2^k with m in [sqrt(1/2), sqrt(2)), and ln m = 2 atanh((m-1)/(m+1)).
		int k = 0;
		while (x >= 1.4142135623730951) {
			x /= 2;
			k++;
		}
		while (x < 0.7071067811865476) {
			x *= 2;
			k--;
		}
		double s = (x - 1) / (x + 1), s2 = s * s, term = s, sum = s;
		for (int n = 3; Math.abs(term) > 1e-18; n += 2) {
			term *= s2;
			sum += term / n;
		}
		return k * LN2 + 2 * sum;
	}

	/**
	 * Converts a profile's stored scale value into the map zoom ratio (pixels per degree at the
	 * current metres-per-unit): the ratio is e^scale, so 9.1 gives about 8955.
	 */
	protected static double scaleToRatio(double scale) {
		return exp(scale);
	}

	/**
	 * The inverse of scaleToRatio.
	 */
	protected static double ratioToScale(double ratio) {
		return log(ratio);
	}

	/**
	 * Mercator y of a latitude as a fraction of the world height, 0 at the north edge and 1 at
	 * the south edge.
	 */
	protected static double latitudeToTileFraction(double latitude) {
		double phi = Math.toRadians(latitude);
		return (1 - log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}

	/**
	 * Longitude as a fraction of the world width, 0 at -180 and 1 at +180.
	 */
	protected static double longitudeToTileFraction(double longitude) {
		return (longitude + 180) / 360;
	}

	/**
	 * Latitude at position row + fraction down the rows of a zoom level: fraction 0 is the row's
	 * north edge, 1 its south edge.
	 */
	protected static double rowEdge(int row, double fraction, int zoom) {
		return Math.toDegrees(atan(GeoPoint.sinhValue(Math.PI * (1 - 2 * (row + fraction) / (1L << zoom)))));
	}

	/**
	 * Longitude at position column + fraction across the columns of a zoom level.
	 */
	protected static double columnEdge(int column, double fraction, int zoom) {
		return (column + fraction) / (1L << zoom) * 360 - 180;
	}

	/**
	 * The tile row holding a latitude.
	 */
	protected static int rowOf(double latitude, int zoom) {
		return (int) Math.floor(latitudeToTileFraction(latitude) * (1L << zoom));
	}

	/**
	 * The tile column holding a longitude.
	 */
	protected static int columnOf(double longitude, int zoom) {
		return (int) Math.floor(longitudeToTileFraction(longitude) * (1L << zoom));
	}

	/**
	 * The vector tile zoom level whose tiles are as wide as the screen's diagonal, so the tile
	 * under the centre and its neighbours cover the screen however the map is turned. The ratio
	 * is the map scale in pixels per degree. The integer part is the level, kept within
	 * scaleTable.
	 */
	protected static double zoomLevelFor(int maxDimension, int minDimension, double zoomRatio) {
		double diagonal = Math.sqrt((double) maxDimension * maxDimension + (double) minDimension * minDimension);
		double level = log(360 * zoomRatio / diagonal) / LN2;
		if (level != level || level < 0) {
			return 0;
		}
		return Math.min(level, scaleTable.length - 1);
	}

	/**
	 * Links a view's zoom ratio to the zoom level of the loaded vector tile: the ratio is scaled
	 * by a power of two until zoomLevelFor gives that level for the screen, keeping its place
	 * within the level.
	 */
	protected static double smoothValue(double zoomRatio, int tileZoom) {
		if (zoomRatio <= 0) {
			return zoomRatio;
		}
		int level = (int) zoomLevelFor(Math.max(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight),
				Math.min(JourneyCanvas.screenWidth, JourneyCanvas.screenHeight), zoomRatio);
		for (; level < tileZoom; level++) {
			zoomRatio *= 2;
		}
		for (; level > tileZoom; level--) {
			zoomRatio /= 2;
		}
		return zoomRatio;
	}
}
