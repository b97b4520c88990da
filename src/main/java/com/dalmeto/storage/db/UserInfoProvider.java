/*
 * Exposes caller information for one phone number as a read-only content provider. query passes
 * selectionArgs[0] to CallUserInfoService.getUser and wraps the result in a one-row cursor, while
 * insert, delete and update change nothing. query does not use the URI, projection, selection or
 * sort order; the URI matcher is used only by getType.
 */
package com.dalmeto.storage.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dalmeto.call.CallUserInfoService;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * 编写ContentProvider，返回指定号码的用户信息
 * 
 */
public class UserInfoProvider extends ContentProvider 
{
    private static DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(UserInfoProvider.class);
	static final String AUTHORITY = "com.dalmeto.db.userinfoprovider";
	static final String USER_INFO = "userinfo";
	
	private static final int FRIENDS = 1;
	
	private static UriMatcher mURIMatcher = null;
	static {
		mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mURIMatcher.addURI(AUTHORITY, USER_INFO, FRIENDS);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		MatrixCursor cursor = null;
		try
		{
		    // Null arguments or a null first argument return null; an empty array throws, which is
		    // caught below and also gives null.
		    if(selectionArgs != null && selectionArgs[0] != null){
				LOGGER.d("query()--------------selectionArgs[0]-" + selectionArgs[0]);
				String[] callUserInfo = CallUserInfoService.getUser(selectionArgs[0]);
				// At least four values are needed because the row reads indexes 0 to 3; fewer
				// values give a null cursor.
				if(callUserInfo == null || callUserInfo.length <=3){
					return cursor;
				}
				String[] columns = new String[]{"content_code", "is_business_style",
				        "signature", "nickname", "phone_number"};
				cursor = new MatrixCursor(columns);
				// The fifth column repeats the queried number.
				cursor.addRow(new Object[]{callUserInfo[0], callUserInfo[1],callUserInfo[2],
				        callUserInfo[3], selectionArgs[0]});
		    }
		}
		catch(Exception e)
		{
			// Any exception, including one from getUser, gives null instead of propagating.
			cursor = null;
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		int matchCode = mURIMatcher.match(uri);
		LOGGER.d("getType()=================matchCode=" + matchCode);
		switch(matchCode)
		{
		case FRIENDS:
			return "vnd.android.cursor.dir/friends";
		default:
			// Only the userinfo path matches; any other URI throws.
			throw new IllegalArgumentException("Uri error" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
