/*
 * Receives an image shared from another app through ACTION_SEND. When a user is logged in, it
 * turns the shared stream URI into a file path through the MediaStore DATA column and passes that
 * path as the "path" extra to BusinessSetPersonalImgActivity. Without a login it shows a toast
 * instead. Every path finishes this activity, so it never stays on screen.
 */
package com.dalmeto.personal.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class ShareActivity extends Activity
{
	private final static DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ShareActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String loginUserId = AppContext.getInstance().getLoginUserId();
		// A null or empty login id counts as logged out.
		if ((null != loginUserId) && !"".equals(loginUserId))
		{
			Intent intent = new Intent();
			intent.setClass(this, BusinessSetPersonalImgActivity.class);
			Uri uri = getImage(getIntent());
			String path = getPathFromUri(uri);
			// A path that cannot be resolved ends the activity silently, leaving only a log line.
			if (null == path)
			{
				LOGGER.e("ShareActivity path == null");
				finish();
			}
			else
			{
				intent.putExtra("path", path);
				LOGGER.i("ShareActivity path = " + path);
				startActivity(intent);
				finish();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.no_login_tips), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * 将Uri 转换为文件地址
	 * @param uri
	 * @return
	 */
	private String getPathFromUri(Uri uri)
	{
		// Returns null when the URI is null, the query returns no cursor, there is no row, or the
		// DATA column is absent; the cursor is closed once it has been read.
		String _absolutePath = null;
		if (null != uri)
		{
			ContentResolver cr = getContentResolver();
			String[] projection = { MediaStore.Images.ImageColumns.DATA };
			Cursor cursor = cr.query(uri, projection, null, null, null);
			if (null != cursor)
			{
				int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (cursor.moveToFirst() && (dataIndex >= 0))
				{
					_absolutePath = cursor.getString(dataIndex);
				}
				cursor.close();
			}
		}
		return _absolutePath;
	}

	/**
	 * 从Intent的附加数据中将Uri对象取出
	 * @param intent
	 * @return
	 */
	private Uri getImage(Intent intent)
	{
		Uri uri = null;
		// Any action other than ACTION_SEND yields null, which getPathFromUri turns into a null
		// path.
		if ((null != intent) && (null != intent.getAction()) && intent.getAction().equals(Intent.ACTION_SEND))
		{

			Bundle bundle = intent.getExtras();

			// Reads EXTRA_STREAM from the extras bundle when it is there, otherwise through
			// getParcelableExtra with the same key.
			if ((null != bundle) && bundle.containsKey(Intent.EXTRA_STREAM))
			{

				uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
			}
			else
			{
				uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			LOGGER.i("uri = " + uri);
		}
		return uri;
	}
}
