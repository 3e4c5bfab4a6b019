/*
 * Asks the user to confirm a destructive action through a two-command Alert, then carries it out.
 * The constructor picks title, text and button labels from an integer type and records the current
 * screen. show then attaches both commands and displays the alert. On OK, most types start an
 * ActionThread with an action code, type 6 instead clears the canvas's running flag, and either
 * command returns to the recorded screen.
 */
package ralvaria;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
 * Choice of 2 actions - put up an alert with a confirmation before performing potentially destructive actions
 */

public final class ConfirmDialog implements CommandListener {

	private MIDlet midlet;
	private JourneyCanvas app;
	/**
	 * Captured at construction, so create the dialog while the screen to return to is still
	 * showing.
	 */
	private Displayable previousScreen;

	private int dialogType;
	private AlertType alertType;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private Alert alert;
	/**
	 * Waypoint group to clear; -1 means every group.
	 */
	private int groupIndex;

	public ConfirmDialog(MIDlet midlet, JourneyCanvas gpsCanvas, int type,
			AlertType alertType) {
		super();

		this.app = gpsCanvas;
		this.midlet = midlet;
		this.dialogType = type;
		this.alertType = alertType;

		previousScreen = Display.getDisplay(this.midlet).getCurrent();

		String title = "Input:";
		String message = "";
		String leftButton = "OK";
		String rightButton = "Cancel";

		// Types 1, 2, 3, 5 and 6 each get their own wording. Any other value gives a plain
		// "Input:" alert whose OK only closes it.
		if (dialogType == 2) {

			title = "Clear Route?";
			message = "Are you sure you want to clear the current Route? This cannot be undone!";
			leftButton = "Clear";

			alert = new Alert(title, message, null, this.alertType);

		} else if (dialogType == 1) {

			title = "Clear Track";
			message = "Are you sure you want to clear the current Track? This cannot be undone!";
			leftButton = "Clear";

			alert = new Alert(title, message, null, this.alertType);

		} else if (dialogType == 5) {

			title = "Clear Cache";
			message = "Are you sure you want to clear the Map Cache? This may take a minute or two...";
			leftButton = "Clear";

			alert = new Alert(title, message, null, this.alertType);

		} else if (dialogType == 3) {

			title = "Clear Waypoints?";
			message = "Are you sure you want to clear the Waypoints? This cannot be undone!";
			this.groupIndex = -1;
			leftButton = "Clear";

			alert = new Alert(title, message, null, this.alertType);

		} else if (dialogType == 6) {

			title = "Exit TMJ-Mobile?";
			message = "Are you sure you want to Exit?";
			leftButton = "Exit";
			rightButton = "Back";

			alert = new Alert(title, message, null, this.alertType);

		} else {

			alert = new Alert(title, message, null, this.alertType);
		}

		// commandAction tells the buttons apart by object identity, so these two instances must be
		// the ones added in show.
		cancelCommand = new Command(rightButton, Command.CANCEL, 0);

		okCommand = new Command(leftButton, Command.OK, 1);
	}

	/**
	 * Always builds the waypoint dialog (type 3), whatever type is passed; groupIndex selects the
	 * wording.
	 */
	public ConfirmDialog(MIDlet midlet, JourneyCanvas gpsCanvas, int type,
			AlertType alertType, int groupIndex) {
		super();

		this.app = gpsCanvas;
		this.midlet = midlet;
		this.dialogType = 3;
		this.alertType = alertType;
		this.groupIndex = groupIndex;

		previousScreen = Display.getDisplay(this.midlet).getCurrent();

		String title = "Input:";
		String message = "";
		String leftButton = "OK";
		String rightButton = "Cancel";

		if (dialogType == 3) {

			title = "Clear Waypoints?";
			leftButton = "Clear";

			// A negative index asks about all waypoints; any other value must be a valid index
			// into Settings.groupNames or the constructor throws.
			if (this.groupIndex < 0) {
				message = "Are you sure you want to clear All Waypoints? This cannot be undone!";
			} else {
				message = "Are you sure you want to clear Waypoints Group '"
						+ Settings.groupNames[this.groupIndex]
						+ "'? This cannot be undone!";
			}
		}

		alert = new Alert(title, message, null, this.alertType);

		cancelCommand = new Command(rightButton, Command.CANCEL, 0);

		okCommand = new Command(leftButton, Command.OK, 1);
	}

	protected final void show() {

		if (okCommand != null)
			alert.addCommand(okCommand);

		if (cancelCommand != null)
			alert.addCommand(cancelCommand);

		alert.setCommandListener(this);

		Display.getDisplay(midlet).setCurrent(alert);
	}

	public final void commandAction(Command command, Displayable screen) {

		if (command == cancelCommand) {

			// do nothing

		} else if (command == okCommand) {

			// Type 2 gives action 3, type 1 gives 1, type 5 gives 4, and type 3 gives 2 with the
			// group index.
			if (dialogType == 2) {

				new ActionThread(app, (short) 3);

			} else if (dialogType == 1) {

				new ActionThread(app, (short) 1);

			} else if (dialogType == 5) {

				new ActionThread(app, (short) 4);

			} else if (dialogType == 6) {

				app.running = false;

			} else if (dialogType == 3) {

				new ActionThread(app, (short) 2,
						groupIndex);
			}
		}

		// Runs for both commands, so Cancel only closes the dialog.
		Display.getDisplay(midlet).setCurrent(previousScreen);

		// Each instance is single-use; build a new ConfirmDialog to ask again.
		alert = null;
	}
}
