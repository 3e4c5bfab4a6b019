/*
 * Feeds NMEA sentences into an NmeaReader and waits until the parsed values appear in the static
 * fields of BluetoothGpsReader, which serve as the fix state shared by the reader and the tests.
 * Each test first resets the fix time code and validity, so a wait only succeeds once the reader
 * has handled the queued sentence. A separate test checks the checksum helper directly.
 */
package ralvaria;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NMEA sentences, checksums included, as the Bluetooth and internal GPS readers queue them. */
public class NmeaReaderTest {

  private NmeaReader reader;

  @Before
  public void newReader() throws Exception {
    Emulator.gps(false); // no reader sets the fix meanwhile
    reader = new NmeaReader();
    // Zeroed so that a wait on a particular time code cannot pass on a value left by an earlier
    // test.
    BluetoothGpsReader.fixTimeCode = 0;
    BluetoothGpsReader.fixValid = false;
  }

  @After
  public void noFix() {
    // Leaves no valid fix behind for other test classes that read the same static fields.
    BluetoothGpsReader.fixValid = false;
  }

  @Test
  public void ggaGivesThePositionWithTheDateOfRmcAndTheDopsOfGsa() throws Exception {
    reader.enqueue("$GPRMC,123519.250,A,5212.0000,N,00007.8000,E,9.7,80.5,171226,,*30");
    reader.enqueue("$GPGSA,A,3,02,06,14,,,,,,,,,,2.5,1.3,2.1*35");
    reader.enqueue("$GPGGA,123519.250,5212.0000,N,00007.8000,E,1,08,0.9,545.4,M,46.9,M,,*57");
    // The reader works on its own, so the test polls until the GGA's time field shows up as the
    // time code, which is its digits without the point.
    GpsTest.waitFor("the GGA", () -> BluetoothGpsReader.fixTimeCode == 123519250);
    assertTrue(BluetoothGpsReader.fixValid);
    // NMEA gives degrees then minutes: 5212.0000 is 52 degrees 12 minutes, or 52.2 degrees, and
    // 00007.8000 is 7.8 minutes, or 0.13 degrees.
    assertEquals(52.2, BluetoothGpsReader.latitude, 1e-9);
    assertEquals(0.13, BluetoothGpsReader.longitude, 1e-9);
    assertEquals(545.4, BluetoothGpsReader.altitude, 1e-9); // the altitude
    assertEquals(8, BluetoothGpsReader.satellitesUsed); // satellites used
    assertEquals(0.9f, BluetoothGpsReader.horizontalAccuracy, 0f);
    assertEquals(2.1f, BluetoothGpsReader.verticalAccuracy, 0f);
    Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    time.set(2026, Calendar.DECEMBER, 17, 12, 35, 19);
    time.set(Calendar.MILLISECOND, 250);
    assertEquals(time.getTime(), BluetoothGpsReader.lastDataTime);
    // The RMC speed field is in knots, and 9.7 knots times 0.5144445 is about 4.99 m/s.
    assertEquals(9.7 * 0.5144445, BluetoothGpsReader.speed, 1e-5); // speed in m/s
    assertEquals(80.5f, BluetoothGpsReader.heading, 0f);
    reader.enqueue("$GPGGA,123520.25,5212.0000,N,00007.8000,E,1,08,0.9,545.4,M,46.9,M,,*6D");
    // The time code keeps the field's digits as written, so two fraction digits give 12352025,
    // while the time below still reads .25 s as 250 ms.
    GpsTest.waitFor("a GGA of two fraction digits", () -> BluetoothGpsReader.fixTimeCode == 12352025);
    time.set(Calendar.SECOND, 20); // .25 s is 250 ms
    assertEquals(time.getTime(), BluetoothGpsReader.lastDataTime);
  }

  @Test
  public void ggaOfQualityZeroEndsTheFix() throws Exception {
    reader.enqueue("$GPGGA,123519.250,5212.0000,N,00007.8000,E,1,08,0.9,545.4,M,46.9,M,,*57");
    GpsTest.waitFor("a fix", () -> BluetoothGpsReader.fixValid);
    reader.enqueue("$GPGGA,123520.250,5212.0000,N,00007.8000,E,0,00,,,M,,M,,*48");
    GpsTest.waitFor("no fix", () -> !BluetoothGpsReader.fixValid);
  }

  @Test
  public void gsvKeepsTheSignalOfEachSatelliteUpToTheChecksum() throws Exception {
    BluetoothGpsReader.satellites[30] = null;
    reader.enqueue("$GPGSV,2,2,08,18,72,023,44,22,21,068,27,26,50,113,36,30,79,158,46*70");
    GpsTest.waitFor("satellite 30", () -> BluetoothGpsReader.satellites[30] != null);
    assertEquals(8, BluetoothGpsReader.satellitesInView);
    assertEquals(30, BluetoothGpsReader.satelliteIds[7]);
    assertEquals(79, BluetoothGpsReader.satellites[30].lastX); // elevation
    assertEquals(158, BluetoothGpsReader.satellites[30].lastY); // azimuth
    assertEquals(46, BluetoothGpsReader.satellites[30].lastZ); // signal
  }

  @Test
  public void checksumIsTheXorOfTheSentenceInTwoHexDigits() {
    assertEquals("47", NmeaReader.nmeaChecksum("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
    assertEquals("01", NmeaReader.nmeaChecksum("GPWPL,5212.0000,N,00007.8000,E,AAA"));
  }
}
