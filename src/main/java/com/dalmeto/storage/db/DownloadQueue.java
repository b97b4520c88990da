/*
 * Holds the download_queue table name, its content URI under the friendprovider authority, and the
 * DownloadData column keys used by DatabaseHelper and DownloadQueueOperation. Both classes serve
 * only as constant holders.
 */
package com.dalmeto.storage.db;

import android.net.Uri;
import android.provider.BaseColumns;

/** download_queue table */
public final class DownloadQueue{

    /** download_queue table */
    static final String TABLE_NAME = "download_queue";

    /**
     * Built from TABLE_NAME, so the URI path always equals the table name.
     */
    static final Uri DOWNLOAD_QUEUE_URI = Uri.parse("content://"
            + "com.dalmeto.db.friendprovider" + "/" + TABLE_NAME);
    
    /** download_queue column schema */
    public static final class DownloadData implements BaseColumns {

        /** user ID */
        public static final String USR_ID = "user_id";

        /** encoded name*/
        public static final String ENCODED_NAME = "encoded_name";

        /** image original url */
        public static final String URL = "url";

        /** business type */
        public static final String BUSINESS_TYPE = "type";

        private DownloadData() {
        }
    }

    private DownloadQueue() {
    }

}
