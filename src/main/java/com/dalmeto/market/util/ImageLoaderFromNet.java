/*
 * Downloads bitmaps over HTTP in the background and keeps them in a map keyed by URL. A request is
 * posted as a message to a dispatcher thread, which forwards a copy to one of ten worker threads
 * in turn. The worker decodes the stream, stores a successful bitmap, and calls the callback on
 * that worker thread, not the UI thread. getBitmapByUrl returns a stored bitmap at once, or null
 * after queuing a load. Locks on mBitmaps and mThreads guard the state the threads share.
 */
package com.dalmeto.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ImageLoaderFromNet {

	private HashMap<String, Bitmap> mBitmaps;
	private ArrayList<Handler> mThreads;
	private HandlerThread[] mHts;
	private HandlerThread mHt;
	private Handler mHandler;
	private static final String LOG_TAG = "ImageLoaderFromNet";
	private static final int MAX_COUNT = 10;
	private static final ImageLoaderFromNet LOADER = new ImageLoaderFromNet();

	public interface OnLoadedCallback {
		public void onLoaded(Bitmap bitmap, String url, int... position);
	}

	private class LoadBean {
		public String mUrl;
		public OnLoadedCallback mCallback;
	}

	private class LoadHandler extends Handler {
		public LoadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			LoadBean lb = (LoadBean) msg.obj;
			String url = lb.mUrl;
			// When the two-argument loadBitmap is used, arg1 is -1, and the callback receives it
			// as its single position value.
			int position = msg.arg1;
			OnLoadedCallback callback = lb.mCallback;
			Bitmap b = getBitmapByUrl(url);

			// A failed download produces no callback, so callers hear nothing about failures.
			if (callback != null && b != null) {
				callback.onLoaded(b, url, position);
			}
		}
	}

	public static ImageLoaderFromNet getImageLoader() {
		return LOADER;
	}

	/**
	 * Each instance starts eleven HandlerThreads: ten workers plus one dispatcher.
	 */
	public ImageLoaderFromNet() {
		mBitmaps = new HashMap<String, Bitmap>();
		mThreads = new ArrayList<Handler>(MAX_COUNT);

		mHts = new HandlerThread[MAX_COUNT];
		HandlerThread ht = null;
		Handler mh = null;
		for (int i = 0; i < MAX_COUNT; i++) {

			ht = new HandlerThread(ImageLoaderFromNet.class.getName() + i);
			ht.start();
			mHts[i] = ht;
			mh = new LoadHandler(ht.getLooper());
			mThreads.add(mh);
		}

		mHt = new HandlerThread(ImageLoaderFromNet.class.getName());
		mHt.start();

		// Dispatches each request to the worker handlers in round-robin order
		mHandler = new Handler(mHt.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				synchronized (mThreads) {
					// A copy is sent because the Looper recycles msg once handleMessage returns.
					// Removing the head and appending it rotates the list, so with ten workers the
					// 1st and 11th requests both go to worker 0.
					Handler h = mThreads.remove(0);
					h.sendMessage(Message.obtain(msg));
					mThreads.add(h);
				}
			}
		};
	}

	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		release();
	}

	public void release() {
		// Only queued requests are dropped; a download already running still finishes and stores
		// its bitmap after the clear below.
		mHandler.removeCallbacksAndMessages(null);
		synchronized (mThreads) {
			for (Handler h : mThreads) {
				h.removeCallbacksAndMessages(null);
			}
		}

		synchronized (mBitmaps) {
			Collection<Bitmap> c = mBitmaps.values();
			for (Bitmap bitmap : c) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mBitmaps.clear();
		}
		System.gc();
	}

	private Bitmap getBitmapByUrl(String url) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		HttpURLConnection httpConn = null;
		try {
			URL location;

			location = new URL(url);

			httpConn = (HttpURLConnection) location.openConnection();
			inputStream = httpConn.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;

				System.gc();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		// Failed decodes are not stored, so a later request for the same URL tries the download
		// again.
		if (bitmap == null) {
			bitmap = null;
		} else {
			synchronized (mBitmaps) {
				mBitmaps.put(url, bitmap);
			}
		}
		return bitmap;
	}

	public Bitmap getBitmapByUrl(String url, OnLoadedCallback callback) {
		Bitmap bitmap;
		synchronized (mBitmaps) {
			bitmap = mBitmaps.get(url);
		}
		// No pending request is tracked, so two calls for one URL before the first finishes queue
		// two downloads, and the later result replaces the earlier one.
		if (bitmap == null) {
			loadBitmap(url, callback);
		}
		return bitmap;
	}

	private void loadBitmap(String url, OnLoadedCallback callback) {
		loadBitmap(url, callback, -1);
	}

	private void loadBitmap(String url, OnLoadedCallback callback, int postion) {
		// A null or empty URL is dropped silently, with no callback.
		if (url == null || url.equals("")) {
			return;
		}
		LoadBean lb = new LoadBean();
		lb.mUrl = url;
		lb.mCallback = callback;
		Message msg = Message.obtain();
		msg.obj = lb;
		msg.arg1 = postion;

		mHandler.sendMessage(msg);

	}

}
