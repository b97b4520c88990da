/*
 * Gathers the fixed string values that the login request classes copy into their fields, such as
 * version, account type, client type, application ID, channel and flags. The class holds only
 * static constants.
 */
package com.dalmeto.account.login.model;

/**
 * 登录相关请求--成员固定值
 */
public final class LoginValue {
	
	//请求来源
	public static final String LOGIN_CHANNEL = "005000000";
	//版本号
	public static final String VERSION = "02.01";
	//账号
	public static final String ACCOUNT_TYPE = "2";

	//工建编号  ==== APPID  
	public static final String APPID = "com.huawei.AimiShow";
	//系统版本                          
	public static final String OS_VERSION = "andriod2.2";

	//手机号码语言代码                           
	public static final String LANGUAGE_CODE = "zh";
	//昵称                               
	public static final String NICK_NAME = " ";
	//用户请求方式
	public static final String REQ_CLIENT_TYPE = "1003";
	//用户注册请求类型
	public static final String SMS_REQ_TYPE = "2";
	//短信验证操作类型
	public static final String SMS_AUTH_OPR_TYPE = "1";
	//服务Id
	public static final String SERVICEID = "5";
	//订购标识
	public static final String SUB_SCRIPTION_FLAG = "1";
	//查询范围标识字段
	public static final String QUERY_RANGE_FLAF = "1001";

	/**
	 * The constructor is private, so the class is used only through its constants.
	 */
	private LoginValue() {

	}

}
