/*
 * Deletes a single history record through the shared HTTP layer and reports the outcome to a
 * caller's Handler as an empty message. deleteHistorySetting fills a RequestWrapper with a POST
 * URL, a content-type header, a writer that serializes the JSON body, a parser that inspects the
 * response, and a failure listener, then hands it to HttpRequestUtil. The result never arrives
 * through a return value or the success callback; the parser and the failure listener each post
 * straight to the handler. One lazily created static instance is shared through getIntance.
 */
package com.dalmeto.personal.util.common;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmeto.market.model.MarketBean;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistorySettingLogic
{
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HistorySettingLogic.class);
	private static HistorySettingLogic hsc = null;
	/**
	 * Creates the instance on the first call and returns that same object afterward; the class
	 * holds no per-instance state.
	 */
	public static HistorySettingLogic getIntance(){
		
		if(hsc == null){
			
			hsc = new HistorySettingLogic();
		}
		
		return hsc;
		
	}
	//删除成功 0、失败 1
	public static final int DELETE_SUCCESS = 0;
	
	public static final int DELETE_FAIL = 1;
	/**
	 * Six-character success code, compared against the trimmed resultCode of the delete response;
	 * it differs from the eight-character ConstantValue.SUCCESS.
	 */
	public static final String DELETESUCCESS = "000000";
	
	
	/**
	 * Sends a POST that deletes one history record (contentCode goes in as photoUrl). The outcome
	 * reaches deletehandler only as an empty message: DELETE_SUCCESS, DELETE_FAIL, or -4 or
	 * NET_IS_CLOSE passed through from the request failure.
	 */
	public void deleteHistorySetting(final String contentCode,final Handler deletehandler, final String type)
	{
		// The List<MarketBean> type argument only satisfies the generic request API; the parser
		// below always returns null and the success callback ignores its argument.
		RequestWrapper<List<MarketBean>> mRw = new RequestWrapper<List<MarketBean>>();
		//请求URL
		mRw.mUrl = ServerUrl.HISTORY_DELETE;
		LOGGER.i("请求url ： " + mRw.mUrl);
		mRw.mClazz = HttpHelper.class;
		// 请求方法
		mRw.mMethod = "POST";
		mRw.mParser = new Parser<List<MarketBean>>()
		{

			@Override
			public List<MarketBean> parse(String result)
			{
				
				try
				{
					// An empty response, or a JSON error caught below, is reported to the handler
					// as DELETE_FAIL.
					if (!TextUtils.isEmpty(result))
					{
						
						LOGGER.i("请求返回 ： " + result);
							JSONObject jObject = new JSONObject(result);
							// A response without resultCode counts as a failure, as does any code
							// other than DELETESUCCESS after trimming: "000000 " succeeds,
							// "000001" fails.
							if(jObject.has("resultCode"))
							{
								 
								if (DELETESUCCESS.equals(jObject.getString("resultCode").trim())){
									deletehandler.sendEmptyMessage(DELETE_SUCCESS);
								}else{
									deletehandler.sendEmptyMessage(DELETE_FAIL);
									
								}
								
							}else{
								deletehandler.sendEmptyMessage(DELETE_FAIL);
							}
					}
					else
					{
						deletehandler.sendEmptyMessage(DELETE_FAIL);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					deletehandler.sendEmptyMessage(DELETE_FAIL);
				}
				// The handler has already been told the outcome, so the null result carries
				// nothing.
				return null;
			}
		};
		mRw.mConnectionWraper = new HttpURLConnectionWraper()
		{

			@Override
			public void wrapConnection(HttpURLConnection conn)
			{
				// The body written below is UTF-8 JSON text, though it is labelled as
				// octet-stream.
				conn.setRequestProperty("Content-Type", "application/octet-stream");

			}
		};
		mRw.mParamWraper = new ParamWraper()
		{

			@Override
			public void writeParam(OutputStream out)
			{
				try
				{

					// Builds {userID, delShowsInfo: {clear: "0", serviceID: "5", historyRecords:
					// [{photoUrl, type}]}}, always with exactly one record.
					JSONArray jsonarray = new JSONArray();
					JSONObject data = new JSONObject();
					// The user ID is read from the login context when the body is written, not
					// when deleteHistorySetting is called.
					String userID = AppContext.getInstance().getLoginUserId();
					data.put("userID", userID);

					JSONObject array = new JSONObject();
					array.put("clear", "0");
					array.put("serviceID", "5");
					

					JSONObject arrayitem = new JSONObject();
					arrayitem.put("photoUrl", contentCode);
					arrayitem.put("type", type);

					jsonarray.put(arrayitem);
					array.put("historyRecords", jsonarray);

					data.put("delShowsInfo", array);

					
					LOGGER.i("删除的输入信息：  " +  data.toString());

					out.write(data.toString().getBytes("UTF-8"));

				}
				catch (Exception e)
				{
					// An exception here is only logged; the request goes ahead with whatever bytes
					// were written, possibly none.
					LOGGER.e("Exception", e);
				}
			}
		};
		//请求回调
		AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>()
		{

			// Success is already reported from the parser, so nothing remains to do here.
			@Override
			public void execute(List<MarketBean> t)
			{
				
			}
		};
	
		callback.mListener = new AbstractCallback.FailureListener()
		{

			@Override
			public boolean executeFailure(Failure failer)
			{
				LOGGER.w("请求错误返回 码： " + failer.mFailureCode);
				// -4 and NET_IS_CLOSE are forwarded as-is so the handler can tell them apart;
				// every other failure becomes DELETE_FAIL.
				if (failer.mFailureCode ==-4 || failer.mFailureCode == Failure.NET_IS_CLOSE)
				{
					deletehandler.sendEmptyMessage(failer.mFailureCode);
				}else
				{
					deletehandler.sendEmptyMessage(DELETE_FAIL);
				}
				return true;
			}
		};
		mRw.mCallback = callback;
		// Every wrapper field above must be set before this call hands the request to the shared
		// request utility.
		HttpRequestUtil.getInstance().sendRequest(mRw) ;
	}
}
