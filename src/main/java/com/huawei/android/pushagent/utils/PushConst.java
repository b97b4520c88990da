/*
 * Constants for the push agent, grouped into nested classes by use. They cover broadcast action
 * and key strings, millisecond time units and one-byte command codes. They also hold heartbeat and
 * TRS timing defaults with their storage key names, plus result and status codes, socket and
 * network settings, date patterns and TLS parameters. Nothing here computes anything except the
 * two separators in System, which are read from JVM system properties when that nested class is
 * initialized. The same strings appear under different names, so a shared value changed in one
 * place must be changed in all of them.
 */
package com.huawei.android.pushagent.utils;

public class PushConst {
    public static final long DEFAULT_OLD_APK_VERSION_CODE = 228;
    public static final long DEFAULT_VERSION_CODE = -1000;
    /**
     * Same value as Log.TAG, so messages tagged with either one land under a single tag.
     */
    public static final String TAG = "PushLogS2306";

    /**
     * Action values must match receivers exactly. ACTION_CLIENT_UNREGISTER holds the same string
     * as PushIntents.ACTION_CLIENT_UNREGISTER. The two TIME_OUT entries hold plain words, not
     * dotted action names.
     */
    public static class ACTION {
        public static final String ACTION_CLIENT_UNREGISTER = "com.huawei.android.push.intent.UNREGISTER";
        public static final String ACTION_PUSH_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
        public static final String ACTION_RSP_FROM_SERVER = "com.huawei.android.push.intent.RESPONSE";
        public static final String All_PUSH_PKGNAME = "all";
        public static final String INDEPENDENT_ACCOUNT_PKGNAME = "com.huawei.accountagent";
        public static final String INDEPENDENT_PUSH_PKGNAME = "com.huawei.android.pushagent";
        public static final String TIME_OUT_For_HEARTBEAT_Rsp = "timeOutForHeartBeatRsp";
        public static final String TIME_OUT_WAIT_MSG_RSP = "timeOutWaitPushSrvRsp";
    }

    public static class Basic {
        /**
         * All values are milliseconds held in int: HOUR is 60 * MINUTES, and DAY is 24 * HOUR =
         * 86,400,000. Multiplying DAY by 25 or more in int arithmetic passes 2,147,483,647 and
         * wraps, so widen to long first.
         */
        public static final int DAY = 86400000;
        public static final int HOUR = 3600000;
        public static final int MINUTES = 60000;
        public static final int SECONDS = 1000;
    }

    /**
     * Written as signed Java bytes. Each response code is its request code plus one (-46/-45,
     * -96/-95, -34/-33). A value from InputStream.read() lies between 0 and 255, so cast it to
     * byte before comparing; for example, 210 cast to byte is -46.
     */
    public static class CmdTypeFromServer {
        public static final byte CMD_DEVICE_REG_REQ = (byte) -46;
        public static final byte CMD_DEVICE_REG_RSP = (byte) -45;
        public static final byte CMD_DEVICE_TOKEN_REG_REQ = (byte) -44;
        public static final byte CMD_DEVICE_TOKEN_REG_RSP = (byte) -43;
        public static final byte CMD_DEVICE_TOKEN_UNREG_REQ = (byte) -42;
        public static final byte CMD_DEVICE_TOKEN_UNREG_RSP = (byte) -41;
        public static final byte CMD_HEARTBEAT_REQ = (byte) -48;
        public static final byte CMD_HEARTBEAT_RSP = (byte) -47;
        public static final byte CMD_PUSH_REQ = (byte) -96;
        public static final byte CMD_PUSH_RSP = (byte) -95;
        public static final byte NEW_CMD_DEVICE_REG_REQ = (byte) -34;
        public static final byte NEW_CMD_DEVICE_REG_RSP = (byte) -33;
        public static final byte NEW_CMD_DEVICE_TOKEN_REG_REQ = (byte) -36;
        public static final byte NEW_CMD_DEVICE_TOKEN_REG_RSP = (byte) -35;
        public static final byte NEW_CMD_HEARTBEAT_REQ = (byte) -38;
        public static final byte NEW_CMD_HEARTBEAT_RSP = (byte) -37;
    }

    /**
     * These fields are not final, so any code can change these shared defaults at run time. In ms,
     * 600000 is 10 minutes, 180000 is 3 minutes and INCREASE_STEP_INTERVAL is 30 seconds. Going
     * from the minimum to the default at that step takes 14 steps.
     */
    public static class HearBeatConst {
        public static int DEFAULT_HEARTBEAT_INTERVAL = 600000;
        public static int DEFAULT_MIN_HEARTBEAT_INTERVAL = 180000;
        public static String STR_HearBeatInterval = "HearBeatInterval";
        public static String STR_HeartBeatDiret = "HeartBeatDiret";
        public static String STR_LastHearBeatTime = "LastHearBeatTime";
        public static String STR_MccMnc = "MccMnc";
        public static String STR_NextHearBeatTime = "NextHearBeatTime";
        public static int INCREASE_STEP_INTERVAL = 30000;
    }

    /**
     * PKGNAME and PUSH_KEY_DEVICE_TOKEN repeat the values of SERVER.PKGNAME and
     * SERVER.DEVICETOKEN, so both names refer to the same entry.
     */
    public static class KEY_TYPE {
        public static final String KEY_RSP_PUSHMSG = "response_msg";
        public static final String PKGNAME = "pkg_name";
        public static final String PUSHSTATE = "push_state";
        public static final String PUSH_BROADCAST_MESSAGE = "msg_data";
        public static final String PUSH_KEY_DEVICE_TOKEN = "device_token";
        public static final String PUSH_KEY_MESSAGE = "push_message";
        public static final String PUSH_KEY_MSGID = "msgID";
    }

    public static class RESULT {
        /**
         * Byte codes: 0 for success and 1 for failure, the same numbers as the int pair
         * RESULT_OK_REGISTER and RESULT_FAIL_REGISTER in SERVER.
         */
        public static final byte RESULT_FAIL = (byte) 1;
        public static final byte RESULT_OK = (byte) 0;
    }

    public static class SDK {
        public static final String version_Name = "CS_cloud_version";
    }

    public static class SERVER {
        /**
         * Timeouts are long milliseconds: 10 seconds for a heartbeat response and for service
         * start, and 60 seconds for a message response. RETRY_FIRST to RETRY_THIRD count 1 to 3,
         * the same bound as RETRY_CONNECTION_MAX.
         */
        public static final long HEARTBEAT_RSP_TIME_OUT = 10000;
        public static final long MSG_RSP_TIME_OUT = 60000;
        public static final int RESULT_FAIL_REGISTER = 1;
        public static final int RESULT_OK_REGISTER = 0;
        public static final int RETRY_CONNECTION_MAX = 3;
        public static final int RETRY_FIRST = 1;
        public static final int RETRY_MAX = 1;
        public static final int RETRY_SECOND = 2;
        public static final int RETRY_THIRD = 3;
        public static final long START_SERVICE_TIME_OUT = 10000;
        public static final int TYPE_FIRSTCONNCT = 1;
        public static final int TYPE_RECONNCT = 2;
        public static final String DEVICETOKEN = "device_token";
        public static final int MAX_DEVICEID_LEN = 16;
        public static final int MAX_NET_EVENT_NUM = 16;
        public static final String PKGNAME = "pkg_name";
    }

    public static class SocketRetInfo {
        /**
         * The vertical line separator is a regular-expression metacharacter, so splitting on it
         * with String.split needs it escaped.
         */
        public static final String COLON_SEPARATOR = ":";
        public static final String QUIT_UNEXPECTEDLY = "process quit unexpectedly.";
        public static final String SOCKET_INFO_FILE = "socket_info";
        public static final String VERTICAL_LINE_SEPARATOR = "|";
    }

    /**
     * Inside PushConst this nested class hides java.lang.System, which is why the separators below
     * name java.lang.System in full.
     */
    public static class System {
        public static final int InvalidPort = -1;
        public static final int KEEP_SOCKET = 1;
        public static final int MAX_RUNNING_SERVICE = 100;
        /**
         * Network types: -1 none, 0 mobile, 1 wifi.
         */
        public static final int NET_TYPE_MOBILE = 0;
        public static final int NET_TYPE_NONE = -1;
        public static final int NET_TYPE_WIFI = 1;
        /**
         * Read once when this nested class is initialized; on Android these are normally / and a
         * newline.
         */
        public final static String FILE_SPT = java.lang.System.getProperty("file.separator");
        public final static String lineSpt = java.lang.System.getProperty("line.separator");
        public static final int PUSH_AVILABLE = 2;
        public static final String SECRET_CODE = "787424368";
        /**
         * Socket read timeout of 20 seconds and connect timeout of 30 seconds, in ms.
         */
        public static final int SOCKET_CONNECT_READ_OUT = 20000;
        public static final int SOCKET_CONNECT_TIME_OUT = 30000;
        public static final String InvalidIP = "";
    }

    /**
     * Durations are long milliseconds: 300000 is 5 minutes, 420000 is 7 minutes and 3120000 is 52
     * minutes. TIME_TRS_REQUERY_CERT_EXCEPTION equals Basic.DAY. With the 1-minute
     * TIME_HEARTBEAT_WIFI_STEP, the wifi range from 7 to 52 minutes spans 45 steps.
     */
    public static class TRS {
        public static final int FIND_HEAT_BEAT_TO_LARGE = 1;
        public static final int FIND_HEAT_BEAT_TO_SMALL = 0;
        public static final long MS_TIME_INTERVAL = 30000;
        public static final long RECEIVE_MESSAGE_FAILED_TO_RECONNECT = 15000;
        public static final int RETRY_TRS_MAX = 2;
        public static final long TIME_HEARTBEAT_MOBILE_STEP = 300000;
        public static final long TIME_HEARTBEAT_WIFI_MAX = 3120000;
        public static final long TIME_HEARTBEAT_WIFI_MIN = 420000;
        public static final long TIME_HEARTBEAT_WIFI_STEP = 60000;
        public static final long TIME_Query_TRS_TIME_OUT = 300000;
        public static final long TIME_THRESHOLD = 90000;
        public static final long TIME_TRS_FIRST_RECONNECT_THRESHOLD = 300000;
        public static final long TIME_TRS_REQUERY_CERT_EXCEPTION = 86400000;
        public static final long TIME_TRS_RECONNECT_THRESHOLD_DEV_REG_FAIL = 300000;
        public static final String TRS_BELONG_ID = "BelongId";
        public static final String TRS_IP = "ip";
        public static final String TRS_PORT = "port";
        public static final String TRS_TIME = "time";
        public static final long defalutTrsRequeryInterval = 300000;
        /**
         * Held as a string, so compare it with String.equals rather than parsing it.
         */
        public static final String DEFAULT_BELONGID = "-1";

        /**
         * Each key name sits beside a default with a matching prefix. Both heartbeat ranges
         * default to 300000 to 540000 ms (5 to 9 minutes), and the four server timings default to
         * 15000 ms.
         */
        public static class RetInfo {
            public static final long DEFAULT_TRS_3G_MAX_HEART_BEAT = 540000;
            public static final long DEFAULT_TRS_3G_MIN_HEART_BEAT = 300000;
            public static final long DEFAULT_TRS_MIN_TIME = 300000;
            public static final long DEFAULT_TRS_SERVER_REC1_MIN_TIME = 15000;
            public static final long DEFAULT_TRS_SERVER_REC2_MAX_TIME = 15000;
            public static final long DEFAULT_TRS_SERVER_REC2_MIN_TIME = 15000;
            public static final long DEFAULT_TRS_SERVER_REC3_MIN_TIME = 15000;
            public static final long DEFAULT_TRS_WIFI_MAX_HEART_BEAT = 540000;
            public static final long DEFAULT_TRS_WIFI_MIN_HEART_BEAT = 300000;
            public static final String TRS_G3_MAX_HEART_BEAT = "G3MaxHeartbeat";
            public static final String TRS_G3_MIN_HEART_BEAT = "G3MinHeartbeat";
            public static final String TRS_MIN_TIME = "TrsMinTime";
            public static final String TRS_SERVER_REC1_MIN = "ServerRec1Min";
            public static final String TRS_SERVER_REC2_MAX = "ServerRec2Max";
            public static final String TRS_SERVER_REC2_MIN = "ServerRec2Min";
            public static final String TRS_SERVER_REC3_MIN = "ServerRec3Min";
            public static final String TRS_WIFI_MAX_HEART_BEAT = "WifiMaxHeartBeat";
            public static final String TRS_WIFI_MIN_HEART_BEAT = "WifiMinHeartbeat";
        }
    }

    /**
     * FORMAT_TO_DD gives eight digits with no separators; FORMAT_TO_SSS adds the time down to
     * milliseconds.
     */
    public static class TimeFormat {
        public static final String FORMAT_TO_DD = "yyyyMMdd";
        public static final String FORMAT_TO_SSS = "yyyy-MM-dd HH:mm:ss SSS";
    }

    public static class Update {
        /**
         * Status codes run consecutively from 8192 (0x2000) to 8196. UPDATE_CYCLE of 259200000 ms
         * is 3 * Basic.DAY, or three days.
         */
        public static final int CHECK_NEW_VERSION = 8193;
        public static final int CHECK_NO_NEW_VERSION = 8192;
        public static final int DOWNLOADING = 8194;
        public static final int DOWNLOAD_DONE = 8195;
        public static final int DOWNLOAD_ERROR = 8196;
        public static final String KEY_LAST_UPDATE_TIME = "last_update_time";
        public static final long UPDATE_CYCLE = 259200000;
        public static final String UPDATE_REMIND_SHAREDPREFS_FILE = "update_remind";
        public static final String UPDATE_TABLE = "update_table";
    }

    public static class Certificate {
        public static final String CERTIFICATE_EXP_STR = "Not trusted server certificate";
        /**
         * TLS, BKS and X509 are standard names for a protocol, a keystore type and a trust-manager
         * algorithm; CLIENT_CIPHER_SUITES lists a single suite.
         */
        public static final String CLIENT_AGREEMENT = "TLS";
        public static final String[] CLIENT_CIPHER_SUITES = new String[]{"AES128-SHA"};
        public static final String CLIENT_TRUST_KEYSTORE = "BKS";
        public static final String CLIENT_TRUST_MANAGER = "X509";
        public static final String CLIENT_TRUST_PASSWORD = "TRUSTSTORE_PASSWORD_PLACEHOLDER";
        public static final String TRUST_FILE = "rootca_0727.bks";
    }
}
