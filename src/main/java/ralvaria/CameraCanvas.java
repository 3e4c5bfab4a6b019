/*
 * Shows a full-screen camera preview on this canvas and, on Capture, takes a snapshot on a
 * background thread, saves it as a JPEG in the log folder named by time and smoothed position, and
 * records it as a waypoint. startCapture must run first: it stores the MIDlet and the screen to
 * return to, makes the canvas current and builds the player. commandAction starts run() only when
 * no capture thread exists, and Done stops and closes the player and restores the earlier screen.
 * While run() works, the saving field makes paint draw a wait message; afterwards the player is
 * rebuilt and Capture is offered again.
 */
package ralvaria;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public final class CameraCanvas extends Canvas implements Runnable, CommandListener {
    private MIDlet midlet;
    private Command doneCommand;
    private Command captureCommand;
    private Player player = null;
    private Displayable previousDisplay;
    private VideoControl videoControl = null;
    private String snapshotEncoding;
    /**
     * Non-null while a capture thread is running; commandAction uses it to ignore further Capture
     * presses until run() clears it at the very end.
     */
    private Thread captureThread = null;
    /**
     * Set by run() for the duration of a capture so that paint() draws the saving message.
     */
    private boolean saving = false;

    public CameraCanvas() {
        // The property holds a space-separated list of snapshot encodings and only the first is
        // kept, e.g. "encoding=jpeg encoding=png" becomes "encoding=jpeg". If the property is
        // absent the field stays null, which getSnapshot treats as the platform default; a leading
        // space (n == 0) leaves the string whole.
        this.snapshotEncoding = System.getProperty("video.snapshot.encodings");
        int n = -1;
        if (this.snapshotEncoding != null && (n = this.snapshotEncoding.indexOf(" ")) > 0) {
            this.snapshotEncoding = this.snapshotEncoding.substring(0, n);
        }
        Settings.logMessage("Capture format: " + this.snapshotEncoding);
        this.captureCommand = new Command("Capture", Command.OK, 1);
        this.doneCommand = new Command("Done", Command.CANCEL, 1);
        this.addCommand(this.captureCommand);
        this.addCommand(this.doneCommand);
        this.setCommandListener(this);
    }

    /**
     * Shows the camera capture canvas for the given MIDlet, remembering the
     * current display so it can be restored, and starts the video player.
     */
    protected final void startCapture(MIDlet midlet) {
        this.midlet = midlet;
        // Read before setCurrent(this), otherwise the canvas itself would be remembered and Done
        // could not return to the earlier screen.
        this.previousDisplay = Display.getDisplay(this.midlet).getCurrent();
        Display.getDisplay(this.midlet).setCurrent(this);
        // The player is built only after the canvas is current because the video control renders
        // directly into this canvas.
        this.initPlayer();
    }

    /** 
     * Catches command action events on this canvas.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        // Capture hands the slow snapshot and file write to run() on its own thread so the event
        // thread stays free to repaint.
        if (cmd == this.captureCommand) {
            if (this.captureThread == null) {
                this.captureThread = new Thread(this);
                this.captureThread.start();
            }
        } else {
            // Any other command is Done. If initPlayer failed and player is null, the exception is
            // caught here and the previous screen is still restored.
            try {
                this.player.stop();
                this.player.close();
            } catch (Exception e) {
                Exception exc = e;
                e.printStackTrace();
            }
            Display.getDisplay(this.midlet).setCurrent(this.previousDisplay);
        }
    }

    /** 
     * Paints the camera capture canvas display.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // While idle only the black background is drawn; the camera picture comes from the video
        // control, not from this method.
        if (this.saving) {
            g.setColor(0xff0000);
            // The two lines sit just above and just below the vertical centre.
            g.drawString("Saving Image", this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
            // Red rounded border inset 3 pixels from each edge.
            g.drawRoundRect(3, 3, this.getWidth()-7, this.getHeight()-7, 12, 12);
            g.setColor(0xffffff);
            g.drawString("Please wait...", this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Initialises the video player and controls.
     */
    private void initPlayer() {
        // Each teardown and setup step has its own try block so a failure hiding the old control
        // or closing the old player does not stop a new player being created.
        try {
            if (this.videoControl != null) {
                this.videoControl.setVisible(false);
                this.videoControl = null;
            }
        } catch (Exception e) {
            Exception exc = e;
            Settings.logError(e.toString(), "SHWCM1a");
        }
        try {
            if (this.player != null) {
                // Only a running player is stopped.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                this.player.close();
                this.player = null;
            }
        } catch (Exception e) {
            Exception exc = e;
            Settings.logError(e.toString(), "SHWCM1a");
        }
        try {
            // The player must be realized before getControl can return the VideoControl; mode 1 is
            // VideoControl.USE_DIRECT_VIDEO, which draws the preview straight onto this Canvas.
            this.player = Manager.createPlayer("capture://video");
            this.player.realize();
            this.videoControl = (VideoControl)this.player.getControl("VideoControl");
            this.videoControl.initDisplayMode(1, this);
            this.videoControl.setDisplayFullScreen(true);
            this.videoControl.setVisible(true);
            this.player.start();
        } catch (Exception e) {
            Exception exc = e;
            Settings.logError(e.toString(), "SHWCM2");
        }
    }

    /** 
     * Threaded image capture and save to a photo file.
     */
    public final void run() {
        byte[] photoBytes = null;
        // Setting saving and removing Capture happen before the snapshot, so the command is not
        // offered while this run is in progress.
        this.saving = true;
        this.removeCommand(this.captureCommand);
        try {
            if (this.videoControl != null) {
                photoBytes = this.videoControl.getSnapshot(this.snapshotEncoding);
            }
        } catch (Exception e) {
            Exception exc = e;
            Settings.logError(e.toString(), "TKPIC1");
        }
        // The repaint follows the snapshot so the wait message shows while the file is written.
        this.repaint();
        try {
            // A null or empty snapshot skips the save, but the player is still rebuilt and Capture
            // restored below.
            if (photoBytes != null && photoBytes.length > 0) {
                String path = Settings.logFolder;
                String time = Formatter.formatDate(null, 17, false);
                // The file name joins the formatted time with the smoothed latitude and longitude
                // at six decimals, and ".jpg" is appended on open; the shorter "Img:" name becomes
                // the waypoint label.
                String photoFile = "TMJ Photo " + time + " " +
                    Formatter.formatNumber(JourneyTracker.smoothedPoint.latitude, 6) + 
                    " " + Formatter.formatNumber(JourneyTracker.smoothedPoint.longitude, 6);
                String photoName = "Img:" + time;
                if (!path.toLowerCase().startsWith("file:///")) {
                    path = "file:///" + path;
                }
                // FileConnection.create() fails on an existing file, so an existing file with the
                // same name is deleted and reopened first.
                FileConnection fconn = (FileConnection)Connector.open(path + photoFile + ".jpg", Connector.READ_WRITE);
                OutputStream fos = null;
                try {
                    if (fconn.exists()) {
                        fconn.delete();
                        fconn.close();
                        fconn = (FileConnection)Connector.open(path + photoFile + ".jpg", Connector.READ_WRITE);
                    }
                    fconn.create();
                    fos = fconn.openOutputStream();
                    fos.write(photoBytes);
                    // Closing and nulling the stream on success keeps the finally block from
                    // closing it twice; on failure the finally block still closes the stream and
                    // the connection.
                    fos.close();
                    fos = null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ce) {
                        }
                    }
                    fconn.close();
                }
                // The waypoint sentence is written for every saved photo, while the track waypoint
                // below depends on saveToTrack.
                Settings.writeWaypointSentence(JourneyTracker.smoothedPoint.latitude,
                                      JourneyTracker.smoothedPoint.longitude,
                                      "Photo: " + photoFile);
                if (Settings.saveToTrack) {
                    Waypoint2 wp = new Waypoint2(photoName, path + photoFile + ".jpg", false, 0, 
                                                        JourneyTracker.smoothedPoint.latitude,
                                                        JourneyTracker.smoothedPoint.longitude,
                                                        JourneyTracker.smoothedPoint.altitude,
                                                        76, 1);
                    TrackStore.addWaypoint(wp, true, false);
                }
                // Size is whole kilobytes by integer division, e.g. 150000 bytes logs as 146kB.
                Settings.logMessage("Photo (" + (photoBytes.length/1024) + "kB) saved as " + photoFile);
            }
        } catch (Exception e) {
            Exception exc = e;
            Settings.logError(e.toString(), "TKPIC2");
        }
        // The player is rebuilt after every capture; Capture is re-added before captureThread is
        // cleared, so a press in between is still ignored.
        this.initPlayer();
        this.addCommand(this.captureCommand);
        this.captureThread = null;
        this.saving = false;
    }
}
