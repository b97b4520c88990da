/*
 * Lists the string codes that login requests send as the device type. The class cannot be
 * instantiated, and DeviceInfo uses IMEI as its default.
 */
package com.dalmeto.account.login.model;

/** 登录相关请求--设备类型指定字符串 */
public final class DeviceType {

	private DeviceType(){
		
	}
	
	/** 用GSM卡短信鉴权时：MHID；
	 *       用小灵通短信鉴权时：MEID
	 *      语音十分钟登录时：PCMAC
	 */
	public static final String MHID = "5";
	/** GSM卡 */
	public static final String IMEI = "0";
	/** 小灵通 */
	public static final String MEID = "2";
	/** 领航 */
	public static final String ESN = "1";
	/** 领航 */
	public static final String PCIP = "3";
	/** 领航 */
	public static final String PCMAC = "4";
	/** 领航 */
	public static final String UUID = "6";
}
