/*
 * Shows a picture from a file: URL full screen and lets the keys pan it. showImage records the
 * current screen, switches to this canvas and starts a thread whose run loads the image, then
 * clears or replaces the status text and repaints. Key presses pan by small steps and repeats by
 * larger ones, within limits set by image and screen size. Done, or any unmapped key, drops the
 * image and returns to the recorded screen.
 */
package ralvaria;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * View picture
 */

public final class ImageViewer extends Canvas implements Runnable,
		CommandListener {

	private Displayable previousScreen;
	private MIDlet midlet;
	private Image image = null;
	private int offsetX = 0;
	private int offsetY = 0;
	private String imageUrl = null;
	private Command doneCommand;
	private String statusText = "Loading Image...";

	private Thread loaderThread = null;

	public ImageViewer() {
		super();

		doneCommand = new Command("Done", Command.CANCEL, 1);

		addCommand(doneCommand);

		setCommandListener(this);
	}

	protected final void showImage(MIDlet midlet, String url) {

		// A URL that is null or does not start with file: is ignored and nothing is shown.
		if (url != null && url.startsWith("file:")) {
			imageUrl = url;
		} else {
			return;
		}

		this.midlet = midlet;

		previousScreen = Display.getDisplay(this.midlet).getCurrent();

		Display.getDisplay(this.midlet).setCurrent(this);

		loaderThread = new Thread(this);
		loaderThread.start();
	}

	/*
	 * This is a separate thread to load the image asynchronously
	 */

	public final void run() {

		FileConnection connection = null;
		InputStream in = null;

		try {

			connection = (FileConnection) Connector.open(
					imageUrl, Connector.READ);

			if (!connection.exists()) {

				connection.close();

				return;
			}

			in = connection.openInputStream();

			image = Image.createImage(in);

			// Clearing the text stops paint drawing the message behind the image.
			statusText = null;

			repaint();

		} catch (Exception e) {

			Settings.logMessage("Cannot load image " + imageUrl);

			statusText = "Error Loading Image!";

			repaint();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Offsets are limited to half of how far the image overflows the screen. For a 400-pixel-high
	 * image on a 300-pixel screen, offsetY moves between -50 and 50. For a 100-pixel image neither
	 * test passes (0 > 100, 0 < -100), so a smaller image stays centred.
	 */
	private void scroll(int keyCode, boolean ignoreBounds) {

		if (image == null)
			return;

		// Held keys pan four times faster: 8 pixels per repeat against 2 per press.
		int rate = ignoreBounds ? 8 : 2;

		if (keyCode == Settings.keyCodes[13]) {

			if (offsetY > (getHeight() - image.getHeight()) / 2)
				offsetY -= rate;

		} else if (keyCode == Settings.keyCodes[12]) {

			if (offsetY < (image.getHeight() - getHeight()) / 2)
				offsetY += rate;

		} else if (keyCode == Settings.keyCodes[15]) {

			if (offsetX > (getWidth() - image.getWidth()) / 2)
				offsetX -= rate;

		} else if (keyCode == Settings.keyCodes[14]) {

			if (offsetX < (image.getWidth() - getWidth()) / 2)
				offsetX += rate;

		} else {

			// Any key not mapped to panning closes the viewer, as Done does.
			commandAction(null, null);
		}

		repaint();
	}

	protected final void keyPressed(int keyCode) {

		scroll(keyCode, false);
	}

	protected final void keyRepeated(int keyCode) {

		scroll(keyCode, true);
	}

	public final void commandAction(Command command, Displayable screen) {

		// With no image, scroll ignores keys and paint draws no picture.
		image = null;

		Display.getDisplay(this.midlet).setCurrent(previousScreen);
	}

	public final void paint(Graphics g) {

		g.setColor(0);

		g.fillRect(0, 0, getWidth(), getHeight());

		if (statusText != null) {

			g.setColor(0xffff00);

			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));

			g.drawString(statusText, getWidth() / 2, getHeight() / 2,
					Graphics.BASELINE | Graphics.HCENTER);
		}

		if (image != null) {

			// The offsets shift the image centre away from the screen centre.
			g.drawImage(image, getWidth() / 2 + offsetX, getHeight() / 2
					+ offsetY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
}
