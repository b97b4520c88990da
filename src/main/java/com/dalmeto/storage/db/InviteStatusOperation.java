/*
 * Keeps a record per phone number of whether an invitation was sent, in the sent_status table,
 * through the content resolver. Both methods strip separators from the number before using it, so
 * a number written with dashes or spaces finds the row stored for the plain digits.
 * obtainSentStatus reads the has_sent value, and addStatus inserts a new row.
 */
package com.dalmeto.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.dalmeto.storage.db.InviteCommon.InviteData;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * 
 * 对已发送邀请的状态操作类
 * 
 */
public final class InviteStatusOperation {
	private static final String LOG_TAG = "InviteStatusOperation";

	private DalmeToLogger mLogger = null;
	private Context mCtx = null;
	private Uri mUri = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public InviteStatusOperation(Context context) {
		mCtx = context;
		mUri = InviteCommon.SENT_STATUS_URI;
		mLogger = DalmeToLoggerFactory.getDalmeToLogger(InviteStatusOperation.class);
	}

	/**
	 * 获取目标手机号码是否已经发送邀请的邀请状态
	 * 
	 * @param phone
	 *            目标手机号码
	 * @return 状态，号码为空或没有记录时返回-1
	 */
	public int obtainSentStatus(String phone) {
		// Null or empty input returns -1, the same value as a number with no record, so callers
		// cannot tell the two cases apart.
		if (null == phone || "".equals(phone)) {
			mLogger.e("obtainSentStatus(String)-...>phone number must not be empty!");

			return -1;
		}
		// For example "555-0100" becomes "5550100", the same form that addStatus stores.
		String phoneNum = PhoneNumberUtils.stripSeparators(phone);
		mLogger.i("obtainSentStatus(String)->stripped number: " + phoneNum);

		String columnName = InviteData.PHONE_NUMBER;
		StringBuilder sb = new StringBuilder(columnName);
		sb.append("=?");
		Cursor cursor = mCtx.getContentResolver().query(mUri, new String[] { InviteData.HAS_SENT }, sb.toString(),
				new String[] { phoneNum }, null);

		int status = -1;
		if (cursor != null && cursor.getCount() > 0) {
			// If several rows match, only the first one is read.
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(InviteData.HAS_SENT);
			status = cursor.getInt(idx);
		}
		if (cursor != null) {
			cursor.close();
		}

		return status;
	}

	/**
	 * 添加一条用户的邀请状态
	 * 
	 * @param phone
	 *            邀请的手机号码
	 * @param status
	 *            手机号码的邀请状态
	 * @return 成功返回0，失败返回-1
	 */
	public int addStatus(String phone, int status) {
		if (null == phone || "".equals(phone)) {
			mLogger.e("addStatus(String, int)->phone number must not be empty!");

			return -1;
		}

		// Only 1 (HAS_SENT) and 0 (NOT_SENT) are accepted; any other status returns -1 without
		// writing.
		if (InviteCommon.HAS_SENT != status && InviteCommon.NOT_SENT != status) {
			mLogger.e("addStatus(String, int)->status values must be one of "
					+ "InviteCommon.HAS_SENT or InviteCommon.NOT_SENT!");

			return -1;
		}
		String phoneNum = PhoneNumberUtils.stripSeparators(phone);
		mLogger.i("addStatus(String, int)->phone=" + phone + ",status=" + status);

		ContentValues values = new ContentValues();
		values.put(InviteData.PHONE_NUMBER, phoneNum);
		values.put(InviteData.HAS_SENT, status);
		// Always inserts; an existing row for the number is not updated here.
		Uri uri = mCtx.getContentResolver().insert(mUri, values);
		if (uri != null) {
			return 0;
		}
		return -1;
	}
}
