package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for the phone's microphone, the MMAPI player of "capture://audio" with its
 * RecordControl: from startRecord to commit it records what it hears (a quiet 440 Hz hum, there
 * being no sound here) and commit writes it as a WAV file (8 kHz, 16 bit, mono; the format the
 * app's AudioPlayer plays back) at the record location, a file: URL opened through JSR-75
 * FileConnection, so it lands where MicroEmulator maps that file root.
 */
public class MicrophonePlayer extends BasicPlayer implements RecordControl {
    private static final int RATE = 8000;
    private String location;
    private long recordStart = -1;

    public Control getControl(String type) {
        return type.endsWith("RecordControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    public void close() {
        setState(CLOSED);
    }

    public void setRecordLocation(String locator) throws MediaException {
        if (!locator.startsWith("file:")) throw new MediaException("unsupported record location " + locator);
        location = locator;
    }

    public void startRecord() {
        recordStart = System.currentTimeMillis();
    }

    public void commit() throws IOException {
        if (recordStart < 0 || location == null) throw new IllegalStateException("not recording");
        int samples = (int) ((System.currentTimeMillis() - recordStart) * RATE / 1000);
        recordStart = -1;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(wav);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + 2 * samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(RATE));
        d.writeInt(Integer.reverseBytes(RATE * 2));
        d.writeShort(Short.reverseBytes((short) 2));
        d.writeShort(Short.reverseBytes((short) 16));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(2 * samples));
        for (int i = 0; i < samples; i++)
            d.writeShort(Short.reverseBytes((short) (1500 * Math.sin(2 * Math.PI * 440 * i / RATE))));
        FileConnection file = (FileConnection) Connector.open(location, Connector.READ_WRITE);
        try {
            if (file.exists()) file.truncate(0);
            else file.create();
            OutputStream out = file.openOutputStream();
            out.write(wav.toByteArray());
            out.close();
        } finally {
            file.close();
        }
    }
}
