/*
 * Reads NMEA sentences from a GPS source on a background thread and passes each complete sentence,
 * without its checksum, to an NmeaReader queue. The constructor starts the thread at once. run
 * opens a comm:, file: or other Connector URL and reads bytes in a polling loop. It assembles the
 * text between '$' and the two characters after '*', and keeps going until stop(), a no-data
 * timeout or the expiry check sets the volatile stop flag. Status text, source type and the
 * received flag are published through static fields, and on exit run clears connection and speed
 * state in TrackStore. Only the constructor starts run, so reconnecting needs a new instance.
 */
package ralvaria;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

public final class BluetoothGpsReader implements Runnable
{
    /**
     * Part of sourceUrl after the first '#', or all of it when there is no '#'; used for the
     * scheme tests and in error logs.
     */
    private String connectionUrl = "";
    /**
     * Full string as passed in, including any text before '#'; this is the value moved to the
     * front of Settings.recentGpsDevices.
     */
    private String sourceUrl = null;  
    protected static String ggaSatellitesText = "";
    protected static String hdopText = "";
    protected static String vdopText = "";
    protected static String pdopText = "";
    protected static String ggaFixQuality = ""; 
    protected static String ggaLatText = "";
    protected static String ggaLatHemisphere = "";
    protected static String ggaLonHemisphere = "";
    protected static String ggaLonText = "";
    protected static String ggaAltitudeText = "";
    protected static String ggaTimeText = ""; 
    protected static String rmcDateText = Formatter.formatDate(null, 5, false);
    protected static String rmcSpeedText = "";
    protected static String rmcCourseText = "";
    protected static long startTimeMillis = System.currentTimeMillis();
    protected static double latitude = 0.0;
    protected static double longitude = 0.0;
    protected static double altitude = 0.0;
    protected static float horizontalAccuracy = 50;
    protected static float verticalAccuracy = 50;
    protected static float speed = 0;
    protected static float heading = 0;
    protected static int fixTimeCode = 0;
    protected static int satellitesUsed = 0;
    
    /**
     * Set to the source type code (1 stream, 3 comm, 5 file) each time a sentence is enqueued.
     */
    protected static byte connectionType = 0;
    protected static String lastGgaSentence = "";
    protected static String lastRmcSentence = "";
    protected static String statusMessage = "GPS\u00a0Not\u00a0Connected";
    protected static Date lastDataTime = new Date();
    protected static boolean fixValid = false, fixTimeValid = false, altitudeValid = false, speedCourseValid = false;
    protected static boolean sentenceReceived = false;
    /**
     * 30 slots, each set to an empty string by the constructor.
     */
    private String[] recentLines = new String[30];
    protected static short[] satelliteIds = new short[50];
    protected static short maxSignal = 10;
    protected static boolean[] satelliteInUse = new boolean[50]; 
    protected static int satellitesInView = 0;
    protected static PositionHistory satellites[] = new PositionHistory[50];
    /**
     * running is set before the thread starts and cleared only after run's cleanup; connected is
     * true only from stream opening until run ends.
     */
    protected boolean running = false;
    protected boolean connected = false;
    /**
     * Volatile because stop() writes it from another thread while the loop reads it once per
     * iteration; the loop also sets it itself on timeout or the expiry check.
     */
    private volatile boolean stopRequested = false;

    private Thread readerThread = null; 
    
    protected static int locationUpdatesReceived = 0;
    protected static int locationExceptions = 0;
    protected static int locationRetried = 0;
    protected static int timeoutExceptions = 0;
    protected static String lastConnector = null;
        
    /**
     * sourceUrl must be non-null, since run calls indexOf on it; a null ends up as a logged error
     * and a run that never connects.
     */
    public BluetoothGpsReader(String sourceUrl) 
    {
        Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        readerThread = null;
        this.sourceUrl = sourceUrl;
        // Set before start() so running is already true when the constructor returns.
        running = true;
        for (int i = 0; i < 30; i++)
            recentLines[i] = "";
        readerThread = new Thread(this, "GPSR");
        readerThread.start();
    }

    
    /**
     * Any exception is logged with operationCount and the URL, and cleanup still runs. The
     * disconnect tune plays only when a connection was made and the loop ended without
     * stopRequested, i.e. through an exception, not through stop(), timeout or expiry.
     */
    public final void run() 
    {
        Connection connection = null;
        InputStream inputStream = null;
        int result = 0, sourceType = 0, trackPointIndex = 0;
        int lastFrameTime = JourneyCanvas.frameCounter2;
        byte[] buffer = new byte[Settings.mapMaxSize];
        boolean connectionFinished = false;
        // True means polling stream mode; file: sources clear it and use fixed 48-byte reads
        // instead.
        boolean readFile = true;
        NmeaReader decoder = new NmeaReader();
        
        // Records the last step reached (1 open, 2 start string, 3 and 4 comm input, 5 streams
        // ready, 6 to 10 inside the loop), so error logs show where a failure happened.
        int operationCount = 0;
        Settings.logMessage("Starting BT");
        
        try 
        {
            connected = false;
            statusMessage = "BT\u00a0GPS\u00a0Connecting...";
            connectionFinished = false;
            
            // For example "Name#comm:COM1" gives "comm:COM1".
            if (sourceUrl.indexOf("#") >= 0)
                connectionUrl = sourceUrl.substring(sourceUrl.indexOf("#") + 1);
            else
                connectionUrl = sourceUrl;

            // Open the connection
            if (connectionUrl != null && connectionUrl.startsWith("comm:"))
                connection = (CommConnection) Connector.open(connectionUrl);
            else if (connectionUrl != null && connectionUrl.startsWith("file:"))
                connection = (FileConnection) Connector.open(connectionUrl, Connector.READ);
            else
                connection = (StreamConnection) Connector.open(connectionUrl);
            operationCount = 1;
            // If COMM port
            if (connectionUrl != null && connectionUrl.startsWith("comm:"))
            {   
                sourceType = 3;
                
                try
                {
                    Settings.logMessage("Starting SE HGE-100");
                    // The comm: device is sent "$STA\r\n" before any reading; the output stream is
                    // closed in finally whether or not the write succeeds.
                    DataOutputStream outputStream = ((OutputConnection) connection).openDataOutputStream();
                    try
                    {
                        operationCount = 2;
                        // Write start string
                        outputStream.write("$STA\r\n".getBytes()); 
                        outputStream.flush(); 
                    }
                    finally
                    {
                        outputStream.close();
                    }
                    
                    operationCount = 3;
                    inputStream = ((InputConnection) connection).openInputStream();
                    operationCount = 4;
                    Settings.gpsFromFile = false;
                }
                catch (Exception e) { Settings.logError(e.toString(), "HGE-100:" + operationCount); throw e; }
            }
            // If a file
            else if (connectionUrl != null && connectionUrl.startsWith("file:"))
            {   
                sourceType = 5;
                inputStream = ((FileConnection) connection).openInputStream();
                readFile = false;
                Settings.gpsFromFile = true;
            }
            else
            {
                sourceType = 1;
                inputStream = ((InputConnection) connection).openInputStream();
                Settings.gpsFromFile = false;
            }
            operationCount = 5;

            connected = true;
            // Reset once per successful connection, before any data is read.
            TrackStore.lastSunUpdateSeconds = 0;
            int startPos;
            
            StringBuffer inputString = new StringBuffer(Settings.mapMaxSize);
            
            // Move-to-front: with [A,B,C], reconnecting to C finds index 2 and shifts to [C,A,B];
            // a new D gets index 3, clamped to 2, giving [D,A,B] with C dropped.
            for (startPos = 0; startPos < Settings.recentGpsDevices.length; startPos++)
                if (Settings.recentGpsDevices[startPos] != null && sourceUrl.equals(Settings.recentGpsDevices[startPos]))
                    break;

            startPos = Math.min(startPos, Settings.recentGpsDevices.length-1);
            for (int i = startPos; i >0 ; i--)
                Settings.recentGpsDevices[i] = Settings.recentGpsDevices[i-1];
            Settings.recentGpsDevices[0] = sourceUrl;                    
            
            Settings.gpsRequested = true;
            
            do 
            {
                // Stream sources: read only what is currently available
                if (readFile)
                {
                    operationCount = 6;
                    // available() is capped at the buffer size, so read never asks for more than
                    // buffer holds; 0 means sleep and retry.
                    result = Math.min(inputStream.available(), Settings.mapMaxSize);
                    if (result > 0) 
                    {
                        result = inputStream.read(buffer, 0, result);
                        // Adds the number of bytes read to TrackStore.gpsBytesRead.
                        if (result > 0)
                            TrackStore.gpsBytesRead += (long) result;
                        // The first read with data switches status to Connected only once and sets
                        // jumpHoldUntil five frames ahead; the tune is skipped if a stop is
                        // already pending.
                        if (!connectionFinished) 
                        {
                            connectionFinished = true;
                            JourneyTracker.jumpHoldUntil = JourneyCanvas.frameCounter2 + 5;
                            statusMessage = "BT\u00a0GPS\u00a0Connected";
                            if (Settings.soundEnabled && !stopRequested)
                                new MidiPlayer("/res/btcon.mid");
                        }
                        
                        lastFrameTime = JourneyCanvas.frameCounter2;    
                    } 
                    // Nothing available yet
                    else 
                        try { Thread.sleep(Settings.markerSize); } catch (InterruptedException ie) { }
                    operationCount = 7;
                } 
                // File source: read a fixed-size block at a time
                else
                {
                    operationCount = 8;
                    try  
                    {
                        // At end of file read returns -1, and any exception becomes 0; both fall
                        // through to the result <= 0 branch.
                        result = inputStream.read(buffer, 0, 48);
                        if (result > 0)
                            TrackStore.gpsBytesRead += (long) result;
                        if (!connectionFinished) 
                        {
                            connectionFinished = true;
                            JourneyTracker.jumpHoldUntil = JourneyCanvas.frameCounter2 + 5;
                            statusMessage = "BT\u00a0GPS\u00a0Connected";
                            if (Settings.soundEnabled && !stopRequested)
                                new MidiPlayer("/res/btcon.mid");
                        }
                        
                        // Updated after every file read attempt, including ones that returned no
                        // bytes.
                        lastFrameTime = JourneyCanvas.frameCounter2;    
                    } 
                    catch (Exception e) { result = 0; }
                    
                    operationCount = 9;
                    // Pause between block reads
                    try { Thread.sleep((int) Settings.markerSize); } catch (InterruptedException ie) { }                   
                }
                
                if (result <= 0)
                {   
                    // If nothing received for longer than the timeout
                    if (JourneyCanvas.frameCounter2 - lastFrameTime > Settings.labelOffset)
                    {
                        Settings.logMessage("No BT Data - disconnecting...");
                        stopRequested = true;
                    }
                }
                else 
                {
                    operationCount = 10;
                    for (int i = 0; i < result; i++) 
                    {
                        // A '$' always starts a new sentence, discarding any unfinished text.
                        if (buffer[i] == (byte) '$') 
                        {
                            inputString.delete(0, inputString.length());
                            inputString.append('$');
                        } 
                        else
                        {
                            // The length test keeps short fragments from matching. '*' three from
                            // the end means both checksum characters are already stored, so the
                            // next byte, normally the CR of NMEA's CR LF, completes the sentence
                            // and is not itself stored. For "$GPRMC,...*hh" followed by CR, the
                            // "$GPRMC,..." text is enqueued.
                            if (inputString.length() > 10 && inputString.charAt(inputString.length() - 3) == '*')  
                            {
                                Settings.logLine(inputString + "\n");                                

                                // Strips "*hh"; the checksum is not verified here.
                                inputString.setLength(inputString.length() - 3);
                                
                                connectionType = (byte) sourceType;
                                // connectionType is updated before the sentence is queued, so it
                                // describes the source of each sentence handed over.
                                decoder.enqueue(inputString.toString());
                                inputString.delete(0, inputString.length());
                                sentenceReceived = true;
                            }
                            else
                            {
                                // Bytes of 32 or below are dropped: spaces, CR, LF and other
                                // control characters, and also bytes above 127, which are negative
                                // as signed Java bytes.
                                if (buffer[i] > 32)
                                    inputString.append((char)buffer[i]);
                            }
                        }
                    }
                }
                
                // Ends the session once lastDataTime is later than Settings.licenseExpiry,
                // compared in milliseconds.
                if (lastDataTime.getTime() > Settings.licenseExpiry)
                    stopRequested = true;
            }
            while (!stopRequested);

            // Cleared here for a normal loop exit and again after cleanup for every exit path.
            sentenceReceived = false;
            Settings.logMessage("Resetting BT");
                        
            // Only file sources clear gpsFromFile, since only they set it true.
            if (connectionUrl != null && connectionUrl.startsWith("file:"))
                Settings.gpsFromFile = false;
        }
        catch (IOException ioe) { Settings.logError(ioe.toString(), "BT Error " + operationCount + " " + connectionUrl); }
        catch (Exception e) { Settings.logError(e.toString(), "BT Error " + operationCount+ " " + connectionUrl); }
        finally 
        {
            statusMessage = "BT\u00a0GPS\u00a0Disconnecting";
            // Either stream may still be null if opening failed; the resulting exception is
            // swallowed, like any close error.
            try { inputStream.close(); } catch (Exception e) { }
            try { connection.close(); } catch (Exception e) { }
        }
        
        // Play this tune if it actually connected
        if (connectionFinished && Settings.soundEnabled && !stopRequested)
            new MidiPlayer("/res/btdisc.mid");
                
        // Clears shared state so other readers see no connection, no fix and zero speeds.
        running = false;
        connected = false;
        sentenceReceived = false;
        fixValid = false;
        TrackStore.currentSpeed = 0.0;
        TrackStore.smoothedSpeed = 0.0;
        TrackStore.peakSpeed = 0.0;
        
        statusMessage = "BT\u00a0GPS\u00a0Disconnected";
        
        Settings.logMessage("Stopping BT");
    }

    /**
     * Only sets the flag; run notices it at the end of its current iteration, after any pending
     * read or sleep returns.
     */
    public final void stop() { stopRequested = true; }
}
