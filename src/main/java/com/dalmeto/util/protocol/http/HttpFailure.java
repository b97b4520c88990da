/*
 * Adds mResult, which holds the response body text or the downloaded file path.
 */
package com.dalmeto.util.protocol.http;

import com.dalmeto.util.protocol.failure.Failure;

public class HttpFailure extends Failure {
	public String mResult;
}
