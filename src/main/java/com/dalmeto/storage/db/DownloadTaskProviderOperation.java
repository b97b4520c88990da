/*
 * Stores, reads and removes download tasks in the download_task table of the download-task content
 * provider. Inserts go as one batch through the ContentResolver, while reads and deletes call the
 * provider instance that the constructor builds and attaches. newValues turns each DownloadEntity
 * into one row and stamps the insert time. queryTask reads rows back newest first and rebuilds
 * entities; along the way it deletes older rows whose content id and entity type repeat a task it
 * has already read.
 */
package com.dalmeto.storage.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 数据库增删改查的封装类（相应DAO）
 * 
 */
public class DownloadTaskProviderOperation {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
            .getDalmeToLogger(DownloadTaskProviderOperation.class);
    private Context mCtx = null;
    private ContentResolver mResolver = null;
    private DownloadTaskProvider mDownloadTaskProvider = null;
    private Uri mUri = null;

    /**
     * Batch buffer shared by both insert overloads. It holds operations only during one insert
     * call and is cleared in a finally block, so a failed batch does not carry its operations into
     * the next call.
     */
    private ArrayList<ContentProviderOperation> mOperations;

    public DownloadTaskProviderOperation(Context context) {
        mCtx = context;
        mResolver = mCtx.getContentResolver();
        // Every insert, delete and query in this class targets this URI. Its authority is the same
        // one insert passes to applyBatch.
        mUri = Uri.parse("content://com.dalmeto.db.downloadtaskprovider/download_task");
        mOperations = new ArrayList<ContentProviderOperation>(1);
        // Reads and deletes call this locally created provider directly instead of going through
        // mResolver. attachInfo gives it the context and calls onCreate, because the system does
        // not start an instance made with new.
        mDownloadTaskProvider = new DownloadTaskProvider();
        mDownloadTaskProvider.attachInfo(context, null);
    }

    /**
     * 添加下载任务
     * 
     * @param downloadEntitys
     * @return
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public int insert(List<DownloadEntity> downloadEntitys)
            throws RemoteException, OperationApplicationException {
        // A null list writes nothing and returns 0. Each entity adds one insert operation, so
        // three entities make a batch of three and, if it succeeds, a return of 3 from the results
        // array length.
        if (null != downloadEntitys) {
            for (DownloadEntity entity : downloadEntitys) {
                ContentValues values = new ContentValues();
                newValues(entity, values);
                mOperations
                        .add(ContentProviderOperation.newInsert(mUri).withValues(values)
                                .build());
                LOGGER.i("insert to db ,entity : " + entity.getmContentId());
            }
            ContentProviderResult[] results;
            try {
                // The batch runs through the ContentResolver by authority, not through the local
                // provider. A RemoteException or OperationApplicationException reaches the caller
                // after the finally block empties mOperations.
                results = mResolver
                        .applyBatch("com.dalmeto.db.downloadtaskprovider", mOperations);
            } finally {
                mOperations.clear();
            }

            LOGGER.i("insert to db ,result size: " + results.length);

            return results.length;
        }

        return 0;
    }

    /**
     * 添加下载任务，只添加一条数据
     * 
     * @param downloadEntity
     * @return
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public int insert(DownloadEntity downloadEntity)
            throws RemoteException, OperationApplicationException {
        // The return is the result count of a one-operation batch.
        List<DownloadEntity> entitys = new ArrayList<DownloadEntity>(1);
        entitys.add(downloadEntity);
        return insert(entitys);

    }

    /**
     * 删除下载任务(根据contentId_entityType)
     * 
     * @param taskId
     */
    public int delete(String taskId) {

        int result = 0;

        // A null or empty id deletes nothing and returns 0.
        if (!TextUtils.isEmpty(taskId)) {

            String contentId = "";
            String entityType = "";
            // The id splits at its last underscore, so content ids may themselves contain
            // underscores: "a_b_3" gives content id "a_b" and entity type "3". With no underscore
            // the index is -1, so the content id stays empty and the whole string becomes the
            // entity type. A trailing underscore leaves the entity type empty.
            int index = taskId.lastIndexOf("_");
            if (-1 != index) {
                contentId = taskId.substring(0, index);
            }
            if ((index + 1) != taskId.length()) {
                entityType = taskId.substring(index + 1);
            }

            String whereClause = "content_id=? and entity_type=? ";
            LOGGER.d(whereClause + " " + contentId + " " + entityType);
            // Both parts bind as parameters on the local provider, and the provider's deleted-row
            // count is returned.
            result = mDownloadTaskProvider.delete(mUri, whereClause, new String[] {
                    contentId, entityType });
        }

        return result;
    }

    /**
     * 删除下载任务(根据DB的_id)
     * 
     * @param id
     */
    public int delete(int id) {

        // Deletes by primary key. filterSameDownloadTask uses this to drop duplicate rows while
        // queryTask is still iterating.
        String whereClause = "_id=? ";
        int result = mDownloadTaskProvider.delete(mUri, whereClause,
                new String[] { String.valueOf(id) });

        return result;
    }

    /**
     * 
     * @param entity
     * @param values
     */
    private void newValues(DownloadEntity entity, ContentValues values) {
        // These column names must match the projection and the getColumnIndex names used in
        // queryTask.
        values.put("content_id", entity.getmContentId());
        values.put("download_url", entity.getmDownloadUrl());
        values.put("file_size", entity.getmFileSize());
        values.put("save_path", entity.getmSavePath());

        // create_time is the time of this call, not a field of the entity. queryTask sorts on it,
        // so the task inserted later is read first.
        Date date = new Date();
        values.put("create_time", date.getTime());

        values.put("task_Priority", entity.getmTaskPriority());
        values.put("network_type", entity.getmNetworkType());
        values.put("download_type", entity.getmDownloadType());

        values.put("entity_type", entity.getEntityType());
        values.put("save_filename", entity.getSaveFileName());

        values.put("file_style", entity.getFileStyle());

    }

    /**
     * Goes straight to the local provider, bypassing the ContentResolver. The caller receives the
     * cursor and must close it.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDownloadTaskProvider.query(mUri, projection, selection, selectionArgs,
                sortOrder);
    }

    /**
     * 把数据库中数据加入到多个DownloadTask中
     * 
     * @param networkType
     * @return
     */
    public List<DownloadEntity> queryTask(int networkType) {

        LOGGER.i("queryTask(int networkType):" + "  " + networkType);

        // Only these five network types are read. Any other value returns null without touching
        // the database.
        if ((networkType == 10001
                || networkType == 10002
                || networkType == 10004
                || networkType == 10005 || networkType == 10003)) {

            LOGGER.i("queryTask(int networkType): networkType is correct! ");

            String selection;

            Cursor cursor;

            // For any accepted type except 10001, rows stored with that type or with 10001 both
            // match. A request for 10001 matches only rows stored with 10001.
            if (10001 != networkType) {

                selection = "network_type=? or network_type=?";

                cursor = DownloadTaskProviderOperation.this.query(
                        new String[] { "_id",
                                "content_id",
                                "download_url",
                                "file_size",
                                "save_path",
                                "network_type",
                                "task_Priority",
                                "create_time",
                                "download_type",
                                "entity_type",
                                "save_filename",
                                "file_style" }, selection,
                        new String[] { String.valueOf(networkType),
                                "10001" },
                        "create_time DESC");
            } else {
                selection = "network_type=?";

                cursor = DownloadTaskProviderOperation.this.query(
                        new String[] { "_id",
                                "content_id",
                                "download_url",
                                "file_size",
                                "save_path",
                                "network_type",
                                "task_Priority",
                                "create_time",
                                "download_type",
                                "entity_type",
                                "save_filename",
                                "file_style" }, selection, new String[] { String
                                .valueOf(networkType) }, "create_time DESC");
            }

            // A null cursor from the provider makes this return null.
            if (null == cursor) {
                LOGGER.d("queryTask(int networkType) cursor is null  ");

                return null;
            }

            // 把数据库中所有数据都加载到List中
            if (cursor.moveToFirst()) {

                LOGGER.d("queryTask(int networkType) cursor.moveToFirst(),the cursor has data!");

                // Indexes are looked up once before the loop. network_type and create_time are
                // projected but never read back.
                int idIndex = cursor.getColumnIndex("_id");
                int contentIdIndex = cursor.getColumnIndex("content_id");
                int savePathIndex = cursor.getColumnIndex("save_path");

                int taskProirityIndex = cursor
                        .getColumnIndex("task_Priority");
                int downLoadUrlIndex = cursor
                        .getColumnIndex("download_url");
                int fileSizeIndex = cursor.getColumnIndex("file_size");

                int downloadTypeIndex = cursor
                        .getColumnIndex("download_type");
                int taskIndex = cursor.getColumnIndex("entity_type");
                int saveFileNameIndex = cursor
                        .getColumnIndex("save_filename");
                int fileStyleIndex = cursor.getColumnIndex("file_style");

                List<DownloadEntity> list = new ArrayList<DownloadEntity>();

                boolean hasSameTaskInDB = false;

                do {
                    int id = cursor.getInt(idIndex);
                    String contentId = cursor.getString(contentIdIndex);
                    int entityType = cursor.getInt(taskIndex);
                    // Rows arrive newest first, so the first row of each task is kept. Any later
                    // row for the same task is older; filterSameDownloadTask deletes it from the
                    // database and it is skipped here.
                    hasSameTaskInDB = filterSameDownloadTask(list, id, contentId,
                            entityType);
                    if (!hasSameTaskInDB) {
                        String saveFilePath = cursor.getString(savePathIndex);
                        int taskPriority = cursor.getInt(taskProirityIndex);
                        String downloadUrl = cursor.getString(downLoadUrlIndex);
                        long fileSize = cursor.getLong(fileSizeIndex);
                        int downloadType = cursor.getInt(downloadTypeIndex);
                        String saveFileName = cursor.getString(saveFileNameIndex);

                        String fileStyle = cursor.getString(fileStyleIndex);

                        DownloadEntity entity = new DownloadEntity(downloadUrl,
                                saveFilePath, fileSize, contentId);

                        // The entity takes the requested network type, not the stored one. A row
                        // stored with 10001 that is read by a request for 10002 comes back
                        // carrying 10002.
                        entity.setmNetworkType(networkType);
                        entity.setmTaskPriority(taskPriority);
                        entity.setmDownloadType(downloadType);
                        entity.setEntityType(entityType);
                        entity.setSaveFileName(saveFileName);

                        entity.setFileStyle(fileStyle);

                        list.add(entity);

                        LOGGER.i("queryTask(int networkType) list.add(entity) :  " + entity);
                    }

                } while (cursor.moveToNext());

                // Closed here once every row has been read.
                if (!cursor.isClosed()) {
                    cursor.close();
                }

                LOGGER.i("queryTask(int networkType) list: " + list.size());

                return list;
            } else {
                LOGGER.d("queryTask(int networkType)  the cursor has no data!");
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

        } else {
            LOGGER.i("queryTask(int networkType): if(networkType) return null ");
        }

        return null;
    }

    /**
     * Returns false for a null or empty list. Example: the list holds an entity with content "A"
     * and type 2, and the current row has _id 7, content "A" and type 2. generateTaskId gives both
     * the same id, so delete(7) runs and true is returned. The scan is linear, so reading n rows
     * makes up to n(n−1)/2 comparisons.
     */
    private boolean filterSameDownloadTask(List<DownloadEntity> list, int id, String contentId,
            int entityType) {
        boolean hasSameTaskInDB = false;
        if (null == list || 0 == list.size()) {
            return hasSameTaskInDB;
        }
        String currentId = DownloadManager.getInstance().generateTaskId(contentId, entityType);
        for (DownloadEntity entity : list) {
            String tempId = DownloadManager.getInstance().generateTaskId(entity.getmContentId(),
                    entity.getEntityType());
            if (tempId.equals(currentId)) {
                LOGGER.i("same task exists in DB,delete download task: " + tempId);
                int size = delete(id);
                LOGGER.i("delete same task in DB: " + tempId + "; delete size: " + size);
                return true;
            }
        }
        return hasSameTaskInDB;
    }

}
