package ralvaria;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays midi file/Tone
public final class MidiPlayer {

	// Midi player
	public MidiPlayer(String theFile) {
		
		// Volume 0 disables all sound.
		if (Settings.soundVolume > 0) {
			try {
				Player p = Manager.createPlayer(this.getClass().getResourceAsStream(theFile), "audio/midi");
				p.start();
			    try {
			    // Playback has already started, so a volume failure is ignored and leaves the
			    // default level.
			    VolumeControl c = (VolumeControl) p.getControl("VolumeControl"); 
			    if (c != null) { c.setLevel(Settings.soundVolume); }
			    }
			    catch (Exception e) {
			    	// Do nothing
			    }
			}
			catch (Exception e) {
				Settings.logError(e.toString(),"MidiPlayer");
				
				try {
				// A single tone is the fallback when the file cannot be played.
				Manager.playTone(74, 300, Settings.soundVolume);
				}
				catch (Exception ex) {
					// Do nothing
				}
			}
		}
	}
}
