/*
 * Shows a startup splash screen with two progress bars while a background thread loads the
 * application's data in a fixed order, then shows terms of use and finally hands the display to a
 * journey canvas. The constructor sets this canvas as current and starts that thread. run passes
 * this canvas to each loader and calls advancePhase after each stage to grow the lower, overall
 * bar; the public setStatus and setProgress set the status text and the upper, per-stage bar,
 * which paint draws. Key and pointer input scroll the terms panel, and commandAction sets
 * licenseAccepted, which run polls before building the journey canvas.
 */
package ralvaria;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable, CommandListener{

	/*** FIELDS ***********************************************************/
	private int width;
	private int height;
	private MIDlet midlet = null;
	/**
	 * Same object as midlet, kept with its TMJ type so setCanvas and destroyApp can be called.
	 */
	private TMJ midlet2 = null;
	private Thread animThread;
	private Display display = null;

	// Progress bar variables
	private double progress = 0.0;
	/**
	 * Fraction of the overall bar already filled; each advancePhase call adds step to it.
	 */
	private double animPhase =0.0;
	/**
	 * Share of the overall bar that one load stage fills; run sets it to 1/9.
	 */
	private double step = 0.2;
	
	private String statusText = "";
	/**
	 * When not null, paint shows this text in place of the status text.
	 */
	private String errorText = null;
	
	/**
	 * X position of the small marker that paint moves one pixel per repaint.
	 */
	private int sweepX = 0;
	/**
	 * Set by setProgress for a negative value; paint then draws a moving block instead of a filled
	 * bar.
	 */
	private boolean indeterminate = false;
	private boolean navActive = false;
	/**
	 * Set by the star key; paint shows a trailing asterisk, and run clears the stored track and
	 * route if it is set once loading ends.
	 */
	protected boolean busy = false;
	
	private boolean licenseAccepted = false;
	/**
	 * Not null while the terms are on screen; paint draws it in place of the splash, and keys and
	 * pointer presses scroll it.
	 */
	private TextPanel termsScreen = null;
	private Command acceptCommand = null;
	private Command declineCommand = null;
	private Command extraCommand = null;


	

	/*** CONSTRUCTOR ******************************************************/
	/**
	 * Constructs the form.
	 * @param     midlet	the MIDlet that controls this form.
	 */
	public SplashCanvas(TMJ midlet) {
		
		try {
			this.midlet = midlet;
			// The same flag later makes run skip the terms, so a fixed orientation goes straight
			// to full screen.
			if (Settings.mapOrientationFixed) this.setFullScreenMode(true);
			Settings.appVersion = this.midlet.getAppProperty("MIDlet-Version");
			Settings.checkUtf8Support();
			midlet2 = midlet;
			width = this.getWidth();
			height = this.getHeight();
			TMJ.screenSize = (short) width;
			display = Display.getDisplay(this.midlet);
			// The canvas is made current before the thread starts, so repaints from the loading
			// stages are visible.
			display.setCurrent(this);
			animThread = new Thread(this);
			animThread.start();
		} catch (Exception e) {
			// A failure here is kept for paint to show as the status line.
			errorText = e.toString();
		}
	}
	
	public final void paint(Graphics graphics) {
		if( errorText != null ) statusText = errorText;
		try {
			// The terms panel covers the splash until it has been accepted.
			if( termsScreen != null && licenseAccepted == false ){
				termsScreen.paint(graphics, 0xFFFFFF, 0x000088);	
			} else {
				graphics.setColor(0xDDEEFF);
				graphics.fillRect(0, 0, width, height);
				graphics.setColor(0x000000);
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				graphics.drawString("MOBILE",width / 2,height / 4,Graphics.TOP | Graphics.HCENTER);
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				graphics.setColor(0x000088);
				graphics.drawString("Wayfarer",width / 2,height / 4,Graphics.BOTTOM | Graphics.HCENTER);
				// Show busy marker
				graphics.setColor(0x888888);
				graphics.drawString("Please Wait..." + ((busy)?"*":""),width / 2,height / 2,Graphics.BASELINE | Graphics.HCENTER);
		
				// Draw copyright statement and jar version
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				graphics.setColor(0x000000);
				graphics.drawString("(c) 2009 Wayfarer Software", width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.setColor(0x77AADD);
				graphics.drawString("v" + (Settings.appVersion), width / 2, height - 2 - graphics.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
		
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				graphics.setColor(0xDDEEFF);
				// Clears a band behind the status text and both bars. For example, with height 320
				// and a 16 pixel font, two thirds of the height is 213, statusY is 194 and the
				// band runs 38 pixels down to 232, covering the bars at 213 to 221 and 223 to 231.
				int statusY = ((height * 2) / 3) -3 - graphics.getFont().getHeight();
				graphics.fillRect(0, statusY, width, graphics.getFont().getHeight() + 22);
				graphics.fillRect(0, height - 2, width, 2);
				// The bars are drawn only while there is status text, so setStatus("") hides them.
				if( ! statusText.equals( "" ) ){
					graphics.setColor(0x000000);
					graphics.drawString(statusText, width / 2, ((height * 2) / 3)-3, 
							Graphics.BOTTOM | Graphics.HCENTER);
					int pbWidth = width * 3 / 4;
					int pbLeft = width / 8;
					// The progress bar is made up of two bars, the top shows
					// the progress of the current load stage, the bottom the
					// overall progress of the load
					//
					// Draw the progress bar background
					graphics.setColor(0xFFFF88);
					graphics.fillRect(pbLeft,(height * 2) / 3,pbWidth,8);
					graphics.fillRect(pbLeft,((height * 2) / 3)+10,pbWidth,8);
					int xPos = 0;
					if( indeterminate == true ){
						// Draw the 'indeterminate' progress bar
						xPos = (int)((pbWidth-8) * progress);
						graphics.setColor(0x660000);
						graphics.fillRect(pbLeft+xPos,((height * 2) / 3)+5,8,3);
						graphics.setColor(0xBB0000);
						graphics.fillRect(pbLeft+xPos,((height * 2) / 3)+2,8,3);
						graphics.setColor(0xFF0000);
						graphics.fillRect(pbLeft+xPos,(height * 2) / 3,8,2);
						xPos = (int)((double)pbWidth * animPhase);
						graphics.setColor(0x000066);
						graphics.fillRect(pbLeft,((height * 2) / 3)+15,xPos,3);
						graphics.setColor(0x0000BB);
						graphics.fillRect(pbLeft,((height * 2) / 3)+12,xPos,3);
						graphics.setColor(0x3366FF);
						graphics.fillRect(pbLeft,((height * 2) / 3)+10,xPos,2);
					} else {
						// Draw the 'determinate' progress bar
						xPos = (int)((double)pbWidth * progress) + 1;
						graphics.setColor(0x005500);
						graphics.fillRect(pbLeft,((height * 2) / 3)+5,xPos,3);
						graphics.setColor(0x008800);
						graphics.fillRect(pbLeft,((height * 2) / 3)+2,xPos,3);
						graphics.setColor(0x00FF00);
						graphics.fillRect(pbLeft,(height * 2) / 3,xPos,2);
						// The lower bar adds the current stage's share to the finished stages.
						// With animPhase 2/9, step 1/9, progress 0.5 and pbWidth 180 this gives
						// 180 times 5/18, that is 50, plus 1.
						xPos = (int)((double)pbWidth * (animPhase + (progress * step))) + 1;
						graphics.setColor(0x000066);
						graphics.fillRect(pbLeft,((height * 2) / 3)+15,xPos,3);
						graphics.setColor(0x0000BB);
						graphics.fillRect(pbLeft,((height * 2) / 3)+12,xPos,3);
						graphics.setColor(0x3366FF);
						graphics.fillRect(pbLeft,((height * 2) / 3)+10,xPos,2);
					}
						
					graphics.setColor(0x000000);
					graphics.drawRect(pbLeft,(height * 2) / 3,pbWidth,8);
					graphics.drawRect(pbLeft,((height * 2) / 3)+10,pbWidth,8);
		
				}
			} // Not terms
			// The following acts as a visual indicator that the program is still running!
			sweepX = (sweepX+1) % width;
			graphics.setColor(0x000000);
			graphics.drawRect(sweepX, height - 2,2,2);
		} catch (Exception e) {
			Settings.logError (e.toString(), "SSP");			
		}
	}
	
	// Handle commands
    public final void commandAction(Command c, Displayable d) { 
    	if (c == acceptCommand) {
    	    Settings.logMessage("License Accepted.");
    		licenseAccepted = true;
    		this.removeCommand(acceptCommand);
    		this.removeCommand(declineCommand);
    	} else if (c == null ) {
    		Settings.mapOrientationFixed = true;
    	    Settings.logMessage("License Accepted.");
    		licenseAccepted = true;
    		this.removeCommand(acceptCommand);
    		this.removeCommand(declineCommand);
    	} else if (c == declineCommand) {
    		midlet2.destroyApp(true);
    		this.removeCommand(acceptCommand);
    		this.removeCommand(declineCommand);
    	}
    }

	protected final void keyPressed(int keyCode) {
		handleKey(keyCode, false);
	}

	private void handleKey(int keyCode, boolean repeat){
	  // Settings.keyCodes entries 10 and 11 act as alternatives to the star and pound keys.
	  if (keyCode == Canvas.KEY_STAR || keyCode == Settings.keyCodes[10]) {
		  busy = true;
		  navActive = false;
		  this.repaint();
	  } else if (keyCode == Canvas.KEY_POUND || keyCode == Settings.keyCodes[11]) {
		  // The exit request is only recorded in Settings; this canvas does not act on it.
		  Settings.exitRequest = 2;
		  navActive = false;
		  this.repaint();
	  } else {
		  if (termsScreen != null) {
			  // Game action codes come from getKeyCode so the arrow keys scroll the terms on any
			  // handset; left and right pass true to the scroll calls.
			  if (keyCode == this.getKeyCode(Canvas.UP)) {
				  termsScreen.scrollUp(false);
				  this.repaint();
				  return;
			  } else if (keyCode == this.getKeyCode(Canvas.DOWN)) {
				  termsScreen.scrollDown(false);
				  this.repaint();
				  return;
			  } else if (keyCode == this.getKeyCode(Canvas.LEFT)) {
				  termsScreen.scrollUp(true);
				  this.repaint();
				  return;
			  } else if (keyCode == this.getKeyCode(Canvas.RIGHT)) {
				  termsScreen.scrollDown(true);
				  this.repaint();
				  return;
			  }
		  }
		  // Entries 12 to 15 of Settings.keyCodes repeat the four scroll actions; the first
		  // matching entry ends the method, whatever its index.
		  for (int i = 0; i < Settings.keyCodes.length; i++) {
			   if (Settings.keyCodes[i] == keyCode) {
			 	  switch (i) {
			 	    case 12:
						  if (termsScreen != null) { termsScreen.scrollUp(false); }		  
						  this.repaint();
						  break;
			 	    case 13:
						  if (termsScreen != null) { termsScreen.scrollDown(false); }		  
						  this.repaint();
						  break;
			 	    case 14:
						  if (termsScreen != null) { termsScreen.scrollUp(true); }		  
						  this.repaint();
						  break;
			 	    case 15:
						  if (termsScreen != null) { termsScreen.scrollDown(true); }		  
						  this.repaint();
						  break;
			 	  }
			 	  return;
	    	   }
		   }
		  
	  }
	}

	protected final void keyRepeated(int keyCode) {
		handleKey(keyCode, true);
	}
	
	protected final void pointerPressed(int x, int y) {
		  if (termsScreen != null) {
			  // A press in the lower half of the screen scrolls down, one in the upper half
			  // scrolls up.
			  if (y > (this.getHeight() / 2)) {
				  termsScreen.scrollDown(false);
			  } else {
				  termsScreen.scrollUp(false);
			  }
			  this.repaint();
		  }
	}

/*** RUN METHOD *******************************************************/
	public final void run() {
		// Records which stage was running so a failure is logged with the tag "SS" plus that
		// number.
		int stage = 0;
		// Leaving this block with break startup goes on to build the journey canvas; the return
		// below skips it.
		startup: {
		try {
			long lastTime = System.currentTimeMillis();
			// A screen wider than it is tall resets the defaults before the settings load.
			if (width > height ) Settings.resetDefaults();
			// Startup sequence, the overall progress bar advances after each stage
	        try {
	 		   // Six advancePhase calls follow, so the lower bar reaches six ninths of its width
	 		   // before the terms appear.
	 		   step = 1 / 9d;
	 		   animPhase = 0.0D;
	 		   stage = 1;
	 		   Settings.loadSettings(this);
	 		   this.advancePhase();
	 		   stage = 2;
	 		   // Geofence data is loaded only when mapSource is 0, but the stage still advances
	 		   // the bar.
	 		   if (Settings.mapSource == 0 ) Geofence.load(this, false);
	 		   this.advancePhase();
	 		   stage = 3;
	 		   FileStore.open(this);
	 		   this.advancePhase();
	 		   stage = 4;
	 		   Settings.loadWaypoints(this);
	 		   this.advancePhase();
	 		   stage = 5;
	 		   Settings.loadRoute(this);
	 		   this.advancePhase();
	 		   stage = 6;
	 		   Settings.loadTrack(this);
	 		   this.advancePhase();
	 		   stage = 7;
	 		   Settings.loadWebRoutes(this);
	 		   stage = 8;
	 		   JourneyTracker.updateTracking();
	 	   } catch (Exception e) {
	 		   // A failing stage skips every later stage, yet startup continues with the terms and
	 		   // the journey canvas.
	 		   Settings.logError (e.toString(), "SS" + stage);
	 	   }
		   // Set only if the star key was pressed before loading finished.
		   if (busy) {
			   TrackStore.clearTrack();
			   TrackStore.clearRoute();
		   }
		   Settings.logMessage(System.getProperty("microedition.encoding"));

		   setStatus("");
			// The terms appear only when mapOrientationFixed is false; otherwise acceptance is
			// assumed.
			if( !Settings.mapOrientationFixed ){
			   try {
				    Settings.logMessage("Display License...");
					SplashCanvas form = this;

					form.acceptCommand = new Command("Accept", Command.OK, 0);
					this.declineCommand = new Command("Decline", Command.EXIT, 0);

					String m1 = 
"\n1. In Using This Software You Agree To Be Bound By These Terms.\n" +
"\n2. You May Not Reverse Engineer, Decompile Or Disassemble This Software Under Any Circumstances.\n" +
"\n3. Distribution, Transmission Or Publication Of This Software Is Strictly Prohibited Without The Express Written Consent Of Wayfarer Software.\n" +
"\n4. Title To All Copies Of This Software Remains With Wayfarer Software. This Software Is Protected By The Copyright Laws Of England And Wales And Other Countries, And International Treaty Provisions.\n" +
"\n5. This Software Is For Your Personal Recreational Use Only. Its Use Is Expressly Prohibited For Commercial Fleet Tracking, Tracking Of Minors, Or Tracking Of Persons Without Their Knowledge Or Consent, Or Any Other Commercial Purposes.\n" +
"\n6. This Software Is Under Constant Development, Evolution And Testing. Whilst Wayfarer Software Try To Test The Software On A Range Of Devices, Different Phone Models Have Varying Characteristics So Performance, Reliability And Compatibility May Vary.\n" +
"\n7. The Online Functions Of This Software Require Internet Access Which May Incur Data Transmission Costs From Your Mobile Network Provider.\n" +
"\n8. Every Effort Is Made To Keep The Web-Based Services Up And Running Smoothly, Including The Position/Track Upload And Map Tile Download Services. However These Services Require Routine Maintenance And/Or Modification And Wayfarer Software Make No Guarantee As To Their Availability.\n" +
"\n9. This Software Should Not Be Relied Upon As A Sole Navigational Device. It Is Neither Designed, Tested, Nor Recommended For Use During High Risk Activities Or Extreme Sports. \n" +
"\n10. The Coverage And Precision Of The Mapping Data Used In This Software Varies Considerably, May Contain Significant Errors And Should Not Be Relied Upon For Accuracy Or Completeness.\n" +
"\n11. Your WS Device Code And Password Is For Use On A Single Device Only. Your WS Device Password And Customer Account Password Should Be Kept Private And Never Distributed Or Published. If You Are Aware Or Suspect That Your Password Has Become Known To A Third Party You Should Change This Immediately Via The Website.\n" +
"\n12. Use Of A Mobile Phone Whilst Driving May Be Distracting And/Or Dangerous And May Be Prohibited In Some Territories. The Software Should Only Be Operated By A Passenger Or Whilst Parked.\n" +
"\n13. YOUR USE OF THIS SOFTWARE IS AT YOUR OWN RISK. WAYFARER SOFTWARE MAKES NO REPRESENTATION OR WARRANTY ABOUT THE SUITABILITY OF THIS SOFTWARE OR ABOUT ANY CONTENT OR INFORMATION MADE ACCESSIBLE BY THIS SOFTWARE, FOR ANY PURPOSE. THIS SOFTWARE IS PROVIDED 'AS IS' WITHOUT ANY EXPRESS OR IMPLIED WARRANTY OF ANY KIND INCLUDING WARRANTIES OF MERCHANTABILITY, NON-INFRINGEMENT, OR FITNESS FOR A PARTICULAR PURPOSE.\n" +
"\n14. IN NO EVENT SHALL WAYFARER SOFTWARE BE LIABLE FOR ANY DAMAGES WHATSOEVER (INCLUDING, WITHOUT LIMITATION, INCIDENTAL, DIRECT, INDIRECT, SPECIAL AND CONSEQUENTIAL DAMAGES, DAMAGES FOR LOSS OF BUSINESS PROFITS, BUSINESS INTERRUPTION, LOSS OF BUSINESS INFORMATION, OR OTHER PECUNIARY LOSS) ARISING OUT OF THE USE OR INABILITY TO USE THIS SOFTWARE, WHETHER OR NOT WAYFARER SOFTWARE HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES.\n" +
"\n15. THESE TERMS & CONDITIONS ARE GOVERNED BY THE LAWS OF ENGLAND AND WALES AND YOU AGREE TO THE EXCLUSIVE JURISDICTION OF THE COURTS OF ENGLAND AND WALES.\n" +
"\nWS-Mobile (C) Wayfarer Software, Copyright 2009"+
"\nwww.wayfarer.example\n";
					// The journey canvas icon sizes and header height are all taken from the small
					// bold font height.
					JourneyCanvas.selectedIconSize = (byte) Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
					JourneyCanvas.normalIconSize = (byte) Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
					JourneyCanvas.headerHeight = (short) Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
					// The constructor chose full screen before the settings were read; the commands
					// need the soft-key area.
					this.setFullScreenMode(false);
					// These locals hold the size after leaving full screen, for the terms panel;
					// the fields keep the earlier size used by paint.
					int width = this.getWidth();
					int height = this.getHeight();
					form.termsScreen = new TextPanel("Terms & Conditions of Use", m1, 0, 0, width, height, true, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0);
					this.repaint();
				    // Setup the options
					this.addCommand(form.acceptCommand);
					this.addCommand(form.declineCommand);
					this.setCommandListener(form);
				} catch (Exception e) {
					Settings.logError (e.toString(), "SSSL");
					errorText = e.toString();
				}
			} else {
				licenseAccepted = true;
			}
			
			// Acceptance is checked before each 500 ms sleep; if TMJ.running turns false first,
			// run returns without showing the journey canvas.
			do {
				if (licenseAccepted) break startup;
				try{
					Thread.sleep(500);
				} catch (Exception e) {
				}
			} while (TMJ.running);
			return;

		} catch ( Throwable e )
		{
			// Any throwable here is logged and shown, and control then leaves the block and still
			// goes on to the journey canvas.
			Settings.logError (e.toString(), "SS1");
			errorText = e.toString();
		}
		}
		try {
			// Clearing the panel makes paint and the keys fall back to the splash behaviour.
			termsScreen = null;
			navActive = false;
			this.repaint();
			JourneyCanvas jc = new JourneyCanvas(midlet);
			midlet2.setCanvas(jc);
		    jc.suspended = false;
			display.setCurrent(jc);
			Settings.logMessage("Started");
		    // Runs only after the journey canvas has become the current display.
		    jc.checkExpiry();
		} catch (Throwable e) {
			Settings.logError (e.toString(), "SS1");
			errorText = e.toString();
			
		}
	}
	
	/** Set new status text and reset progress counter */
	public final void setStatus( String s ){
		Settings.logMessage(s);
		statusText = s;
		// Each new status starts its stage's upper bar from empty.
		progress = 0.0;		
		this.repaint();
	}
	
	/** Update the progress indicators */
	public final void setProgress( double p ){
		// A negative value means the amount is unknown; each call moves the block 0.03 along, so
		// after 34 calls it passes 1.0 and restarts at 0.
		if( p < 0 ){ 
			indeterminate = true;
			progress += 0.03; 
			if( progress > 1.0 ) progress = 0.0; 
		} else { 
			indeterminate = false;
			progress = p;
		} 
       	this.repaint();
	}

	/** Advance the active progress bar zone */
	public final void advancePhase(){
		// Nothing limits the sum, so extra calls can push the lower bar past its outline.
		animPhase += step;
	}
	
	
}
