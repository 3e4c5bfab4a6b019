/*
 * Turns device key events into screen commands and alerts for the journey display, acting on
 * shared static state in Settings, TrackStore and JourneyTracker. The key callbacks first swap a
 * raw key code for its index in Settings.thresholds, and translateKey then maps that index to a
 * key number that can depend on the current mode. moveSelection steps through track sections or
 * slides and calls loadSlideData, which parses the chosen entry of Settings.unusedList (filled by
 * buildSlideList) into a title, colours, layout bytes and per-cell action codes. runCommand
 * dispatches one action code at a time. showAlert builds a TextPanel held in a static field that
 * all instances share.
 */
package ralvaria;

import com.nokia.mid.ui.DeviceControl;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class JourneyCanvas extends Canvas implements Runnable {
	
	

	/**
	 * Static defaults; showAlert passes screenWidth and screenHeight to every TextPanel it builds.
	 */
	protected static int screenWidth = 176, screenHeight = 220, largeScreenHeight = 320;
	protected Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	protected Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
			mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	protected static short cellSizeSmall = 16;
	
	private String statusText = null;
	boolean needsRedraw = true;
	private String pendingText;
	/**
	 * Shared by all instances; showAlert reads it before replacing it, so it can tell whether an
	 * alert was already showing.
	 */
	private static TextPanel activeAlert = null;
	private boolean busy = false;

	protected boolean animating = false, debugMode = false, gestureDone = false;
	
	/**
	 * Command 12 switches profile only while this is positive, and always sets it back to 4.
	 */
	private byte profileTimer = 0;
	
	/** Item focus remembered when editing is left */
	private byte focusIndex = (byte)-1;
	/**
	 * Compared with the incoming command in case 11 of runCommand to detect a repeated press.
	 */
	private int lastAction = 0;
	protected int frameCounter = 0;
	
	protected boolean inEditMode = false;
	
	
	
	/**
	 * Holds the lock count changed by acquireLock and releaseLock, despite its name.
	 */
	private short keyCode = 0;
	private int lastKeyCode = 0;
	
	/** Menu currently shown, if any */
	private MenuList currentMenu = null;
	
	protected Waypoint2 selectedWaypoint;
	
	/**
	 * Set to currentTime whenever runCommand opens an editing menu.
	 */
	private static long actionStartTime = 0;
	private short activeSlot = 16;

	private MIDlet midlet;
	
	/** User Interface run mode */
	protected byte mode = 0;

	/**
	 * Element 0 is the index of the selected slide in Settings.unusedList.
	 */
	private int[] argValues = new int[10];

	/**
	 * columnCount2, columns, columnCount and cellCount are refilled from tokens 4 to 7 of the
	 * slide entry; cellCount bounds the loop that fills actionCodes.
	 */
	private byte columns = 1, columnCount = 4, cellCount = 4, columnCount2 = 1;
	private int backColor = 0, foreColor = 0xffffff;
	/**
	 * A slide may define at most 20 cells, because loadSlideData writes one entry here and in
	 * actionParams per cell.
	 */
	protected int[] actionCodes = new int[20];
	private int[] actionParams = new int[20];

	private String title = "";

	/**
	 * Commands that confirm a change set flashMessage and set autoRefreshTimer to frameCounter2 +
	 * 2.
	 */
	private static String flashMessage;
	private static int inputState, autoRefreshTimer;
	protected static long currentTime, deadlineTime;
	private static long lastEventTime;
	protected static int frameCounter2 = 0;
	
	protected static byte alertType;

	private int listIndex = 0;
	private static String alertTitle, alertText;
	private static byte alertType2, alertTimeout;
	

	/**
	 * The argument is a thresholds index or an unmatched raw code. Index 0 takes its event from
	 * Settings.units and 27 to 38 from Settings.thresholdModes (30 reads element 3). Every other
	 * key keeps event -1 and comes back unchanged.
	 */
	private int translateKey(final int keyCode) {

		byte event = (byte)-1;
		int tempKey = keyCode;

		if (keyCode == 0) {
			event  = Settings.units;
		} else if (keyCode >= 27 && keyCode <= 38) {
			event = Settings.thresholdModes[keyCode - 27];
		}

		// Event 17 steps forward from the mode: modes 0 to 7 give mode + 2 (mode 3 gives 5), mode
		// 8 wraps to 1 and mode 10 gives 9. Any other mode leaves the key as it was.
		if (event == 17) {
			switch (this.mode) {
				case 0:
					tempKey  = 2;
					break;
				case 1:
					tempKey  = 3;
					break;
				case 2:
					tempKey  = 4;
					break;
				case 3:
					tempKey  = 5;
					break;
				case 4:
					tempKey  = 6;
					break;
				case 5:
					tempKey  = 7;
					break;
				case 6:
					tempKey  = 8;
					break;
				case 7:
					tempKey  = 9;
					break;
				case 8:
					tempKey  = 1;
					break;
				case 10:
					tempKey  = 9;
					break;
			}
		} else if (event == 18) {
			switch (this.mode) {
				case 0:
					tempKey  = 9;
					break;
				case 1:
					tempKey  = 1;
					break;
				case 2:
					tempKey  = 2;
					break;
				case 3:
					tempKey  = 3;
					break;
				case 4:
					tempKey  = 4;
					break;
				case 5:
					tempKey  = 5;
					break;
				case 6:
					tempKey  = 6;
					break;
				case 7:
					tempKey  = 7;
					break;
				case 8: tempKey  = 8;
					break;
				case 10:
					tempKey  = 7;
					break;
			}
		} else if (event == 15) {
			tempKey  = 10;
		} else if (event == 16) {
			tempKey  = 11;
		} else if (event == 21) {
			tempKey  = 12;
		} else if (event == 22) {
			tempKey  = 13;
		} else if (event == 23) {
			tempKey  = 14;
		} else if (event == 24) {
			tempKey  = 15;
		} else if (event == 25) {
			tempKey  = 16;
		} else if (event == 19) {
			tempKey  = 25;
		} else if (event == 20) {
			tempKey  = 26;
		} else if (event == 0) {
			tempKey  = 19;
		}

		return tempKey ;
	}

	/** Navigate between or through different possible settings */
	private void moveSelection(final int keyCode, final boolean repeated) {
		this.hasRepeatEvents();

		// Every navigation key pushes deadlineTime to 2000 past currentTime.
		deadlineTime = currentTime + 2000;

		switch (keyCode) {
			// choose the previous track section

		case 12 :
			// Adding size - 1 before the modulo steps backwards without going negative: with 5
			// sections, index 0 becomes (0 + 4) % 5 = 4. An empty trackSections makes the modulo
			// throw ArithmeticException.
			Settings.unusedIntA = (Settings.unusedIntA + TrackStore.trackSections.size() - 1) % TrackStore.trackSections.size();
			break;

			// choose the next track section

		case 13 :
			Settings.unusedIntA = (Settings.unusedIntA + 1) % TrackStore.trackSections.size();
			break;

			// choose the previous slide from those available

		case 14 :
			// Same backward wrap over the slide list; buildSlideList never leaves this list empty,
			// so the modulo is safe.
			this.argValues[0] = (this.argValues[0] + Settings.unusedList.length - 1) % Settings.unusedList.length;
			break;

			// choose the next slide from those available

		case 15 :
			this.argValues[0] = (this.argValues[0] + 1) % Settings.unusedList.length;
			break;

			// start or stop the stopwatch if the slide shows it

		case 16 :

			// Recording is toggled only if some entry of actionCodes holds 91. It returns straight
			// after reloading so the slide is not loaded a second time below.
			for (int i = 0; i < this.actionCodes.length; i++) {
				if (this.actionCodes[i] == 91) {
					TrackStore.setRecording(!Settings.trackLoaded);
					this.loadSlideData();
					return;
				}
			}
			break;
		}

		// Reloading after every step keeps the title, colours and cells in step with the new
		// index.
		this.loadSlideData();

		return;
		
	}

	/** Carry out a menu or shortcut command */
	private void runCommand(final int command, final byte actionCode) {

		// command is used only in case 11, where it is compared with lastAction; actionCode picks
		// the action.
		switch (actionCode) {

			case 1: 
				actionStartTime = currentTime;
				// When listIndex is outside filteredWaypoints, the previous selectedWaypoint is
				// kept.
				if (listIndex >= 0 && listIndex < TrackStore.filteredWaypoints.size()) {
					selectedWaypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(listIndex);
				}
				currentMenu = new MenuList((short)1, null, this);
				inEditMode = true;
				this.updateCurrentPosition();
				break;

			case 2: 
				if (listIndex >= 0 && listIndex < TrackStore.filteredWaypoints.size()) {
					selectedWaypoint = (Waypoint2)TrackStore.filteredWaypoints.elementAt(listIndex);
				}
				currentMenu = new MenuList((short)65, null, this);
				// The colour menu opens with the current Settings.colorScheme already selected.
				currentMenu.setSelectedIndex((short)Settings.colorScheme);
				inEditMode = true;
				this.updateCurrentPosition();
				actionStartTime = currentTime;
				break;
			// Create a waypoint

			case 3: if (BluetoothGpsReader.fixValid) {
					currentMenu = new MenuList((short)45, null, this);
					inEditMode = true;
					this.updateCurrentPosition();
					actionStartTime = currentTime;
				} else {
					this.showAlert("Cannot Create Waypoint", "Current location unknown - GPS signal invalid or device disconnected!", (byte)8, 0);
				}
				break;
				
			// Start/stop recording a hike

			case 4: 
				JourneyTracker.toggleRecording();
				break;
				
				
				
				// toggle night-mode
			case 5: Settings.colorStyle = 1 - Settings.colorStyle; 
				Tile.clearAll();
				Settings.settingsDirty = true;
				flashMessage = Settings.colorStyle == 0 ? "Night Colours: OFF" : "Night Colours: ON";
				autoRefreshTimer = (frameCounter2 + 2); 
				break;

				// start the slideshow
			case 6: 
				inputState = 1;
				flashMessage = "Slideshow Started";
				autoRefreshTimer = (frameCounter2 + 2); break;

				// signal a new section of track
			case 7: 
				JourneyTracker.alertPending = true;
				JourneyTracker.splitPending = true;
				flashMessage = "Start New Section";
				autoRefreshTimer = (frameCounter2 + 2); break;

				// open the image capture screen
			case 8: 
				this.openNameDialog();
				break;

				// initiate audio recording
			case 9: 
				// A null or empty log folder opens an ActionScreen instead of the recorder;
				// openNameDialog makes the same test before the camera.
				if (Settings.logFolder == null || Settings.logFolder.equals("")) {
					ActionScreen actionScreen = new ActionScreen(this.midlet, this, 10, Settings.logFolder);
					actionScreen.show();
				} else {
					final AudioRecorderCanvas voiceRecorderCanvas = new AudioRecorderCanvas(true);
					voiceRecorderCanvas.open(this.midlet);
				}
				break;

				// share the current location as an editable message

			case 10: 
				// Latitude and longitude come from the smoothed point with hemisphere letters,
				// followed by a grid reference made with precision argument 8.
				final String message = 
					"My current location:\nLat: " +
					Formatter.formatCoordinate(JourneyTracker.smoothedPoint.latitude, "NS", true) +
					"\nLng: " +
					Formatter.formatCoordinate(JourneyTracker.smoothedPoint.longitude, "EW", true) +
					"\n" +
					"View on a map:\n" +
					"http://www.routeviewer.example/map/?p=" +
					Formatter.toOsGridReference(JourneyTracker.smoothedPoint.latitude, JourneyTracker.smoothedPoint.longitude, 8) + "&m";
				final InputScreen inputScreen = new InputScreen(this.midlet, this, null, 11, "Edit Message Text", message, null);
				inputScreen.show();
				break;

				// make the nearest waypoint the active location. If it's already active, cancel it

			case 11: 
				// A first press activates the nearest waypoint. If the same command comes again
				// and the nearest is still the active one, it is cleared.
				final Waypoint2 oldWaypoint = TrackStore.activeWaypoint;
				TrackStore.activateNearestWaypoint();
				if (lastAction == command && oldWaypoint == TrackStore.activeWaypoint) {
					TrackStore.activeWaypoint = null;
				}
				break;

				// switch to the next map profile

			case 12: 
				deadlineTime = currentTime + 1000;
				// A press while profileTimer is positive saves the current profile, then looks
				// forward for the next profile whose name lacks a trailing "*". For example, with
				// 4 profiles, mapType 2 and profile 3 marked, i = 1 skips 3 and i = 2 picks 0. If
				// every other profile is marked, mapType stays put and the same profile is
				// reloaded.
				if (this.profileTimer > 0) {
					Settings.saveProfile(Settings.mapType, false);

					for (int i = 1; i < Settings.profiles.length; i++) {
						if (!Settings.profiles[(Settings.mapType + i) % Settings.profiles.length].endsWith("*")) {
							Settings.mapType = (byte)((Settings.mapType + i) % Settings.profiles.length);
							break;
						}
					}

					Settings.loadProfile(Settings.mapType);
				}

				this.profileTimer = (byte)4;
				Settings.settingsDirty = true;
				break;

			case 13:	
				// The message reads Settings.trackLoaded after setRecording, so it reports the
				// state as it is after the call.
				TrackStore.setRecording(!Settings.trackLoaded);
				flashMessage = Settings.trackLoaded ? "StopWatch: STARTED" : "StopWatch: STOPPED";
				autoRefreshTimer = (frameCounter2 + 2); break;

			case 14:
				TrackStore.startNewSection();
				flashMessage = "StopWatch: RESET";
				autoRefreshTimer = (frameCounter2 + 2); break;
				
				
			case 26: 
				// The assignment inside the argument flips nightMode and passes the new value on.
				ChartRenderer.setLights(Settings.nightMode = !Settings.nightMode);
				Settings.settingsDirty = true;
				flashMessage = Settings.nightMode ? "Keep Backlight On: YES" : "Keep Backlight On: NO";
				autoRefreshTimer = (frameCounter2 + 2); break;

				// leave editing mode
			case 27:
				// The mode is stored in focusIndex as editing ends.
				inEditMode = false;
				focusIndex = (byte)mode;
				break;

			default:
				break;
		}
	}
	
	protected final void keyReleased(int key) {
		
		// Clears the flag that keyRepeated sets.
		this.gestureDone = false;

	  // A key found in thresholds is replaced by its index; unmatched codes go on unchanged.
	  for (int i = 0; i < Settings.thresholds.length; i++) {
	  	if (Settings.thresholds[i] == key) {
	  		key = i;
	  		break;
	  	}
	  }

	   int tempKey  = this.translateKey(key);
	   
  	 // Releasing a section or slide key (12 to 15) leaves alertType alone; any other release
  	 // clears it.
  	 if (tempKey  == 12 || tempKey  == 13 || tempKey  == 14 || tempKey  == 15) {
  	   return;
	   }

		alertType = 0;
		return;
		
	}
	
	protected final void keyRepeated(int key) {
		// The raw code is stored before the busy check, so it is kept even when the repeat is
		// ignored.
		this.lastKeyCode = key;
		if (this.busy) {
			return;
		}

		for (int i = 0; i < Settings.thresholds.length; i++) {
	  	if (Settings.thresholds[i] == key) {
	  		key = i;
	  		break;
	  	}
	  }
		// Keys 1 to 9 never repeat. Keys 10 and 11 repeat only in modes 3, 4 and 7. Any other key
		// repeats unless an animation is running, and sets gestureDone.
		if (key != 1 && key != 2 && key != 3 && key != 4 && key != 5 && key != 6 && key != 7 && key != 8 && key != 9) {
			if (key == 11) {
				if (this.mode == 3 || this.mode == 4 || this.mode == 7) {
					this.processKey(key, true);
					return;
				}
			} else if (key == 10) {
				if (this.mode == 3 || this.mode == 4 || this.mode == 7) {
					this.processKey(key, true);
					return;
				}
			} else if (!this.animating) { // No key repeats during animations
				this.gestureDone = true;
				this.processKey(key, true);
			}
		}
	}
	
	/** Create a list of canvas names used to parse slide mode sections */
	protected static void buildSlideList() {

		// Only enabled, non-empty section definitions are kept, in their order.
		final Vector canvasNames = new Vector();
		
		for (int i = 0; i < Settings.sectionEnabled.length; i++) {
			if (Settings.sectionEnabled[i] && Settings.sectionDefs[i] != null && Settings.sectionDefs[i].length() > 0) {
				canvasNames.addElement(Settings.sectionDefs[i]);
			}
		}

		// Falls back to the first definition so the list is never empty, which the modulo steps in
		// moveSelection need.
		if (canvasNames.size() == 0) {
			canvasNames.addElement(Settings.sectionDefs[0]);
		}
		
		final String[] slideNames = new String[canvasNames.size()];

		canvasNames.copyInto(slideNames);

		Settings.unusedList = slideNames;		
	}
	
	/** Load the currently selected slide data */
	private void loadSlideData() {

		// If the number of slides has changed, make sure we don't go past the end

		if (this.argValues[0] >= Settings.unusedList.length) {
			// Clamps a stale index: with 3 slides, index 4 becomes 2.
			this.argValues[0] = Settings.unusedList.length - 1;
		}

		// Token layout: 0 is the title, 2 and 3 are hex colours, 4 to 7 are layout bytes, and cell
		// i uses tokens 8 + 2i and 9 + 2i, so cell 2 reads 12 and 13. A bad number throws
		// NumberFormatException.
		final DelimitedReader delimitedReader = new DelimitedReader(Settings.unusedList[this.argValues[0]]);

		this.title = delimitedReader.getToken(0);

		// Parse the colors

		this.backColor = Integer.parseInt(delimitedReader.getToken(2), 16);
		this.foreColor = Integer.parseInt(delimitedReader.getToken(3), 16);

		this.columnCount2 = Byte.parseByte(delimitedReader.getToken(4));
		this.columns = Byte.parseByte(delimitedReader.getToken(5));
		this.columnCount = Byte.parseByte(delimitedReader.getToken(6));
		this.cellCount = Byte.parseByte(delimitedReader.getToken(7));

		// Read cell commands

		for (int i = 0; i < this.cellCount; i++) {
			this.actionCodes[i] = Settings.fieldCode(delimitedReader.getToken(8 + (i << 1)));
			this.actionParams[i] = Integer.parseInt(delimitedReader.getToken(9 + (i << 1)));
		}
		
	}
	
	protected static void drawVerticalBar(final Graphics g, final int left, final int top, final int width, final int height) {
		g.drawLine(left, top, left, top + 8);
	}
	
	/**
	 * Ten bands 0.1 wide: 0.45 falls in the fifth. Negative values take the first colour, and 0.9
	 * and above take the last.
	 */
	protected static int colorForFraction(final double fraction) {
		// Shades of green, from light to dark as the fraction grows
		if (fraction < 0.1) {
			return 0x88ff88;
		} else if (fraction < 0.2) {
			return 0x7df57d;
		} else if (fraction < 0.3) {
			return 0x72ec72;
		} else if (fraction < 0.4) {
			return 0x69e369;
		} else if (fraction < 0.5) {
			return 0x5eda5e;
		} else if (fraction < 0.6) {
			return 0x3fbf3f;
		} else if (fraction < 0.7) {
			return 0x34b534;
		} else if (fraction < 0.8) {
			return 0x20a320;
		} else if (fraction < 0.9) {
			return 0x149a14;
		} else {
			return 0x008800;
		}
	}

	/**
	 * Only stores the values in static fields. The byte cast wraps timeouts above 127, so 200 is
	 * stored as -56.
	 */
	protected static void setAlertContent(final String title, final String text, final byte alertType, final int timeout) {
		alertTitle = title;
		alertText = text;
		alertTimeout = (byte)timeout;
		alertType2 = alertType;
	}	
	
	protected final void showAlert(final String title, final String text, final byte alertType, final int timeoutMs) {

		// Type 7 alerts allow longer text before the font shrinks: 120 characters keep largeFont
		// there, but drop to smallBoldFont otherwise. Null text keeps smallFont.
		final boolean large = alertType == 7;

		Font font = this.smallFont;
		int size = 0;
		final boolean wasActive = activeAlert != null;
		
		if (text != null) {
			if (large) {
				if (text.length() < 100) {
					font = this.largeBoldFont;
				} else if (text.length() < 130) {
					font = this.largeFont;
				} else if (text.length() < 150) {
					font = this.mediumBoldFont;
				} else if (text.length() < 180) {
					font = this.mediumFont;
				} else if (text.length() < 210) {
					font = this.smallBoldFont;
				} else {
					font = this.smallFont;
				}
				
			} else {
				if (text.length() < 50) {
					font = this.largeBoldFont;
				} else if (text.length() < 70) {
					font = this.largeFont;
				} else if (text.length() < 90) {
					font = this.mediumBoldFont;
				} else if (text.length() < 110) {
					font = this.mediumFont;
				} else if (text.length() < 130) {
					font = this.smallBoldFont;
				} else {
					font = this.smallFont;
				}
			}
		}
		
		
		// The title uses the body font's face and size, in bold italic.
		final Font titleFont = Font.getFont(font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, font.getSize());

		// The last TextPanel argument is 7000 for type 4, 4500 for type 2 and 0 for the rest.
		if (alertType == 4) {
			size = 7000;
		} else if (alertType == 2) {
			size = 4500;
		}

		final TextPanel panel = new TextPanel(title, text, screenWidth, screenHeight, large, font, titleFont, this.mediumBoldFont, size);
		
		// Type 8 always gets icon 131; otherwise a positive timeout is passed as the icon value.
		if (alertType == 8) {
			panel.setIcon(131);
		} else if (timeoutMs > 0) {
			panel.setIcon(timeoutMs);
		}
		activeAlert = panel;
		this.repaint();
		
		// Sound only plays when no alert was showing, so replacing an alert is silent. Types 3 and
		// 4 play the alarm tune, flash the lights for 2000 and vibrate. Types 1 and 7 stay silent,
		// and all others play the info sound.
		if (!wasActive) {
			if (alertType == 4 || alertType == 3) {
				new MidiPlayer("/res/alarm.mid");
				DeviceControl.flashLights(2000);
				DeviceControl.startVibra(100, 400);
			} else if (alertType != 1 && alertType != 7) {
				AlertType.INFO.playSound(Display.getDisplay(this.midlet));
			}
		}
	}
	
	
	/** Increase the lock count */
	protected final void acquireLock() {
		// Each call must be paired with one releaseLock; the count is a short.
		this.keyCode++;
	}
	
	/** Decrease the lock count */
	protected final void releaseLock() {
		this.keyCode--;
	}
	
	protected final MIDlet getMidlet() {
		return this.midlet;
	}
 
	
	/** Open the camera, or the action screen when no log folder is set */
	private void openNameDialog() {
		if (Settings.logFolder == null || Settings.logFolder.equals("")) {
			ActionScreen actionScreen = new ActionScreen(this.midlet, this, 10, Settings.logFolder);
			actionScreen.show();
		} else {			
			CameraCanvas cameraCanvas = new CameraCanvas();
			cameraCanvas.startCapture(this.midlet);
		}
	}
	
}
