package com.dalmeto.storage.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * 
 * 执行SQL原生语句的辅助类
 * 
 */
public final class RawQueryHelper {
	private static final String LOG_TAG = "RawQueryHelper";
	private DalmeToLogger mLogger = null;
	private SQLiteDatabase mDatabase;
	private Context mCtx = null;
	private Uri mUri = null;

	/**
	 * 构造方法
	 * 
	 * @param ctx
	 * @param uri
	 */
	public RawQueryHelper(Context ctx, Uri uri) {
		mCtx = ctx;
		mUri = uri;
		mLogger = DalmeToLoggerFactory.getDalmeToLogger(RawQueryHelper.class);
		// Opens dalmeto.db directly, outside the content provider; callers must call close() when
		// done.
		mDatabase = mCtx.openOrCreateDatabase("dalmeto.db", Context.MODE_PRIVATE, null);
	}

	/**
	 * 关闭数据库的连接
	 */
	public void close() {
		if (mDatabase != null && mDatabase.isOpen())
			mDatabase.close();
	}

	/**
	 * Original sql query method.
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param limit
	 * @return cursor sorted by first letter
	 */
	Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String limit) {
		// limit is mandatory and passed as text, such as "20".
		if (null == limit || "".equals(limit)) {
			throw new IllegalArgumentException("argument limit must not be null or empty.");
		}

		mLogger.v("raw query...");
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);

		// The sort is fixed on first_letter with locale collation, so the table must have a
		// first_letter column.
		Cursor cursor = builder.query(mDatabase, columns, selection, selectionArgs, null, 
				null, "first_letter COLLATE LOCALIZED ASC", limit);
		// Ties the cursor to mUri so it is notified when changes are signalled on that URI.
		cursor.setNotificationUri(mCtx.getContentResolver(), mUri);

		return cursor;
	}

	/**
	 * 根据Uri查询该Uri下的总数
	 * 
	 * @param uri
	 * @return 总数
	 */
	int queryTotalCount(Uri uri) {
		Cursor cur = null;
		int total = 0;
		// Only FRIENDS_URI is counted, compared by string form; any other URI returns 0.
		if (FriendColumns.FRIENDS_URI.toString().equals(uri.toString())){
			cur = mCtx.getContentResolver().query(uri, null, null, null, null);
		}
		if (cur != null) {
			total = cur.getCount();
			cur.close();
			mLogger.i("queryTotalCount(Uri)-...>total: " + total);
		}
		return total;
	}
}
