/*
 * Holds the call_image table name, its content URI under the friendprovider authority, its column
 * names, and the flag values stored in its is_incoming and is_outgoing columns.
 */
package com.dalmeto.storage.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p>The image library class.</p>
 * 关于系统默认播放的图片，可以从数据库中读取作为播放的图片。关于此数据库的操作，请使用ImageLibOperation中提供的方法。
 *
 */
public final class ImageLib {
	static final String TABLE_NAME = "call_image";
	static final Uri IMAGE_LIB_URI = Uri.parse("content://com.dalmeto.db.friendprovider/" + TABLE_NAME);
	/**
	 * ImageLibOperation.queryImageLib matches this value, passed as text, to select rows.
	 */
	public static final int SET_FLAG = 1;
	public static final int DEFAULT_FLAG = 0;
	private ImageLib() {
	}
	public static final class ImageData implements BaseColumns {
		public static final String URL = "url";
		public static final String IS_INCOMING = "is_incoming";
		public static final String IS_OUTGOING = "is_outgoing";
		public static final String IS_DEFAULT = "is_default";
		private ImageData() {}
	}
}
