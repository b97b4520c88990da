/*
 * Holds the integer result codes for automatic login and authentication, which decide what a page
 * shows. The class has a private constructor, so the codes are read only as static constants.
 */
package com.dalmeto.account.login.logic;

/**
 * 自动登录状态错误码_常量定义_响应消息码_用于页面效果的展示
 */
public final class LoginConst {
	private LoginConst() {
		
	}
	
	public static final int UP_LOGIN_FAILURE_AUTH             = 0;
	public static final int UP_LOGIN_SUCCESS                  = 1;
	/**
	 * No constant here takes the value 2. The codes jump from 1 to 3.
	 */
	public static final int LOGIN_SUCCESS_AUTH                = 3;
	public static final int LOGIN_AUTH_FAILURE                = 4; 
	public static final int EXCEED_MAX_VALUE                  = 5;      

	public static final int SEVER_ERROR                       = 6;		//服务器返回是0xFFFF

	public static final int NOT_TOKEN                         = 7;		//鉴权的时候没拿到SERVICETOKEN
	public static final int VALIDATION_EXCEED_MAX             = 8;
	public static final int REQUEST_PARAMETER_CHECK_FAIL      = 9;		//请求帮助类参数校验失败
	public static final int NOT_LOGGED                        = 10;		// 未登录
	public static final int NET_ERROR                         = 11;    //网络其他错误
	public static final int NO_NET                            = 12;   	//网络断开
}
