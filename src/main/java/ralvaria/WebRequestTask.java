/*
 * Sends one HTTP or HTTPS GET on a thread started by the constructor, then interprets the reply.
 * The mode picks the endpoint and how the body is used. In modes 1 and 2, a reply starting with
 * "M" shows a message alert, and a "C|5" reply stores the username, device code and details and
 * saves settings. Request, error, byte and chunk counters on TrackStore are updated along the way.
 * The finally block closes whichever stream and connection were opened.
 */
package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

public final class WebRequestTask implements Runnable {
    
    private AlertScreen owner;
    /**
     * Chooses HttpsConnection over HttpConnection and the wording of connection-error alerts.
     */
    private boolean secure = false;
    private byte mode; // 1 = store | 2 = connection test (shows error response) | 3 = store test
    private String url;
    
    private Thread thread = null;
    
    /**
     * The thread starts before the constructor returns. For modes 1 to 3, url_passed is the query
     * string appended to a fixed endpoint; any other mode uses url_passed as the whole URL.
     */
    public WebRequestTask(AlertScreen owner, int mode_passed, String url_passed, boolean secure_support_passed) {
        this.owner = owner;
        secure = secure_support_passed;
        url = url_passed;
        mode = (byte)mode_passed;
                
        if (mode_passed == 1) {
            url = "https://www.routelog.example/store079.php?" + url_passed;
        } else if (mode_passed == 2) {
            url = "https://www.routelog.example/connectiontest.php5?" + url_passed;
        } else if (mode_passed == 3) {
            url = "https://www.routelog.example/storetest.php5?" + url_passed;
        }

        thread = new Thread(this);
        thread.start();        
    }
    
    public final void run() {
        HttpConnection connection = null;
        HttpsConnection secure = null;
        InputStream inputStream = null;
        int length = 0;
        
        try {
            try {
                int responseCode = 0;
                String respMessage = null;
                
                // Both branches count the request and read the status; the body stream is opened
                // only on HTTP 200, so any other status leaves inputStream null and skips parsing
                // below.
                if (this.secure) {
                    TrackStore.requestCount++;
                    secure = (HttpsConnection)(Connector.open(url + WebWorker.emptyString()));
                    responseCode = secure.getResponseCode();
                    respMessage = secure.getResponseMessage();
                    if (responseCode == HttpConnection.HTTP_OK) {
                        length = (int)secure.getLength();
                        inputStream = secure.openInputStream();
                    }
                    
                } else {
                    TrackStore.requestCount++;
                    connection = (HttpConnection)(Connector.open(url + WebWorker.emptyString()));
                    responseCode = connection.getResponseCode();
                    respMessage = connection.getResponseMessage();
                    if (responseCode == HttpConnection.HTTP_OK) {
                        length = (int)connection.getLength();
                        inputStream = connection.openInputStream();
                    }
                    
                }
                
                // A zero code means no status was read. A non-200 code is counted and logged, and
                // in connection-test mode (2) it is shown to the user when a message is present.
                if (responseCode != 0) { 
                    if (responseCode != HttpConnection.HTTP_OK) { 
                        TrackStore.errorCount++;
                        
                        AppState.log("Web Response: " + responseCode + " " + respMessage);
                        
                        if (mode == 2 && respMessage != null) { AlertScreen.alert("Connection Problem", "Connection Response code:\n" + responseCode + " " + respMessage + "\n", (byte) 8, 0); } // Test Connection 
                    }
                }
                
            } catch (SecurityException se) {
                
                // A SecurityException is treated as the user refusing network access: it is
                // counted and logged, and uploads are switched off through AppState.uploadEnabled.
                AppState.log("Web Operations Cancelled by User.");
                TrackStore.errorCount++;
                AppState.uploadEnabled = false;
                
            } catch (Exception e) {
                
                TrackStore.errorCount++;
                
                showConnectionError(e.toString());
                
                AppState.logError(e.toString(), "THP1");
                
            }

            if (inputStream != null) {
                
                try {
                    
                    // Sized to the Content-Length when the server gives one; getLength returns -1
                    // when it is unknown, which gives 512.
                    ChunkReader cr = new ChunkReader((length > 0 ? length : 512));
                                                                        
                    int read = 0;

                    // Reads until readChunk returns a negative value, adding each chunk to both
                    // byte counters; yield lets other threads run between reads. chunks then rises
                    // once per response, not once per read.
                    while ( (read = cr.readChunk(inputStream)) > -1 ) {

                        TrackStore.bytesRead += read;
                        TrackStore.totalBytes += read;

                        
                        try { Thread.yield(); } catch (Exception ex) {}
                        
                    }
                    
                    TrackStore.chunks++;

                    ChunkReader chunkReader = cr;
                    
                    if (mode == 1 || mode == 2) { // store | connection test
                        
                        // The body is split on "|". An "M" reply carries the title in token 1, the
                        // message with encoded breaks in token 2, and an optional token 3, where
                        // "1" selects alert type 2 instead of 1; e.g. "M|Hi|Saved|1" shows "Saved"
                        // titled "Hi" as type 2.
                        Tokenizer t = new Tokenizer(new String(chunkReader.data(), 0, chunkReader.length()), "|");
                        
                        if (t.count() > 2) {
                            
                            if (t.token(0).equals("M")) {
                                
                                String message = WebWorker.decodeBreaks(t.token(2));
                                String title = "";
                                byte alertType = (byte) 1;

                                if (t.token(3) == null) {
                                    
                                    title = t.token(1);
                                    alertType = (byte) 1;

                                } else {

                                    title = t.token(1);

                                    if (t.token(3).equals("1")) {
                                        alertType = (byte) 2;
                                    } else {
                                        alertType = (byte) 1;
                                    }
                                }

                                AlertScreen.alert(title, message, alertType, 0);
                                                                    
                            } else if (t.count() > 5) {
                                
                                if (t.token(0).equals("C") && t.token(1).equals("5")) {
                                    
                                    if (t.token(2) != null && t.token(2).length() > 0) { AppState.username = t.token(2); }
                                    if (t.token(3) != null && t.token(3).length() > 0) { AppState.deviceCode = t.token(3); }
                                    if (t.token(4) != null && t.token(4).length() > 0) { AppState.deviceDetails = WebWorker.decodeBreaks(t.token(4)); }
                                    
                                    String device = WebWorker.decodeBreaks(t.token(5));

                                    // The device line is left out of the alert when decodeBreaks
                                    // returns null.
                                    if (device == null) { device = ""; }
                                    else { device = "\nDevice: " + device; }

                                    AlertScreen.alert("Login Success!", "Device details set:\n\nUsername: " + AppState.username + device + "\nDevice Code: " + AppState.deviceCode + "\n\nSettings Stored.\nUse Menu/Web/Enable Upload to activate online functions.", (byte) 1, 0);
                                    // Settings are saved right after the alert, with null passed
                                    // as the stream.
                                    AppState.saveSettings((OutputStream) null);
                                    
                                }
                                
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    
                    // Errors while reading or parsing the body are counted and logged but show no
                    // alert.
                    TrackStore.errorCount++;
                    AppState.logError(e.toString(), "THP2");
                    
                }
            }
            
        } catch (Throwable re) {
            
            // Catches any Throwable not handled inside, Errors included, then logs it and shows
            // the connection-error alert.
            AppState.logError(re.toString(), "THP");
            showConnectionError(re.toString());
            
        } finally {
            
            // Each close has its own try, so a failure closing one does not skip the rest; only
            // one of connection and secure is ever opened.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {}
            
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {}
            
            try {
                if (secure != null) {
                    secure.close();
                }
            } catch (Exception e) {}

        }
    }
    
    /**
     * The two alerts differ only in naming a secure connection when the secure field is set.
     */
    private void showConnectionError(String errorDetail) {
        if (secure) {
            AlertScreen.alert("Connection Error", "Unable to establish secure connection to TMJ website!\n\n>Error detail:\n" + errorDetail, (byte) 8, 0);
        } else {
            AlertScreen.alert("Connection Error", "Unable to establish connection to TMJ website!\n\n>Error detail:\n" + errorDetail, (byte) 8, 0);
        }
    }
}
