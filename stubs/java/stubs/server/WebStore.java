/*
 * Holds accounts, waypoints, places, route folders and routes in memory and answers login and sync
 * requests with pipe-separated reply lines. The load method fills the lists from a data file,
 * where a W line adds a waypoint to the account it names and creates that account when no name or
 * device code matches. The sync method reads each parameter from the query first and falls back to
 * the body. It first records the track points, live position and waypoint uploads of the account
 * named by un, creating that account if it is unknown. It then appends X, L, W, D, F, P and E
 * lines according to which parameters are present. Waypoints get ids counting up from 1000. The
 * public methods are synchronized, so the shared lists change under one lock.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the stand-in holds (accounts, their positions, track points and waypoints, route folders,
 * routes and places) and the replies of the TMJ web server (WebSync) and the login
 * (HttpFetchTask), in the line format those classes parse.
 */
final class WebStore {

    static final class Account {
        int id;
        String name, password, deviceCode, details, devicePassword, pwh;
        double lat = Double.NaN, lon, alt;
        /** Date (ddMMyyyy) and time (HHmmss) of the last position the app sent. */
        String date = "", time = "";
        long updated, interval = -1;
        final List<String> track = new ArrayList<String>();
    }

    static final class Place {
        int id, icon, group, owner;
        String label, desc;
        double lat, lon, alt;
        long time;
    }

    static final class Route {
        int id, folder;
        String name;
        final List<Place> points = new ArrayList<Place>();
    }

    private final List<Account> accounts = new ArrayList<Account>();
    private final List<Place> waypoints = new ArrayList<Place>();
    private final List<Place> places = new ArrayList<Place>();
    private final List<String[]> folders = new ArrayList<String[]>();
    private final List<Route> routes = new ArrayList<Route>();
    private int nextId = 1000;

    /** Reads the data file: lines A|, W|, D|, F|, P|, E| (see stubs/data/server.txt). */
    synchronized void load(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if (f[0].equals("A")) {
                    Account a = new Account();
                    a.id = accounts.size() + 1;
                    a.name = f[1];
                    a.password = f[2];
                    a.deviceCode = f[3];
                    a.details = f[4];
                    a.devicePassword = f[5];
                    if (f.length > 8 && f[6].length() > 0) {
                        a.lat = Double.parseDouble(f[6]);
                        a.lon = Double.parseDouble(f[7]);
                        a.alt = Double.parseDouble(f[8]);
                    }
                    accounts.add(a);
                } else if (f[0].equals("W")) {
                    Place w = place(f, 4);
                    w.id = nextId++;
                    w.owner = account(f[1]).id;
                    w.group = Integer.parseInt(f[2]);
                    w.icon = Integer.parseInt(f[3]);
                    w.time = System.currentTimeMillis() / 1000L;
                    waypoints.add(w);
                } else if (f[0].equals("D")) {
                    folders.add(new String[] {f[1], f[2]});
                } else if (f[0].equals("F")) {
                    Route r = new Route();
                    r.id = Integer.parseInt(f[1]);
                    r.folder = Integer.parseInt(f[2]);
                    r.name = f[3];
                    routes.add(r);
                } else if (f[0].equals("P")) {
                    for (Route r : routes) {
                        if (r.id == Integer.parseInt(f[1])) {
                            Place p = new Place();
                            p.lat = Double.parseDouble(f[2]);
                            p.lon = Double.parseDouble(f[3]);
                            p.alt = Double.parseDouble(f[4]);
                            p.label = f.length > 5 && f[5].length() > 0 ? f[5] : null;
                            r.points.add(p);
                        }
                    }
                } else if (f[0].equals("E")) {
                    Place p = place(f, 2);
                    p.icon = Integer.parseInt(f[1]);
                    places.add(p);
                }
            }
        } finally {
            in.close();
        }
    }

    /** label, desc, lat, lon, alt from field i on. */
    private static Place place(String[] f, int i) {
        Place p = new Place();
        p.label = f[i];
        p.desc = f[i + 1];
        p.lat = Double.parseDouble(f[i + 2]);
        p.lon = Double.parseDouble(f[i + 3]);
        p.alt = Double.parseDouble(f[i + 4]);
        return p;
    }

    /** The account with this name or device code; an unknown one is kept as a new account. */
    private Account account(String un) {
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(un) || a.deviceCode.equals(un)) {
                return a;
            }
        }
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.name = un;
        a.password = "";
        a.deviceCode = un;
        a.details = "";
        a.devicePassword = "";
        accounts.add(a);
        return a;
    }

    /**
     * HttpFetchTask's login: C|5|username|deviceCode|devicePassword|deviceDetails (the app keeps
     * the third field as the device password WebSync hashes into pwh), or an M| message.
     */
    synchronized String login(String username, String password) {
        for (Account a : accounts) {
            if (username != null && a.name.equalsIgnoreCase(username) && a.password.equals(password)) {
                return "C|5|" + clean(a.name) + "|" + clean(a.deviceCode) + "|" + clean(a.devicePassword) + "|" + clean(a.details);
            }
        }
        return "M|Login Failed|The username or password was not recognised.";
    }

    /** One WebSync request: keeps what it sends, answers what it asks for. */
    synchronized String sync(Map<String, List<String>> q, Map<String, List<String>> body) {
        Account a = account(value(q, body, "un") == null ? "" : value(q, body, "un"));
        if (value(q, body, "pwh") != null) {
            a.pwh = value(q, body, "pwh");
        }
        StringBuilder out = new StringBuilder();
        String test = value(q, body, "testsize");
        out.append(test == null ? "R|OK" : "R|OK|Test received: " + values(q, body, "posttest[]").size()
                + " items, testsize " + test).append('\n');

        /* Track points: lat,lon,alt,date,time[,1] */
        long updated = a.updated;
        for (String loc : values(q, body, "loc[]")) {
            String[] f = loc.split(",", -1);
            a.track.add(loc);
            position(a, f);
        }
        /* Live location: lat,lon,alt,date,time,0,speed,heading */
        String live = value(q, body, "liveloc");
        if (live != null) {
            position(a, live.split(",", -1));
        }
        if (a.updated != updated && updated > 0) {
            a.interval = (a.updated - updated) / 1000L;
        }
        /* Waypoints: W|kind|icon|group|label|desc|lat|lon|alt|epoch s; desc "nc" = no change */
        for (String wpu : values(q, body, "wpu[]")) {
            String[] f = wpu.split("\\|", -1);
            int n = f.length;
            Place w = new Place();
            w.owner = a.id;
            w.icon = Integer.parseInt(f[2]);
            w.group = Integer.parseInt(f[3]);
            w.label = unescape(f[4]);
            StringBuilder desc = new StringBuilder(f[5]);
            for (int i = 6; i < n - 4; i++) {
                desc.append('|').append(f[i]);
            }
            String text = unescape(desc.toString());
            w.lat = Double.parseDouble(f[n - 4]);
            w.lon = Double.parseDouble(f[n - 3]);
            w.alt = Double.parseDouble(f[n - 2]);
            w.time = Long.parseLong(f[n - 1]);
            Place old = null;
            for (Place p : waypoints) {
                if (p.owner == a.id && p.group == w.group && p.label.equals(w.label)
                        && Math.abs(p.lat - w.lat) < 1e-6 && Math.abs(p.lon - w.lon) < 1e-6) {
                    old = p;
                }
            }
            if (old == null) {
                w.id = nextId++;
                waypoints.add(w);
                old = w;
                old.desc = "";
            }
            if (!text.equals("nc")) {
                old.desc = text;
            }
            old.icon = w.icon;
            old.alt = w.alt;
            old.time = w.time;
        }

        /* X: the last position this account was sent */
        if (!Double.isNaN(a.lat)) {
            out.append("X|").append(fmt(a.lat, 6)).append('|').append(fmt(a.lon, 6)).append('|')
                    .append(fmt(a.alt, 1)).append("|1000\n");
        }

        /* L: other users' positions; users=y for all, users=N for those updated in N seconds */
        String users = value(q, body, "users");
        if (users != null) {
            long now = System.currentTimeMillis();
            for (Account o : accounts) {
                if (o == a || Double.isNaN(o.lat)
                        || (!users.equals("y") && now - o.updated > Long.parseLong(users) * 1000L)) {
                    continue;
                }
                out.append("L|").append(o.id).append('|').append(clean(o.name)).append('|').append(clean(o.details))
                        .append('|').append(fmt(o.lat, 6)).append('|').append(fmt(o.lon, 6)).append('|')
                        .append(fmt(o.alt, 1)).append('|').append(o.interval < 0 ? "" : String.valueOf(o.interval))
                        .append('|').append(clean(o.date)).append('|').append(clean(o.time)).append('\n');
            }
        }

        /* W: the account's waypoints of the groups it syncs: wpt[g]=y all, wpt[g]=N within N km of wptloc */
        String wptloc = value(q, body, "wptloc");
        if (wptloc != null) {
            String[] c = wptloc.split(",");
            for (Place w : waypoints) {
                String level = value(q, body, "wpt[" + w.group + "]");
                if (w.owner != a.id || level == null || (!level.equals("y") && km(w.lat, w.lon,
                        Double.parseDouble(c[0]), Double.parseDouble(c[1])) > Double.parseDouble(level))) {
                    continue;
                }
                out.append("W|").append(w.id).append('|').append(w.icon).append('|').append(w.group).append('|')
                        .append(clean(w.label)).append('|').append(clean(w.desc)).append('|').append(fmt(w.lat, 6))
                        .append('|').append(fmt(w.lon, 6)).append('|').append(fmt(w.alt, 1)).append('|')
                        .append(w.time).append('\n');
            }
        }

        /* D, F: route folders and routes */
        if (value(q, body, "getfldrs") != null) {
            for (String[] d : folders) {
                out.append("D|").append(d[0]).append('|').append(clean(d[1])).append('\n');
            }
        }
        if (value(q, body, "getrtes") != null) {
            for (Route r : routes) {
                out.append("F|").append(r.id).append('|').append(r.folder).append('|').append(clean(r.name)).append('\n');
            }
        }

        /* P: a route it holds, or one it computes between two points */
        String rte = value(q, body, "rte");
        if (rte != null) {
            for (Route r : routes) {
                if (String.valueOf(r.id).equals(rte.trim())) {
                    routePoints(out, r.points);
                }
            }
        }
        String auto = value(q, body, "autorte");
        if (auto != null) {
            String[] f = auto.split("\\|");
            routePoints(out, greatCircle(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }

        /* E: places matching the query by name within the box geobbox=km|lat|lon (0 = anywhere) */
        String geo = value(q, body, "getgeo");
        if (geo != null) {
            String query = unescape(geo).trim().toLowerCase(Locale.ROOT);
            String[] box = value(q, body, "geobbox") == null ? new String[] {"0"} : value(q, body, "geobbox").split("\\|");
            double size = Double.parseDouble(box[0]);
            int i = 0;
            for (Place p : places) {
                if ((p.label + " " + p.desc).toLowerCase(Locale.ROOT).indexOf(query) < 0) {
                    continue;
                }
                if (size > 0) {
                    double lat = Double.parseDouble(box[1]);
                    double lon = Double.parseDouble(box[2]);
                    if (Math.abs(p.lat - lat) * 111.2 > size
                            || Math.abs(p.lon - lon) * 111.2 * Math.cos(Math.toRadians(lat)) > size) {
                        continue;
                    }
                }
                out.append("E|").append(i++).append('|').append(p.icon).append("|0|").append(clean(p.label))
                        .append('|').append(clean(p.desc)).append('|').append(fmt(p.lat, 6)).append('|')
                        .append(fmt(p.lon, 6)).append('|').append(fmt(p.alt, 1)).append('\n');
            }
        }
        return out.toString();
    }

    /** Keeps a position the app sent; 0,0 is what it sends without a fix, so it is no position. */
    private static void position(Account a, String[] f) {
        if (f.length < 3 || (Double.parseDouble(f[0]) == 0 && Double.parseDouble(f[1]) == 0)) {
            return;
        }
        a.updated = System.currentTimeMillis();
        a.lat = Double.parseDouble(f[0]);
        a.lon = Double.parseDouble(f[1]);
        a.alt = Double.parseDouble(f[2]);
        /* The app sends ddMMyy (Formatter 5); its reply parser (Settings.parseDateTime) reads ddMMyyyy */
        a.date = f.length < 4 ? "" : f[3].length() == 6 ? f[3].substring(0, 4) + "20" + f[3].substring(4) : f[3];
        a.time = f.length > 4 ? f[4] : "";
    }

    /** P|index|lat|lon|alt|visible|state|label: named points have state 1 and a label. */
    private static void routePoints(StringBuilder out, List<Place> points) {
        for (int i = 0; i < points.size(); i++) {
            Place p = points.get(i);
            out.append("P|").append(i).append('|').append(fmt(p.lat, 6)).append('|').append(fmt(p.lon, 6))
                    .append('|').append(fmt(p.alt, 1));
            out.append(p.label == null ? "|0|0" : "|1|1|" + clean(p.label)).append('\n');
        }
    }

    /** Points along the great circle from one point to the other, about every 500 m. */
    private static List<Place> greatCircle(double lat1, double lon1, double lat2, double lon2) {
        double[] a = vector(lat1, lon1);
        double[] b = vector(lat2, lon2);
        double angle = angle(a, b);
        int n = (int) Math.max(1, Math.min(99, Math.ceil(angle * 6371.0 / 0.5)));
        List<Place> points = new ArrayList<Place>();
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            double wa = angle < 1e-9 ? 1 - t : Math.sin((1 - t) * angle) / Math.sin(angle);
            double wb = angle < 1e-9 ? t : Math.sin(t * angle) / Math.sin(angle);
            double x = wa * a[0] + wb * b[0], y = wa * a[1] + wb * b[1], z = wa * a[2] + wb * b[2];
            Place p = new Place();
            p.lat = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
            p.lon = Math.toDegrees(Math.atan2(y, x));
            p.label = i == 0 ? "Start" : i == n ? "Destination" : null;
            points.add(p);
        }
        return points;
    }

    private static double[] vector(double lat, double lon) {
        double la = Math.toRadians(lat), lo = Math.toRadians(lon);
        return new double[] {Math.cos(la) * Math.cos(lo), Math.cos(la) * Math.sin(lo), Math.sin(la)};
    }

    // The angle in radians between two unit vectors
    private static double angle(double[] a, double[] b) {
        return Math.acos(Math.max(-1, Math.min(1, a[0] * b[0] + a[1] * b[1] + a[2] * b[2])));
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        return 6371.0 * angle(vector(lat1, lon1), vector(lat2, lon2));
    }

    private static String value(Map<String, List<String>> q, Map<String, List<String>> body, String name) {
        String v = StandInServer.first(q, name);
        return v != null ? v : StandInServer.first(body, name);
    }

    private static List<String> values(Map<String, List<String>> q, Map<String, List<String>> body, String name) {
        List<String> all = new ArrayList<String>();
        if (q.get(name) != null) {
            all.addAll(q.get(name));
        }
        if (body.get(name) != null) {
            all.addAll(body.get(name));
        }
        return all;
    }

    private static String fmt(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    /** A reply field: no '|', line breaks as <br/> (WebSync.replaceBreaks turns them back). */
    private static String clean(String s) {
        return s == null ? "" : s.replace('|', ':').replace("\r", "").replace("\n", "<br/>");
    }

    private static final Pattern CHAR_REF = Pattern.compile("&#(\\d+);");

    /** Turns the app's xmlEncode character references (&#NNN;) back into characters. */
    private static String unescape(String s) {
        Matcher m = CHAR_REF.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
