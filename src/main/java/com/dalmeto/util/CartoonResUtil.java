/*
 * Locates and loads cartoon resources on local storage. Existence checks build paths under the
 * resource root, cache or tele-show folders from SystemStorage. The image getters decode .lp files
 * into Bitmaps scaled down to fit a size limit and keep them in one static cache keyed by file
 * path. The path helpers all lead into isExist or the three decoders, and release empties the
 * shared cache, recycling every bitmap in it. The singleton instance is only needed for reading
 * user fields from the user.xml preferences.
 */
package com.dalmeto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dalmeto.mode.info.BasicAnimInfo;
import com.dalmeto.mode.info.CartoonInfo;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class CartoonResUtil {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(CartoonResUtil.class);

	/**
	 * Shared by all three decoders, so for the same path a bitmap decoded by getBitmap is returned
	 * as is by getBitmapTel, and the other way round. Entries of a WeakHashMap can disappear once
	 * their key string is no longer reachable elsewhere, so a miss just causes a fresh decode.
	 */
	private static WeakHashMap<String, Bitmap> bitmaps = new WeakHashMap<String, Bitmap>();
	private SharedPreferences mSharedP;
	/**
	 * Set only when the singleton is built, from AppContext, so AppContext must hold the
	 * application before getInstance is first called; initLocalRes depends on it.
	 */
	private static Context mContext;
	private static CartoonResUtil cartoonRes = null;
	/**
	 * Created lazily in getLocalRes; initLocalRes writes into it and assumes it already exists.
	 */
	private Map<String, String> mLocalRes;

	private CartoonResUtil() {
		mContext = AppContext.getInstance().getApplication();
	}

	public static CartoonResUtil getInstance() {
		if (cartoonRes == null) {
			cartoonRes = new CartoonResUtil();
		}

		return cartoonRes;
	}

	public static boolean isExistByCode(String contentCode) {
		return isExist(SystemStorage.getResourceRootPath() + contentCode);
	}

	public static boolean isAllCartoonExistByCode(String contentCode) {
		// True only when the cartoon.xml descriptor exists inside the content folder, whereas
		// isExistByCode only needs the folder itself.
		return isExist(SystemStorage.getResourceRootPath() + contentCode + "/" + "cartoon.xml");
	}

	public static boolean isExistByUrl(String url) {
		if (url == null) {
			LOGGER.d("is exist by url?  the url is null . ");
			return false;
		}

		// URLs carrying fileUrl= point into the tele-show folder: for "play?fileUrl=a.mp4" the
		// part after the first marker, "a.mp4", is checked there. The -1 limit keeps a trailing
		// empty piece, so "play?fileUrl=" yields "" at index 1 and the length test returns false
		// instead of indexing past the array.
		if (url.contains("fileUrl=")) {
			String file = url.split("fileUrl=", -1)[1];
			return file.length() > 0 && isExist(SystemStorage.getTeleShowPath() + file);
		} else {
			// Any other value is treated as a path relative to the resource root.
			return isExist(SystemStorage.getResourceRootPath() + url);
		}
	}

	public static boolean isExistTeleShow(String contentCode) {
		boolean isExist = false;
		
		if (!TextUtils.isEmpty(contentCode)) {
			String path = SystemStorage.getResourceRootPath() + contentCode + "/" + "telshow/";
			// Both the telshow.xml descriptor and the image entry under contentCode/telshow/ must
			// be present; either one alone gives false.
			if (isExist(path + "telshow.xml") && isExist(path + "image")) {
				isExist = true;
			}
		}
		
		return isExist;
	}

	/**
	 * Null or empty names return false before touching the file system; otherwise the result is
	 * whether anything, file or folder, exists at the path.
	 */
	public static boolean isExist(String name) {
		if (name == null || "".equals(name)) {
			LOGGER.e("is exist?  the name is empty.");
			return false;
		}
		File file = new File(name);
		return file.exists();
	}

	public static Bitmap getHeadPic(String contentCode) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		return getBitmap(SystemStorage.getResourceRootPath() + contentCode + "/common/" + "head.lp", true);
	}

	public static Bitmap getBgPic(String contentCode) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		return getBitmap(SystemStorage.getResourceRootPath() + contentCode + "/common/" + "bg.lp");
	}

	public static Bitmap getBgPicTel(String contentCode) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		return getBitmapTel(SystemStorage.getResourceRootPath() + contentCode + "/common/" + "bg.lp");
	}

	public static Drawable getFirstBgPic(String contentCode) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		// Unlike the other image getters this decodes at full size and bypasses the bitmap cache,
		// returning a new Drawable on each call.
		return Drawable.createFromPath(SystemStorage.getResourceRootPath() + contentCode + "/common/"
				+ "firstBg.lp");

	}

	public static Bitmap getFirstPic(String contentCode) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		return getBitmap(SystemStorage.getResourceRootPath() + contentCode + "/common/" + "first.lp");
	}

	public static Bitmap getFirstPicTel(String contentCode) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		return getBitmapTel(SystemStorage.getResourceRootPath() + contentCode + "/common/" + "first.lp");
	}

	/**
	 * Same cache lookup and scaling as getBitmap(String), without logging the path; a missing file
	 * yields null and nothing is cached for it.
	 */
	public static Bitmap getBitmap(String path, boolean bige) {
		Bitmap b = null;

		if (path == null || "".equals(path)) {
			LOGGER.e("==the picture path is null==");
			return null;
		}

		File f = new File(path);
		if (f.exists()) {
			b = bitmaps.get(path);
			// A recycled cached bitmap, for example after release, counts as a miss and is decoded
			// again.
			if (b == null || b.isRecycled()) {
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					// The first pass only reads the dimensions into outWidth and outHeight,
					// without allocating pixels.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, o);

					o.inJustDecodeBounds = false;
					// Portrait or square images are scaled by height against 1280, landscape ones
					// by width against 800, using integer division. A 3000 high by 2000 wide image
					// gives 3000/1280 = 2, so every second pixel is kept, and a 1600 wide by 900
					// high image gives 1600/800 = 2. Anything under the limit divides to 0 and is
					// raised to 1, which is full size.
					int num = o.outHeight >= o.outWidth ? o.outHeight / 1280 : o.outWidth / 800;
					if (num < 1) {
						num = 1;
					}
					o.inSampleSize = num;

					o.inDither = false;
					o.inTempStorage = new byte[12 * 1024];
					o.inPurgeable = true;
					b = BitmapFactory.decodeFile(path, o);
				} catch (OutOfMemoryError e1) {
					LOGGER.e("OutOfMemoryError" + e1.toString());
					if (b != null) {
						b.recycle();
					}

					// On out-of-memory the whole shared cache is released to free memory and null
					// is returned; the failed path is not cached.
					release();
					b = null;
					return null;
				}

				bitmaps.put(path, b);
			}
		}

		return b;
	}

	/**
	 * Logs the path, then returns the cached bitmap for it or decodes and caches a downscaled
	 * copy; null when the path is empty or the file is missing.
	 */
	public static Bitmap getBitmap(String path) {
		Bitmap b = null;
		LOGGER.i("==the picture path==>" + path);

		if (path == null || "".equals(path)) {
			LOGGER.e("==the picture path is null==");
			return null;
		}

		File f = new File(path);
		if (f.exists()) {
			b = bitmaps.get(path);
			if (b == null || b.isRecycled()) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				try {
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, o);

					o.inJustDecodeBounds = false;
					// Same bounds as the other overload: 1280 by height or 800 by width.
					int num = o.outHeight >= o.outWidth ? o.outHeight / 1280 : o.outWidth / 800;
					LOGGER.w("sample = " + num);
					if (num < 1) {
						num = 1;
					}
					o.inSampleSize = num;

					o.inDither = false;
					o.inTempStorage = new byte[12 * 1024];
					o.inPurgeable = true;
					b = BitmapFactory.decodeFile(path, o);
				} catch (OutOfMemoryError e1) {
					LOGGER.e("===1=== OutOfMemoryError" + e1.toString());


					if (b != null && !b.isRecycled()) {
						b.recycle();
					}

					release();
					b = null;
					return null;
				}

				bitmaps.put(path, b);
			}
		}

		return b;
	}

	/**
	 * Variant for the tele-show screens with a smaller target size and 16-bit RGB_565 pixels,
	 * which take half the memory of the default ARGB_8888.
	 */
	public static Bitmap getBitmapTel(String path) {
		Bitmap b = null;
		LOGGER.i("==the picture path==>" + path);

		if (path == null || "".equals(path)) {
			LOGGER.e("==the picture path is null==");
			return null;
		}

		File f = new File(path);
		if (f.exists()) {
			b = bitmaps.get(path);
			if (b == null || b.isRecycled()) {
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, o);

					o.inJustDecodeBounds = false;
					// Example: a 2000 high by 1000 wide image gives 2000/960 = 2; a 1080 wide by
					// 720 high image gives 1080/540 = 2.
					int num = o.outHeight >= o.outWidth ? o.outHeight / 960 : o.outWidth / 540;
					LOGGER.w("sample = " + num);
					if (num < 1) {
						num = 1;
					}
					o.inSampleSize = num;

					o.inTempStorage = new byte[12 * 1024];
					o.inPurgeable = true;
					o.inDither = false;
					o.inInputShareable = true;
					o.inPreferredConfig = Bitmap.Config.RGB_565;
					LOGGER.d("getBitmapTel ==========1111111111111111");
					b = BitmapFactory.decodeFile(path, o);
					LOGGER.d("getBitmapTel ==========2222222222222222");
				} catch (OutOfMemoryError e1) {
					LOGGER.e("OutOfMemoryError");

					if (b != null) {
						b.recycle();
					}

					release();
					b = null;
					return null;
				}

				bitmaps.put(path, b);
			}
		}

		return b;
	}

	/**
	 * Every bitmap handed out earlier from the cache is recycled here, so callers must not draw
	 * one they still hold after this runs; the next request for its path decodes it again.
	 */
	public static void release() {
		Collection<Bitmap> bmValues = bitmaps.values();
		System.gc();
		for (Bitmap entryValue : bmValues) {
			if (entryValue != null && !entryValue.isRecycled()) {
				entryValue.recycle();
			}
		}

		bitmaps.clear();
	}

	/**
	 * Returns the button background names listed in the buttonAnimation section of the unpacked
	 * cartoon's descriptor, in parse order. The list is empty for an empty id, or while a .zip
	 * with that id still sits in the resource root. A NullPointerException during parsing returns
	 * whatever was gathered up to that point.
	 */
	public static List<String> checkCartoonId(String cartoonId) {
		List<String> btns = new ArrayList<String>();
		if (cartoonId == null || "".equals(cartoonId)) {
			return btns;
		}
		if (isHaveZip(cartoonId)) {
			return btns;
		}

		String cartoonPath = SystemStorage.getResourceRootPath() + cartoonId + "/";
		try {

			CartoonInfo mCartoonInfo = new AnimXmlParse(cartoonPath).getBasicData("buttonAnimation");
			List<BasicAnimInfo> BasicAnimInfos = mCartoonInfo.getBasicAnimationList();
			for (int i = 0; i < BasicAnimInfos.size(); i++) {
				String imagePathString = BasicAnimInfos.get(i).getButtonBg();
				btns.add(imagePathString);
			}
		} catch (NullPointerException e) {
		}

		return btns;
	}

	public static Bitmap getButtonBtm(String contentCode, String id) {
		if (contentCode == null || "".equals(contentCode)) {
			return null;
		}

		// The id is used as a file name, so id "play" loads common/play.lp.
		return getBitmap(SystemStorage.getResourceRootPath() + contentCode + "/common/" + id + ".lp");
	}

	/**
	 * Reads the value fresh from preferences on every call before returning it. Only nickName,
	 * contentCode, gender and notes can yield a value; any other key reloads notes, and the lookup
	 * for that key returns null.
	 */
	public String getLocalRes(String key) {
		if (mLocalRes == null) {
			mLocalRes = new HashMap<String, String>();
		}

		initLocalRes(key);
		return mLocalRes.get(key);
	}

	/**
	 * Opens user.xml once and reuses it. Defaults are an empty string, except "0" for contentCode.
	 * mLocalRes must already exist, which getLocalRes ensures.
	 */
	public void initLocalRes(String key) {
		if (mSharedP == null) {
			mSharedP = mContext.getSharedPreferences("user.xml", Context.MODE_PRIVATE);
		}

		if ("nickName".equals(key)) {
			mLocalRes.put("nickName", mSharedP.getString("nickName", ""));
		} else if ("contentCode".equals(key)) {
			mLocalRes.put("contentCode", mSharedP.getString("contentCode", "0"));
		} else if ("gender".equals(key)) {
			mLocalRes.put("gender", mSharedP.getString("gender", ""));
		} else {
			mLocalRes.put("notes", mSharedP.getString("notes", ""));
		}
	}

	/**
	 * Checks for the unpacked folder named fileName under the resource root, not for a .zip file.
	 */
	public static boolean isExistDefaultCartoonzip(String fileName) {
		return isExistByCode(fileName);
	}

	/**
	 * True while the packed archive named id plus .zip is present next to the content folders.
	 */
	public static boolean isHaveZip(String mId) {
		String path = SystemStorage.getResourceRootPath() + mId + ".zip";

		File f = new File(path);
		return f.exists();
	}

	public static Bitmap getCartoonHead(String contentCode) {
		// A head image saved in the cache folder takes priority; the content's common/head.lp is
		// the fallback.
		Bitmap b = getBitmap(SystemStorage.getCachePath() + contentCode + ".lp", true);
		if (b == null || b.isRecycled()) {
			b = getHeadPic(contentCode);
		}

		return b;
	}

	/**
	 * Checks the same two places in the same order as getCartoonHead, so a true result means one
	 * of them has a file to decode.
	 */
	public static boolean isCartoonHeadExist(String contentCode) {
		boolean isExist = false;
		if (!TextUtils.isEmpty(contentCode)) {
			String path = SystemStorage.getCachePath() + contentCode + ".lp";

			File f = new File(path);
			if (f.exists()) {
				isExist = true;
			} else {
				path = SystemStorage.getResourceRootPath() + contentCode + "/common/" + "head.lp";
				File f2 = new File(path);
				isExist = f2.exists();
			}
		}

		return isExist;
	}
}
