/*
 * Sends one HTTP request described by a RequestWrapper and returns an HttpFailure. Its
 * mFailureCode stays SUCCESS after a handled 200 or 201, holds a Failure constant for local
 * errors, and otherwise holds the raw HTTP status. mResult receives the body when no
 * ResponseInterceptor is given. The request path applies caller headers, then the warpConnection
 * defaults, then the wrapper's connection hook, writes any parameters and reads the response,
 * consulting SessionManager for the cookie and for session expiry. Subclasses adjust it through
 * protected hooks such as isHttpsConnection and the gzip switches.
 */
package com.dalmeto.util.protocol.http.helper;

import android.text.TextUtils;

import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.Helper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.HttpFailure;
import com.dalmeto.util.protocol.http.SessionManager;
import com.dalmeto.util.protocol.http.response.ResponseInterceptor;
import com.dalmeto.util.protocol.http.util.HttpUtil;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpHelper implements Helper {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HttpHelper.class);
	
	// 服务器返回的session状态
	private static final String SESSION_STATUS = "sessionStatu";
	
	private static final String SESSION_ERROR = "Error";
	
	private static final String LOCATION = "Location";
	
	private static final String SET_COOKIE = "Set-Cookie";
	
	private static final String GZIP = "gzip";
	
	
	public static final String GET_METHOD = "GET";
	
	public static final String POST_METHOD = "POST";
	
	protected static final int HTTP_TIME_OUT = 30 * 1000;

	
	
	public HttpFailure sendHttpRequest(String url) {
		RequestWrapper<String> mWraper = new RequestWrapper<String>();
		mWraper.mUrl = url;
		mWraper.mMethod = GET_METHOD;
		return sendHttpRequest(mWraper, null);
	}
	
	/**
	 * Returns before opening anything when the network is reported closed. The wrapper itself is
	 * changed: mMethod may be normalised and mUrl replaced on a 307, and a reused wrapper keeps
	 * those changes.
	 */
	public <T> HttpFailure sendHttpRequest(RequestWrapper<?> mWraper, ResponseInterceptor<T> responseInterceptor) {
		HttpFailure failer = new HttpFailure();
		// 网络未打开
		if (!AppContext.getInstance().netIsOpen()) {
			failer.mFailureCode = Failure.NET_IS_CLOSE;
			return failer;
		}
		
		HttpURLConnection conn = null;
		try {
			if (isHttpsConnection()) {
				conn = HttpUtil.openHttpsConnection(mWraper.mUrl);
			}
			else {
				conn = HttpUtil.openHttpConnection(mWraper.mUrl);
			}

		} catch (Exception e) {
			LOGGER.e("Fail to send http request[url=" + mWraper.mUrl + "] because of an exception when opening connection:", e);
			failer.mFailureCode = Failure.URL_CAN_NOT_OPEN;
		}
		if (conn != null) {
			
			// 增加自定义的Header信息
			if (mWraper.mHeaderWraper != null) {
				mWraper.mHeaderWraper.addHeader(conn);
			}
			
			// wrap connection
			warpConnection(conn);
			// This runs after warpConnection, which always enables output, so output stays on only
			// for requests with parameters or a POST; the wrapper's hook runs next and can still
			// override it. Custom headers were added earlier, so warpConnection's Cookie,
			// Connection and Accept-Encoding values replace same-named ones.
			conn.setDoOutput(mWraper.mParamWraper != null || POST_METHOD.equals(mWraper.mMethod));
			if (mWraper.mConnectionWraper != null) {
				mWraper.mConnectionWraper.wrapConnection(conn);
			}
			
			// Any other method, null included, is rewritten to GET on the wrapper.
			if (!GET_METHOD.equals(mWraper.mMethod) && !POST_METHOD.equals(mWraper.mMethod)) {
				mWraper.mMethod = GET_METHOD;
			}
			try {
				conn.setRequestMethod(mWraper.mMethod);
			} catch (ProtocolException e) {
				LOGGER.e("Fail to send http request[url=" + mWraper.mUrl + "] because of a protocol exception when setting request methed:", e);
				failer.mFailureCode = Failure.PROTOLCOL_ERROR;
				return failer;
			}



			
			InputStream inputStream = null;
			OutputStream outputStream = null;

			// 需要发送参数，则发送参数
			if (mWraper.mParamWraper != null) {
				try {
					outputStream = conn.getOutputStream();
					if (needOutGzip()) {
						outputStream = new GZIPOutputStream(outputStream);
					}
					mWraper.mParamWraper.writeParam(outputStream);
					// finish writes the gzip trailer; it must come before flush, or the body sent
					// is incomplete.
					if (outputStream instanceof GZIPOutputStream) {
						((GZIPOutputStream) outputStream).finish();
					}
					outputStream.flush();
				} catch (IOException e) {
					// Closed here because this path returns without reaching the finally below.
					if (e instanceof SocketTimeoutException) {
						failer.mFailureCode = Failure.TIMEOUT_ERROR;
					} else {
						failer.mFailureCode = Failure.IO_ERROR;					}

					HttpUtil.closeConnection(conn, inputStream, outputStream);
					LOGGER.e("Fail to send http request[url=" + mWraper.mUrl + "] because of a ioexception:", e);
					return failer;
				}
			}

			try {
				// A reply without a valid status line yields -1, which falls to the default branch
				// and equals ERROER.
				int code = conn.getResponseCode();
				LOGGER.i("Success to get response code=" + code + " from url=" + mWraper.mUrl);
				switch (code) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED: {
					inputStream = conn.getInputStream();
					String sessionStatus = conn.getHeaderField(SESSION_STATUS);
					// A sessionStatu header equal to "Error" in any case drops the cookie and
					// starts a session query with this wrapper; the body is left unread and
					// SESSION_ERROR is returned.
					if (SESSION_ERROR.equalsIgnoreCase(sessionStatus)) {
						// 会话失效
						SessionManager.getInstance().clearCookie();
						SessionManager.getInstance().querySession(mWraper);
						failer.mFailureCode = Failure.SESSION_ERROR;
						LOGGER.e("Retry to query session[url=" + mWraper.mUrl + "] because the session is error.");
						break;
					} else {
						if (mWraper.mSaveSession) {
							String cookie = conn.getHeaderField(SET_COOKIE);
							LOGGER.i("Need to save session[url=" + mWraper.mUrl + "]");
							if (!TextUtils.isEmpty(cookie)) {
								// Keeps only the text before the first ';', so "id=abc; Path=/" is
								// stored as "id=abc". With several Set-Cookie headers,
								// getHeaderField returns only the last one.
								String[] cookiesub = cookie.split(";");
								SessionManager.getInstance().setCookie(cookiesub[0]);
							}
						}
					}
					
					String encoding = conn.getContentEncoding();
					if (GZIP.equalsIgnoreCase(encoding)) {
						inputStream = new GZIPInputStream(inputStream);
					}
					
					// An interceptor receives its own getData value as the third argument;
					// otherwise the body becomes UTF-8 text in mResult.
					if (responseInterceptor != null) {
						responseInterceptor.execute(inputStream, failer, responseInterceptor.getData());
					}
					else {
						inputStreamToString(inputStream, failer);
					}
					break;
				}

				case 307: {
					// 307 临时重定向时需要重新请求
					String relocation = conn.getHeaderField(LOCATION);
					LOGGER.w("Need to relocation http request, oldUrl=" + mWraper.mUrl + ", newUrl" + relocation);
					String target = null;
					if (relocation != null && relocation.trim().length() != 0) {
						target = resolveRelocation(mWraper.mUrl, relocation);
					}
					// A blank or missing Location, or one leading to another scheme or host,
					// leaves 307 as the result code.
					if (target == null) {
						failer.mFailureCode = code;
					} else {
						// Each further 307 recurses with the new URL, and the inner call's
						// HttpFailure replaces this one; the finally closes the old connection
						// again.
						mWraper.mUrl = target;
						HttpUtil.closeConnection(conn,inputStream, outputStream); 
						failer = sendHttpRequest(mWraper, responseInterceptor);
					}
					break;
				}

				default: {
					// Any status other than 200, 201 and 307 is returned as its raw value, with no
					// body read.
					failer.mFailureCode = code;
					break;
				}

				}
			} catch (IOException e) {
				LOGGER.e("Fail to send http request[url=" + mWraper.mUrl + "] because of a ioexception:", e);
				if (e instanceof SocketTimeoutException) {
					failer.mFailureCode = Failure.TIMEOUT_ERROR;
				} else {
					failer.mFailureCode = Failure.IO_ERROR;					
				}
			} finally {
				// 关闭stream和链接
				HttpUtil.closeConnection(conn, inputStream, outputStream);
			}
		} else {
			failer.mFailureCode = Failure.URL_CAN_NOT_OPEN;
		}
		
		return failer;
	}
	
	/**
	 * Resolves relative Location values against the current URL, so "next" from a path ending in
	 * "/a/b" becomes "/a/next"; the target is used only if scheme and host match
	 * case-insensitively, and null means it is not followed.
	 */
	private static String resolveRelocation(String currentUrl, String relocation) {
		try {
			URL base = new URL(currentUrl);
			URL target = new URL(base, relocation.trim());
			if (base.getProtocol().equalsIgnoreCase(target.getProtocol())
					&& base.getHost().equalsIgnoreCase(target.getHost())) {
				return target.toString();
			}
			LOGGER.w("Relocation to another scheme or host is not followed, newUrl=" + relocation);
		} catch (MalformedURLException e) {
			LOGGER.e("Fail to parse relocation url=" + relocation, e);
		}
		return null;
	}
	
	/**
	 * Buffers the whole body in memory in 20480-byte reads before decoding it as UTF-8; on an
	 * IOException, mResult stays unset and the code becomes IO_ERROR.
	 */
	private void inputStreamToString(InputStream in, HttpFailure failer) {

		byte[] temp = new byte[20480];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			int ch;
			while ((ch = in.read(temp)) != -1) {
				bos.write(temp, 0, ch);
			}
			failer.mResult = new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			LOGGER.e("Fail to parse response to string because of a ioexception:", e);
			failer.mFailureCode = Failure.IO_ERROR;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {

				}
			}
		}
	}
	
	/**
	 * True selects HttpUtil.openHttpsConnection and skips the "Connection: close" header.
	 */
	protected boolean isHttpsConnection() {
		return false;
	}
	
	/**
	 * Reads the cookie afresh for each connection, so a cookie cleared by SessionManager is no
	 * longer sent.
	 */
	protected void warpConnection(HttpURLConnection aConnection) {
		aConnection.setConnectTimeout(HTTP_TIME_OUT);
		aConnection.setReadTimeout(HTTP_TIME_OUT);
		if (!isHttpsConnection())
		{
			aConnection.setRequestProperty("Connection", "close");
		}
		
		String cookie = SessionManager.getInstance().getCookie();
		if (!TextUtils.isEmpty(cookie)) {
			aConnection.setRequestProperty("Cookie", cookie);
		}

		
		aConnection.setDoInput(true);
		aConnection.setDoOutput(true);
		aConnection.setUseCaches(false);
		// Only the advertised encoding changes here; decoding follows the response's
		// Content-Encoding, and only gzip is unwrapped.
		if (needResponseGzip()) {
			aConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		}
		else {
			aConnection.setRequestProperty("Accept-Encoding", "identity");	
		}
	}
	
	protected boolean needResponseGzip() {
		
		return false;
	}
	
	protected boolean needOutGzip() {
		return false;
	}
	
	protected String getHttpMethod() {
		return GET_METHOD;
	}
}
