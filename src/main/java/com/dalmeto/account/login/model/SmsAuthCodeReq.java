/*
 * Builds the request for an SMS verification code during registration. The constructor takes one
 * number and uses it three ways: as the user account, as the mobile phone, and as the input to the
 * verify code. The remaining fields come from LoginValue constants or the literal version. Every
 * value goes through its setter, and the accessors carry the m prefix in their names, such as
 * getmVersion. A caller can overwrite any field, including the derived verify code, before the
 * request is sent.
 */
package com.dalmeto.account.login.model;

import com.dalmeto.util.security.DSMDigest;

/**
 * 短信验证码请求消息
 * 注册时获取短信验证码。
 *
 */
public class SmsAuthCodeReq {

    //版本号
    private String mVersion;
    //手机号注册
    private String mAccountType;
    //手机号码或邮箱号
    private String mUserAccount;
    //语言
    private String mLanguageCode;
    //请求类型
    private String mReqClientType;
    //请求操作类型
    private String mSmsReqType;
    //验证码
    private String mVerifyCode;
    //手机号码
    private String mMobilePhone;

	public SmsAuthCodeReq(String number) {
        // The literal matches LoginValue.VERSION but is not tied to it.
        this.setmVersion("02.01");
        this.setmAccountType(LoginValue.ACCOUNT_TYPE);
        this.setmUserAccount(number);
        this.setmLanguageCode(LoginValue.LANGUAGE_CODE);
        this.setmReqClientType(LoginValue.REQ_CLIENT_TYPE);
        // This is the same SMS request type constant that ChkUpSMSAuthReq and UserSMSAuthReq use.
        this.setmSmsReqType(LoginValue.SMS_REQ_TYPE);
        // The verify code is the hex form of the MD5 digest of the number joined to the literal
        // Realm by a colon. For example, the number 13800000000 gives the digested text
        // 13800000000:Realm. A null number still yields a code, from the text null:Realm. Changing
        // the separator, the literal or the algorithm name changes the code the server receives.
        this.setmVerifyCode(DSMDigest.byteToHexString(DSMDigest.digest(number + ":" + "Realm", "MD5")));
        this.setmMobilePhone(number);
    }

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
     * 获取用户注册类型
     */
    public String getmAccountType() {
        return mAccountType;
    }

    /**
     * 设置用户注册类型
     */
    public void setmAccountType(String mAccountType) {
        this.mAccountType = mAccountType;
    }

    /**
     * 获取手机号码或邮箱号
     */
    public String getmUserAccount() {
        return mUserAccount;
    }

    /**
     * 设置手机号码或邮箱号
     */
    public void setmUserAccount(String mUserAccount) {
        this.mUserAccount = mUserAccount;
    }

    /**
     * 获取手机号码语言
     */
    public String getmLanguageCode() {
        return mLanguageCode;
    }

    /**
     * 设置手机号码语言
     */
    public void setmLanguageCode(String mLanguageCode) {
        this.mLanguageCode = mLanguageCode;
    }

    /**
     * 获取请求端类型
     */
    public String getmReqClientType() {
        return mReqClientType;
    }

    /**
     * 设置请求端类型
     */
    public void setmReqClientType(String mReqClientType) {
        this.mReqClientType = mReqClientType;
    }

    /**
     * 获取请求操作类型
     */
    public String getmSmsReqType() {
        return mSmsReqType;
    }

    /**
     * 设置请求操作类型
     */
    public void setmSmsReqType(String mSmsReqType) {
        this.mSmsReqType = mSmsReqType;
    }

    /**
     * 获取验证码
     */
    public String getmVerifyCode() {
        return mVerifyCode;
    }

    /**
     * 设置验证码
     */
    public void setmVerifyCode(String mVerifyCode) {
        this.mVerifyCode = mVerifyCode;
    }

    /**
     * 获取手机号码
     */
    public String getmMobilePhone() {
        return mMobilePhone;
    }

    /**
     * 设置手机号码
     */
    public void setmMobilePhone(String mMobilePhone) {
        this.mMobilePhone = mMobilePhone;
    }


}
