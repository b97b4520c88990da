/*
 * Sends one HTTP request with optional query parameters, headers and a string body, and returns
 * the response body as a String. The timeouts come from CommonData.DSS_Timeout_Of_ExtrnlItf at
 * construction. CommonData.IS_GZIP_FLAG is read on each send and decides both whether the body is
 * zlib-compressed with GzipUtility and whether the response is inflated or read as text.
 */
package com.brivovik.rcs.gzip.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpRequester {
	private String defaultContentEncoding;
	private String connectTimeout;
	private String readTimeout;

	public HttpRequester() {
		// The setting is read as whole seconds and stored as milliseconds, so "30" becomes
		// "30000". A non-numeric value throws NumberFormatException here.
		this.connectTimeout = String.valueOf(Integer.parseInt(CommonData.DSS_Timeout_Of_ExtrnlItf) * 1000);
		this.readTimeout = String.valueOf(Integer.parseInt(CommonData.DSS_Timeout_Of_ExtrnlItf) * 1000);
		this.defaultContentEncoding = Charset.defaultCharset().name();
	}

	public String send(String urlString, String method, Map<String, String> parameters, Map<String, String> propertys,
			String bodyStr) throws IOException {
        StringBuffer param = new StringBuffer();
        int i = 0;
        // Unlike GzipTool.send, this loop dereferences parameters, so it must not be null. Values
        // are URL-encoded as UTF-8, so "a b" becomes "a+b", while keys are appended as given.
        for (String key : parameters.keySet()) {
            if (i == 0)
                param.append("?");
            else
                param.append("&");
            param.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));
            i++;
        }
        urlString += param.toString();
        URL url = new URL(urlString);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setUseCaches(false);
        // These set process-wide defaults rather than limits on this connection alone.
        System.setProperty("sun.net.client.defaultConnectTimeout",connectTimeout);
        System.setProperty("sun.net.client.defaultReadTimeout",readTimeout);
        if (propertys != null) {
            for (String key : propertys.keySet()) {
                urlConn.addRequestProperty(key, propertys.get(key));
            }
        }

        if (method.equalsIgnoreCase("GET")) {
            urlConn.setRequestMethod("GET");
        }
        if (method.equalsIgnoreCase("DELETE")) {
            urlConn.setRequestMethod("DELETE");
        }
        if (method.equalsIgnoreCase("PUT")) {
            urlConn.setRequestMethod("PUT");

            if (bodyStr != null) {
            	// Under the gzip flag the body is encoded as UTF-8 before compressing. Without it,
            	// PUT uses getBytes() with the platform default charset, while POST uses UTF-8.
            	if (CommonData.IS_GZIP_FLAG) {
            		urlConn.getOutputStream().write(GzipUtility.zip(bodyStr.getBytes("UTF-8")));
				} else {
					urlConn.getOutputStream().write(bodyStr.getBytes());
				}
                urlConn.getOutputStream().flush();
                urlConn.getOutputStream().close();

            }
        }
        if (method.equalsIgnoreCase("POST")) {
            urlConn.setRequestMethod("POST");
            if (bodyStr != null) {
            	byte[] arr = bodyStr.getBytes("UTF-8");
				if (CommonData.IS_GZIP_FLAG) {
					urlConn.getOutputStream().write(GzipUtility.zip(arr));
				} else {
					urlConn.getOutputStream().write(arr);
				}
                urlConn.getOutputStream().flush();
                urlConn.getOutputStream().close();
            }
        }
        return makeContent(urlString, urlConn);
    }
	
	
	private String makeContent(String urlString,HttpURLConnection urlConn) throws IOException {
		InputStream in = null;
		String str;
		// Only 200 and 201 read the normal stream. Any other status, including 204, reads the
		// error stream, which may be null and then yields "".
		if ("200".equalsIgnoreCase(String.valueOf(urlConn.getResponseCode())) 
				|| "201".equalsIgnoreCase(String.valueOf(urlConn.getResponseCode()))) {
			in = urlConn.getInputStream();
		} else {
			in = urlConn.getErrorStream();
		}
		if (in == null) {
			return "";
		}
		// Compressed responses decode as UTF-8, and data that does not inflate throws IOException.
		// Plain responses are read line by line with the default charset and the line breaks
		// dropped, so "a\nb" comes back as "ab".
		if (CommonData.IS_GZIP_FLAG) {
			byte[] b = GzipUtility.unzip(in);
			if (b == null) {
				throw new IOException("the response is not zlib data");
			}
			str = new String(b, "UTF-8");
		} else {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			StringBuffer temp = new StringBuffer();
			try {
				String line = bufferedReader.readLine();
				while (line != null) {
					temp.append(line);
					line = bufferedReader.readLine();
				}
			} finally {
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (Exception e) {
				}
			}
			str = temp.toString();
		}
		return str;
	}

	public String getDefaultContentEncoding() {
		return this.defaultContentEncoding;
	}

	public void setDefaultContentEncoding(String defaultContentEncoding) {
		this.defaultContentEncoding = defaultContentEncoding;
	}
}
