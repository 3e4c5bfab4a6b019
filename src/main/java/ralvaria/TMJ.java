package ralvaria;

import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level MIDlet for Track My Journey Mobile
 */
public final class TMJ extends MIDlet {
    /**
     * Web connection shared by the application.
     */
    protected static WebSync connection = null;

    /**
     * Flag cleared when the application is being destroyed.
     */
    protected static boolean running = true;

    /**
     * Character string storing status information about what is currently happening.
     */
    protected String statusText = "";

    /**
     * Screen size, 240 by default.
     */
    protected static short screenSize = 240;

    /**
     * Storage for the map tile cache.
     */
    protected static Tile[] mapTiles = null;

    /**
     * Shared byte buffers.
     */
    protected static byte[] tileStatus = null;
    protected static byte[] tileOrder = null;

    /**
     * Command canvas used to provide most input and output.
     */
    private JourneyCanvas canvas = null;

    /**
     * Flag is set when the MIDlet has been created and initialized.
     */
    private boolean started = false;

    /**
     * Constructor stores the application property string, if available.
     */
    public TMJ() {
        // Keeps the existing Settings.keyCodes when the application descriptor has no TMJ-Keycodes
        // entry.
        if (getAppProperty("TMJ-Keycodes") != null) {
            Settings.keyMappingSpec = getAppProperty("TMJ-Keycodes");
        }
    }

    /**
     * Called when app is started or resumed.
     */
    public final void startApp() {
        // startApp also runs on every resume after pauseApp, so this flag limits the splash screen
        // to a single creation.
        if (!started) {
            // Create an initialization canvas to avoid locking up the start process
            // while long initialization events occur.
            new SplashCanvas(this);
            started = true;
        }

        if (canvas != null) {
            // Resume normal processing.
            canvas.suspended = false;
        }
    }

    /**
     * Stores a new screen reference in the MIDlet.
     *
     * @param canvas JourneyCanvas screen instance to use
     */
    protected final void setCanvas(final JourneyCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Called when the app is paused; flags the canvas as paused.
     */
    public final void pauseApp() {
        if (canvas != null) {
            canvas.suspended = true;
        }
    }

    /**
     * Shuts down the application and stores state information.
     *
     * @param forceShutdown unused
     */
    public final void destroyApp(final boolean forceShutdown) {
        if (!started) {  // The MIDlet was not even started; just exit
            return;
        }
        // Clearing started here makes a repeated destroyApp call return at the check above.
        running = false;
        started = false;

        if (connection != null && connection.isActive()) {
            connection.deactivate();
        }

        if (canvas == null) { // Nothing else to do. Finish quickly.
            notifyDestroyed();
            return;
        }
        // Each step below has its own try, so a failure in one step still lets the later saves
        // run. Calling repaint and then serviceRepaints paints the new status before the step
        // blocks.
        canvas.running = false;
        try {
            statusText = "Closing Log File";
            canvas.repaint();
            canvas.serviceRepaints();
            Settings.closeLog();
        } catch (Exception ignored) {}

        try {  // Save cache
            statusText = "Saving Map Cache";
            canvas.repaint();
            canvas.serviceRepaints();
            FileStore.saveMapCache();
        } catch (Exception ignored) {}

        try {  // Save position
            statusText = "Saving Position";
            canvas.repaint();
            canvas.serviceRepaints();
            Settings.saveSettings((OutputStream) null, true);
            Settings.savePosition((OutputStream) null);

        } catch (Exception ignored) {}

        try {
            statusText = "Saving Waypoints";
            canvas.repaint();
            canvas.serviceRepaints();
            TrackStore.saveWaypoints(true, true);
        } catch (Exception ignored) {}

        try {
            statusText = "Saving Track";
            canvas.repaint();
            canvas.serviceRepaints();
            TrackStore.flushTrackBuffer();
        } catch (Exception ignored) {}

        try {
            statusText = "Saving Route";
            canvas.repaint();
            canvas.serviceRepaints();
            TrackStore.saveRoute(true);
        } catch (Exception ignored) {}

        try {
            statusText = "Closing Web Connection";
            canvas.repaint();
            canvas.serviceRepaints();

            // Polls every 250 ms. Up to 10 polls (2.5 s) run before the interrupt, then the shared
            // counter allows 5 more (1.25 s), for at most 3.75 s. If connection is null, isAlive
            // throws and the catch skips to the finally.
            int count = 0;
            while (connection.isAlive() && count < 10) {
                // Give the web thread time to finish.
                try {
                    Thread.currentThread().sleep(250);
                } catch (Exception ignored) {
                }
                count++;
            }

            if (connection.isAlive()) {  // Web thread is still active. Interrupt it and wait.
                connection.interruptThread();
            }

            // Give it some time to shut down.
            while (connection.isAlive() && count < 15) {
                try {
                    Thread.currentThread().sleep(250);
                } catch (Exception ignored) {
                }
                count++;
            }
        } catch (Exception ignored) {
        } finally {
            connection = null;
        }

        // Display ending screen.
        try {
            statusText = "Exiting";
            canvas.repaint();
            canvas.serviceRepaints();
        } catch (Exception ignored) {
        }
        // With canvas null, later startApp or pauseApp calls do not touch the old canvas.
        canvas = null;   // Flag it as dead.
        notifyDestroyed();
    }
}
