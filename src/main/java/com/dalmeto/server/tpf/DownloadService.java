/*
 * Obtains a cartoon package in up to two HTTP POSTs and hands it to the shared DownloadManager. If
 * the package is already stored locally, downloadFromTrade reports it finished at once. Otherwise
 * downloadFromTrade creates a trade: its parser pulls "tradeID" from the XML reply, and its
 * callback stores the id and calls downloadFromURL. downloadFromURL sends a JSON body shaped by
 * mFlag, copies "downloadURL" and "packageSize" from the reply into the shared mDownloadEntity,
 * and starts the download. Failures reach the listener's onDownloadFail with either the request
 * layer's failure code or a fixed code, so the caller must fill the entity's content id and set
 * the flag before starting.
 */
package com.dalmeto.server.tpf;

import android.text.TextUtils;

import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.logic.mgr.download.IDownloadTaskListener;
import com.dalmeto.mode.info.TradeIDparserXMLUtil;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * if you want to download a cartoon,just use this class's method
 */
public class DownloadService {
		/** cartoon shows */
		public static final int CARTOON_SHOW = 1;
		/** interactive cartoon */
		public static final int CARTOON_INTERACTION = 2;
		
		private static final DalmeToLogger mLogger = DalmeToLoggerFactory.getDalmeToLogger(DownloadService.class);
		
		/** download task listener */
		private IDownloadTaskListener mTaskListener = null;
		/** trade id */
		private String mTradeId = "";
		/** 1: cartoon show; 2: interactive cartoon*/
		private int mFlag = CARTOON_INTERACTION;
		/**
		 * Passed unchanged to DownloadManager.beginDownload.
		 */
		private int mDownloadType;
		/** date formatter */
		private SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");
		/** download entity */
		private DownloadEntity mDownloadEntity = new DownloadEntity();
		
		/**
		 * @param listener download listener
		 * @param downloadType
		 */
		public DownloadService(IDownloadTaskListener listener, int downloadType){
			mTaskListener = listener;
			mDownloadType = downloadType;
		}
		
		/**
		 * Reports a failure code together with the shared entity; with no listener set, the code
		 * is only logged.
		 */
		private void sendErrorMessage(int msg){
			mLogger.i("send error message: " + msg);
			if(mTaskListener != null){
				mTaskListener.onDownloadFail(mDownloadEntity, msg);
			}
		}
		
		/**
		 * The entity's URL and content id must both be non-empty, otherwise the failure is only
		 * logged and the listener hears nothing.
		 */
		private void startDownload(){
			mLogger.i("start download : " + mDownloadEntity);
			if(mDownloadEntity != null && !TextUtils.isEmpty(mDownloadEntity.getmDownloadUrl()) 
					&& !TextUtils.isEmpty(mDownloadEntity.getmContentId())){
				DownloadManager downloadManager = DownloadManager.getInstance();
				downloadManager.beginDownload(mDownloadEntity, mTaskListener, mDownloadType);
			}else{
				mLogger.e("download error!");
			}
		}
		
		/**
		 * Builds the download-URL request body from mFlag, e.g. interactive gives contentCode,
		 * tradeID (from mTradeId), payType "2", isDemo "1"; show gives contentCode, isDemo "0",
		 * fileType "2"; any other flag value sends contentCode alone.
		 */
		private JSONObject getUrlRequestParam(){
			JSONObject data = new JSONObject();
			try {
				data.put("contentCode", mDownloadEntity.getmContentId());
				if(CARTOON_INTERACTION == mFlag){
					data.put("tradeID", mTradeId);
					data.put("payType", "2");
					data.put("isDemo", "1");
				}else if(CARTOON_SHOW == mFlag){
					data.put("isDemo", "0");
					data.put("fileType", "2");
				}
			} catch (JSONException e) {
				mLogger.e("write param error", e);
			}
			return data;
		}
		
		/**
		 * Returns the same instance both requests read and update, so changes made through it feed
		 * the whole flow.
		 */
		public DownloadEntity getDownloadEntity() {
			return mDownloadEntity;
		}

		/**
		 * set cartoon type
		 * @param flag 1: cartoon show; 2: interactive cartoon
		 */
		public void setFlag(int flag){
			mFlag = flag;
		}
		
		/**
		 * download zip file through trade
		 */
		public void downloadFromTrade(){
			// A locally stored package finishes immediately with the entity as it stands, without
			// any network request.
			if(CartoonResUtil.isHaveZip(mDownloadEntity.getmContentId())){
				mTaskListener.onDownloadFinish(mDownloadEntity);
			}else{
				// Captured as a final local so the anonymous body writer below can use the id read
				// at this point.
				final String contentId = mDownloadEntity.getmContentId();	
				mLogger.i("begin to get tradeId: " + contentId);
				RequestWrapper<String> mRw = new RequestWrapper<String>();
				mRw.mUrl = ServerUrl.CREATETRADE;
				mRw.mClazz = HttpHelper.class;
				mRw.mMethod = "POST";
				
				// http parse
				mRw.mParser = new Parser<String>() {
					@Override
					public String parse(String result) {
						mLogger.i("create trade; parse return string: " + result);
						String tradeId = null;
						
						try {
							// Any exception here, including a reply the XML util cannot read, is
							// logged and leaves tradeId null.
							ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
							Map<String, String> map = TradeIDparserXMLUtil.getTradeID(in);
							tradeId = map.get("tradeID");
							mLogger.i("the tradeId is:  " + tradeId);
						} catch (Exception e) {
							mLogger.e("parse trade string exception: ", e);
						}
						
						return tradeId;
					}
				};

				// http wraper
				mRw.mConnectionWraper = new HttpURLConnectionWraper() {
					@Override
					public void wrapConnection(HttpURLConnection conn) {
						conn.setRequestProperty("Content-Type", "application/octet-stream");
						conn.setRequestProperty("usertype", "3");
						conn.setRequestProperty("deviceid", "Huawei_ODP");
						// Formatted fresh per connection with the yyyyMMddHHmmss pattern, giving a
						// 14-digit local timestamp; DateFormat.format accepts the long as
						// milliseconds.
						conn.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));
						conn.setRequestProperty("operatorid", "8601");
						conn.setRequestProperty("langue", "zh_CN");
						conn.setRequestProperty("userid", "guest_domestic");
						// Unlike the download-URL request, this one also asks for a gzip response.
						conn.setRequestProperty("Accept-Encoding", "gzip");
					}
				};
				
				// http params
				mRw.mParamWraper = new ParamWraper() {
					@Override
					public void writeParam(OutputStream out) {
						JSONObject data = new JSONObject();
						try {
							// Body is a JSON object with two string fields, the pay type and the
							// content id.
							data.put("servicePayType", "13");
							data.put("contentCode", contentId);
							byte[] bt = data.toString().getBytes("UTF-8");
							out.write(bt);
						} catch (Exception e) {
							mLogger.e("create trade, write param error: ", e);
						}
					}
				};

				mRw.mCallback = new AbstractCallback<String>() {

					@Override
					public void execute(String tradeId) {
						// A null or empty trade id is reported with code 20012 instead of
						// continuing.
						if (!TextUtils.isEmpty(tradeId)) {
							// Stored before downloadFromURL because getUrlRequestParam reads
							// mTradeId when the interactive body is written.
							mTradeId = tradeId;
							downloadFromURL();
						} else {
							sendErrorMessage(20012);
							mLogger.e("tradeId is null or empty");
						}
					}
				};

				// http Failure event listener
				mRw.mCallback.mListener = new AbstractCallback.FailureListener() {
					@Override
					public boolean executeFailure(Failure failer) {
						sendErrorMessage(failer.mFailureCode);
						return true;
					}
				};
				// Request
				HttpRequestUtil.getInstance().sendRequest(mRw);
			}
		}

		/**
		 * get the download url and start the download
		 */
		public void downloadFromURL(){
			// get download url
			RequestWrapper<Map<String, String>> mRw = new RequestWrapper<Map<String, String>>();
			mRw.mUrl = ServerUrl.GET_DOWNLOAD_URL;
			mRw.mClazz = HttpHelper.class;
			mRw.mMethod = "POST";
			
			// http parse
			mRw.mParser = new Parser<Map<String, String>>() {
				@Override
				public Map<String, String> parse(String result) {
					mLogger.i("get url , the string is :" + result);
					Map<String, String> map = null;
					try {
						ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
						// Reuses the trade-id XML util to turn the reply into a field map; on any
						// exception the map stays null.
						map = TradeIDparserXMLUtil.getTradeID(in);
					} catch (Exception e) {
						mLogger.e("get url error: " + e);
					}
					return map;
				}
			};

			// http wraper
			mRw.mConnectionWraper = new HttpURLConnectionWraper() {
				@Override
				public void wrapConnection(HttpURLConnection conn) {
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					conn.setRequestProperty("usertype", "3");
					conn.setRequestProperty("deviceid", "Huawei_ODP");
					conn.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));
					conn.setRequestProperty("operatorid", "8601");
					conn.setRequestProperty("langue", "zh_CN");
					conn.setRequestProperty("userid", "guest_domestic");
				}
			};
			
			// http params
			mRw.mParamWraper = new ParamWraper() {
				@Override
				public void writeParam(OutputStream out) {
					JSONObject data = getUrlRequestParam();
					if(data != null){
						try {
							byte[] bt = data.toString().getBytes("UTF-8");
							out.write(bt);
						} catch (Exception e) {
							mLogger.e("write param error", e);
						}
					}
				}
			};

			mRw.mCallback = new AbstractCallback<Map<String, String>>() {
				@Override
				public void execute(Map<String, String> value) {
					// get downloadURL
					String downloadURL = value == null ? null : value.get("downloadURL");

					if (TextUtils.isEmpty(downloadURL)) {
						sendErrorMessage(20002);
					} else {
						String fileSize = value.get("packageSize");
						// A missing or empty size becomes "0"; Long.parseLong then needs a plain
						// decimal string, e.g. "1048576" gives 1048576.
						if (fileSize == null || "".equals(fileSize)) {
							fileSize = "0";
						}

						long size = Long.parseLong(fileSize);
						// URL and size are set on the entity before startDownload, whose check
						// requires the URL to be non-empty.
						mDownloadEntity.setmDownloadUrl(downloadURL);
						mDownloadEntity.setmFileSize(size);
						// handle download task
						startDownload();
					}
				}
			};

			// http Failure event listener
			mRw.mCallback.mListener = new AbstractCallback.FailureListener() {
				@Override
				public boolean executeFailure(Failure failer) {
					sendErrorMessage(failer.mFailureCode);
					return true;
				}
			};
			// Request
			HttpRequestUtil.getInstance().sendRequest(mRw);
		}

}
