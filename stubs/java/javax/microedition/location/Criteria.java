package javax.microedition.location;

/**
 * Stand-in for JSR-179 Criteria (the phone's Location API): holds what GpsReader asks of a
 * provider. The one stand-in receiver (stubs.Track) meets every request, so nothing is refused.
 */
public class Criteria {
    private int horizontalAccuracy, preferredResponseTime;
    private boolean costAllowed = true, speedAndCourseRequired;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public void setPreferredResponseTime(int time) {
        preferredResponseTime = time;
    }

    public void setCostAllowed(boolean costAllowed) {
        this.costAllowed = costAllowed;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }
}
