/*
 * Wraps the friend content provider so callers can insert, update, delete and query friend rows
 * keyed by phone number, and can fall back to the device's system contacts for names. Write
 * methods turn each Friend or number into a ContentProviderOperation and gather them in one shared
 * pending list. They submit that list with applyBatch, empty it, and return the result count,
 * which is the number of operations sent rather than the number of rows changed. Reads always
 * exclude rows whose delete_flag is '1', sort by first_letter, and copy rows into Friend objects.
 * Phone lookups test numbers against a mobile pattern and send numbers that don't match to the
 * system contacts.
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
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.dalmeto.friend.model.Friend;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对Friend数据库操作，主要有插入、删除、更新等操作
 */
public final class FriendProviderOperation
{
    /**
     * LOGGER
     */
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
            .getDalmeToLogger(FriendProviderOperation.class);
    
    /**
     * Authority passed to every applyBatch call. The history table URI uses the same authority, so
     * both tables are served by one provider.
     */
    private static final String FRIEND_AUTHORITY = "com.dalmeto.db.friendprovider";
    
    /** 手机号码的正则表达式 **/
    private static final String PHONE_NUMBER_REG = "^((\\+86)|(86))?(13[0-9]|15[0-9]|18[0-9])\\d{8}$";
    
    /**
     * Kept for building RawQueryHelper in queryTotalCount. Its content resolver is cached
     * separately in mResolver.
     */
    private Context mCtx = null;
    
    private ContentResolver mResolver = null;
    
    private Uri mUri = null;
    
    /**
     * Pending batch shared by the batch write methods. Each one fills it, applies it and clears
     * it, so a call expects the list to be empty on entry, and calls on one instance must not
     * overlap.
     */
    private ArrayList<ContentProviderOperation> mOperations;
    
    public FriendProviderOperation(Context context)
    {
        mCtx = context;
        mResolver = mCtx.getContentResolver();
        mUri = FriendColumns.FRIENDS_URI;
        // Every operation built here targets this friend URI. The batch list starts with capacity
        // one and grows as operations are added.
        mOperations = new ArrayList<ContentProviderOperation>(1);
    }
    
    /**
     * 
     * 批量新增
     * 
     * @param friends 好友集合
     * @return int 
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public int insert(List<Friend> friends) throws RemoteException,
            OperationApplicationException
    {
        // Each friend becomes one insert carrying every column written by newValues, so three
        // friends give three operations and a return value of 3.
        for (Friend f : friends)
        {
            ContentValues values = new ContentValues();
            values = newValues(f, values);
            mOperations.add(ContentProviderOperation.newInsert(mUri)
                    .withValues(values).build());
        }
        
        // applyBatch returns one ContentProviderResult per operation, so result.length counts the
        // operations submitted, not the row ids carried inside the results.
        ContentProviderResult[] result = mResolver.applyBatch(FRIEND_AUTHORITY,
                mOperations);
        mOperations.clear();
        LOGGER.i("insert(List)-...>result size: " + result.length);
        mOperations.clear();
        return result.length;
    }
    
    /**
     * 添加好友
     * 
     * @param f friend
     * @return int
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public int insert(Friend f) throws RemoteException,
            OperationApplicationException
    {
        // Reuses the batch path with a one-element list, so a successful insert returns 1.
        List<Friend> friendList = new ArrayList<Friend>(1);
        friendList.add(f);
        return insert(friendList);
    }
    
    /**
     * 删除好友（逻辑删除）
     * 
     * @param friends 好友集合
     * @return int
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public int delete(List<Friend> friends) throws RemoteException,
            OperationApplicationException
    {
        // Deletion here is logical: rows stay in the table with delete_flag set to 1, which every
        // query in this class filters out.
        for (Friend f : friends)
        {
            // Net friends also get is_net_friend reset to 0. The update applies to every row with
            // that phone number, with no row-count check.
            if (1 == f.getIsNetFriend())
            {
                mOperations.add(ContentProviderOperation
                        .newUpdate(mUri)
                        .withValue("delete_flag", 1)
                        .withValue("is_net_friend", 0)
                        .withSelection(
                                "phone_number=?",
                                new String[] { f.getPhoneNumber() }).build());
            }
            else
            {
                // For other friends the update must touch exactly one row. If the phone number
                // matches zero rows or several, applyBatch throws OperationApplicationException.
                mOperations.add(ContentProviderOperation
                        .newUpdate(mUri)
                        .withExpectedCount(1)
                        .withValue("delete_flag", 1)
                        .withSelection(
                                "phone_number=?",
                                new String[] { f.getPhoneNumber() }).build());
            }
        }
        
        ContentProviderResult[] result;
        try
        {
            result = mResolver.applyBatch(FRIEND_AUTHORITY, mOperations);
        }
        finally
        {
            // Clearing in finally empties the shared list even when applyBatch throws, so a failed
            // delete leaves no stale operations for the next call.
            mOperations.clear();
        }
        
        LOGGER.i("deleted count:" + result.length);
        mOperations.clear();
        return result.length;
    }
    
    /**
     * Wraps one friend in a list and logically deletes it through delete(List).
     */
    public int delete(Friend f) throws RemoteException,
            OperationApplicationException
    {
        ArrayList<Friend> friends = new ArrayList<Friend>(1);
        friends.add(f);
        return delete(friends);
    }
    
    /**
     * Unlike delete(List), these are physical deletes that remove every row whose phone_number
     * equals each string. A number that matches no row still produces one result and adds one to
     * the count.
     */
    public int delete(Set<String> phoneSets) throws RemoteException,
            OperationApplicationException
    {
        for (String phoneNum : phoneSets)
        {
            mOperations
                    .add(ContentProviderOperation
                            .newDelete(mUri)
                            .withSelection(
                                    "phone_number=?",
                                    new String[] { phoneNum }).build());
        }
        
        ContentProviderResult[] result = mResolver.applyBatch(FRIEND_AUTHORITY,
                mOperations);
        mOperations.clear();
        return result.length;
    }
    
    /**
     * Reads phone_number from each row after the cursor's current position and physically deletes
     * the rows with those numbers. The method closes the cursor itself, so the caller must not use
     * it afterwards.
     */
    public int delete(Cursor c) throws RemoteException,
            OperationApplicationException
    {
        while (c.moveToNext())
        {
            String phoneNum = c.getString(c
                    .getColumnIndex("phone_number"));
            mOperations.add(ContentProviderOperation
                    .newDelete(mUri)
                    .withSelection("phone_number=?",
                            new String[] { phoneNum }).build());
        }
        // The cursor is closed before the batch runs because only the collected numbers are needed
        // from it.
        c.close();
        ContentProviderResult[] result = mResolver.applyBatch(FRIEND_AUTHORITY,
                mOperations);
        mOperations.clear();
        return result.length;
    }
    
    /**
     * 根据手机号码批量更新
     * 
     * @param friends 好友集合
     * @param selection 需要更新的字段
     * @return int
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public int update(List<Friend> friends, String[] selection)
            throws RemoteException, OperationApplicationException
    {
        // Only a null array is rejected. An empty array passes, and each friend then gets an
        // update operation with no columns.
        if (null == selection)
        {
            throw new IllegalArgumentException(
                    "Argument selection and selectionArgs must not be null or empty");
        }
        for (Friend f : friends)
        {
            ContentValues values = new ContentValues();
            
            // Each name in selection adds that one column from the friend; for example,
            // {"name","remark"} changes only those two columns. Unknown names and phone_number are
            // skipped by newValues, so the matching key can't be changed here.
            for (int i = 0; i < selection.length; i++)
            {
                values = newValues(f, selection[i], values);
            }
            // The update applies to all rows whose phone_number equals the friend's number, with
            // no expected row count.
            mOperations
                    .add(ContentProviderOperation
                            .newUpdate(mUri)
                            .withValues(values)
                            .withSelection(
                                    "phone_number=?",
                                    new String[] { f.getPhoneNumber() }).build());
        }
        
        ContentProviderResult[] result = mResolver.applyBatch(FRIEND_AUTHORITY,
                mOperations);
        mOperations.clear();
        return result.length;
    }
    
    /**
     * Single-friend form of the column-limited update, routed through the list version.
     */
    public int update(Friend friend, String[] selection)
            throws RemoteException, OperationApplicationException
    {
        ArrayList<Friend> friends = new ArrayList<Friend>(1);
        friends.add(friend);
        return update(friends, selection);
    }
    
    /**
     * 更新好友信息
     * 
     * @param f 好友
     * @return int 更新的数量
     * @throws RemoteException	
     * @throws OperationApplicationException
     */
    public int update(Friend f) throws RemoteException,
            OperationApplicationException
    {
        // Writes every column from newValues, including phone_number, to all rows that match the
        // friend's number. It uses its own operation list, so the shared pending batch is left
        // untouched.
        ContentValues values = new ContentValues();
        values = newValues(f, values);
        ArrayList<ContentProviderOperation> opers = new ArrayList<ContentProviderOperation>(1);
        opers.add(ContentProviderOperation
                .newUpdate(mUri)
                .withValues(values)
                .withSelection("phone_number=?",
                        new String[] { f.getPhoneNumber() }).build());
        ContentProviderResult[] result = mResolver.applyBatch(FRIEND_AUTHORITY,
                opers);
        return result.length;
    }
    
    /**
     * 根据好友UID查询好友信息
     * 
     * @param friendUId 好友UID
     * @return Friend
     */
    public Friend queryFriendByUId(String friendUId)
    {
        Friend f = null;
        // A null uid skips the query and returns null. Otherwise the method returns the first
        // non-deleted row with that user_id, in first_letter order, or null if none exists.
        if (null != friendUId)
        {
            ArrayList<Friend> fs = query(
                    new String[] { "user_id" },
                    new String[] { friendUId }, 0);
            if ((fs != null) && (fs.size() > 0))
            {
                f = fs.get(0);
            }
        }
        
        return f;
    }
    
    public int update(String phoneNumer, String[] selection,
            ArrayList<Object> selectionArgs) throws RemoteException,
            OperationApplicationException
    {
        // The number must match the mobile pattern as a whole, for example "8613812345678".
        // Otherwise IllegalArgumentException is thrown before anything is queued.
        if (!isMobileNumber(phoneNumer))
        {
            throw new IllegalArgumentException("phone number is invalidate!");
        }
        // selection names the columns and selectionArgs gives their values by index. The two
        // lengths must be equal, or IllegalArgumentException is thrown.
        if (selection.length == selectionArgs.size())
        {
            ContentValues values = new ContentValues();
            int count = 0;
            while (true)
            {
                if (count >= selection.length)
                {
                    break;
                }
                Object selectionArg = selectionArgs.get(count);
                
                // Integer values are stored as ints. Every other value, such as a Long or Boolean,
                // is stored as its toString text.
                if (selectionArg instanceof Integer)
                {
                    values.put(selection[count],
                            ((Integer) selectionArg).intValue());
                }
                else
                {
                    values.put(selection[count], selectionArg.toString());
                }
                
                count++;
            }
            // Requires exactly one row with this phone number. Zero matching rows, or several,
            // make applyBatch throw OperationApplicationException.
            mOperations
                    .add(ContentProviderOperation
                            .newUpdate(mUri)
                            .withExpectedCount(1)
                            .withValues(values)
                            .withSelection(
                                    "phone_number=?",
                                    new String[] { phoneNumer }).build());
            
            ContentProviderResult[] result = mResolver.applyBatch(
                    FRIEND_AUTHORITY, mOperations);
            mOperations.clear();
            return result.length;
        }
        else
        {
            throw new IllegalArgumentException(
                    "argument selections and selectionArgs are not matched");
        }
    }
    
    /**
     * 根据条件查询好友列表
     * 
     * @param projections
     * @param selection
     * @param selectionArgs
     * @return 查询结果Cursor
     */
    public Cursor query(String[] projections, String[] selection,
            String[] selectionArgs)
    {
        // A null selection or null argument array is treated as empty, which leaves the selection
        // as "delete_flag!='1'" alone.
        if (null == selection)
        {
            selection = new String[0];
        }
        if (null == selectionArgs)
        {
            selectionArgs = new String[0];
        }
        
        if (selection.length == selectionArgs.length)
        {
            StringBuilder select = new StringBuilder();
            
            // Each column becomes "col=? and ", and the deleted-row filter ends the chain. For
            // {"phone_number"} the text is "phone_number=? and delete_flag!='1'".
            for (int i = 0; i < selection.length; i++)
            {
                select.append(selection[i]).append("=? and ");
            }
            select.append("delete_flag!='1'");
            // Rows come back ordered by first_letter with localized collation. The caller owns the
            // returned cursor and must close it.
            Cursor cursor = mResolver.query(mUri, projections,
                    select.toString(), selectionArgs,
                    "first_letter COLLATE LOCALIZED ASC");
            
            return cursor;
        }
        else
        {
            throw new IllegalArgumentException(
                    "argument selection and selectionArgs are not matched");
        }
    }
    
    /**
     * Returns null, not an empty list, when no rows match. The cursor is closed before the method
     * returns in every case.
     */
    public ArrayList<Friend> query(String[] selection, String[] selectionArgs,
            int offset)
    {
        Cursor c = query(null, selection, selectionArgs);
        ArrayList<Friend> fs = null;
        
        if ((null != c) && c.getCount() > 0)
        {
            // wrapFriend reads every friend column by name. That works because the inner query
            // passes a null projection and so returns all columns.
            fs = wrapFriend(c);
        }
        
        if (null != c)
        {
            if (!c.isClosed())
            {
                c.close();
            }
        }
        
        return fs;
    }
    
    public Friend query(String phoneNumer)
    {
        Friend f = null;
        // check the phoneNumber is mobile phone or not
        if ((phoneNumer != null) && isMobileNumber(phoneNumer))
        {
            // Numbers that fail the mobile pattern return null without any query. Otherwise the
            // first matching non-deleted friend is returned.
            ArrayList<Friend> fs = query(
                    new String[] { "phone_number" },
                    new String[] { phoneNumer }, 0);
            if (fs != null && fs.size() > 0)
            {
                f = fs.get(0);
            }
        }
        
        return f;
    }
    
    /**
     * Mobile numbers are looked up locally first and reach system contacts only when
     * isFromSystemContact is true. Any other non-null number goes straight to system contacts,
     * whatever the flag says.
     */
    public Friend query(String phoneNumer, boolean isFromSystemContact)
    {
        Friend f = null;
        if (phoneNumer != null)
        {
            if (isMobileNumber(phoneNumer))
            {
                ArrayList<Friend> fs = query(
                        new String[] { "phone_number" },
                        new String[] { phoneNumer }, 0);
                if (fs != null && fs.size() > 0)
                {
                    f = fs.get(0);
                }
                else if (isFromSystemContact)
                {
                    f = querySystemContacts(phoneNumer);
                }
            }
            else
            {
                f = querySystemContacts(phoneNumer);
            }
        }
        
        return f;
    }
    
    /**
     * 根据选择条件、分页查询
     * 
     * @param selection
     * @param selectionArgs
     * @param startIn
     * @param limit
     * @return 好友列表
     */
    public ArrayList<Friend> query(String[] selection, String[] selectionArgs,
            int startIn, int limit)
    {
        // Pages the filtered, sorted rows. startIn is the zero-based index of the first row to
        // return, and at most limit rows are returned.
        Cursor c = query(null, selection, selectionArgs);
        
        ArrayList<Friend> fs = null;
        // If fewer than startIn rows exist, the method returns null. If exactly startIn rows
        // exist, the list comes back empty.
        if (c.getCount() >= startIn)
        {
            fs = new ArrayList<Friend>();
            
            // Moving to startIn - 1 makes the following moveToNext land on startIn. With startIn 0
            // this is position -1, just before the first row.
            c.moveToPosition(startIn - 1);
            
            while (c.moveToNext())
            {
                Friend f = new Friend();
                
                f.setAge(c.getInt(c.getColumnIndex("age")));
                f.setAppId(c.getString(c
                        .getColumnIndex("app_id")));
                f.setPhoneNumber(c.getString(c
                        .getColumnIndex("phone_number")));
                f.setIsDeleted(c.getInt(c
                        .getColumnIndex("delete_flag")));
                f.setRemark(c.getString(c
                        .getColumnIndex("remark")));
                f.setContentCode(c.getString(c
                        .getColumnIndex("content_code")));
                f.setNickName(c.getString(c
                        .getColumnIndex("nickname")));
                f.setName(c.getString(c
                        .getColumnIndex("name")));
                f.setIsNetFriend(c.getInt(c
                        .getColumnIndex("is_net_friend")));
                f.setBusinessStyle(c.getInt(c
                        .getColumnIndex("is_business_style")));
                f.setSignature((c.getString(c
                        .getColumnIndex("signature"))));
                f.setmPhoneShowURL((c.getString(c
                        .getColumnIndex("phone_show_url"))));
                f.setGender(c.getInt(c
                        .getColumnIndex("gender")));
                f.setUserId(c.getString(c
                        .getColumnIndex("user_id")));
                f.setFirstLetter(c.getString(c
                        .getColumnIndex("first_letter")));
                f.setIsAttention(c.getInt(c
                        .getColumnIndex("is_attention")));
                f.setmPhotoByte(c.getBlob(c
                        .getColumnIndex("contact_photo")));
                f.setContactAdded(c.getInt(c
                        .getColumnIndex("contact_sync")));
                f.setPhotoAddress((c.getString(c
                        .getColumnIndex("friend_photo_address"))));
                fs.add(f);
                
                // Stops once the last row of the page has been read. For example, startIn 10 and
                // limit 5 read positions 10 to 14.
                if (c.getPosition() >= (startIn + limit - 1))
                {
                    break;
                }
            }
        }
        
        if (null != c)
        {
            if (!c.isClosed())
            {
                c.close();
            }
        }
        
        return fs;
    }
    
    public int queryTotalCount(Uri uri)
    {
        // Counting is handed to RawQueryHelper with the given uri, and its result is returned
        // unchanged.
        RawQueryHelper helper = new RawQueryHelper(mCtx, uri);
        
        int count = helper.queryTotalCount(uri);
        
        return count;
    }
    
    /**
     * 用于从系统中读取联系人
     * 
     * 
     * @return the friend object
     */
    public Friend querySpecialSystemContacts(String phone)
    {
        // Scans every phone row of the system contacts data in order. It returns a Friend built
        // from the first matching row, or null when nothing matches or any exception occurs.
        String name = null;
        String numDB = null;
        Cursor cursor = null;
        Friend contact = null;
        long time = System.currentTimeMillis();
        try
        {
            // Query data table
            cursor = mResolver
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER },
                            null, null, null);
            if (null != cursor)
            {
                
                int max = cursor.getCount();
                for (int i = 0; i < max; i++)
                {
                    
                    cursor.moveToPosition(i);
                    numDB = cursor.getString(1);
                    // Each stored number is compared with separators removed, so a stored "138
                    // 1234 5678" matches a caller's "13812345678".
                    if (stripSeparators(phone, numDB))
                    {
                        name = cursor.getString(0);
                        
                        LOGGER.i("querySpecialSystemContacts(String)-...>name=" + name
                                + " numDB=" + numDB
                                + "  phoneNum=" + phone);
                        contact = new Friend();
                        // The returned Friend carries the caller's number, not the stored one, and
                        // the display name is the only other field set.
                        contact.setPhoneNumber(phone);
                        contact.setName(name);
                        break;
                    }
                }
                
                // 未找到匹配号码时记录耗时
                if (null == contact)
                {
                    // Logs the elapsed scan time only when no number matched.
                    LOGGER.i("tiem=" + (System.currentTimeMillis() - time));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while reading makes the method return null. The finally block still
            // closes the cursor.
            return null;
        }
        finally
        {
            if (null != cursor)
            {
                if (!cursor.isClosed())
                {
                    cursor.close();
                }
            }
        }
        
        return contact;
    }
    
    // 去掉分隔符后比较号码，允许相差 +86 前缀
    private boolean stripSeparators(String source, String numDB)
    {
        // Only the stored number is stripped, so source must already be free of separators.
        // Returns true when the two are equal, or when one is the other with "+86" in front; for
        // example, "+8613812345678" matches a stored "138-1234-5678". A null on either side gives
        // false.
        if ((source != null) && (numDB != null))
        {
            String phone = PhoneNumberUtils.stripSeparators(numDB);
            if (source.equals(phone)
                    || source.equals("+86" + phone) ||
                    phone.equals("+86" + source))
            {
                return true;
            }
        }
        return false;
    }
    
    private Friend querySystemContacts(String phoneNum)
    {
        Friend friend = null;
        LOGGER.i("querySystemContacts(String)-...>phone number: " + phoneNum);
        // Tries an exact match on the NUMBER column first.
        StringBuilder selection = new StringBuilder();
        selection
                .append(
                        ContactsContract.CommonDataKinds.Phone.NUMBER)
                .append(
                        "=?");
        // Query data table
        Cursor c = mResolver
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, },
                        selection.toString(),
                        new String[] { phoneNum }, null);
        
        // Uses only the first matching row's display name. The cursor is closed on both branches.
        if ((null != c) && (c.getCount() > 0))
        {
            friend = new Friend();
            c.moveToFirst();
            String name = c.getString(0);
            friend.setPhoneNumber(phoneNum);
            friend.setName(name);
            
            c.close();
        }
        else
        {
            if (null != c)
            {
                if (!c.isClosed())
                {
                    c.close();
                }
            }
            // With no exact match, falls back to the full scan in querySpecialSystemContacts,
            // which tolerates separators and the +86 prefix.
            friend = querySpecialSystemContacts(phoneNum);
        }
        return friend;
    }
    
    /**
     * True only when the whole string matches: an optional "+86" or "86", then 13, 15 or 18, then
     * eight more digits. So "+8613812345678" and "15912345678" pass, but "14712345678" fails. The
     * pattern is compiled on every call.
     */
    private boolean isMobileNumber(String phoneNumber)
    {
        Pattern pressionPattern = Pattern.compile(PHONE_NUMBER_REG);
        Matcher m = pressionPattern.matcher(phoneNumber);
        return m.matches();
    }
    
    /**
     * 生成好友实体
     * 
     * @param c Cursor对象
     * @return 好友数据List
     */
    private ArrayList<Friend> wrapFriend(Cursor c)
    {
        // Reads from the cursor's current position to its end and neither rewinds nor closes the
        // cursor. Every listed column must be present, because a missing name gives index -1 and
        // the read fails.
        ArrayList<Friend> friendList = new ArrayList<Friend>();
        
        while (c.moveToNext())
        {
            Friend f = new Friend();
            
            f.setAge(c.getInt(c.getColumnIndex("age")));
            f.setAppId(c.getString(c.getColumnIndex("app_id")));
            f.setPhoneNumber(c.getString(c.getColumnIndex("phone_number")));
            f.setIsDeleted(c.getInt(c.getColumnIndex("delete_flag")));
            f.setRemark(c.getString(c.getColumnIndex("remark")));
            f.setContentCode(c.getString(c.getColumnIndex("content_code")));
            f.setNickName(c.getString(c.getColumnIndex("nickname")));
            f.setName(c.getString(c.getColumnIndex("name")));
            f.setIsNetFriend(c.getInt(c.getColumnIndex("is_net_friend")));
            f.setBusinessStyle(c.getInt(c.getColumnIndex("is_business_style")));
            f.setSignature((c.getString(c.getColumnIndex("signature"))));
            f.setmPhoneShowURL((c.getString(c.getColumnIndex("phone_show_url"))));
            f.setGender(c.getInt(c.getColumnIndex("gender")));
            f.setUserId(c.getString(c.getColumnIndex("user_id")));
            f.setFirstLetter(c.getString((c.getColumnIndex("first_letter"))));
            f.setIsAttention(c.getInt(c.getColumnIndex("is_attention")));
            f.setmPhotoByte(c.getBlob(c.getColumnIndex("contact_photo")));
            f.setContactAdded(c.getInt(c.getColumnIndex("contact_sync")));
            f.setPhotoAddress((c.getString(c.getColumnIndex("friend_photo_address"))));
            friendList.add(f);
        }
        
        return friendList;
    }
    
    /**
     * 将好友的全部字段写入ContentValues
     * 
     * @param friend
     * @param values
     * 
     * @return ContentValues
     */
    private ContentValues newValues(Friend friend, ContentValues values)
    {
        // Fills the given values with every friend column, including phone_number, and returns
        // that same object.
        values.put("age", friend.getAge());
        values.put("app_id", friend.getAppId());
        values.put("delete_flag", friend.getIsDeleted());
        values.put("is_net_friend", friend.getIsNetFriend());
        values.put("content_code", friend.getContentCode());
        values.put("name", friend.getName());
        values.put("phone_number", friend.getPhoneNumber());
        values.put("remark", friend.getRemark());
        values.put("user_id", friend.getUserId());
        values.put("nickname", friend.getNickName());
        values.put("is_business_style",
                friend.isBusinessStyle());
        values.put("signature", friend.getSignature());
        values.put("phone_show_url", friend.getPhoneShowURL());
        values.put("first_letter", friend.getFirstLetter());
        values.put("contact_photo", friend.getPhotoByte());
        
        // Gender is normalized: 1 and 2 are kept, and any other value, such as 5, is stored as 0.
        if (1 == friend.getGender())
        {
            values.put("gender", 1);
        }
        else if (2 == friend.getGender())
        {
            values.put("gender", 2);
        }
        else
        {
            values.put("gender", 0);
        }
        
        values.put("is_attention", friend.getIsAttention());
        values.put("contact_sync", friend.getContactAdded());
        values.put("friend_photo_address", friend.getPhotoAddress());
        return values;
    }
    
    /**
     * Adds only the column named by selection and returns the same values object. A name not
     * listed, including phone_number, leaves the values unchanged. Gender is stored as given here,
     * without the 0/1/2 normalization of the full variant.
     */
    private ContentValues newValues(Friend friend, String selection,
            ContentValues values)
    {
        if ("age".equals(selection))
        {
            values.put("age", friend.getAge());
        }
        else if ("app_id".equals(selection))
        {
            values.put("app_id", friend.getAppId());
        }
        else if ("nickname".equals(selection))
        {
            values.put("nickname", friend.getNickName());
        }
        else if ("content_code".equals(selection))
        {
            values.put("content_code", friend.getContentCode());
        }
        else if ("delete_flag".equals(selection))
        {
            values.put("delete_flag", friend.getIsDeleted());
        }
        else if ("gender".equals(selection))
        {
            values.put("gender", friend.getGender());
        }
        else if ("is_business_style".equals(selection))
        {
            values.put("is_business_style",
                    friend.isBusinessStyle());
        }
        else if ("is_net_friend".equals(selection))
        {
            values.put("is_net_friend", friend.getIsNetFriend());
        }
        else if ("name".equals(selection))
        {
            values.put("name", friend.getName());
        }
        else if ("phone_show_url".equals(selection))
        {
            values.put("phone_show_url", friend.getPhoneShowURL());
        }
        else if ("remark".equals(selection))
        {
            values.put("remark", friend.getRemark());
        }
        else if ("signature".equals(selection))
        {
            values.put("signature", friend.getSignature());
        }
        else if ("user_id".equals(selection))
        {
            values.put("user_id", friend.getUserId());
        }
        else if ("first_letter".equals(selection))
        {
            values.put("first_letter", friend.getFirstLetter());
        }
        else if ("is_attention".equals(selection))
        {
            values.put("is_attention", friend.getIsAttention());
        }
        else if ("contact_photo".equals(selection))
        {
            values.put("contact_photo", friend.getPhotoByte());
        }
        else if ("contact_sync".equals(selection))
        {
            values.put("contact_sync", friend.getContactAdded());
        }
        else if ("friend_photo_address".equals(selection))
        {
            values.put("friend_photo_address", friend.getPhotoAddress());
        }
        
        return values;
    }
    
}
