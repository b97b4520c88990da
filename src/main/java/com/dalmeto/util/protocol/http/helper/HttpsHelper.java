/*
 * Switches HttpHelper to HTTPS connections and makes getHttpMethod return POST.
 */
package com.dalmeto.util.protocol.http.helper;

public class HttpsHelper extends HttpHelper {
	

	@Override
	protected boolean isHttpsConnection() {
		return true;
	}
	
	@Override
	protected String getHttpMethod() {
		return POST_METHOD;
	}
}
