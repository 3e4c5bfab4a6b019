/*
 * Checks the text Formatter writes for distances, speeds, plain numbers, dates, coordinates, short
 * links and gradients, switching the static unit settings each case reads. Those settings are
 * shared by every test, so each test sets them back to 0 before it ends.
 */
package ralvaria;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** Distances, speeds, dates and coordinates as the screens, exports and uploads write them. */
public class FormatterTest {

  @Test
  public void distanceInKilometresAndMiles() {
    Settings.distanceUnit = 0;
    assertEquals("850 m", Formatter.formatDistance(850));
    // Below 1000 m the value is shown in whole metres; above that, kilometres get fewer decimals
    // as the value grows: 1234 m gives 1.23 and 123456 m gives 123.
    assertEquals("1.23 km", Formatter.formatDistance(1234));
    assertEquals("123 km", Formatter.formatDistance(123456));
    Settings.distanceUnit = 1;
    // Imperial units: 2.5 miles of 1609.344 m print as 2.50 mi, while 100 m, about 328.08 ft,
    // stays in feet.
    assertEquals("2.50 mi", Formatter.formatDistance(1609.344 * 2.5));
    assertEquals("328 ft", Formatter.formatDistance(100));
    Settings.distanceUnit = 0;
  }

  @Test
  public void speedInUnitsAndPace() {
    Settings.units = 0;
    // 10 m/s times 3.6 is 36.0 km/h; in pace mode 4, 1000/330 m/s is 330 s per km, printed as
    // 5:30.
    assertEquals("36.0 km/h", Formatter.formatSpeed(10, true));
    Settings.units = 4;
    assertEquals("5:30 min/km", Formatter.formatSpeed(1000 / 330.0, true));
    Settings.units = 0;
  }

  @Test
  public void fixedDecimalsRoundWithoutExponent() {
    assertEquals("51.50000000", Formatter.formatNumber(51.5, 8));
    assertEquals("0.0001", Formatter.formatNumber(0.0001, 4));
    // Rounding goes half away from zero (2.5 gives 3, -2.346 gives -2.35), and a value that rounds
    // to zero loses its minus sign.
    assertEquals("-2.35", Formatter.formatNumber(-2.346, 2));
    assertEquals("0.000", Formatter.formatNumber(-0.0004, 3));
    assertEquals("3", Formatter.formatNumber(2.5, 0));
  }

  @Test
  public void dateInEachMode() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.set(2024, Calendar.MARCH, 5, 14, 7, 9);
    c.set(Calendar.MILLISECOND, 45);
    Date d = c.getTime();
    // Index 0 is never tested; every mode from 1 must match a string built from the GMT fields set
    // above, and mode 16, which keeps milliseconds, must read back exactly through parseTimestamp.
    String[] expected = {null, "05/03/2024", "14:07:09", "05/03/2024 14:07:09", "2024-03-05_14-07-09",
        "050324", "140709", "2024-03-05", "2024-03-05T14:07:09Z", "05 Mar 14:07", "05/03/2024 14:07:09",
        "14:07:09 05/03", "14:07", "05/03/2024 14:07:09", "05/03/2024 14:07", "05/03",
        "20240305140709045", "20240305-140709"};
    for (int mode = 1; mode < expected.length; mode++) {
      assertEquals("mode " + mode, expected[mode], Formatter.formatDate(d, mode, false));
    }
    assertEquals(d.getTime(), Formatter.parseTimestamp(Formatter.formatDate(d, 16, false)));
  }

  @Test
  public void editableCoordinateReadsBackInEveryFormat() throws Exception {
    // The private parser behind coordinate entry is reached by reflection, so each editable format
    // must parse back to within 1e-6 degrees, with and without the hemisphere letters.
    Method parse = InputScreen.class.getDeclaredMethod("parseCoordinate", String.class);
    parse.setAccessible(true);
    double[] values = {51.51, -0.125, -33.868812, 179.999999};
    for (int format = 0; format < 4; format++) {
      // Each textSize value from 0 to 3 selects one coordinate format here.
      Settings.textSize = (byte) format;
      for (int i = 0; i < values.length; i++) {
        String plain = Formatter.formatCoordinate(values[i], null, true);
        String lettered = Formatter.formatCoordinate(values[i], "NS", true);
        assertEquals(plain, values[i], ((Double) parse.invoke(null, plain)).doubleValue(), 1e-6);
        assertEquals(lettered, values[i], ((Double) parse.invoke(null, lettered)).doubleValue(), 1e-6);
      }
    }
    Settings.textSize = 0;
    // Format 0 is degrees, minutes and seconds: 0.868812° is 52.12872', and 0.12872' is 7.72",
    // which rounds to 08.
    assertEquals("S33\u00B052'08\"", Formatter.formatCoordinate(-33.868812, "NS"));
  }

  @Test
  public void shortLinkDecodesToThePosition() {
    GeoPoint p = GeoPoint.fromShortlink(Formatter.formatLatLonCompact(51.5074, -0.1278, 8));
    assertEquals(51.5074, p.latitude, 0.0001);
    assertEquals(-0.1278, p.longitude, 0.0001);
  }

  @Test
  public void gradientInEachUnit() {
    Settings.gradientUnit = 1;
    // Unit 1 is a percentage, unit 2 a signed 1:n ratio (-0.2 gives -1:5), and unit 0 the
    // arctangent in degrees (a slope of 1 gives 45.0°).
    assertEquals("10%", Formatter.formatGradient(0.1));
    Settings.gradientUnit = 2;
    assertEquals("-1:5", Formatter.formatGradient(-0.2));
    Settings.gradientUnit = 0;
    assertEquals("45.0\u00B0", Formatter.formatGradient(1));
  }
}
