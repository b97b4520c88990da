/*
 * Carries the fields of a request that subscribes a user to a news service or cancels that
 * subscription. The constructor fills every field. It uses a literal protocol version, the login
 * user ID that AppContext holds at that moment, and the service, flag and client-type constants
 * from LoginValue. Setters can replace any field afterwards.
 */
package com.dalmeto.account.login.model;

import com.dalmeto.system.context.AppContext;

/**
 * 用户定制或取消定制新闻服务请求消息
 *
 */
public class ChgSubscriptionReq {

	private String mVersion;

	private String mUserID;

	private String mServiceID;

	private String mSubscriptionFlag;

	private String mReqClientType;

	public ChgSubscriptionReq() {
		// This is the same text as LoginValue.VERSION but is written out here, so changing that
		// constant does not change this field.
		mVersion = "02.01";
		// The user ID is read once, at construction. A login user ID stored in AppContext later is
		// not seen unless setUserID is called.
		mUserID = AppContext.getInstance().getLoginUserId();
		mServiceID = LoginValue.SERVICEID;
		mSubscriptionFlag = LoginValue.SUB_SCRIPTION_FLAG;
		mReqClientType = LoginValue.REQ_CLIENT_TYPE;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public String getUserID() {
		return mUserID;
	}

	public void setUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getServiceID() {
		return mServiceID;
	}

	public void setServiceID(String mServiceID) {
		this.mServiceID = mServiceID;
	}

	public String getSubscriptionFlag() {
		return mSubscriptionFlag;
	}

	public void setSubscriptionFlag(String mSubscriptionFlag) {
		this.mSubscriptionFlag = mSubscriptionFlag;
	}

	public String getReqClientType() {
		return mReqClientType;
	}

	public void setReqClientType(String mReqClientType) {
		this.mReqClientType = mReqClientType;
	}

}
