package ralvaria;

/**
 * Perform a large task in the background.
 *
 */
public final class BackgroundTask implements Runnable {

	/**
	 * Each task runs on its own thread, started from the constructor.
	 */
	private Thread thread;
	private byte taskType = 0;
	private Alerts screen = null;
	private int taskArg = 0;
	private String[] taskArgs = null;

	// Perform a task without arguments.
	public BackgroundTask(Alerts canvas, byte task) {
		taskType = task;
		screen = canvas;
		// The thread starts before the constructor returns; every field must be set above this
		// line.
		thread = new Thread(this, "TMJP" + task);
		thread.start();
	}

	// Perform a track task with arguments.
	public BackgroundTask(Alerts canvas, byte task, int arg) {
		taskType = task;
		screen = canvas;
		taskArg = arg;
		thread = new Thread(this, "TMJP" + task);
		thread.start();
	}

	// Send an email alert or an SMS message
	public BackgroundTask(Alerts canvas, byte channel, String[] args) {
		// The channel picks the task: 15 e-mail, 16 SMS message editor.
		taskType = channel;
		screen = canvas;
		taskArgs = args;
		thread = new Thread(this, "TMJP" + taskType);
		thread.start();
	}

	// Perform the selected task.
	public final void run() {
		// Set the repaint lock.
		if (screen != null) {
			// beginWork and endWork bracket the task; an exception in a task skips endWork.
			screen.beginWork();
		}

		// Perform the selected task.
		if (taskType == 1) {
			// Clear the selected track.
			TrackData.clearTrack();
			// Reset auto-save and distance.
			MapRenderer.resetDelay();
		} else if (taskType == 8) {
			// Delete or reset the current track section.
			TrackData.deleteTrackSection(taskArg, screen);
			// Attempt to redraw.
			MapRenderer.resetDelay();
		} else if (taskType == 9) {
			// Hide the current track section.
			TrackData.hideTrackSection(taskArg);
			// Attempt to redraw.
			MapRenderer.resetDelay();
		} else if (taskType == 2) {
			// Clear the waypoint list.
			TrackData.deleteWaypoints(taskArg);
			// Redraw starred overlays.
			MapRenderer.resetDelay();
		} else if (taskType == 3) {
			// Clear the current route.
			TrackData.clearRoute();
			// Force redraw of route overlays.
			MapRenderer.resetDelay();
		} else if (taskType == 4) {
			// Clean the cache.
			MapCache.clearCache(null);
		} else if (taskType == 5) {
			// Simplify the selected track.
			TrackData.simplifyTrack(0);
		} else if (taskType == 6) {
			// Load vector maps.
			VectorMap.loadMaps(null, true);
		} else if (taskType == 7) {
			// Force saving of waypoints data.
			TrackData.saveWaypoints(false, false);
		} else if (taskType == 10) {
			// Delete all vector tiles and reload.
			VectorTile.deleteCachedFiles();
		} else if (taskType == 11) {
			// Reload the application state.
			AppState.reload();
		} else if (taskType == 12) {
			// Update the waypoint/route list according to the sort order.
			TrackData.sortWaypoints(taskArg % 2 != 0, taskArg > 1);
		} else if (taskType == 13) {
			// Run the web watchdog.
			WebWorker.watchdog(thread);
		} else if (taskType == 15) {
			// Email is not supported.
			screen.show("Email Unavailable", "Sorry, Email is not supported in this version of TMJ-Mobile",
					(byte) 8, 0);
		}else if (taskType == 16) {
			// Edits a single message from a log.
			InputScreen editor = new InputScreen(screen.midlet, screen, null, InputScreen.MSG_TEXT, "Edit Message Text", taskArgs[1], null);
			editor.show();
		}

		// Release the repaint lock.
		if (screen != null) {
			screen.endWork();
		}
	}

}
