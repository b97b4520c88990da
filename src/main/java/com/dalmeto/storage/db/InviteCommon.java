package com.dalmeto.storage.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table for store the invited status of user defined phone.
 */
public final class InviteCommon {
	final static String TABLE_NAME = "sent_status";
	final static Uri SENT_STATUS_URI = Uri.parse("content://com.dalmeto.db.friendprovider/" + TABLE_NAME);
	
	/**
	 * Integer stored in the has_sent column; InviteData.HAS_SENT is the column name, not this
	 * value.
	 */
	public static final int HAS_SENT = 1;
	public static final int NOT_SENT = 0;
	
	/**
	 * PHONE_NUMBER holds numbers with separators stripped.
	 */
	public static final class InviteData implements BaseColumns {
		/** phone number */
		public static final String PHONE_NUMBER = "phone";
		/** has sent */
		public static final String HAS_SENT = "has_sent";

		private InviteData() {}
	}

	private InviteCommon() {}
}
