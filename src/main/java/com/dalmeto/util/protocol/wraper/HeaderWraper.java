/*
 * Lets a request put its own headers onto an HttpURLConnection.
 */
package com.dalmeto.util.protocol.wraper;

import java.net.HttpURLConnection;

public interface HeaderWraper {
	
	public void addHeader(HttpURLConnection connection);

}
