package ralvaria;

/**
 * A named location with an optional link and icon. mapX and mapY hold bearing and distance from
 * the current position, not map coordinates.
 */
public final class Waypoint2 {
    public GeoPoint location = null;
    public float mapX, mapY;
    public int kind = 0;
    public int layer = 0;
    public short iconType = 0;
    public byte zoom = 1;
    public boolean flagged = false;
    public String label = "";
    public String link = "";

    /**
     * No-parameter constructor.
     */
    public Waypoint2() {
    }

    /**
     * Constructor for accepting a presupplied icon index and name label.  Creates
     * a Waypoint record at the given location.
     */
    public Waypoint2(String name, String url, boolean flagged, int src, 
                    double latitude, double longitude, double altitude,
                    int icon, int zoom) {
        // Labels never contain '|', and a null name becomes "NoName".
        this.label = name == null ? "NoName" : name.replace('|', ':');
        this.link = url == null ? "" : url;
        this.location = new GeoPoint(latitude, longitude, altitude);
        this.kind = src;
        this.iconType = (short)icon;
        this.zoom = (byte)zoom;
        this.flagged = flagged;
        // Requires JourneyTracker.smoothedPoint to be set.
        this.initCoords();
    }

    /** 
     * Returns the waypoint name or the default for its type, if no name is defined.
     */
    public final String getName() {
        if (this.label != null && this.label.length() > 0) {
            return this.label;
        }
        return Settings.categoryNames[iconType];
    }

    /**
     * Returns the waypoint latitude.
     */
    public final double getLatitude() {
        return this.location.latitude;
    }

    /**
     * Return the type of link that applies to this waypoint - 0=none, 1=text,
     * 2=link, 3=audio, 4=photo.
     */
    protected final int getLinkType()
    {
        if (link == null || link.length() == 0) {
            return 0;
        }
        if (link.startsWith("http://") && link.indexOf(' ') < 0 && link.indexOf("\n") < 0) {
            return 2;
        }
        if (iconType == 107 && link.startsWith("file://") && link.indexOf("\n") < 0) {
            return 3;
        }
        if (iconType == 76 && link.startsWith("file://") && link.indexOf("\n") < 0) {
            return 4;
        }
        return 1;
    }

    protected final String getActionLabel()
    {
        String [] labels = { "View Description", "View Description", "Launch Waypoint Website...",
                             "Play Audio File...", "View Photo File..." };
        // Indexed by getLinkType, 0 to 4. Types 0 and 1 share a label.
        return labels[this.getLinkType()];
    }

    /**
     * Return the longitude of this waypoint.
     */
    public final double getLongitude() {
        return this.location.longitude;
    }

    /**
     * Store the current device location relative to this waypoint.
     */
    protected final void initCoords() {
        this.mapX = (float)GeoPoint.bearing(JourneyTracker.smoothedPoint, this.location);
        this.mapY = (float)GeoPoint.greatCircleDistance(JourneyTracker.smoothedPoint, this.location);
        // Stamps the frame counter at which the bearing and distance were computed.
        this.layer = JourneyCanvas.frameCounter2;
    }

    protected final void copyFrom(Waypoint2 from) {
        // Copies every field except layer.
        this.location = GeoPoint.copyOf(from.location);
        this.mapX = from.mapX;
        this.mapY = from.mapY;
        this.label = from.label;
        this.kind = from.kind;
        this.iconType = from.iconType;
        this.zoom = from.zoom;
        this.flagged = from.flagged;
        this.link = from.link;
    }

}
