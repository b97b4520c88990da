/*
 * Holds a request that authenticates a service token. The constructor stores the token and creates
 * a new DeviceInfo, which queries the telephony service at that moment. It then fills the login
 * channel and application ID from LoginValue.
 */
package com.dalmeto.account.login.model;

/**
 * 业务鉴权码客户端鉴权请求消息
 *
 */
public class ServiceTokenAuthReq {
	
	private String mServiceToken;
	private DeviceInfo mDeviceInfo;
	private String mLoginChannel;
	private String mAppID;
	
	public ServiceTokenAuthReq(String serviceToken) {
		this.mServiceToken = serviceToken;
		// Building this request needs AppContext's application to be available, because DeviceInfo
		// reads the device ID through it.
		this.mDeviceInfo = new DeviceInfo();
		this.mLoginChannel = LoginValue.LOGIN_CHANNEL;
		this.mAppID = LoginValue.APPID;
	}
	
	public String getServiceToken() {
		return mServiceToken;
	}
	public void setServiceToken(String mServiceToken) {
		this.mServiceToken = mServiceToken;
	}
	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}
	public void setDeviceInfo(DeviceInfo mDeviceInfo) {
		this.mDeviceInfo = mDeviceInfo;
	}
	public String getLoginChannel() {
		return mLoginChannel;
	}
	public void setLoginChannel(String mLoginChannel) {
		this.mLoginChannel = mLoginChannel;
	}
	public String getAppID() {
		return mAppID;
	}
	public void setAppID(String mAppID) {
		this.mAppID = mAppID;
	}
	
}
