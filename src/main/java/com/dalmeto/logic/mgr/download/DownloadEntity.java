package com.dalmeto.logic.mgr.download;

import android.text.TextUtils;

import com.dalmeto.logic.mgr.resvalidate.AbstractValidate;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * 该entity代表一个文件的下载信息
 * 
 */
public class DownloadEntity {

    // resource type
    private int mDownloadType;

    // the folder path which saved in
    private String mSavePath = null;

    // resource downlaod path
    private String mDownloadUrl = null;

    // resource file size
    private long mFileSize = 0;

    // task priority
    private int mTaskPriority = 5;

    // entityFlag
    private boolean mFlag = false;

    private String mMarketVersion = "1.0";

    // the resource file name
    private String mSaveFileName;

    // the content Id
    private String mContentId;

    // the save file style like .txt or .jar
    private String mFileStyle = null;

    // the entity type, the difference from the mDownloadType
    // e.g. business package or other types
    private int mEntityType = 0;

    // the dir path of the unzip file
    private String mUnzipDirPath = null;

    private AbstractValidate mValidator = null;

    // the network setting
    private int mNetworkType = DownloadConst.NETWORK_PRIORITY_ALL;

    /**
     * Constructor
     * 
     */
    public DownloadEntity() {
        // default settings
        mNetworkType = DownloadConst.NETWORK_PRIORITY_ALL;
        // Only the defaults are set here. Url, save path, content id and file name stay null until
        // set.
        mTaskPriority = 5;
    }

    /**
     * the constructor with the downloadUrl, savePath, fileSize, contentId
     * 
     * @param downloadUrl
     * @param savePath
     * @param fileSize
     * @param contentId
     */
    public DownloadEntity(String downloadUrl, String savePath, long fileSize, String contentId) {
        super();
        this.mSavePath = savePath;
        this.mDownloadUrl = downloadUrl;
        this.mFileSize = fileSize;
        this.mContentId = contentId;
        this.mNetworkType = DownloadConst.NETWORK_PRIORITY_ALL;
        this.mTaskPriority = 5;
        // Logging reads the fields directly, so the file style, file name and save path are not
        // cached here and still follow a later setEntityType or setmContentId.
        LOGGER.i("taskId: " + mContentId + "; downloadURL:  " + mDownloadUrl + "; sava path: " + mSavePath
                + "; file size:  " + mFileSize);
    }

    public DownloadEntity(String downloadUrl, String savePath, long fileSize, String contentId, int networkType) {
        super();
        this.mSavePath = savePath;
        this.mDownloadUrl = downloadUrl;
        this.mFileSize = fileSize;
        this.mContentId = contentId;
        this.mNetworkType = networkType;
        // This constructor does not log, so nothing is cached until the first getter call.
        this.mTaskPriority = 5;
    }

    /**
     * get the save file name; if not set, it is the content id followed by
     * the file style
     * 
     * @return
     */
    public String getSaveFileName() {
        // The name is built once and kept. For example, content id 123 with style .zip gives
        // "123.zip", and a null content id gives "null" plus the style.
        if (TextUtils.isEmpty(mSaveFileName)) {
            this.mSaveFileName = this.mContentId + getFileStyle();
        }
        return this.mSaveFileName;
    }

    public void setSaveFileName(String mSaveFileName) {
        this.mSaveFileName = mSaveFileName;
    }

    public int getEntityType() {
        return mEntityType;
    }

    public void setEntityType(int mEntityType) {
        this.mEntityType = mEntityType;
    }

    public String getFileStyle() {
        // Only null triggers the lookup, so any style already set, including ".null", is kept.
        if (mFileStyle == null) {
            mFileStyle = SystemStorage.getEntityFileStyle(this.mEntityType);
        }
        return mFileStyle;
    }

    public void setFileStyle(final String fileStyle) {
        if (TextUtils.isEmpty(fileStyle)) {
            LOGGER.w("setting file style occurs error! the fileStyle parameter : " + fileStyle);
            // An empty style is stored as ".null", so getFileStyle will not look it up again and
            // file names end in ".null".
            this.mFileStyle = ".null";
        } else {
            this.mFileStyle = fileStyle;
        }
    }

    /**
     * get the market version
     * 
     * @return
     */
    public String getMarketVersion() {
        return this.mMarketVersion;
    }

    /**
     * set the market version
     * 
     * @param marketVersion
     */
    public void setMarketVersion(String marketVersion) {
        this.mMarketVersion = marketVersion;
    }

    /**
     * set entityFlag
     * 
     * @param flag
     */
    public void setFlag(boolean flag) {
        this.mFlag = flag;
    }

    /**
     * get entityFlag value
     * 
     * @return
     */
    public boolean getFlag() {
        return this.mFlag;
    }

    /**
     * get resource type, e.g. DownloadConst.DOWNLOAD_TYPE_SERVICE,
     * DownloadConst.DOWNLOAD_TYPE_USER
     * 
     * @return
     */
    public int getmDownloadType() {
        return mDownloadType;
    }

    /**
     * set resource type e.g. DownloadConst.DOWNLOAD_TYPE_SERVICE,
     * DownloadConst.DOWNLOAD_TYPE_USER
     * 
     * @param mDownloadType
     */
    public void setmDownloadType(int mDownloadType) {
        this.mDownloadType = mDownloadType;
    }

    /**
     * get the save path; if not set, it is taken from the entity type
     * 
     * @return
     */
    public String getmSavePath() {
        // Only null falls back to the entity-type path, so an empty string is kept as the path.
        if (null == mSavePath) {
            mSavePath = SystemStorage.getEntitySavaPath(this.mEntityType);
        }
        return mSavePath;
    }

    /**
     * set the save path
     * 
     * @param savePath
     */
    public void setmSavePath(String savePath) {
        this.mSavePath = savePath;
    }

    /**
     * get the down url
     * 
     * @return
     */
    public String getmDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * set the down url
     * 
     * @param downloadUrl
     */
    public void setmDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    /**
     * get the resource file size
     * 
     * @return
     */
    public long getmFileSize() {
        return mFileSize;
    }

    /**
     * set the resource file size
     * 
     * @param fileSize
     */
    public void setmFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    /**
     * get the content Id
     * 
     * @return
     */
    public String getmContentId() {
        return mContentId;
    }

    /**
     * set the content Id
     * 
     * @param contentId
     */
    public void setmContentId(String contentId) {
        this.mContentId = contentId;
    }

    /**
     * get task priority
     * 
     * @return
     */
    public int getmTaskPriority() {
        return mTaskPriority;
    }

    /**
     * set task priority
     * 
     * @param taskPriority
     */
    public void setmTaskPriority(int taskPriority) {
        this.mTaskPriority = taskPriority;
    }

    /**
     * get the network setting
     * 
     * @return
     */
    public int getmNetworkType() {
        return mNetworkType;
    }

    /**
     * set network setting, which network will be used when downloading resource
     * 
     * @param networkType
     */
    public void setmNetworkType(int networkType) {
        this.mNetworkType = networkType;
    }

    private boolean mIsFromDB;

    public boolean isFromDB() {
        return mIsFromDB;
    }

    public void setFromDB(boolean isFromDB) {
        this.mIsFromDB = isFromDB;
    }

    @Override
    public String toString() {
        // This is not free of side effects: the getters it calls cache the file name, style and
        // save path.
        return "taskId: " + this.getmContentId()
                + "_"
                + this.getEntityType()
                + "; save file name : "
                + this.getSaveFileName()
                + "; downloadURL:  "
                + this.getmDownloadUrl()
                + "; sava path: "
                + this.getmSavePath()
                + "; file size:  "
                + this.getmFileSize()
                + "; file style: " + this.getFileStyle();
    }

    public String getUnzipDirPath() {
        // The save path and content id are joined with no separator. For example, "/res/" plus
        // "123" gives "/res/123", so the save path needs a trailing separator.
        return TextUtils.isEmpty(mUnzipDirPath) ? getmSavePath() + mContentId : mUnzipDirPath;
    }

    public void setUnzipDirPath(String unzipDirPath) {
        this.mUnzipDirPath = unzipDirPath;
    }

    public String gernerateIdentifier() {
        // The id depends on the content id and entity type, so both should be set before calling.
        String taskId = DownloadManager.getInstance().generateTaskId(mContentId, mEntityType);
        return taskId;
    }

    public void setValidator(AbstractValidate validate) {
        this.mValidator = validate;
    }

    public AbstractValidate getValidator() {
        return mValidator;
    }

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(DownloadEntity.class);
}
