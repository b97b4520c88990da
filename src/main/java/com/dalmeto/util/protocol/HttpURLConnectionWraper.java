/*
 * Lets a request adjust its connection after HttpHelper applies its defaults.
 */
package com.dalmeto.util.protocol;

import java.net.HttpURLConnection;

public interface HttpURLConnectionWraper {
	void wrapConnection(HttpURLConnection select);
}
