package com.huawei.android.dsm.notepad.util.NPMonitor.http;

import com.huawei.android.dsm.notepad.util.NPMonitor.MonitorControlor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one monitor request: the JSON bytes are POSTed to the address held by the Java system
 * property npmonitor.url. The request runs on the calling thread, and the listener is called once
 * with the request type and whether the server answered 2xx. No data, no address or any error
 * counts as a failure.
 */
public class MonitorHttpHelper {

    private static final String URL_PROPERTY = "npmonitor.url";

    private static final int TIMEOUT = 30 * 1000;

    private byte[] mData;

    private int mRequestType;

    public MonitorHttpHelper(byte[] data, int requestType) {
        mData = data;
        mRequestType = requestType;
    }

    public void sendHttpRequest(MonitorControlor.CallBackListener listener) {
        boolean success = false;
        String url = System.getProperty(URL_PROPERTY);
        if (mData != null && url != null && url.length() > 0) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setFixedLengthStreamingMode(mData.length);
                OutputStream os = conn.getOutputStream();
                os.write(mData);
                os.close();
                int code = conn.getResponseCode();
                success = code >= 200 && code < 300;
                InputStream is = success ? conn.getInputStream() : conn.getErrorStream();
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        if (listener != null) {
            listener.callBack(mRequestType, success);
        }
    }
}
