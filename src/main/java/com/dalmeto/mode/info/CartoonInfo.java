/*
 * Top-level description of an animated show: id, version, perspective, background image and
 * description, plus three lists of BasicAnimInfo for time-driven, touch-driven and basic
 * animations. The string setters store values as given. Each list setter copies the caller's
 * entries into a list this object owns.
 */
package com.dalmeto.mode.info;

import java.util.ArrayList;
import java.util.List;

public class CartoonInfo {
	private String mId = null;

	private String mVersion = null;

	private String mPerspective = null;

	private String mBkImg = null;

	private String mDescription = null;

	/**
	 * All three animation lists are null until their setter first runs. After that they are never
	 * null, only possibly empty.
	 */
	private List<BasicAnimInfo> mTimeAnimationList = null;

	private List<BasicAnimInfo> mTouchAnimationList = null;

	private List<BasicAnimInfo> mBasicAnimationList = null;

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public String getPerspective() {
		return mPerspective;
	}

	public void setPerspective(String mPerspective) {
		this.mPerspective = mPerspective;
	}

	public String getBkImg() {
		return mBkImg;
	}

	public void setBkImg(String mBkImg) {
		this.mBkImg = mBkImg;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public List<BasicAnimInfo> getTimeAnimationList() {
		return mTimeAnimationList;
	}

	/**
	 * Clears and refills the owned list, so a null argument gives an empty list. The BasicAnimInfo
	 * elements themselves are shared with the caller.
	 */
	public void setTimeAnimationList(
			List<BasicAnimInfo> mTimeAnimationList) {
		if (this.mTimeAnimationList == null) {
			this.mTimeAnimationList = new ArrayList<BasicAnimInfo>();
		}
		this.mTimeAnimationList.clear();
		if (mTimeAnimationList != null) {
			this.mTimeAnimationList.addAll(mTimeAnimationList);
		}
	}

	public List<BasicAnimInfo> getTouchAnimationList() {
		return mTouchAnimationList;
	}

	/**
	 * Same copy rule as setTimeAnimationList.
	 */
	public void setTouchAnimationList(
			List<BasicAnimInfo> mTouchAnimationList) {
		if (this.mTouchAnimationList == null) {
			this.mTouchAnimationList = new ArrayList<BasicAnimInfo>();
		}
		this.mTouchAnimationList.clear();
		if (mTouchAnimationList != null) {
			this.mTouchAnimationList.addAll(mTouchAnimationList);
		}
	}

	public List<BasicAnimInfo> getBasicAnimationList() {
		return mBasicAnimationList;
	}

	/**
	 * Same copy rule; repeated calls replace rather than append.
	 */
	public void setBasicAnimationList(
			List<BasicAnimInfo> mBasicAnimationList) {
		if (this.mBasicAnimationList == null) {
			this.mBasicAnimationList = new ArrayList<BasicAnimInfo>();
		}
		this.mBasicAnimationList.clear();
		if (mBasicAnimationList != null) {
			this.mBasicAnimationList.addAll(mBasicAnimationList);
		}
	}
	
}
