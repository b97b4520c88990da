/*
 * Base class for download worker threads that keeps a creation time and three volatile flags.
 * Other threads set the flags through cancel, delay and pause, and the worker reads them through
 * isCanDownload. compareTo casts both operands to DownloadTask and orders them by download type,
 * then priority, then creation time.
 */
package com.dalmeto.logic.mgr.download;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadThread extends Thread implements Comparable<DownloadThread> {

	protected final Lock mLock = new ReentrantLock();

	private long mCreatetime = 0;

	/**
	 * Volatile so that a flag set from a controlling thread is seen by the running download thread
	 * without locking.
	 */
	protected volatile boolean mCancel = false;

	protected volatile boolean mDelayed = false;

	protected volatile boolean mPause = false;

    public DownloadThread() {
        super();
        mCreatetime = System.currentTimeMillis();
    }

    public DownloadThread(String threadName) {
        super(threadName);
        mCreatetime = System.currentTimeMillis();
    }

    /**
     * Clears all three flags at once, which makes isCanDownload true again.
     */
    protected void resumeDownload() {
		mCancel = false;
		mDelayed = false;
		mPause = false;
	}

    protected void cancel() {
        mCancel = true;
    }

    protected void delay() {
        mDelayed = true;
    }

    protected void pause() {
        mPause = true;
    }

    protected boolean isCanDownload() {
        return !(mCancel || mPause || mDelayed);
    }

    public long getCreatetime() {
		return mCreatetime;
	}

	public void setCreatetime(long mCreatetime) {
		this.mCreatetime = mCreatetime;
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int compareTo(DownloadThread another) {
	    DownloadTask taskA = (DownloadTask) another;
	    DownloadTask taskB = (DownloadTask) this;
	    int  tpA = taskA.getDownloadEntity().getmDownloadType();
	    int  tpB = taskB.getDownloadEntity().getmDownloadType();

        int result = 0;
        if (tpA != tpB) {
            // download type 30000 is ordered ahead of other types
            result = 30000 == tpA ? 1 : -1;
        } else {
            int _prA = taskA.getPriority();
            int _prB = taskB.getPriority();
            if (_prA == _prB) {
                long timeA = taskA.getCreatetime();
                long timeB = taskB.getCreatetime();
                // With equal priority, creation time decides. If this task was created at 1000 and
                // the other at 2000, timeA - timeB is 1000 and result is 1, so in ascending order
                // the newer task comes first.
                result = (timeA - timeB) > 0 ? 1 : -1;
            } else {
                // Larger priority values come first. With this task at 5 and the other at 3, 3 - 5
                // is -2, which puts this task ahead.
                result = _prA - _prB;
            }
        }

        return result;
	}

}
