/*
 * Runs one store, cache, display or settings operation on a new thread, named "TMJP" plus the
 * action code, which the constructor starts at once. When an owner canvas is given, run calls its
 * acquireLock before the chosen operation and releaseLock after it.
 */
package ralvaria;

public final class ActionThread implements Runnable {
	private Thread thread;
	private short action = 0;
	private JourneyCanvas owner = null;
	private int argument = 0;
	
	public ActionThread(JourneyCanvas caller, short arg) {
		action = arg;
		owner = caller;
		thread = new Thread(this, "TMJP" + arg);
		thread.start();
	}

	public ActionThread(JourneyCanvas caller, short arg, int argex) {
		action = arg;
		owner = caller;
		argument = argex;
		thread = new Thread(this, "TMJP" + arg);
		thread.start();
	}
	
	public final void run() {
		if (owner != null) owner.acquireLock();
		// Codes 1 to 12 each pick one call, and any other code does nothing between lock and
		// unlock. For code 12 the argument sets both flags: 0 gives (false, false), 1 gives (true,
		// false), 2 gives (false, true) and 3 gives (true, true).
		if (action == 1) TrackStore.clearTrack();
		else if (action == 8) TrackStore.removeTrackSection(argument);
		else if (action == 9) TrackStore.clearSectionBreak(argument);
		else if (action == 2) TrackStore.deleteWaypointCategory(argument);
		else if (action == 3) TrackStore.clearRoute();
		else if (action == 4) FileStore.clearCache(null);
		else if (action == 5) TrackStore.simplifyTrack(0);
		else if (action == 6) Geofence.save(null, true);
		else if (action == 7) TrackStore.saveWaypoints(false, false);
		else if (action == 10) DisplayRefresher.refresh();
		else if (action == 11) Settings.saveOptions(null);
		else if (action == 12) TrackStore.sortWaypoints(argument%2 != 0, argument > 1);
		if (owner != null) owner.releaseLock();
	}
}
