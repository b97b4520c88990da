/*
 * Unzips a finished download and relays the outcome to the handlers inherited from
 * BaseDownloadListener. onDownloadFinish stores the entity and passes it to ZipUtil.unZip with
 * this object as the callback. ZipUtil then reports through onProgress, onError and onFinish, and
 * each of these posts a message with its own what code to every registered handler.
 */
package com.dalmeto.logic.mgr.download;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.ZipUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;

public class ZipDownloadListener extends BaseDownloadListener implements ZipUtil.OnUnZipListener {
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ZipDownloadListener.class);

    /**
     * Set in onDownloadFinish before unzipping starts. onError dereferences it without a check, so
     * the unzip callbacks depend on that order.
     */
    private DownloadEntity mDownloadEntity = null;

    public ZipDownloadListener(Handler handler) {
        super(handler);
    }

    @Override
    public void onDownloadFinish(DownloadEntity de) {
        super.onDownloadFinish(de);
        mDownloadEntity = de;
        String dir = de.getmContentId();
        // An empty content ID skips unzipping; the parent's finish handling has already run by
        // then.
        if (!TextUtils.isEmpty(dir)) {
            LOGGER.i("begin to unzip contentId: " + dir + "; fileName: " + de.getSaveFileName());
            ZipUtil.unZip(mDownloadEntity, this);
        }
    }

    @Override
    public void onError(int state) {
        LOGGER.d("zip download listener error, the error code is : " + state + ";  the contentId is : "
                + mDownloadEntity.getmContentId());
        // Deletes both the partly extracted directory and the archive itself. The save path is
        // joined directly to each name, so it must end with a separator for these to be paths
        // inside it.
        File fileDir = new File(mDownloadEntity.getmSavePath() + mDownloadEntity.getmContentId());
        SystemStorage.deleteFile(fileDir);
        File file = new File(mDownloadEntity.getmSavePath() + mDownloadEntity.getSaveFileName());
        SystemStorage.deleteFile(file);
        if (!mHandlerList.isEmpty()) {
            for (Handler handler : mHandlerList) {
                Message dbMsg = handler.obtainMessage();
                dbMsg.what = 80000;
                dbMsg.arg1 = state;
                handler.sendMessage(dbMsg);
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        if (!mHandlerList.isEmpty()) {
            for (Handler handler : mHandlerList) {
                Message dbMsg = handler.obtainMessage();
                dbMsg.what = 80002;
                dbMsg.arg1 = progress;
                handler.sendMessage(dbMsg);
            }
        }
    }

    @Override
    public void onFinish() {
        LOGGER.d("zipDownloadListener, unzip finished: " + mDownloadEntity);

        if (!mHandlerList.isEmpty()) {
            for (Handler handler : mHandlerList) {
                Message dbMsg = handler.obtainMessage();
                dbMsg.what = 80001;
                dbMsg.obj = mDownloadEntity;
                handler.sendMessage(dbMsg);
            }
        }

        // Validation runs only after the unzip-finished message has been posted. If a validator
        // fails, the extracted folder under the resource root is deleted and the result code
        // changes from 80005 to 80004, which is then sent with what 80003.
        if(mDownloadEntity != null && !TextUtils.isEmpty(mDownloadEntity.getmContentId())){
            int code = 80005;
            if (mDownloadEntity.getValidator() != null && !mDownloadEntity.getValidator().validate()) {
                LOGGER.w("validate resouce failed: " + mDownloadEntity.gernerateIdentifier() + ";  delete this resource.");
                SystemStorage.deleteFile(new File(SystemStorage.getResourceRootPath() + mDownloadEntity.getmContentId()));
                code = 80004;
            }
            if (!mHandlerList.isEmpty()) {
                for (Handler handler : mHandlerList) {
                    Message msg = handler.obtainMessage();
                    msg.what = 80003;
                    msg.arg1 = code;
                    handler.sendMessage(msg);
                }
            }
        }

    }
}
