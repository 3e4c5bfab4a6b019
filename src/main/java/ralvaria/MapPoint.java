package ralvaria;

/*
* MapPoint is a geo coded point drawn on the map screens
*/
public final class MapPoint {

  protected GeoPoint location;
  protected float heading = 0;

  protected boolean visible = false;

  // Calculated
  protected float screenX;
  protected float screenY;

  protected byte state = 0;
  protected byte level = 0;
  protected byte kind = 0;

  protected byte mode = 0;
  protected String label = null;


  // lat, lon, alt
  public MapPoint(double lat, double lon, double alt) {
    location = new GeoPoint(lat, lon, alt);
  }

  /**
   * These are a bearing and a great-circle distance from the smoothed position, not pixels. They
   * go stale when smoothedPoint moves until this is called again.
   */
  protected final void updateScreenPosition() {

    // Bearing and distance from the current smoothed position
    screenX = (float) GeoPoint.bearing(JourneyTracker.smoothedPoint, location);
    screenY = (float) GeoPoint.greatCircleDistance(JourneyTracker.smoothedPoint, location);
  }

}
