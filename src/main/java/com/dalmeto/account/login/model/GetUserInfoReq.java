/*
 * Holds a user-info query request. It contains the literal version, the login user ID read from
 * AppContext when the object is built, and the query range flag constant from LoginValue.
 */
package com.dalmeto.account.login.model;

import com.dalmeto.system.context.AppContext;

/**
 * 获取用户基本信息请求消息
 * 根据指定的手机号码或邮箱获取用户基本信息，用户基本信息包括：registerflag（用于判断是手机号注册还是邮箱注册）、anyflag（用于判断是帐号、手机号、邮箱中的哪个帐号方式登录）、用户绑定的帐号列表。
 *
 */
public class GetUserInfoReq {

	//版本号
	private String mVersion;
	//用户惟一标识
	private String mUserID;
	//查询范围标识
	private String mQueryRangeFlag;

	public GetUserInfoReq() {
		this.mVersion = "02.01";
		// The user ID is captured only once. If AppContext gets a new login user ID later, this
		// request keeps the old one unless setUserID replaces it.
		this.mUserID = AppContext.getInstance().getLoginUserId();
		this.mQueryRangeFlag = LoginValue.QUERY_RANGE_FLAF;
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
	 * 获取用户标识
	 */
	public String getUserID() {
		return mUserID;
	}
	
	/**
	 * 设置用户标识
	 */
	public void setUserID(String userID) {
		this.mUserID = userID;
	}

	/**
	 * 查询范围标识
	 */
	public String getQueryRangeFlag() {
		return mQueryRangeFlag;
	}

	/**
	 * 查询范围标识
	 */
	public void setQueryRangeFlag(String queryRangeFlag) {
		this.mQueryRangeFlag = queryRangeFlag;
	}
}
