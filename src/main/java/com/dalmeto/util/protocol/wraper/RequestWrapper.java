/*
 * Plain mutable holder of one HTTP request's settings, read by HttpRequestUtil and DownloadUtil.
 * mClazz picks the helper through HelperFactory, mParser turns response text into T, and mCallback
 * receives the parsed result or the failure.
 */
package com.dalmeto.util.protocol.wraper;

import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.parser.Parser;

public class RequestWrapper<T> {

    public Class<? extends HttpHelper> mClazz = null;

    public String mUrl = null;

    public String mMethod = null;

    public boolean mSaveSession = false;

    public HttpURLConnectionWraper mConnectionWraper = null;

    public HeaderWraper mHeaderWraper = null;

    public ParamWraper mParamWraper = null;

    public Parser<T> mParser = null;

    public AbstractCallback<T> mCallback = null;

}
