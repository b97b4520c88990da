/*
 * Describes one group of animation actions: a list of action ids and a list of maps from id to
 * AnimDetailInfo, plus priority, button background, order flag, interval and touch rectangle. Both
 * list setters copy into owned lists, and other values are stored as given.
 */
package com.dalmeto.mode.info;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BasicAnimInfo {

	/**
	 * Null until setActionIdMapList is first called. The maps inside are shared with the caller,
	 * not copied.
	 */
	private List<HashMap<String, AnimDetailInfo>> mActionIdMapList = null;

	private List<String> mActionIdList = null;

	/**
	 * Stays 5 unless setPriority is called.
	 */
	private int mPriority = 5;

	private String mButtonBg = "";

	private boolean mOrder = false;

	private int mTimeInterval = 0;

	/**
	 * Rect is mutable and stored by reference, so a caller changing its bounds later changes this
	 * group's touch area.
	 */
	private Rect mTouchRect = null;

	public Rect getTouchRect() {
		return mTouchRect;
	}

	public void setTouchRect(Rect mTouchRect) {
		this.mTouchRect = mTouchRect;
	}

	public int getTimeInterval() {
		return mTimeInterval;
	}

	public void setTimeInterval(int mTimeInterval) {
		this.mTimeInterval = mTimeInterval;
	}

	public String getButtonBg() {
		return mButtonBg;
	}

	public void setButtonBg(String mButtonBg) {
		this.mButtonBg = mButtonBg;
	}

	public boolean getOrder() {
		return mOrder;
	}

	public void setOrder(boolean mOrder) {
		this.mOrder = mOrder;
	}

	public List<HashMap<String, AnimDetailInfo>> getActionIdMapList() {
		return mActionIdMapList;
	}

	/**
	 * Clears and refills the owned list. A null argument gives an empty list, and any later call
	 * replaces all earlier entries.
	 */
	public void setActionIdMapList(
			List<HashMap<String, AnimDetailInfo>> mActionIdMapList) {
		if (this.mActionIdMapList == null) {
			this.mActionIdMapList = new ArrayList<HashMap<String, AnimDetailInfo>>();
		}
		this.mActionIdMapList.clear();
		if (mActionIdMapList != null) {
			this.mActionIdMapList.addAll(mActionIdMapList);
		}
	}

	public List<String> getActionIdList() {
		return mActionIdList;
	}

	/**
	 * Same rule as setActionIdMapList: the ids are copied into an owned list, and null yields an
	 * empty list.
	 */
	public void setActionIdList(List<String> mActionIdList) {
		if (this.mActionIdList == null) {
			this.mActionIdList = new ArrayList<String>();
		}
		this.mActionIdList.clear();
		if (mActionIdList != null) {
			this.mActionIdList.addAll(mActionIdList);
		}
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int mPriority) {
		this.mPriority = mPriority;
	}
	

}
