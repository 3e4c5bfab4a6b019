package ralvaria;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 8: JourneyTracker turns fixes into track points (distance and time filter, pause and
 * auto-unpause, new sections) and TrackStore keeps them, at most 100 in the Basic version.
 */
public class TrackRecordingTest {

  private long start;

  @Before
  public void emptyTrack() throws Exception {
    Emulator.gps(false); // no reader sets the fix meanwhile
    TrackStore.clearTrack();
    start = System.currentTimeMillis();
  }

  @After
  public void clearUp() throws Exception {
    if (Settings.autoUnpause) Emulator.choose(9, 176);
    if (Settings.trackPaused) Emulator.choose(9, 173);
    BluetoothGpsReader.fixValid = false;
    TrackStore.clearTrack();
  }

  /** A fix the given metres north of the start, the given seconds after it, as a reader sets it. */
  private void fix(double metres, int seconds) {
    long time = start + 1000L * seconds;
    BluetoothGpsReader.latitude = 52.2 + metres / 111320;
    BluetoothGpsReader.longitude = 0.13;
    BluetoothGpsReader.altitude = 12;
    BluetoothGpsReader.altitudeValid = true;
    BluetoothGpsReader.horizontalAccuracy = 1;
    BluetoothGpsReader.verticalAccuracy = 1;
    BluetoothGpsReader.lastDataTime = new Date(time);
    BluetoothGpsReader.fixTimeCode = (int) (time % 1000000000);
    BluetoothGpsReader.fixValid = true;
    JourneyTracker.jumpHoldUntil = 0;
    JourneyTracker.updateTracking();
  }

  @Test
  public void pauseAutoUnpauseAndNewSectionFromTheMenus() throws Exception {
    int far = 4 * Settings.profileDistance;
    fix(0, 0);
    assertEquals(1, TrackStore.trackPointCount);
    Emulator.choose(9, 173); // Pause Track Recording
    fix(far, 30);
    assertEquals(1, TrackStore.trackPointCount);
    Emulator.choose(9, 176); // Auto Un-Pause after ...
    fix(2 * far, 60);
    assertEquals(2, TrackStore.trackPointCount);
    assertFalse(Settings.trackPaused);
    Emulator.choose(18, 48); // Start New Track Section
    fix(2 * far + 1, 61);
    assertTrue(((GeoPoint) TrackStore.trackPoints.lastElement()).hasFlag(8));
    fix(2 * far + 3 * Settings.profileInterval, 62 + Settings.profileStopTime);
    assertEquals(4, TrackStore.trackPointCount);
    assertEquals(3, TrackStore.trackSections.size()); // the whole track and two sections
  }

  /** Merge Track Sections joins the chosen pair; a recorded track's first point has no flag. */
  @Test
  public void mergeTrackSectionsJoinsTheChosenPair() throws Exception {
    for (int i = 0; i < 6; i++) {
      GeoPoint point = new GeoPoint(52.2 + i / 1000.0, 0.13, 12, start + 1000L * i);
      point.setFlag(8, i == 2 || i == 4);
      TrackStore.addTrackPoint(point, true, true);
    }
    assertEquals(4, TrackStore.trackSections.size());
    Emulator.choose(25, 103); // the last row, Sec 2&3
    for (int i = 0; i < 50 && TrackStore.trackSections.size() > 3; i++) Thread.sleep(100);
    assertEquals(3, TrackStore.trackSections.size());
    assertTrue(((GeoPoint) TrackStore.trackPoints.elementAt(2)).hasFlag(8));
  }

  /** The track's first point counts in its extent: here the start is the lowest point. */
  @Test
  public void trackReportAltitudeRangeIncludesTheStart() {
    for (int i = 0; i < 3; i++) TrackStore.addTrackPoint(new GeoPoint(52.2 + i / 1000.0, 0.13, 10 + 5 * i, start + 1000L * i), true, true);
    String report = TrackStore.buildStatusReport();
    assertTrue(report, report.indexOf("Altitude Range: " + Formatter.formatRange(10, 20)) > 0);
  }

  @Test
  public void fixesTooSoonOrTooNearAreNotRecorded() {
    int later = Settings.profileStopTime + 1;
    fix(0, 0);
    fix(3 * Settings.profileInterval, 1);
    fix(Settings.profileInterval / 2, later);
    assertEquals(1, TrackStore.trackPointCount);
    fix(3 * Settings.profileInterval, 2 * later);
    assertEquals(2, TrackStore.trackPointCount);
  }

  @Test
  public void basicVersionKeepsAtMostOneHundredTrackPoints() {
    assertFalse(Settings.registered);
    for (int i = 0; i < 105; i++) {
      TrackStore.addTrackPoint(new GeoPoint(52.2 + i / 10000.0, 0.13, 12, start + 1000L * i), true, true);
    }
    assertEquals(100, TrackStore.trackPoints.size());
  }

  @Test
  public void pointsOfAClearedTrackAreNotStoredWithTheNextOnes() {
    for (int i = 0; i < 7; i++) TrackStore.addTrackPoint(new GeoPoint(52.2, 0.13, 12, start + 1000L * i), true, true);
    TrackStore.clearTrack();
    for (int i = 0; i < 2; i++) TrackStore.addTrackPoint(new GeoPoint(52.3, 0.13, 12, start + 1000L * i), true, true);
    TrackStore.flushTrackBuffer();
    TrackStore.trackPoints.removeAllElements();
    Settings.loadTrack(new SplashCanvas(null)); // as the next start reads the store
    assertEquals(2, TrackStore.trackPoints.size());
  }
}
