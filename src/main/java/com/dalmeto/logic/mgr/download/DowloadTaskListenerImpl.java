package com.dalmeto.logic.mgr.download;

/**
 * empty default implementation of the download status listener; subclasses
 * override the callbacks they need, for example: start download, finish
 * download, failed, pause, resume, download progress
 * 
 */
class DowloadTaskListenerImpl implements IDownloadTaskListener {

    /**
     * The bodies are empty, so subclasses that call super, as BaseDownloadListener does, get no
     * side effect.
     */
    @Override
    public void onDownloadStart(DownloadEntity entity) {
    }

    @Override
    public void onDownloadFinish(DownloadEntity entity) {
    }

    @Override
    public void onDownloadPause(DownloadEntity entity) {
    }

    @Override
    public void onDownloadResume(DownloadEntity entity) {
    }

    @Override
    public void onDownloadFail(DownloadEntity entity, int errorCode) {
    }

    @Override
    public void setProgress(DownloadEntity entity, int progress) {
    }
}
