package stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the receiver inside every GPS device of the phone (internal JSR-179 GPS, Bluetooth
 * GPS, comm: GPS): it plays the track file named by the system property "stubs.track" (default
 * stubs/data/track.csv; lines "seconds,latitude,longitude,altitude", '#' starts a comment) by the
 * wall clock, from its first use in this JVM, forwards and then backwards. Track.at(time) is the
 * fix at that time, with speed, course and a satellite sky drawn from the time, and nmea() gives
 * the fix as $GPGGA, $GPGSA, $GPGSV and $GPRMC sentences. Its time is the machine's clock.
 */
public final class Track {
    private static double[][] points;
    private static long start;

    public final long time;
    public final double latitude, longitude;
    public final float altitude, speed, course, hdop;
    private final int[] prn = new int[8], elevation = new int[8], azimuth = new int[8];
    private int used;

    public static synchronized Track at(long time) throws IOException {
        if (points == null) {
            String file = System.getProperty("stubs.track", "stubs/data/track.csv");
            List<double[]> list = new ArrayList<double[]>();
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) continue;
                    String[] f = line.split(",");
                    double[] p = new double[4];
                    for (int i = 0; i < 4; i++) p[i] = Double.parseDouble(f[i].trim());
                    if (!list.isEmpty() && p[0] <= list.get(list.size() - 1)[0])
                        throw new IOException(file + ": times must increase: " + line);
                    list.add(p);
                }
            } finally {
                in.close();
            }
            if (list.size() < 2) throw new IOException(file + ": a track needs two points");
            points = list.toArray(new double[0][]);
            start = time;
        }
        return new Track(time);
    }

    private Track(long time) {
        this.time = time;
        double duration = points[points.length - 1][0];
        double t = ((time - start) / 1000.0) % (2 * duration);
        boolean back = t > duration;
        if (back) t = 2 * duration - t;
        int i = 0;
        while (i < points.length - 2 && points[i + 1][0] < t) i++;
        double[] a = points[i], b = points[i + 1];
        double f = (t - a[0]) / (b[0] - a[0]);
        latitude = a[1] + f * (b[1] - a[1]);
        longitude = a[2] + f * (b[2] - a[2]);
        altitude = (float) (a[3] + f * (b[3] - a[3]));
        double north = (b[1] - a[1]) * 111320, east = (b[2] - a[2]) * 111320 * Math.cos(Math.toRadians(a[1]));
        speed = (float) (Math.sqrt(north * north + east * east) / (b[0] - a[0]));
        course = (float) ((Math.toDegrees(Math.atan2(east, north)) + (back ? 540 : 360)) % 360);
        // Eight satellites crossing the sky slowly; those above 15 degrees are used for the fix.
        long minutes = time / 60000;
        for (int s = 0; s < 8; s++) {
            prn[s] = 2 + 4 * s;
            elevation[s] = (int) (5 + (29 * s + minutes / 3) % 80);
            azimuth[s] = (int) ((45 * s + minutes / 4) % 360);
            if (elevation[s] >= 15) used++;
        }
        hdop = Math.round(40 / Math.sqrt(used)) / 10f;
    }

    /** Horizontal accuracy in metres (HDOP times a 5 m range error). */
    public float accuracy() {
        return hdop * 5;
    }

    /** The sentences a receiver sends for this fix, each ending in "*hh\r\n". */
    public String nmea() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(time);
        String utc = String.format(Locale.US, "%02d%02d%02d.%03d", c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        String date = String.format(Locale.US, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        String position = angle(latitude, 2, "N", "S") + "," + angle(longitude, 3, "E", "W");
        StringBuilder out = new StringBuilder();
        out.append(sentence(String.format(Locale.US, "GPGGA,%s,%s,1,%02d,%.1f,%.1f,M,47.0,M,,",
                utc, position, used, hdop, altitude)));
        StringBuilder gsa = new StringBuilder("GPGSA,A,3");
        for (int s = 0, n = 0; n < 12; s++)
            if (s >= 8) { gsa.append(','); n++; }
            else if (elevation[s] >= 15) { gsa.append(String.format(",%02d", prn[s])); n++; }
        gsa.append(String.format(Locale.US, ",%.1f,%.1f,%.1f", hdop * 1.5, hdop, hdop * 1.2));
        out.append(sentence(gsa.toString()));
        for (int m = 0; m < 2; m++) {
            StringBuilder gsv = new StringBuilder("GPGSV,2," + (m + 1) + ",08");
            for (int s = 4 * m; s < 4 * m + 4; s++)
                gsv.append(String.format(",%02d,%02d,%03d,%02d", prn[s], elevation[s], azimuth[s], 20 + elevation[s] / 3));
            out.append(sentence(gsv.toString()));
        }
        out.append(sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,", utc, position,
                speed / 0.5144445, course, date)));
        return out.toString();
    }

    private static String angle(double value, int digits, String plus, String minus) {
        double a = Math.abs(value);
        int degrees = (int) a;
        double minutes = Math.round((a - degrees) * 600000) / 10000.0;
        if (minutes >= 60) { degrees++; minutes -= 60; }
        return String.format(Locale.US, "%0" + digits + "d%07.4f,%s", degrees, minutes, value < 0 ? minus : plus);
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return "$" + body + String.format("*%02X\r\n", sum);
    }
}
