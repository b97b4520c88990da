/*
 * Reads and writes the call_image table through the context's content resolver. queryImageLib
 * returns the URLs flagged for outgoing or for incoming calls. exists, insert and update let a
 * caller check a URL first and then add or change its row, because insert itself does not look for
 * duplicates. Every cursor opened here is closed through closeCursor.
 */
package com.dalmeto.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalmeto.storage.db.ImageLib.ImageData;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

/**
 * 
 * 对图片显示库的操作均在此类
 * 
 */
public final class ImageLibOperation
{
	/**
	 * Static, so all instances share the same table URI.
	 */
	private static Uri mUri = ImageLib.IMAGE_LIB_URI;
	private Context mCtx = null;
	private DalmeToLogger mLogger = null;
	
	public ImageLibOperation(Context ctx)
	{
		mCtx = ctx;
		mLogger = DalmeToLoggerFactory.getDalmeToLogger(ImageLibOperation.class);
	}
	
	/**
	 * 查询图片库的数据
	 * @param isOutgoing 当为true情况下是呼叫对方响应的图片，为false时为来电时响应给对方的图片
	 * @return 响应的图片集合
	 */
	public ArrayList<String> queryImageLib(boolean isOutgoing)
	{
		mLogger.i("queryImageLib(boolean)-...>is outgoing call: " + isOutgoing);
		// The call direction picks which flag column is tested; the flag goes in as the argument
		// "1", because selection arguments are strings.
		String columnName = isOutgoing?ImageData.IS_OUTGOING:ImageData.IS_INCOMING;
		StringBuilder sb = new StringBuilder(columnName);
		sb.append("=?");
		Cursor cursor = mCtx.getContentResolver().query(mUri, 
				new String[]{ImageData.URL}, 
				sb.toString(), 
				new String[]{String.valueOf(ImageLib.SET_FLAG)}, 
				null
				);
		ArrayList<String> urlList = new ArrayList<String>(1);
		// A null or empty cursor leaves the list empty, so callers get an empty list and never
		// null.
		if (cursor != null && cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				urlList.add(cursor.getString(0));
			}
		}
		closeCursor(cursor);
		mLogger.i("queryImageLib(boolean)-...>url list size: " + urlList.size());
		return urlList;
	}
	
	/**
	 * 当前数据不存在时，向数据库中插入数据
	 * @param values
	 * @return 成功返回1，失败返回0
	 */
	public int insert(ContentValues values)
	{
		int result = 0;
		Uri retUri = mCtx.getContentResolver().insert(mUri, values);
		// The resolver returns null when the provider adds no row, and that maps to 0.
		if (retUri != null)
		{
			mLogger.v("insert(ContentValues)-...>insert successfully...");
			result = 1;
		}
		else
		{
			mLogger.v("insert(ContentValues)-...>insert fail...");
		}
		
		return result;
	}
	
	/**
	 * 当前数据存在时，更新数据库中该笔数据
	 * @param url 要更新的记录的url
	 * @param values
	 * @return 更新的记录数
	 */
	public int update(String url, ContentValues values)
	{
		// Every row whose url equals the argument is updated, and the method returns that row
		// count.
		int nums = mCtx.getContentResolver().update(mUri, values, ImageData.URL + "=?", new String[]{url});
		mLogger.i("insert(ContentValues)-...>update record number: " + nums);
		return nums;
	}
	
	/**
	 * 判断指定url的记录是否存在
	 * @param url
	 * @return 存在返回true
	 */
	public boolean exists(String url)
	{
		String where = ImageData.URL + "=?";
		Cursor cur = mCtx.getContentResolver().query(mUri, null, where, new String[]{url}, null);
		try
		{
			if (cur != null && cur.getCount() > 0)
			{
				mLogger.v("exists(String)-...>record exists...");
				return true;
			}
			else
				mLogger.v("exists(String)-...>record does not exist...");
		}finally
		{
			closeCursor(cur);
		}
		return false;
	}
	
	private void closeCursor(Cursor cur)
	{
		// Does nothing when given null or a cursor that is already closed.
		if (cur != null && !cur.isClosed())
			cur.close();
	}
}
