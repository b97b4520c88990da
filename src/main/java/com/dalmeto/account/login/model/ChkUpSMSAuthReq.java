/*
 * Holds an upstream SMS authentication check request. The constructor takes one string and stores
 * it as the device ID. It fills the version, SMS request type, application ID and client type from
 * fixed values.
 */
package com.dalmeto.account.login.model;

/**
 * 上行短信鉴权请求消息
 */
public class ChkUpSMSAuthReq {
	
	private String mVersion;
	private String mDeviceId;//CheckCode
	private String mSmsReqType;
	private String mAppId;
	private String mReqClientType;
	
	/**
	 * The single argument goes only into mDeviceId. A null argument is stored as is, with no
	 * check.
	 */
	public ChkUpSMSAuthReq(String para) {
		this.mVersion = "02.01";
		this.mDeviceId = para;
		this.mSmsReqType = LoginValue.SMS_REQ_TYPE;
		this.mAppId = LoginValue.APPID;
		this.mReqClientType = LoginValue.REQ_CLIENT_TYPE;
	}
	public String getVersion() {
		return mVersion;
	}
	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}
	public String getDeviceId() {
		return mDeviceId;
	}
	public void setDeviceId(String mDeviceId) {
		this.mDeviceId = mDeviceId;
	}
	public String getSmsReqType() {
		return mSmsReqType;
	}
	public void setSmsReqType(String mSmsReqType) {
		this.mSmsReqType = mSmsReqType;
	}
	public String getAppId() {
		return mAppId;
	}
	public void setAppId(String mAppId) {
		this.mAppId = mAppId;
	}
	public String getReqClientType() {
		return mReqClientType;
	}
	public void setReqClientType(String mReqClientType) {
		this.mReqClientType = mReqClientType;
	}

}
