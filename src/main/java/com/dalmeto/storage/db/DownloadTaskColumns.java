package com.dalmeto.storage.db;

import android.provider.BaseColumns;

/**
 * Column names for download_task. These rows are served by DownloadTaskProvider under its own
 * authority, not the friendprovider one.
 */
public class DownloadTaskColumns implements BaseColumns {
    private DownloadTaskColumns() {
    }

    /** download task provider authority */
    static final String AUTHORITY = "com.dalmeto.db.downloadtaskprovider";

    /** table name download_task */
    static final String TABLE_NAME = "download_task";

    /** path of a single task */
    static final String PATH_DIRECTORY_ID = "download_task/#";

    /** contentid */
    public static final String CONTENT_ID = "content_id";

    /** local absolutely path */
    public static final String SAVE_PATH = "save_path";

    /** File length */
    public static final String FILE_SIZE = "file_size";

    /** task priority */
    public static final String TASK_PRIORITY = "task_Priority";

    /** resource URL */
    public static final String DOWNLOAD_URL = "download_url";

    /** network type */
    public static final String NETWORK_TYPE = "network_type";

    /** download type */
    public static final String DOWNLOAD_TYPE = "download_type";

    /** entity type */
    public static final String ENTITY_TYPE = "entity_type";

    /** saved file name */
    public static final String SAVE_FILENAME = "save_filename";

    /** file suffix*/
    public static final String FILE_STYLE = "file_style";

    /** create time*/
    public static final String CREATE_TIME = "create_time";

    /**
     * Holds the same string as TABLE_NAME. Both the create statement and DownloadTaskProvider use
     * this constant.
     */
    public static final String TABLE_DOWNLOADTASK = "download_task";

}
