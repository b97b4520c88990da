/*
 * Holds the storage path prefixes and fixed names that SystemStorage uses. The protected path
 * fields are computed from SystemStorage.getSdPath() when the class initialises, and
 * SystemStorage.initStoragePath() reassigns them, so they follow the current external storage
 * root. The other constants are fixed file names, directory suffixes, size units and status codes.
 */
package com.dalmeto.storage.fs;

public final class StorageConst {

	/**
	 * Every resource subdirectory below is built from this prefix, so it ends in a slash and each
	 * child appends its name without a leading one.
	 */
	protected static String PATH_ROOT_RESOURCES = SystemStorage.getSdPath()
			+ "/dalmeto/resource/"; 
	protected static String PATH_TELESHOW = PATH_ROOT_RESOURCES + "teleshow/";
	protected static String PATH_CACHE = PATH_ROOT_RESOURCES + "cache/";
	protected static String PATH_INSTALL_APK = SystemStorage.getSdPath()
			+ "/dalmeto/installapk/";
	protected static String PHOTO_DIR = SystemStorage.getSdPath()
			+ "/DCIM/Camera";
	protected static String PATH_BIG_IMAGE = PATH_ROOT_RESOURCES
			+ "bigimage/";
	protected static String PATH_MAGIC = PATH_ROOT_RESOURCES + "magic/";
	protected static String PATH_CUSTOMER = PATH_ROOT_RESOURCES + "customer/";

	public static final String TTSHOW = "ttshow";

	public static final String TTPICTURE = "TTPicture";

	/**
	 * Compared against getAvailableSpaceOnSdcard(), which returns megabytes, so this means 10 MB.
	 */
	public static final int MIN_REQUIRE_SPACE = 10;

	public static final int KB = 1024;

	public static final int FOUR_K = 4 * KB;

	public static final int SIXTY_FOUR = 64 * KB;

	/**
	 * 1024 * 1024 = 1048576 bytes.
	 */
	public static final int MB = KB * KB;
	
	public static final String TTSHOW_NAME = TTSHOW + ".apk";
	
	public static final String TTPICTURE_NAME = TTPICTURE + ".apk";
	
	public static final String PACKAGE_NAME = "com.dalmeto";
	
	/** 临时保存的图片 **/
	public static final String BITMAP_TEMP_FILE = SystemStorage.getSdPath()
			+ "/DCIM/tempFile";
		
	/**表示 SD卡有足够的空间 **/
	public static final int SD_SPACE_ENOUGH = 0;
	
	/**表示 表示SD卡可用存储空间不足 **/
	public static final int SD_SPACE_NOTENOUGH = 1;
	
	/**
	 * Third result of hasEnoughSpaceOnSD, returned when external storage is not in the mounted
	 * state.
	 */
	public static final int SD_NOCARD = 2;
	
	private StorageConst() {} 
	
	/**
	 * These suffixes start with a slash so they can be appended to a directory path that has none,
	 * as getCartoonTeleShowPath does.
	 */
	public static final String BUSINESS_GIF_XML_FILE = "/gif.xml";
	
	public static final String BUSINESS_IMAGE_DIRECTORY = "/image";
	
	public static final String CARTOON_TELESHOW_DIRECTORY = "/telshow";
	
	public static final String CARTOON_TELESHOW_XML_FILE = "/telshow.xml";
	
	public static final String CARTOON_TELESHOW_IMAGE_DIRECTORY = "/image";
	
	public static final String CARTOON_TELESHOW_SOUND_DIRECTORY = "/sound";
	
	public static final String CARTOON_CARTOON_XML_FILE = "/cartoon.xml";
	
	public static final String CARTOON_ACTION_IMAGE_DIRECTORY = "/image";
	
	public static final String CARTOON_ACTION_SOUND_DIRECTORY = "/sound";
	
	public static final String CARTOON_COMMON_DIRECTORY = "/common";
	
}
