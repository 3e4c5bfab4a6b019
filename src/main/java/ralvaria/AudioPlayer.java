/*
 * Plays an audio file as WAV through the platform media API. The constructor opens the file
 * connection and its stream, creates and starts a player with this object as listener, then sets
 * the volume from Settings. playerUpdate closes the player, stream and connection once playback
 * ends or reports an error. The stream and connection are kept in fields so the listener can
 * release them after the constructor has returned.
 */
package ralvaria;

import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements PlayerListener {
	private FileConnection fc = null;
	private InputStream is = null;
	private Player p = null;

	//	nothing happens unless the volume is set
	
	public AudioPlayer(String fullFilePath) {
		if (Settings.soundVolume > 0)
			try {
			fc = (FileConnection) Connector.open(fullFilePath, Connector.READ);
			// A missing file is closed and skipped without logging anything.
			if (!fc.exists()) {
				((Connection) fc).close();
				return;
			}
			is = ((InputConnection) fc).openInputStream();
			p = Manager.createPlayer(is, "audio/x-wav");
			p.addPlayerListener(this);
			p.start();
			try {
				VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
				// Without a volume control the file keeps playing with no level set; a failure
				// here is logged as "VVOL" and does not stop playback.
				if (vc == null) return;
				vc.setLevel(Settings.soundVolume);
			} catch (Exception e) {
				Settings.logError(e.toString(), "VVOL");
			}
		} catch (Exception e) {
			// Any failure while opening, creating or starting is logged, then the stream and
			// connection are closed, each close ignoring its own error.
			Settings.logError(e.toString(), "AudioPlayer");
			try {
				if (is != null) is.close();
			} catch (Exception is) {}
			try {
				if (fc != null) ((Connection) fc).close();
			} catch (Exception ce) {}
		}
	}
	
	public final void playerUpdate(Player player, String evt, Object evtData) {
		if (Settings.debugMode) Settings.logMessage("Player: " + evt);
		// Other events, such as start or volume changes, are only logged in debug mode and leave
		// everything open.
		if (evt.equals(PlayerListener.END_OF_MEDIA) || evt.equals(PlayerListener.ERROR)) {
			try {
				player.close();
			} catch (Exception e) {}
			try {
				is.close();
			} catch (Exception e) {}
			try {
				((Connection) fc).close();
			} catch (Exception e) {}
			is = null;
			fc = null;
		}
	}
}
