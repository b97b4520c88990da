/*
 * Turns tracking events into GET URLs built from the config and event parameters, then sends them
 * over HTTP when online or stores them in a cache for later batch sending. The send, cache and
 * flush paths all synchronize on one lock and keep dataCount as the number of URLs believed to be
 * cached. Failures set status and lastError, and getLastError resets status. A FlushThread is
 * started and stopped under the object's own monitor. Every cache access is followed by
 * closeConnection.
 */
package insight.android.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import insight.android.ITracking;
import insight.android.ITrackingConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackingImpl implements ITracking, Constant {

	private ITrackingConfig config;
	private ICacheStorage cache;
	private FlushThread flushThread;
	/**
	 * Holds the batch taken from the cache during flush, with the URL in each row's first element;
	 * crash and finalize put back whatever rows remain.
	 */
	private List<String[]> requestList = new ArrayList<String[]>();

	private final Object lock = new Object();
	private final ConnectivityManager cm;

	/**
	 * Starts from the cache size, rises by one on each put and falls by one on each successful
	 * send.
	 */
	private int dataCount = 0;
	/**
	 * Stays false after any failure until getLastError is called.
	 */
	private boolean status = true;
	private Exception lastError = null;

	public TrackingImpl(ITrackingConfig config) {
		this.config = config;
		this.cache = new CacheStorageImpl(config.getCurrentApplication());
		this.dataCount = cache.size();
		cm = (ConnectivityManager) config.getCurrentApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TrackingUtil.setContext(config.getCurrentApplication());
	}

	public ITrackingConfig getConfig() {
		return config;
	}

	public void send(Map<String, String> params) {
		synchronized (lock) {
			// In auto-flush mode events are always cached and sending is left to the background
			// thread.
			if (!config.isAutoFlush() && isOnline()) {
				sendImmediately(params);
			} else {
				putCache(params);
			}
		}
	}

	public void sendImmediately(Map<String, String> params) {
		synchronized (lock) {
			String url = getURL(params);
			if (!isOnline()) {
				putCache(params);
			} else {
				try {
					send(url);
					// After a successful send, cached URLs are drained in batches as well.
					flushAll();
				} catch (IOException e) {
					// A malformed URL would fail the same way on retry, so it is dropped instead
					// of being cached.
					if (!(e instanceof MalformedURLException)) {
						cache.put(url);
						dataCount++;
					}
					status = false;
					lastError = e;
				} finally {
					cache.closeConnection();
				}
			}
		}
	}

	public void putCache(Map<String, String> params) {
		synchronized (lock) {
			String url = getURL(params);
			cache.put(url);
			cache.closeConnection();
			dataCount++;
		}
	}

	/**
	 * This uses the object's monitor rather than lock, so starting or stopping the thread does not
	 * wait for a send in progress.
	 */
	public synchronized void startBackgroundFlush() {
		if (flushThread == null) {
			flushThread = new FlushThread();
			if (!flushThread.isAlive()) {
				flushThread.start();
			}
		}
	}

	public synchronized void stopBackgroundFlush() {
		if (flushThread != null && flushThread.isAlive()) {
			flushThread.halt();
		}
		// The field is cleared even when the thread has already died, so the next start creates a
		// fresh thread.
		flushThread = null;
	}

	public void flush() {
		synchronized (lock) {
			try {
				if (isOnline() && dataCount > 0) {
					// Takes at most the configured batch size of rows.
					requestList = cache.get(config.getBatchSize());
					Iterator<String[]> iter = requestList.iterator();
					while (iter.hasNext()) {
						String[] params = iter.next();
						send(params[0]);
						// Removing each row as soon as it is sent means that on IOException only
						// unsent rows are returned to the cache, and dataCount counts only
						// successful sends.
						iter.remove();
						dataCount--;
					}
				}
			} catch (IOException e) {
				cache.put(requestList);
				status = false;
				lastError = e;
			} finally {
				cache.closeConnection();
				// Clearing the list here keeps crash and finalize from re-caching rows that were
				// already handled.
				requestList.clear();
			}
		}
	}

	public void clear() {

	}

	public int size() {
		return dataCount;
	}

	public void crash() {
		synchronized (lock) {
			cache.put(requestList);
			cache.closeConnection();
		}
	}

	public boolean status() {
		return status;
	}

	public Exception getLastError() {
		// Reading the error resets status but keeps lastError.
		status = true;
		return lastError;
	}

	@Override
	protected void finalize() throws Throwable {
		synchronized (lock) {
			if (flushThread != null) {
				flushThread.halt();
			}
			cache.put(requestList);
			cache.closeConnection();
			super.finalize();
		}
	}

	private String getURL(Map<String, String> params) {
		if (config == null) {
			return null;
		} else {
			StringBuffer buffer = new StringBuffer();
			if (!config.getTrackingURL().startsWith("http")) {
				buffer.append("http://");
			}

			buffer.append(config.getTrackingURL());
			buffer.append("?vid=").append(encode(config.getVid()));
			buffer.append("&imei=").append(
					encode(config.getImei() == null ? "" : config.getImei()));
			buffer.append("&dm=").append(encode(config.getDm()));
			// The millisecond timestamp makes every built URL distinct.
			buffer.append("&time=").append(System.currentTimeMillis());

			if (params != null) {
				Iterator<String> iter = params.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					buffer.append('&').append(encode(key)).append('=')
							.append(encode((String) params.get(key)));
				}
			}

			appendOptions(buffer);

			return buffer.toString();
		}
	}

	// 按选项位依次附加系统信息参数
	private void appendOptions(StringBuffer buffer) {
		int opt = config.getOption();
		// Bit i of option, read from lowest to highest, selects SYS_INFO[i]; for example, option 5
		// (binary 101) appends entries 0 and 2. Each getter is invoked whether or not its bit is
		// set.
		for (int i = 0; i < 8; i++) {
			try {
				Method method = TrackingUtil.class
						.getMethod(SYS_INFO[i], new Class<?>[] {});
				String value = (String) method.invoke(null);
				if (value == null) {
					value = "unknown";
				}
				if ((opt & 1) == 1) {
					buffer.append('&').append(encode(SYS_INFO[i])).append('=')
							.append(encode(value));
				}
				opt >>= 1;
			} catch (Exception e) {
				// should never be here
			}
		}
	}

	private String encode(String field) {
		try {
			// UTF-8 is a charset every Java platform must support; on failure the field is
			// returned unencoded.
			field = URLEncoder.encode(field, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			status = false;
			lastError = e;
		}
		return field;
	}

	private void send(String url) throws IOException {
		URL sendUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) sendUrl.openConnection();
		// Connect and read timeouts are both one second.
		conn.setConnectTimeout(1000);
		conn.setReadTimeout(conn.getConnectTimeout());
		try {
			InputStream inputStream = conn.getInputStream();
			try {
				// Only one byte is read; HttpURLConnection throws IOException from getInputStream
				// for error status codes, so those count as failures.
				inputStream.read();
			} finally {
				inputStream.close();
			}
		} finally {
			conn.disconnect();
		}
		Log.v("walog", "send success! url=" + url);
	}

	private void flushAll() throws IOException {
		// Stops as soon as a pass sends nothing (offline or failed), so a failure cannot loop forever.
		int last = -1;
		// With dataCount 5 and a batch size of 2, the passes go 5, 3, 1 and then 0.
		while (dataCount > 0 && dataCount != last) {
			last = dataCount;
			flush();
		}
	}

	private boolean isOnline() {
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as offline.
		return info == null ? false : info.isAvailable();
	}

}
