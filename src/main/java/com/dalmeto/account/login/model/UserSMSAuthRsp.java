/*
 * Holds the values of a user authentication response: version, user ID, service token and site ID.
 * Setters fill it and getters read it; the class does no parsing of its own.
 */
package com.dalmeto.account.login.model;

/**
 * 用户鉴权响应消息
 *
 */
public class UserSMSAuthRsp {
	
	private String mVersion;
	
	private String mUserID;
	
	private String mServiceToken;
	
	private String mSiteID;

	/**
	 * 获取版本号
	 */
	public String getmVersion() {
		return mVersion;
	}

	/**
	 * 设置版本号
	 */
	public void setmVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	/**
	 * 获取用户身份标识
	 */
	public String getmUserID() {
		return mUserID;
	}

	/**
	 * 设置用户身份标识
	 */
	public void setmUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	/**
	 * 获取业务鉴权码
	 */
	public String getmServiceToken() {
		return mServiceToken;
	}
	

	/**
	 * 设置业务鉴权码
	 */
	public void setmServiceToken(String mServiceToken) {
		this.mServiceToken = mServiceToken;
	}
	
	/**
	 * 获取站点标识
	 */
	public String getmSiteID() {
		return mSiteID;
	}
	
	/**
	 * 设置站点标识
	 */
	public void setmSiteID(String mSiteID) {
		this.mSiteID = mSiteID;
	}

	/**
	 * Joins all four fields with dashed labels. A null field appears as the text null.
	 */
	@Override
	public String toString() {
		return  "mVersion=="+mVersion+
		      "---mSiteID=="+ mSiteID+
		 "---mServiceToken==="+mServiceToken+
			    "----mUserID===="+mUserID;
	}
	

}
