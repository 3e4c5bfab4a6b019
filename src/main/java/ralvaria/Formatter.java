package ralvaria;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text of numbers, distances, speeds, heights, gradients, bearings, coordinates, dates and
 * info fields, in the units the settings choose. CLDC has no String.format or java.text.
 * A value with a unit is written "number unit", so it can be drawn split at the space.
 */
public final class Formatter {

	private static final String DEGREE = "\u00B0";

	// Per Settings.distanceUnit (Metric, Imperial, Nautical, Miles/Metres): the large unit in
	// metres, the small unit in metres, their labels, and from how many large units on the large
	// unit is used.
	private static final double[] LARGE_UNIT = {1000, 1609.344, 1852, 1609.344};
	private static final double[] SMALL_UNIT = {1, 0.3048, 1, 1};
	private static final String[] LARGE_LABEL = {"km", "mi", "nmi", "mi"};
	private static final String[] SMALL_LABEL = {"m", "ft", "m", "m"};
	private static final double[] LARGE_FROM = {1, 0.1, 0.1, 1};

	// Per Settings.speedUnit (KMH, MPH, KTS, m/s, min:sec/km, min:sec/M): m/s to the unit.
	private static final double[] SPEED_FACTOR = {3.6, 2.2369362920544, 1.9438444924406, 1, 3.6, 2.2369362920544};
	private static final String[] SPEED_LABEL = {"km/h", "mph", "kn", "m/s", "min/km", "min/mi"};

	// Per Settings.vertSpeedUnit (m/min, m/s, ft/min): m/s to the unit.
	private static final double[] VERT_FACTOR = {60, 1, 196.8503937007874};
	private static final String[] VERT_LABEL = {"m/min", "m/s", "ft/min"};

	private static final String SHORTLINK = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_@";

	private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
			"Sep", "Oct", "Nov", "Dec"};

	private static int select(int value, int count) {
		return value >= 0 && value < count ? value : 0;
	}

	/**
	 * A number with exactly the given number of decimals, rounded half away from zero, with no
	 * exponent or grouping.
	 */
	protected static String formatNumber(double value, int decimals) {
		if (value != value || value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY) {
			return String.valueOf(value);
		}
		long scale = GeoPoint.power(10, decimals);
		long units = (long) Math.floor(Math.abs(value) * scale + 0.5);
		StringBuffer sb = new StringBuffer(24);
		if (value < 0 && units != 0) {
			sb.append('-');
		}
		sb.append(units / scale);
		if (decimals > 0) {
			sb.append('.');
			String fraction = String.valueOf(units % scale);
			for (int i = fraction.length(); i < decimals; i++) {
				sb.append('0');
			}
			sb.append(fraction);
		}
		return sb.toString();
	}

	/**
	 * A fraction in [0, 1) as "0." and the given number of digits, cut off rather than rounded
	 * so it never reaches "1".
	 */
	protected static String formatFraction(double fraction, int digits) {
		return "0." + pad(String.valueOf((long) (Math.abs(fraction) * GeoPoint.power(10, digits))), "0", digits);
	}

	/**
	 * Pads text on the left with fill until it is width characters long.
	 */
	protected static String pad(String text, String fill, int width) {
		StringBuffer sb = new StringBuffer(width);
		for (int i = text.length(); i < width; i++) {
			sb.append(fill);
		}
		return sb.append(text).toString();
	}

	/**
	 * A byte count as "512B", "12.3KB" or "1.2MB".
	 */
	protected static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		if (bytes < 1048576) {
			return formatNumber(bytes / 1024.0, 1) + "KB";
		}
		return formatNumber(bytes / 1048576.0, 1) + "MB";
	}

	protected static String formatCalories(double kcal) {
		return formatNumber(kcal, 0) + " kcal";
	}

	/**
	 * Whole degrees, with the degree sign when asked.
	 */
	protected static String formatDegrees(double degrees, boolean sign) {
		return formatNumber(degrees, 0) + (sign ? DEGREE : "");
	}

	/**
	 * m/s to the speed unit; the pace units give km/h and mph.
	 */
	protected static double speedFactor() {
		return SPEED_FACTOR[select(Settings.units, SPEED_FACTOR.length)];
	}

	protected static String speedUnitLabel() {
		return SPEED_LABEL[select(Settings.units, SPEED_LABEL.length)];
	}

	/**
	 * m/s to the vertical speed unit.
	 */
	protected static double unitFactor() {
		return VERT_FACTOR[select(Settings.headingMode, VERT_FACTOR.length)];
	}

	/**
	 * Metres to the height unit.
	 */
	protected static double heightFactor() {
		return Settings.altitudeUnit == 1 ? 1 / 0.3048 : 1;
	}

	/**
	 * Metres to the large distance unit.
	 */
	protected static double distanceFactor() {
		return 1 / LARGE_UNIT[select(Settings.distanceUnit, LARGE_UNIT.length)];
	}

	/**
	 * A distance in metres: "850 m", "1.23 km", "0.52 mi", "420 ft"...
	 */
	protected static String formatDistance(double metres) {
		int u = select(Settings.distanceUnit, LARGE_UNIT.length);
		double large = metres / LARGE_UNIT[u];
		if (Math.abs(large) < LARGE_FROM[u]) {
			return formatNumber(metres / SMALL_UNIT[u], 0) + " " + SMALL_LABEL[u];
		}
		return formatNumber(large, Math.abs(large) < 10 ? 2 : (Math.abs(large) < 100 ? 1 : 0)) + " " + LARGE_LABEL[u];
	}

	/**
	 * A distance for a narrow column: "850m", "1.2km", "15mi".
	 */
	protected static String formatShortDistance(double metres) {
		int u = select(Settings.distanceUnit, LARGE_UNIT.length);
		double large = metres / LARGE_UNIT[u];
		if (Math.abs(large) < LARGE_FROM[u]) {
			return formatNumber(metres / SMALL_UNIT[u], 0) + SMALL_LABEL[u];
		}
		return formatNumber(large, Math.abs(large) < 10 ? 1 : 0) + LARGE_LABEL[u];
	}

	/**
	 * A speed in m/s in the speed unit, "12.3 km/h"; the pace units give minutes and seconds per
	 * km or mile, "5:30 min/km".
	 */
	protected static String formatSpeed(double metresPerSecond, boolean withUnit) {
		int u = select(Settings.units, SPEED_FACTOR.length);
		String text;
		if (u >= 4) {
			if (metresPerSecond < 0.1) {
				text = "--:--";
			} else {
				long seconds = (long) Math.floor((u == 4 ? 1000 : 1609.344) / metresPerSecond + 0.5);
				text = (seconds / 60) + ":" + pad(String.valueOf(seconds % 60), "0", 2);
			}
		} else {
			text = formatNumber(metresPerSecond * SPEED_FACTOR[u], 1);
		}
		return withUnit ? text + " " + SPEED_LABEL[u] : text;
	}

	/**
	 * A vertical speed in m/s in the vertical speed unit.
	 */
	protected static String formatVerticalSpeed(double metresPerSecond) {
		int u = select(Settings.headingMode, VERT_FACTOR.length);
		return formatNumber(metresPerSecond * VERT_FACTOR[u], u == 1 ? 1 : 0) + " " + VERT_LABEL[u];
	}

	/**
	 * A height or altitude in metres: "123 m" or "404 ft".
	 */
	protected static String formatHeight(double metres) {
		return formatNumber(metres * heightFactor(), 0) + (Settings.altitudeUnit == 1 ? " ft" : " m");
	}

	/**
	 * A range of heights: "12 to 250 m".
	 */
	protected static String formatRange(double low, double high) {
		return formatNumber(low * heightFactor(), 0) + " to " + formatHeight(high);
	}

	/**
	 * A gradient (rise over run) as an angle, a percentage or a ratio, as the settings choose.
	 */
	protected static String formatGradient(double gradient) {
		if (Settings.gradientUnit == 0) {
			return formatNumber(Math.toDegrees(MathUtils.atan(gradient)), 1) + DEGREE;
		}
		if (Settings.gradientUnit == 2) {
			if (Math.abs(gradient) < 0.0005) {
				return "0";
			}
			return (gradient < 0 ? "-1:" : "1:") + formatNumber(1 / Math.abs(gradient), 0);
		}
		return formatNumber(gradient * 100, 0) + "%";
	}

	protected static String formatGradient(double low, double high) {
		return formatGradient(low) + " to " + formatGradient(high);
	}

	/**
	 * A bearing in whole degrees, 0 to 359. When corrected and the settings ask for magnetic
	 * bearings, the true bearing is turned by the magnetic variation and marked "M".
	 */
	protected static String formatBearing(double degrees, boolean corrected) {
		boolean magnetic = corrected && Settings.magneticMode == 1;
		if (magnetic) {
			degrees -= Settings.magneticVariation;
		}
		long whole = (long) Math.floor(degrees + 0.5) % 360;
		if (whole < 0) {
			whole += 360;
		}
		return whole + DEGREE + (magnetic ? "M" : "");
	}

	/**
	 * One coordinate in the settings' lat/long format. hemispheres ("NS" or "EW") gives the
	 * letter for positive and negative values; without it a negative value gets a "-". The
	 * display form has degree, minute and second signs with the letter first ("N51°30'36\"").
	 * The editable form has the parts separated by spaces, more decimals and the letter last
	 * ("51 30 36.000 N"), the text InputScreen.parseCoordinate reads.
	 */
	protected static String formatCoordinate(double value, String hemispheres, boolean editable) {
		int format = Settings.textSize;
		StringBuffer sb = new StringBuffer(24);
		String letter = hemispheres == null ? null : hemispheres.substring(value < 0 ? 1 : 0, value < 0 ? 2 : 1);
		if (letter == null && value < 0) {
			sb.append('-');
		} else if (letter != null && !editable) {
			sb.append(letter);
		}
		double a = Math.abs(value);
		if (format == 2) {
			sb.append(formatNumber(a, editable ? 6 : 5)).append(editable ? "" : DEGREE);
		} else {
			int decimals = format == 1 ? (editable ? 4 : 3) : (editable || format == 3 ? 3 : 0);
			long scale = GeoPoint.power(10, decimals);
			long perDegree = (format == 1 ? 60 : 3600) * scale;
			long total = (long) Math.floor(a * perDegree + 0.5);
			sb.append(total / perDegree).append(editable ? " " : DEGREE);
			long rest = total % perDegree;
			if (format == 1) {
				sb.append(pad(formatNumber((double) rest / scale, decimals), "0", decimals + (decimals > 0 ? 3 : 2)));
				sb.append(editable ? "" : "'");
			} else {
				sb.append(pad(String.valueOf(rest / (60 * scale)), "0", 2)).append(editable ? " " : "'");
				sb.append(pad(formatNumber((double) (rest % (60 * scale)) / scale, decimals), "0", decimals + (decimals > 0 ? 3 : 2)));
				sb.append(editable ? "" : "\"");
			}
		}
		if (letter != null && editable) {
			sb.append(' ').append(letter);
		}
		return sb.toString();
	}

	/**
	 * One coordinate in the display form.
	 */
	protected static String formatCoordinate(double value, String hemispheres) {
		return formatCoordinate(value, hemispheres, false);
	}

	/**
	 * A position as latitude and longitude in the display form.
	 */
	protected static String formatLocation(double latitude, double longitude) {
		return formatCoordinate(latitude, "NS", false) + " " + formatCoordinate(longitude, "EW", false);
	}

	/**
	 * "latitude,longitude" in decimal degrees.
	 */
	protected static String formatPoint(GeoPoint point, int decimals) {
		return formatNumber(point.latitude, decimals) + "," + formatNumber(point.longitude, decimals);
	}

	/**
	 * A position as a short link code of the given length (three bits of latitude and three of
	 * longitude a character), the form GeoPoint.fromShortlink reads.
	 */
	protected static String formatLatLonCompact(double latitude, double longitude, int length) {
		long x = (long) ((longitude + 180) * 11930464.7111);
		long y = (long) ((latitude + 90) * 23860929.4222);
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			int index = 0;
			for (int b = 0; b < 3; b++) {
				int bit = 31 - (3 * i + b);
				index = (index << 2) | (int) (((x >> bit) & 1) << 1) | (int) ((y >> bit) & 1);
			}
			sb.append(SHORTLINK.charAt(index));
		}
		return sb.toString();
	}

	private static String two(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * A date and/or time; null is now, local gives local time, otherwise UTC. Modes:
	 * 1 "dd/MM/yyyy", 2 "HH:mm:ss", 3 "dd/MM/yyyy HH:mm:ss", 4 "yyyy-MM-dd_HH-mm-ss" (a log file
	 * per start), 5 "ddMMyy" and 6 "HHmmss" (the NMEA forms sent to the server), 7 "yyyy-MM-dd"
	 * (a log file per day), 8 "yyyy-MM-ddTHH:mm:ssZ" (GPX), 9 "dd MMM HH:mm", 11 "HH:mm:ss dd/MM",
	 * 12 "HH:mm", 14 "dd/MM/yyyy HH:mm", 15 "dd/MM", 16 "yyyyMMddHHmmssSSS" (CSV, read back by
	 * parseTimestamp), 17 "yyyyMMdd-HHmmss" (photo and audio file names). Other modes give mode 3.
	 */
	protected static String formatDate(Date date, int mode, boolean local) {
		Calendar c = Calendar.getInstance(local ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
		c.setTime(date == null ? new Date() : date);
		int year = c.get(Calendar.YEAR);
		String yyyy = String.valueOf(year), yy = two(year % 100), mm = two(c.get(Calendar.MONTH) + 1);
		String dd = two(c.get(Calendar.DAY_OF_MONTH)), hh = two(c.get(Calendar.HOUR_OF_DAY));
		String mi = two(c.get(Calendar.MINUTE)), ss = two(c.get(Calendar.SECOND));
		switch (mode) {
			case 1:
				return dd + "/" + mm + "/" + yyyy;
			case 2:
				return hh + ":" + mi + ":" + ss;
			case 4:
				return yyyy + "-" + mm + "-" + dd + "_" + hh + "-" + mi + "-" + ss;
			case 5:
				return dd + mm + yy;
			case 6:
				return hh + mi + ss;
			case 7:
				return yyyy + "-" + mm + "-" + dd;
			case 8:
				return yyyy + "-" + mm + "-" + dd + "T" + hh + ":" + mi + ":" + ss + "Z";
			case 9:
				return dd + " " + MONTHS[c.get(Calendar.MONTH)] + " " + hh + ":" + mi;
			case 11:
				return hh + ":" + mi + ":" + ss + " " + dd + "/" + mm;
			case 12:
				return hh + ":" + mi;
			case 14:
				return dd + "/" + mm + "/" + yyyy + " " + hh + ":" + mi;
			case 15:
				return dd + "/" + mm;
			case 16:
				return yyyy + mm + dd + hh + mi + ss + pad(String.valueOf(c.get(Calendar.MILLISECOND)), "0", 3);
			case 17:
				return yyyy + mm + dd + "-" + hh + mi + ss;
			default:
				return dd + "/" + mm + "/" + yyyy + " " + hh + ":" + mi + ":" + ss;
		}
	}

	/**
	 * A time in ms in local time, as formatDate.
	 */
	protected static String formatDate(long time, int mode) {
		return formatDate(new Date(time), mode, true);
	}

	/**
	 * The time of day as a fraction of 24 hours; null is now.
	 */
	protected static double timeFraction(Date date, boolean local) {
		Calendar c = Calendar.getInstance(local ? TimeZone.getDefault() : TimeZone.getTimeZone("GMT"));
		c.setTime(date == null ? new Date() : date);
		return (c.get(Calendar.HOUR_OF_DAY) * 3600000L + c.get(Calendar.MINUTE) * 60000L
				+ c.get(Calendar.SECOND) * 1000L + c.get(Calendar.MILLISECOND)) / 86400000.0;
	}

	/**
	 * A duration in ms: "4:05", "1:04:05" or "3d 1:04:05".
	 */
	protected static String formatDuration(long ms) {
		long seconds = Math.abs(ms) / 1000;
		long days = seconds / 86400, hours = seconds / 3600 % 24, minutes = seconds / 60 % 60;
		StringBuffer sb = new StringBuffer(16);
		if (ms < 0) {
			sb.append('-');
		}
		if (days > 0) {
			sb.append(days).append("d ");
		}
		if (days > 0 || hours > 0) {
			sb.append(hours).append(':').append(two((int) minutes));
		} else {
			sb.append(minutes);
		}
		return sb.append(':').append(two((int) (seconds % 60))).toString();
	}

	/**
	 * Local start and end times, "HH:mm - HH:mm", with the dates when they are on other days.
	 */
	protected static String formatTimeRange(long start, long end) {
		if (formatDate(start, 7).equals(formatDate(end, 7)) && formatDate(null, 7, true).equals(formatDate(start, 7))) {
			return formatDate(start, 12) + " - " + formatDate(end, 12);
		}
		return formatDate(start, 14) + " - " + formatDate(end, 14);
	}

	/**
	 * Reads a UTC time written by formatDate mode 16.
	 */
	protected static long parseTimestamp(String text) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
		c.set(Calendar.MONTH, Integer.parseInt(text.substring(4, 6)) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(6, 8)));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(8, 10)));
		c.set(Calendar.MINUTE, Integer.parseInt(text.substring(10, 12)));
		c.set(Calendar.SECOND, Integer.parseInt(text.substring(12, 14)));
		c.set(Calendar.MILLISECOND, text.length() >= 17 ? Integer.parseInt(text.substring(14, 17)) : 0);
		return c.getTime().getTime();
	}

	/**
	 * The short caption of an info field (codes from Settings.fieldCode); "" for a code with no
	 * field.
	 */
	protected static String fieldLabel(int code) {
		for (int i = 0; i < FIELD_CODES.length; i++) {
			if (FIELD_CODES[i] == code) {
				return FIELD_LABELS[i];
			}
		}
		return "";
	}

	private static final int[] FIELD_CODES = {1, 2, 0x61, 0x62, 3, 4, 5, 6, 35, 7, 8, 9, 10, 74, 11, 12,
			13, 14, 15, 33, 0x12, 0x13, 0x4b, 0x4c, 0x5d, 0x4d, 0x16, 0x17, 0x18, 0x19, 0x46, 0x68, 0x69,
			0x47, 0x5f, 0x60, 0x67, 28, 0x48, 0x1a, 0x1b, 0x1d, 0x1e, 0x1f, 0x20, 0x24, 0x49, 0x26, 0x25,
			0x27, 0x28, 0x29, 0x2a, 0x6b, 0x6a, 44, 0x6c, 0x6d, 0x2b, 0x2d, 0x45, 0x44, 0x3d, 0x38, 0x3b,
			0x3a, 0x39, 0x3c, 0x43, 0x3e, 0x3f, 0x40, 0x41, 0x42, 0x4e, 0x4f, 0x63, 0x50, 0x51, 0x52, 0x55,
			0x57, 0x58, 0x56, 0x53, 0x54, 0x59, 0x5a, 0x5b, 0x5c, 0x5e};

	private static final String[] FIELD_LABELS = {"Latitude", "Longitude", "Position", "Grid Ref",
			"Altitude", "Date", "Time", "Speed", "Avg Speed", "Accuracy", "Satellites", "HDOP", "Distance",
			"Odometer", "Max Speed", "Max Alt", "Min Alt", "Moving Time", "Total Time", "Web Requests",
			"Web Sent", "Web Received", "GPS Device", "GPS Retries", "Waypoint", "Waypoints", "Points",
			"Heading", "Wpt Bearing", "Wpt Distance", "Wpt ETA", "Wpt Gradient", "Wpt Height", "Wpt Time",
			"Wpt ETA (VMG)", "Wpt Note", "Nearest", "Vert Speed", "Gradient", "Ascent", "Descent", "Compass",
			"Mem Used", "Mem Free", "Mem Total", "GPS Updates", "GPS", "GGA", "RMC", "Web Replies",
			"Route Point", "Rte Bearing", "Rte Distance", "Rte Height", "Rte Gradient", "Rte Complete",
			"Rte Time", "Rte ETA", "Route Length", "Rte Remaining", "Route Time", "Route ETA", "Sect Distance",
			"Sections", "Sect Points", "Sect Avg Speed", "Sect Max Speed", "Sect Time", "Sect Times",
			"Sect Ascent", "Sect Descent", "Max Climb", "Max Drop", "Section", "Gradients", "Calories",
			"Alt Range", "Cal Walking", "Cal Running", "Cal Cycling", "Sect Elapsed", "Dist > Target",
			"Target Speed", "Time > Target", "Sun Azimuth", "Sun Altitude", "VMG", "To Wpt", "Stopwatch",
			"SW Distance", "SW Speed"};

	/**
	 * The time to cover a distance at a speed in ms, or -1 when the speed is too low.
	 */
	private static long timeFor(double metres, double speed) {
		return speed > 0.2 ? (long) (1000 * metres / speed) : -1;
	}

	private static String eta(long ms) {
		return ms < 0 ? "-" : formatDate(System.currentTimeMillis() + ms, 12);
	}

	private static String duration(long ms) {
		return ms < 0 ? "-" : formatDuration(ms);
	}

	/**
	 * The current value of an info field as text with its unit; "-" when it has none.
	 */
	protected static String fieldValue(int code) {
		GeoPoint here = JourneyTracker.smoothedPoint;
		GeoBounds track = (GeoBounds) TrackStore.trackSections.firstElement();
		GeoBounds section = (GeoBounds) TrackStore.trackSections.lastElement();
		Waypoint2 waypoint = TrackStore.activeWaypoint;
		MapPoint routePoint = TrackStore.activeRoutePoint;
		Runtime runtime = Runtime.getRuntime();
		switch (code) {
			case 1:
				return formatCoordinate(here.latitude, "NS", false);
			case 2:
				return formatCoordinate(here.longitude, "EW", false);
			case 0x61:
				return formatLocation(here.latitude, here.longitude);
			case 0x62:
				TrackStore.updateGridReference();
				return TrackStore.gridReference;
			case 3:
				return formatHeight(here.altitude);
			case 4:
				return formatDate(null, 1, true);
			case 5:
				return formatDate(null, 2, true);
			case 6:
				return formatSpeed(TrackStore.currentSpeed, true);
			case 35:
				return formatSpeed(track.statC, true);
			case 7:
				return formatHeight(BluetoothGpsReader.horizontalAccuracy);
			case 8:
				return String.valueOf(BluetoothGpsReader.fixTimeCode);
			case 9:
				return BluetoothGpsReader.ggaAltitudeText;
			case 10:
				return formatDistance(TrackStore.totalTrackDistance);
			case 74:
				return formatDistance(TrackStore.totalDistance);
			case 11:
				return formatSpeed(TrackStore.maxSpeed, true);
			case 12:
				return formatHeight(track.maxBound.altitude);
			case 13:
				return formatHeight(track.minBound.altitude);
			case 14:
				return formatDuration(track.timeC);
			case 15:
				return formatDuration(track.timeB - track.timeA);
			case 33:
				return TrackStore.pendingTrackCount + " (" + TrackStore.pendingRouteCount + " failed)";
			case 0x12:
				return formatSize(TrackStore.webBytesSent);
			case 0x13:
				return formatSize(TrackStore.webBytesReceived);
			case 0x4b:
				return BluetoothGpsReader.ggaSatellitesText;
			case 0x4c:
				return String.valueOf(BluetoothGpsReader.satellitesUsed);
			case 0x4d:
				return String.valueOf(TrackStore.waypoints.size());
			case 0x16:
				return String.valueOf(TrackStore.trackPoints.size());
			case 0x17:
				return formatBearing(TrackStore.travelBearing, true);
			case 0x1d:
				return formatBearing(TrackStore.headingDegrees, true);
			case 28:
				return formatVerticalSpeed(TrackStore.verticalSpeed);
			case 0x48:
				return formatGradient(TrackStore.currentSpeed > 0.5 ? TrackStore.verticalSpeed / TrackStore.currentSpeed : 0);
			case 0x1a:
				return formatHeight(track.statE);
			case 0x1b:
				return formatHeight(track.statF);
			case 0x1e:
				return formatSize(runtime.totalMemory() - runtime.freeMemory());
			case 0x1f:
				return formatSize(runtime.freeMemory());
			case 0x20:
				return formatSize(runtime.totalMemory());
			case 0x24:
				return String.valueOf(BluetoothGpsReader.locationUpdatesReceived);
			case 0x49:
				return BluetoothGpsReader.statusMessage;
			case 0x26:
				return BluetoothGpsReader.lastGgaSentence;
			case 0x25:
				return BluetoothGpsReader.lastRmcSentence;
			case 0x27:
				return String.valueOf(TrackStore.webReplyCount);
			case 0x53:
				return formatBearing(TrackStore.sunAzimuth, true);
			case 0x54:
				return formatNumber(TrackStore.lastSunAltitude, 0) + DEGREE;
			case 0x58:
				return formatSpeed(Settings.targetSpeed, true);
			case 0x38: case 0x39: case 0x3a: case 0x3b: case 0x3c: case 0x3d: case 0x3e: case 0x3f: case 0x40: case 0x41:
			case 0x42: case 0x43: case 0x4e: case 0x4f: case 0x50: case 0x51: case 0x52: case 0x55:
			case 0x56: case 0x57: case 0x63:
				return sectionValue(code, section);
			case 0x5b: case 0x5c: case 0x5e:
				return stopwatchValue(code);
			case 0x18: case 0x19: case 0x46: case 0x47: case 0x59: case 0x5a: case 0x5d: case 0x5f:
			case 0x60: case 0x68: case 0x69:
				return waypoint == null ? "-" : waypointValue(code, waypoint, here, section.statC);
			case 0x28: case 0x29: case 0x2a: case 0x2b: case 44: case 0x2d: case 0x44: case 0x45:
			case 0x6a: case 0x6b: case 0x6c: case 0x6d:
				return routePoint == null ? "-" : routeValue(code, routePoint, here, section.statC);
			case 0x67:
				return TrackStore.nearestMapPlace == null ? "-" : TrackStore.nearestMapPlace.getName();
		}
		return "-";
	}

	private static String sectionValue(int code, GeoBounds section) {
		switch (code) {
			case 0x3d:
				return formatDistance(section.statA);
			case 0x3b:
				return String.valueOf(section.countA);
			case 0x3a:
				return formatSpeed(section.statC, true);
			case 0x39:
				return formatSpeed(section.statD, true);
			case 0x3c:
				return formatDuration(section.timeC);
			case 0x43:
				return formatTimeRange(section.timeA, section.timeB);
			case 0x55:
				return formatDuration(section.timeB - section.timeA);
			case 0x3e:
				return formatHeight(section.statE);
			case 0x3f:
				return formatHeight(section.statF);
			case 0x40:
				return formatGradient(section.statG);
			case 0x41:
				return formatGradient(section.statH);
			case 0x4e:
				return formatGradient(section.statH, section.statG);
			case 0x63:
				return formatRange(section.minBound.altitude, section.maxBound.altitude);
			case 0x38:
			case 0x42:
				return String.valueOf(TrackStore.trackSections.size() - 1);
			case 0x4f:
			case 0x50:
				return formatCalories(section.statI);
			case 0x51:
				return formatCalories(section.statJ);
			case 0x52:
				return formatCalories(section.statK);
			case 0x57:
				return formatDistance(section.statB);
			default:
				return formatDuration(section.timeD);
		}
	}

	/**
	 * The stopwatch (menu 67, shortcuts 13 and 14): the laps TrackStore.setStopwatchRunning adds up,
	 * plus the lap running since JourneyTracker.lastPoint while it runs (Settings.stopwatchRunning).
	 */
	private static String stopwatchValue(int code) {
		long time = TrackStore.stopwatchTime + (Settings.stopwatchRunning ? System.currentTimeMillis() - JourneyTracker.lastPoint.time : 0);
		double distance = TrackStore.stopwatchDistance + TrackStore.lapDistance;
		switch (code) {
			case 0x5b:
				return formatDuration(time);
			case 0x5c:
				return formatDistance(distance);
			default:
				return formatSpeed(time > 0 ? 1000 * distance / time : 0, true);
		}
	}

	private static String waypointValue(int code, Waypoint2 waypoint, GeoPoint here, double speed) {
		double distance = TrackStore.activeDistance;
		// Angle from the heading to the waypoint, -180 to 180.
		double off = TrackStore.activeBearing - TrackStore.headingDegrees;
		while (off > 180) {
			off -= 360;
		}
		while (off <= -180) {
			off += 360;
		}
		double vmg = TrackStore.currentSpeed * Math.cos(Math.toRadians(off));
		switch (code) {
			case 0x5d:
				return waypoint.getName();
			case 0x18:
				return formatBearing(TrackStore.activeBearing, true);
			case 0x19:
				return formatDistance(distance);
			case 0x46:
				return eta(timeFor(distance, speed));
			case 0x47:
				return duration(timeFor(distance, speed));
			case 0x5f:
				return eta(timeFor(distance, vmg));
			case 0x59:
				return formatSpeed(vmg, true);
			case 0x5a:
				return formatNumber(off, 0) + DEGREE;
			case 0x68:
				return formatGradient(TrackStore.waypointGradient);
			case 0x69:
				return formatHeight(waypoint.location.altitude - here.altitude);
			default:
				return waypoint.link == null || waypoint.link.length() == 0 ? "-" : waypoint.link;
		}
	}

	private static String routeValue(int code, MapPoint routePoint, GeoPoint here, double speed) {
		MapPoint last = (MapPoint) TrackStore.routePoints.lastElement();
		double remaining = last.location.accuracy - routePoint.location.accuracy + TrackStore.routePointDistance;
		switch (code) {
			case 0x28:
				return routePoint.label == null ? "Point " + (TrackStore.activeRouteIndex + 1) : routePoint.label;
			case 0x29:
				return formatBearing(TrackStore.routePointBearing, true);
			case 0x2a:
				return formatDistance(TrackStore.routePointDistance);
			case 0x2b:
				return formatDistance(TrackStore.routeLength);
			case 0x2d:
				return formatDistance(remaining);
			case 44:
				return formatNumber(TrackStore.routeLength > 0 ? 100 * (1 - remaining / TrackStore.routeLength) : 0, 0) + "%";
			case 0x44:
				return eta(timeFor(remaining, speed));
			case 0x45:
				return duration(timeFor(remaining, speed));
			case 0x6a:
				return formatGradient(TrackStore.routePointGradient);
			case 0x6b:
				return formatHeight(routePoint.location.altitude - here.altitude);
			case 0x6c:
				return duration(timeFor(TrackStore.routePointDistance, speed));
			default:
				return eta(timeFor(TrackStore.routePointDistance, speed));
		}
	}
}
