/*
 * Shared values for the update check and download: the request content type, the download buffer
 * size, the external download folder, path fragments joined to build file-list and file URLs, and
 * Bundle keys for file count, version info and changelog.
 */
package com.huawei.android.pushagent.model.update;

public class UpdateConstant {
    public static final String CHANGE_LOG = "changelog";
    public static final String CONTENT_TYPE_VALUE = "text/json;charset=utf-8";
    public static final int DOWNLOAD_BUFFER = 32768;
    public static final String EXTERNAL_DOWNLOAD_DIR = "/PushService/";
    public static final String FILE = "file";
    public static final String FILELIST = "filelist.xml";
    public static final String FILE_COUNT = "fileCount";
    public static final String FILE_PATH = "full/";
    public static final boolean IS_UPDATE_REMIND_SWITHC_ON = false;
    public static final String UNIFORM_UPDATE_URL = "http://update.example/PushService/v2/check.action";
    public static final String VERSION_INFO = "versionInfo";
}
