/*
 * Renders a PNG tile of the given pixel size: a fill whose hue cycles with zoom, a 4×4 grid, a
 * dark border, and the z, x and y values centred as three text lines.
 */
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Draws a plain raster tile: a colour by zoom, a grid, and the tile's z, x and y. */
final class TilePainter {

    private TilePainter() {
    }

    static byte[] png(int z, int x, int y, int size) throws IOException {
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((z * 0.137f) % 1f, 0.25f, 0.95f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor((z * 0.137f) % 1f, 0.45f, 0.75f));
        for (int i = 1; i < 4; i++) {
            g.drawLine(i * size / 4, 0, i * size / 4, size);
            g.drawLine(0, i * size / 4, size, i * size / 4);
        }
        g.setStroke(new BasicStroke(2));
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, size - 1, size - 1);

        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 10)));
        FontMetrics fm = g.getFontMetrics();
        String[] lines = {"z " + z, "x " + x, "y " + y};
        int top = (size - lines.length * fm.getHeight()) / 2 + fm.getAscent();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], (size - fm.stringWidth(lines[i])) / 2, top + i * fm.getHeight());
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
