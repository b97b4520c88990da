package insight.android;

import android.content.Context;

/**
 * Settings the caller of the library hands to Tracking.getInstance.
 */
public interface ITrackingConfig {

	/** When true, hits are only cached and a background thread flushes them every interval. */
	boolean isAutoFlush();

	void setAutoFlush(boolean autoFlush);

	/** Cached hits sent per flush. */
	int getBatchSize();

	void setBatchSize(int batchSize);

	int getCacheSize();

	void setCacheSize(int cacheSize);

	Context getCurrentApplication();

	// The setter is spelled like this where it is called (Tracking.refresh).
	void setCurrentApplilcation(Context context);

	/** Background flush interval in milliseconds. */
	long getInterval();

	void setInterval(long interval);

	/** Host and path of the tracking endpoint; "http://" is added when missing. */
	String getTrackingURL();

	void setTrackingURL(String trackingURL);

	String getVid();

	void setVid(String vid);

	String getImei();

	void setImei(String imei);

	String getDm();

	void setDm(String dm);

	/** Bit i selects the system-info parameter Constant.SYS_INFO[i]. */
	int getOption();

	void setOption(int option);

}
