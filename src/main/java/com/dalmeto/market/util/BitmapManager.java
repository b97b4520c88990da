/*
 * Loads images into ImageViews by checking an in-memory map first, and otherwise showing a
 * placeholder and downloading on a pool of ten threads. Results return through a Handler bound to
 * the thread that queued the job, so views are only touched there. mImageViews holds the key most
 * recently requested for each view, so a download that finishes after its view was given another
 * image is ignored. The placeholder id must be set before loading, or views get resource 0.
 */
package com.dalmeto.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum BitmapManager {
	INSTANCE;
	private static final DalmeToLogger LOGGER=DalmeToLoggerFactory.getDalmeToLogger(BitmapManager.class);
	/**
	 * Both maps use weak keys, so an entry may disappear once nothing else references its key
	 * object; a missing entry simply leads to another download.
	 */
	private Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
	private final ExecutorService mPool = Executors.newFixedThreadPool(10);
	private int mPlaceholder;
	public String setnewurl(String url,String contentcode) {
		String aa=contentcode+(url.substring(url.lastIndexOf(".")));
		return  (aa.substring(0,aa.lastIndexOf(".")))+".lp";
	}
	public void setPlaceholder(int placeholderResId) {
		mPlaceholder = placeholderResId;
	}
	public Bitmap getBitmapFromCache(String url,String contentcode) {
		String newurl=setnewurl(url, contentcode);
		return mCache.containsKey(newurl) ? mCache.get(newurl) : null;
	}
	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
	 * thread that has one, and handleMessage then runs on that same thread.
	 */
	public void queueJob(final String url, final ImageView imageView,final String contentcode) {
		/* Create handler in UI thread. */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A view rebound to another key since this job was queued keeps its newer request
				// instead of this result.
				String tag = mImageViews.get(imageView);
				if (tag != null && tag.equals(setnewurl(url,contentcode))) {
					Bitmap bmp = (Bitmap) msg.obj;
					if (bmp == null || bmp.isRecycled()) {
						imageView.setImageResource(mPlaceholder);
					} else {
						imageView.setImageBitmap(bmp);
					}
				}
			}
		};
		/* Submit job to thread pool. */
		mPool.submit(new Runnable() {
			public void run() {
				Bitmap bmp = BusinessResUtil.downloadBitmap(url,contentcode);
				Message message = Message.obtain();
				if (bmp != null&&!bmp.isRecycled()) {
					message.obj = bmp;
					mCache.put(setnewurl(url,contentcode), bmp);
				}
				// The message is sent even when the download failed, with obj left null, so the
				// view falls back to the placeholder.
				handler.sendMessage(message);
			}
		});
	}

	public void loadBitmap(String url, ImageView imageView,String contentcode) {
		String newurl=setnewurl(url,contentcode);
		mImageViews.put(imageView, newurl);
		// Passing the already derived key is harmless, because re-deriving "C1.lp" with "C1" gives
		// "C1.lp" again.
		Bitmap bitmap = getBitmapFromCache(newurl, contentcode);
		/* There is cached image. */
		if (bitmap != null&&!bitmap.isRecycled()) {
			imageView.setImageBitmap(bitmap);
		} else {
			/* Place holder for image. */
			imageView.setImageResource(mPlaceholder);
			queueJob(url, imageView,contentcode);
		}
	}
	private Bitmap downloadBitmap(String url, String contentcode) {
		Bitmap bitmap = null;
		FileOutputStream fos = null;
		File myFile = null;
		try {
			// The file cached on storage is read first, and the network is used only when it
			// yields no bitmap.
			bitmap = CartoonResUtil.getBitmap(SystemStorage.getCachePath()+setnewurl(url, contentcode), true);
			if (bitmap != null) {
				LOGGER.d("SD 有  图片"+SystemStorage.getCachePath()+setnewurl(url, contentcode));
			} else {
				bitmap=BitmapFactory.decodeStream((InputStream)new URL(url).getContent());
				File sdCardDir = new File(SystemStorage.getCachePath());
				if (!sdCardDir.exists()) {
					sdCardDir.mkdirs();
				}
				myFile = new File(SystemStorage.getCachePath()+setnewurl(url, contentcode));
				LOGGER.d("SD 没有    图片"+SystemStorage.getCachePath()+setnewurl(url, contentcode));
				if (!myFile.exists()&&SystemStorage.getAvailableSpaceOnSdcard()>10) {
					myFile.createNewFile();
				}
				fos = new FileOutputStream(myFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			mCache.put(setnewurl(url, contentcode), bitmap);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Removes a partly written cache file so a later read does not find a truncated image.
			if (myFile != null) {
				myFile.delete();
			}
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	public void release() {
		// Iterating a synchronizedMap's values view needs a manual lock on the map, or a
		// concurrent put could break the loop.
		synchronized (mCache) {
			Collection<Bitmap> c = mCache.values();
			for (Bitmap bitmap : c) {
				if (bitmap != null&&!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mCache.clear();
		}
		mImageViews.clear();
		System.gc();
	}
}
