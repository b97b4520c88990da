package com.huawei.android.dsm.notepad.util.NPMonitor.info;

import android.os.Environment;

/**
 * Constants of the monitor, and the static fields that the collection code fills in at run time.
 */
public class NPMonitorConstant {

    /** Number of upload answers a logout waits for before the store is reset: 2 or 3. */
    public static int USER_REQUEST_SIZE = 3;

    /** Preferences file holding the activation state. */
    public static final String SHARE_MONITOR = "npmonitor";

    /** boolean: the activation info has been uploaded. */
    public static final String MONITOR_ACTIVE = "monitor_active";

    /** long: time of the first failed activation upload, 0 if none. */
    public static final String ACTIVE_UPLOAD_FAILURE_START_TIME = "active_upload_failure_start_time";

    /** boolean: activation uploads have failed for more than seven days; they are given up. */
    public static final String MONITOR_ACTIVE_DEAD = "monitor_active_dead";

    public static final String AREA_INFO = "中国";

    /** Last connect type code ("0" to "4"), kept by MonitorBaseInfo. */
    public static String CONNECT_TYPE = "0";

    /** Raw properties resource holding package_id: R.raw.system. */
    public static final int RESOURCE_ID = 0x7f060000;

    /** Screen size in pixels, reported as width*height; 0 until the app sets them. */
    public static int SCREEN_WIDTH = 0;

    public static int SCREEN_HEIGHT = 0;

    /** Time of the first login (yyyyMMddHHmmss), empty until then. */
    public static String ACTIVE_TIME = "";

    /** Start of the current session in ms, the base of the logout duration; 0 when none. */
    public static long CURRENT_START_TIME = 0L;

    /** The XML store on the SD card. */
    public static final String MONITOR_XML_STORE_ADDRESS = Environment.getExternalStorageDirectory().getPath()
            + "/dalmeto/monitor/monitor.xml";
}
