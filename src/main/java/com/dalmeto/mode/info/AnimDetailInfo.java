/*
 * Holds the settings of one animation action: its id and description, start and end images, frame,
 * sound and duration lists, vibration timing, frame and between-movement times, and touch trigger
 * data. Plain values are public fields. The lists and touch strings are reached through getters
 * and setters. The frame and sound list setters copy into lists this object owns, while the
 * duration and touch-info setters keep the caller's list itself.
 */
package com.dalmeto.mode.info;

import java.util.ArrayList;
import java.util.HashMap;

public class AnimDetailInfo {
	public String mActionId = null;
	public String mDesc = null;
	public String mPngStart = null; // start image

	public String mPngEnd = null; // end image

	/**
	 * Each entry is a string-to-string map. The field stays null until setSoundList runs, and
	 * after that it is never null.
	 */
	private ArrayList<HashMap<String, String>> mSoundlist = null;

	private ArrayList<String> mPngList = null;

	public boolean mInterrupt = false; // can be interrupted

	public int mVibWait = 0; // Vibration: wait before vibrating

	public int mVibLast = 0; // Vibration: vibration time

	public int mAnimDuration = 80; // The amount of time per frame replay Defaults

	public int mTimeInterval = 80; // The amount of time between two movements Defaults

	/**
	 * Stored by reference, so later changes the caller makes to this list are seen here.
	 */
	private ArrayList<String> mDurList = null;

	private String mTriggerType;

	private String mTouchButton;

	private String mTouchOnButton;

	/**
	 * Stored by reference like the duration list. Each BusinessTouchInfo inside keeps its own
	 * rectangle and strings.
	 */
	private ArrayList<BusinessTouchInfo> mTouchInfoList;

	public ArrayList<BusinessTouchInfo> getTouchInfoList() {
		return mTouchInfoList;
	}

	public void setTouchInfoList(ArrayList<BusinessTouchInfo> mTouchInfoList) {
		this.mTouchInfoList = mTouchInfoList;
	}

	public String getTriggerType() {
		return mTriggerType;
	}

	public void setTriggerType(String mTriggerType) {
		this.mTriggerType = mTriggerType;
	}

	public String getTouchButton() {
		return mTouchButton;
	}

	public void setTouchButton(String mTouchButton) {
		this.mTouchButton = mTouchButton;
	}

	public String getTouchOnButton() {
		return mTouchOnButton;
	}

	public void setTouchOnButton(String mTouchOnButton) {
		this.mTouchOnButton = mTouchOnButton;
	}

	public ArrayList<String> getDurList() {
		return mDurList;
	}

	public void setDurList(ArrayList<String> mDurList) {
		this.mDurList = mDurList;
	}

	public ArrayList<String> getPngList() {
		return mPngList;
	}

	/**
	 * Clears and refills an owned list, so later changes to the caller's list do not show here. A
	 * null argument leaves an empty list rather than null. The getter returns this owned list, so
	 * changes made through it do change this object.
	 */
	public void setPngList(ArrayList<String> mPngList) {
		if (this.mPngList == null) {
			this.mPngList = new ArrayList<String>();
		}
		this.mPngList.clear();
		if (mPngList != null) {
			this.mPngList.addAll(mPngList);
		}
	}

	public ArrayList<HashMap<String, String>> getSoundList() {
		return mSoundlist;
	}

	/**
	 * Same copy rule as setPngList. Only the outer list is copied; the HashMap entries are shared
	 * with the caller.
	 */
	public void setSoundList(ArrayList<HashMap<String, String>> mSoundlist) {
		if (this.mSoundlist == null) {
			this.mSoundlist = new ArrayList<HashMap<String, String>>();
		}
		this.mSoundlist.clear();
		if (mSoundlist != null) {
			this.mSoundlist.addAll(mSoundlist);
		}
	}

}
