package com.dalmeto.friend.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Same scheme as BitmapBusinessManager, keyed by the friend's content code. Local heads come from
 * CartoonResUtil, and downloads use the photo address.
 */
public enum BitmapCartoonManager {
	INSTANCE;
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(BitmapCartoonManager.class);
	
	/** 线程池容量*/
	private static final int POOLSIZE = 8;
	
	/** 消息标识：加载完成*/
	private static final int LOADING_FINISH = 1000;
	
	/** 图片对应的url标识*/
	private Map<ImageView,String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	private int mDefaultResId = R.drawable.bm_default_head;
	
	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
	private final ExecutorService mPool=Executors.newFixedThreadPool(POOLSIZE);
	
	public void setPlaceholder(int resId) {
		mDefaultResId = resId;
	}
	
	/**
	 * Returns null for a missing key or for an entry already collected. Reading the cache starts
	 * no load.
	 */
	public Bitmap getBitmapFromCache(String contentCode) {
		return (mCache.containsKey(contentCode)) ? mCache.get(contentCode) : null;
	}
	
	/**
	 * 从服务器获取图片
	 * @param contentCode
	 * @param imageView
	 * @param friend
	 */
	private void queueFromServer(final String contentCode,final ImageView imageView,final Friend friend){
		// Bound to the caller's looper, so loadBitmap must be called from a looper thread,
		// normally the UI thread.
		final Handler handler=new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case LOADING_FINISH:
					String tag = mImageViews.get(imageView);
					if(tag != null && msg.obj != null){
						Bitmap b = (Bitmap) msg.obj;
						if (b != null && !b.isRecycled()) {
							// Every view currently mapped to this content code gets the bitmap,
							// including views that joined while the download ran.
							Set<Map.Entry<ImageView,String>> set=mImageViews.entrySet();
							Iterator<Map.Entry<ImageView,String>> iter=set.iterator();
							while (iter.hasNext()) {
								Map.Entry<ImageView,String> entry=iter.next();
								if (contentCode.equals(entry.getValue())) {
									entry.getKey().setBackgroundDrawable(new BitmapDrawable(b));
								}
							}
						}
					}
					mImageViews.values().removeAll(Collections.singleton(contentCode));
					break;
				default:
					break;
				}
			}
		};
		mPool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap b = downLoadBitmap(friend,handler);
				Message m = Message.obtain();
				m.what = LOADING_FINISH;
				m.obj = b;
				handler.sendMessage(m);
			}
		});
	}
	
	public void loadBitmap(Friend friend,ImageView imageView){
		if (friend == null) {
			imageView.setBackgroundResource(mDefaultResId);
			return;
		}
		String contentCode = friend.getContentCode();
		if (TextUtils.isEmpty(contentCode)) {
			imageView.setBackgroundResource(mDefaultResId);
			return;
		}
		
		Bitmap bitmap = getBitmapFromCache(contentCode);
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			return;
		} else if (CartoonResUtil.isCartoonHeadExist(contentCode)) {
			bitmap = CartoonResUtil.getCartoonHead(contentCode);
			if (bitmap != null && !bitmap.isRecycled()) {
				mCache.put(contentCode, bitmap);
				imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
				return;
			} else {
				imageView.setBackgroundResource(mDefaultResId);
				return;
			}
		} else {
			// Only the first view for a content code queues a download. Later views just register
			// and are painted when that download finishes.
			imageView.setBackgroundResource(mDefaultResId);
			// 添加该url对应的视图，必须在子线程之前
			if(mImageViews.containsValue(contentCode)){
				mImageViews.put(imageView,contentCode);
			}else{
				mImageViews.put(imageView,contentCode);
				// 从服务器上获取
				queueFromServer(contentCode, imageView, friend);
			}
			return;
		}
	}
	
	/**
	 * 从服务器下载图片
	 * @param friend
	 * @param handler
	 * @return
	 */
	private Bitmap downLoadBitmap(Friend friend,Handler handler){
		Bitmap bitmap = null;
		try {
			String url = friend.getPhotoAddress();
			// An empty photo address means no download. The handler then leaves the placeholder.
			if (TextUtils.isEmpty(url)) {
				bitmap = null;
			} else {
				LOGGER.i("Begin to load image from server:url = " + url);
				// The content code is passed along and is also the cache key, so later loads hit
				// the cache.
				bitmap = BusinessResUtil.downloadBitmap(url, friend.getContentCode());
				if (bitmap != null && !bitmap.isRecycled()) {
					// 下载完成之后放进缓存
					mCache.put(friend.getContentCode(), bitmap);
				}
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * 销毁内存中的所有图片。
	 */
	public void release(){
		
		// 清除内存缓存
		synchronized (mCache) {
			Collection<Bitmap> bs = mCache.values();
			// Cached bitmaps are recycled before clearing; registered views then fall back to the
			// placeholder.
			for (Bitmap bitmap : bs) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mCache.clear();
		}
		
		// 释放ImageView引用
		Set<Map.Entry<ImageView,String>> set=mImageViews.entrySet();
		Iterator<Map.Entry<ImageView,String>> iter=set.iterator();
		while (iter.hasNext()) {
			Map.Entry<ImageView,String> entry=iter.next();
			entry.getKey().setBackgroundResource(mDefaultResId);
		}
		mImageViews.clear();
	}
}
