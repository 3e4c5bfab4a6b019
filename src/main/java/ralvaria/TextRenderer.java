package ralvaria;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text at a pixel size for the large info-screen values (JourneyCanvas.drawSplitLabel).
 * The size picks the largest system font of the same face whose height fits it; a weight above
 * 1 draws bold.
 */
public final class TextRenderer {

    private static final int[] SIZES = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };

    private static Font fontFor(Font font, int size, int weight) {
        int style = weight > 1 ? Font.STYLE_BOLD : font.getStyle();
        Font chosen = null;
        for (int i = 0; i < SIZES.length; i++) {
            chosen = Font.getFont(font.getFace(), style, SIZES[i]);
            if (chosen.getHeight() <= size) break;
        }
        return chosen;
    }

    /** Width of text drawn at the size. */
    protected static int measureText(String text, int size, Font font) {
        return fontFor(font, size, 1).stringWidth(text);
    }

    /** Draws text at the size, anchored horizontally at x and centred vertically on y. */
    protected static void drawText(Graphics g, String text, Font font, int size, int x, int y, int anchor, int weight) {
        Font f = fontFor(font, size, weight);
        g.setFont(f);
        g.drawString(text, x, y - f.getHeight() / 2, Graphics.TOP | anchor);
    }
}
