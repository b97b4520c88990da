/*
 * Process-wide singleton that keeps the session cookie HttpHelper sends and refreshes it through
 * the registered SessionQueryExecutor. querySession starts at most one refresh at a time:
 * mQuerying is set before the fixed mCallback is handed to the executor, and it is cleared when
 * that callback reports either a result or a failure. A JSON reply whose returnCode differs from
 * "00000000", or cannot be read as a string, clears the cookie; a failure clears it as well.
 */
package com.dalmeto.util.protocol.http;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.callback.AbstractJsonCallbackClass;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(SessionManager.class);

	public static final String SESSION_EXPIRED = "21000022";
	public static final String SERVICE_TOKEN = "serviceToken";
	public static final String LOGIN_CHANEL = "loginChannel";
	public static final String WAKA_CHANEL = "005000000";
	private String mCookie;
	
	private boolean mQuerying;
	private static SessionQueryExecutor sessionQueryExecutor;
	private static SessionManager mInstance;
	
	private AbstractJsonCallbackClass mCallback = new AbstractJsonCallbackClass() {

		@Override
		public void execute(JSONObject json) {
			if (json.has("returnCode"))
			{
				try {
					String resultCode = json.getString("returnCode");
					if (!"00000000".equals(resultCode)) {
						mCookie = null;

					}
				} catch (JSONException e) {
					mCookie = null;
				}
			}
			
			mQuerying = false;
		}
		
		@Override
		public void executeFailure(Failure failure) {
			super.executeFailure(failure);
			mQuerying = false;
			logger.e("SessionManager executeFailure() get session failed!");
		}
		
	};
	
	private SessionManager() {
		// The listener returns true to claim the failure, so failed session queries do not reach
		// the shared FailureExecutor.
		mCallback.mListener = new AbstractCallback.FailureListener() {
			
			@Override
			public boolean executeFailure(Failure failer) {
				mCookie = null;
				mQuerying = false;
				return true;
			}
		};
	}
	
	public static void registeSessionQueryExecutor(SessionQueryExecutor executor) {
		sessionQueryExecutor = executor;
	}
	
	public synchronized static SessionManager getInstance() {
		if (mInstance == null) {
			mInstance = new SessionManager();
		}
		
		return mInstance;
	}
	
	public void setCookie(String aCookie) {
		mCookie = aCookie;
	}
	
	public String getCookie() {
		return mCookie;
	}
	
	public void clearCookie() {
		mCookie = null;
	}
	
	/**
	 * Synchronized so that two concurrent callers cannot both see mQuerying as false; a call made
	 * while a query is pending returns without starting another.
	 */
	public synchronized void querySession(RequestWrapper<?> aWraper) {
		logger.d("querySession");
		if (!mQuerying) {
			
			mQuerying = true;
			if (sessionQueryExecutor != null) {
				sessionQueryExecutor.execute(mCallback, aWraper);
			}

		}
	}
	
}
