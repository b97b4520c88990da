/*
 * Describes the device for login requests, either as an object or as a nested JSON block. The
 * constructor sets the type to the IMEI code. It reads the ID from the telephony service of
 * AppContext's application and uses the build brand as the terminal type. addDeviceInfo writes the
 * same three values into a child object under the deviceInfo key, reading the device ID again
 * instead of taking it from an instance.
 */
package com.dalmeto.account.login.model;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalmeto.system.context.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录相关请求--设备信息对象
 */
public class DeviceInfo {
	
	//设备类型
	private String mDeviceType;
	//设备标识
	private String mDeviceID;
	//终端类型                       
	private String mTerminalType;
	
	/**
	 * These are the key names that addDeviceInfo uses for the nested object and its three fields.
	 */
	public static final String DEVICE_INFO = "deviceInfo";
	public static final String DEVICE_TYPE = "deviceType";
	public static final String DEVICE_ID = "deviceID";
	public static final String TERMINAL_TYPE = "terminalType";
	
	public DeviceInfo() {
		this.mDeviceType = DeviceType.IMEI;
		this.mDeviceID = getDeviceId();
		this.mTerminalType = android.os.Build.BRAND;
	}
	
	public String getDeviceType() {
		return mDeviceType;
	}
	
	public void setDeviceType(String pDeviceType) {
		this.mDeviceType = pDeviceType;
	}
	
	public String getDeviceID() {
		return mDeviceID;
	}
	
	public void setDeviceID(String pDeviceID) {
		this.mDeviceID = pDeviceID;
	}
	
	public String getTerminalType() {
		return mTerminalType;
	}
	
	public void setTerminalType(String pTerminalType) {
		this.mTerminalType = pTerminalType;
	}
	
	/**
	 * Returns null when no telephony service is available; otherwise returns what
	 * TelephonyManager.getDeviceId gives.
	 */
	public static String getDeviceId(){
		TelephonyManager tm = (TelephonyManager) AppContext.getInstance().getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null ? tm.getDeviceId() : null;
	}
	
	public static void addDeviceInfo(JSONObject obj) {
		// A null target is ignored without any error.
		if (obj != null) {
			try {
				JSONObject deviceInfoJson = new JSONObject();
				deviceInfoJson.put(DeviceInfo.DEVICE_TYPE, DeviceType.IMEI);
				// When the device ID is null, JSONObject.put removes the key, so deviceID is
				// missing from the nested object rather than holding null.
				deviceInfoJson.put(DeviceInfo.DEVICE_ID, getDeviceId());
				deviceInfoJson.put(DeviceInfo.TERMINAL_TYPE, android.os.Build.BRAND);
				obj.put(DeviceInfo.DEVICE_INFO, deviceInfoJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
