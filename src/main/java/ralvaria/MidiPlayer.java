/*
 * Plays a MIDI file bundled with the application once, at the volume in Settings, and does nothing
 * when that volume is zero or below. A listener closes the player and its stream once playback
 * ends or fails. If creating or starting the player throws, the error is logged and a short tone
 * plays instead.
 */
package ralvaria;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.InputStream;
import javax.microedition.media.control.VolumeControl;

// Plays midi file/Tone
public final class MidiPlayer {

	// Midi player
	public MidiPlayer(String theFile) {
		
		if (Settings.soundVolume > 0) {
			try {
				final InputStream is = this.getClass().getResourceAsStream(theFile);
				Player p = Manager.createPlayer(is, "audio/midi");
				p.addPlayerListener(new PlayerListener() {
					public void playerUpdate(Player player, String event, Object data) {
						if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
							player.close();
							try { is.close(); } catch (Exception ex) { /* Do nothing */ }
						}
					}
				});
				p.start();
			    try {
			    // The volume is set after start(). A missing or failing control leaves the
			    // player's default level.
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
				// Fallback tone: MIDI note 74 for 300 ms at the same volume.
				Manager.playTone(74, 300, Settings.soundVolume);
				}
				catch (Exception ex) {
					// Do nothing
				}
			}
		}
	}
}
