/*
 * Collects the fields of a user SMS authentication request from four sources: caller input,
 * LoginValue constants, a new DeviceInfo and the SIM operator. The constructor takes a context,
 * the mobile number and a check code, which it stores as the SMS auth code. Device type, device ID
 * and terminal type are copied out of DeviceInfo. The DeviceInfo object itself is kept but has no
 * getter. The constructor does not set mVerifyCode, so it stays null until setVerifyCode is
 * called. The OS version held here depends on whether getOsVersion has been called.
 */
package com.dalmeto.account.login.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 用户短信鉴权请求消息
 */
public class UserSMSAuthReq {

	//版本号
	private String mVersion;
	//手机号码
	private String mMobilePhone;
	//PC鉴权标识/短信验证码
	private String mSmsAuthCode;
	//语言代码
	private String mLanguageCode;
	//短信请求类型
	private String mSmsReqType;
	//验证码
	private String mVerifyCode;
	//短信鉴权设备类型
	private String mDeviceType;
	//设备标识
	private String mDeviceID;
	//终端类型
	private String mTerminalType;
	//操作系统版本
	private String mOsVersion;
	//用户请求方式
	private String mReqClientType;
	//短信方式鉴权操作类型
	private String mSmsAuthOprType;
	//登录来源渠道标识
	private String mLoginChannel;
	//用户号段	
	private String mPlmn;
	//应用ID
	private String mAppID;
	//设备信息
	private DeviceInfo mDeviceinfo;

	/**
	 * cx is used only for the SIM operator lookup; the device ID comes through AppContext inside
	 * DeviceInfo.
	 */
	public UserSMSAuthReq(Context cx,String mobileNum,String checkcode) {
        // This must run first, because the three device fields below are copied from it. Moving it
        // later would cause a NullPointerException.
        this.mDeviceinfo = new DeviceInfo();
		this.mVersion = LoginValue.VERSION;
		this.mMobilePhone = mobileNum;
		this.mSmsAuthCode = checkcode;
		this.mLanguageCode = LoginValue.LANGUAGE_CODE;
		this.mSmsReqType = LoginValue.SMS_REQ_TYPE;
		// The field is copied, so a later setDeviceType does not change mDeviceinfo, and the
		// reverse holds too.
		this.mDeviceType = mDeviceinfo.getDeviceType();
		this.mDeviceID = mDeviceinfo.getDeviceID();
		this.mTerminalType = mDeviceinfo.getTerminalType();
		// This is only a starting value: getOsVersion overwrites the field on every call.
		this.mOsVersion = LoginValue.OS_VERSION;
		this.mReqClientType = LoginValue.REQ_CLIENT_TYPE;
		this.mSmsAuthOprType = LoginValue.SMS_AUTH_OPR_TYPE;
		this.mLoginChannel = LoginValue.LOGIN_CHANNEL;
		// The telephony service is used without a null check, so the context must provide it or
		// the constructor throws.
		TelephonyManager telManager = (TelephonyManager) cx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The value is an empty string when the SIM is not ready, and it is stored unchanged.
		String plmn = telManager.getSimOperator();
		this.mPlmn = plmn;
		this.mAppID = LoginValue.APPID;
	}

	/**
	 * 获取版本号
	 */
	public String getVersion() {
		return mVersion;
	}
	
	/**
	 * 设置版本号
	 */
	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}
	
	/**
	 * 获取手机号码
	 */
	public String getMobilePhone() {
		return mMobilePhone;
	}
	
	/**
	 * 设置手机号码
	 */
	public void setMobilePhone(String mMobilePhone) {
		this.mMobilePhone = mMobilePhone;
	}
	
	/**
	 * 获取短信验证码
	 */
	public String getSmsAuthCode() {
		return mSmsAuthCode;
	}
	
	/**
	 * 设置短信验证码
	 */
	public void setSmsAuthCode(String mSmsAuthCode) {
		this.mSmsAuthCode = mSmsAuthCode;
	}
	
	/**
	 * 获取语言代码
	 */
	public String getLanguageCode() {
		return mLanguageCode;
	}
	
	/**
	 * 设置语言代码
	 */
	public void setLanguageCode(String mLanguageCode) {
		this.mLanguageCode = mLanguageCode;
	}
	
	/**
	 * 获取短信请求类型
	 */
	public String getSmsReqType() {
		return mSmsReqType;
	}
	/**
	 * 设置短信请求类型
	 */
	public void setSmsReqType(String mSmsReqType) {
		this.mSmsReqType = mSmsReqType;
	}
	
	/**
	 * 获取验证码
	 */
	public String getVerifyCode() {
		// Returns null unless setVerifyCode has been called, since the constructor leaves this
		// field unset.
		return mVerifyCode;
	}
	
	/**
	 * 设置验证码
	 */
	public void setVerifyCode(String mVerifyCode) {
		this.mVerifyCode = mVerifyCode;
	}
	
	/**
	 * 获取短信鉴权设备类型
	 */
	public String getDeviceType() {
		return mDeviceType;
	}
	
	/**
	 * 设置短信鉴权设备类型
	 */
	public void setDeviceType(String mDeviceType) {
		this.mDeviceType = mDeviceType;
	}
	
	/**
	 * 获取设备标识
	 */
	public String getDeviceID() {
		return mDeviceID;
	}
	
	/**
	 * 设置设备标识
	 */
	public void setDeviceID(String mDeviceID) {
		this.mDeviceID = mDeviceID;
	}
	
	/**
	 * 获取终端类型
	 */
	public String getTerminalType() {
		return mTerminalType;
	}
	
	/**
	 * 设置终端类型
	 */
	public void setTerminalType(String mTerminalType) {
		this.mTerminalType = mTerminalType;
	}
	
	/**
	 * 获取操作系统版本
	 */
	public String getOsVersion() {
		// Replaces whatever the constructor or setOsVersion stored with android plus the platform
		// release. For example, a 4.4 device gives android4.4. A value set through setOsVersion
		// therefore never comes back from this getter.
		this.mOsVersion =  "android"+Build.VERSION.RELEASE;
		return mOsVersion;
	}
	
	/**
	 * 设置操作系统版本
	 */
	public void setOsVersion(String mOsVersion) {
		this.mOsVersion = mOsVersion;
	}
	
	/**
	 * 获取用户请求方式
	 */
	public String getReqClientType() {
		return mReqClientType;
	}
	/**
	 * 设置用户请求方式
	 */
	public void setReqClientType(String mReqClientType) {
		this.mReqClientType = mReqClientType;
	}
	
	/**
	 * 获取短信方式鉴权操作类型
	 */
	public String getSmsAuthOprType() {
		return mSmsAuthOprType;
	}
	/**
	 * 设置短信方式鉴权操作类型
	 */
	public void setSmsAuthOprType(String mSmsAuthOprType) {
		this.mSmsAuthOprType = mSmsAuthOprType;
	}
	
	/**
	 * 获取登录来源渠道标识
	 */
	public String getLoginChannel() {
		return mLoginChannel;
	}
	/**
	 * 设置登录来源渠道标识
	 */
	public void setLoginChannel(String mLoginChannel) {
		this.mLoginChannel = mLoginChannel;
	}
	
	/**
	 * 获取用户号段
	 */
	public String getPlmn() {
		return mPlmn;
	}
	
	/**
	 * 设置用户号段
	 */
	public void setPlmn(String mPlmn) {
		this.mPlmn = mPlmn;
	}
	
	/**
	 * 获取应用ID
	 */
	public String getAppID() {
		return mAppID;
	}
	
	/**
	 * 设置应用ID
	 */
	public void setAppID(String mAppID) {
		this.mAppID = mAppID;
	}

}
