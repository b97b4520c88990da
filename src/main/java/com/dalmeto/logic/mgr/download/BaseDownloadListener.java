/*
 * Relays download callbacks to Android Handlers: start, finish, fail and progress events each
 * become one Message per registered Handler, with what set to a DownloadConst code, obj set to the
 * DownloadEntity, and arg1 set to the error or progress value where there is one. Pause and resume
 * only reach the empty base callbacks, so Handlers hear nothing of them. All callbacks share one
 * Handler list, which grows through the constructor and addHandler, and nothing here removes
 * entries.
 */
package com.dalmeto.logic.mgr.download;

import android.os.Handler;
import android.os.Message;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class BaseDownloadListener extends DowloadTaskListenerImpl {

    /**
     * Receivers in registration order; each callback walks the whole list, so a Handler listed
     * twice would get every event twice, which the contains check in addHandler prevents.
     */
    protected List<Handler> mHandlerList = new ArrayList<Handler>();

    /**
     * A null handler is skipped by addHandler, leaving a listener that sends no messages until a
     * Handler is added.
     */
    public BaseDownloadListener(Handler handler) {
        addHandler(handler);
    }

    /**
     * 
     * add new handler object into the handler list in listener, if it is not
     * null and not already in the list
     * 
     * @param handler Handler
     * 
     * @return true if the handler was added
     */
    public boolean addHandler(Handler handler) {
        boolean flag = false;
        if (null != handler && !mHandlerList.contains(handler)) {
            mHandlerList.add(handler);
            flag = true;
        }
        return flag;
    }

    @Override
    public void onDownloadFail(DownloadEntity entity, int errorFlag) {
        super.onDownloadFail(entity, errorFlag);
        LOGGER.w("basedownload listener download failed: " + entity);
        if (!mHandlerList.isEmpty()) {
            for (Handler hd : mHandlerList) {
                // A fresh Message is obtained per Handler because obtainMessage binds it to that
                // Handler as target, and an already sent Message cannot be enqueued a second time.
                Message msg = hd.obtainMessage();
                msg.what = DownloadConst.DOWNLOAD_FAIL;
                msg.arg1 = errorFlag;
                msg.obj = entity;
                hd.sendMessage(msg);
            }
        }
    }

    @Override
    public void onDownloadFinish(DownloadEntity entity) {
        super.onDownloadFinish(entity);
        LOGGER.d("basedownload listener download finish: " + entity);
        if (!mHandlerList.isEmpty()) {
            for (Handler hd : mHandlerList) {
                Message msg = hd.obtainMessage();
                msg.what = DownloadConst.DOWNLOAD_FINISH;
                msg.obj = entity;
                hd.sendMessage(msg);
            }
        }
    }

    @Override
    public void onDownloadPause(DownloadEntity entity) {
        super.onDownloadPause(entity);
    }

    @Override
    public void onDownloadResume(DownloadEntity entity) {
        super.onDownloadResume(entity);
    }

    @Override
    public void onDownloadStart(DownloadEntity entity) {
        super.onDownloadStart(entity);
        LOGGER.d("basedownload listener download start");
        if (!mHandlerList.isEmpty()) {
            for (Handler hd : mHandlerList) {
                Message msg = hd.obtainMessage();
                msg.what = DownloadConst.DOWNLOAD_START;
                msg.obj = entity;
                hd.sendMessage(msg);
            }
        }
    }

    @Override
    public void setProgress(DownloadEntity entity, int newProgress) {
        super.setProgress(entity, newProgress);
        if (!mHandlerList.isEmpty()) {
            for (Handler hd : mHandlerList) {
                Message msg = hd.obtainMessage();
                msg.what = DownloadConst.DOWNLOAD_PROGRESS;
                msg.arg1 = newProgress;
                msg.obj = entity;
                hd.sendMessage(msg);
            }
        }
    }

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(BaseDownloadListener.class);
}
