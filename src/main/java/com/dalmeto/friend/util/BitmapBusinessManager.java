package com.dalmeto.friend.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.BusinessResUtil;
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
 * Enum singleton that sets a friend's head as an ImageView background. It tries the memory cache,
 * then local files, then a download on an 8-thread pool. The key is the friend's PhoneShowURL:
 * without "/" it names a business head, with "/" a DIY head.
 */
public enum BitmapBusinessManager {
	INSTANCE;
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(BitmapBusinessManager.class);
	
	/** 线程池容量*/
	private static final int POOLSIZE = 8;
	
	/** 消息标识：加载完成*/
	private static final int LOADING_FINISH = 1000;
	
	/** 图片对应的url标识*/
	private Map<ImageView,String> mImageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	private int mDefaultResId = R.drawable.bm_default_head;
	
	/**
	 * Keys are held weakly, so an entry can vanish once its URL string is no longer referenced
	 * elsewhere.
	 */
	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());
	private final ExecutorService mPool=Executors.newFixedThreadPool(POOLSIZE);
	
	/**
	 * Only affects loads and releases made after the call; views already set keep their
	 * background.
	 */
	public void setPlaceholder(int resId) {
		mDefaultResId = resId;
	}
	
	/**
	 * 显示图片
	 * @param friend  头像标识不含"/"时获取业务头，否则获取个性装扮
	 * @param imageView
	 */
	public void loadBitmap(Friend friend,ImageView imageView){
		if (friend == null) {
			imageView.setBackgroundResource(mDefaultResId);
			return;
		}
		String url = friend.getPhoneShowURL();
		if (TextUtils.isEmpty(url)) {
			imageView.setBackgroundResource(mDefaultResId);
			return;
		}
		
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null && !bitmap.isRecycled()) {
			imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			return;
		} else if (!url.contains("/")) {
			// 获取业务头
			if (BusinessResUtil.isBusinessHeadExist(url)) {
				bitmap = BusinessResUtil.getBusinessHeadPic(url);
				if (bitmap != null && !bitmap.isRecycled()) {
					mCache.put(url, bitmap);
					imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					return;
				} else {
					imageView.setBackgroundResource(mDefaultResId);
					return;
				}
			} else {
				// If another view is already waiting on this url, the view is only registered. The
				// pending download paints every view mapped to the url, so one request serves them
				// all.
				imageView.setBackgroundResource(mDefaultResId);
				// 添加该url对应的视图，必须在子线程之前
				if (mImageViews.containsValue(url)) {
					mImageViews.put(imageView,url);
				} else {
					mImageViews.put(imageView,url);
					// 从服务器上获取
					queueFromServer(url, imageView, friend);
				}
				return;
			}
		} else {
			// 获取个性装扮
			String filename = SystemStorage.getFileNameFromURL(url);
			boolean isFriendHeadExist = BusinessResUtil.isBusinessDiyHeadExist(filename);
			if (isFriendHeadExist) {
				bitmap = BusinessResUtil.getBusinessDiyHead(filename);
				if (bitmap != null && !bitmap.isRecycled()) {
					mCache.put(url, bitmap);
					imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					return;
				} else {
					imageView.setBackgroundResource(mDefaultResId);
					return;
				}
			} else {
				// Same deduplication as for business heads: only the first view for a url starts a
				// download.
				imageView.setBackgroundResource(mDefaultResId);
				// 添加该url对应的视图，必须在子线程之前
				if (mImageViews.containsValue(url)) {
					mImageViews.put(imageView,url);
				} else {
					mImageViews.put(imageView,url);
					// 从服务器上获取
					queueFromServer(url, imageView, friend);
				}
				return;
			}
		}
	}
	
	/**
	 * 从服务器获取图片
	 * @param url
	 * @param imageView
	 * @param friend
	 */
	private void queueFromServer(final String url,final ImageView imageView,final Friend friend){
		// Created on the caller's looper, so loadBitmap must run on a thread with a looper,
		// normally the UI thread; views are then painted there.
		final Handler handler=new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case LOADING_FINISH:
					String tag = mImageViews.get(imageView);
					// Nothing happens if the requesting view has left the map (for example after
					// release) or the download returned null. The placeholder stays.
					if(tag!=null&&msg.obj!=null){
						Bitmap b = (Bitmap) msg.obj;
						if (b != null && !b.isRecycled()) {
							// Paints every view currently mapped to this url, not only the
							// requester. A view rebound to another url since the request is
							// skipped.
							Set<Map.Entry<ImageView,String>> set=mImageViews.entrySet();
							Iterator<Map.Entry<ImageView,String>> iter=set.iterator();
							while (iter.hasNext()) {
								Map.Entry<ImageView,String> entry=iter.next();
								if (url.equals(entry.getValue())) {
									entry.getKey().setBackgroundDrawable(new BitmapDrawable(b));
								}
							}
						}
					}
					mImageViews.values().removeAll(Collections.singleton(url));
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
	
	/**
	 * 从缓存中获取图片
	 * @param url
	 * @return
	 */
	private Bitmap getBitmapFromCache(String url) {
		// Returns null both for a missing key and for an entry already collected.
		return (mCache.containsKey(url)) ? mCache.get(url) : null;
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
			String url = friend.getPhoneShowURL();
			LOGGER.i("Begin to load image from server:url = " + url);
			// Paths with "/" are server-relative. UGCPicServlet is swapped for SmallUGCPicServlet
			// and TPF_URL is prepended.
			if (url.contains("/")) {
				url = url.replace("UGCPicServlet", "SmallUGCPicServlet");
				url = ServerUrl.TPF_URL + url;
				bitmap = BusinessResUtil.downloadBitmap(url, null);
			} else {
				url = friend.getPhotoAddress();
				bitmap = BusinessResUtil.downloadBitmap(url, friend.getPhoneShowURL());
			}
			// Tests the URL actually requested. For business heads that is the photo address, so
			// an empty one discards whatever came back.
			if (TextUtils.isEmpty(url)) {
				bitmap = null;
			} else if (bitmap != null && !bitmap.isRecycled()) {
				// 下载完成之后放进缓存
				mCache.put(friend.getPhoneShowURL(), bitmap);
			}
		} catch (Exception e) {
			// Any failure yields null, which the handler ignores.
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
		// Cached bitmaps are recycled before the map is cleared; registered views are then reset
		// to the placeholder.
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
