/*
 * Holds shared constants: resource path pieces, gender and default codes, integer status and
 * message codes, a success result string, and the action, package, download location and request
 * codes for launching an external photo-beautifying app.
 */
package com.dalmeto.personal.util.common;

import com.dalmeto.storage.fs.SystemStorage;

/**
 * 
 * 常量定义类
 */
public final class ConstantValue
{
	/**
	 * Private constructor keeps the class from being instantiated; every member is static.
	 */
	private ConstantValue()
	{
		
	}
	
	/**
	 * Evaluated once when the class is first loaded, so this value stays fixed for the life of the
	 * process.
	 */
	public static final String RESOURCEPATHBEFORE = SystemStorage.getResourceRootPath();

    public static final String RESOURCEPATHFIRST = "/common/first.lp";

    public static final String RESOURCEPATHFIRSTBG = "/common/firstBg.lp";
	
	public static final String MAN = "0";
	
	public static final String WOMEN = "1";
	
	/**
	 * Size of the temporary decode buffer that ImageGalleryAdapter hands to BitmapFactory through
	 * inTempStorage.
	 */
	public static final int BUFFER = 0x3000;
	
	public static final String DEFAULT_CODE = "0";
	
	public static final String DEFAULT_GENDER = "2";
	
	public static final int SAVERESSUC = 3;
	
	public static final int GETDATASUCCESS = 1;
	
	public static final int GETRESOURCESUC = 2;
	
	public static final int CONNFAILED = 5;
	
	public static final int COMMITFAILED = 6;
	
	/**
	 * This result code is a string, unlike the integer codes around it, so it must be compared
	 * with equals.
	 */
	public static final String SUCCESS = "00000000";
	
	public static final int DOWN_FAILED = 7;
    
    public static final int SDK_VERSION_FLAG = 8;
    
    public static final int UPLOAD_FAILED = 9;
    
    /**
     * The query and progress codes are written in hex; this one is 15, above UPLOAD_FAILED (9).
     */
    public static final int QUERY_HISTORY_SUCCESS = 0X000F;
    
    public static final int QUERY_HISTORY_FAILED = 0X0010;
    
    public static final int QUERY_DETAIL_SUCCESS = 0X0011;
    
    public static final int QUERY_DETAIL_FAILED = 0X0012;
    
    public static final int SHOW_PROGRESS = 0X0015;
    
    public static final int DISMISS_PROGRESS = 0X0016;
    
    public static final int ANIM_SLEEP = 20;
    
    public static final String BEAUTY_ACTION = "intent.action.picturebeauty";
    
    public static final String BEAUTY_PACKAGE = "com.huawei.aicopic";
    
    public static final String BEAUTY_DOWNLOAD_URL = "https://download.vendor.example/OUS/TTPicture.apk";
    
    public static final int BEAUTY_REQUEST_CODE = 120;
    
    public static final int BEAUTY_INSTALL_FINISH = 119;
}
