/*
 * Routes an HttpClient through the HTTP proxy that the default ProxySelector picks for a URL. It
 * then runs a GET. The GET path calls setHttpProxy before execute, so the proxy is already set
 * when the request goes out.
 */
package com.huawei.android.pushagent.model.update.util;

import android.content.Context;

import com.huawei.android.pushagent.utils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;

/**
 * Sends the update requests through the HTTP proxy the system names for their URL, if any.
 */
public class ProxyUtil {
    private static final String TAG = "PushLogS2306";
    public ProxyUtil(Context context) {
    }

    public void setHttpProxy(HttpPost httpPost, HttpClient httpClient, String url) {
        try {
            // The selector's list is walked in order and the first HTTP proxy with a socket
            // address wins; DIRECT and SOCKS entries are passed over, and if nothing matches the
            // client's route is left as it was.
            for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url))) {
                if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    Log.d(TAG, "use proxy " + address + " for " + url);
                    // The proxy goes into the client's params, so it stays in force for every
                    // later request made through that client, not only this one.
                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                            new HttpHost(address.getHostString(), address.getPort()));
                    return;
                }
            }
        } catch (Exception e) {
            // Selector failures, for example a URL that URI.create cannot parse, are logged and
            // swallowed, so the request still goes out without a proxy.
            Log.e(TAG, "cannot find the proxy for " + url + ": " + e.toString());
        }
    }

    public HttpResponse getHttpResponce(String url, HttpClient httpClient, HttpGet httpGet) throws IOException {
        setHttpProxy(null, httpClient, url);
        return httpClient.execute(httpGet);
    }
}
