package com.dalmeto.util;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

/**
 * 发送短信工具类: sends a text message from the phone (permission SEND_SMS).
 */
public final class SendSMSUtil {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(SendSMSUtil.class);

	private SendSMSUtil() {
	}

	/**
	 * Sends text to number through the default SmsManager, split into parts when it is longer
	 * than one message. Nothing is sent for an empty number or text; a refusal by the system
	 * (no permission, no radio) is only logged.
	 * 
	 * @param context the caller's context
	 * @param number the receiver's phone number
	 * @param text the message
	 */
	public static void sendSMSText(Context context, String number, String text) {
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(text)) {
			LOGGER.w("sendSMSText: empty number or text, nothing sent");
			return;
		}
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = smsManager.divideMessage(text);
			if (parts == null || parts.size() <= 1) {
				smsManager.sendTextMessage(number, null, text, null, null);
			} else {
				smsManager.sendMultipartTextMessage(number, null, parts, null, null);
			}
			LOGGER.i("sendSMSText: sent to " + number);
		} catch (RuntimeException e) {
			LOGGER.e("sendSMSText: fail to send to " + number, e);
		}
	}
}
