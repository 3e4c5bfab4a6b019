package javax.microedition.location;

import stubs.Track;

/**
 * Stand-in for JSR-179 Location: one fix of the stand-in receiver (stubs.Track), with its NMEA
 * sentences as the "application/X-jsr179-location-nmea" extra info.
 */
public class Location {
    private final Track fix;

    Location(Track fix) {
        this.fix = fix;
    }

    public boolean isValid() {
        return true;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return new QualifiedCoordinates(fix.latitude, fix.longitude, fix.altitude, fix.accuracy(),
                fix.accuracy() * 1.5f);
    }

    public long getTimestamp() {
        return fix.time;
    }

    /** Metres per second. */
    public float getSpeed() {
        return fix.speed;
    }

    /** Degrees from true north. */
    public float getCourse() {
        return fix.course;
    }

    /** The NMEA sentences of this fix for "application/X-jsr179-location-nmea"; null for other types. */
    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? fix.nmea() : null;
    }
}
