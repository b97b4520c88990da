package com.dalmeto.logic.mgr.download;

import android.content.Context;
import android.os.Environment;

import com.dalmeto.logic.mgr.resvalidate.BusinessImageValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonInteractionValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonTeleshowValidate;
import com.dalmeto.storage.db.DownloadTaskProviderOperation;
import com.dalmeto.storage.fs.StorageConst;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * 下载管理器(单例)。
 * <p>
 * Keeps every task by its id (contentId_entityType): waiting tasks in a queue ordered by
 * DownloadThread.compareTo (download type 30000 first, then thread priority, then creation time),
 * and at most MAX_RUNNING_TASK running tasks, each on its own DownloadTask thread. Each accepted
 * task is stored in download_task, so it can be resumed after a network break. The row is deleted
 * when the download succeeds or fails for a reason other than the network.
 * </p>
 * Listener callbacks are made on the thread that reports the event: the download thread for
 * start, finish and fail, the caller's thread for rejected or cancelled tasks.
 */
public final class DownloadManager {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(DownloadManager.class);

    /**
     * A download thread that lost its socket waits on this lock (up to 10200 ms); the network
     * receiver wakes it with notifyAll when a network comes back.
     */
    public static final Object THREADLOCK = new Object();

    /** how many downloads run at the same time */
    private static final int MAX_RUNNING_TASK = 2;

    private static DownloadManager mInstance = null;

    /** waiting and running tasks, by task id */
    private final Map<String, DownloadTask> mAllTasks = new HashMap<String, DownloadTask>();

    /** tasks not started yet; the head is the next one to start */
    private final PriorityQueue<DownloadTask> mWaitingQueue = new PriorityQueue<DownloadTask>();

    /** tasks whose thread has been started */
    private final List<DownloadTask> mRunningTasks = new ArrayList<DownloadTask>();

    /** the network seen last: 60000 unknown, 60001 none, 60002 WiFi, 60003 mobile */
    private volatile int mOldNetType = DownloadConst.CURRENT_NETWORK_UNKNOW;

    /** the BSSID of the WiFi router seen last; "" when not on WiFi */
    private volatile String mWiFiBSSID = "";

    private DownloadTaskProviderOperation mTaskDB = null;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (null == mInstance) {
            mInstance = new DownloadManager();
        }
        return mInstance;
    }

    /**
     * The task id of a resource: "contentId_entityType", e.g. "c1_70003".
     * DownloadTaskProviderOperation.delete splits it again on the last "_".
     */
    public String generateTaskId(String contentId, int entityType) {
        return contentId + "_" + entityType;
    }

    /**
     * 开始下载(添加下载任务)
     * 
     * @param entity the resource to download; url and content id must be set
     * @param listener gets the start, progress, finish and fail callbacks
     * @param downloadType DownloadConst.DOWNLOAD_TYPE_USER (30000) or DOWNLOAD_TYPE_SERVICE (30001)
     */
    public void beginDownload(DownloadEntity entity, IDownloadTaskListener listener, int downloadType) {
        if (null == entity) {
            LOGGER.e("begin download: entity is null");
            return;
        }
        entity.setmDownloadType(downloadType);
        String taskId = entity.gernerateIdentifier();
        LOGGER.i("begin download: " + taskId + "; download type: " + downloadType);

        // 同一个资源只下载一次
        synchronized (this) {
            DownloadTask oldTask = mAllTasks.get(taskId);
            if (null != oldTask) {
                int code = mRunningTasks.contains(oldTask)
                        ? DownloadConst.MSG_ERROR_TASK_EXISTS_DOWNLOADING
                        : DownloadConst.MSG_ERROR_TASK_EXISTS_PAUSE;
                LOGGER.w("task exists: " + taskId + "; code: " + code);
                notifyFail(listener, entity, code);
                return;
            }
        }

        int code = checkStorage(entity);
        if (0 == code) {
            code = checkNetwork(entity, downloadType);
        }
        if (0 != code) {
            LOGGER.w("can not download " + taskId + "; code: " + code);
            notifyFail(listener, entity, code);
            return;
        }

        URL url = null;
        try {
            url = new URL(entity.getmDownloadUrl());
        } catch (MalformedURLException e) {
            LOGGER.e("bad download url: " + entity.getmDownloadUrl(), e);
            notifyFail(listener, entity, DownloadConst.MSG_ERROR_URL);
            return;
        }

        // 保存到数据库，以便网络恢复后继续下载 (a task read from the DB is already there)
        if (!entity.isFromDB()) {
            try {
                getTaskDB().insert(entity);
            } catch (Exception e) {
                LOGGER.e("insert download task into db failed: " + taskId, e);
            }
        }

        DownloadTask task = new DownloadTask(entity, listener, url);
        synchronized (this) {
            // another thread may have added the same task meanwhile
            if (mAllTasks.containsKey(taskId)) {
                LOGGER.w("task exists: " + taskId);
                task = null;
            } else {
                mAllTasks.put(taskId, task);
                mWaitingQueue.add(task);
            }
        }
        if (null == task) {
            notifyFail(listener, entity, DownloadConst.MSG_ERROR_TASK_EXISTS_PAUSE);
            return;
        }
        startNextTask();
    }

    /**
     * The listener of the waiting or running task for this resource, or null if there is none.
     */
    public synchronized IDownloadTaskListener getDownloadTaskListener(String contentId, int entityType) {
        DownloadTask task = mAllTasks.get(generateTaskId(contentId, entityType));
        return null == task ? null : task.getDownloadListener();
    }

    /**
     * True while a task for this resource is waiting or downloading.
     */
    public synchronized boolean isTaskDownloading(String contentId, int entityType) {
        return mAllTasks.containsKey(generateTaskId(contentId, entityType));
    }

    /**
     * Changes the download type (e.g. a background download the user now waits for) and places a
     * waiting task again in the queue.
     * 
     * @return true if a task for this resource was found
     */
    public synchronized boolean setDownloadType(String contentId, int entityType, int downloadType) {
        DownloadTask task = mAllTasks.get(generateTaskId(contentId, entityType));
        if (null == task) {
            return false;
        }
        // the queue orders by download type, so a waiting task is taken out before the change
        boolean isWaiting = mWaitingQueue.remove(task);
        task.setDownloadType(downloadType);
        if (isWaiting) {
            mWaitingQueue.add(task);
        }
        LOGGER.i("set download type: " + task.getTaskId() + "; " + downloadType);
        return true;
    }

    /**
     * Called by a DownloadTask for each event: 20018 start, 20017 success, any other code is a
     * failure. Success and failure end the task and start the next waiting one.
     */
    public void sendMessage(DownloadTask task, DownloadEntity entity, IDownloadTaskListener listener, int code) {
        LOGGER.i("download message: " + (null == task ? null : task.getTaskId()) + "; code: " + code);
        if (DownloadConst.MSG_START == code) {
            if (null != listener) {
                try {
                    listener.onDownloadStart(entity);
                } catch (RuntimeException e) {
                    LOGGER.e("listener onDownloadStart error", e);
                }
            }
            return;
        }

        // the task ends here
        synchronized (this) {
            boolean isManaged = mRunningTasks.remove(task);
            isManaged = mWaitingQueue.remove(task) || isManaged;
            if (null != task && mAllTasks.get(task.getTaskId()) == task) {
                mAllTasks.remove(task.getTaskId());
                isManaged = true;
            }
            if (!isManaged) {
                // cancelled by cancelAllTask, which has told the listener already
                LOGGER.i("task is not managed any more, ignore code: " + code);
                return;
            }
        }

        // 网络断开的任务保留在数据库中，网络恢复后继续下载
        if (DownloadConst.MSG_ERROR_NO_NETWORK != code && null != entity) {
            deleteFromDB(entity.gernerateIdentifier());
        }

        if (DownloadConst.MSG_SUCCESS == code) {
            if (null != listener) {
                try {
                    listener.onDownloadFinish(entity);
                } catch (RuntimeException e) {
                    LOGGER.e("listener onDownloadFinish error", e);
                }
            }
        } else {
            notifyFail(listener, entity, code);
        }
        startNextTask();
    }

    /**
     * A download thread found no network: remember the break, so the network receiver resumes the
     * tasks kept in the DB when a network comes back, and drop the tasks that wait, because they
     * could not connect either.
     */
    public void dealNetBroken(DownloadEntity entity) {
        LOGGER.w("network broken while downloading: " + entity);
        setmWiFiBSSID("");
        setmOldNetType(DownloadConst.CURRENT_NETWORK_NONETWORK);
        cancelWaitingTask();
    }

    public int getmOldNetType() {
        return mOldNetType;
    }

    public void setmOldNetType(int oldNetType) {
        this.mOldNetType = oldNetType;
    }

    public String getmWiFiBSSID() {
        return mWiFiBSSID;
    }

    /**
     * null is kept as "", because the receiver compares the old value with equals.
     */
    public void setmWiFiBSSID(String wiFiBSSID) {
        this.mWiFiBSSID = null == wiFiBSSID ? "" : wiFiBSSID;
    }

    /**
     * Gives every waiting and running task its full retry count again.
     */
    public synchronized void initRetryCount() {
        for (DownloadTask task : mAllTasks.values()) {
            task.setmRetry(DownloadConst.RETRY_COUNT);
        }
    }

    /**
     * Cancels the tasks that have not started. Their listeners get 20003; their DB rows stay, so
     * resumeDownloadTaskFromDB starts them again.
     */
    public void cancelWaitingTask() {
        List<DownloadTask> cancelled = new ArrayList<DownloadTask>();
        synchronized (this) {
            cancelled.addAll(mWaitingQueue);
            mWaitingQueue.clear();
            for (DownloadTask task : cancelled) {
                task.cancel();
                mAllTasks.remove(task.getTaskId());
            }
        }
        for (DownloadTask task : cancelled) {
            LOGGER.i("cancel waiting task: " + task.getTaskId());
            notifyFail(task.getDownloadListener(), task.getDownloadEntity(), DownloadConst.MSG_ERROR_NO_NETWORK);
        }
    }

    /**
     * Starts again the tasks stored in the DB for this network setting (rows of 10001 always
     * match). The original listeners are gone: a zip is unzipped (and checked) by a new
     * ZipDownloadListener, any other file is only saved.
     * 
     * @param networkPriority DownloadConst.NETWORK_PRIORITY_*
     */
    public void resumeDownloadTaskFromDB(int networkPriority) {
        LOGGER.i("resume download tasks from db: " + networkPriority);
        List<DownloadEntity> entitys = null;
        try {
            entitys = getTaskDB().queryTask(networkPriority);
        } catch (Exception e) {
            LOGGER.e("query download tasks failed", e);
        }
        if (null == entitys) {
            return;
        }
        for (DownloadEntity entity : entitys) {
            entity.setFromDB(true);
            if (isTaskDownloading(entity.getmContentId(), entity.getEntityType())) {
                continue;
            }
            IDownloadTaskListener listener = null;
            if (".zip".equals(entity.getFileStyle())) {
                listener = new ZipDownloadListener(null);
                String contentId = entity.getmContentId();
                switch (entity.getEntityType()) {
                    case DownloadConst.ENTITY_TYPE_BUSINESS_PACKAGE:
                        entity.setValidator(new BusinessImageValidate(contentId));
                        break;
                    case DownloadConst.ENTITY_TYPE_CARTOON_INTERACTION:
                        entity.setValidator(new CartoonInteractionValidate(contentId));
                        break;
                    case DownloadConst.ENTITY_TYPE_CARTOON_CALL_SHOW:
                        entity.setValidator(new CartoonTeleshowValidate(contentId));
                        break;
                    default:
                        break;
                }
            } else {
                listener = new BaseDownloadListener(null);
            }
            beginDownload(entity, listener, entity.getmDownloadType());
        }
    }

    /**
     * Cancels every waiting and running task and tells each listener errorCode. The DB rows stay,
     * so the tasks are resumed on the next suitable network.
     */
    public void cancelAllTask(int errorCode) {
        List<DownloadTask> cancelled = new ArrayList<DownloadTask>();
        synchronized (this) {
            cancelled.addAll(mAllTasks.values());
            mAllTasks.clear();
            mWaitingQueue.clear();
            mRunningTasks.clear();
            for (DownloadTask task : cancelled) {
                task.cancel();
            }
        }
        // wake the threads blocked after a socket error, so they see the cancel at once
        synchronized (THREADLOCK) {
            THREADLOCK.notifyAll();
        }
        for (DownloadTask task : cancelled) {
            LOGGER.i("cancel task: " + task.getTaskId() + "; code: " + errorCode);
            notifyFail(task.getDownloadListener(), task.getDownloadEntity(), errorCode);
        }
    }

    /**
     * The user allows downloads on WiFi only: on a mobile network every task stops (20004).
     */
    public void proccessWIFIEnable() {
        Context context = AppContext.getInstance().getApplication();
        if (NetworkUtil.isnetWorkAvilable(context) && !NetworkUtil.isWiFiActive(context)) {
            LOGGER.i("WiFi only, mobile network active: cancel all tasks");
            cancelAllTask(DownloadConst.MSG_ERROR_NO_WIFI_NETWORK);
        }
    }

    /**
     * The user allows the mobile network: on a mobile network the stored tasks start again.
     */
    public void proccessMobileEnable() {
        Context context = AppContext.getInstance().getApplication();
        if (NetworkUtil.isnetWorkAvilable(context) && !NetworkUtil.isWiFiActive(context)) {
            LOGGER.i("mobile network allowed and active: resume tasks");
            setmOldNetType(DownloadConst.CURRENT_NETWORK_MOBILE);
            synchronized (THREADLOCK) {
                THREADLOCK.notifyAll();
            }
            resumeDownloadTaskFromDB(DownloadConst.NETWORK_PRIORITY_ALL);
        }
    }

    /**
     * Starts waiting tasks while fewer than MAX_RUNNING_TASK run.
     */
    private synchronized void startNextTask() {
        while (mRunningTasks.size() < MAX_RUNNING_TASK && !mWaitingQueue.isEmpty()) {
            DownloadTask task = mWaitingQueue.poll();
            mRunningTasks.add(task);
            LOGGER.i("start download task: " + task.getTaskId());
            task.start();
        }
    }

    /**
     * 0 when the storage can take the file; otherwise 20016 (being checked), 20001 (no sdcard) or
     * 20000 (not enough space).
     */
    private int checkStorage(DownloadEntity entity) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return DownloadConst.MSG_ERROR_MEDIA_CHECKING;
        }
        int status = SystemStorage.hasEnoughSpaceOnSD(entity.getmFileSize());
        if (StorageConst.SD_NOCARD == status) {
            return DownloadConst.MSG_ERROR_NO_SDCARD;
        } else if (StorageConst.SD_SPACE_NOTENOUGH == status) {
            return DownloadConst.MSG_ERROR_NO_SPACE;
        }
        return 0;
    }

    /**
     * 0 when the current network suits the entity's network setting; otherwise 20003 (no
     * network), 20004 (WiFi needed: the entity asks for WiFi, or a background download while the
     * user has not allowed the mobile network) or 20005 (the entity asks for the mobile network).
     */
    private int checkNetwork(DownloadEntity entity, int downloadType) {
        Context context = AppContext.getInstance().getApplication();
        if (!NetworkUtil.isnetWorkAvilable(context)) {
            return DownloadConst.MSG_ERROR_NO_NETWORK;
        }
        boolean isWiFi = NetworkUtil.isWiFiActive(context);
        int networkType = entity.getmNetworkType();
        if (DownloadConst.NETWORK_PRIORITY_WIFI == networkType && !isWiFi) {
            return DownloadConst.MSG_ERROR_NO_WIFI_NETWORK;
        }
        if ((DownloadConst.NETWORK_PRIORITY_MOBILE == networkType
                || DownloadConst.NETWORK_PRIORITY_SECOND_G == networkType
                || DownloadConst.NETWORK_PRIORITY_THIRD_G == networkType)
                && !NetworkUtil.isMobileActive(context)) {
            return DownloadConst.MSG_ERROR_NO_MOBILE_NETWORK;
        }
        // the user's own downloads go on any network; background ones need the mobile switch on
        if (!isWiFi && DownloadConst.DOWNLOAD_TYPE_SERVICE == downloadType
                && 1 != AppConfig.getInstance().getEnableMobileNet()) {
            return DownloadConst.MSG_ERROR_NO_WIFI_NETWORK;
        }
        return 0;
    }

    private void notifyFail(IDownloadTaskListener listener, DownloadEntity entity, int code) {
        if (null != listener) {
            try {
                listener.onDownloadFail(entity, code);
            } catch (RuntimeException e) {
                LOGGER.e("listener onDownloadFail error", e);
            }
        }
    }

    private void deleteFromDB(String taskId) {
        try {
            int size = getTaskDB().delete(taskId);
            LOGGER.i("delete download task from db: " + taskId + "; size: " + size);
        } catch (Exception e) {
            LOGGER.e("delete download task from db failed: " + taskId, e);
        }
    }

    private synchronized DownloadTaskProviderOperation getTaskDB() {
        if (null == mTaskDB) {
            mTaskDB = new DownloadTaskProviderOperation(AppContext.getInstance().getApplication());
        }
        return mTaskDB;
    }
}
