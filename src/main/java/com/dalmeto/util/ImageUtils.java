package com.dalmeto.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.IOException;

/**
 * 图片工具类: turns a decoded picture upright by the EXIF orientation of the file it came from.
 */
public final class ImageUtils {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ImageUtils.class);

	private ImageUtils() {
	}

	/**
	 * Rotates the bitmap by the EXIF orientation of the file at path (90, 180 or 270 degrees).
	 * The source bitmap is never recycled: the caller compares the result with it and recycles
	 * what it no longer needs.
	 * 
	 * @param bitmap the picture decoded from path
	 * @param path the file the picture was decoded from
	 * @return a new, rotated bitmap; or bitmap itself when it needs no rotation, when the file
	 *         has no orientation or cannot be read, or when rotating runs out of memory
	 */
	public static Bitmap rotate(Bitmap bitmap, String path) {
		if (bitmap == null || bitmap.isRecycled()) {
			return bitmap;
		}
		int degree = getExifDegree(path);
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			LOGGER.i("rotate " + degree + " degrees: " + path);
			return rotated != null ? rotated : bitmap;
		} catch (OutOfMemoryError e) {
			LOGGER.e("rotate: out of memory, picture kept as it is", e);
			return bitmap;
		}
	}

	/**
	 * The local file of a call show, mapped as BusinessResUtil.getTeleShow does: a URL (it holds
	 * "/") → &lt;resource root&gt;teleshow/&lt;text after the last '='&gt;; a content code →
	 * &lt;resource root&gt;&lt;code&gt;/teleshow.lp, or its first frame image/0001.lp when there is
	 * no teleshow.lp.
	 * 
	 * @param codeOrUrl content code or download URL
	 * @return the path, or null for a null or empty argument
	 */
	public static String getPath(String codeOrUrl) {
		if (codeOrUrl == null || "".equals(codeOrUrl)) {
			return null;
		}
		String root = SystemStorage.getResourceRootPath();
		if (codeOrUrl.contains("/")) {
			String fileName = codeOrUrl.substring(codeOrUrl.lastIndexOf("=") + 1);
			return root + "teleshow/" + fileName;
		}
		String path = root + codeOrUrl + "/teleshow.lp";
		if (!new File(path).exists()) {
			String firstFrame = root + codeOrUrl + "/image/0001.lp";
			if (new File(firstFrame).exists()) {
				path = firstFrame;
			}
		}
		return path;
	}

	/**
	 * Clockwise degrees the EXIF orientation of the file asks for; 0 when there is none.
	 */
	private static int getExifDegree(String path) {
		if (path == null || !new File(path).isFile()) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			LOGGER.w("getExifDegree: cannot read " + path, e);
		} catch (RuntimeException e) {
			LOGGER.w("getExifDegree: bad exif in " + path, e);
		}
		return 0;
	}
}
