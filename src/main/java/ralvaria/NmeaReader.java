package ralvaria;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Interpret NMEA coded GPS messages
 */

public final class NmeaReader implements Runnable {

	/**
	 * Rebuilt for each queued sentence; the parse methods read their fields from it.
	 */
	private DelimitedReader sentence;
	private double latMinutes, latDegrees;
	private double lonMinutes, lonDegrees;
	private Calendar calendar;
	private static int cleanupCounter = 0;
	private static int satId;

	private Thread thread = null;
	/**
	 * Ring buffer of raw sentences: enqueue writes at writeIndex, run reads at readIndex, and
	 * equal indexes mean it is empty.
	 */
	private String[] sentenceQueue = new String[20];
	private volatile int readIndex = 0;
	private volatile int writeIndex = 0;

	private boolean running = true;
	private boolean signalFound = false;
	private long nextSignalTime = 0;

	/**
	 * GMT calendar, so the UTC date and time fields from the sentences can be set directly without
	 * offset.
	 */
	public NmeaReader() {
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}


	/**
	 * Worker loop: handles one queued sentence per pass, sleeps 250 ms while the queue is empty,
	 * and ends once running is false.
	 */
	public final void run() {

		while (running) {

			if (readIndex != writeIndex) {

				String line = sentenceQueue[readIndex];

				if (line != null) {

					if (line.indexOf('*') > 0) {

						// just ignore the checksum!
						line = line.substring(0, line.indexOf('*'));
					}

					sentence = new DelimitedReader(line);

					// Sentences with fewer than six fields are not parsed, but still take part in
					// the alert check and advance the queue.
					if (sentence.countTokens() >= 6) {

						// Talker IDs are accepted with or without the leading '$'.
						if (sentence.getToken(0).equals("$GPGGA")
								|| sentence.getToken(0).equals("GPGGA")) {

							Settings.logCurrentPoint();

							// parseGgaFix reads these by position: token 1 as HHMMSS time, 2 and 3
							// as latitude and N/S, 4 and 5 as longitude and E/W, 6 as fix quality.
							BluetoothGpsReader.lastGgaSentence = line;
							BluetoothGpsReader.ggaTimeText = sentence.getToken(1);
							BluetoothGpsReader.ggaLatText = sentence.getToken(2);
							BluetoothGpsReader.ggaLatHemisphere = sentence.getToken(3);
							BluetoothGpsReader.ggaLonText = sentence
									.getToken(4);
							BluetoothGpsReader.ggaLonHemisphere = sentence
									.getToken(5);
							BluetoothGpsReader.ggaFixQuality = sentence.getToken(6);
							BluetoothGpsReader.ggaSatellitesText = sentence
									.getToken(7);
							BluetoothGpsReader.hdopText = sentence
									.getToken(8);
							BluetoothGpsReader.ggaAltitudeText = sentence
									.getToken(9);

							// Must run after the fields above are stored, and before
							// updateTracking so tracking sees the new position.
							parseGgaFix();

							JourneyTracker.updateTracking();

						} else if (sentence.getToken(0).equals("$GPRMC")
								|| sentence.getToken(0).equals("GPRMC")) {

							// Token 9 is the DDMMYY date; it is not used here but on the next GGA
							// parse, which joins it with that sentence's time.
							BluetoothGpsReader.lastRmcSentence = line;
							BluetoothGpsReader.rmcSpeedText = sentence
									.getToken(7);
							BluetoothGpsReader.rmcCourseText = sentence
									.getToken(8);
							BluetoothGpsReader.rmcDateText = sentence
									.getToken(9);

							parseSpeedCourse();

						} else if (sentence.getToken(0).equals("$GPGSV")
								|| sentence.getToken(0).equals("GPGSV")) {

							parseSatellites(sentence);

						} else if (sentence.getToken(0).equals("$GPGSA")
								|| sentence.getToken(0).equals("GPGSA")) {

							parseActiveSatellites(sentence);
						}
					}
					
					// Sound plays only when the fix state changes. An unchanged state is rechecked
					// every 3 s, and after a sound the next check waits 6 s.
					if (Settings.soundEnabled	&& nextSignalTime <= JourneyCanvas.currentTime) {

						if (signalFound == BluetoothGpsReader.fixValid) {
							
							nextSignalTime = JourneyCanvas.currentTime + 3000;

						} else if (BluetoothGpsReader.fixValid) {

							new MidiPlayer("/res/gpssig.mid");
							nextSignalTime = JourneyCanvas.currentTime + 6000;
							
						} else {

							new MidiPlayer("/res/gpsnosig.mid");
							nextSignalTime = JourneyCanvas.currentTime + 6000;
						}
						
						signalFound = BluetoothGpsReader.fixValid;
					}
				}

				// Advances even for null, short or unknown sentences, so a bad line cannot stall
				// the queue.
				readIndex = (readIndex + 1) % sentenceQueue.length;

				Thread.yield();

			} else {

				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
				}
			}
		}

		// Cleared so the next enqueue starts a fresh worker.
		thread = null;
	}

	/**
	 * Enqueue a raw GPS sentence
	 * 
	 * @param line
	 *            NMEA sentence
	 */

	protected final void enqueue(String line) {

		int next = (writeIndex + 1) % sentenceQueue.length;

		// A full queue keeps the sentences already waiting and drops this one.
		if (next != readIndex) {
			sentenceQueue[writeIndex] = line;
			writeIndex = next;
		}

		// Worker is started lazily by the first sentence.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Extract speed and course from the last RMC sentence
	 */

	private static void parseSpeedCourse() {

		// Any parse failure, including a null or empty field, clears speedCourseValid and leaves the
		// previous speed and heading as they were.
		try {
			// convert knots into meters per second

			BluetoothGpsReader.speed = 0.5144445f * Float
					.parseFloat(BluetoothGpsReader.rmcSpeedText);
			BluetoothGpsReader.heading = Float
					.parseFloat(BluetoothGpsReader.rmcCourseText);
			BluetoothGpsReader.speedCourseValid = true;

		} catch (Exception e) {

			BluetoothGpsReader.speedCourseValid = false;
		}
	}

	/**
	 * Extract GPS position and speed from current GGA sentence in buffer
	 */

	private void parseGgaFix() {

		// Records progress so the error code logged as "GDS" + stage shows which step failed.
		int stage = 0;

		try {
			// A position is only accepted for quality "1", "2" or "V", with latitude longer than 4
			// characters and longitude longer than 5.
			if (((BluetoothGpsReader.ggaFixQuality.equals("V")
					|| BluetoothGpsReader.ggaFixQuality.equals("1") || BluetoothGpsReader.ggaFixQuality
					.equals("2"))
					&& BluetoothGpsReader.ggaLatText.length() > 4 && BluetoothGpsReader.ggaLonText
					.length() > 5)) {

				stage = 1;

				BluetoothGpsReader.fixValid = true;

				// no sign expected before N or E

				if (BluetoothGpsReader.ggaLatText.charAt(0) == '-') {
					// Sign is dropped here; the hemisphere letter decides it below.
					BluetoothGpsReader.ggaLatText = BluetoothGpsReader.ggaLatText
							.substring(1);
				}

				// Example: "4916.45" gives 49 degrees and 16.45 minutes, so latitude 49.274167.
				int mark = BluetoothGpsReader.ggaLatText.indexOf(":");

				if (mark >= 0) {

					// degrees and minutes separated by a colon

					latMinutes = Double
							.parseDouble(BluetoothGpsReader.ggaLatText
									.substring(mark + 1));
					latDegrees = Double
							.parseDouble(BluetoothGpsReader.ggaLatText
									.substring(0, mark));

				} else {

					// standard NMEA ddmm.mmmm

					latMinutes = Double
							.parseDouble(BluetoothGpsReader.ggaLatText
									.substring(2));
					latDegrees = Double
							.parseDouble(BluetoothGpsReader.ggaLatText
									.substring(0, 2));
				}

				// no sign expected before N or E

				if (BluetoothGpsReader.ggaLonText.charAt(0) == '-') {
					BluetoothGpsReader.ggaLonText = BluetoothGpsReader.ggaLonText
							.substring(1);
				}

				// Example: "12311.12" gives 123 degrees and 11.12 minutes, so longitude
				// 123.185333.
				mark = BluetoothGpsReader.ggaLonText.indexOf(":");

				if (mark >= 0) {

					// degrees and minutes separated by a colon

					lonMinutes = Double
							.parseDouble(BluetoothGpsReader.ggaLonText
									.substring(mark + 1));
					lonDegrees = Double
							.parseDouble(BluetoothGpsReader.ggaLonText
									.substring(0, mark));

				} else {

					// standard NMEA dddmm.mmmm

					lonMinutes = Double
							.parseDouble(BluetoothGpsReader.ggaLonText
									.substring(3));
					lonDegrees = Double
							.parseDouble(BluetoothGpsReader.ggaLonText
									.substring(0, 3));
				}

				stage = 2;

				// Anything but "N", including an empty field, gives a southern latitude. The same
				// applies to "E" below.
				if (BluetoothGpsReader.ggaLatHemisphere.equals("N"))
					BluetoothGpsReader.latitude = latDegrees + latMinutes / 60;
				else
					BluetoothGpsReader.latitude = -(latDegrees + latMinutes / 60);

				stage = 3;

				if (BluetoothGpsReader.ggaLonHemisphere.equals("E"))
					BluetoothGpsReader.longitude = lonDegrees + lonMinutes / 60;
				else
					BluetoothGpsReader.longitude = -(lonDegrees + lonMinutes / 60);

				stage = 4;
			} else {

				BluetoothGpsReader.fixValid = false;
				// Schedules the no-fix handling five ticks ahead.
				JourneyTracker.jumpHoldUntil = JourneyCanvas.frameCounter2 + 5;
			}
	
			stage = 5;
	
			// An empty token 9 leaves the altitude untouched and only clears altitudeValid.
			if (BluetoothGpsReader.ggaAltitudeText != null && !BluetoothGpsReader.ggaAltitudeText.equals("")) {
	
				BluetoothGpsReader.altitudeValid = true;
				BluetoothGpsReader.altitude = Double.parseDouble(BluetoothGpsReader.ggaAltitudeText);
			} else {
	
				BluetoothGpsReader.altitudeValid = false;
			}
	
			stage = 6;
	
			// Rule for both accuracies: null gives 1, empty gives 50, otherwise the number.
			// vdopText comes from the last GSA sentence.
			if (BluetoothGpsReader.hdopText == null)
				BluetoothGpsReader.horizontalAccuracy = 1;
			else if (BluetoothGpsReader.hdopText.equals(""))
				BluetoothGpsReader.horizontalAccuracy = 50;
			else
				BluetoothGpsReader.horizontalAccuracy = Float
					.parseFloat(BluetoothGpsReader.hdopText);
	
			if (BluetoothGpsReader.vdopText == null) {
				BluetoothGpsReader.verticalAccuracy = 1;
			} else if (BluetoothGpsReader.vdopText.equals("")) {
				BluetoothGpsReader.verticalAccuracy = 50;
			} else {
				BluetoothGpsReader.verticalAccuracy = Float
					.parseFloat(BluetoothGpsReader.vdopText);
			}
	
			if (BluetoothGpsReader.pdopText != null && !BluetoothGpsReader.pdopText.equals("")) {

				// Parsed only to validate. A failure jumps to the catch, so the date, time and
				// satellitesUsed steps are skipped.
				Float.parseFloat(BluetoothGpsReader.pdopText);
			}

			stage = 7;
	
			// Both date and time need at least 6 characters for the substrings below. Lengths 5
			// and 6 pass this test, but length 5 throws and is logged as stage 8 or 9.
			if (BluetoothGpsReader.rmcDateText.length() > 4
					&& BluetoothGpsReader.ggaTimeText.length() > 4) {
	
				// UTC date (DDMMYY) and time (HHMMSS with optional fraction)
	
				stage = 8;
	
				int year = Integer.parseInt(BluetoothGpsReader.rmcDateText
						.substring(4, 6));
	
				// Two-digit year: 51–99 map to 19xx and 00–50 to 20xx. For example, "230394" gives
				// 1994.
				if (year > 50)
					year += 1900;
				else
					year += 2000;
	
				calendar.set(Calendar.YEAR, year);
				// Calendar months are zero-based.
				calendar.set(Calendar.MONTH, Integer
						.parseInt(BluetoothGpsReader.rmcDateText
								.substring(2, 4)) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Integer
						.parseInt(BluetoothGpsReader.rmcDateText
								.substring(0, 2)));
	
				stage = 9;
	
				calendar.set(Calendar.HOUR_OF_DAY, Integer
						.parseInt(BluetoothGpsReader.ggaTimeText.substring(0, 2)));
				calendar.set(Calendar.MINUTE, Integer
						.parseInt(BluetoothGpsReader.ggaTimeText.substring(2, 4)));
				calendar.set(Calendar.SECOND, Integer
						.parseInt(BluetoothGpsReader.ggaTimeText.substring(4, 6)));
	
				// Fraction digits after the separator at index 6 are read as the first three
				// decimal places; no fraction gives 0 ms.
				String fraction = BluetoothGpsReader.ggaTimeText.length() > 7
						? BluetoothGpsReader.ggaTimeText.substring(7) : "";
				calendar
						.set(Calendar.MILLISECOND, Integer
								.parseInt((fraction + "000").substring(0, 3)));
	
				stage = 10;
	
				BluetoothGpsReader.fixTimeValid = true;
				BluetoothGpsReader.lastDataTime = calendar.getTime();
	
				// Time digits without the separator. For example, "123519.25" gives 12351925.
				if (BluetoothGpsReader.ggaTimeText.length() > 7)
					BluetoothGpsReader.fixTimeCode = Integer
							.parseInt(BluetoothGpsReader.ggaTimeText
									.substring(0, 6)
									+ BluetoothGpsReader.ggaTimeText
											.substring(7));
				else
					BluetoothGpsReader.fixTimeCode = Integer
							.parseInt(BluetoothGpsReader.ggaTimeText.substring(0,
									6));
	
				stage = 11;
	
			} else {
	
				BluetoothGpsReader.fixTimeValid = false;
			}
	
			stage = 12;
	
			// Empty token 7 gives 0; non-numeric text aborts via the catch.
			if (BluetoothGpsReader.ggaSatellitesText.equals("")) {
	
				BluetoothGpsReader.satellitesUsed = 0;
			} else {
	
				BluetoothGpsReader.satellitesUsed = Integer
						.parseInt(BluetoothGpsReader.ggaSatellitesText);
			}
			
		} catch (Exception e) {

			// The parse stops at the first failure. Fields set before it keep their new values.
			Settings.logError(e.toString(), "GDS" + stage);
			Settings
					.logError(BluetoothGpsReader.lastGgaSentence, "GPGGA");
		}
	}

	/**
	 * Extract details of GPS satellite information from current GSV sentence in
	 * buffer
	 */

	private void parseSatellites(DelimitedReader delimited) {

		// Counter is shared by all instances. On every 50th GSV sentence, entries not updated in
		// 60000 ms are removed.
		if ((cleanupCounter = (cleanupCounter + 1) % 50) <= 0) {

			// every 50 sentences drop satellites not seen for a minute

			for (int j = 0; j < BluetoothGpsReader.satellites.length; j++) {

				if (BluetoothGpsReader.satellites[j] != null) {

					if (BluetoothGpsReader.satellites[j].lastUpdateTime < JourneyCanvas.currentTime - 60000) {
						BluetoothGpsReader.satellites[j] = null;
					}
				}
			}
		}

		try {

			BluetoothGpsReader.satellitesInView = Integer.parseInt(delimited
					.getToken(3));

			// Token 2 is the 1-based sentence number and token 3 the total in view. Sentence 3
			// fills slots 8–11.
			int n = Integer.parseInt(delimited.getToken(2));

			if (n > 0) {

				// up to four satellites per sentence
				n = (n - 1) << 2;

				for (int i = 0; i < 4; i++) {

					// The last sentence of a group may carry fewer than four satellites.
					if (i + n < BluetoothGpsReader.satellitesInView) {

						// The satellite id indexes satellites directly, so an id at or beyond its
						// length throws and is logged. An empty id maps to 0.
						satId = parseShortOrZero(delimited.getToken(4 + (i << 2)));

						if (BluetoothGpsReader.satellites[satId] == null) {

							BluetoothGpsReader.satellites[satId] = new PositionHistory();
						}

						BluetoothGpsReader.satellites[satId].addSample(
								parseShortOrZero(delimited
										.getToken(5 + (i << 2))),
								parseShortOrZero(delimited
										.getToken(6 + (i << 2))),
								parseShortOrZero(delimited
										.getToken(7 + (i << 2))));

						if (BluetoothGpsReader.maxSignal < BluetoothGpsReader.satellites[satId].lastZ) {

							BluetoothGpsReader.maxSignal = BluetoothGpsReader.satellites[satId].lastZ;
						}

						// Slot records the id so parseActiveSatellites can flag it as in use.
						BluetoothGpsReader.satelliteIds[i + n] = (short) satId;
					}
				}
			}

		} catch (Exception e) {

			Settings.logError(e.toString() + " " + delimited.toString(), "GGSV");
		}
	}

	/**
	 * Mark the satellites in use from current GSA sentence in buffer
	 */

	private void parseActiveSatellites(DelimitedReader delimited) {

		try {

			// Flags are cleared first, so only satellites named in this sentence end up marked.
			for (int i = 0; i < BluetoothGpsReader.satellitesInView; i++)
				BluetoothGpsReader.satelliteInUse[i] = false;

			// Tokens 3–14 are the twelve satellite id slots. Empty slots read as 0 and are
			// ignored.
			for (int i = 3; i < 15; i++) {

				short q = parseShortOrZero(delimited.getToken(i));

				if (q > 0) {

					for (int j = 0; j < BluetoothGpsReader.satellitesInView; j++)
						if (BluetoothGpsReader.satelliteIds[j] == q)
							BluetoothGpsReader.satelliteInUse[j] = true;
				}
			}

			// Kept for the next GGA parse.
			BluetoothGpsReader.pdopText = delimited.getToken(15);
			BluetoothGpsReader.hdopText = delimited.getToken(16);
			BluetoothGpsReader.vdopText = delimited.getToken(17);

		} catch (Exception e) {

			Settings.logError(e.toString() + " " + delimited.toString(), "GGSA");
		}
	}

	/**
	 * Null or empty gives 0; any other non-numeric text throws NumberFormatException.
	 */
	private static short parseShortOrZero(String light) {

		if (light == null || light.length() == 0)
			return 0;
		else
			return Short.parseShort(light);
	}

	/**
	 * Generate a checksum suitable for NMEA messages
	 * 
	 * @param message
	 *            from which to generate
	 */

	protected static String nmeaChecksum(String message) {

		// XOR of every byte, written as uppercase hex padded to two characters. Per NMEA, the
		// message excludes the leading '$' and the '*'.
		int c = 0;

		byte[] x = message.getBytes();

		for (int i = 0; i < message.length(); i++)
			c = c ^ x[i];

		return Formatter.pad(Integer.toString(c, 16).toUpperCase(), "0", 2);
	}
}
