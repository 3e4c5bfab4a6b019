package javax.microedition.location;

import java.io.IOException;

import stubs.Track;

/**
 * Stand-in for JSR-179 LocationProvider, the phone's internal GPS: one provider that reads its
 * fixes from the stand-in receiver stubs.Track (the track file of the run, played by the clock) and
 * calls a listener back at its interval (-1: the default of one second; 0: state changes only).
 */
public class LocationProvider {
    public static final int AVAILABLE = 1, TEMPORARILY_UNAVAILABLE = 2, OUT_OF_SERVICE = 3;
    private static LocationProvider instance;
    private LocationListener listener;
    private int interval;
    private Thread updater;

    private LocationProvider() {
    }

    /** The internal GPS; LocationException when its track cannot be read. */
    public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (instance == null) {
            fix();
            instance = new LocationProvider();
        }
        return instance;
    }

    private static Track fix() throws LocationException {
        try {
            return Track.at(System.currentTimeMillis());
        } catch (IOException e) {
            throw new LocationException("GPS out of service: " + e.getMessage());
        }
    }

    public int getState() {
        return AVAILABLE;
    }

    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        return new Location(fix());
    }

    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge) {
        this.listener = listener;
        this.interval = interval == -1 ? 1 : interval;
        if (listener != null && updater == null) {
            updater = new Thread("LocationProvider") {
                public void run() {
                    deliver();
                }
            };
            updater.setDaemon(true);
            updater.start();
        }
    }

    private void deliver() {
        while (true) {
            LocationListener l;
            int seconds;
            synchronized (this) {
                l = listener;
                seconds = interval;
            }
            try {
                Thread.sleep(1000L * Math.max(seconds, 1));
                if (l != null && seconds > 0) l.locationUpdated(this, new Location(fix()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** No request of this provider waits, so there is nothing to abort. */
    public void reset() {
    }
}
