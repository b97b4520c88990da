/*
 * Runs a session query; mQuerying resets only when the supplied callback is invoked.
 */
package com.dalmeto.util.protocol.http;

import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

public interface SessionQueryExecutor {
	void execute(AbstractCallback<?> aJsonCallback, RequestWrapper<?> aWraper);
}
