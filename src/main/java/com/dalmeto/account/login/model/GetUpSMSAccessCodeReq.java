/*
 * Builds the request for an upstream SMS access code. The constructor sets the literal version,
 * the client type and the application ID through the setters. It takes the PLMN from the SIM
 * operator that the given Context's telephony service reports. Every field stays editable through
 * its setter after construction.
 */
package com.dalmeto.account.login.model;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 上行短信鉴权码请求消息
 * 终端用户向SMSC指定短信前转号码发送短信，以获取用户的登录鉴权结果。
 *
 */
public class GetUpSMSAccessCodeReq {

    private String mVersion;

    private String mReqClientType;

    private String mPlmn;

    private String mAppID;

    public GetUpSMSAccessCodeReq(Context context) {
        this.setVersion("02.01");
        this.setReqClientType(LoginValue.REQ_CLIENT_TYPE);
        // telManager is used without a null check, so the context must provide the telephony
        // service or the constructor throws.
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator returns the MCC followed by the MNC, five or six digits in all, or an
        // empty string when the SIM is not ready. The value is stored unchanged.
        String plmn = telManager.getSimOperator();
        this.setPlmn(plmn);
        this.setAppID(LoginValue.APPID);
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
    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * 获取请求端类型
     */
    public String getReqClientType() {
        return mReqClientType;
    }

    /**
     * 设置请求端类型
     */
    public void setReqClientType(String reqClientType) {
        this.mReqClientType = reqClientType;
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
    public void setPlmn(String plmn) {
        this.mPlmn = plmn;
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
    public void setAppID(String appID) {
        this.mAppID = appID;
    }

}
