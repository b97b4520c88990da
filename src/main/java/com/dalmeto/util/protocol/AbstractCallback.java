/*
 * Delivers a result through execute and a failure through executeFailure, where the instance's
 * mListener may claim the failure first; unclaimed failures go to the one process-wide
 * FailureExecutor set by registerFailureExecutor.
 */
package com.dalmeto.util.protocol;

import com.dalmeto.util.protocol.failure.Failure;

public abstract class AbstractCallback<T> {
	private static FailureExecutor mFailureExecutor;
	public FailureListener mListener;

	public interface FailureListener {
		boolean executeFailure(Failure failer);
	}

	public abstract void execute(T arg);

	public void executeFailure(Failure failer) {
		// A listener returning true has handled the failure, so the shared executor is skipped;
		// with no executor registered, the failure is dropped.
		if (mListener == null || !mListener.executeFailure(failer)) {
			if (mFailureExecutor != null) {
				mFailureExecutor.failureExecute(failer);
			}
		}
	}

	public static void executeDefaultFailure(Failure failer) {
		if (mFailureExecutor != null) {
			mFailureExecutor.failureExecute(failer);
		}
	}

	public static void registerFailureExecutor(FailureExecutor executor) {
		mFailureExecutor = executor;
	}
}
