/*
 * Holds the shared codes of the download module: network kinds and network preferences, Handler
 * message codes, error codes, unzip and validation results, download types, task states, progress
 * signals and entity types, plus timeouts, retry and buffer sizes. Each group sits in its own
 * numeric block, from the 10000s up to the 80000s, so a status int can be told apart by equality
 * alone. The int and string literals are compile-time constants, but DOWNLOAD_PATH is read from
 * SystemStorage once, when the class is first initialised.
 */
package com.dalmeto.logic.mgr.download;

import com.dalmeto.storage.fs.SystemStorage;

public final class DownloadConst {

    // selected the type for the current network
    public static final int CURRENT_NETWORK_UNKNOW = 60000;

    public static final int CURRENT_NETWORK_NONETWORK = 60001;

    public static final int CURRENT_NETWORK_WIFI = 60002;

    public static final int CURRENT_NETWORK_MOBILE = 60003;

    // select the type of the set network
    public static final int NETWORK_PRIORITY_ALL = 10001;

    /**
     * NETWORK_PRIORITY_ALL (10001), declared just above, is the network setting that
     * DownloadEntity's default and four-argument constructors apply.
     */
    public static final int NETWORK_PRIORITY_MOBILE = 10002;

    public static final int NETWORK_PRIORITY_WIFI = 10003;

    public static final int NETWORK_PRIORITY_SECOND_G = 10004;

    public static final int NETWORK_PRIORITY_THIRD_G = 10005;

    // string broadcast id
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    // download file save path
    public static final String DOWNLOAD_PATH = SystemStorage.getResourceRootPath();

    // the max retry count
    public static final int RETRY_COUNT = 3;

    // time values
    public static final int PROGRESS_REFERSH_TIME = 1000;

    public static final int THREAD_BLOCK_TIME = 10000;

    // full progress
    public static final int PROGRESS_HUNDRED = 100;

    // connect and read util time out time
    public static final int TIME_OUT_CONNECT = 10000;

    public static final int TIME_OUT_READ = 20000;

    // download progress msg
    public static final int DOWNLOAD_PROGRESS = 20020;

    // download finish msg
    public static final int DOWNLOAD_FINISH = 20021;

    // download fail msg
    public static final int DOWNLOAD_FAIL = 20019;

    // download start msg
    public static final int DOWNLOAD_START = 20022;

    // buffer for download and save file size
    public static final int BUFFER_SIZE = 65535;

    // message errorCode for our request
    // task error code
    public static final int MSG_ERROR_NO_SPACE = 20000;

    /**
     * Error codes fill 20000 to 20016, with MSG_SUCCESS and MSG_START at 20017 and 20018, just
     * below the DOWNLOAD_* message codes 20019 to 20022, so the request and message range is one
     * unbroken run with no repeated value.
     */
    public static final int MSG_ERROR_NO_SDCARD = 20001;

    public static final int MSG_ERROR_URL = 20002;

    public static final int MSG_ERROR_NO_NETWORK = 20003;

    public static final int MSG_ERROR_NO_WIFI_NETWORK = 20004;

    public static final int MSG_ERROR_NO_MOBILE_NETWORK = 20005;

    public static final int MSG_ERROR_IO_EXCEPTION = 20006;

    public static final int MSG_ERROR_NO_CONTENT_ID = 20007;

    public static final int MSG_ERROR_FILE_EXIST = 20008;

    public static final int MSG_ERROR_TASK_EXISTS_DOWNLOADING = 20009;

    public static final int MSG_ERROR_TASK_EXISTS_PAUSE = 20010;

    /**
     * MSG_ERROR_MEDIA_CHECKING sits out of declaration order at 20016, above the request codes
     * 20011 to 20015 below it, so a new code needs a check of the whole block rather than of the
     * last value.
     */
    public static final int MSG_ERROR_MEDIA_CHECKING = 20016;

    // request msg
    public static final int MSG_ERROR_REQUEST_TIME_OUT = 20011;

    public static final int MSG_ERROR_TRADEID = 20012;

    public static final int MSG_ERROR_CREATE_FILE = 20013;

    public static final int MSG_ERROR_READ_FILE_ERROR = 20014;

    public static final int MSG_ERROR_SERVER_ERROR = 20015;

    public static final int MSG_SUCCESS = 20017;

    public static final int MSG_START = 20018;

    // unzip msg
    public static final int UNZIP_FAIL = 80000;

    public static final int UNZIP_FINISH = 80001;

    public static final int UNZIP_PROGRESS = 80002;

    public static final int VALIDATE_RESOURCE = 80003;

    public static final int VALIDATE_RESOURCE_FAIL = 80004;

    public static final int VALIDATE_RESOURCE_SUCCESS = 80005;

    public static final int UNZIP_ERROE_UNEXIST = 80006;

    public static final int UNZIP_ERROE_NOSPACE = 80007;

    public static final int UNZIP_ERROE_EXCEPTION = 80008;

    // download type
    public static final int DOWNLOAD_TYPE_USER = 30000;

    public static final int DOWNLOAD_TYPE_SERVICE = 30001;

    // download status
    public static final int STATE_FINISHED = 40001;

    /**
     * STATE_DOWNLOADING is 40000, below STATE_FINISHED at 40001, so the state values do not follow
     * their declaration order and states should be compared by equality, not by ordering.
     */
    public static final int STATE_DOWNLOADING = 40000;

    public static final int STATE_PAUSE = 40002;

    public static final int STATE_WAITING = 40003;

    // progress
    public static final int PROGRESS_REFRESH = 50000;

    public static final int PROGRESS_STOP = 50001;

    // telephone service tag
    public static final String TELESHOW_EXPAND = "_tel";

    // specific the entity type of the downloaded file
    public static final int ENTITY_TYPE_DIY_IMAGE_THUMBNAIL = 70000;

    /**
     * Entity types run 70000 to 70011. DownloadEntity starts with entity type 0, outside this
     * range, and passes its entity type to SystemStorage to derive a default file style and save
     * path.
     */
    public static final int ENTITY_TYPE_DIY_IMAGE = 70001;

    public static final int ENTITY_TYPE_IMAGE_THUMBNAIL = 70002;

    public static final int ENTITY_TYPE_BUSINESS_PACKAGE = 70003;

    public static final int ENTITY_TYPE_CARTOON_INTERACTION = 70004;

    public static final int ENTITY_TYPE_CARTOON_CALL_SHOW = 70005;

    public static final int ENTITY_TYPE_CARTOON_STATIC_BIGIMAGE = 70006;

    public static final int ENTITY_TYPE_DALMETO_APK = 70007;

    public static final int ENTITY_TYPE_TTPICTURE_APK = 70008;

    public static final int ENTITY_TYPE_MAGIC_PACKAGE = 70009;

    public static final int ENTITY_TYPE_CUSTOMER_RESOURCE = 70010;

    public static final int ENTITY_TYPE_CUSTOMER_IMAGE = 70011;

}
