/*
 * Declares the callbacks a download reports through: start, finish, failure with an error type,
 * pause, resume and progress, each given the DownloadEntity concerned.
 */
package com.dalmeto.logic.mgr.download;

import java.io.Serializable;

public interface IDownloadTaskListener extends Serializable {

    public void onDownloadStart(DownloadEntity de);

    public void onDownloadFinish(DownloadEntity de);

    public void onDownloadFail(DownloadEntity de, int errorType);

    public void onDownloadPause(DownloadEntity de);

    public void onDownloadResume(DownloadEntity de);

    public void setProgress(DownloadEntity de, int progress);

}
