/*
 * Supplies a process-wide FailureExecutor that handles each failure only by logging its failure
 * code at debug level.
 */
package com.dalmeto.system.context;

import android.content.Context;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.FailureExecutor;
import com.dalmeto.util.protocol.failure.Failure;

public final class AppFailureExecutor implements FailureExecutor {

    private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(AppFailureExecutor.class);

    private static FailureExecutor mInstance;

    private Context mContext;

    /**
     * The first caller's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static FailureExecutor getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new AppFailureExecutor(context);
        }

        return mInstance;
    }

    private AppFailureExecutor(Context context) {
        this.mContext = context;
    }

    @Override
    public void failureExecute(Failure failure) {
        logger.d("AppFailureExecutor failure.mFailureCode = " + failure.mFailureCode);
    }

}
