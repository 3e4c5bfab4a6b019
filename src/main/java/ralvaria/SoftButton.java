/*
 * Holds the position, size and label of one on-screen button, tests whether a point falls on it,
 * and draws it in one of three looks. The constructor turns an anchor point into the top-left
 * corner and widens the button to fit its label. contains and draw both use that stored rectangle,
 * and all colours come from Settings.colorFor.
 */
package ralvaria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Simple rounded button definition
 */

public final class SoftButton {

	private short x, y;
	private short width, height;
	private String text = null;
	private Font font;

	protected short buttonId;
	private short textBaseline;
	private static byte shadowOffset = 5;
	private static byte cornerInset = 10;

	public SoftButton(String text, int id, Font textFont, int x, int y,
			int width, int height, int anchor) {
		super();

		this.text = text;
		this.font = textFont;
		// Half the font's baseline offset. Drawing the text's top this far above the middle
		// roughly centres it vertically.
		this.textBaseline = (short) (this.font.getBaselinePosition() / 2);

		// The width is at least the label plus two spaces plus 20 pixels of corner room; a wider
		// requested width is kept.
		if (this.text != null)
			this.width = (short) Math.max(width, (cornerInset << 1)
					+ this.font.stringWidth(text + "  "));
		else
			this.width = (short) width;

		this.height = (short) height;

		buttonId = (short) id;

		// Anchor flags move the stored corner: with HCENTER a 100-wide button anchored at x 50
		// starts at 0, and with RIGHT it starts at -50.
		if ((anchor & Graphics.HCENTER) != 0)
			this.x = (short) (x - this.width / 2);
		else if ((anchor & Graphics.RIGHT) != 0)
			this.x = (short) (x - this.width);
		else
			this.x = (short) x;

		if ((anchor & Graphics.VCENTER) != 0)
			this.y = (short) (y - height / 2);
		else if ((anchor & Graphics.BOTTOM) != 0)
			this.y = (short) (y - height);
		else
			this.y = (short) y;
	}

	protected final boolean contains(int testX, int testY) {

		// Edges are inclusive, so the hit area is one pixel wider and taller than the button.
		if (testX >= x && testX <= x + width && testY >= y && testY <= y
				+ height) {

			return true;
		}

		return false;
	}

	protected final void draw(Graphics canvas, boolean active, boolean selected) {

		// The active look draws at full size, with a shadow 2 pixels down and right (5/2 in
		// integer division) and an outline inset by 2.
		if (active) {

			canvas.setColor(Settings.colorFor(13));

			canvas.fillRoundRect(x + shadowOffset / 2, y + shadowOffset / 2,
					width, height, height - cornerInset, height - cornerInset);

			canvas.setColor(Settings.colorFor(2));

			canvas.fillRoundRect(x, y, width, height, height - cornerInset,
					height - cornerInset);

			canvas.setColor(Settings.colorFor(21));

			canvas.drawRoundRect(x + 2, y + 2, width - 4, height - 4, height
					- cornerInset - 4, height - cornerInset - 4);

			if (text != null) {

				canvas.setColor(Settings
						.colorFor(21));

				canvas.setFont(font);

				canvas.drawString(text, x + width / 2, y + height / 2
						- textBaseline, Graphics.TOP | Graphics.HCENTER);
			}

		} else if (!selected) {

			// The unselected look draws a box shrunk by 10 and moved 5 down and right, with its
			// shadow at 7.
			canvas.setColor(Settings.colorFor(13));

			canvas.fillRoundRect(x + shadowOffset * 3 / 2, y + shadowOffset
					* 3 / 2, width - cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));

			canvas.setColor(Settings.colorFor(11));

			canvas.fillRoundRect(x + shadowOffset, y + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));

			canvas.setColor(Settings.colorFor(14));

			canvas.drawRoundRect(x + shadowOffset, y + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));

			if (text != null) {

				canvas.setColor(Settings.colorFor(1));

				canvas.setFont(font);

				canvas.drawString(text, x + width / 2, y + height / 2
						- textBaseline, Graphics.TOP | Graphics.HCENTER);
			}

		} else {

			// The selected but inactive look draws only outlines, the second one dotted.
			canvas.setColor(Settings.colorFor(13));

			canvas.drawRoundRect(x + shadowOffset, y + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));

			canvas.setColor(Settings.colorFor(14));

			canvas.setStrokeStyle(Graphics.DOTTED);

			canvas.drawRoundRect(x + shadowOffset, y + shadowOffset, width
					- cornerInset, height - cornerInset, height
					- (cornerInset << 1), height - (cornerInset << 1));

			// Resets the stroke so later drawing on the same Graphics is solid.
			canvas.setStrokeStyle(Graphics.SOLID);
		}
	}
}
