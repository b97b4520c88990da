/*
 * Exposes the download_task table as a ContentProvider under its own authority and gets the
 * database from DatabaseHelper on each call. query, insert, delete and update always act on
 * download_task whatever the URI, passing selection and arguments straight to SQLiteDatabase; only
 * getType consults the URI matcher. A failure to open the database is logged and returned as null
 * or 0 instead of an exception.
 */
package com.dalmeto.storage.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Serves download_task from the shared DatabaseHelper, so it writes into the same dalmeto.db file
 * as the other tables.
 */
public class DownloadTaskProvider extends ContentProvider {
	private static final String TAG = "DownloadTaskProvider";

    private DalmeToLogger mLogger = null;

	private DatabaseHelper mDbHelper = null;

	/**
	 * Reassigned at the start of every operation, so it holds whichever database the most recent
	 * call obtained.
	 */
	private SQLiteDatabase mSqlite = null;

	public static final String DOWNLOADTASKS_URI = "content://" + DownloadTaskColumns.AUTHORITY
			+ "/" + DownloadTaskColumns.TABLE_DOWNLOADTASK ;

	/**
	 * In UriMatcher patterns the trailing # stands for a numeric row id, but the matcher is
	 * registered with PATH_DIRECTORY_ID, not with this string.
	 */
	public static final String DOWNLOADTASK_URI = DOWNLOADTASKS_URI + "/#";

	private static UriMatcher mURIMatcher = null;

	private final static int DOWNLOADTASK = 1;

	private final static int DOWNLOADTASK_ID = 2;

	@Override
	public boolean onCreate() {
	    mLogger = DalmeToLoggerFactory.getDalmeToLogger(DownloadTaskProvider.class);
	    // Only fetches the shared helper; no database is opened here, so open errors surface later
	    // inside each operation.
	    mDbHelper = DatabaseHelper.getInstance(getContext());
	    return true;
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection,
	        String[] selectionArgs, String sortOrder) {
        mLogger.i("query()-...>url=" + url.toString());
        try{
            // If the database cannot be opened, the caller gets a null cursor and must handle it.
            mSqlite = mDbHelper.getReadableDatabase();
        } catch (SQLiteException ex) {
            mLogger.e("query()-...>readable database gotten error", ex);
            return null;
        }
        // The cursor is returned open, and closing it is the caller's job.
        return mSqlite.query(DownloadTaskColumns.TABLE_DOWNLOADTASK,
                projectionIn, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri url) {
		int code = mURIMatcher.match(url);
		mLogger.i("getType(Uri)-...>code" + code);
		// For example, download_task/5 under this authority matches DOWNLOADTASK_ID and yields the
		// item type, while an unknown path throws.
		switch (code) {
		case DOWNLOADTASK:
			return "vnd.android.cursor.dir/" + DownloadTaskColumns.TABLE_DOWNLOADTASK;
		case DOWNLOADTASK_ID:
			return "vnd.android.cursor.item/" + DownloadTaskColumns.TABLE_DOWNLOADTASK;
		default:
			throw new IllegalArgumentException("Uri error" + url);
		}
	}

	/**
	 * Returns the URI passed in, or null when SQLiteDatabase.insert gives -1 on failure.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
        mLogger.i("insert()-...>uri=" + uri.toString());
	    long rowId ;
        try{
            mSqlite = mDbHelper.getWritableDatabase();
        }catch (SQLiteException ex) {
            mLogger.e("insert()-...>writable database error", ex);
            return null;
        }

        rowId = mSqlite.insert(DownloadTaskColumns.TABLE_DOWNLOADTASK,
                null,
                values);
        mLogger.i("insert()-...>inserted row id: " + rowId);
        if (rowId == -1) {
            return null;
        }
        return uri;
    }

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
	    mLogger.v("delete()-...>delete records from table");
		int row ;
		try {
			mSqlite = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
		    mLogger.e("delete()-...>writable database error", ex);
	        return 0;
		}

		// A null where removes every row. The return is the number of rows deleted, or 0 when the
		// database could not be opened.
		row = mSqlite.delete(DownloadTaskColumns.TABLE_DOWNLOADTASK,
		        where, whereArgs);
		return row;
    }

	@Override
	public int update(Uri uri, ContentValues values, String where,
	            String[] whereArgs) {

	    int row ;
		try {
			mSqlite = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
            mLogger.e("update()->writable database error", ex);
	        return 0;
		}
        row = mSqlite.update(DownloadTaskColumns.TABLE_DOWNLOADTASK,
                values, where, whereArgs);
        mLogger.i("updated row count:" + row);
	    return row;
	}

	static {
		// Runs once when the class loads, before onCreate, so getType can match from the first
		// call. NO_MATCH makes unknown URIs return -1 and reach the default branch.
		mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mURIMatcher.addURI(DownloadTaskColumns.AUTHORITY,
		        DownloadTaskColumns.TABLE_DOWNLOADTASK,
		        DOWNLOADTASK);
		mURIMatcher.addURI(DownloadTaskColumns.AUTHORITY,
                DownloadTaskColumns.PATH_DIRECTORY_ID,
                DOWNLOADTASK_ID);
	}

}
