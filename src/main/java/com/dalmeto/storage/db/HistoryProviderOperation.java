/*
 * Stores a user's photo URL rows through the content resolver. The list insert replaces all of a
 * user's rows. The single insert updates or adds one row keyed by user and URL, and query reads
 * the rows back newest first. The list insert and delete(String) share mOperations: each queues
 * operations, runs applyBatch on HISTROY_AUTHORITY and clears the queue in finally, so the list
 * insert calls delete first and then starts with an empty queue. newValues maps ProfileImg fields
 * onto the icon_* and subtype columns that query reads.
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

import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 网络图片URL的数据库操作类
 * 
 */
public final class HistoryProviderOperation 
{
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HistoryProviderOperation.class);
	
	private static final String 	HISTROY_AUTHORITY		= "com.dalmeto.db.friendprovider";
	
	private ContentResolver 		mResolver				= null;
	
	private Uri						mUri					= null;
	
	/**
	 * Shared pending batch; each method that fills it applies it and clears it once applyBatch
	 * returns or throws.
	 */
	private ArrayList<ContentProviderOperation> mOperations;
	
	/**
	 * Constructor.
	 * @param context Context.
	 */
	public HistoryProviderOperation(Context context)
	{
	    mResolver = AppContext.getInstance().getApplication().getContentResolver();
		mUri = HistoryColumns.HISTORY_URI;
        // Capacity 1 is only a starting size; the list grows as the list insert queues one
        // operation per photo.
        mOperations = new ArrayList<ContentProviderOperation>(1);
    }
	
	/**
	 * 插入图片的URL地址
	 * @param photoList 相册列表
	 * @param userId 用户ID
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public int insert(List<ProfileImg> photoList, String userId) throws RemoteException, OperationApplicationException
	{
	    // An empty or null userId skips all database work and returns 0, so no rows are deleted.
	    if (!TextUtils.isEmpty(userId))
        {
            // delete applies its own batch and clears mOperations before any insert is queued, so
            // the user's old rows are removed before the new batch runs, and they stay removed if
            // that batch fails.
            delete(userId);
            for (ProfileImg pImg : photoList)
            {
                ContentValues cv = new ContentValues();
                // newValues fills and returns the same ContentValues, so the reassignment keeps
                // the same object; user_id is added to it afterwards.
                cv = newValues(pImg,cv);
                cv.put("user_id", userId);
                mOperations.add(ContentProviderOperation.newInsert(mUri).withValues(cv).build());
            }
            try
            {
                // applyBatch returns one result per queued operation, so three photos give 3; an
                // empty photoList still deletes the old rows and then returns 0.
                ContentProviderResult[] results = mResolver.applyBatch(HISTROY_AUTHORITY, mOperations);
                return results.length;
            }
            finally
            {
                // Clearing in finally stops a failed batch from being run again by the next method
                // that uses the shared queue.
                mOperations.clear();
            }
        }else
        {
            LOGGER.i("insert userId is null");
            
        }
	    return 0;
	}
	/**
	 * 插入网络图片的URL地址
	 * @param profileImg ProfileImg
	 * @param userId 用户ID
	 */
	public void insert(ProfileImg profileImg, String userId)
	{
        // user_id goes in first so that both the update branch and the insert branch carry it.
        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        // Only the user_id and icon_contentcode pair decides between update and insert.
        if (isExist(userId,profileImg.getPhotoUrl()))
        {
            LOGGER.i("url data exist");
            cv.put("icon_contentcode", profileImg.getPhotoUrl());
            cv.put("icon_createdate", profileImg.getCreateDate());
            // On update only the URL and create date are rewritten; icon_neturl, icon_type and
            // subtype keep their stored values.
            mResolver.update(mUri, cv, "user_id=? AND " + "icon_contentcode=?", new String[] { userId, profileImg.getPhotoUrl() });
        }else
        {
            cv = newValues(profileImg,cv);
            LOGGER.i("url data not exist");
            mResolver.insert(mUri, cv);
        }
	}
	/**
	 * 删除用户所有的相册数据
	 * @param userId 用户ID
	 * @throws OperationApplicationException 
	 * @throws RemoteException 
	 */
	public int delete(String userId) throws RemoteException, OperationApplicationException
    {
	    // This one delete removes every row with this user_id.
	    mOperations.add(ContentProviderOperation.newDelete(mUri).withSelection("user_id=?", new String[]{ userId }).build());
        ContentProviderResult[] results;
        try
        {
            results = mResolver.applyBatch(HISTROY_AUTHORITY, mOperations);
        }
        finally
        {
            mOperations.clear();
        }
        int delete = 0;
        // results holds one entry per operation, so with only the delete queued a successful call
        // returns 1, whatever number of rows was removed.
        if (results!=null)
        {
            LOGGER.i("delete userId success results.length ="+results.length);
            delete = results.length; 
        }
        return delete;
    }
	/**
	 * 删除用户指定的图片的url信息
	 * @param userId 用户ID
	 * @param iconUrl 图片的url地址
	 * @return 删除的条数，没有返回0
	 * @throws OperationApplicationException 
	 * @throws RemoteException 
	 */
	public int delete(String userId, String iconUrl) throws RemoteException, OperationApplicationException
	{
		int delete = 0;
		LOGGER.i("iconUrl = "+iconUrl+" userId = "+userId);
		// Returns the resolver's count of rows that match both the user and the URL, or 0 if none
		// match.
		delete = mResolver.delete(mUri, "user_id=? AND " + "icon_contentcode=?",new String[] { userId, iconUrl });
		return delete;
	}
	/**
	 * 获取指定用户的图片的url与缩略图的信息列表
	 * @param userId 用户ID
	 * @return 用户的图片列表
	 */
	public List<ProfileImg> query(String userId)
	{
		// Rows come newest first by icon_createdate.
		Cursor cursor = mResolver.query(mUri, null, "user_id=?", new String[] {userId}, "icon_createdate DESC");
		List<ProfileImg> newList = new ArrayList<ProfileImg>();
		if (cursor != null)
		{
			int contentCodeIndex = cursor.getColumnIndex("icon_contentcode");
			int netUrlIndex = cursor.getColumnIndex("icon_neturl");
			int typeIndex = cursor.getColumnIndex("icon_type");
			int subTypeIndex = cursor.getColumnIndex("subtype");
			// If the provider lacks any expected column, the method returns an empty list instead
			// of reading index -1.
			if (-1 == contentCodeIndex
			    || -1 == netUrlIndex
			    || -1 == typeIndex
			    || -1 == subTypeIndex)
			{
                cursor.close();
                return newList;
            }
            LOGGER.i("getCount = "+cursor.getCount());
			while (cursor.moveToNext())
			{
				ProfileImg img = new ProfileImg();
				// icon_createdate is used only for ordering and is not copied back into the
				// ProfileImg.
				img.setPhotoUrl(cursor.getString(contentCodeIndex));
				img.setThumbnailUrl(cursor.getString(netUrlIndex));
				img.setType(cursor.getString(typeIndex));
				// subtype holds a boolean as text; Boolean.valueOf gives true only for "true" in
				// any letter case, so null or other text reads as false.
				img.setCartoon(Boolean.valueOf(cursor.getString(subTypeIndex)));
				newList.add(img);
			}
			cursor.close();
		}
		return newList;
	}
	/**
	 * 判断指定用户的指定图片的URL是否存在
	 * @param userid 用户ID
	 * @param profileUrl 个人相册url地址
	 * @return 当有表示存在返回true,没有表示不存在返回false
	 */
	public boolean isExist(String userid, String profileUrl)
	{
		boolean bool = false;
		Cursor cursor = mResolver.query(mUri, null, "user_id=? AND " + "icon_contentcode=?", new String[] {userid,profileUrl}, null);
		if (cursor != null)
		{
			// moveToFirst returns true exactly when at least one row matched.
			bool = cursor.moveToFirst();
			cursor.close();
		}
		return bool;
	}
	
	/**
	 * 封装内容值对象
	 * @param img 图片对象
	 * @param values 内容值对象
	 * @return 填充后的内容值对象
	 */
	private ContentValues newValues(ProfileImg img, ContentValues values)
	{
		// Writes into the caller's object, not a copy; subtype stores isCartoon as "true" or
		// "false" so that query can parse it back.
		ContentValues cv = values;
		cv.put("icon_contentcode", img.getPhotoUrl());
		cv.put("icon_neturl", img.getThumbnailUrl());
		cv.put("icon_type", img.getType());
		cv.put("icon_createdate", img.getCreateDate());
		cv.put("subtype", String.valueOf(img.isCartoon()));
		return cv;
	}
}
