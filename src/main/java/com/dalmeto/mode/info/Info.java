/*
 * Holds a path, a last-time value and an interval. Setting the interval also writes it to the
 * shared TelShowUtil.SPACE_TIME.
 */
package com.dalmeto.mode.info;

import com.dalmeto.util.TelShowUtil;

public class Info {

	private String mPath = "";

	private int mLastTime = 0;

	private int mIntervalTime = 300;

	public int getIntervalTime() {
		return mIntervalTime;
	}

	public void setIntervalTime(int time) {
		// values of 65 or less keep the current interval
		if (time > 65) {
			this.mIntervalTime = time;
		}
		// Runs even when the new value is rejected. For example, setIntervalTime(50) keeps 300 and
		// still sets SPACE_TIME to 300.
		TelShowUtil.SPACE_TIME = mIntervalTime;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	public int getLastTime() {
		return mLastTime;
	}

	public void setLastTime(int pastTime) {
		this.mLastTime = pastTime;
	}

	@Override
	public String toString() {
		// The interval is left out of the text.
		return "Info [mPath=" + mPath + ", mLastTime=" + mLastTime + "]";
	}

}
