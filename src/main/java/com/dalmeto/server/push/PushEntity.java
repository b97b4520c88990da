/*
 * Receives callbacks from the push agent. A new device token is stored and registered with the IM
 * server. A pass-through payload is read as JSON, and its type field picks the action: no type or
 * type 1 fetches pending IM messages, type 2 sends a push magic request, and type 5 invalidates
 * the weibo named by networkID on the thread pool. Any other type does nothing.
 */
package com.dalmeto.server.push;

import android.content.Context;

import com.dalmeto.magic.server.MagicHttpRequest;
import com.dalmeto.style.logic.WeiboLogic;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;
import com.huawei.android.pushagent.PushReceiver;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 描述：IM推送
 */
public class PushEntity extends PushReceiver
{
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(PushEntity.class);
	
	@Override
	public void onToken(Context context, String token)
	{
		logger.d("enter PushEntity onToken");

		// Stored before IM_regPush, which reads the token back from AppContext.
		AppContext.getInstance().setDeviceToken(token);
		PushHttp.IM_regPush();
	}
	
    /**
     * 透传方式推送
     */
	@Override
	public void onPushMsg(Context context, byte[] msg, String token)
	{
		// Decoded with the platform default charset.
		String data = new String(msg);
		logger.d("onPushMsg receiveMsg = " + data);
		String type = null;
		final String tempInvalidWeibo;
		String invalidWeibo = null;
		try {
			JSONTokener jsonParser = new JSONTokener(data);
			JSONObject push_msg = (JSONObject) jsonParser.nextValue();
			// getString throws when the key is missing. The catch therefore turns a missing type,
			// a non-object payload or a type 5 without networkID into type null, which falls back
			// to fetching messages.
			type = push_msg.getString("type");
			if (null != type) {
				if ("5".equals(type)){
					invalidWeibo = push_msg.getString("networkID");
				}
			}
			
		} catch (Exception e) {
			type = null;
			logger.d("Push parse Json Exception "+ e.getMessage());
		}
		logger.d("enter PushEntity onPushMsg msg = " + data + " type = " + type);
		if (type == null)
		{
			PushHttp.IM_getMessage();
		}
		
		if ("1".equals(type))
		{
			PushHttp.IM_getMessage();
		}

		if ("2".equals(type))
		{
			MagicHttpRequest.sendPushMagicRequest();
		}
		
		if ("5".equals(type))
		{
			// Copied into a final local so the anonymous Runnable can capture it.
			tempInvalidWeibo = invalidWeibo; 	
			ThreadPoolManager.getInstance().execute(new Runnable() {		
				@Override
				public void run() {
					WeiboLogic.weiboInvalidateMsg(tempInvalidWeibo);
				}
			});
		}
	}
	
	@Override
	public void onPushState(Context context, boolean pushState)
	{
		logger.d("enter onPushState state =  " + pushState);
	}
	
}
