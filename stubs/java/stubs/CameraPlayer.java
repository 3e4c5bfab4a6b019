package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for the phone's camera, the MMAPI player of "capture://video" with its VideoControl:
 * getSnapshot takes a 640x480 picture of the scene at the current time and place (sky lit by the
 * sun's hour at the receiver's position, stubs.Track, and the time and position written on it),
 * encoded as "encoding=jpeg" or "encoding=png" (the default). The preview is not drawn.
 */
public class CameraPlayer extends BasicPlayer implements VideoControl {
    private boolean visible, fullScreen;

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public String getContentType() {
        return "video/x-raw";
    }

    public void close() {
        setState(CLOSED);
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
        fullScreen = fullScreenMode;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1);
        if (format.equals("jpg")) format = "jpeg";
        if (!format.equals("png") && !format.equals("jpeg")) throw new MediaException("unsupported snapshot type " + imageType);
        long now = System.currentTimeMillis();
        Track fix = null;
        try {
            fix = Track.at(now);
        } catch (IOException e) {
            // no position: the picture has only the time
        }
        // Daylight from the local solar hour at the position: 0 at midnight, 1 at noon.
        double hour = (now / 3600000.0 + (fix == null ? 0 : fix.longitude / 15)) % 24;
        float light = (float) ((1 - Math.cos(hour / 24 * 2 * Math.PI)) / 2);
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0.1f * light, 0.4f * light, 0.2f + 0.7f * light), 0, 300,
                new Color(0.2f + 0.6f * light, 0.3f + 0.6f * light, 0.4f + 0.6f * light)));
        g.fillRect(0, 0, 640, 300);
        g.setColor(new Color(0.1f + 0.2f * light, 0.2f + 0.4f * light, 0.1f));
        g.fillRect(0, 300, 640, 180);
        g.setColor(light > 0.5f ? Color.YELLOW : Color.LIGHT_GRAY);
        g.fillOval((int) (hour / 24 * 640) - 20, 280 - (int) (light * 240), 40, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(new Date(now).toString(), 16, 420);
        if (fix != null)
            g.drawString(String.format("%.6f %.6f  %.0f m", fix.latitude, fix.longitude, fix.altitude), 16, 452);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
