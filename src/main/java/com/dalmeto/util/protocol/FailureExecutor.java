/*
 * Receives failures that no per-callback listener claimed in AbstractCallback.
 */
package com.dalmeto.util.protocol;

import com.dalmeto.util.protocol.failure.Failure;

public interface FailureExecutor {
	void failureExecute(Failure failer);
}
