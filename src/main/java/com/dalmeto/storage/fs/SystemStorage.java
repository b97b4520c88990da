/*
 * Maps content URLs and numeric entity types to files under the external storage root, and wraps
 * external storage checks. The path getters read the mutable path fields of StorageConst, which
 * initStoragePath rebuilds from getSdPath. getEntitySavaPath and getEntityFileStyle turn an entity
 * type into a directory and an extension, and the isFileExist and getFile overloads join them with
 * a content id. Other helpers measure free space, react to storage state, rename, delete
 * recursively and copy bundled assets to storage.
 */
package com.dalmeto.storage.fs;

import android.app.Application;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.ui.ActivityManager;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 存储管理类
 * 包含获得路径、下载url再得到路径、检查sdcard是否可用、删除sdcard上的文件等方法
 */
public final class SystemStorage {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(SystemStorage.class);

	/**
	 * Poll interval in milliseconds that getSdPath uses while storage is in the checking state.
	 */
	private static final long CHECK_SLEEP_TIME = 200;

	private SystemStorage() {
	}

	/**
	 * Takes the text after the last '=' up to the last '.', or to the end when no dot follows it.
	 * For example "a?id=123.zip" gives "123" and "a?id=123" gives "123". Returns null when there
	 * is no '='; url must not be null.
	 */
	public static String getContentIdFromURL(String url) {
		String contentId = null;
		if (url.contains("=")) {
			int start = url.lastIndexOf("=") + 1;
			int end = url.lastIndexOf(".");
			// end <= start covers a last dot that sits before the '=', e.g. "x.y?id=5": the dot is
			// at 1 and start is 7, so the result is "5".
			if ((-1 == end) || (end <= start)) {
				contentId = url.substring(start, url.length());
			} else {
				contentId = url.substring(start, end);
			}
		}
		return contentId;
	}

	/**
	 * Returns the extension including its dot, e.g. ".zip" for "a?id=1.zip". Returns "" when there
	 * is no dot and null when the dot is the last character; isFileExist(String, int) rejects null
	 * but accepts "".
	 */
	public static String getFileStyleFromURL(String url) {
		String fileStyle = "";
		int point = url.lastIndexOf(".");
		if (point != -1) {
			if (url.length() != point + 1) {
				fileStyle = url.substring(point);
				LOGGER.d("file style: " + fileStyle);
			} else {
				LOGGER.d("the url do not contain file style: " + url);
				fileStyle = null;
			}
		}
		return fileStyle;
	}

	/**
	 * Returns everything after the last '=' including any extension, so "a?id=123.zip" gives
	 * "123.zip". Returns null for an empty url, no '=', or a trailing '='.
	 */
	public static String getFileNameFromURL(String url) {
		String fileName = null;
		if (!TextUtils.isEmpty(url)) {
			int separator = url.lastIndexOf('=');
			if ((-1 != separator) && (url.length() != separator + 1)) {
				fileName = url.substring(separator + 1);
			}
		}
		return fileName;
	}

	/**
	 * Example: ("42", 70007) gives "42.apk"; a null or empty id gives null.
	 */
	public static String getFileName(String contentID, int entityType) {
		return TextUtils.isEmpty(contentID) ? null : contentID
				+ getEntityFileStyle(entityType);
	}

	/**
	 * Relative URLs get the ServerUrl.TPF_URL prefix. Any string containing "http" anywhere is
	 * returned unchanged, and so is null.
	 */
	public static String urlWrapper(String url) {
		if (null != url && !url.contains("http")
				&& !url.contains("https")) {
			url = ServerUrl.TPF_URL + url;
		}
		return url;
	}

	/**
	 * return true if the file exists in the given directory, else return false.
	 * */
	public static boolean isFileExist(String dir, String fileName) {
		boolean isExist = false;
		File fileDir = new File(dir);
		if (fileDir.exists()) {
			// Adds a separator only when dir lacks a trailing slash, so "a/b" and "a/b/" both
			// resolve to "a/b/name".
			String suffix = dir;
			if (!dir.endsWith("/")) {
				suffix = suffix + "/";
			}

			String fileFullName = suffix + fileName;
			File fileFullDir = new File(fileFullName);
			if (fileFullDir.exists()) {
				isExist = true;
			}
		}
		return isExist;
	}

	/**
	 * url : content url
	 * <p>
	 * entityType : entityType value
	 * */
	public static boolean isFileExist(String url, int entityType) {
		boolean isExist = false;

		if (!TextUtils.isEmpty(url)) {
			
			// The name on disk is the URL's content id plus its extension, placed in the entity
			// type's directory: "...id=9.zip" with type 70009 gives getMagicPath() + "9.zip".
			String contentId = getContentIdFromURL(url);
			String fileStyle = getFileStyleFromURL(url);
			// Both parts must be non-null. A URL with no '=' or ending in '.' is logged as an
			// error and reported as missing.
			if ((contentId != null) && (fileStyle != null)) {

				String contentFullName = contentId + fileStyle;

				String path = SystemStorage.getEntitySavaPath(entityType);

				String contentFullPath = path + contentFullName;
				LOGGER.i("isFileExist(String url, int entityType)"
						+ contentFullPath);

				File fileFullDir = new File(contentFullPath);
				if (fileFullDir.exists()) {
					isExist = true;
				} else {
					LOGGER.i("the file do not exist. " + contentFullPath);
				}
			} else {
				LOGGER.e("url error. " + url);
			}
		}

		return isExist;
	}

	/**
	 * return true if the file is exist, else return false.<br>
	 * */
	public static boolean isFileExist(int entityType, String contentID) {
		// Unlike getFile(int, String), this inserts no slash and relies on the save path ending in
		// '/', which every StorageConst path does.
		String entitySavePath = SystemStorage.getEntitySavaPath(entityType);
		String entityStyle = SystemStorage.getEntityFileStyle(entityType);
		String contentFullName = entitySavePath + contentID + entityStyle;
		File fileFullDir = new File(contentFullName);
		return fileFullDir.exists();
	}

	/**
	 * return entity save path.
	 * */
	public static String getEntitySavaPath(int entityType) {
		String path = null;
		// 70000 and 70002 share the cache directory, and 70007 and 70008 share the install
		// directory. Any unlisted type falls back to the resource root.
		switch (entityType) {
		case 70000:
		case 70002:
			path = getCachePath();
			break;
		case 70001:
			path = getTeleShowPath();
			break;
		case 70006:
			path = getBigImagePath();
			break;
		case 70007:
		case 70008:
			path = getInstallApkPath();
			break;
		case 70009:
			path = getMagicPath();
			break;
		case 70010:
			path = getCustomerPath();
			break;
		default:
			path = getResourceRootPath();
			break;
		}
		return path;
	}

	public static String getEntityFileStyle(int entityType) {
		String style = null;
		// Gives ".lp" for 70000, 70001, 70002 and 70006, ".apk" for 70007 and 70008, and ".zip"
		// for every other type, including 70009 and 70010.
		switch (entityType) {
		case 70000:
		case 70001:
		case 70002:
		case 70006:
			style = ".lp";
			break;
		case 70007:
		case 70008:
			style = ".apk";
			break;
		default:
			style = ".zip";
			break;
		}
		return style;
	}

	/**
	 * get file, if not exist, return null
	 * */
	public static File getFile(String dir, String fileName) {

		String suffix = dir;
		if (!dir.endsWith("/")) {
			suffix = suffix + "/";
		}

		String fileFullName = suffix + fileName;
		File file = new File(fileFullName);
		if (!file.exists()) {
			file = null;
		}

		return file;
	}

	/**
	 * get file, if not exist, return null
	 * */
	public static File getFile(int entityType, String contentID) {
		String entitySavePath = SystemStorage.getEntitySavaPath(entityType);
		// Ensures a separator so contentID is not joined onto the directory name.
		if (!entitySavePath.endsWith("/")) {
			entitySavePath = entitySavePath + "/";
		}
		String entityStyle = SystemStorage.getEntityFileStyle(entityType);
		String contentFullName = entitySavePath + contentID + entityStyle;
		File file = new File(contentFullName);
		if (!file.exists()) {
			file = null;
		}
		return file;
	}

	/**
	 * Deletes a file, or a directory after deleting its contents depth-first, because File.delete
	 * only removes empty directories. Returns false at the first child that fails. A missing file
	 * reaches the final delete and yields false. Being synchronized on the class serialises
	 * concurrent deletions.
	 */
	public static synchronized boolean deleteFile(File file) {
		boolean flag = false;
		if (file.exists() && file.isFile()) {
			flag = file.delete();
		} else {
			if (file.exists() && file.isDirectory()) {
				for (File f : file.listFiles()) {
					boolean flag2 = deleteFile(f);
					if (!flag2) {
						return flag;
					}
				}
			}
			flag = file.delete();
		}
		return flag;
	}

	/**
	 * Recomputes every StorageConst path from the current getSdPath() in the same way the static
	 * initialisers do, so the getters below return paths on the current root. PATH_ROOT_RESOURCES
	 * is assigned first because most of the others derive from it.
	 */
	public static void initStoragePath() {
		/** 所有资源的存储根目录 **/
		StorageConst.PATH_ROOT_RESOURCES = SystemStorage.getSdPath()
				+ "/dalmeto/resource/";
		// /dalmeto/resource/teleshow/
		StorageConst.PATH_TELESHOW = StorageConst.PATH_ROOT_RESOURCES + "teleshow/";
		// /dalmeto/resource/cache/
		StorageConst.PATH_CACHE = StorageConst.PATH_ROOT_RESOURCES + "cache/";
		// /dalmeto/installapk/
		StorageConst.PATH_INSTALL_APK = SystemStorage.getSdPath()
				+ "/dalmeto/installapk/";
		StorageConst.PHOTO_DIR = SystemStorage.getSdPath() + "/DCIM/Camera";
		// /dalmeto/resource/bigimage/
		StorageConst.PATH_BIG_IMAGE = StorageConst.PATH_ROOT_RESOURCES + "bigimage/";
		// /dalmeto/resource/magic/
		StorageConst.PATH_MAGIC = StorageConst.PATH_ROOT_RESOURCES + "magic/";
		StorageConst.PATH_CUSTOMER = StorageConst.PATH_ROOT_RESOURCES + "customer/";
	}

	public static String getMagicPath() {
		return StorageConst.PATH_MAGIC;
	}

	// /dalmeto/resource/
	public static String getResourceRootPath() {
		return StorageConst.PATH_ROOT_RESOURCES;
	}

	// /dalmeto/resource/teleshow/
	public static String getTeleShowPath() {
		return StorageConst.PATH_TELESHOW;
	}
	
	/**
	 * Builds root + cartoonID + "/telshow", e.g. ".../dalmeto/resource/" + "7" + "/telshow"; the
	 * result has no trailing slash.
	 */
	public static String getCartoonTeleShowPath(String cartoonID) {
		return StorageConst.PATH_ROOT_RESOURCES + cartoonID +  StorageConst.CARTOON_TELESHOW_DIRECTORY;
	}

	// /dalmeto/resource/cache/
	public static String getCachePath() {
		return StorageConst.PATH_CACHE;
	}

	// /dalmeto/installapk/
	public static String getInstallApkPath() {
		return StorageConst.PATH_INSTALL_APK;
	}

	public static String getPhotoDirPath() {
		return StorageConst.PHOTO_DIR;
	}

	// /dalmeto/resource/bigimage/
	public static String getBigImagePath() {
		return StorageConst.PATH_BIG_IMAGE;
	}

	public static String getCustomerPath() {
		return StorageConst.PATH_CUSTOMER;
	}

	/**
	 * 判断SD卡上的空间是否足够
	 * 
	 * @param size
	 *            下载文件的大小
	 * @return SD_SPACE_ENOUGH, SD_SPACE_NOTENOUGH or SD_NOCARD
	 */
	public static int hasEnoughSpaceOnSD(long size) {
		int check_status = StorageConst.SD_SPACE_ENOUGH;
		String status = Environment.getExternalStorageState();
		// Any state other than mounted yields SD_NOCARD without measuring space.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			// The block values are widened to long before multiplying, so the free-byte product on
			// large cards stays in long arithmetic.
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			boolean hasEnoughSpace = false;
			// Free bytes must be strictly greater than three times size: a 10 MB download needs
			// more than 30 MB free, otherwise the result is SD_SPACE_NOTENOUGH.
			if ((availableBlocks * blockSize) > (size * 3)) {
				hasEnoughSpace = true;
			} else {
				hasEnoughSpace = false;
			}
			LOGGER.i("sdcard available size: " + availableBlocks * blockSize);

			if (!hasEnoughSpace) {
				LOGGER.e("the sdcard do not have enough space!");
				check_status = StorageConst.SD_SPACE_NOTENOUGH;
			}
		} else {
			LOGGER.e("no sdcard !");
			check_status = StorageConst.SD_NOCARD;
		}
		return check_status;
	}

	/**
	 * 等待SD卡检查完成后返回可写的SD卡路径，不可用时给出提示并返回null。
	 */
	public static String getSdPath() {
		String state = Environment.getExternalStorageState();
		// Blocks the calling thread, polling every 200 ms until the card leaves the checking
		// state. An interrupt is logged and polling continues.
		while (state.equals(Environment.MEDIA_CHECKING)) {
			try {
				Thread.sleep(CHECK_SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			state = Environment.getExternalStorageState();
		}
		// 先判断是否能获取SD卡，否则提示
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			LOGGER.i("Environment state : " + state);
			// 再判断文件路径是否可以写入文件
			if (Environment.getExternalStorageDirectory().canWrite()) {
				return Environment.getExternalStorageDirectory().getPath();
			} else {
				LOGGER.e("sdcard can not write !");
			}
		} else {
			Toast.makeText(AppContext.getInstance().getApplication(),
					R.string.insert_sd, Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	/**
	 * Treats the checking, unmounted, bad removal and removed states as absent; every other state
	 * counts as present. A toast is shown only when app is non-null and the card is absent.
	 */
	public static boolean CheckSdcard(Application app) {
		// 处理sdcard读取失败的情况
		// return true if the sdcard is online. else return false.
		String state = Environment.getExternalStorageState();
		boolean isSdPresent = true;

		int res = R.string.insert_sd;
		LOGGER.d("state: " + state);
		if (Environment.MEDIA_CHECKING.equals(state)) {
			isSdPresent = false;
			res = R.string.insert_sd;
			LOGGER.d("checking sdcard");
		} else if (Environment.MEDIA_UNMOUNTED.equals(state)
				|| Environment.MEDIA_BAD_REMOVAL.equals(state)
				|| Environment.MEDIA_REMOVED.equals(state)) {
			isSdPresent = false;
			res = R.string.insert_sd;
			LOGGER.d("checking unmount");
		}

		if ((null != app) && !isSdPresent) {
			AppContext.getInstance().showToast(app.getString(res));
		}
		LOGGER.d("return result: " + isSdPresent);
		return isSdPresent;
	}

	/**
	 * While storage is still mounted this only logs. Otherwise it closes all activities, clears
	 * the activity stack, calls AppContext exit and then ends the process with System.exit(0).
	 */
	public static void dealSdcardUmount() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			LOGGER.i("the sdcard has been removed,but  the system has flash memory. ");
		} else {
			LOGGER.i("the sdcard has been removed,and the system do not hava flash memory.so dalmeto exits. ");
			ActivityManager.getScreenManager().popAllActivityExceptOne(null);
			StackManager.getInstance().emptyActivity();
			AppContext.getInstance().exit();
			System.exit(0);
		}
	}

	/**
	 * Free space in megabytes as a double: 2621440 free blocks of 4096 bytes give 10240.0. The "+
	 * 0D" forces floating-point division.
	 */
	public static double getAvailableSpaceOnSdcard() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getAvailableBlocks();
		double result = (totalBlocks * blockSize) / (StorageConst.MB + 0D);
		LOGGER.d("the available sdcard size is:" + result);
		return result;
	}

	/**
	 * path is joined directly with the names, so it must end in a separator. Returns the
	 * File.renameTo result; it is false when an argument is empty, the source is missing or a
	 * SecurityException is thrown.
	 */
	public static boolean reName(String path, String name, String genName) {
		boolean result = false;
		if ((!TextUtils.isEmpty(path)) && (!TextUtils.isEmpty(name))
				&& (!TextUtils.isEmpty(genName))) {
			File resFile = new File(path + name);
			try {
				if (resFile.exists()) {
					File destFile = new File(path + genName);
					result = resFile.renameTo(destFile);
				} else {
					LOGGER.e("the file is not existed");
				}
			} catch (SecurityException e) {
				LOGGER.e("SecurityException", e);
			}
		} else {
			LOGGER.e("the path,name or genName is null");
		}

		return result;
	}

	/**
	 * Copies an asset to getSdPath() + sdDir + the asset's last path segment, so "fonts/a.ttf"
	 * with sdDir "/x/" writes ".../x/a.ttf"; sdDir should end in '/'. Creates the directory first,
	 * then returns false without writing when less than MIN_REQUIRE_SPACE megabytes are free.
	 */
	static public boolean copyAssetToSD(String fileName, String sdDir) {
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(sdDir)) {
			LOGGER.e("the fileName or sdDir is null");
			return false;
		} else {
			boolean result = false;
			InputStream in = null;
			FileOutputStream out = null;
			final String temp = fileName;
			final String dest = sdDir;
			// temp keeps the full asset path for AssetManager.open, while fileName is cut to the
			// part after the last '/'. With no '/', lastIndexOf gives -1 and the whole name is
			// kept.
			fileName = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
			try {
				AssetManager asset = AppContext.getInstance().getApplication()
						.getAssets();
				in = asset.open(temp);

				String parentdir = getSdPath() + dest;
				File pDir = new File(parentdir);
				if (!pDir.exists()) {
					pDir.mkdirs();
				}
				if ((getAvailableSpaceOnSdcard() < StorageConst.MIN_REQUIRE_SPACE)) {
					LOGGER.e("===the free space is not enough==");
					// This early return still passes through finally, which closes the already
					// opened asset stream.
					return result;
				}
				out = new FileOutputStream(new File(parentdir
						+ fileName));

				// Copies in 1024-byte chunks and writes only read_n bytes of each, since a read
				// may fill just part of the buffer.
				byte[] data = new byte[1024];
				int read_n;

				while ((read_n = in.read(data)) != -1) {
					out.write(data, 0, read_n);
					out.flush();
				}

				// The finally block still closes both streams when an exception skips these calls.
				out.close();
				in.close();
				data = null;

				result = true;
			} catch (IOException e) {
				LOGGER.e("Exception", e);
			} finally {
				closeQuietly(out);
				closeQuietly(in);
			}
			return result;
		}
	}

	/**
	 * Closes a possibly null stream and logs a failure to close instead of throwing, so it can run
	 * in finally blocks without replacing the method's result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LOGGER.e("Exception", e);
			}
		}
	}

}
