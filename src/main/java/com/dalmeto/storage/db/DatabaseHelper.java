/*
 * Holds the SQL for seven tables of dalmeto.db and runs it through SQLiteOpenHelper's callbacks.
 * onCreate builds every table on a fresh file, and onUpgrade applies version-specific steps when
 * the stored version is older than 8. The column names for download_queue, download_task and
 * CompyDetail come from DownloadQueue, DownloadTaskColumns and CompyDetailColumns, so renaming a
 * constant there changes the schema.
 */
package com.dalmeto.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Opens dalmeto.db and creates or migrates every table in it. A single shared instance per process
 * comes from getInstance.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "dalmeto.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion, so each new schema step needs a matching block there.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Because phone_number is NOT NULL and UNIQUE, an insert with a missing or repeated phone
     * number fails.
     */
    private static final String SQL_CRATE_FRIEND_TABLE =
    "CREATE TABLE IF NOT EXISTS "
            + "friends("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user_id TEXT, "
            + "app_id TEXT, "
            + "name TEXT, "
            + "nickname TEXT, "
            + "first_letter TEXT, "
            + "phone_number TEXT NOT NULL, "
            + "is_attention INTEGER, "
            + "contact_photo BLOB, "
            + "friend_photo_address TEXT, "
            + "contact_sync INTEGER, "
            + "gender INTEGER, "
            + "age INTEGER, "
            + "delete_flag INTEGER, "
            + "signature TEXT, "
            + "content_code TEXT, "
            + "phone_show_url TEXT, "
            + "remark TEXT, "
            + "is_net_friend INTEGER, "
            + "is_business_style INTEGER, "
            + "UNIQUE(phone_number)"
            + ")";

    /**
     * Unlike most statements here, this one has no IF NOT EXISTS, so running it when history
     * already exists throws an SQLiteException.
     */
    private static final String SQL_CREATE_HISTORY_TABLE =
            "CREATE TABLE "
                    + "history("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id TEXT, "
                    + "icon_contentcode TEXT, "
                    + "icon_type TEXT, "
                    + "icon_createdate TEXT, "
                    + "subtype TEXT, "
                    + "icon_neturl TEXT"
    + ")";

    private static final String SQL_CREATE_TABLE_IMAGE_LIB =
        "CREATE TABLE IF NOT EXISTS "
            + "call_image("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "url TEXT, "
            + "is_default INTEGER, "
            + "is_incoming INTEGER, "
            + "is_outgoing INTEGER, "
            + "UNIQUE(url)"
         + ")";

    /**
     * UNIQUE on user_id means the user-ID lookups in DownloadQueueOperation match at most one row.
     */
    private static final String SQL_CREATE_TABLE_DOWNLOAD_QUEUE = "CREATE TABLE IF NOT EXISTS "
            + DownloadQueue.TABLE_NAME + "("
            + DownloadQueue.DownloadData._ID + " INTEGER "
            + "PRIMARY KEY AUTOINCREMENT, "
            + DownloadQueue.DownloadData.USR_ID + " TEXT, "
            + DownloadQueue.DownloadData.URL + " TEXT, "
            + DownloadQueue.DownloadData.BUSINESS_TYPE + " INTEGER, "
            + DownloadQueue.DownloadData.ENCODED_NAME + " TEXT, "
            + "UNIQUE(" + DownloadQueue.DownloadData.USR_ID + ")"
            + ")";

    public static final String SQL_CREATE_DOWNLOADTASK_TABLE = "CREATE TABLE"
        + " IF NOT EXISTS "
        + DownloadTaskColumns.TABLE_DOWNLOADTASK + "("
        + DownloadTaskColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + DownloadTaskColumns.CONTENT_ID + " TEXT NOT NULL, "
        + DownloadTaskColumns.SAVE_PATH + " TEXT NOT NULL, "
        + DownloadTaskColumns.FILE_SIZE + " INTEGER, "
        + DownloadTaskColumns.TASK_PRIORITY + " INTEGER NOT NULL, "
        + DownloadTaskColumns.DOWNLOAD_URL + " TEXT NOT NULL, "
        + DownloadTaskColumns.NETWORK_TYPE + " TEXT NOT NULL, "
        + DownloadTaskColumns.DOWNLOAD_TYPE + " INTEGER, "
        + DownloadTaskColumns.ENTITY_TYPE + " INTEGER, "
        + DownloadTaskColumns.SAVE_FILENAME + " TEXT, "
        + DownloadTaskColumns.FILE_STYLE + " TEXT, "
        + DownloadTaskColumns.CREATE_TIME + " INTEGER "
        + ")";

    /**
     * has_sent starts as 0 when an insert leaves it out, and UNIQUE(phone) allows one row per
     * phone.
     */
    private static final String SQL_CREATE_TABLE_SENT_STATUS = "CREATE TABLE IF NOT EXISTS "
            + "sent_status("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "phone TEXT NOT NULL, "
            + "has_sent INTEGER DEFAULT '0', "
            + "UNIQUE(phone)"
            + ")";
    
    /**
     * This also lacks IF NOT EXISTS, so it throws if CompyDetail already exists. Every column is
     * TEXT, including the update time.
     */
    private static final String SQL_CREATE_COMPYDETAIL_TABLE = 
    		"CREATE TABLE " 
    			+ CompyDetailColumns.TABLE_NAME + "(" 
                + CompyDetailColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CompyDetailColumns.areaCode + " TEXT, "
                + CompyDetailColumns.content + " TEXT, "
                + CompyDetailColumns.fullPhone + " TEXT, "
                + CompyDetailColumns.lastUpdTime + " TEXT, "
                + CompyDetailColumns.name_en + " TEXT, "
                + CompyDetailColumns.name_zh  + " TEXT, "
                + CompyDetailColumns.phone + " TEXT, "
                + CompyDetailColumns.subType + " TEXT, "
                + CompyDetailColumns.type + " TEXT, "
                + CompyDetailColumns.version + " TEXT"
    + ")" ;

    /**Logger*/
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(DatabaseHelper.class);
    
    private static DatabaseHelper mInstance ;
    /**
     * Synchronized so that concurrent first calls build only one helper; later calls return that
     * helper and ignore their context argument.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if(mInstance == null){
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }
    
    private DatabaseHelper(Context context) {
       // Opening is deferred: the file is created or upgraded on the first getReadableDatabase or
       // getWritableDatabase call, not here.
       super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }
   
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGGER.i("DataBase onCreate");
        
        // Runs only when dalmeto.db does not exist yet, so it builds every table at the current
        // version and onUpgrade is skipped.
        db.execSQL(SQL_CRATE_FRIEND_TABLE);
        db.execSQL(SQL_CREATE_TABLE_IMAGE_LIB);
        db.execSQL(SQL_CREATE_HISTORY_TABLE);
                
        db.execSQL(SQL_CREATE_TABLE_DOWNLOAD_QUEUE);
        db.execSQL(SQL_CREATE_DOWNLOADTASK_TABLE);
        db.execSQL(SQL_CREATE_TABLE_SENT_STATUS);
        db.execSQL(SQL_CREATE_COMPYDETAIL_TABLE);
    }
    
    /**
     * Each block matches the old versions that lack its steps and runs only those steps. An old
     * version with no block gets no change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOGGER.i("DataBase onUpgrade oldVersion=" + oldVersion
                + "newVersion=" + newVersion);
        // Example: a stored version 4 runs this block, skips the next one, and then gets
        // CompyDetail from the 4-to-6 block, for three steps in all.
        if (oldVersion == 4){
            String updateString = "ALTER TABLE " +
                    "friends" +
                    " ADD " + "friend_photo_address" +
                    " TEXT";
            db.execSQL(updateString);

            db.execSQL(SQL_CREATE_HISTORY_TABLE);
        }
        // Version 5 already has friend_photo_address, so it gains only history here and
        // CompyDetail in the next block.
        if (oldVersion == 5){
            db.execSQL(SQL_CREATE_HISTORY_TABLE);
        }
        // Versions 4 to 6 lacked the CompyDetail table.
        if(oldVersion >= 4 && oldVersion <= 6){
        	LOGGER.d("SQL_CREATE_COMPYDETAIL_TABLE");
        	db.execSQL(SQL_CREATE_COMPYDETAIL_TABLE);
        }
        // Versions 4 and 5 get history from the full create statement, which already has subtype,
        // so this ALTER is limited to version 7.
        if (oldVersion == 7){
            String updateString = "ALTER TABLE " +
                    "history" +
                    " ADD " + "subtype" +" TEXT";
            db.execSQL(updateString);
        }
    }
}
