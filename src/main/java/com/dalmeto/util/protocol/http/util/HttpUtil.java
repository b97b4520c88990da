package com.dalmeto.util.protocol.http.util;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens and closes the URL connections of the HTTP helpers.
 */
public final class HttpUtil {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HttpUtil.class);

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
     * Opens (without connecting) a connection to an https URL, with the platform's trust. An http
     * URL (a server setting pointing at a plain stand-in) gets a plain connection.
     * 
     * @throws IOException when the URL is malformed or is not an http(s) URL
     */
    public static HttpURLConnection openHttpsConnection(String url) throws IOException {
        return openHttpConnection(url);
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
}
