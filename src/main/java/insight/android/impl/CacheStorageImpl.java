/*
 * Implements the hit queue as one newline-joined string in a private prefs file. Each public call
 * reads the whole list, changes it and writes it back. The methods are synchronized on the
 * instance, so these read-modify-write steps cannot interleave between threads sharing the object.
 */
package insight.android.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the queued URLs in the app's SharedPreferences, one URL a line, so they survive the process.
 */
public class CacheStorageImpl implements ICacheStorage {

	private static final String KEY = "urls";

	private final SharedPreferences prefs;

	public CacheStorageImpl(Context context) {
		prefs = context.getSharedPreferences("insight_tracking_cache",
				Context.MODE_PRIVATE);
	}

	public synchronized int size() {
		return read().size();
	}

	public synchronized void put(String url) {
		List<String> urls = read();
		urls.add(url);
		write(urls);
	}

	public synchronized void put(List<String[]> entries) {
		List<String> urls = read();
		for (String[] entry : entries) {
			// Only the URL in element 0 is kept, and put-back entries go to the tail, after
			// anything queued meanwhile.
			urls.add(entry[0]);
		}
		write(urls);
	}

	public synchronized List<String[]> get(int count) {
		List<String> urls = read();
		List<String[]> taken = new ArrayList<String[]>();
		// The loop stops at count or when the queue runs dry, so get(10) on 3 stored URLs returns
		// 3 entries and leaves the stored string empty.
		while (taken.size() < count && !urls.isEmpty()) {
			taken.add(new String[] { urls.remove(0) });
		}
		write(urls);
		return taken;
	}

	public void closeConnection() {
		// Every call writes through at once; nothing stays open.
	}

	private List<String> read() {
		String stored = prefs.getString(KEY, "");
		// An empty string means an empty queue. Arrays.asList is fixed-size, so it is copied into
		// an ArrayList to allow the add and remove calls above.
		return stored.length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(stored.split("\n")));
	}

	private void write(List<String> urls) {
		prefs.edit().putString(KEY, TextUtils.join("\n", urls)).commit();
	}

}
