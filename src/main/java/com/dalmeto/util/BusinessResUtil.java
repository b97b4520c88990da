/*
 * Loads, checks and stores bitmap resources for tele-show, background and head images. Each one is
 * resolved to a file under the resource root or the cache directory given by SystemStorage. A
 * tele-show key is either a content code, which maps to files inside that code's folder, or a URL,
 * whose text after the last "=" names a file in the shared teleshow folder. saveToTeleshow and
 * downloadBitmap fill these folders, the get and exist methods read them, and paths built from
 * URLs are checked with isInsideDir before use. getServerBitmap and getLocalBitmap shrink
 * oversized bitmaps through getZoomBitmap, which scales and center-crops.
 */
package com.dalmeto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 商业资源加载工具类
 */
public final class BusinessResUtil {
	
	private static final String TAG = "BusinessResUtil";
	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(BusinessResUtil.class);
	
	/** 图形化处理的压缩质量*/
	public static final int QUALITY = 65;
	
	private BusinessResUtil() {
	}
	
	/**
	 * 获取电视秀的第一帧
	 * @param codeOrUrl 内容码或者网络连接
	 * @return Bitmap 电视秀的第一帧
	 */
	public static Bitmap getTeleShow(String codeOrUrl) {
		// Returns null for an empty key, for a URL whose name resolves outside the teleshow
		// folder, or when no candidate file decodes; for a content code teleshow.lp is tried first
		// and the first frame image/0001.lp is the fallback.
		Bitmap teleImage = null;
		String pathname = "";
		if (codeOrUrl == null || "".equals(codeOrUrl)) {
			logger.e("==the codeOrUrl is null=");
		} else {
			if (codeOrUrl.contains("/")) { //为远程url
				// The part after the last "=" is the file name, so a URL ending in "?id=abc.lp"
				// gives "abc.lp"; with no "=" the index is -1 and the whole string is used.
				String fileName = codeOrUrl.substring(codeOrUrl.lastIndexOf("=")+1, codeOrUrl.length());
				pathname = SystemStorage.getResourceRootPath() + "teleshow/" + fileName;
				// The canonical-path check keeps names containing ".." from reading outside the
				// teleshow folder.
				if (isInsideDir(SystemStorage.getResourceRootPath() + "teleshow/", new File(pathname))) {
					teleImage = CartoonResUtil.getBitmap(pathname);
				}
			} else { //为本地内容码
				pathname = SystemStorage.getResourceRootPath() + codeOrUrl + "/teleshow.lp";
				teleImage = CartoonResUtil.getBitmap(pathname);
				if (teleImage == null) {
					pathname = SystemStorage.getResourceRootPath() + codeOrUrl + "/image/0001.lp";
					teleImage = CartoonResUtil.getBitmap(pathname);
				}
			}
		}
		return teleImage;
	}
	
	/**
	 * 判断电视秀的文件资源是否存在
	 * @param codeOrUrl 内容码或者网络连接
	 * @return boolean true 存在 false 不存在
	 */
	public static boolean isExistTeleShow(String codeOrUrl) {
		if (TextUtils.isEmpty(codeOrUrl)) {
			logger.e("==the codeOrUrl is null=");
			return false;
		} else {
			boolean flag = false;
			
			// An unpacked show, meaning a folder holding gif.xml and an image subfolder, counts as
			// present before the single-file forms are checked.
			String pathname = SystemStorage.getResourceRootPath() + codeOrUrl + "/";
			if (new File(pathname).exists() && new File(pathname + "gif.xml").exists() && new File(pathname + "image").exists()) {
				flag = true;
			} else {
				// Resolves the same single-file paths that getTeleShow reads.
				if (codeOrUrl.contains("/")) { //为远程url
					String fileName = codeOrUrl.substring(codeOrUrl.lastIndexOf("=")+1, codeOrUrl.length());
					pathname = SystemStorage.getResourceRootPath() + "teleshow/" + fileName;
				} else { //为本地内容码
					pathname = SystemStorage.getResourceRootPath() + codeOrUrl + "/teleshow.lp";
				}
				
				File f = new File(pathname);
				if (f.exists()) {
					flag = true;
				}
			}
			
			return flag;
		}
	}
	
	/**
	 * 保存程序缓存目录teleshow下
	 * @param file 原始文件 
	 * @param url 下载地址
	 * @return true 成功 false 失败
	 */
	public static boolean saveToTeleshow(File file, String url) {
		// A null source file is reported as success since there is nothing to copy, while an empty
		// url fails.
		if (file == null) {
			return true;
		} else {
			if (url == null || "".equals(url)) {
				logger.e("==the file or url is null=");
				return false;
			} else {
				boolean success = false;
				String fileName = "";
				// Only URLs containing "/" get a target name under the teleshow folder, using the
				// same after-last-"=" rule as getTeleShow.
				if (url.contains("/")) {
					fileName = url.substring(url.lastIndexOf("=")+1, url.length());
					fileName = SystemStorage.getResourceRootPath() + "teleshow/" + fileName;

				}
				
				/** 判断缓存文件夹是否存在，不存在则进行创建 */
				File root = new File(SystemStorage.getResourceRootPath() + "teleshow/");
				// The folder must exist before the target file can be created or written.
				if(!root.exists()){
					root.mkdirs();
				}
				
				File f = new File(fileName);
				// Rejects targets whose canonical path is not strictly below the teleshow folder.
				if (!isInsideDir(SystemStorage.getResourceRootPath() + "teleshow/", f)) {
					logger.e("==the file name is invalid=");
					return false;
				}
				if (!f.exists()) {
					try {
						// The empty file is created here only when SystemStorage reports more than
						// 10 free; opening the output stream below also creates it if still
						// missing.
						double freesize = SystemStorage.getAvailableSpaceOnSdcard();
						if (freesize > 10) {
							f.createNewFile();
						}
					} catch (IOException e) {
						logger.e("IOException", e);
						return false;
					}
				}
				
				FileInputStream fis = null;
				FileOutputStream out = null;
				try {
					fis = new FileInputStream(file);
					out = new FileOutputStream(fileName);
					// The whole source is copied through one buffer sized by available(), so the
					// file is held fully in memory during the copy.
					byte read[] = new byte[fis.available()];
					fis.read(read);
					out.write(read);
					success = true;
				} catch (FileNotFoundException e) {
					logger.e("FileNotFoundException", e);
					success = false;
				} catch (IOException e) {
					logger.e("IOException", e);
					success = false;
				} finally {
					// Both streams are closed whatever happened, with the output flushed first.
					try {
						if (fis != null) {
							fis.close();
						}
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
						logger.e("IOException", e);
					}
				}
				
				return success;
			}

		}
	}
	
	/**
	 * 获取Teleshow文件夹下的列表文件夹
	 * @return ArrayList<filename>
	 */
	public static ArrayList<String> getDIYShowList(){
		// Returns the names of every entry in the teleshow folder, or null rather than an empty
		// list when that folder is absent or not a directory.
		ArrayList<String> diys = new ArrayList<String>();
		
		String dirpath = SystemStorage.getResourceRootPath() + "teleshow/";
		File dir = new File(dirpath);
		if(dir.exists() && dir.isDirectory()){
			File[] diysfiles = dir.listFiles();
			for(File f : diysfiles){
				diys.add(f.getName());
			}
		}else{
			diys = null;
		}
		return diys;
	}
    
	/**
	 * 从资源根目录下的 contentCode/image/bg.lp 读取背景图片
	 * @param contentCode 商品码
	 * @return Bitmap 商业化主页背景图片
	 */
	public static Bitmap getBusinessBgPic(String contentCode) {
		Bitmap bgImage = null;
		String pathname = "";
		if (contentCode == null || "".equals(contentCode)) {
			//the contentCode is null
		} else {
			// Returns null for an empty code, otherwise whatever CartoonResUtil decodes from
			// bg.lp.
			pathname = SystemStorage.getResourceRootPath() + contentCode + "/image/bg.lp";
			bgImage = CartoonResUtil.getBitmap(pathname);
		}
		return bgImage;
	}

	/**
	 * 获取本地的图片
	 * @param picName 图片名称
	 * @return Bitmap 自定义图片
	 */
	public static Bitmap getBusinessDiyHead(String picName) {
		Bitmap headImage = null;
		String pathname = "";
		if (picName == null || "".equals(picName)) {
			//the picName is null
		} else {
			// picName is appended to the cache path as given, so it carries its own extension.
			pathname = SystemStorage.getCachePath() + picName;
			logger.i("getBusinessDiyHead=="+pathname);
			headImage = CartoonResUtil.getBitmap(pathname, true);
		}
		return headImage;
	}
	
	/**
	 * 判断DIYShow文件是否存在
	 * @param picName 图片名称
	 * @return true 存在 false 不存在
	 */
	public static boolean isBusinessDiyHeadExist(String picName) {
		boolean flag = false;
		if (picName == null || "".equals(picName)) {
			//the picName is null
		} else {
			// Checks the same cache path that getBusinessDiyHead reads.
			String pathname = SystemStorage.getCachePath() + picName;
			File f = new File(pathname);
			flag = f.exists();
		}
		return flag;
	}
	
	/**
	 * 校验商品码的有效性，有效则返回true，否则，返回false
	 */
	public static boolean checkDIYContentCode(String contentCode){
		// Only the ".lp" suffix is checked: "abc.lp" passes and "abc" fails.
		if(contentCode.endsWith(".lp")){
			return true;
		}
		return false;
	}
    
    /**
     * 先从缓存目录读取 contentCode.lp，读取失败再从资源根目录读取 contentCode/image/head.lp
     * @param contentCode 内容码
     * @return Bitmap 缓存图片
     */
    public static Bitmap getBusinessHeadPic(String contentCode) {
		Bitmap headImage = null;
		String pathname = "";
		if (contentCode == null || "".equals(contentCode)) {
			//the contentCode is null
		} else {
			// The cached copy, which downloadBitmap writes as contentcode + ".lp" when its URL has
			// no "=", wins; a null or recycled result falls back to the packaged head.lp in the
			// code's folder.
			pathname = SystemStorage.getCachePath() + contentCode + ".lp";
			headImage = CartoonResUtil.getBitmap(pathname, true);
			if(headImage == null || headImage.isRecycled()){
				pathname = SystemStorage.getResourceRootPath() + contentCode + "/image/head.lp";
				headImage = CartoonResUtil.getBitmap(pathname, true);
			}
		}
		return headImage;
	}
    
    /**
	 * 判断缓存头像文件是否存在
	 * @param contentCode 图片名称
	 * @return true 存在 false 不存在
	 */
	public static boolean isBusinessHeadExist(String contentCode) {
		boolean flag = false;
		if (TextUtils.isEmpty(contentCode)) {
			//the contentCode is null
		} else {
			// Mirrors the two lookups of getBusinessHeadPic, cache first and resource folder
			// second.
			String pathname = SystemStorage.getCachePath() + contentCode + ".lp";
			File f = new File(pathname);
			if (f.exists()) {
				flag = true;
			} else {
				pathname = SystemStorage.getResourceRootPath() + contentCode + "/image/head.lp";
				f = new File(pathname);
				if (f.exists()) {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 下载网络图片，并且保存至本地缓存目录；缓存中已存在则直接读取
	 * @param netUrl 图片地址，最后一个"="之后的部分作为文件名
	 * @param contentcode 地址中没有"="时用于生成保存图片的文件名
	 * @return Bitmap
	 */
	public static Bitmap downloadBitmap(String netUrl, String contentcode){
    	Bitmap bitmap = null;
    	try {
			String fileUrl = null;
			/** url中最后一个=之后为文件名 */
			if(!TextUtils.isEmpty(netUrl) && netUrl.contains("=")){
				int position = netUrl.lastIndexOf("=");
				fileUrl = netUrl.substring(position + 1);
			} else if(TextUtils.isEmpty(contentcode)){
				return null;
			} else{
				fileUrl = contentcode + ".lp";
			}
			// The cache folder is created before any file in it is opened.
			File storeFile = new File(SystemStorage.getCachePath());
	        if(!storeFile.exists()){ //不存在则创建
	        	storeFile.mkdirs();
	        }
	        File tempFile = new File(SystemStorage.getCachePath() + fileUrl);
	        // Returns null instead of touching a file whose canonical path leaves the cache
	        // folder.
	        if(!isInsideDir(SystemStorage.getCachePath(), tempFile)){
	        	return null;
	        }
	        // An existing cache file is decoded without any network access, so a cached image is
	        // not refreshed by this method.
	        if(tempFile.exists()){
	        	bitmap = CartoonResUtil.getBitmap(SystemStorage.getCachePath() + fileUrl, true);
	        } else{
	        	FileOutputStream fos = null;
	        	try {
					URL imageUrl = new URL(netUrl);
					// If decoding yields null, nothing is written and null is returned.
					bitmap = BitmapFactory.decodeStream((InputStream)imageUrl.getContent());
					// Only a successfully decoded image is written, as lossless PNG, so the next
					// call decodes the same pixels from cache.
					if (bitmap != null) {
						fos = new FileOutputStream(tempFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
					}
				} catch (MalformedURLException e) {
					// 地址无效，返回当前结果
				} catch (IOException e) {
					// 下载或写入失败，返回当前结果
				} finally{
					if(fos != null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	        }
		} catch (Exception e) {
			// Any other exception from path building, reading or decoding discards the result and
			// returns null.
			logger.e("BusinessResUtil downloadBitmap() err");
			bitmap = null;
		}
    	return bitmap;
	}

	/**
	 * 获取服务器端的bitmap：图片宽高不能超过服务器画布的宽和高
	 */
	public static Bitmap getServerBitmap(Bitmap bitmap) {
		if(bitmap == null){
			return null;
		} else{
			// Fixed server canvas of 800 by 1280; only bitmaps exceeding it in either dimension go
			// to getZoomBitmap, so 1600x2000 comes back as 800x1280.
			int serverWidth = 800;
			int serverHeight = 1280;
			int mWidth = bitmap.getWidth();
			int mHeight = bitmap.getHeight();
			if(mWidth > serverWidth || mHeight > serverHeight){
				bitmap = getZoomBitmap(bitmap, serverWidth, serverHeight);
			} 
			return bitmap;
		}
	}
	
	/**
	 * 获取本地的bitmap：图片宽高超过屏幕可用区域或宽度不小于640时进行裁剪
	 */
	public static Bitmap getLocalBitmap(Bitmap bitmap){
		if(bitmap == null){
			return null;
		} else{
			// Usable height is the screen height minus the status bar.
			int localWidth = AppContext.getInstance().getScreenWidth();
			int localHeight = AppContext
					.getInstance().getScreenHeight() 
					- AppContext.getInstance().getStatusBarHeight();
			int mWidth = bitmap.getWidth();
			int mHeight = bitmap.getHeight();
			// A width of 640 or more sends the bitmap to getZoomBitmap even if it fits, e.g.
			// 640x400 on a 720-wide screen, which comes back unchanged because no side exceeds the
			// limits.
			if(mWidth > localWidth || mHeight > localHeight || mWidth >= 640){
				bitmap = getZoomBitmap(bitmap, localWidth, localHeight);
			}
			return bitmap;
		}
	}

	private static boolean isInsideDir(String dirPath, File f) {
		try {
			// Both paths are canonicalised so "..", "." and symbolic links resolve before
			// comparing.
			String base = new File(dirPath).getCanonicalPath();
			String target = f.getCanonicalPath();
			// Appending the separator stops a sibling such as "teleshow2" from matching
			// "teleshow", and the folder itself does not count as inside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private static Bitmap getZoomBitmap(Bitmap bitmap, int sWidth, int sHeight) {
		//图像等比例裁剪
		Bitmap bitmap01 = null, bitmap02 = null, bitmap03 = null;
		// A zero target size returns null before any ratio is computed.
		if (bitmap == null || sWidth == 0 || sHeight == 0) {
			return null;
		} else {
			try {
				int mWidth = bitmap.getWidth();
				int mHeight = bitmap.getHeight();
				logger.d("enter mWidth=" + mWidth + " mHeight=" + mHeight);
				// When both sides are too large, the image is scaled by the larger ratio so it
				// covers the target, then the overflow is cut equally from both edges; 1600x2000
				// into 800x1280 gives ratios 0.5 and 0.64, scales by 0.64 to 1024x1280, then cuts
				// 112 from left and right to reach 800x1280.
				if ((mWidth > sWidth) && (mHeight > sHeight)) { //首先按比例裁剪
					// 计算缩放比例
					float scaleWidth = ((float) sWidth) / mWidth;
					float scaleHeight = ((float) sHeight) / mHeight;
					// 取得想要缩放的matrix参数
					Matrix matrix = new Matrix();
					if (scaleWidth < scaleHeight) {
						matrix.postScale(scaleHeight, scaleHeight);
					} else {
						matrix.postScale(scaleWidth, scaleWidth);
					}
					// 得到新的图片
					bitmap01 = Bitmap.createBitmap(bitmap, 0, 0, mWidth,
							mHeight, matrix, false);
					if (bitmap01 != null) {
						int width = bitmap01.getWidth();
						int height = bitmap01.getHeight();
						logger.d("matrix width=" + width + "  height=" + height);

						if (width > sWidth) { //第一次裁剪宽度
							int cutWidth = (width - sWidth) / 2;
							bitmap02 = Bitmap.createBitmap(bitmap01, cutWidth, 0, sWidth,
									height);
							bitmap03 = bitmap02;
							logger.d("matrix--> too wide-->");
						}

						if (height > sHeight) { //第二次裁剪高度
							// The height crop starts from the width-cropped image when one was
							// made.
							Bitmap src = (bitmap02 != null) ? bitmap02 : bitmap01;
							int cutHeight = (height - sHeight) / 2;
							bitmap03 = Bitmap.createBitmap(src, 0, cutHeight, src.getWidth(),
									sHeight);
							logger.d("matrix--> too high-->");
						}
					}
				} else {//直接裁剪
					// With at most one side too large there is no scaling, and the else-if crops
					// at most one side, width first: 900x600 into 800x1280 loses 50 pixels on each
					// side to become 800x600.
					if (mWidth > sWidth) { //直接裁剪宽度
						int cutWidth = (mWidth - sWidth) / 2;
						bitmap03 = Bitmap.createBitmap(bitmap, cutWidth, 0,
								sWidth, mHeight);
						logger.d("too wide-->");
					} else if (mHeight > sHeight) { //直接裁剪高度
						int cutHeight = (mHeight - sHeight) / 2;
						bitmap03 = Bitmap.createBitmap(bitmap, 0, cutHeight,
								mWidth, sHeight);
						logger.d("too high-->");
					}
				}

				// Nothing was scaled or cropped, so the input bitmap itself is returned.
				if (bitmap03 == null) {
					bitmap03 = bitmap;
				}
				logger.d("bitmap03 = " + bitmap03);
			} catch (OutOfMemoryError e) {
				logger.e("OutOfMemoryError" , e);
				// On running out of memory the method asks for a collection and returns null.
				System.gc();
				return null;
			} catch (Exception e) {
				logger.e("Exception" , e);
				return null;
			} finally {
				// Intermediates are recycled here: bitmap02 is kept only when it is the returned
				// image, and bitmap01 is recycled whenever it exists and is not yet recycled.
				if ((bitmap02 != null) && !bitmap02.isRecycled()
						&& !bitmap02.equals(bitmap03)) {
					logger.d("bitmap02 recyle");
					bitmap02.recycle();
				}

				if ((bitmap01 != null) && !bitmap01.isRecycled()) {
					logger.d("bitmap01 recyle");
					bitmap01.recycle();
				}
			}

			return bitmap03;
		}
	}
}
