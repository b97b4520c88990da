/*
 * Holds an account binding request. It contains the account passed in, the current login user ID
 * from AppContext, the account type constant, and a nickname that defaults to a single space.
 * Setters let a caller replace the nickname or any other field before the request is sent.
 */
package com.dalmeto.account.login.model;

import com.dalmeto.system.context.AppContext;

/**
 * 用户账户绑定请求消息
 * 获取业务鉴权码后，如果是用户首次登陆（即Userid为空），则提示用户设置呢称，再调用帐号绑定接口；如果是非首次登陆，移动号码不做任何处理
 */
public class ReplenishAccountSynReq {

	private String mUserAccount;
	private String mUserID;
	private String mAccountType;
	private String mNickName;

	public ReplenishAccountSynReq(String userAccount) {
		this.mUserAccount = userAccount;
		// The user ID is read at construction, so a login user ID set in AppContext afterwards
		// does not reach this request.
		this.mUserID = AppContext.getInstance().getLoginUserId();
		this.mAccountType = LoginValue.ACCOUNT_TYPE;
		this.mNickName = LoginValue.NICK_NAME;
	}

	public String getUserAccount() {
		return mUserAccount;
	}

	public void setUserAccount(String userAccount) {
		this.mUserAccount = userAccount;
	}

	public String getUserID() {
		return mUserID;
	}

	public void setUserID(String userID) {
		this.mUserID = userID;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public void setAccountType(String accountType) {
		this.mAccountType = accountType;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}

}
