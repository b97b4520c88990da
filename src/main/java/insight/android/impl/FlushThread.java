/*
 * Loops flushing Tracking.getInstance() and then sleeping for the configured interval. halt clears
 * the flag and interrupts the thread, so a sleep in progress ends at once and the loop exits.
 */
package insight.android.impl;

import insight.android.ITracking;
import insight.android.Tracking;

/**
 * Flushes the shared tracking instance's cache every config interval until halted.
 */
public class FlushThread extends Thread {

	private volatile boolean running = true;

	public FlushThread() {
		super("insight-flush");
		// As a daemon, this thread does not keep the process alive by itself.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running) {
			ITracking tracking = Tracking.getInstance();
			if (tracking == null) {
				return;
			}
			tracking.flush();
			try {
				// Math.max turns a 0 or negative interval into 1 ms, because sleep rejects
				// negative values.
				sleep(Math.max(1, tracking.getConfig().getInterval()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void halt() {
		running = false;
		interrupt();
	}

}
