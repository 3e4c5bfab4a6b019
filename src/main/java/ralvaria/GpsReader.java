/*
 * Reads positions from the device's JSR-179 location API on its own thread and copies them into
 * static fields of BluetoothGpsReader, JourneyTracker and Settings. The constructor starts the
 * thread, and run() calls connect() once before polling in a loop until this reader or the app
 * stops. Until the first listener callback arrives, run() polls provider state and asks for
 * locations synchronously. After that, it reprocesses the location that locationUpdated cached.
 * The gotFix and lastLocation fields are the state shared between the listener callback and the
 * polling thread.
 */
package ralvaria;

import java.util.Date;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

/**
 * JSR-179 GPS receiver.
 */
public final class GpsReader implements Runnable, LocationListener {

	/**
	 * Stays null until connect() finds a provider; disconnect() resets the provider but keeps the
	 * reference.
	 */
	private LocationProvider provider = null;
	
	/**
	 * Volatile so that a write from another thread ends the loop in run(); connect() also clears
	 * it when no provider is found, so the loop is never entered with a null provider.
	 */
	volatile boolean running = true;
	private JourneyCanvas app;
	private Thread thread = null;
	private String nmeaSentence;
	private NmeaReader parser = new NmeaReader();
	/**
	 * Set by locationUpdated and cleared by disconnect(); while true, run() skips polling and uses
	 * lastLocation, and the status text switches between two spellings.
	 */
	private boolean gotFix = false;
	private Location lastLocation = null;
	
	/**
	 * The thread starts here, so connect() runs on that thread rather than on the caller's.
	 */
	public GpsReader(JourneyCanvas app) {
		super();
		this.app = app;
		this.thread = new Thread(this);
		this.thread.start();
		
	}
	
	/**
	 * Looks for a provider with looser and looser criteria: strict accuracy, then five tries with
	 * response times of 1000 to 5000 ms, then cost only, then null criteria. If every lookup
	 * fails, it reports failure and stops the reader. Otherwise it registers this object as
	 * listener. In basic mode a reconnect after disconnect() still has a provider, so it skips the
	 * lookups.
	 */
	private void connect() {
    	int attempt = 1;
    	BluetoothGpsReader.statusMessage = "Connecting\u00a0to\u00a0Int.\u00a0GPS";
    	if (!Settings.basicGpsCriteria) {
	    	try {
	    		Criteria criteria = new Criteria();
	    		criteria.setHorizontalAccuracy(25);
	    		criteria.setPreferredResponseTime(1000);
	    		criteria.setCostAllowed(Settings.allowGpsCosts);
	    		criteria.setSpeedAndCourseRequired(true);
				provider = LocationProvider.getInstance(criteria);
	    	} catch (Exception e) {
	    		Settings.logError(e.toString(), "LOC1");
	    	}
	    	
	    	// Retry with relaxed criteria and longer response times
    		while (provider == null && attempt < 6) {
		    	BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
		    	BluetoothGpsReader.statusMessage = "Connecting\u00a0to\u00a0Int.\u00a0GPS";
		    	try {
		    		Criteria criteria = new Criteria();
		    		criteria.setPreferredResponseTime(1000 * attempt);
		    		criteria.setCostAllowed(Settings.allowGpsCosts);
		    		Settings.logMessage("GPS"+attempt+" Unavailable - trying next...");
					provider = LocationProvider.getInstance(criteria);
		    	} catch (Exception e) {
		    		Settings.logError(e.toString(), "LOC"+(attempt+1));
		    	}
		    	++attempt;
    		}
    	}

    	// Basic-criteria mode reaches this step directly, with cost as the only criterion.
    	if (provider == null) {
	    	BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	    	BluetoothGpsReader.statusMessage = "Connecting\u00a0to\u00a0Int.\u00a0GPS..";
	    	try {
	    		Criteria criteria = new Criteria();
	    		criteria.setCostAllowed(Settings.allowGpsCosts);
	    		Settings.logMessage("GPS6 Unavailable - trying next...");
				provider = LocationProvider.getInstance(criteria);
	    	} catch (Exception e) {
	    		Settings.logError(e.toString(), "LOC7");
	    	}
    	}

    	if (provider == null) {
	    	BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	    	BluetoothGpsReader.statusMessage = "Connecting\u00a0to\u00a0Int.\u00a0GPS...";
	    	try {
	    		Settings.logMessage("GPS7 Unavailable - trying next...");
				// Null criteria ask the platform for its default provider.
				provider = LocationProvider.getInstance(null);
	    	} catch (Exception e) {
	    		Settings.logError(e.toString(), "LOC8");
	    	}
    	}

    	// Clearing running stops run() from polling, including after a failed reconnect inside the
    	// loop.
    	if (provider == null) {
	    	BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	    	BluetoothGpsReader.statusMessage = "Internal\u00a0GPS\u00a0Not Found";
	    	Settings.logMessage("No GPS provider available.");
	    	running = false;
	    	return;
    	}
    	
        // An interval of -1 uses the provider's default update rate; if registration throws, it is
        // retried once with the non-basic arguments.
        try {
        	if (Settings.basicGpsCriteria) {
        		provider.setLocationListener(this, -1, -1, -1);
        	} else {
        		provider.setLocationListener(this, -1, 0, 0);
        	}

        } catch (Exception e) {
    		Settings.logError(e.toString(), "LOCL"+1);

        	try {
        		provider.setLocationListener(this, -1, 0, 0);
        	} catch (Exception e2) {
        		Settings.logError(e2.toString(), "LOCL"+2);
        	}
        }
    }
	
	/**
	 * Removes the listener by registering null and aborts pending requests with reset(). Errors
	 * are ignored so shutdown always goes on to clear the validity flags.
	 */
	private void disconnect() {
		if (provider != null) {
			try {
	    		if (Settings.basicGpsCriteria) {
	        		provider.setLocationListener(null, -1, -1, -1);
	        	} else {
	        		provider.setLocationListener(null, -1, 0, 0);
	        	}
				provider.reset();
			} catch (Exception e) {
			}
			gotFix = false;
		}
		BluetoothGpsReader.sentenceReceived = false; 
		BluetoothGpsReader.fixValid = false;
	}
	
	/**
	 * Has two paths. With NMEA parsing on and NMEA extra info present, the raw sentences go to
	 * parser and no position fields are set here. Otherwise the position, time, speed and heading
	 * are copied straight from the Location.
	 */
	private void processLocation(Location location) {
   		if (location ==  null) {
    		return;
    	}
   		Settings.fixReset = false;
   		BluetoothGpsReader.sentenceReceived = true;
   		
   		// Returns null when the provider offers no NMEA extra info, which sends control to the
   		// else branch.
   		nmeaSentence = location.getExtraInfo("application/X-jsr179-location-nmea");

  		Settings.logLine(nmeaSentence);
  		
  		if (Settings.parseNmea && nmeaSentence != null) {
  			BluetoothGpsReader.rmcDateText = Formatter.formatDate(new Date(location.getTimestamp()), 5, false);
			DelimitedReader reader = new DelimitedReader(nmeaSentence, "$");
			while (reader.hasMore()) {
				BluetoothGpsReader.connectionType = 2;
				// trim() strips whitespace such as line endings between sentences before queuing.
				String nmea = reader.nextToken().trim();
				parser.enqueue(nmea);
			}
			BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
			if (!gotFix) {
				BluetoothGpsReader.statusMessage = "Int.GPS\u00a0Signal\u00a0Ok";
			} else {
		    	BluetoothGpsReader.statusMessage = "Int-GPS\u00a0Signal\u00a0Ok";
			}
			

   		} else {
   			
   			if (nmeaSentence == null) {
   				BluetoothGpsReader.lastGgaSentence = "Not available";
   			} else {
	   			BluetoothGpsReader.lastGgaSentence = nmeaSentence;
	   		}
   			
	   		// The plain-text extra info goes to lastRmcSentence.
	   		nmeaSentence = location.getExtraInfo("text/plain");
	
	    	if (nmeaSentence == null) {
	    		BluetoothGpsReader.lastRmcSentence = "Not available";
	    	} else {
	    		BluetoothGpsReader.lastRmcSentence = nmeaSentence;
	    	}
	    	
	    	if (location.isValid()) {
	    		BluetoothGpsReader.latitude = location.getQualifiedCoordinates().getLatitude();
	    		BluetoothGpsReader.longitude = location.getQualifiedCoordinates().getLongitude();
	    		// A fix without altitude (NaN) keeps the last altitude, as NmeaReader does.
	    		if (!Float.isNaN(location.getQualifiedCoordinates().getAltitude())) {
	    			BluetoothGpsReader.altitude = location.getQualifiedCoordinates().getAltitude();
	    		}
	    		location.getQualifiedCoordinates().getHorizontalAccuracy();
	    		location.getQualifiedCoordinates().getVerticalAccuracy();
	    		
	    		BluetoothGpsReader.lastDataTime.setTime(location.getTimestamp());
	    		// Keeps the timestamp in int range by taking it modulo 10^9, for example
	    		// 1234567890123 gives 567890123.
	    		BluetoothGpsReader.fixTimeCode = (int) (location.getTimestamp() % 1000000000);
	    		BluetoothGpsReader.fixTimeValid = true;
	    		BluetoothGpsReader.fixValid = true;
	    		// Accuracy is set to a fixed 1.0 for every valid fix, while invalid fixes below
	    		// use 50.0.
	    		BluetoothGpsReader.horizontalAccuracy = 1.0f;
	    		BluetoothGpsReader.verticalAccuracy = 1.0f;
	    		BluetoothGpsReader.altitudeValid = !Float.isNaN(location.getQualifiedCoordinates().getAltitude());
	    		BluetoothGpsReader.connectionType = 2;
	    		// Speed and heading are updated only when both are present; otherwise their old
	    		// values stay, but speedCourseValid marks them stale.
	    		if (!Float.isNaN(location.getCourse()) && !Float.isNaN(location.getSpeed())) {
		    		BluetoothGpsReader.speedCourseValid = true;
		    		BluetoothGpsReader.speed =location.getSpeed();
		    		BluetoothGpsReader.heading = location.getCourse();
	    		} else {
		    		BluetoothGpsReader.speedCourseValid = false;
	    		}
	    		
	    		// Tracking is updated only for valid fixes, after all position fields are set.
	    		JourneyTracker.updateTracking();
	    		
	    		// The point is logged on every fix only when Settings.logFormat is 4.
	    		if (Settings.logFormat == 4) {
	    			Settings.logCurrentPoint();
	    		}
	    		
	    		BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	    		
				if (gotFix) {
					BluetoothGpsReader.statusMessage = "Int\u00a0GPS\u00a0Signal\u00a0Ok";
				} else {
	    			BluetoothGpsReader.statusMessage = "Int.\u00a0GPS\u00a0Signal\u00a0Ok";
				}
			} else {
				// Latitude, longitude and altitude keep their last values; only the validity and
				// accuracy fields change.
				BluetoothGpsReader.fixTimeValid = false;
	    		BluetoothGpsReader.fixValid = false;
	    		BluetoothGpsReader.satellitesUsed = -1;
	    		BluetoothGpsReader.horizontalAccuracy = 50.0f;
	    		BluetoothGpsReader.verticalAccuracy = 50.0f;
	    		BluetoothGpsReader.altitudeValid = false;
	    		
	    		BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	    		if (gotFix) {
		    		BluetoothGpsReader.statusMessage = "Int\u00a0GPS\u00a0Signal\u00a0Invalid";
	    		} else {
		    		BluetoothGpsReader.statusMessage = "Int.\u00a0GPS\u00a0Signal\u00a0Invalid";
	    		} 
			}
    	}
    }
	

    
    /**
     * Notification that a point has been computed
     */
    public final void locationUpdated(LocationProvider provider, Location location) {
    	// Runs on the provider's thread and only caches the location; run() processes it on its
    	// next pass.
    	lastLocation = location;
    	gotFix = true;
    }
    
    /**
     * State changes are not handled here; run() checks provider.getState() itself while no fix has
     * arrived.
     */
    public final void providerStateChanged (LocationProvider provider, int newState) {
    	
    }

    /**
     * Sleeps 800 ms between passes with a listener fix, 1000 ms when polling, 3000 ms when
     * temporarily unavailable, 8000 ms when out of service and 5000 ms after an exception.
     */
    public final void run() {
    	connect();
    	
    	try {
    		Thread.sleep(2000);
    	} catch (Exception e) { }
    	
		int errorCount = 0;
		int sleepTime = 1000;
		int locationState = 0;
		
		TrackStore.lastSunUpdateSeconds = 0;
		BluetoothGpsReader.statusMessage = "Internal\u00a0GPS\u00a0Active";
    	while (app.running && running) {
        	
        	try {
        		// The same cached location is reprocessed on each pass until a new callback
        		// replaces it.
        		if (gotFix) {
        			processLocation(lastLocation);
        			sleepTime = 800;
        		} else {
        			locationState = provider.getState();
        			if (locationState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
        	  			BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	        			BluetoothGpsReader.statusMessage = "Int.\u00a0GPS\u00a0Temp.Unavailable";
						BluetoothGpsReader.fixValid = false;
			    		BluetoothGpsReader.horizontalAccuracy = 50.0f;
			    		BluetoothGpsReader.verticalAccuracy = 50.0f;
			    		sleepTime = 3000;
        			} else if (locationState == LocationProvider.OUT_OF_SERVICE) {
        	  			BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
	        			BluetoothGpsReader.statusMessage = "Int.\u00a0GPS\u00a0Out\u00a0Of\u00a0Service";
						BluetoothGpsReader.fixValid = false;
			    		BluetoothGpsReader.horizontalAccuracy = 50.0f;
			    		BluetoothGpsReader.verticalAccuracy = 50.0f;
			    		sleepTime = 8000;
        			} else {
		    	  		// A timeout of -1 uses the provider's default; a timeout surfaces as
		    	  		// LocationException below.
		    	  		Location location = provider.getLocation(-1);
		    	  		processLocation(location);
		    	  		sleepTime = 1000;
        			}
            	}

        	} catch (LocationException e) {
        		Settings.logError(e.toString(), "LOCR"+1);
        		BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
        		BluetoothGpsReader.statusMessage = "Internal\u00a0GPS\u00a0Timeout";
				BluetoothGpsReader.fixValid = false;
				BluetoothGpsReader.sentenceReceived = false;
				BluetoothGpsReader.horizontalAccuracy = 50.0f;
	    		BluetoothGpsReader.verticalAccuracy = 50.0f;
	        	// The count is reset only on reconnect, so the sixth LocationException since the
	        	// last reconnect triggers one, even if successes came between.
	        	if (++errorCount > 5) {
	        		disconnect();
	        		connect();
	        		errorCount = 0;
	        	}
	        	sleepTime = 5000;
        	} catch (Exception e) {
        		Settings.logError(e.toString(), "LOCR"+2);
        		BluetoothGpsReader.startTimeMillis = System.currentTimeMillis();
        		BluetoothGpsReader.statusMessage = "Internal\u00a0GPS\u00a0Error";
				BluetoothGpsReader.fixValid = false;
				BluetoothGpsReader.sentenceReceived = false;
				BluetoothGpsReader.horizontalAccuracy = 50.0f;
	    		BluetoothGpsReader.verticalAccuracy = 50.0f;
        		sleepTime = 5000;
        	}
        	
        	try {
        		Thread.sleep(sleepTime);
        	} catch (Exception e) {}
        }
        // Runs once the loop ends, so the listener is removed and the validity flags are cleared
        // on shutdown.
        disconnect();
    }
}
