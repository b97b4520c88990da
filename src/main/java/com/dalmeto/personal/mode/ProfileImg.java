/*
 * Serializable holder for one profile picture: its type, full-size and thumbnail URLs, creation
 * time, and flags for whether it is a cartoon image and whether it is the current picture.
 */
package com.dalmeto.personal.mode;

import java.io.Serializable;

/**
 *类描述：头像信息辅助类
 */
public class ProfileImg implements Serializable {

	private static final long serialVersionUID = -4581809823788751203L;
	private String mType = "";// 头像类型
	private String mPhotoUrl = "";// 头像原图
	private String mThumbnailUrl = "";// 头像缩略图
	private long mCreateDate = 0L;// 创建时间
	private boolean mIsCartoon = false;
	/**
	 * Defaults to true, so an image made with the no-argument constructor counts as current until
	 * told otherwise.
	 */
	private boolean mIsCurrent = true;
	
	public ProfileImg() {
	}
	/**
	 * Assigns the arguments directly without the setters' null-to-empty mapping, so null URLs stay
	 * null. The type keeps "" and the creation time keeps 0.
	 */
	public ProfileImg(String photoUrl, String thumbnailUrl, boolean isCartoon,boolean isCuttent) {
		this.mPhotoUrl = photoUrl;
		this.mThumbnailUrl = thumbnailUrl;
		this.mIsCartoon = isCartoon;
		this.mIsCurrent = isCuttent;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType  = type == null ? "" : type ;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl  = photoUrl == null ? "" : photoUrl ;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl  = thumbnailUrl == null ? "" : thumbnailUrl ;
	}

	public long getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(long createDate) {
		this.mCreateDate = createDate;
	}

	public boolean isCartoon() {
		return mIsCartoon;
	}

	public void setCartoon(boolean isCartoon) {
		this.mIsCartoon = isCartoon;
	}

	public boolean isIsCurrent() {
		return mIsCurrent;
	}

	public void setIsCurrent(boolean mIsCurrent) {
		this.mIsCurrent = mIsCurrent;
	}
	
}
