/*
 * Wraps ContentResolver calls on the download_queue URI that add, remove, update and look up
 * DownloadQueueItem rows keyed by user ID. To filter by url or encoded_name, callers pass the
 * column key as urlOrName and the value as condition. resolveCondition checks the key before it
 * enters the SQL, and values always go in as bound arguments. Queries use a fixed projection whose
 * order the COL_ indices mirror, and each query method closes its cursor before returning.
 */
package com.dalmeto.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmeto.logic.updatefriend.DownloadQueueItem;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

public final class DownloadQueueOperation {
    private static final String LOG_TAG = "DownloadQueueOperation";
    private DalmeToLogger mLogger = null;

    private Context mCtx = null;

    private Uri mUri = DownloadQueue.DOWNLOAD_QUEUE_URI;

    /**
     * This order fixes the column positions read in wrapDownloadQueueItem; changing it without
     * changing the COL_ constants reads the wrong columns.
     */
    private String[] mProjection = new String[] {
        DownloadQueue.DownloadData.USR_ID,
        DownloadQueue.DownloadData.URL,
        DownloadQueue.DownloadData.BUSINESS_TYPE,
        DownloadQueue.DownloadData.ENCODED_NAME
    };

    /**
     * Indices 0 to 3 follow mProjection's order: user_id, url, type, encoded_name.
     */
    private static final int COL_USER_ID = 0;

    private static final int COL_URL = 1;

    private static final int COL_TYPE = 2;

    private static final int COL_ENCODED_NAME = 3;

    public DownloadQueueOperation(final Context context) {
        mCtx = context;
        mLogger = DalmeToLoggerFactory.getDalmeToLogger(DownloadQueueOperation.class);
    }

    public int insert(final DownloadQueueItem item) {
        ContentValues values = new ContentValues();
        values.put(DownloadQueue.DownloadData.USR_ID, item.getUserId());
        values.put(DownloadQueue.DownloadData.URL, item.getUrl());
        values.put(DownloadQueue.DownloadData.BUSINESS_TYPE, item.getType());
        values.put(DownloadQueue.DownloadData.ENCODED_NAME,
                item.getOrginalName());
        Uri newUri = mCtx.getContentResolver().insert(mUri, values);
        // 0 on success, 1 on failure
        int resultCode = (newUri != null) ? 0 : 1;
        mLogger.i("insert(DownloadQueueItem)-...> resultCode: " + resultCode);
        return resultCode;
    }

    /**
     * Deletes rows matching both the user ID and one column value. For example, uid "u1",
     * condition "a.png" and urlOrName "url" give where user_id=? and url=? with arguments u1 and
     * a.png.
     */
    public int delete(final String uid, final String condition,
            final String urlOrName) {

        // Throws IllegalArgumentException before the provider is called if urlOrName is neither
        // url nor encoded_name.
        String cond = resolveCondition(urlOrName);
        StringBuilder where = new StringBuilder();
        where.append(DownloadQueue.DownloadData.USR_ID).append("=?")
        .append(" and ").append(cond).append("=?");
        int affectedRows = mCtx.getContentResolver().delete(mUri, where.toString(),
                new String[] {uid, condition});
        mLogger.i("delete(String, String)-...> affectedRows: " + affectedRows);
        return affectedRows;
    }

    public int delete(final String condition,
            final String urlOrName) {

        // These checks reject one argument without the other. When both are empty they pass, but
        // resolveCondition then throws because an empty key matches neither column, so this
        // overload never deletes every row.
        if (!TextUtils.isEmpty(urlOrName) && TextUtils.isEmpty(condition)) {
            throw new IllegalArgumentException(
                    "parameter condition is empty or null");
        }
        if (TextUtils.isEmpty(urlOrName) && !TextUtils.isEmpty(condition)) {
            throw new IllegalArgumentException(
                    "parameter urlOrName is empty or null");
        }
        
        String cond = resolveCondition(urlOrName);
        StringBuilder where = new StringBuilder();
        where.append(cond).append("=?");
        // Matches on the chosen column alone, so it can remove the entries of several users that
        // share a url.
        int affectedRows = mCtx.getContentResolver().delete(mUri, where.toString(), new String[]{condition});
        
        return affectedRows;
    }

    /**
     * Updates the rows whose user_id equals uid. An empty uid or empty values throw before the
     * provider is called.
     */
    public int update(final String uid, final ContentValues values) {
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException(
                    "parameter uid must not be empty");
        }
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException(
                    "parameter values must not be empty");
        }
        // Passes a copy, so the caller's ContentValues object is not handed to the provider.
        ContentValues newValues = new ContentValues(values);
        StringBuilder where = new StringBuilder();
        where.append(DownloadQueue.DownloadData.USR_ID).append("=?");
        int affectedRows = mCtx.getContentResolver().update(mUri, newValues, where.toString(),
                new String[]{uid});
        return affectedRows;
    }

    public ArrayList<DownloadQueueItem> queryItems(final String condition,
            final String urlOrName) {
        if (!TextUtils.isEmpty(urlOrName) && TextUtils.isEmpty(condition)) {
            throw new IllegalArgumentException(
                    "parameter condition is empty or null");
        }
        if (TextUtils.isEmpty(urlOrName) && !TextUtils.isEmpty(condition)) {
            throw new IllegalArgumentException(
                    "parameter urlOrName is empty or null");
        }
        // With both arguments empty, where and the arguments stay null and every queued row is
        // returned; with both set, the query filters on the resolved column.
        String where = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(urlOrName) &&
                !TextUtils.isEmpty(condition)) {
            String cond = resolveCondition(urlOrName);
            where = new StringBuilder().append(cond).append("=?").toString();
            selectionArgs = new String[]{condition};
        }

        Cursor cursor = mCtx.getContentResolver().query(mUri, mProjection, where, selectionArgs,
                null);
        // Returns null rather than an empty list when the cursor is null or has no rows, so
        // callers must check for null.
        ArrayList<DownloadQueueItem> items = null;
        if (cursor != null && cursor.getCount() > 0) {
            items = wrapDownloadQueueItem(cursor);

        }
        closeCursor(cursor);
        return items;

    }
    
    public DownloadQueueItem queryItem(final String userId) {
        String where = DownloadQueue.DownloadData.USR_ID + "=?";
        Cursor cursor = mCtx.getContentResolver().query(mUri, mProjection, where,
                new String[]{userId}, null);
        ArrayList<DownloadQueueItem> items = null;
        if (cursor != null && cursor.getCount() > 0) {
            items = wrapDownloadQueueItem(cursor);
        }
        closeCursor(cursor);
        // The first row wins; null means no row exists for this user ID.
        return (items != null && items.size() > 0) ? items.get(0) : null;
    }

    public boolean exists(final String userId) {
        String where = DownloadQueue.DownloadData.USR_ID + "=?";
        // Only the row count is needed, so the projection is null. The finally block closes the
        // cursor even on the early true return.
        Cursor cursor = mCtx.getContentResolver().query(mUri, null, where,
                new String[]{userId}, null);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    return true;
                }
            } finally {
                closeCursor(cursor);
            }
        }
        return false;
    }


    /**
     * convert the parameter urlOrName to
     * concrete value relate DownloadQueue.DownloadData schema.
     * @param urlOrName must is {@code DownloadQueue.DownloadData.URL}
     *                   or DownloadQueue.DownloadData.ENCODED_NAME
     * @return the real value in the table download_queue.
     * */
    private String resolveCondition(String urlOrName) {
        // Accepts only the exact strings "url" and "encoded_name"; anything else, including null
        // or empty, throws, so no other text reaches the where clause.
        if (!DownloadQueue.DownloadData.URL.equals(urlOrName)
                && !DownloadQueue.DownloadData.ENCODED_NAME.equals(urlOrName)) {
            throw new IllegalArgumentException(
                    "parameter urlOrName must be either url" +
                    " or orginal_name in database!"
                    );
        }
        // Returns the matching constant itself rather than the caller's string, so the SQL text
        // always comes from DownloadData.
        boolean isUrl = DownloadQueue.DownloadData.URL.equals(urlOrName);
        return isUrl ? DownloadQueue.DownloadData.URL :
            DownloadQueue.DownloadData.ENCODED_NAME;
    }

    private ArrayList<DownloadQueueItem> wrapDownloadQueueItem(
            Cursor cursor) {
        ArrayList<DownloadQueueItem> items = new ArrayList<DownloadQueueItem>(1);
        // A fresh cursor sits before the first row, and getCount in the callers does not move it,
        // so moveToNext visits each row once.
        while (cursor.moveToNext()) {

            DownloadQueueItem item = new DownloadQueueItem();
            item.setUserId(cursor.getString(COL_USER_ID));
            item.setUrl(cursor.getString(COL_URL));
            item.setType(cursor.getInt(COL_TYPE));
            item.setEncodedName(cursor.getString(COL_ENCODED_NAME));
            items.add(item);
        }
        return items;
    }

    private void closeCursor(Cursor cur) {
        // The isClosed check leaves an already closed cursor alone, and a null cursor is ignored.
        if (cur != null && !cur.isClosed()) {
            cur.close();
        }
    }
}
