package com.dalmeto.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.dalmeto.call.ui.AbstractCallBaseActivity;
import com.dalmeto.call.ui.BusinessCallLayout;
import com.dalmeto.call.ui.CartoonCallLayout;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.CallService;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 来电去电时启动来电秀: while the show is on, an incoming call (phone state RINGING) or an outgoing
 * call (the number of NEW_OUTGOING_CALL, shown once the phone goes off hook) gets the caller's
 * show laid over the call screen, business or cartoon by the caller's style (the user's own style
 * when the caller has none). The overlay then follows the call state itself and removes itself
 * after the call. The in-call count keeps one overlay per call.
 */
public class CallStateReceiver extends BroadcastReceiver {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(CallStateReceiver.class);

	/** The number being dialled, until the phone goes off hook or idle. */
	private static String sOutgoingNumber = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			sOutgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		logger.d("onReceive state = " + state);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			showCallLayout(context,
					intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), false);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) && sOutgoingNumber != null) {
			showCallLayout(context, sOutgoingNumber, true);
			sOutgoingNumber = null;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			sOutgoingNumber = null;
		}
	}

	private void showCallLayout(Context context, String number, boolean isOutgoing) {
		if (number == null || "".equals(number) || !AppConfig.getInstance().getEnableDalmeTo()
				|| AppContext.getInstance().getInCallNum() > 0) {
			return;
		}
		AppContext.getInstance().setInCallNum(1);
		Context app = AppContext.getInstance().getApplication();
		app.startService(new Intent(app, ConflictService.class));
		CallService.isFriend(number);
		Friend friend = CallService.getCallerBaseInfo(number);
		int style = friend.isBusinessStyle();
		boolean cartoon = style == 0 || (style != 1 && AppConfig.getInstance().getEnableCartoonStyle());
		logger.d("showCallLayout number = " + number + ", style = " + style + ", cartoon = " + cartoon);

		Map<String, Object> telephoneInfo = new HashMap<String, Object>();
		telephoneInfo.put("callerNumber", number);
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		AbstractCallBaseActivity layout = cartoon
				? new CartoonCallLayout(app, telephoneInfo, wm, isOutgoing, friend)
				: new BusinessCallLayout(app, telephoneInfo, wm, isOutgoing, friend);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
		wm.addView(layout.getView(), params);
	}
}
