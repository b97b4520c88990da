/*
 * Serves several SQLite tables of the DatabaseHelper database under one content provider
 * authority. A static UriMatcher turns each URI path into a code, and getTable turns that code
 * into a table name. For the single-friend path, where and whereArgs also narrow the selection to
 * that row. Query, insert, update and delete each fetch a database from the helper into mSqlite,
 * and return null or 0 if opening fails. applyBatch runs a whole batch inside one transaction.
 */
package com.dalmeto.storage.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

/**
 * 数据库操作类
 * 
 */
public final class FriendProvider extends ContentProvider {
    /**
     * 获取Log信息类
     */
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
            .getDalmeToLogger(FriendProvider.class);
    /**
     * Codes the matcher returns. getTable maps each one to a table, but only FRIENDS and
     * FRIENDS_ID have a MIME type in getType.
     */
    private static final int FRIENDS = 1;
    private static final int FRIENDS_ID = 2;
    private static final int HISTORY = 3;
    private static final int IMAGE_LIB = 4;
    private static final int DOWNLOAD_QUEUE = 5;
    private static final int SENT_STATUS = 6;
    private static final int COMPY_DETAIL = 7;

    private DatabaseHelper mDbHelper = null;
    /**
     * Overwritten by every operation with the database the helper returns.
     */
    private SQLiteDatabase mSqlite = null;
    static final String AUTHORITY = "com.dalmeto.db.friendprovider";

    /**
     * Filled once in the static block and shared by every instance. Any path not registered there
     * matches NO_MATCH.
     */
    private static UriMatcher mURIMatcher = null;
    static {
        mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mURIMatcher.addURI(AUTHORITY, "friends", FRIENDS);
        mURIMatcher.addURI(AUTHORITY, "friends/#", FRIENDS_ID);
        mURIMatcher.addURI(AUTHORITY, "call_image", IMAGE_LIB);
        mURIMatcher.addURI(AUTHORITY, "download_queue", DOWNLOAD_QUEUE);
        mURIMatcher.addURI(AUTHORITY, "history", HISTORY);
        mURIMatcher.addURI(AUTHORITY, "sent_status", SENT_STATUS);
        mURIMatcher.addURI(AUTHORITY, "CompyDetail", COMPY_DETAIL);
    }

    /*
     * onCreate()中获取数据库帮助类实例
     */
    @Override
    public boolean onCreate() {
        // Only fetches the shared helper; each operation opens the database when it runs.
        mDbHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            mSqlite = mDbHelper.getReadableDatabase();
        } catch (SQLiteException ex) {
            LOGGER.e("query()", ex);
            return null;
        }
        String sTable = getTable(uri);
        return mSqlite.query(sTable, projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {

        switch (mURIMatcher.match(uri)) {
        case FRIENDS:
            return "vnd.android.cursor.dir/friends";
        case FRIENDS_ID:
            return "vnd.android.cursor.item/friends";
        default:
            // Every URI except the two friends paths throws here, including paths that query and
            // insert accept.
            throw new IllegalArgumentException("Uri error" + uri);
        }

    }

    /**
     * 插入一条数据
     * 
     * @return the given uri, or null if the database cannot be opened
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        try {
            mSqlite = mDbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            LOGGER.e("insert()", ex);
            return null;
        }

        String sTable = getTable(uri);
        // The caller gets back the URI it passed in, not a URI carrying the new row id.
        mSqlite.insert(sTable, null, values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            mSqlite = mDbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            LOGGER.e("delete()", ex);
            return 0;
        }
        String sTable = getTable(uri);

        int nDelRowCount = mSqlite.delete(sTable, where(uri, selection), whereArgs(uri, selectionArgs));

        return nDelRowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        try {
            mSqlite = mDbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            LOGGER.e("update()", ex);
            return 0;
        }

        String sTable = getTable(uri);
        return mSqlite.update(sTable, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations) {
        // Unlike the other operations, opening the database here is outside a try, so an
        // SQLiteException reaches the caller.
        mSqlite = mDbHelper.getWritableDatabase();
        mSqlite.beginTransaction();
        ContentProviderResult[] resunts = null;
        try {
            // super.applyBatch applies each operation by calling this provider's insert, update
            // and delete, so they all run inside this transaction. If one throws
            // OperationApplicationException, the transaction is never marked successful.
            // endTransaction then rolls it back, and null is returned instead of the exception.
            resunts = super.applyBatch(operations);
            mSqlite.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            LOGGER.e("applyBatch()", e);
        } finally {
            mSqlite.endTransaction();
        }
        return resunts;
    }

    /**
     * A single friend's URI (friends/#) adds its row id to the selection, as a parameter.
     */
    private static String where(Uri uri, String selection) {
        // Example: friends/12 with selection "name=?" becomes "(name=?) AND (_id = ?)". A null
        // selection becomes just "_id = ?".
        return mURIMatcher.match(uri) == FRIENDS_ID ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The row id is appended after the caller's arguments, so it binds to the _id placeholder
        // that where adds last. Args {"A"} for friends/12 become {"A", "12"}.
        return mURIMatcher.match(uri) == FRIENDS_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    /**
     * 获取表的名字
     * 
     * @param uri
     * @return
     */
    private String getTable(Uri uri) {
        String sTable = null;
        // A URI with no mapping here returns null. A single friend's URI maps to the friends table.
        switch (mURIMatcher.match(uri)) {
        case FRIENDS:
        case FRIENDS_ID:
            sTable = FriendColumns.TABLE_NAME;
            break;
        case HISTORY:
            sTable = "history";
            break;
        case IMAGE_LIB:
            sTable = "call_image";
            break;
        case DOWNLOAD_QUEUE:
            sTable = "download_queue";
            break;
        case SENT_STATUS:
            sTable = "sent_status";
            break;
        case COMPY_DETAIL:
            sTable = "CompyDetail";
            break;
        default:
        }
        return sTable;
    }

}
