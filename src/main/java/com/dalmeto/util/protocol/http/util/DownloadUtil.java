/*
 * Runs file downloads in the background. download puts the wrapper and interceptor into a task,
 * hands it to ThreadPoolManager and returns at once. The task uses the HttpHelper named by the
 * wrapper's mClazz to send the request with the interceptor. On code 0 it reports the wrapper's
 * file path to the callback; on any other code it passes the HttpFailure to the callback.
 */
package com.dalmeto.util.protocol.http.util;

import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.factory.HelperFactory;
import com.dalmeto.util.protocol.http.HttpFailure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.response.ResponseInterceptor;
import com.dalmeto.util.protocol.wraper.DownloadWrapper;
import com.dalmeto.util.threadpool.ThreadPoolManager;

public final class DownloadUtil {

    private static DownloadUtil mUtil = new DownloadUtil();

    private DownloadUtil() {
    }

    public final static DownloadUtil getInstance() {
        return mUtil;
    }

    /**
     * Returns before the request is sent; the result reaches the wrapper's callback on a pool
     * thread.
     */
    public void download(DownloadWrapper wraper, ResponseInterceptor<?> interceptor) {
        SendRequestTask task = new SendRequestTask();
        task.mWraper = wraper;
        task.mInterceptor = interceptor;
        ThreadPoolManager.getInstance().execute(task);
    }

    private static final class SendRequestTask implements Runnable {

        public DownloadWrapper mWraper;

        public ResponseInterceptor<?> mInterceptor;

        @Override
        public void run() {
            // A null wrapper makes the task do nothing, and no callback is reached.
            if (mWraper != null) {
                HttpHelper helper =
                        (HttpHelper) HelperFactory.getHelper(this.mWraper.mClazz);
                HttpFailure failure = helper.sendHttpRequest(this.mWraper, this.mInterceptor);
                AbstractCallback<String> callback = mWraper.mCallback;
                if (failure.mFailureCode == 0) {
                    // On success the result is overwritten with the target path, so the callback
                    // receives mFilePath rather than anything the helper left in mResult.
                    failure.mResult = this.mWraper.mFilePath;
                    if (callback != null) {
                        callback.execute(failure.mResult);
                    }
                } else {
                    // With no callback, a failure is dropped here with no default handling.
                    if (callback != null) {
                        callback.executeFailure(failure);
                    }
                }
            }
        }

    }

}
