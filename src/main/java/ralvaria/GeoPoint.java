package ralvaria;

/**
 * Coordinate representing a three dimensional geographic position.
 */
public final class GeoPoint {

	// Basics
	protected double latitude = 0.0;
	protected double longitude = 0.0;
	protected double distance = 0.0;	// Distance from previous point
	private double ecefX = 0.0;
	private double ecefY = 0.0;
	private double ecefZ = 0.0;
	
	// Point details
	protected float heading	 = 0.0F;
	protected float accuracy = 0.0F;
	protected float altitude = 0.0F;
	
	// Time
	protected long time = 0;
	
	// Flags
	protected byte flags = 0; // 1=ECEF values calculated
	
	/**
	 * Leaves ECEF at zero with flag 1 clear, so distance3d computes it on first use.
	 */
	protected GeoPoint() {
		
	}
	
	protected GeoPoint(double latitude, double longitude, double altitude, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = (float)altitude;
		this.time = time;
		this.updateEcef();
	}
	
	protected GeoPoint(double latitude, double longitude, double altitude, long time, int portionNumber) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = (float)altitude;
		this.time = time;
		// The portion number lands in flags, but updateEcef then sets bit 1, so that bit is always
		// set afterwards.
		this.flags = (byte)portionNumber;
		this.updateEcef();
	}
	
	protected GeoPoint(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = (float)altitude;
		this.updateEcef();
	}
	
	// Sets a flag to true or false, default value is false
	protected final void setFlag(int flagId, boolean val) {
		if (val) {
			flags |= flagId;
		}
		else {
			// XOR runs only when the bit is already set, so clearing never turns an unset flag on.
			if ((flags & flagId) != 0) {
				flags ^= flagId;
			}
		}
	}
	
	// Reads a flag from the options
	protected final boolean hasFlag(int flagId) {
		if ((flags & flagId) != 0) {
			return true;
		}
		return false;
	}
	
	// Pre-calculated (cached) values for Earth centered, Earth fixed (ECEF) three-dimensional W84 coordinates (x, y, z, in meters)
	// to speed up 3D distance calculations where possible
	protected final void updateEcef() {
		
		double latitudeRad = Math.toRadians(this.latitude);
		double longitudeRad = Math.toRadians(this.longitude);
		
		double sinLat = Math.sin(latitudeRad);
		double cosLat = Math.cos(latitudeRad);
		double sinLon = Math.sin(longitudeRad);
		double cosLon = Math.cos(longitudeRad);
		
		// Prime vertical radius of curvature (WGS84 semi-major axis and first eccentricity squared)
		double n = 6.378137E06 / Math.sqrt(1.0 - sinLat * 0.006694380035512791 * sinLat);
		// Example: latitude 0, longitude 0, altitude 0 gives X = 6378137, Y = 0, Z = 0.
		double xyFactor = (n+altitude)*cosLat;
		
		this.ecefX = xyFactor*cosLon;
		this.ecefY = xyFactor*sinLon;
		// The Z constant is 1 minus the eccentricity squared used for n.
		this.ecefZ = (n*0.9933056199644872+altitude)*sinLat;
		
		// Set the ECEF calc. flag...
		this.setFlag(1, true);
	}
	
	// Returns a new point with the position and time of the given point
	protected static GeoPoint copyOf(GeoPoint inp) {
		GeoPoint out = new GeoPoint(inp.latitude, inp.longitude, inp.altitude, inp.time);
		return out;
	}
	
	// Returns a copy of this point including the distance value
	protected final GeoPoint copyPoint() {
		GeoPoint out = new GeoPoint(this.latitude, this.longitude, this.altitude, this.time);
		out.distance = this.distance;
		return out;
	}
	
	// Simple single-plane (2D) pseudo-projected Euclidean/Cartesian distance estimate in meters
	// By using the average of the latitude values to calculate the length of longitude degrees,
	// expects that the distance is relatively small
	// For long distances, will allways return a value *smaller* (i.e not direct) than real range
	protected static double approxDistance(GeoPoint p1, GeoPoint p2) {
		
		double degMeters = 111319.49079327357d;
		double dz = Math.abs(p1.latitude - p2.latitude);
		// Halving the summed radians gives the cosine of the mean latitude.
		double dx = Math.abs(p1.longitude - p2.longitude) * Math.cos(Math.toRadians((p1.latitude+p2.latitude))/2d);
		// Combines both axis offsets, e.g. dx = dz = 0.001 degrees gives about 157 m.
		return (Math.sqrt(dx*dx + dz*dz) * degMeters);
	}
	
	// Three dimensional (3D) Cartesian distance in meters. Uses the precalculated Earth-Centered Fixed (ECEF) coordinates for speed.
	// Expects that the distance is relatively small and falls back on the great circle distance if not
	protected static double distance3d(GeoPoint p1, GeoPoint p2) {
		
		// Beyond one degree the ECEF chord cuts under the surface, so the spherical distance is
		// used instead.
		if (Math.abs(p1.latitude-p2.latitude) > 1d || Math.abs(p1.longitude-p2.longitude) > 1d) {
			return GeoPoint.haversineDistance(p1, p2);
		}
		
		// Check the ECEF flags and update if not true
		if (!p1.hasFlag(1)) { p1.updateEcef(); }
		if (!p2.hasFlag(1)) { p2.updateEcef(); }
		
		// Straight chord between ECEF positions, so altitude differences count too.
		return Math.sqrt(((p1.ecefX-p2.ecefX)*(p1.ecefX-p2.ecefX))+((p1.ecefY-p2.ecefY)*(p1.ecefY-p2.ecefY))+((p1.ecefZ-p2.ecefZ)*(p1.ecefZ-p2.ecefZ)));
	}
	
	// Greath distance circle distance between two points on Earth in meters
	protected static double greatCircleDistance(GeoPoint p1, GeoPoint p2) {
		
		return GeoPoint.haversineDistance(p1, p2);
	}
	
	// Returns the distance between a geographic point and arbitrary coordinates
	protected static double distanceToPoint(GeoPoint p, double lat, double lon) {
		// Identical points return 0 directly. Rounding could push the cosine past 1, where
		// asinSafe clamps it.
		if (p.latitude == lat && p.longitude == lon) {
			return 0d;
		}
		
		double lat1 = Math.toRadians(p.latitude);
		double lon1 = Math.toRadians(p.longitude);
		double lat2 = Math.toRadians(lat);
		double lon2 = Math.toRadians(lon);
		
		double res = Math.cos(lat1) * Math.cos(lon1) * Math.cos(lat2) * Math.cos(lon2) +
				   Math.cos(lat1) * Math.sin(lon1) * Math.cos(lat2) * Math.sin(lon2) +
				   Math.sin(lat1) * Math.sin(lat2);
		return GeoPoint.acosValue(res) * 6367443d;
	}
	
	// Spherical earth great circle distance between two points in meters
	protected static double haversineDistance(GeoPoint p1, GeoPoint p2) {
		
		// Same shortcut as distanceToPoint. Without it, rounding could give a small nonzero value
		// for a zero distance.
		if (p1.latitude == p2.latitude && p1.longitude == p2.longitude) {
			return 0d;
		}
		
		double lat1 = Math.toRadians(p1.latitude);
		double lon1 = Math.toRadians(p1.longitude);
		double lat2 = Math.toRadians(p2.latitude);
		double lon2 = Math.toRadians(p2.longitude);
		
		// Spherical law of cosines as the dot product of the two unit vectors, on a 6367443 m
		// sphere.
		double cosAngle = Math.cos(lat1) * Math.cos(lon1) * Math.cos(lat2) * Math.cos(lon2) +
				   Math.cos(lat1) * Math.sin(lon1) * Math.cos(lat2) * Math.sin(lon2) +
				   Math.sin(lat1) * Math.sin(lat2);
		double angle = GeoPoint.acosValue(cosAngle);
		
		return angle * 6367443d;
	}
	
	// Perpendicular distance to a line in coordinate degrees
	protected static double lineDistance(GeoPoint p, GeoPoint l1, GeoPoint l2) {
		return Math.abs((p.longitude - l1.longitude) * (l2.latitude - l1.latitude) - (l2.longitude - l1.longitude) * (p.latitude - l1.latitude)) 
		/ Math.sqrt((l2.longitude - l1.longitude) * (l2.longitude - l1.longitude) + (l2.latitude - l1.latitude) * (l2.latitude - l1.latitude));
	
	}
	
	// Perpendicular distance to a line segment in coordinate degrees
	protected static double segmentDistance(GeoPoint p, GeoPoint l1, GeoPoint l2) {

		double x = p.longitude;
		double y = p.latitude;
		double x1 = l1.longitude;
		double y1 = l1.latitude;
		double x2 = l2.longitude;
		double y2 = l2.latitude;

		double A = x - x1;
		double B = y - y1;
		double C = x2 - x1;
		double D = y2 - y1;

		double l2l = (C*C+D*D);
		
		if (l2l == 0) {
			return 0.0d;	// Edge case without length...
		}
		
		double dot = A * C + B * D;
		// Position of the projected point along the segment: 0 at l1, 1 at l2. Outside that range
		// the nearest endpoint gives the distance.
		double param = dot / l2l;
		
		if (param <= 0) {
			return Math.sqrt(((y - y1) * (y - y1) + (x - x1) * (x - x1)));			
		}
		else if (param >= 1) {
			return Math.sqrt(((y - y2) * (y - y2) + (x - x2) * (x - x2)));
		}
		else {
			// Perpendicular distance on line segment
			return Math.abs((x - x1) * (y2 - y1) - (x2 - x1) * (y - y1))/Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		}
	}
	
	// Copy data from one point to another
	protected static void copyInto(GeoPoint in, GeoPoint out) {
		out.latitude = in.latitude;
		out.longitude = in.longitude;
		out.altitude = in.altitude;
		out.time = in.time;
		out.distance = in.distance;
		out.ecefX = in.ecefX;
		out.ecefY = in.ecefY;
		out.ecefZ = in.ecefZ;
		out.setFlag(1, in.hasFlag(1));
	}
	
	// Gets the initial bearing between two points in degrees
	protected static double initialBearing(GeoPoint p1, double lat2, double lon2) {
		
		double lat1 = Math.toRadians(p1.latitude);
		double lon1 = Math.toRadians(p1.longitude);
		double lat2rad = Math.toRadians(lat2);
		double lon2rad = Math.toRadians(lon2);
		
		double y = Math.sin(lon2rad-lon1) * Math.cos(lat2rad);
		double x = Math.cos(lat1)*Math.sin(lat2rad) - Math.sin(lat1)*Math.cos(lat2rad)*Math.cos(lon2rad-lon1);
		// Result is in (-180, 180] and is not normalised to 0..360. Due west gives -90.
		return Math.toDegrees(GeoPoint.atan2Safe(y, x));
	}
	
	// Gets the initial bearing from one point to another in degrees
	protected static double bearing(GeoPoint p1, GeoPoint p2) {
		
		double lat1 = Math.toRadians(p1.latitude);
		double lat2 = Math.toRadians(p2.latitude);
		double lon1 = Math.toRadians(p1.longitude);
		double lon2 = Math.toRadians(p2.longitude);
		
		double y = Math.sin(lon2-lon1) * Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1);
		return Math.toDegrees(GeoPoint.atan2Safe(y, x));
	}
	
	// Gets the point at a certain distance and bearing from another point (and height = same as original)
	protected static GeoPoint destination(GeoPoint gp, double distanceMeters, double bearing) {
		// Time stays 0 and the ECEF flag stays clear until updateEcef or distance3d runs.
		GeoPoint outp = new GeoPoint();
		
		// This radius differs from the 6367443 m used by haversineDistance, so out-and-back
		// results differ slightly.
		double d_r = distanceMeters/6378137; // Radius of Earth = 6378.137 km
		
		outp.latitude = Math.toDegrees(GeoPoint.asinSafe(Math.sin(Math.toRadians(gp.latitude))*Math.cos(d_r)+Math.cos(Math.toRadians(gp.latitude))*Math.sin(d_r)*Math.cos(Math.toRadians(bearing))));
		// Longitude is not wrapped, so it can leave the -180..180 range.
		outp.longitude = gp.longitude+Math.toDegrees(GeoPoint.atan2Safe(Math.sin(Math.toRadians(bearing))*Math.sin(d_r)*Math.cos(Math.toRadians(gp.latitude)), Math.cos(d_r)-Math.sin(Math.toRadians(gp.latitude))*Math.sin(Math.toRadians(outp.latitude))));
		outp.altitude = gp.altitude;
		
		return outp;
	}
	
	// Returns description of this geopoint
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Formatter.formatNumber(latitude, 6));
		sb.append(",");
		sb.append(Formatter.formatNumber(longitude, 6));
		sb.append(",");
		sb.append(Formatter.formatNumber(altitude, 2));
		sb.append(",");
		sb.append(String.valueOf(time));
		sb.append(",");
		sb.append(String.valueOf(flags));
		
		return sb.toString();
	}
	
	// Geometric/trigonometric helpers
	protected static double atanValue(double x) {

		return MathUtils.atan(x);
	}

	// atan2 for CLDC 1.1
	protected static double atan2Safe(double y, double x)
	  {
	    // Returns a value in (-π, π]. Example: y = 1, x = -1 gives π - atan(1) = 3π/4.
	    if (y == 0 && x == 0) {
	      return 0.0D;
	    }
	    if (x > 0)
	      return atanValue(y / x);
	    if (x < 0) {
	      if (y < 0) {
	        return atanValue(y / x) - Math.PI;
	      }

	      return Math.PI - atanValue(-y / x);
	    }

	    if (y < 0) {
	      return -Math.PI / 2.0D;
	    }

	    return Math.PI / 2.0D;
	  }

	private static double acosValue(double x)
	  {
	    // acos(x) = π/2 - asin(x). Inputs outside [-1, 1] are therefore clamped to 0 or π.
	    return 1.5707963267948966D - GeoPoint.asinSafe(x);
	  }

	// asin for CLDC 1.1 (not safe)
	protected static double asinSafe(double x) {
		// Out-of-range input is clamped to ±π/2 rather than failing.
		if (x < -1 || x > 1) {
			return (x < 0 ? (0d-Math.PI/2d) : (Math.PI/2d));
		}
		else if (x == -1) {
			return (0d-Math.PI/2d);
		}
		else if (x == 1) {
			return (Math.PI/2d);
		}
		else {
			return (MathUtils.atan(x / Math.sqrt(1 - x * x)));
		}
	}
	
	// Hyperbolic sine for CLDC 1.1
	protected static double sinhValue(double value) {
		double valueA = MathUtils.exp(value);
		// One exp call serves both terms, since e^-x = 1 / e^x.
		return ((valueA - 1.0 / valueA) / 2d);
	}
	
	// Power for CLDC 1.1 (no floating point...)
	protected static int power(int num, int pow) {
		int out = 1;
		// A pow of 0 or less returns 1. Int overflow wraps silently.
		while (pow > 0) {
			out = out * num;
			--pow;
		}
		return out;
	}
	
	// Natural logarithm for CLDC 1.1
	protected static double logValue(double value) {
		return MathUtils.log(value);
	}
	
	// Applies an arbitrary motion defined as translation/rotation/scale to a point
	protected final void applyMotion(double tx, double ty, double tz, double rx, double ry, double rz, double scale) {
		
		// Scale is the deviation from 1, and the linearised rotation terms assume small angles in
		// radians.
		double factor = scale + 1;
		double sx = tx + this.ecefX * factor - this.ecefY * rz + this.ecefZ * ry; 
		double sy = ty + this.ecefX * rz + this.ecefY * factor - this.ecefZ * rx;
		double sz = tz - this.ecefX * ry + this.ecefY * rx + this.ecefZ * factor;
		
		// Only ECEF changes here. Latitude and longitude stay stale until ecefToGeodetic is
		// called.
		this.ecefX = sx;
		this.ecefY = sy;
		this.ecefZ = sz;
	}
	
	// Converts ECEF cartesian coordinates to geographic coordinates
	protected final void ecefToGeodetic(double a, double eSquared) {
		this.longitude = Math.toDegrees(GeoPoint.atan2Safe(this.ecefY,this.ecefX));
		double p = Math.sqrt(this.ecefX * this.ecefX + this.ecefY * this.ecefY);
		// Initial latitude guess
		double latitude = MathUtils.atan( this.ecefZ / (p - p * eSquared) );
		double prev_lat = 0.0D;
		
		// Iteratively refine the latitude value until the change falls below 5e-7 radians
		do { 
			prev_lat = latitude;
			double sin_lat = Math.sin(latitude);
	        double npmb = a / Math.sqrt( 1.0 - eSquared * sin_lat *  sin_lat );
	        latitude = MathUtils.atan( (this.ecefZ + eSquared * npmb * sin_lat) / p ); 
        } while (Math.abs(prev_lat - latitude) > 5E-7);
		
		this.latitude = Math.toDegrees(latitude);
	}
	
	// Decodes an OSM shortlink and creates a geographic point with the coordinates
	protected static GeoPoint fromShortlink(String shortLink) {		
		GeoPoint gp = new GeoPoint(0.0D, 0.0D, 0.0D);
		
		try {
			// Used charset...
			String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_@"; 

			final int BITS = 3;
			int numBitsRead = 0;    
			long lonBits = 0L;
			long latBits = 0L;
			for (int i = 0; i < shortLink.length(); i++) {
				// Characters outside the alphabet are skipped and add no bits.
				int ndx = ALPHABET.indexOf(shortLink.charAt(i));
				if (ndx >= 0) {
					// Each character holds three interleaved longitude/latitude bit pairs
					for (int b = 0; b < BITS; b++) {
						lonBits <<= 1;
						if ((ndx & 0x20) != 0) {
							lonBits |= 1L;
						}
						ndx <<= 1;
						latBits <<= 1;
						if ((ndx & 0x20) != 0) {
							latBits |= 1L;
						}
						ndx <<= 1;
					}
					numBitsRead += 3;
				}
			}

			// Left-aligns the bits read to 32 bits, e.g. 8 characters give 24 bits and a shift of
			// 8.
			lonBits <<= (32L - numBitsRead);
			latBits <<= (32L - numBitsRead);
			
			// 11930464.7111 is 2^32 / 360 and 23860929.4222 is 2^32 / 180, mapping the 32-bit
			// values onto degrees.
			gp.longitude = lonBits / 11930464.7111d - 180.0d;
			gp.latitude = (latBits / 23860929.4222d) - 90.0d;
		}
		catch (Exception e) {
		  Settings.logError("Cannot decode OSM Shortlink "+shortLink+": "+e.toString(), "OSMSL");
		}
		
		// Empty input gives -180, -90. On an exception the point keeps latitude and longitude 0.
		return gp;
	}
	
}
