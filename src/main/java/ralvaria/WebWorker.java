/*
 * Runs a background thread that gathers unsent track points, waypoint edits, the live position and
 * queued query parameters into one HTTP request, then applies each line of the reply. It sends the
 * request as a plain query string or as a form POST, depending on its size and the connection
 * method. The public request methods only append to a shared parameter buffer, set flag bits and
 * zero the countdown. The thread's run loop picks that work up on its next pass, records what it
 * carried in sendFlags, and puts the parameters back if the request fails. Reply lines are
 * dispatched by their first |-separated token in handleCommand, which updates application, track
 * and GPS state. Points and markers are marked stored here only after a non-error R line, and the
 * static cancelStalled interrupts the thread once a request has been quiet for more than 15
 * seconds.
 */
package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Web communication thread handler. Collects data from locations, waypoints
 * and queued requests into a single HTTP transaction to the server.
 */
public final class WebWorker implements Runnable {

        private static String httpUrl = "http://www.gps-upload.example/store079.php";
        /**
         * Base address for every connection the run loop opens; the query string, minus its
         * leading '&', is appended after a '?'.
         */
        private static String httpsUrl = "https://www.gps-upload.example/store079.php";
        /**
         * Indexed by a waypoint type's setting value, not by the type index. A setting of 4 gives
         * 10, and pruning then drops such markers beyond 100 * 10 = 1000 distance units. Settings
         * 0 to 2 give 0, so those markers are never pruned. The same values are sent as wpt
         * entries during a full sync.
         */
        private static short pointValues[] = {0, 0, 0, 5, 10, 20, 50, 100, 150, 250, 500, 1000, 2500};
        
        // Random session number for auto routing requests
        private static int sessionNonce = 0;

        // Delay in seconds before the next request
        private int retryDelay = 2;
        
        // The actual thread object
        private Thread thread;
        
        // State used for display (0=idle, 1=sending, 2=receiving, 3=processing)
        protected byte state = 0;

        // Work flags
        private boolean tracking = false;  // Not on until tracking enabled
        /**
         * Chooses the users parameter of every request: true appends users=y, false appends
         * users=600. requestAllUsers sets it and raises dataChanged.
         */
        private boolean allUsers = true;
        /**
         * Starts true and is cleared only after run's loop has ended and its streams and
         * connection have been closed, so isRunning reports whether the worker is still alive.
         */
        private boolean running = true;
        /**
         * True after a 200 response and false after a non-200 response or an idle pass. The wait
         * loop keeps extending its countdown under auto refresh only while this is true.
         */
        private boolean connected = false;
        /**
         * Assigned only when an R line arrives. After the reply is processed, the run loop uses it
         * to decide whether points and markers sent in that request are promoted from being-sent
         * to stored.
         */
        private boolean serverOk = false;
        /**
         * Set by resendWaypoints to force every eligible marker and the waypoint type table into
         * the next request. It is cleared only after a successful reply in which all markers
         * fitted.
         */
        private boolean fullSync = false;
        /**
         * Cleared just before each response is read and set by any W line. After a successful
         * reply it triggers a ServerAction with code 7.
         */
        private boolean needsRefresh = false;
        /**
         * One-shot request for twenty filler parameters; the next pass that sends consumes it and
         * clears it.
         */
        private boolean testMode = false;

        // Count and duration parameters
        private int pollInterval = 0;
        /**
         * Consecutive failure count. A 200 response zeroes it. Any positive value makes the end of
         * the pass restore saved parameters, and reaching five triggers the one-minute back-off.
         */
        private int errorCount = 0;
        /**
         * Value of AlertScreen.nowSeconds when the current request began or last received data, or
         * 0 when no request is in flight. cancelStalled compares it with the clock to detect a
         * hung request.
         */
        private int requestStart = 0;

        // Queued protocol request parameter data
        private String lastQuery = null;
        /**
         * Queued parameters from the request methods, each starting with '&'. The run loop copies
         * and empties it while holding its lock, and appends it back under the same lock when the
         * request fails.
         */
        private StringBuffer pendingParams = new StringBuffer(10);
        /**
         * Flag bits describing what pendingParams holds. They are merged into sendFlags when the
         * buffer is sent and cleared together with it by clearParams.
         */
        private int paramFlags = 0;
        
        // Threads current step in execution, for debugging
        private StringBuffer stepTrace = new StringBuffer();

        // Saved copies used for error recovery
        private String savedParams = null;
        /**
         * Owning screen object, used to reach the MIDlet properties, zoom levels and navigation,
         * and passed to ServerAction.
         */
        private AlertScreen midlet;
        /**
         * Deadline in AlertScreen.nowSeconds units for the wait at the end of each pass. Setting
         * it to 0 makes the wait loop exit at its next check, which is how the request methods ask
         * for an early pass.
         */
        private int countdown = 0;

        /**
         * Flags for everything carried by the request in flight. It is built up during the pass,
         * and P lines also add RTE_UPLOAD to it while the reply is handled. After the reply, the
         * run loop reads it to choose follow-up reloads, and it is zeroed again once no error is
         * pending.
         */
        private int sendFlags = 0;
        
        // Reset at the start of each request
        private boolean busy = false;

        // Flags that indicate a specific request type was sent in this request
        private static final int FLAG_PARAMS = 8;
        /**
         * Each flag is a distinct single bit, so several can be ORed into paramFlags or sendFlags
         * and tested individually with a mask.
         */
        private static final int FLAG_LOCATIONS = 2;
        private static final int FLAG_LOCATIONS_PARTIAL = 4;
        private static final int FLAG_WAYPOINTS = 0x20;
        private static final int FLAG_REGCODE = 0x200;
        private static final int FLAG_VERSIONINFO = 64;
        private static final int FLAG_POSTTEST = 0x400;
        private static final int FLAG_LOCSENT = 0x100;
        private static final int FLAG_MAPS = 0x1000;
        private static final int FLAG_ROUTEMAP = 0x2000;
        private static final int FLAG_ROUTES = 0x800;
        private static final int FLAG_LAYERS = 0x20000;
        private static final int FLAG_VECTORMAP = 0x40000;
        private static final int FLAG_AUTOROUTE = 0x10;
        /**
         * Its bit, 0x100000, is also part of RTE_STORE. Setting it therefore makes a route request
         * refresh stored routes after the reply even when no P line arrived.
         */
        private static final int FLAG_AUTOROUTE2 = 0x100000;
        private static final int FLAG_GEOSEARCH = 0x4000;

        /**
         * Set in sendFlags by the first P line of a reply, so only that first line clears the
         * previous POIs and later P lines add to the list.
         */
        private static final int RTE_UPLOAD = 0x80000;
        /**
         * Combines RTE_UPLOAD (0x80000) and FLAG_AUTOROUTE2 (0x100000): 0x80000 | 0x100000 =
         * 0x180000. A mask test against it is true when either bit is set.
         */
        private static final int RTE_STORE = 0x180000;

        /**
         * Create a new instance, starting a new webworker process
         * @param midlet the current MIDlet instance
         */
        public WebWorker(AlertScreen midlet) {
                // The midlet is stored before the thread starts, because run reads it on the first
                // pass for the JAR property and zoom levels.
                this.midlet = midlet;
                tracking = false; // Not on until tracking enabled
                // The thread starts inside the constructor, so run can already be looping before
                // the caller receives this object.
                thread = new Thread(this, "WEB");
                thread.start();
        }

        /**
         * Flag to upload waypoints and send location data
         */
        protected final void startTracking() {
                // Raising AppState.dataChanged is needed because run sends only while that flag is
                // set. Zeroing countdown ends the current wait so the first tracked request goes
                // out promptly.
                tracking = true;
                AppState.dataChanged = true;
                countdown = 0;
        }

        /**
         * Flag to stop all uploads but continue
         */
        protected final void stopTracking() {
                // With tracking off and no full sync or pending parameters, the next pass takes
                // the idle branch, which closes the streams and connection and waits 2 seconds.
                tracking = false;
                countdown = 0;
                // Hands code 13 to a new ServerAction for the midlet; what that code does is
                // defined by ServerAction.
                new ServerAction(this.midlet, (byte) 13);
        }

        /**
         * Clear pending requests and stop tracking
         */
        protected final void stopAndClear() {
                // Clears the full-sync request and the queued parameters before tracking stops.
                // Any exception is logged under WCAR instead of reaching the caller, which may be
                // the worker thread's own SecurityException handler.
                try {
                        fullSync = false;
                        clearParams();
                        stopTracking();
                } catch (Exception e) {
                        AppState.logMessage(e.toString(), "WCAR");
                }
        }

        /**
         * Request all users not just group members
         */
        protected final void requestAllUsers() {
                // Marks data as changed so the next eligible pass runs and sends users=y.
                AppState.dataChanged = true;
                allUsers = true;
        }

        /**
         * Interrupt the web thread
         */
        protected final void interruptThread() {
                if (thread == null) {
                        return;
                }
                try {
                        // An interrupt ends the 950 ms sleep in the wait loop early; that
                        // exception is swallowed and the countdown is checked again. Its effect on
                        // a blocking connection call depends on the platform, and a resulting
                        // exception is counted as a connection error.
                        thread.interrupt();
                } catch (Exception e) {
                }
        }

        /**
         * Increment the error count
         */
        protected final void incrementErrors() {
                // Any positive count makes the end of the pass restore the parameters saved for
                // that request, and five in a row cause the longer back-off.
                errorCount++;
        }

        /**
         * Flag to indicate the server has accepted data
         */
        protected final boolean isServerOk() {
                // Reflects the last R line received, whatever request it came from.
                return serverOk;
        }

        /**
         * Callers use this to tell whether location uploads and timed polling are active.
         */
        protected final boolean isTracking() {
                return tracking;
        }

        protected final boolean isRunning() {
                return running;
        }

        /**
         * Reset the wait countdown so the next request runs soon
         */
        protected final void resetCountdown() {
                // The wait loop runs while countdown >= nowSeconds, so 0 ends it at the next check
                // once the clock is above zero. The auto-refresh extension only applies while
                // countdown > 0, so a reset is not undone by it.
                countdown = 0;
        }

        /**
         * Queues a full resend of waypoints: fullSync includes every eligible marker again, and
         * clearing both location flags on each marker removes their stored and being-sent state.
         */
        protected final void resendWaypoints() {
                AppState.dataChanged = true;
                fullSync = true;

                try {
                        // An exception leaves the remaining markers unchanged and is swallowed.
                        // countdown is zeroed afterwards either way.
                        for (int i = 0; i < TrackStore.markers.size(); i++) {
                                ((Marker) TrackStore.markers.elementAt(i)).location.setFlag(4, false);
                                ((Marker) TrackStore.markers.elementAt(i)).location.setFlag(2, false);
                        }
                } catch (Exception e) {
                }
                countdown = 0;
        }

        /**
         * Load all routes
         */
        protected final void requestRoutes() {
                // Empties the route and route-map lists at once, so the screens show nothing until
                // the reply refills them. After the reply, FLAG_ROUTES makes run call
                // AppState.reloadRoutes.
                AppState.dataChanged = true;
                TrackStore.routes.removeAllElements();
                TrackStore.routeMapList.removeAllElements();
                // Appended rather than replacing, so it travels with any other queued parameters
                // in the same request.
                pendingParams.append("&getrtes=y&getfldrs=y");
                paramFlags |= FLAG_ROUTES;
                countdown = 0;
        }

        /**
         * Request a test post
         */
        protected final void requestPostTest() {
                // Only sets the one-shot testMode, which the next sending pass turns into twenty
                // filler entries.
                AppState.dataChanged = true;
                testMode = true;
                countdown = 0;
        }

        /**
         * Request the list of routing maps
         */
        protected final void requestRouteMaps() {
                // Uses FLAG_LAYERS, the same bit run sets when it requests these lists on its own
                // because fewer than two route types are known.
                pendingParams.append("&getrstmaps=y&getvctmaps=y");
                paramFlags |= FLAG_LAYERS;
                countdown = 0;
        }

        protected final void clearCurrentMap() {
                // A null routeMapName makes each following request ask for getrstmap with the
                // current routeMapIndex until an A line names a map again.
                AppState.routeMapName = null;
                countdown = 0;
        }

        protected final void requestVectorMap() {
                // Does nothing for an id of zero or below. In that case no parameter is queued and
                // the countdown keeps running.
                if (AppState.vectorMapId > 0) {
                        pendingParams.append("&getvctmap=" + AppState.vectorMapId);
                        paramFlags |= FLAG_VECTORMAP;
                        countdown = 0;
                }
        }

        /**
         * Load a single route by route number
         * @param routeNo the route number
         */
        protected final void requestRoute(int routeNo, boolean doFormat) {
                // Requests one stored route by number. The doFormat argument adds FLAG_AUTOROUTE2,
                // which after the reply refreshes stored routes via the RTE_STORE mask.
                AppState.dataChanged = true;
                // "rte=" also occurs inside "&autorte=", so a pending auto-route request is
                // discarded here too. clearParams empties the whole buffer, which drops any other
                // queued parameters as well.
                if (pendingParams.toString().indexOf("rte=") >= 0) {
                        clearParams();
                }
                pendingParams.append("&rte=" + routeNo);
                paramFlags |= FLAG_PARAMS;
                if (doFormat) {
                        paramFlags |= FLAG_AUTOROUTE2;
                }
                countdown = 0;
        }

        protected final void clearStoredFlag() {
                // Removes only the 0x100000 bit from both the in-flight and the pending flags. An
                // RTE_UPLOAD bit already set by P lines still satisfies the RTE_STORE test.
                sendFlags &= ~FLAG_AUTOROUTE2;
                paramFlags &= ~FLAG_AUTOROUTE2;
        }

        private void clearParams() {
                // Empties the buffer and its flags together, so the two stay consistent. run calls
                // it inside the pendingParams lock, while the request methods call it directly.
                pendingParams.setLength(0);
                paramFlags = 0;
        }

        /**
         * Load a single route by coordinates
         * @param start the starting point, or null for the current location
         * @param end the ending point
         * @param append whether to mark the request for route refresh
         * @param isContinue whether this continues the previous route session
         */
        protected final void requestAutoRoute(GeoPoint start, GeoPoint end, boolean append, boolean isContinue) {
                // Queues an auto-route request. The parameter is a |-separated list of start
                // latitude and longitude, end latitude and longitude, group index, continue flag,
                // session nonce, and a two-part bias.
                AppState.dataChanged = true;
                if (pendingParams.toString().indexOf("rte=") >= 0) {
                        clearParams();
                }

                // Generate a new nonce on initial route request
                if (!isContinue || sessionNonce == 0) {
                        // A new nonce is drawn unless this continues an existing session.
                        // nextInt(1000000000) yields 0 to 999,999,999. A draw of 0 is replaced
                        // again on the next continuing call because of the == 0 test.
                        Random r = new Random();
                        sessionNonce = r.nextInt(1000000000);
                }
                
                // Default bias of two zero fields, joined by %7C, the URL-encoded '|'. It is used
                // when an explicit start point is given.
                String biasInfo = "0%7C" + "0";

                // Use our current location and heading as the start bias point
                if (start == null) {
                        // Without an explicit start, the current location is used. The bias
                        // becomes the stored heading with one decimal and the accuracy truncated
                        // to an int, for example "87.5%7C12".
                        start = LocationSource.current;
                        biasInfo = Format.formatDouble(TrackStore.heading, 1) + "%7C" + (int) TrackStore.accuracy;
                }

                // Build the request
                pendingParams.append("&autorte="
                        + (float) start.latitude + "%7C" + (float) start.longitude + "%7C"
                        + (float) end.latitude + "%7C" + (float) end.longitude
                        + "%7C" + AppState.groupIndex + "%7C" + (isContinue ? 1 : 0) + "%7C"
                        + sessionNonce + "%7C" + biasInfo);
                // FLAG_PARAMS marks this as a route request, so after the reply the POIs are
                // refreshed and the last one may be renamed Destination. append adds
                // FLAG_AUTOROUTE2 and isContinue adds FLAG_AUTOROUTE.
                paramFlags |= FLAG_PARAMS;
                if (append) {
                        paramFlags |= FLAG_AUTOROUTE2;
                }
                if (isContinue) {
                        paramFlags |= FLAG_AUTOROUTE;
                }
                countdown = 0;
        }

        /**
         * Check whether a post is already waiting
         */
        protected final boolean hasPendingSend() {
                // True when a route-type request is either queued or in the request currently
                // being sent, so callers can avoid queuing a second one.
                if ((paramFlags & FLAG_PARAMS) != 0
                        || (sendFlags & FLAG_PARAMS) != 0) {
                        return true;
                }
                return false;
        }

        protected final void requestGeoSearch(String query) {
                AppState.dataChanged = true;
                // Queries shorter than three characters, or null, are ignored, but dataChanged has
                // already been raised by that point.
                if (query == null || query.length() < 3) {
                        return;
                }

                TrackStore.geoSearchQuery = query;
                // Radius table indexed by AppState.geoRadiusIndex: index 2 sends 20 and index 0
                // sends 0, followed by the current latitude and longitude to five decimals.
                short miles[] = {0, 5, 20, 50, 100, 500, 1000};

                // xmlEncode runs first and turns non-ASCII characters into numeric references;
                // urlEncode then escapes them. For example, 'é' becomes "&#233;" and then
                // "%26%23233%3b".
                pendingParams.append("&getgeo=" + urlEncode(xmlEncode(query))
                        + "&geobbox=" + miles[AppState.geoRadiusIndex] + "%7C"
                        + Format.formatDouble(LocationSource.current.latitude, 5) + "%7C"
                        + Format.formatDouble(LocationSource.current.longitude, 5));
                // The lists are updated as soon as the query is stored, before the request is
                // sent. The result markers arrive later as E lines.
                TrackStore.updateLists();
                paramFlags |= FLAG_GEOSEARCH;
                countdown = 0;
        }

        /**
         * Retrieve the current step trace for debugging purposes
         */
        protected final String getTrace() {
                // The trace holds one letter per step reached in the current or last pass,
                // starting from 'A'. A trace that stops at 'H', for instance, means the POST
                // connection opened but its output stream did not.
                return String.valueOf(stepTrace);
        }

        /**
         * Simple empty string static function
         */
        protected static String emptyString() {
                return "";
        }

        /**
         * Main loop: builds and sends each request to the server, processes
         * the response line by line and waits before the next request.
         */
        public final void run() {
                // Live location parameters
                String liveData = null;

                // The buffer used to collect any locations not committed yet
                StringBuffer queryBuffer = new StringBuffer(200);
                // Holds the credential and control parameters of the current request. In the
                // query-string path it is reused for the complete query.
                String urlParams = null;

                // Holder of the current date
                Date timeStamp = new Date();

                // Flags of the parameters sent in the current request
                int saveFlags = 0;
                // Resetting here means failures from before the loop started do not shorten the
                // first back-off.
                errorCount = 0;
                running = true;

                // Objects required for HTTP access
                HttpConnection conn = null;
                // The streams and connection outlive a pass, so each sending pass first closes
                // whatever the previous one left open.
                InputStream inStream = null;
                OutputStream outStream = null;

                // Byte length of the POST body. It is sent both as the ps query parameter and as
                // the Content-Length header.
                int requestSize = 0;

                // Both persist across passes. allLocs is reset on every sending pass, but
                // allMarkers only when the marker block runs, so a pass without markers reuses the
                // previous value in its retry choice.
                boolean allLocs = true;
                boolean allMarkers = true;

                // Version and usage details are sent only on the first pass
                boolean firstPass = true;

                // Repeat while the application runs
                while (TMJ.running) {
                        // State 0 is shown while the pass decides whether to send; sending,
                        // receiving and processing raise it to 1, 2 and 3.
                        state = 0;
                        try {
                                // Default retry wait period, 5 seconds
                                retryDelay = 5;

                                // The trace restarts every pass, so getTrace reflects only the
                                // latest attempt.
                                stepTrace.setLength(0);
                                stepTrace.append('A');

                                // Send new locations when data has changed
                                if (AppState.dataChanged && !AppState.username.equals("") && !AppState.password.equals("")
                                        && (tracking || fullSync || pendingParams.length() > 0)) {
                                        // Only reached while AppState.dataChanged is set, both
                                        // username and password are non-empty, and tracking, a
                                        // full sync or queued parameters exist. This class clears
                                        // dataChanged only in its SecurityException handler.
                                        stepTrace.append('B');
                                        state = 1;

                                        // Cleared so that the flags of this request describe only
                                        // what it carries; the reply handlers and the post-reply
                                        // checks read it.
                                        sendFlags = 0;

                                        // Post size limits for each connection method
                                        switch (AppState.connectionMethod) {
                                                // Method 1 allows a 1024-byte POST body; anything
                                                // over 512 bytes goes as POST.
                                                case 1: {
                                                        AppState.largePostLimit = 1024;
                                                        AppState.smallPostLimit = 512;
                                                        break;
                                                }
                                                // Method 2 sets the large limit to 0, so the POST
                                                // branch is never taken and everything travels in
                                                // the query string, capped at about 1024 characters
                                                // of collected data.
                                                case 2: {
                                                        AppState.largePostLimit = 0;
                                                        AppState.smallPostLimit = 1024;
                                                        break;
                                                }
                                                // Method 0 and any other value: POST above 512
                                                // bytes, with collection stopping once the body
                                                // exceeds 2048.
                                                default: {
                                                        AppState.largePostLimit = 2048;
                                                        AppState.smallPostLimit = 512;
                                                }
                                        }

                                        // throttled is cleared per request and can only be set
                                        // again by a C|3 line in this reply, which the retry
                                        // choice at the end of the same pass then reads.
                                        busy = false;
                                        AppState.throttled = false;

                                        // Make sure stream is closed from prior loop no matter what 
                                        try {
                                                // Each close is attempted separately and nulled even
                                                // when it throws, so one failure cannot leave a
                                                // stale stream for the next step.
                                                if (inStream != null) {
                                                        inStream.close();
                                                }
                                                inStream = null;
                                        } catch (Exception e) {
                                                AppState.logMessage(e.toString(), "WCS1.1");
                                                inStream = null;
                                        }
                                        try {
                                                if (outStream != null) {
                                                        outStream.close();
                                                }
                                                outStream = null;
                                        } catch (Exception e) {
                                                AppState.logMessage(e.toString(), "WCS1.2");
                                                outStream = null;
                                        }
                                        try {
                                                if (conn != null) {
                                                        conn.close();
                                                }
                                                conn = null;
                                        } catch (Exception e) {
                                                AppState.logMessage(e.toString(), "WCS1.3");
                                                conn = null;
                                        }
                                        stepTrace.append('C');

                                        // Load param data
                                        queryBuffer.setLength(0);
                                        // Credentials start every request. The password is
                                        // upper-cased and passed through AppState.hashPassword,
                                        // and only that result is sent.
                                        urlParams = "&un=" + AppState.username + "&pwh=" + AppState.hashPassword(AppState.password.toUpperCase());

                                        // Send regcode when unregistered or the registration time is before now plus two weeks,
                                        // on the first pass or until two requests have succeeded
                                        if ((!AppState.registered || AppState.registrationTime < AlertScreen.clockMillis + 1000 * 60 * 60 * 24 * 14)
                                                && (firstPass || TrackStore.requestCount - TrackStore.errorCounter < 2)) {
                                                // Sent when unregistered or when registrationTime is
                                                // before now plus 1000*60*60*24*14 = 1,209,600,000
                                                // ms (two weeks). It is also limited to the first
                                                // pass or until successful requests, counted as
                                                // requestCount minus errorCounter, reach two.
                                                urlParams += "&regcode=" + AppState.regCode;
                                                sendFlags |= FLAG_REGCODE;
                                        }

                                        // Add in random counter, timezone and include version and platform on first pass
                                        urlParams += "&rnd=" + (AlertScreen.clockMillis % 100000) + "&tz=" + Format.formatTimeZone();
                                        // Version, platform and usage counters go out only once
                                        // per run of the thread.
                                        if (firstPass) {
                                                urlParams += "&version=" + AppState.version;
                                                // The platform property is URL-encoded without
                                                // xmlEncode. Characters above 255 therefore use
                                                // urlEncode's own %26%23n%3b form.
                                                urlParams += "&platform=" + WebWorker.urlEncode(System.getProperty("microedition.platform"));
                                                // Usage data goes into queryBuffer rather than
                                                // urlParams, so it counts toward the post size
                                                // limits and may make the first request a POST.
                                                queryBuffer.append("&jar=" + urlEncode(midlet.getMidlet().getAppProperty("MIDlet-Jar-URL")));
                                                queryBuffer.append("&screen=" + AlertScreen.screenWidth + "x" + AlertScreen.screenHeight);
                                                queryBuffer.append("&vendor=GJR");
                                                queryBuffer.append("&usgdst=" + TrackStore.usageDestinations);
                                                queryBuffer.append("&usgwpt=" + TrackStore.usageWaypoints);
                                                queryBuffer.append("&usgtme=" + AppState.usageTime);
                                                queryBuffer.append("&usgcnt=" + AppState.usageCount);
                                                queryBuffer.append("&usgtcv=" + AppState.usageViewCount);
                                                queryBuffer.append("&usgtcr=" + AppState.usageCreateCount);
                                                queryBuffer.append("&usgbts=" + TrackStore.totalBytesSent);
                                                queryBuffer.append("&usgbtr=" + TrackStore.totalBytesReceived);
                                                sendFlags |= FLAG_VERSIONINFO;
                                                // Cleared as soon as the first-pass data is added,
                                                // not after success. A failed first request does not
                                                // resend version and usage data.
                                                firstPass = false;
                                        }

                                        // Post test
                                        if (testMode) {
                                                // The filler adds 20 entries. Each is 28 characters
                                                // plus its number, so 10 one-digit and 10 two-digit
                                                // entries give 290 + 300 = 590, which is sent as
                                                // testsize. That alone exceeds the 512 small limit
                                                // and forces a POST on methods 0 and 1.
                                                int base = queryBuffer.length();
                                                for (int i = 0; i < 20; i++) {
                                                        queryBuffer.append("&posttest[]=ThisIsTestNumber" + i);
                                                }
                                                queryBuffer.append("&testsize=" + (queryBuffer.length() - base));
                                                sendFlags |= FLAG_POSTTEST;
                                                testMode = false;
                                        }

                                        // Include new markers
                                        if (fullSync || (AppState.waypointsDirty && AppState.routesDirty && !firstPass)) {
                                                // Markers are added during a full sync, or when both
                                                // the waypoint and route dirty flags are set.
                                                stepTrace.append('D');
                                                // Assumed true until the size check below stops the
                                                // loop early.
                                                allMarkers = true;

                                                // The size is checked before each marker, so the
                                                // body can exceed the limit by one entry. With no
                                                // large limit, the small limit is used instead.
                                                for (int i = 0; i < TrackStore.markers.size(); i++) {
                                                        // Stop when the post is full
                                                        if ((AppState.largePostLimit > 0 && queryBuffer.length() > AppState.largePostLimit)
                                                                || (AppState.largePostLimit == 0 && queryBuffer.length() > AppState.smallPostLimit)) {
                                                                // A partial batch keeps fullSync set and makes the
                                                                // retry delay zero, so the remaining markers follow
                                                                // in the next pass.
                                                                allMarkers = false;
                                                                break;
                                                        }
                                                        Marker marker = (Marker) TrackStore.markers.elementAt(i);
                                                        // Only markers with marker flag 2, without marker
                                                        // flag 1, whose type setting is above 0, whose
                                                        // location is not flagged stored (4), and whose id
                                                        // is not -999999999 are sent.
                                                        if (marker.hasFlag(2) && AppState.waypointTypes[marker.typeIndex] > 0 
                                                                && !marker.location.hasFlag(4) 
                                                                && !marker.hasFlag(1) && marker.id != -999999999) {
                                                                // Each entry is wpu[]= followed by
                                                                // W|id|name|type|description|label|latitude|longitude|altitude|seconds,
                                                                // with the brackets and bars URL-encoded.
                                                                queryBuffer.append("&wpu%5B%5D=");
                                                                queryBuffer.append("W%7C");
                                                                queryBuffer.append(marker.id + "%7C");
                                                                queryBuffer.append(urlEncode(xmlEncode(marker.name)) + "%7C");
                                                                queryBuffer.append(marker.typeIndex + "%7C");
                                                                queryBuffer.append(urlEncode(xmlEncode(marker.description)) + "%7C");
                                                                // A label ending in a non-breaking space (U+00A0) is
                                                                // sent without that last character; any other label
                                                                // is sent as "nc".
                                                                if (marker.label.endsWith("\u00a0")) {
                                                                        queryBuffer.append(urlEncode(
                                                                                xmlEncode(marker.label.substring(0, marker.label.length() - 1))) + "%7C");
                                                                } else {
                                                                        queryBuffer.append("nc%7C");
                                                                }
                                                                // Coordinates here use Double's default string form,
                                                                // unlike track points, which are rounded to six
                                                                // decimals.
                                                                queryBuffer.append(marker.location.latitude + "%7C");
                                                                queryBuffer.append(marker.location.longitude + "%7C");
                                                                queryBuffer.append(marker.location.altitude + "%7C");
                                                                // Location times are milliseconds, so dividing by
                                                                // 1000 sends whole seconds.
                                                                queryBuffer.append(marker.location.time / 1000);

                                                                // Mark as being sent
                                                                marker.location.setFlag(2, true);
                                                                // Flag 2 marks the location as in flight; a
                                                                // successful reply later turns it into flag 4,
                                                                // stored.
                                                                marker.location.setFlag(4, false);
                                                        }
                                                }

                                                // Include point type management if all markers fitted
                                                if (allMarkers && fullSync) {
                                                        // Runs only when every marker fitted and this is a
                                                        // full sync. Index 0 is skipped. Setting 1 sends y;
                                                        // settings 3 to 12 send the matching pointValues
                                                        // entry, so setting 6 sends wpt[i]=50. Any other
                                                        // setting sends nothing.
                                                        for (int i = 1; i < AppState.waypointTypes.length; i++) {
                                                                if (AppState.waypointTypes[i] == 1) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=y";
                                                                } else if (AppState.waypointTypes[i] == 3) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=5";
                                                                } else if (AppState.waypointTypes[i] == 4) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=10";
                                                                } else if (AppState.waypointTypes[i] == 5) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=20";
                                                                } else if (AppState.waypointTypes[i] == 6) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=50";
                                                                } else if (AppState.waypointTypes[i] == 7) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=100";
                                                                } else if (AppState.waypointTypes[i] == 8) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=150";
                                                                } else if (AppState.waypointTypes[i] == 9) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=250";
                                                                } else if (AppState.waypointTypes[i] == 10) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=500";
                                                                } else if (AppState.waypointTypes[i] == 11) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=1000";
                                                                } else if (AppState.waypointTypes[i] == 12) {
                                                                        urlParams += "&wpt%5B" + i + "%5D=2500";
                                                                }
                                                        }
                                                }

                                                // Send the current point as a parameter
                                                urlParams += "&wptloc=" + Format.formatDouble(LocationSource.current.latitude, 5) + "%2C" + Format.formatDouble(LocationSource.current.longitude, 5);
                                                // The current position to five decimals accompanies
                                                // every marker batch, whether or not any marker was
                                                // added.
                                                sendFlags |= FLAG_WAYPOINTS;
                                        }

                                        // Add any pending params
                                        synchronized (pendingParams) {
                                                // The copy and clear happen under the buffer's lock,
                                                // so requests queued after this point stay pending
                                                // for the next pass.
                                                if (pendingParams.length() > 0) {
                                                        // Save a copy removing it from the pending buffer
                                                        savedParams = pendingParams.toString();
                                                        // Kept for the restore block at the end of the pass,
                                                        // which needs the flags of exactly the parameters
                                                        // removed here.
                                                        saveFlags = paramFlags;

                                                        // Mark as sent
                                                        sendFlags |= paramFlags;
                                                        // Clearing before the send means a failure must
                                                        // restore from savedParams; otherwise these
                                                        // parameters would be lost.
                                                        clearParams();

                                                        // Append these params
                                                        urlParams += savedParams;
                                                } else {
                                                        // Nulling it means a failure in this pass has
                                                        // nothing to put back.
                                                        savedParams = null;
                                                }
                                        }

                                        // Maps are requested only when enabled, visible and in map
                                        // mode 0.
                                        if (AppState.mapsOn && AppState.mapsVisible && AppState.mapMode == 0) {
                                                urlParams += "&maps=y";
                                                sendFlags |= FLAG_MAPS;
                                        }

                                        // Request users
                                        String uData;
                                        // uData carries everything except the collected body data.
                                        // In the query-string path that data is appended after it.
                                        if (allUsers) {
                                                uData = urlParams + "&users=y";
                                        } else {
                                                uData = urlParams + "&users=600";
                                        }

                                        // Request the routing map when none is known
                                        if (AppState.routeMapName == null) {
                                                // Requested every pass while no routing map is
                                                // known; an A line with a real name ends this.
                                                uData += "&getrstmap=" + AppState.routeMapIndex;
                                                sendFlags |= FLAG_ROUTEMAP;
                                        }

                                        // Check if the route maps have been initialized
                                        if (AppState.routeTypes.length < 2) {
                                                // Two or more route types mean the lists were
                                                // already received via C|9, so this is skipped.
                                                uData += "&getrstmaps=y&getvctmaps=y&getrtemethods=y";
                                                sendFlags |= FLAG_LAYERS;
                                        }

                                        // Fill the post buffer with locations to send
                                        allLocs = true;
                                        // Locations and the live position are sent only while
                                        // tracking and not offline; otherwise only the control
                                        // parameters go out.
                                        if (tracking && !AppState.offline) {
                                                stepTrace.append('E');

                                                int startLoc;
                                                // A full reload resends from index 0, but stored
                                                // points (flag 4) are still skipped by the loop.
                                                if (AppState.fullReload) {
                                                        startLoc = 0;
                                                } else {
                                                        // Else, start from the point before the last sent one
                                                        startLoc = Math.max(TrackStore.lastLocationIndex - 1, 0);

                                                        // No location sent yet
                                                        if (TrackStore.lastLocationIndex == 0) {
                                                                // Sent when no point has been confirmed yet. With
                                                                // lastLocationIndex 10, sending starts at index 9.
                                                                queryBuffer.append("&new=y");
                                                        }
                                                }

                                                // Include all earlier locations if not too big yet
                                                if (AppState.locationsEnabled) {
                                                        // Scans from startLoc to the end of the point list,
                                                        // adding every point not yet stored.
                                                        for (int i = startLoc; i < TrackStore.points.size(); i++) {
                                                                // Stop when the post is full
                                                                if ((AppState.largePostLimit > 0 && queryBuffer.length() > AppState.largePostLimit)
                                                                        || (AppState.largePostLimit == 0 && queryBuffer.length() > AppState.smallPostLimit)) {
                                                                        // Partial location data keeps allLocs false, which
                                                                        // both delays the live position and sets the retry
                                                                        // delay to zero.
                                                                        allLocs = false;
                                                                        sendFlags |= FLAG_LOCATIONS_PARTIAL;
                                                                        break;
                                                                }
                                                                // Points are read in list order, so a partial batch
                                                                // always holds the oldest unsent points.
                                                                GeoPoint point = (GeoPoint) TrackStore.points.elementAt(i);
                                                                // Stored points are skipped, so starting one index
                                                                // before the last confirmed point does not resend
                                                                // it.
                                                                if (!point.hasFlag(4)) {
                                                                        // Mark as being sent
                                                                        point.setFlag(2, true);
                                                                        // Each entry is loc[]= followed by latitude and
                                                                        // longitude to six decimals, altitude to two, and
                                                                        // two formatted date fields, separated by encoded
                                                                        // commas.
                                                                        queryBuffer.append("&loc%5B%5D=");
                                                                        queryBuffer.append(Format.formatDouble(point.latitude, 6) + "%2C");
                                                                        queryBuffer.append(Format.formatDouble(point.longitude, 6) + "%2C");
                                                                        queryBuffer.append(Format.formatDouble(point.altitude, 2) + "%2C");
                                                                        timeStamp.setTime(point.time);
                                                                        queryBuffer.append(Format.formatDate(timeStamp, 5, false) + "%2C");
                                                                        queryBuffer.append(Format.formatDate(timeStamp, 6, false));
                                                                        // Points with flag 8 get an extra trailing field of
                                                                        // 1.
                                                                        if (point.hasFlag(8)) {
                                                                                queryBuffer.append("%2C" + 1);
                                                                        }
                                                                        // Set only when at least one point was actually
                                                                        // added.
                                                                        sendFlags |= FLAG_LOCATIONS;
                                                                }
                                                        }
                                                }

                                                // Send live location data
                                                if (AppState.liveEnabled && (GpsState.hasFix || allLocs) && !AppState.liveLocked) {
                                                        // The live position is sent when enabled and not
                                                        // locked, and only with a current GPS fix or after
                                                        // every pending location fitted.
                                                        stepTrace.append('F');

                                                        // Include the live location data as its own field
                                                        GeoPoint point = LocationSource.current;
                                                        // liveData starts from uData, so assigning it back
                                                        // below keeps all control parameters and adds the
                                                        // liveloc field.
                                                        liveData = uData + "&liveloc=";
                                                        liveData += Format.formatDouble(point.latitude, 6) + "%2C";
                                                        liveData += Format.formatDouble(point.longitude, 6) + "%2C";
                                                        liveData += Format.formatDouble(point.altitude, 2) + "%2C";
                                                        timeStamp.setTime(point.time);
                                                        liveData += Format.formatDate(timeStamp, 5, false) + "%2C";
                                                        liveData += Format.formatDate(timeStamp, 6, false) + "%2C";

                                                        // A constant 0 field sits between the date fields
                                                        // and the heading.
                                                        liveData += "0" + "%2C";
                                                        // Heading
                                                        liveData += Format.formatDouble(TrackStore.heading, 3) + "%2C";
                                                        // Accuracy
                                                        liveData += Format.formatDouble(TrackStore.accuracy, 2);
                                                        // From here on uData includes the live location, and
                                                        // both send paths use it.
                                                        uData = liveData;
                                                        sendFlags |= FLAG_LOCSENT;
                                                        // HD is requested only in hdMode 0 and at zoom
                                                        // levels 6 or 7, the values above 5 and below 8.
                                                        if (AlertScreen.hdMode == 0 && midlet.zoomLevels[0] > 5 && midlet.zoomLevels[0] < 8) {
                                                                uData += "&hd=y";
                                                        }
                                                }
                                        }

                                        // Create the connection
                                        requestStart = AlertScreen.nowSeconds;
                                        // Collected data above the small limit goes as a POST body
                                        // when a large limit exists. With method 1, a
                                        // 600-character buffer becomes a POST, while 500
                                        // characters stay in the query string.
                                        if (queryBuffer.length() > AppState.smallPostLimit && AppState.largePostLimit > 0) {
                                                stepTrace.append('G');
                                                
                                                // Send the collected data as the POST body
                                                String postContent = queryBuffer.toString().substring(1) + "\r\n";
                                                // The body is encoded with the platform's default
                                                // encoding. A byte count that differs from the
                                                // character count only triggers a message, and the
                                                // request still goes out.
                                                byte postbytes[] = postContent.getBytes();
                                                
                                                // Check that ASCII mode of content and byte array mode match
                                                if (postbytes.length != postContent.length()) {
                                                        AppState.showMessage("WBL-PossibleError003");
                                                }
                                                // The body length is also sent as ps in the query
                                                // string.
                                                requestSize = postbytes.length;
                                                // requestCount counts attempts; errorCounter counts
                                                // failures. Their difference is what the regcode
                                                // rule above checks.
                                                TrackStore.requestCount++;
                                                
                                                // Open the connection
                                                conn = (HttpConnection) Connector.open(httpsUrl + "?" + uData.substring(1) + "&ps=" + requestSize + "");
                                                stepTrace.append('H');
                                                // The control parameters stay in the URL; only the
                                                // collected data goes in the body.
                                                conn.setRequestMethod(HttpConnection.POST);
                                                // Method 0 sets explicit form headers, a fixed
                                                // Content-Length and a request to close the
                                                // connection after the reply.
                                                if (AppState.connectionMethod == 0) {
                                                        conn.setRequestProperty("Accept", "text/html, text/plain, text/xml, application/tmj");
                                                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                                        conn.setRequestProperty("Content-Length", Integer.toString(requestSize));
                                                        conn.setRequestProperty("Content-Language", "en-US");
                                                        conn.setRequestProperty("User-Agent", "TMJ-Mobile/" + AppState.version);
                                                        conn.setRequestProperty("Connection", "close");
                                                } else {
                                                        // Other methods send a broad Accept list and the
                                                        // form content type, leaving length and connection
                                                        // handling to the platform.
                                                        conn.setRequestProperty("Accept", "multipart/mixed, application/vnd.wap.multipart.mixed, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/vnd.wap.wml, */*");
                                                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                                }
                                                
                                                // Send the actual content
                                                outStream = ((OutputConnection) conn).openOutputStream();
                                                stepTrace.append('I');
                                                // The whole body is written at once from the byte
                                                // array built above.
                                                outStream.write(postbytes);
                                                // Traffic counters add the URL length, the body
                                                // length and a fixed 70 per request.
                                                TrackStore.sessionBytesSent += uData.length() + postbytes.length + 70;
                                                TrackStore.totalBytesSent += (uData.length() + postbytes.length + 70);
                                                stepTrace.append('J');
                                                // Flushing before getResponseCode ensures the body
                                                // has been handed to the connection before the reply
                                                // is awaited.
                                                outStream.flush();
                                        } else {
                                                stepTrace.append('K');
                                                // Send everything as URL parameters
                                                String postContent = queryBuffer.toString();
                                                // In the query-string path urlParams is rebuilt as
                                                // the complete query. Its first character is an '&',
                                                // which substring(1) drops.
                                                urlParams = uData + postContent;
                                                TrackStore.requestCount++;
                                                // The connection is opened with no method set, so
                                                // the platform's default request method is used.
                                                conn = (HttpConnection) Connector.open(httpsUrl + "?" + urlParams.substring(1) + "");
                                                TrackStore.sessionBytesSent += urlParams.length();
                                                TrackStore.totalBytesSent += urlParams.length();
                                        }
                                        stepTrace.append('L');

                                        // Reset refresh indicator, wait for response content
                                        needsRefresh = false;

                                        // Read the response back
                                        if (conn.getResponseCode() == 200) {
                                                // Reset error condition
                                                errorCount = 0;
                                                // Success resets the consecutive error count before
                                                // the body is read, so a failure while reading still
                                                // counts as only one error.
                                                connected = true;
                                                // Records when the server last answered with a 200.
                                                AppState.lastSuccessTime = AlertScreen.nowSeconds;

                                                stepTrace.append('M');
                                                
                                                // Load the results into an input stream
                                                long contentLen = ((ContentConnection) conn).getLength();
                                                // State 2 tells the display the reply is being
                                                // received.
                                                inStream = ((InputConnection) conn).openInputStream();
                                                state = 2;

                                                // Create a chunker to read from the connection
                                                ChunkReader buffer;
                                                // getLength returns a negative value when the length
                                                // is unknown. Fixed sizes are then used; otherwise
                                                // the buffer is sized from the reported length.
                                                if (contentLen < 0) {
                                                        buffer = new ChunkReader(4096, 2048);
                                                } else {
                                                        buffer = new ChunkReader((int) contentLen, 1024);
                                                }
                                                stepTrace.append('N');
                                                int result;
                                                // Reads until the reader reports -1, adding each
                                                // chunk's size to the session and total received
                                                // counters.
                                                while ((result = buffer.read(inStream)) > -1) {
                                                        TrackStore.sessionBytesReceived += result;
                                                        TrackStore.totalBytesReceived += result;
                                                        // Refreshing the start time on every chunk makes
                                                        // cancelStalled measure quiet time, so a slow but
                                                        // active download is not interrupted.
                                                        requestStart = AlertScreen.nowSeconds;
                                                        try {
                                                                // Yielding between chunks gives other threads time
                                                                // during long downloads.
                                                                Thread.yield();
                                                        } catch (Exception e) {
                                                        }
                                                }
                                                stepTrace.append('O');

                                                // Close reading stream
                                                inStream.close();
                                                // The request counts as successful once the body has
                                                // been read, before its content is checked.
                                                TrackStore.successCount++;
                                                // A zero start time stops cancelStalled from
                                                // interrupting the thread while the reply is
                                                // processed.
                                                requestStart = 0;
                                                state = 3;
                                                stepTrace.append('P');

                                                // Use a Tokenizer to process all incoming items
                                                try {
                                                        // The collected bytes are decoded as UTF-8 in one
                                                        // piece before splitting, so multi-byte characters
                                                        // are not cut at chunk borders.
                                                        String responseText = new String(buffer.getBuffer(), 0, buffer.size(), "utf-8");
                                                        // Each newline-separated line is one server command.
                                                        Tokenizer st = new Tokenizer(responseText, String.valueOf('\n'));
                                                        // The reader is reset only after its bytes have been
                                                        // copied into the string.
                                                        buffer.reset();

                                                        // Process each line individually
                                                        while (st.hasMoreTokens()) {
                                                                // handleCommand catches its own exceptions, so a
                                                                // malformed line is logged and the remaining lines
                                                                // are still applied.
                                                                handleCommand(st.nextToken());
                                                        }
                                                        stepTrace.append('Q');
                                                } catch (Exception e) {
                                                        // Catches failures in decoding or tokenizing, which
                                                        // skip the rest of the reply without affecting the
                                                        // error count.
                                                        AppState.logMessage(e.toString(), "WRP");
                                                }
                                                state = 0;

                                                // Successful receipt confirmed and processed
                                                if (serverOk) {
                                                        // Everything below depends on an accepted R line.
                                                        // Without one, sent points stay flagged 2 and are
                                                        // sent again, because only flag 4 makes the loops
                                                        // skip them.
                                                        firstPass = false;
                                                        // Only the first TrackStore.pendingCount points are
                                                        // checked, so flags on later points are left as they
                                                        // are.
                                                        for (int i = 0; i < TrackStore.pendingCount; i++) {
                                                                GeoPoint location = (GeoPoint) TrackStore.points.elementAt(i);
                                                                // Mark locations sent in this request as stored
                                                                if (location.hasFlag(2)) {
                                                                        location.setFlag(4, true);
                                                                        location.setFlag(2, false);
                                                                        // Update last location update pointer
                                                                        if (i > TrackStore.lastLocationIndex) {
                                                                                // lastLocationIndex only moves forward, to the
                                                                                // highest index confirmed, which sets where the next
                                                                                // pass starts.
                                                                                TrackStore.lastLocationIndex = i;
                                                                        }
                                                                }
                                                        }
                                                        stepTrace.append('R');

                                                        // Clear all marker transmit flags after a successful send
                                                        if (fullSync) {
                                                                // When all markers fitted, the full sync ends;
                                                                // otherwise only the markers in this batch are
                                                                // confirmed and fullSync stays set.
                                                                if (allMarkers) {
                                                                        fullSync = false;
                                                                        for (int i = 0; i < TrackStore.markers.size(); i++) {
                                                                                Marker marker = (Marker) TrackStore.markers.elementAt(i);
                                                                                // Pruning applies only when enabled, to markers
                                                                                // without marker flag 1 whose type setting has a
                                                                                // positive pointValues entry.
                                                                                if (AppState.pruneMarkers 
                                                                                        && !marker.hasFlag(1) 
                                                                                        && pointValues[AppState.waypointTypes[marker.typeIndex]] > 0) {
                                                                                        // Drop markers further away than their type allows
                                                                                        marker.recalc();
                                                                                        // Markers without marker flag 2 that lie beyond 100
                                                                                        // times their type's value are removed. With setting
                                                                                        // 7 that is 100 * 100 = 10000.
                                                                                        if (!marker.hasFlag(2) && marker.distance > 100 * pointValues[AppState.waypointTypes[marker.typeIndex]]) {
                                                                                                TrackStore.markers.removeElement(marker);
                                                                                                // Stepping back after removal makes the loop visit
                                                                                                // the element that moved into this index.
                                                                                                i--;
                                                                                        }
                                                                                }
                                                                                // Surviving markers are confirmed as stored whether
                                                                                // or not they were in this batch.
                                                                                marker.location.setFlag(2, false);
                                                                                marker.location.setFlag(4, true);
                                                                        }
                                                                        // A refresh is triggered only if W lines arrived in
                                                                        // this reply.
                                                                        if (needsRefresh) {
                                                                                new ServerAction(midlet, (byte) 7);
                                                                        }
                                                                        // The dirty flag is cleared first, then the list is
                                                                        // compacted, saved and trimmed, and listeners are
                                                                        // notified last so they see the final list.
                                                                        AppState.waypointsDirty = false;
                                                                        TrackStore.markers.trimToSize();
                                                                        TrackStore.saveTrack();
                                                                        TrackStore.trimMarkers();
                                                                        TrackStore.notifyChanged();
                                                                } else {
                                                                        // Mark the markers sent in this request as stored
                                                                        for (int i = 0; i < TrackStore.markers.size(); i++) {
                                                                                Marker marker = (Marker) TrackStore.markers.elementAt(i);
                                                                                // Only markers whose locations were flagged as in
                                                                                // flight in this request are confirmed.
                                                                                if (marker.location.hasFlag(2)) {
                                                                                        marker.location.setFlag(2, false);
                                                                                        marker.location.setFlag(4, true);
                                                                                }
                                                                        }
                                                                }
                                                        } else if (needsRefresh) {
                                                                // Outside a full sync, W lines still trigger a
                                                                // refresh. The dirty flag is cleared only if the
                                                                // last marker pass fitted everything.
                                                                new ServerAction(midlet, (byte) 7);
                                                                if (AppState.waypointsDirty && allMarkers) {
                                                                        AppState.waypointsDirty = false;
                                                                }
                                                        }
                                                        stepTrace.append('S');

                                                        // Reload all routes if requested during last send
                                                        if ((sendFlags & WebWorker.FLAG_ROUTES) != 0) {
                                                                // Set when requestRoutes was part of this request.
                                                                AppState.reloadRoutes();
                                                        }

                                                        // Reload all POI's after a route request
                                                        if ((sendFlags & WebWorker.FLAG_PARAMS) != 0) {
                                                                // A route request replaces the POIs. In poiMode 1,
                                                                // which any P line with a name sets, the last POI is
                                                                // renamed Destination with scale 0 and category 1.
                                                                TrackStore.refreshPois();

                                                                // Name the last point as the destination
                                                                if (TrackStore.poiMode == 1) {
                                                                        ((PointOfInterest) TrackStore.pois.lastElement()).name = "Destination";
                                                                        ((PointOfInterest) TrackStore.pois.lastElement()).scale = 0;
                                                                        ((PointOfInterest) TrackStore.pois.lastElement()).category = 1;
                                                                }

                                                                // Refresh routes when requested with the route
                                                                if ((sendFlags & WebWorker.RTE_STORE) != 0) {
                                                                        // True when P lines arrived or FLAG_AUTOROUTE2 was
                                                                        // requested; clearStoredFlag can remove only the
                                                                        // latter.
                                                                        TrackStore.refreshRoutes();
                                                                }
                                                        }

                                                        // Show the results after a successful geosearch
                                                        if ((sendFlags & FLAG_GEOSEARCH) != 0 && TrackStore.pendingMarkers.size() > 0) {
                                                                // Geosearch results are shown only if E lines added
                                                                // pending markers. The mode is set and saved before
                                                                // navigating to the result screen.
                                                                AlertScreen.nextScreen = 9;
                                                                TrackStore.setMode(9);
                                                                TrackStore.saveTrack();
                                                                midlet.navigate((byte) 1);
                                                        }
                                                }
                                        } else {
                                                // Error from the server
                                                TrackStore.lastError = conn.getResponseCode() + ": " + conn.getResponseMessage();
                                                // The HTTP code and message are kept for display,
                                                // and requestStart is zeroed so the watchdog ignores
                                                // the finished request.
                                                connected = false;
                                                requestStart = 0;

                                                // Count the failure
                                                TrackStore.errorCounter++;
                                                // The pass counter drives restore and back-off,
                                                // while TrackStore.errorCounter is a running total.
                                                errorCount++;

                                                // On 501, switch the connection method
                                                if (conn.getResponseCode() == 501) {
                                                        // A 501 is handled as if the server had sent C|1,
                                                        // which moves to the next connection method for the
                                                        // next pass.
                                                        handleCommand("C" + String.valueOf('|') + "1");
                                                }
                                                AppState.logMessage(conn.getResponseCode() + " - " + conn.getResponseMessage(), "WFLD");
                                        }
                                        stepTrace.append('T');

                                        // Outside tracking, the delay stays at its default of 5
                                        // seconds.
                                        if (tracking) {
                                                // Choose the delay before the next request
                                                if (allLocs && allMarkers && paramFlags == 0) {
                                                        // The fast rate applies when enabled and either a
                                                        // C|3 throttle arrived or the last alert has flag 1,
                                                        // is no more than 500 away, and is at most 1000 * 60
                                                        // * 2 = 120,000 ms old.
                                                        if (AppState.useFastRetry
                                                                && (AppState.throttled
                                                                || (TrackStore.lastAlert != null && TrackStore.lastAlert.hasFlag(1)
                                                                && !(TrackStore.lastAlert.distance > 500.0F)
                                                                && (TrackStore.lastAlert.location.time >= (AlertScreen.clockMillis - (1000 * 60 * 2)))))) {
                                                                // Poll four times as fast
                                                                retryDelay = Math.max(4, AppState.retryInterval / 4);
                                                        } else {
                                                                // With a retryInterval of 60 the fast rate is 15
                                                                // seconds; with 12 it would be 3, raised to the
                                                                // minimum of 4.
                                                                retryDelay = AppState.retryInterval;
                                                        }
                                                } else {
                                                        // More data is waiting, send again at once
                                                        retryDelay = 0;
                                                }
                                        }
                                } else {
                                        // Nothing to send, close connections
                                        retryDelay = 2;
                                        // Idle passes mark the worker disconnected, which also
                                        // stops the auto-refresh extension in the wait loop.
                                        connected = false;
                                        try {
                                                stepTrace.append('U');
                                                if (inStream != null) {
                                                        inStream.close();
                                                }
                                                if (outStream != null) {
                                                        outStream.close();
                                                }
                                                if (conn != null) {
                                                        conn.close();
                                                }
                                                stepTrace.append('V');
                                        } catch (Exception e) {
                                                AppState.logMessage(e.toString(), "WCS2");
                                        }
                                }
                        } catch (SecurityException se) {
                                // User cancelled
                                AppState.showMessage("Web Operations Cancelled by User.");
                                // A SecurityException from the connection stops tracking and
                                // empties the queue.
                                stopAndClear();
                                // Clearing the changed flag keeps the loop idle until some action
                                // raises it again, instead of prompting on every pass.
                                AppState.dataChanged = false;
                        } catch (Exception e) {
                                // Any other exception counts as a consecutive error and is
                                // recorded as the last error.
                                errorCount++;
                                TrackStore.lastError = e.toString();

                                stepTrace.append('Z');
                                AppState.logMessage(e.toString(), "W");
                                // The alert is shown only for the first four errors in a row, so
                                // repeated failures stop raising alerts.
                                if (errorCount < 5) {
                                        AlertScreen.showAlert("Web Connection Error!", 3);
                                }

                                TrackStore.errorCounter++;
                                requestStart = 0;
                        }

                        // Restore unsent parameters (if any) to the parameter list
                        synchronized (pendingParams) {
                                // The saved parameters are restored while the error count is still
                                // positive, before the back-off below resets it. The restore
                                // therefore happens even on the fifth error.
                                if (errorCount > 0 && savedParams != null) {
                                        // Restore all parameters (including geographic)
                                        pendingParams.append(savedParams);
                                        paramFlags |= saveFlags;
                                } else {
                                        // Success or an idle pass drops the copy and clears
                                        // sendFlags, so the next pass starts from empty.
                                        savedParams = null;
                                        sendFlags = 0;
                                        saveFlags = 0;
                                }
                        }

                        // State returns to idle for the display before the wait.
                        state = 0;

                        // Clear connection before waiting for next loop
                        if (retryDelay > 5) {
                                // Connections are closed before waits longer than 5 seconds.
                                // Shorter waits leave them to be closed at the start of the next
                                // sending pass.
                                try {
                                        if (inStream != null) {
                                                inStream.close();
                                        }
                                        inStream = null;
                                } catch (Exception e) {
                                        inStream = null;
                                }
                                try {
                                        if (outStream != null) {
                                                outStream.close();
                                        }
                                        outStream = null;
                                } catch (Exception e) {
                                        outStream = null;
                                }
                                try {
                                        if (conn != null) {
                                                conn.close();
                                        }
                                        conn = null;
                                } catch (Exception e) {
                                        conn = null;
                                }
                        }

                        // Back off after five errors in a row
                        if (errorCount > 4) {
                                // Reaching five consecutive errors resets the count and lengthens
                                // the next wait.
                                errorCount = 0;

                                // Wait an extra minute
                                retryDelay = AppState.retryInterval + 60;

                                // Trace letters u and v mark the forced close, kept separate from
                                // the normal close letters.
                                stepTrace.append('u');
                                // Network error, force close of all connections
                                try {
                                        if (inStream != null) {
                                                inStream.close();
                                        }
                                } catch (Exception e) {
                                } // Ignore all exceptions at this point
                                try {
                                        if (outStream != null) {
                                                outStream.close();
                                        }
                                } catch (Exception e) {
                                }
                                try {
                                        if (conn != null) {
                                                conn.close();
                                        }
                                } catch (Exception e) {
                                }
                                stepTrace.append('v');
                        }

                        // W marks that the pass reached the wait.
                        stepTrace.append('W');

                        // Wait until the countdown expires
                        countdown = AlertScreen.nowSeconds + retryDelay;
                        // With a delay of 0 the countdown equals now, so the loop still sleeps
                        // until nowSeconds advances past it.
                        while (countdown >= AlertScreen.nowSeconds) {
                                // Sleep about a second between checks
                                try {
                                        // Sleeping a little under a second means the clock is
                                        // checked at least once per second; interrupts are
                                        // swallowed here.
                                        Thread.sleep(950);
                                } catch (Exception e) {
                                }

                                // Keep waiting while auto refresh is on and all locations are sent
                                if (AppState.autoRefresh && tracking && connected
                                        && (TrackStore.pendingCount == 0 || TrackStore.lastLocationIndex == TrackStore.pendingCount - 1)
                                        && countdown > 0) {
                                        // While auto refresh, tracking and a live connection hold,
                                        // and every pending point is confirmed, the deadline keeps
                                        // moving forward, so only a countdown reset ends the wait.
                                        countdown = AlertScreen.nowSeconds + retryDelay;
                                }
                        }
                }

                
                // On exit we can clean up the stream resources but may not get a response
                state = 0;

                // Reached when TMJ.running goes false. Each close is attempted separately and
                // logged under WCS4.
                try {
                        // Force close of all connections
                        if (inStream != null) {
                                inStream.close();
                        }
                } catch (Exception e) {
                        AppState.logMessage(e.toString(), "WCS4");
                }
                try {
                        if (outStream != null) {
                                outStream.close();
                        }
                } catch (Exception e) {
                        AppState.logMessage(e.toString(), "WCS4");
                }
                try {
                        if (conn != null) {
                                conn.close();
                        }
                } catch (Exception e) {
                        AppState.logMessage(e.toString(), "WCS4");
                }
                // Cleared last, so isRunning turns false only after the connection resources are
                // released.
                running = false;
        }

        /**
         * Handle a single command from the server.
         * @param message a single delimited command, one line of the server response
         */
        private void handleCommand(String message) {
                // Every failure in a line, including missing or non-numeric tokens, is logged
                // under WPL and ends only that line.
                try {
                        // Lines are |-separated. Token 0 is the command letter, and the following
                        // tokens are positional fields.
                        Tokenizer st = new Tokenizer(message, "|");
                        // Surrounding whitespace is trimmed, so a stray carriage return before the
                        // newline does not stop the command from matching.
                        String action = st.token(0).trim();
                        if (action.equals("W")) {
                                // Waypoint save or delete
                                if (st.countTokens() > 3) {
                                        // More than three tokens means a full waypoint: tokens 5
                                        // and 6 are text with <br/> decoded, 1 is the id, 7 to 9
                                        // are coordinates, and 3 and 4 are numeric fields.
                                        Marker newMarker = new Marker(decodeBreaks(st.token(5)), decodeBreaks(st.token(6)),
                                                        false,
                                                        Integer.parseInt(st.token(1)),
                                                        Double.parseDouble(st.token(7)),
                                                        Double.parseDouble(st.token(8)),
                                                        Double.parseDouble(st.token(9)),
                                                        Integer.parseInt(st.token(3)),
                                                        Integer.parseInt(st.token(4)));
                                        // The server sends seconds, and they are stored as
                                        // milliseconds, so 1700 becomes 1,700,000.
                                        newMarker.location.time = Long.parseLong(st.token(10)) * 1000;
                                        // Token 2 is passed to addMarker alongside the marker.
                                        TrackStore.addMarker(newMarker, Integer.parseInt(st.token(2)), false, true, true);
                                } else {
                                        // Waypoint was deleted
                                        TrackStore.removeWaypoint(Integer.parseInt(st.token(2)), Integer.parseInt(st.token(1)));
                                }
                                // Both saves and deletions set the flag, so the run loop triggers
                                // a refresh after a successful reply.
                                needsRefresh = true;
                        } else if (action.equals("L")) {
                                // Location of another user (poll time in token 7, default 120)
                                if (st.token(7).equals("")) {
                                        // An empty token 7 falls back to 120. The value is stored
                                        // in the field and passed into the new marker.
                                        pollInterval = 120;
                                } else {
                                        pollInterval = Integer.parseInt(st.token(7));
                                }
                                // The user marker takes its text from tokens 2 and 3, its id from
                                // token 1, and coordinates from tokens 4 to 6.
                                Marker newMarker = new Marker(decodeBreaks(st.token(2)), decodeBreaks(st.token(3)), true,
                                        Integer.parseInt(st.token(1)),
                                        Double.parseDouble(st.token(4)),
                                        Double.parseDouble(st.token(5)),
                                        Double.parseDouble(st.token(6)),
                                        pollInterval, 0);

                                // Store last update time if available (in token 8/9)
                                if (!st.token(8).equals("") && !st.token(9).equals("")) {
                                        // The time is set only when both parts are present.
                                        // Otherwise the marker keeps the default time set by its
                                        // constructor.
                                        newMarker.location.time = AppState.parseTimestamp(st.token(8), st.token(9));
                                }
                                // Recalculating before adding gives the stored marker current
                                // values derived from its position.
                                newMarker.recalc();

                                TrackStore.addMarker(newMarker, false, true);
                        } else if (action.equals("E")) {
                                // Receive and store the event marker
                                TrackStore.pendingMarkers.addElement(new Marker(
                                        decodeBreaks(st.token(4)), decodeBreaks(st.token(5)),
                                        false, 0,
                                        Double.parseDouble(st.token(6)),
                                        Double.parseDouble(st.token(7)),
                                        Double.parseDouble(st.token(8)),
                                        Integer.parseInt(st.token(2)),
                                        9));
                        } else if (action.equals("O")) {
                                // Load the group options into an array of strings
                                st = new Tokenizer(decodeBreaks(st.token(1)));
                                // The decoded option text is split by a new Tokenizer with its
                                // default delimiters, giving one option per token.
                                String optionList[] = new String[st.countTokens()];

                                for (int i = 0; i < optionList.length; i++) {
                                        optionList[i] = st.nextToken();
                                }
                                // The group index is clamped to the new list. With three options
                                // and groupIndex 5, it becomes min(5, 2) = 2.
                                AppState.groupIndex = (byte) (Math.min(AppState.groupIndex, optionList.length - 1));
                                AppState.optionNames = optionList;

                                // Force the menus to update with the latest list
                                AppState.screenDirty = true;
                        } else if (action.equals("P")) {
                                // Found point
                                if ((sendFlags & RTE_UPLOAD) == 0) {
                                        // The first P line of a reply clears the old POIs and sets
                                        // RTE_UPLOAD, so later P lines in the same reply append.
                                        TrackStore.resetPois();
                                        sendFlags |= RTE_UPLOAD;
                                }
                                PointOfInterest point = new PointOfInterest(
                                        Double.parseDouble(st.token(2)),
                                        Double.parseDouble(st.token(3)),
                                        Double.parseDouble(st.token(4)));
                                // Any non-empty token 5 other than "0" marks the point as flagged.
                                if (!st.token(5).equals("0") && st.token(5).length() > 0) {
                                        point.flagged = true;
                                }
                                // Token 6 must parse as a byte, or the whole line is dropped.
                                point.category = Byte.parseByte(st.token(6));
                                if (st.token(7) != null) {
                                        point.name = decodeBreaks(st.token(7));
                                        // A named point switches poiMode to 1. After a route
                                        // request, the run loop then renames the last POI
                                        // Destination.
                                        TrackStore.poiMode = 1;
                                }
                                if (st.token(8) != null) {
                                        // Token 8 is halved and truncated to a byte, so "7" gives
                                        // scale 3.
                                        point.scale = (byte) (Double.parseDouble(st.token(8)) / 2);
                                }
                                // Added with index -1 and false as the last argument, both passed
                                // straight to TrackStore.addPoi.
                                TrackStore.addPoi(point, -1, false);
                        } else if (action.equals("R")) {
                                // Server result message (success unless it starts with ERROR)
                                TrackStore.lastError = st.token(1);
                                // The comparison ignores case: "Error: bad login" makes serverOk
                                // false, and "OK" makes it true.
                                serverOk = !TrackStore.lastError.toUpperCase().startsWith("ERROR");

                                // Show a third token as a message
                                if (st.countTokens() > 2) {
                                        // A third token is also shown as a message.
                                        AppState.showMessage(st.token(2));
                                }
                        } else if (action.equals("D")) {
                                // Label (incoming in ID/Name format)
                                Label label = new Label(st.token(2).trim(), Integer.parseInt(st.token(1)));
                                // Token 1 is the label id and token 2, trimmed, is its text.
                                TrackStore.addLabel(label, true);
                        } else if (action.equals("F")) {
                                // Alert message
                                Alert alert = new Alert(st.token(3).trim(), Integer.parseInt(st.token(1)), Integer.parseInt(st.token(2)));
                                // After the alert is stored, the screen is driven through
                                // navigation codes 20 and then 19, in that order.
                                TrackStore.addAlert(alert, true);
                                midlet.navigate((short) 20);
                                midlet.navigate((short) 19);
                        } else if (action.equals("M")) {
                                // Display message
                                AppState.showMessage(st.token(2));
                                // Token 2 is shown as a raw message and also as the decoded alert
                                // body. Token 3 equal to "1" selects alert type 2; otherwise type
                                // 1 is used.
                                if (st.token(3) == null) {
                                        AlertScreen.showAlert(st.token(1), decodeBreaks(st.token(2)), (byte) 1, 0);
                                } else {
                                        AlertScreen.showAlert(st.token(1), decodeBreaks(st.token(2)), st.token(3).equals("1") ? (byte) 2 : (byte) 1, 0);
                                }
                        } else if (action.equals("G")) {
                                // Read in the eight group names
                                for (int i = 1; i <= 8; i++) {
                                        // Fills slots 1 to 8 of groupNames. A missing token gets a
                                        // default such as "Group 3".
                                        if (st.token(i) == null) {
                                                AppState.groupNames[i] = "Group " + i;
                                        } else {
                                                AppState.groupNames[i] = st.token(i);
                                        }
                                }
                        } else if (action.equals("T")) {
                                // Read in a tag name
                                int tagNo = Integer.parseInt(st.token(1));
                                // Tag numbers at or beyond the array length are ignored; the
                                // labels are refreshed only when a name was stored.
                                if (tagNo < AppState.tagNames.length) {
                                        AppState.tagNames[tagNo] = st.token(2);
                                        AlertScreen.refreshLabels();
                                }
                        } else if (action.equals("H")) {
                                // Routing features as hex values
                                short[] vv = new short[st.countTokens() - 1];
                                // Gets one value per token after the command letter. Empty tokens
                                // give 0, and the rest are parsed as hexadecimal.
                                for (int i = 0; i < vv.length; i++) {
                                        String hexval = st.token(i + 1);
                                        if (hexval.length() == 0) {
                                                vv[i] = 0;
                                        } else {
                                                // For example, "1F" parses to 31, which
                                                // MapFeature.toShort then converts.
                                                vv[i] = MapFeature.toShort(Integer.parseInt(hexval, 16));
                                        }
                                }
                                // The feature data is replaced before the dependent route data and
                                // layer refresh run, so they see the new values.
                                MapFeature.featureData = vv;
                                AppState.refreshRouteData();
                                RouteLayer.refresh();
                        } else if (action.equals("V")) {
                                // Vector map name
                                AppState.mapMode = (byte) Integer.parseInt(st.token(1));
                                // Token 1 sets the map mode and token 2 the vector map name. The
                                // vector map is then reloaded.
                                AppState.mapName = st.token(2).trim();
                                RouteLayer.reloadVectorMap();
                        } else if (action.equals("A")) {
                                // Routing map name
                                AppState.routeMapName = st.token(2).trim();
                                // Tokens 3 and 4 set the zoom range. They must parse as bytes, or
                                // the line is dropped.
                                AppState.mapMinZoom = Byte.parseByte(st.token(3).trim());
                                AppState.mapMaxZoom = Byte.parseByte(st.token(4).trim());
                                // The literal text "null" clears the name, so the next request
                                // asks for the routing map again.
                                if (AppState.routeMapName.equals("null")) {
                                        AppState.routeMapName = null;
                                }
                                // Resetting and reloading the connection manager applies the new
                                // map and zoom range.
                                ConnectionManager.reset();
                                ConnectionManager.reload(0);
                        } else if (action.equals("C")) {
                                // Control commands from the server
                                if (st.token(1) != null) {
                                        if (st.token(1).equals("1")) {
                                                // Cycles the connection method through 0, 1 and 2:
                                                // method 2 wraps to (2 + 1) % 3 = 0. The message
                                                // shows the method numbered from 1.
                                                AppState.connectionMethod = (byte) ((AppState.connectionMethod + 1) % 3);
                                                AppState.showMessage("HTTP Error - switching to method " + (AppState.connectionMethod + 1));

                                                // Method 2 gets its limits at once. The next sending
                                                // pass also sets limits from the switch at its
                                                // start.
                                                if (AppState.connectionMethod > 1) {
                                                        AppState.largePostLimit = 0;
                                                        AppState.smallPostLimit = 1024;
                                                }
                                        } else if (st.token(1).equals("2")) {
                                                // Normal method specified
                                        } else if (st.token(1).equals("3")) {
                                                // Read by the retry choice at the end of the current
                                                // pass, which then polls at the fast rate.
                                                AppState.throttled = true;
                                        } else if (st.token(1).equals("4")) {
                                                st.token(2);
                                        } else if (st.token(1).equals("5")) {
                                                // User and device details returned
                                                if (st.token(2) != null && st.token(2).length() > 1) {
                                                        // C|5 fields shorter than two characters are
                                                        // ignored, so only real values replace the display
                                                        // name, username and password.
                                                        AppState.displayName = st.token(2);
                                                }
                                                if (st.token(3) != null && st.token(3).length() > 1) {
                                                        AppState.username = st.token(3);
                                                }
                                                if (st.token(4) != null && st.token(4).length() > 1) {
                                                        AppState.password = decodeBreaks(st.token(4));
                                                }
                                                // The device name from token 5 is only shown in the
                                                // success alert and is not stored.
                                                String devName = decodeBreaks(st.token(5));

                                                AlertScreen.showAlert("Login Success!", "Device details set:\n\nUsername: " + AppState.displayName
                                                        + ((devName == null) ? "" : "\nDevice: " + devName) + "\nDevice Code: " + AppState.username + "\n\nSettings Stored.\nUse Menu/Web/Enable Web to activate online functions.", (byte) 1, 0);
                                                // The new credentials are saved straight away,
                                                // passing a null stream to saveSettings.
                                                AppState.saveSettings((OutputStream) null);
                                        } else if (st.token(1).equals("6")) {
                                                // Message passed through from server
                                                AppState.showMessage(st.token(2));
                                        } else if (st.token(1).equals("7")) {
                                                // No destination exists, get rid of the active one
                                                TrackStore.pendingObject = null;
                                        } else if (st.token(1).equals("8")) {
                                                // Server provides the current user level
                                                AppState.userLevel = Byte.parseByte(st.token(2));
                                        } else if (st.token(1).equals("9")) {
                                                // Route type names
                                                String vals[] = new String[st.countTokens() - 2];
                                                // Route type names start at token 2, so
                                                // "C|9|Fast|Short" yields two entries. Two or more
                                                // entries stop run from requesting the lists again.
                                                for (int i = 0; i < vals.length; i++) {
                                                        vals[i] = st.token(i + 2);
                                                }
                                                AppState.routeTypes = vals;

                                                // Select menu needs to refresh with new data
                                                AppState.screenDirty = true;
                                        } else if (st.token(1).equals("10")) {
                                                // Route label options
                                                String vals[] = new String[st.countTokens() - 2];
                                                // Same layout as the route types: all tokens from
                                                // index 2 on become the route label options.
                                                for (int i = 0; i < vals.length; i++) {
                                                        vals[i] = st.token(i + 2);
                                                }
                                                AppState.routeLabels = vals;

                                                // Label options menu needs to be redrawn after load
                                                AppState.screenDirty = true;
                                        } else if (st.token(1).equals("11")) {
                                                // Status text
                                                AppState.statusText = decodeBreaks(st.token(2));
                                                // Decoded status text is stored, and the screen is
                                                // flagged for redraw.
                                                AppState.screenDirty = true;
                                        }
                                }
                        } else if (action.equals("U")) {
                                // User account update
                                if (st.token(1) != null) {
                                        // U|1 stores the device authorization and registers the
                                        // device. The midlet is passed only when not yet
                                        // registered.
                                        if (st.token(1).equals("1") && st.token(2) != null) {
                                                AppState.deviceAuth = st.token(2);
                                                AppState.registerDevice(((AppState.registered) ? null : midlet), false);
                                        } else if (st.token(1).equals("0")) {
                                                // U|0 drops registration and authorization. This
                                                // also brings back the regcode parameter under the
                                                // rule in run.
                                                AppState.registered = false;
                                                AppState.deviceAuth = null;
                                                AppState.screenDirty = true;
                                        }
                                }
                        } else if (action.equals("X")) {
                                // Cell ID location (p1,p2=latlng p3=altitude, p4=distance limit), used when no GPS fix is active
                                if (!GpsState.hasFix && !GpsState.gpsDisabled && AppState.cellIdEnabled) {
                                        // Cell locations are used only without a GPS fix, with GPS
                                        // enabled and with cell ID allowed; parse errors are
                                        // logged under CELLID.
                                        try {
                                                GeoPoint cellId = new GeoPoint(Double.parseDouble(st.token(1)), Double.parseDouble(st.token(2)), Double.parseDouble(st.token(3)));

                                                // Use it when already on cell ID, or when it moved further than the limit
                                                double dist = GeoPoint.distance(LocationSource.cellLocation, cellId);
                                                // Accepted when the fix already comes from cell ID
                                                // (source 4) or when the new point is farther from
                                                // the last cell location than the limit in token 4.
                                                if (GpsState.fixSource == 4 || dist > Double.parseDouble(st.token(4))) {
                                                        AppState.showMessage("Location Updated from CellID " + Format.formatPoint(cellId, 3));
                                                        // The fix fields are written first, then the cell
                                                        // location mirrors them. Its altitude is narrowed to
                                                        // float.
                                                        GpsState.fixLat = cellId.latitude;
                                                        GpsState.fixLon = cellId.longitude;
                                                        GpsState.fixAlt = cellId.altitude;
                                                        GpsState.fixTime.setTime(System.currentTimeMillis());
                                                        GpsState.fixSource = 4;
                                                        LocationSource.cellLocation.latitude = GpsState.fixLat;
                                                        LocationSource.cellLocation.longitude = GpsState.fixLon;
                                                        LocationSource.cellLocation.altitude = (float) GpsState.fixAlt;
                                                        LocationSource.cellLocation.time = System.currentTimeMillis();
                                                        // Copying into the current location makes the next
                                                        // pass send this position.
                                                        GeoPoint.copy(LocationSource.cellLocation, LocationSource.current);
                                                } else {
                                                        // A rejected cell position is only reported, with
                                                        // its distance from the last cell location.
                                                        AppState.showMessage("CellID Location Ignored " + Format.formatPoint(cellId, 3) + " Dist: " + Format.formatDistance(dist));
                                                }
                                        } catch (Exception e) {
                                                AppState.logMessage(e.toString(), "CELLID");
                                        }
                                }
                        }
                } catch (Exception logErr) {
                        // Catching here keeps one bad line from aborting the rest of the reply.
                        AppState.logMessage(logErr.toString(), "WPL");
                }
        }

        /**
         * Shared utility method to perform URL safe encoding
         * @param source the string to encode
         */
        protected static String urlEncode(String source) {
                // null gives an empty string, so optional properties still produce a parameter
                // with an empty value.
                if (source != null) {
                        char ch;
                        StringBuffer output = new StringBuffer(source.length());
                        for (int i = 0; i < source.length(); i++) {
                                ch = source.charAt(i);
                                // Only ASCII letters and digits pass through unchanged; everything
                                // else is escaped.
                                if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                                        output.append((char) ch);
                                } else if (ch < 256) {
                                        output.append("%");
                                        // A leading zero keeps two hex digits: a newline (10)
                                        // becomes "%0a" and a space (32) becomes "%20".
                                        if (ch <= 0xF) {
                                                output.append("0");
                                        }
                                        // Integer.toHexString produces lowercase digits, so ';'
                                        // becomes "%3b".
                                        output.append(Integer.toHexString((int) ch));
                                } else {
                                        // Characters above 255 become an encoded numeric
                                        // reference: U+20AC becomes "%26%238364%3b", which decodes
                                        // to "&#8364;".
                                        output.append("%26%23" + ((int) ch) + "%3b");
                                }
                        }
                        return output.toString();
                } else {
                        // null input gives "".
                        return "";
                }
        }

        /**
         * Utility encoding for XML safety
         * @param input the input string
         */
        private static String xmlEncode(String input) {
                // null gives "", which urlEncode then passes through unchanged.
                if (input != null) {
                        StringBuffer output = new StringBuffer();
                        for (int i = 0; i < input.length(); i++) {
                                char ch = input.charAt(i);
                                // ASCII characters below 128 are kept, including '&' and '<',
                                // which urlEncode escapes afterwards.
                                if (ch < 128) {
                                        output.append((char) ch);
                                } else {
                                        output.append("&#" + ((int) ch) + ";");
                                }
                        }
                        return output.toString();
                } else {
                        // null gives "".
                        return "";
                }
        }

        /**
         * Convert BR tags back to linefeeds for screen display
         * @param value the text to convert
         * @return the converted text
         */
        protected static String decodeBreaks(String value) {
                // Turns each <br/> into a newline, so multi-line server text displays correctly.
                return Tokenizer.replace("<br/>", "\n", value);
        }

        /**
         * Called periodically to time out hanging web requests
         * @param target the thread passed on to the connection monitor
         */
        protected static void cancelStalled(Thread target) {
                // Called from outside the worker, so the worker instance is reached through
                // TMJ.webWorker.
                try {
                        // A request is treated as stalled after more than 15 seconds without
                        // progress: started at 100 and checked at 116 gives 16, which triggers the
                        // interrupt.
                        if (TMJ.webWorker.requestStart > 0
                                && AlertScreen.nowSeconds - TMJ.webWorker.requestStart > 15) {
                                // The interrupt aims to end the blocked call so that run counts an
                                // error and continues.
                                TMJ.webWorker.thread.interrupt();
                                AppState.showMessage("Cancelling Stalled Web Request...");
                        }
                } catch (Exception e) {
                }
                // Each watcher runs in its own try, so a failure in one still lets the next run.
                try {
                        RouteLayer.watch();
                } catch (Exception e) {
                }
                // The thread passed by the caller goes to the connection manager's watcher, not
                // this worker's thread.
                try {
                        ConnectionManager.watch(target);
                } catch (Exception e) {
                }
        }
}
