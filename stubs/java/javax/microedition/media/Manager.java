package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.CameraPlayer;
import stubs.MicrophonePlayer;

/**
 * Stand-in for MMAPI Manager, shadowing MicroEmulator's (compiled before its jars on the class
 * path): as MicroEmulator's, wav/au/mp3 and midi streams go to its sampled and MIDI players and
 * playTone to its tone generator; in addition "capture://video" gives the camera
 * (stubs.CameraPlayer) and "capture://audio" the microphone (stubs.MicrophonePlayer).
 */
public final class Manager {
    private static final PCTone tone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        Player p = null;
        if ("capture://video".equals(locator)) p = new CameraPlayer();
        else if ("capture://audio".equals(locator)) p = new MicrophonePlayer();
        if (p != null) MIDletBridge.addMediaPlayer(p);
        return p;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        tone.play(note, duration, volume);
    }
}
