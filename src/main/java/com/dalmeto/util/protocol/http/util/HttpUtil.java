package com.dalmeto.util.protocol.http.util;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens and closes the URL connections of the HTTP helpers. The https connections trust every
 * certificate and host name: the servers they talk to are the app's own (or their stand-ins with
 * self-signed certificates). Only the connection opened here gets that trust; the process-wide
 * defaults are left alone.
 */
public final class HttpUtil {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HttpUtil.class);

    private static SSLSocketFactory sTrustAllFactory = null;

    private static final HostnameVerifier TRUST_ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private HttpUtil() {

    }

    /**
     * Opens (without connecting) a connection to an http URL.
     * 
     * @throws IOException when the URL is malformed or is not an http(s) URL
     */
    public static HttpURLConnection openHttpConnection(String url) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("not an http url: " + url);
        }
        return (HttpURLConnection) conn;
    }

    /**
     * Opens (without connecting) a connection to an https URL that accepts any certificate and
     * host name. An http URL (a server setting pointing at a plain stand-in) gets a plain
     * connection.
     * 
     * @throws Exception when the URL is malformed or TLS cannot be set up
     */
    public static HttpURLConnection openHttpsConnection(String url) throws Exception {
        HttpURLConnection conn = openHttpConnection(url);
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory(getTrustAllFactory());
            httpsConn.setHostnameVerifier(TRUST_ALL_HOSTS);
        }
        return conn;
    }

    /**
     * Closes both streams, then disconnects. Each part may be null; close errors are only logged.
     */
    public static void closeConnection(HttpURLConnection conn, InputStream in, OutputStream out) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LOGGER.w("closeConnection: fail to close input stream", e);
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LOGGER.w("closeConnection: fail to close output stream", e);
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static synchronized SSLSocketFactory getTrustAllFactory() throws Exception {
        if (sTrustAllFactory == null) {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] {trustAll}, new SecureRandom());
            sTrustAllFactory = sc.getSocketFactory();
        }
        return sTrustAllFactory;
    }
}
