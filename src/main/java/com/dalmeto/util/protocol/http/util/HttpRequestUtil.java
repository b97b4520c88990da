/*
 * Sends an HTTP request described by a RequestWrapper, either on a ThreadPoolManager thread or on
 * the calling thread. The helper class named in the wrapper performs the request. On code 0 the
 * text in mResult goes through the wrapper's parser and the parsed value goes to the callback.
 * Otherwise the HttpFailure goes to the callback or, when there is none, to AbstractCallback's
 * default failure handler.
 */
package com.dalmeto.util.protocol.http.util;

import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.factory.HelperFactory;
import com.dalmeto.util.protocol.http.HttpFailure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.RequestWrapper;
import com.dalmeto.util.threadpool.ThreadPoolManager;

public final class HttpRequestUtil {

    private static HttpRequestUtil mUtil = new HttpRequestUtil();

    private HttpRequestUtil() {
    }

    public final static HttpRequestUtil getInstance() {
        return mUtil;
    }

    /**
     * Defaults to sending asynchronously.
     */
    public <T> void sendRequest(RequestWrapper<T> wraper) {
        sendRequest(wraper, false);
    }

    /**
     * When snyc is true the call blocks, and the callback runs on the caller's thread before this
     * method returns.
     */
    public <T> void sendRequest(RequestWrapper<T> wraper, boolean snyc) {
        SendRequestTask<T> task = new SendRequestTask<T>();
        task.mWraper = wraper;
        if (!snyc) {
            ThreadPoolManager.getInstance().execute(task);
        } else {
            send(wraper);
        }
    }

    private static <T> void send(RequestWrapper<T> mWraper) {
        HttpHelper helper = (HttpHelper) HelperFactory.getHelper(mWraper.mClazz);
        // No interceptor is passed, so the parser reads the text left in failure.mResult.
        HttpFailure failure = helper.sendHttpRequest(mWraper, null);
        AbstractCallback<T> callback = mWraper.mCallback;
        if (failure.mFailureCode == 0) {
            T target = null;
            Parser<T> parser = mWraper.mParser;
            // Without a parser the callback still runs on success but receives null.
            if (parser != null) {
                target = parser.parse(failure.mResult);
            }
            if (callback != null) {
                callback.execute(target);
            }
        } else {
            if (callback != null) {
                callback.executeFailure(failure);
            } else {
                AbstractCallback.executeDefaultFailure(failure);
            }
        }
    }

    private static final class SendRequestTask<T> implements Runnable {

        public RequestWrapper<T> mWraper = null;

        @Override
        public void run() {
            if (this.mWraper != null) {
                send(mWraper);
            }
        }

    }


}
