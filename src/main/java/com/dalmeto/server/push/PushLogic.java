/*
 * Decides at startup whether to ask the push agent for a device token or to re-send an existing
 * token to the IM server.
 */
package com.dalmeto.server.push;

import android.content.Context;

import com.dalmeto.system.context.AppContext;
import com.huawei.android.pushagent.PushReceiver;

public final class PushLogic
{
	/**
	 * 没有token时申请token，已有token但未上传成功时重新注册PUSH
	 */
	public static void pushInit(Context context)
	{
		// "".endsWith(x) is true only when x is empty, so any non-empty token skips the token
		// request.
		if ("".endsWith(AppContext.getInstance().getDeviceToken()))
		{
			PushReceiver.getToken(AppContext.getInstance().getApplication().getBaseContext());
		}
		else if (!AppContext.getInstance().getDeviceTokenToPush())
		{
			PushHttp.IM_regPush();
		}
	}
}
