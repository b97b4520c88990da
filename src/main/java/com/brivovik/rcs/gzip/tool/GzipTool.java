/*
 * Runs a scripted sequence of HTTP requests with zlib-compressed bodies and saves each exchange to
 * disk. main reads the script path, HTTP method and starting URL from config.properties, then gets
 * a header map and a list of step files from the script through ReadXml. send compresses and sends
 * each step's body. makeContent then stores and inflates the response. When the script has more
 * than one step, each step's URL comes from the previous decoded response, so steps must run in
 * order.
 */
package com.brivovik.rcs.gzip.tool;

import com.brivovik.rcs.gzip.tool.read.xml.ReadXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.dom4j.DocumentException;

public class GzipTool {
	public static void main(String[] args)  throws IOException, DocumentException {
		Properties prop = new Properties();
        try (FileInputStream configIn = new FileInputStream(new File("config.properties"))) {
            // The file is resolved against the working directory. A load failure is printed
            // and rethrown, so the tool stops before using unset properties.
            prop.load(configIn);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // A missing key gives null: a null toolConfigXmlPath makes new File throw
        // NullPointerException, and a null method fails in send at equalsIgnoreCase.
        String xmlPath = prop.getProperty("toolConfigXmlPath");
        String method = prop.getProperty("method");
        String url = prop.getProperty("URL");
		File tmpFile = new File(xmlPath);
        Map<String, String> prop2 = ReadXml.readHead(tmpFile);
        String[] tmpFiles = ReadXml.readStep(tmpFile);
        for (int i = 0; i < tmpFiles.length; i++) {
        	System.out.println("\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			System.out.println("第" + (i + 1) + "步开始");
			byte[] bt = ReadXml.readContent(new File(tmpFiles[i]));
			// No query parameters are added, and each step's request and response copies go under
			// the script's folder, prefixed step_1, step_2 and so on.
			File tmpFile2 = GzipTool.send(url, method, null, prop2, bt, tmpFile.getParent(), "step_" + (i + 1));
			// send returns null when makeContent caught an IOException, so one failed step ends
			// the run with an exception.
			if (tmpFile2 == null) {
				throw new IOException("Step " + (i + 1) + " failed");
			}
			// With one step the configured URL is used. Otherwise each response supplies the next
			// URL, and the last step's response is read for one too.
			if (1 != tmpFiles.length) {
				url = ReadXml.readURL(tmpFile2);
			}
	        System.out.println("第" + (i + 1) + "步结束");
	        System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		}
	}
	
	public static File send(String urlString, String method, Map<String, String> parameters, Map<String, String> prop,
			byte[] bt, String path, String step) throws IOException {
        // Builds "?k1=v1&k2=v2" in map iteration order, with values appended unencoded; a null map
        // leaves the URL unchanged.
        StringBuffer param = new StringBuffer();
        int i = 0;
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                if (i == 0)
                    param.append("?");
                else
                    param.append("&");
                param.append(key).append("=").append(parameters.get(key));
                i++;
            }
        }
        urlString += param.toString();
        URL url = new URL(urlString);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setUseCaches(false);
        // This 60000 ms read timeout applies to this connection, while the two properties below
        // set JVM-wide defaults of 1000 ms.
        urlConn.setReadTimeout(60000);
        System.setProperty("sun.net.client.defaultConnectTimeout", Constants.MAGNUM_1000
                + "");
        System.setProperty("sun.net.client.defaultReadTimeout", Constants.MAGNUM_1000 + "");
        if (prop != null) {
            for (String key : prop.keySet()) {
                urlConn.addRequestProperty(key, prop.get(key));
            }
        }

        // Any other method keeps HttpURLConnection's default, GET; only PUT and POST write a body.
        if (method.equalsIgnoreCase(Constants.GET)) {
            urlConn.setRequestMethod(Constants.GET);
        }
        if (method.equalsIgnoreCase(Constants.DELETE)) {
            urlConn.setRequestMethod(Constants.DELETE);
        }
        if (method.equalsIgnoreCase(Constants.PUT)) {
            urlConn.setRequestMethod(Constants.PUT);

            if (bt != null) {
                // The compressed bytes, exactly as sent, are saved as <step>_request_gzip.txt
                // before the write.
                byte[] arr = GzipUtility.zip(bt);
                ReadXml.writeTemp(new ByteArrayInputStream(arr), path, "request", step + "_request_gzip.txt");
                urlConn.getOutputStream().write(arr);
                urlConn.getOutputStream().flush();
                urlConn.getOutputStream().close();

            }
        }
        if (method.equalsIgnoreCase(Constants.POST)) {
            urlConn.setRequestMethod(Constants.POST);
            if (bt != null) {

                byte[] bt_gzip = GzipUtility.zip(bt);
                ReadXml.writeTemp(new ByteArrayInputStream(bt_gzip), path, "request", step + "_request_gzip.txt");

                urlConn.getOutputStream().write(bt_gzip);

                urlConn.getOutputStream().flush();

                urlConn.getOutputStream().close();
            }
        }
        return makeContent(urlString, urlConn, path, step);
    }

	/**
	 * Saves the raw response as <step>_response_gzip.txt, reads it back and inflates it, then
	 * writes it as <step>_response_unzip.xml and returns that File. Any IOException, including a
	 * response that does not inflate, is printed and yields null. The connection is disconnected
	 * in finally either way.
	 */
	private static File makeContent(String urlString, HttpURLConnection urlConn, String path, String step) throws IOException {
        try {
        	InputStream in = null;
        	// String.valueOf(204) matches "2\\d\\d", but 302 and 404 do not and take the error
        	// stream.
        	if (String.valueOf(urlConn.getResponseCode()).matches("2\\d\\d")) {
        		in = urlConn.getInputStream();
        	} else {
        		in = urlConn.getErrorStream();
        	}
        	System.out.println("HTTP响应码: " + urlConn.getResponseCode());
        	File tmpFile = ReadXml.writeTemp(in, path, "response", step + "_response_gzip.txt");
			byte[] unzipped = GzipUtility.unzip(ReadXml.readTemp(tmpFile));
			if (unzipped == null) {
				throw new IOException("the response is not zlib data");
			}
			// Without a charset, the inflated bytes are decoded with the platform default charset.
			String str = new String(unzipped);
        	return ReadXml.writeXML(str, path, "response", step + "_response_unzip.xml");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return null;
    }
}
