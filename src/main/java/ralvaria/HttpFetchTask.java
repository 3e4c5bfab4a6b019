/*
 * Sends a request over HTTPS in a background thread and acts on the text reply. The constructor
 * fixes the endpoint and mode, then starts the thread right away, so `run` begins before the
 * constructor returns. `run` opens the connection and reads the whole body into a `StreamBuffer`,
 * adding each chunk to byte tallies in `TrackStore`. In mode 1 it splits the reply on "|" and
 * either shows a server message or stores license fields in `Settings` and saves them. Failures
 * are logged under separate tags and, in mode 1, shown as an alert.
 */
package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;

public final class HttpFetchTask implements Runnable
{

    private JourneyCanvas owner;
    private boolean useHttps = false;
    private byte mode;
    private String url;
    private Thread worker = null;

    public HttpFetchTask(JourneyCanvas owner, int jVersion, String url, boolean bShowResult)
    {
      this.owner = owner;
      // Setting this to true sends `run` down the `HttpsConnection` branch.
      useHttps = true;
      this.url = url;
      
      //1 = login
      mode = 1;
      // The caller's `url` becomes the query string after the fixed endpoint and "?".
      this.url = "https://secure.hosting.example/store070.php5?" + this.url;
      
      worker = new Thread(this);
      worker.start(); 
    }

    
    public final void run()
    {
        HttpConnection c = null;
        InputStream is = null;
        StreamBuffer comms = null;
        int rc;
        int len = 0;
        HttpsConnection s = null;
        ContentConnection cn = null;

        try
        {
            try
            {
                if (useHttps)
                {
                    // Counted before `open`, so an attempt counts even when opening throws.
                    TrackStore.pendingTrackCount++;
                
                    s = (HttpsConnection)Connector.open(url + WebSync.blankValue());
                    
                    // Getting the response code will open the connection,
                    // send the request, and read the HTTP response headers.
                    // The headers are stored until requested.
                    rc = s.getResponseCode();

                    // Only a 200 reply gets an input stream; for any other code `is` stays null
                    // and the read block is skipped without an alert.
                    if (rc == HttpConnection.HTTP_OK)
                    {
                        cn = (ContentConnection)s;
                        // `getLength` gives the Content-Length header, or -1 when it is unknown;
                        // the result only sizes the buffer.
                        len = (int)cn.getLength();
                        is = s.openInputStream();
                    }
                }
                else
                {
                    TrackStore.pendingTrackCount++;
                    
                    c = (HttpConnection)Connector.open(url + WebSync.blankValue());
                    
                    // Getting the response code will open the connection,
                    // send the request, and read the HTTP response headers.
                    // The headers are stored until requested.
                    rc = c.getResponseCode();

                    if (rc == HttpConnection.HTTP_OK)
                    {
                        cn = (ContentConnection)c;
                        len = (int)cn.getLength();
                        is = c.openInputStream();
                    }
                }
            }
            catch (Exception exc1)
            {
                // Opening or header errors are counted, shown, logged as THP1, and then execution
                // falls through to the null check on `is`.
                TrackStore.pendingRouteCount++;
                showError(exc1.toString());
                Settings.logError(exc1.toString(), "THP1");
            }
            //check the input stream from the connection for use!!!
            if (is != null)
            {
                try
                {
                    // The buffer is sized to the reply length when that is positive; an unknown
                    // length of -1 gives 512.
                    comms = new StreamBuffer(len > 0 ? len : 512); //default buffer if !len

                    int nChunkSize = 0;

                    // Read the response data from the URL
                    while ((nChunkSize = comms.read(is)) > -1)
                    {
                        // Each chunk count from `read` goes to both tallies, and the loop stops
                        // when `read` returns a negative value.
                        TrackStore.webBytesReceivedTally = TrackStore.webBytesReceivedTally + nChunkSize;
                        TrackStore.webBytesReceived = TrackStore.webBytesReceived + (long)nChunkSize;
                    
                        // Yielding between chunks lets other threads, such as the UI, run during a
                        // long download.
                        try { Thread.yield(); } catch (Exception e) {}//allow other threads to run
                    }

                    // Counted only when the whole body has been read without an exception.
                    TrackStore.webReplyCount++;
                    if (mode == 1)
                    {
                        DelimitedReader dr = new DelimitedReader(new String(comms.getData(), 0, comms.size()), "|");
                        
                        // A reply such as "M|Note|Hi|1" shows an alert titled Note with text Hi at
                        // level 2; any other fourth token gives level 1.
                        if (dr.countTokens() > 2 && dr.getToken(0).equals("M")) //Server message
                        {
                            Settings.logMessage(dr.getToken(2));
                            
                            // A null fourth token takes the default level 1.
                            if (dr.getToken(3) == null) //no message level given
                            {
                                JourneyCanvas.setAlertContent(dr.getToken(1),dr.getToken(2), (byte) 1,0);
                            }
                            else
                            {
                                JourneyCanvas.setAlertContent(dr.getToken(1),dr.getToken(2), (dr.getToken(3).equals("1") ? (byte) 2 : (byte) 1),0);
                            }
                        }
                        else if (dr.countTokens() > 5 && dr.getToken(0).equals("C") && dr.getToken(1).equals("5"))
                        {
                            //Allow version 5 only
                            if (dr.getToken(2) != null && dr.getToken(2).length() > 0) Settings.licenseEmail = dr.getToken(2);
                            // Each license field is replaced only by a non-empty token, so a blank
                            // field keeps the stored value.
                            if (dr.getToken(3) != null && dr.getToken(3).length() > 0) Settings.licenseUser = dr.getToken(3);
                            if (dr.getToken(4) != null && dr.getToken(4).length() > 0) Settings.licenseCode = WebSync.replaceBreaks(dr.getToken(4));
                            // A null device token gives no device line; otherwise it is shown
                            // after a "Device:" label.
                            String deets = WebSync.replaceBreaks(dr.getToken(5));
                            
                            if (deets == null) deets = ""; else deets = "\nDevice: " + deets;

                            // The alert reads the fields back from `Settings`, so it shows stored
                            // values wherever the reply left a field blank.
                            JourneyCanvas.setAlertContent("Login Success!", "Device details set:\n\nUsername: " + Settings.licenseEmail + deets + "\nDevice Code: " + Settings.licenseUser + "\n\nSettings Stored.\nUse Menu/Web/Enable Upload to activate online functions.", (byte) 1,0);
                            
                            // Runs after every field is set, so the save sees the new license
                            // values.
                            Settings.saveOptions((OutputStream) null);
                        }
                    }
                    // Prints the whole body to the console for every 200 reply, whether or not it
                    // matched a known format.
                    System.out.println(new String(comms.getData(), 0, comms.size()));
                }
                catch (Exception exc2)
                {
                    // Read or parse failures are logged as THP2 with no alert.
                    TrackStore.pendingRouteCount++;
                    Settings.logError(exc2.toString(), "THP2");
                }
            }
        }
        catch (Throwable tx)
        {
            // Catches any `Throwable`, including errors that the inner catches do not handle.
            Settings.logError(tx.toString(), "THP");
            showError(tx.toString());
        }
        finally {
            // Each close has its own try, so one failure does not skip the rest; `cn` is the same
            // object as `c` or `s`.
            try {if (is != null) is.close();} catch (Exception e) {}
            try {if (c != null) c.close();} catch (Exception e) {}
            try {if (s != null) s.close();} catch (Exception e) {}
        }
    }


    /**
     * Shows an alert only in mode 1; in other modes nothing is shown.
     */
    private void showError(String error)
    {
        if (mode == 1)
        {
            //logon
            JourneyCanvas.setAlertContent("Connection Error", "Unable to establish secure connection to TMJ website!\n\n>Error detail:\n" + error, (byte) 8,0);
        }
    }
    
 
}
