package insight.android.impl;

import java.util.List;

/**
 * The offline queue of hit URLs. Each entry is a String[] whose element 0 is the URL.
 */
public interface ICacheStorage {

	int size();

	void put(String url);

	/** Puts entries back, for example the unsent rest of a batch. */
	void put(List<String[]> entries);

	/** Takes (and removes) up to count entries, oldest first. */
	List<String[]> get(int count);

	void closeConnection();

}
