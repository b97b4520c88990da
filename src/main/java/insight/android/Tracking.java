package insight.android;

import insight.android.impl.TrackingImpl;

/**
 * Holds the single shared ITracking. Every access goes through lock.
 */
public class Tracking {

	private static ITracking tracking;

	private static final Object lock = new Object();

	public static ITracking getInstance(ITrackingConfig config) {
		synchronized (lock) {
			// The first call builds the instance and starts the background flush when auto-flush is
			// set. Later calls copy the new config values into the existing config and keep the instance.
			if (tracking == null) {
				tracking = new TrackingImpl(config);
				if (config.isAutoFlush()) {
					tracking.startBackgroundFlush();
				}
				return tracking;
			} else {
				refresh(config);
				return tracking;
			}
		}
	}

	public static ITracking getInstance() {
		synchronized (lock) {
			if (tracking == null) {
				// Stays null until the config overload has been called once.
				return null;
			} else {
				return tracking;
			}
		}

	}

	private static void refresh(ITrackingConfig config) {
		tracking.getConfig().setAutoFlush(config.isAutoFlush());
		tracking.getConfig().setBatchSize(config.getBatchSize());
		tracking.getConfig().setCacheSize(config.getCacheSize());
		tracking.getConfig()
				.setCurrentApplilcation(config.getCurrentApplication());
		tracking.getConfig().setInterval(config.getInterval());
		tracking.getConfig().setTrackingURL(config.getTrackingURL());
		tracking.getConfig().setVid(config.getVid());
		tracking.getConfig().setImei(config.getImei());
		tracking.getConfig().setDm(config.getDm());
		tracking.getConfig().setOption(config.getOption());
		// The background flush thread follows the new auto-flush flag.
		if (config.isAutoFlush()) {
			tracking.startBackgroundFlush();
		} else {
			tracking.stopBackgroundFlush();
		}
	}

}
