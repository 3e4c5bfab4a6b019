/*
 * Records audio from the device microphone into a file while a full-screen canvas shows the
 * elapsed time. Start, from the command or a configured key, spawns a background thread. That
 * thread creates a capture player and points its RecordControl at a file in the log folder, named
 * from the current time and the smoothed position. It then polls the stop flag every 137 ms and
 * repaints. Stop and Done only set flags that the thread reads; after commit the thread stores a
 * waypoint if enabled and writes a waypoint sentence, then either returns to the previous screen
 * or offers Start again. open must run before any command, because it sets midlet and the screen
 * to return to.
 */
package ralvaria;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.midlet.MIDlet;

/**
 * The flags below are written by the UI thread (commandAction, keyPressed) and read by the
 * recording thread (run), which clears them again when it finishes.
 */
public final class AudioRecorderCanvas extends Canvas implements Runnable, CommandListener {
    
    private Command startCommand, stopCommand, doneCommand;
    private MIDlet midlet;
    private JourneyCanvas owner;
    private Displayable previousDisplayable;
    private Player player = null;    
    private RecordControl recordControl = null;
    private String encoding;
    
    private Thread recordThread = null;
    private long elapsedMillis = 0;
    private boolean recording = false, finishRequested = false, stopRequested = false, autoStart = false;
    
    public AudioRecorderCanvas(boolean autoStart_passed, JourneyCanvas owner_passed) {
        super();
        
        owner = owner_passed;
        
        // Only the first space-separated token of the property is kept; e.g. "a b c" becomes "a",
        // while a value with no space, or one starting with a space, stays whole, and null stays
        // null.
        encoding = System.getProperty("video.snapshot.encodings");
        
        int index = (encoding == null) ? -1 : encoding.indexOf(" ");
        
        if (index > 0) { encoding = encoding.substring(0, index); }
              
        startCommand = new Command("Start", Command.OK, 1);
        stopCommand = new Command("Stop", Command.OK, 1);
        doneCommand = new Command("Done", Command.CANCEL, 1);
                
        // Stop is not added here: commandAction swaps Start for Stop when recording begins, and
        // run swaps them back after a plain Stop.
        addCommand(startCommand);

        addCommand(doneCommand);

        setCommandListener(this);
        
        autoStart = autoStart_passed;        
    }
    
    /**
     * A key toggles recording if it is configured for action 9, either through a threshold mode
     * slot (slot b reads keyCodes[b + 27], e.g. b = 2 reads keyCodes[29]) or as the zero key.
     * While recording it acts as Done, otherwise as Start; the first matching slot returns early,
     * so the zero-key check is skipped.
     */
    protected final void keyPressed(int keyCode) {
        
        for (int b = 0; b < Settings.thresholdModes.length; b++) {

            if (Settings.thresholdModes[b] == 9 && Settings.keyCodes[b + 27] == keyCode) {
                
                if (recording) {
                    commandAction(doneCommand, null);
                } else {
                    commandAction(startCommand, null);
                }
                
                return;
                
            }
        }
        
        if (Settings.zeroKeyAction == 9 && Settings.keyCodes[0] == keyCode) {
            
            if (recording) {
                commandAction(doneCommand, null);
            } else {
                commandAction(startCommand, null);
            }
        }
    }
    
    /**
     * Saves the screen showing now so Done and the error path can return to it; midlet is needed
     * by commandAction and run to change the display.
     */
    protected final void open(MIDlet m) {
        midlet = m;
        previousDisplayable = Display.getDisplay(m).getCurrent();
        Display.getDisplay(m).setCurrent(this);
        
        // Auto-start takes the same path as the Start command, so recording begins as soon as the
        // canvas is shown.
        if (autoStart) { this.commandAction(startCommand, this); }
        
    }
    
    /**
     * Commands only set flags or start the thread; the recording thread does the stopping and the
     * screen change. Done with no thread running returns at once; with a thread running,
     * finishRequested makes the thread return to the previous screen after committing.
     */
    public final void commandAction(Command command, Displayable displayable) {
        
        if (command == startCommand) {
            
            // Swapping the commands means the menu offers only Stop while the thread runs.
            this.removeCommand(startCommand);
            this.addCommand(stopCommand);
            recordThread = new Thread(this);
            recordThread.start();
            
        } else if (command == stopCommand) {
            
            // Stop ends the capture loop but keeps this canvas shown, so run offers Start again
            // afterwards.
            stopRequested = true;
            
        } else if (command == doneCommand) {
            
            stopRequested = true;
            finishRequested = true;
            
            if (recordThread == null) {
                Display.getDisplay(midlet).setCurrent(previousDisplayable);
            }
            
        }
        
    }
    
    /**
     * The shown state depends on recordThread, not recording: a green "Ready" frame when no thread
     * exists, a red "Recording" frame otherwise, each with the elapsed time centred below the
     * label.
     */
    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        Font bigBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
        g.setFont(bigBoldFont);
        
        if (recordThread == null) {
            g.setColor(0x00CC00);
            g.drawString("Ready to record...", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawRoundRect(3, 3, getWidth() - 7, getHeight() - 7, 12, 12);
                     
            g.setColor(0xFFFFFF);
            
            // elapsedMillis is 0 when idle, both initially and after run resets it, so the idle
            // screen shows a zero duration.
            drawSplitText(g, Formatter.formatDuration(elapsedMillis), bigBoldFont, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM), " ", getWidth() / 2, getHeight() / 2, getWidth(), 1, 16);            
        } else {
            g.setColor(0xFF0000);
            g.drawString("Recording...", getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawRoundRect(3, 3, getWidth() - 7, getHeight() - 7, 12, 12);
            
            g.setColor(0xFFFFFF);
            
            drawSplitText(g, Formatter.formatDuration(elapsedMillis), bigBoldFont, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM), " ", getWidth() / 2, getHeight() / 2, getWidth(), 1, 16);
        }
    }
    
    /**
     * Draws text split at the first splitChar: the part before it in f, shrunk one size if the
     * pair is wider than maxWidth, and the part after it in ff, with the pair centred on x. It
     * returns the combined width. Text without splitChar, or starting with it, is drawn centred as
     * one string, shrunk from large to medium when too wide.
     */
    private static int drawSplitText(Graphics g, String out, Font f, Font ff, String splitChar, int x, int y, int maxWidth, int clipWidth, int cursorRatio) {
		
        Font actualFont = f;
        
    	int i = out.indexOf(splitChar);
		
    	if (i > 0) {

        	String mmss = out.substring(i + 1);
        	String hhmm = out.substring(0, i);

            int w = f.stringWidth(hhmm);
            w += ff.stringWidth(mmss);

            // Shrinking is a single step (large to medium, medium to small); the new width is
            // recomputed but not compared with maxWidth again.
            if (w > maxWidth && f.getSize() == Font.SIZE_LARGE) {
                actualFont = Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_MEDIUM);
                w = actualFont.stringWidth(hhmm) + ff.stringWidth(mmss);
            } else if (w > maxWidth && f.getSize() == Font.SIZE_MEDIUM) {
                actualFont = Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_SMALL);
                w = actualFont.stringWidth(hhmm) + ff.stringWidth(mmss);
            }

            // x becomes the left edge of the centred pair; e.g. x = 120 and w = 100 give 70.
            x = (x - (w / 2));

			g.setFont(actualFont);
			g.drawString(hhmm, x, y, Graphics.LEFT | Graphics.TOP);

			g.setFont(ff);
			
			if (actualFont.getSize() != ff.getSize()) {
                // When the fonts differ in size, the second part moves down by the baseline
                // difference minus one, so both parts sit on about the same baseline.
                y += (actualFont.getBaselinePosition() - ff.getBaselinePosition() - 1);
	    	}

			// Anchored RIGHT at x + w + 1, so the second part ends one pixel past the combined
			// width and starts one pixel after the first part.
			g.drawString(mmss, x + w + 1, y, Graphics.RIGHT | Graphics.TOP);

            return w;
		
    	} else {
            
            int w = f.stringWidth(out);
            
            if (w > maxWidth && f.getSize() == Font.SIZE_LARGE) {
                actualFont = Font.getFont(f.getFace(), f.getStyle(), Font.SIZE_MEDIUM);
                g.setFont(actualFont);
                w = actualFont.stringWidth(out);
            }
            
            g.drawString(out, x, y, Graphics.HCENTER | Graphics.TOP);            

            return w;
	    	
        }
    }
    
    /**
     * Runs on the thread created by Start. Any failure sets message, which sends the end of the
     * method to an error alert on the previous screen. Without a failure, Done returns to the
     * previous screen and Stop offers Start again. The shared flags are reset last so another
     * recording can begin.
     */
    public final void run() {
        
        recording = true;
        long startTime = System.currentTimeMillis();
        
        String message = null;
        
        try {
            player = Manager.createPlayer("capture://audio");
            player.realize();
            
            recordControl = (RecordControl)player.getControl("RecordControl");
        
        } catch (Exception e) {
            // A setup failure is stored in message, which later selects the error alert; the code
            // below still runs.
            Settings.logError(e.toString(), "RCAUD1");
            message = e.toString();
        }
                
        String path = Settings.logFolder;
        // The position is read once, when recording starts, so the file name and the waypoint use
        // where recording began.
        double latitude = JourneyTracker.smoothedPoint.latitude,
                longitude = JourneyTracker.smoothedPoint.longitude,
                accuracy = JourneyTracker.smoothedPoint.altitude;
        
        // The file name combines the formatted timestamp and the latitude and longitude to six
        // decimals with an .amr extension; the waypoint name reuses the same timestamp.
        String mark = Formatter.formatDate(null, 17, false),
                file = "TMJ Audio " + mark + " " + Formatter.formatNumber(latitude, 6) + " " + Formatter.formatNumber(longitude, 6) + ".amr",
                name = "Aud:" + mark;
        
        if (!path.toLowerCase().startsWith("file:///")) { path = "file:///" + path; }
        
        try {
            
            recordControl.setRecordLocation(path + file);		
            recordControl.startRecord();
            player.start();
            
            try {
                // Each pass updates the elapsed time and repaints; the loop ends when Stop or Done
                // sets stopRequested, or when an exception is thrown.
                while (!stopRequested) {
                    Thread.sleep(137L);
                    elapsedMillis = System.currentTimeMillis() - startTime;
                    repaint();
                }
            } catch (Exception e) {}
            
            try {
                // commit finishes writing the recording to its location before the player is
                // closed.
                recordControl.commit();
                player.close();
                
                Settings.logMessage("Audio saved as " + file);
                
                if (Settings.saveToTrack) {

                    Waypoint2 marker = new Waypoint2(name, path + file, false, 0, latitude, longitude, accuracy, 107, 1);
                    // kind is forced negative whatever sign the constructor gave it.
                    marker.kind = -Math.abs(marker.kind);
                    TrackStore.addWaypoint(marker, true, false);
                                    
                }
                
                // Written even when saveToTrack is off.
                Settings.writeWaypointSentence(latitude, longitude, "Audio: " + file);
                
            } catch (Exception e) {
                Settings.logError(e.toString(), "RCAUD3");
                message = e.toString();
            }

        } catch (Exception e) {
            Settings.logError(e.toString(), "RCAUD2");
            message = e.toString();
            
            // Each cleanup call has its own try, so a failing commit still lets the player close.
            try {
                recordControl.commit();
            } catch (Exception ee) {}
            try {
                player.close();
            } catch (Exception ee) {}
        }
        
        if (message != null) {
            
            // The error path always returns to the previous screen, even after a plain Stop, and
            // then raises an alert with the exception text.
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
            JourneyCanvas.setAlertContent("Recording Error!", message, (byte) 8, 0);
            
        } else if (finishRequested) {

            Display.getDisplay(midlet).setCurrent(previousDisplayable);

        } else {
            
            // After a plain Stop the canvas stays shown and offers Start again.
            this.removeCommand(stopCommand);
            this.addCommand(startCommand);
            repaint();
            
        }
        
        // Clearing these marks the recorder idle: paint checks recordThread and keyPressed checks
        // recording.
        elapsedMillis = 0;
        recordThread = null;
        recording = false;
        stopRequested = false;
    }
}
