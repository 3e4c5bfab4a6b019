/*
 * Holds one fix's position and accuracies; unlike JSR-179's constructor, this one does not reject
 * out-of-range latitude, longitude or negative accuracy.
 */
package javax.microedition.location;

/** Stand-in for JSR-179 QualifiedCoordinates: a position with its accuracy in metres. */
public class QualifiedCoordinates {
    private final double latitude, longitude;
    private final float altitude, horizontalAccuracy, verticalAccuracy;

    QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy,
            float verticalAccuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
