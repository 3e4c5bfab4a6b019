/*
 * Serves generated replies over HTTP and, only when a PKCS12 keystore is given, over HTTPS too.
 * Both servers send every path to one shared handler on eight threads. main reads option/value
 * pairs over fixed defaults, throwing on an unknown option, then loads a WebStore from the data
 * file before either server starts. handle strips any port from the lowercased Host header,
 * decodes the query and the request body, and picks the first matching case: a cycle or .png tile
 * gives a TilePainter PNG; a type-3 tile gives a fixed "NOLICENSE"; a login or store070.php5
 * request goes to the WebStore; anything else gives 404. A RuntimeException gives 500.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * One stand-in for every server the MIDlet calls: the TMJ web server (WebSync), the login
 * (HttpFetchTask), raster tiles (MapTile) and the vector tile licence check (TileLoader).
 * Requests are dispatched by Host header and path; see stubs/server/README.md.
 *
 * Arguments: --http-port N (80), --https-port N (443), --keystore FILE (no HTTPS without it),
 * --storepass PW (changeit), --data FILE (stubs/data/server.txt), --log FILE (none).
 */
public final class StandInServer implements HttpHandler {

    private final WebStore store;
    private final PrintStream log;

    StandInServer(WebStore store, PrintStream log) {
        this.store = store;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<String, String>();
        opt.put("--http-port", "80");
        opt.put("--https-port", "443");
        opt.put("--keystore", null);
        opt.put("--storepass", "changeit");
        opt.put("--data", "stubs/data/server.txt");
        opt.put("--log", null);
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!opt.containsKey(args[i])) {
                throw new IllegalArgumentException("unknown option " + args[i] + "; known: " + opt.keySet());
            }
            opt.put(args[i], args[i + 1]);
        }

        WebStore store = new WebStore();
        store.load(opt.get("--data"));
        PrintStream log = opt.get("--log") == null ? null
                : new PrintStream(new FileOutputStream(opt.get("--log"), true), true, "UTF-8");
        StandInServer handler = new StandInServer(store, log);

        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(opt.get("--http-port"))), 50);
        http.createContext("/", handler);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("stand-in: http on port " + opt.get("--http-port"));

        if (opt.get("--keystore") != null) {
            char[] pw = opt.get("--storepass").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(opt.get("--keystore"));
            try {
                ks.load(in, pw);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(opt.get("--https-port"))), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(Executors.newFixedThreadPool(8));
            https.start();
            System.out.println("stand-in: https on port " + opt.get("--https-port"));
        } else {
            System.out.println("stand-in: no --keystore, so no https");
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase();
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, List<String>> q = decodeForm(rawQuery);
            Map<String, List<String>> form = decodeForm(new String(body, "ISO-8859-1").trim());

            String type = "text/plain; charset=utf-8";
            int status = 200;
            byte[] reply;
            String shown;
            if (q.containsKey("s") && "cycle".equals(first(q, "s"))) {
                /* MapTile's cycle map proxy form: ?s=cycle&z=&r=&c= */
                reply = TilePainter.png(num(first(q, "z")), num(first(q, "c")), num(first(q, "r")), 256);
                type = "image/png";
                shown = "PNG tile " + first(q, "z") + "/" + first(q, "c") + "/" + first(q, "r");
            } else if ("3".equals(first(q, "t")) || path.matches(".*t3/z\\d+/r\\d+/c\\d+\\.tmj")) {
                /* TileLoader: the vector-map trial has expired */
                reply = "NOLICENSE".getBytes("UTF-8");
                shown = "NOLICENSE";
            } else if (path.endsWith(".png")) {
                /* MapTile providers: .../{z}/{x}/{y}.png, cloudmade .../{size}/{z}/{x}/{y}.png */
                String[] seg = path.split("/");
                int n = seg.length;
                int size = 256;
                if (host.endsWith("cloudmade.com") && n >= 5) {
                    size = Math.max(16, Math.min(512, num(seg[n - 4])));
                }
                reply = TilePainter.png(num(seg[n - 3]), num(seg[n - 2]), num(seg[n - 1].replace(".png", "")), size);
                type = "image/png";
                shown = "PNG tile " + seg[n - 3] + "/" + seg[n - 2] + "/" + seg[n - 1].replace(".png", "");
            } else if (host.endsWith("hosting.example") || (!host.endsWith("webhost.example") && q.containsKey("username"))) {
                shown = store.login(first(q, "username"), first(q, "password"));
                reply = shown.getBytes("UTF-8");
            } else if (host.endsWith("webhost.example") && path.endsWith("/store070.php5")) {
                shown = store.sync(q, form);
                reply = shown.getBytes("UTF-8");
            } else {
                status = 404;
                shown = "404";
                reply = "Not found".getBytes("UTF-8");
            }
            logRequest(ex, host, q, form, shown);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, reply.length);
            ex.getResponseBody().write(reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Writes one request's decoded content and the reply to stdout and the log file. */
    private synchronized void logRequest(HttpExchange ex, String host, Map<String, List<String>> q,
            Map<String, List<String>> form, String reply) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(new Date()).append(' ').append(ex.getRequestMethod()).append(' ')
                .append(ex.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://")
                .append(host).append(ex.getRequestURI().getRawPath()).append('\n');
        for (Map.Entry<String, List<String>> e : q.entrySet()) {
            for (String v : e.getValue()) {
                sb.append("  ").append(e.getKey()).append(" = ").append(v).append('\n');
            }
        }
        for (Map.Entry<String, List<String>> e : form.entrySet()) {
            for (String v : e.getValue()) {
                sb.append("  (body) ").append(e.getKey()).append(" = ").append(v).append('\n');
            }
        }
        for (String line : reply.split("\n")) {
            sb.append("  -> ").append(line).append('\n');
        }
        System.out.print(sb);
        System.out.flush();
        if (log != null) {
            log.print(sb);
            log.flush();
        }
    }

    /** Decodes a form-urlencoded text (the app's urlEncode writes one %XX per Latin-1 char). */
    static Map<String, List<String>> decodeForm(String text) throws IOException {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (text == null || text.length() == 0) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "ISO-8859-1");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1");
            List<String> values = map.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                map.put(name, values);
            }
            values.add(value);
        }
        return map;
    }

    static String first(Map<String, List<String>> map, String name) {
        List<String> v = map.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
