package insight.android;

import java.util.Map;

/**
 * Usage tracking: sends hits (maps of parameters) to the tracking URL of the config, or caches them
 * while offline and flushes the cache later.
 */
public interface ITracking {

	ITrackingConfig getConfig();

	void send(Map<String, String> params);

	void flush();

	/** Number of hits waiting in the cache. */
	int size();

	void startBackgroundFlush();

	void stopBackgroundFlush();

}
