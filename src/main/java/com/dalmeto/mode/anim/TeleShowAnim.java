/*
 * Plays a call-show animation onto a SurfaceHolder from a list of entries, each a resource
 * directory or a single image, on one background HandlerThread. doAnim sends a message whose
 * handler loads the current entry's frame paths through getPngList, then posts either mAnimThread
 * or, when nothing can be played, mDefaultAnimThread. Each runnable draws one frame and reposts
 * itself. mAnimThread moves to the next entry once that entry's lastTime has passed, wrapping to
 * the first. The static needPause and mIsStop flags, with ALL_ANIM_LOCKER, let pausePlayAnim,
 * continuePlayAnim and stopAllAnim act on every instance.
 */
package com.dalmeto.mode.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dalmeto.R;
import com.dalmeto.call.ui.CallSurfaceView;
import com.dalmeto.mode.info.Info;
import com.dalmeto.util.AnimXmlParse;
import com.dalmeto.util.TelShowUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.util.ArrayList;

public class TeleShowAnim extends BaseAnim 
{
    private static final DalmeToLogger LOG = DalmeToLoggerFactory.getDalmeToLogger(TeleShowAnim.class);
	private ArrayList<Info> mPathInfoList;
	/**
	 * Static, so it is shared by all instances: stopAllAnim on any instance halts every running
	 * runnable, and doAnim on any instance clears it.
	 */
	private static boolean mIsStop = false;
	private final static int BUSINESS_TYPE = 1;//挂历类型
	private final static int CARTOON_TYPE = 2;//卡通类型
	/**
	 * getPngList sets OTHER_TYPE before probing, and it stays in place for a lone image file.
	 */
	private final static int OTHER_TYPE = 3;//没 判定 且 不能直接播放的 类型
	/**
	 * Monitor that a paused mAnimThread waits on; continuePlayAnim and stopAllAnim notify it.
	 */
	private final static Object ALL_ANIM_LOCKER = new Object();
	public static boolean needPause = false;
	private int mJIndex = 0;//轮播时的index
	/**
	 * Time the current entry started playing, truncated to int; mAnimThread compares the elapsed
	 * time against the entry's lastTime.
	 */
	private int mStartTime = 0;
	
    public TeleShowAnim(SurfaceHolder surfaceHolder, Context context, ArrayList<Info> pathInfoList) 
    {
        super(surfaceHolder,context);
        // Field initializers have already created mHandlerThread when this body runs, and it must
        // be started before getLooper can supply the looper the handler below needs.
        if (!mHandlerThread.isAlive()) 
        {
            mHandlerThread.start();
        }
        mHandler = new Handler(mHandlerThread.getLooper()) 
        {
        	public void handleMessage(Message msg) 
        	{
        		// Dropping pending runnables keeps an earlier playback loop from running alongside
        		// the new one.
        		mHandler.removeCallbacksAndMessages(null);//清空
        		mIndex = 0;
        		int i = msg.what;
        		
				if (null == mPathInfoList || mPathInfoList.size() == 0) 
				{
					LOG.i("mPathInfoList is null,play defaultAnim");
					mHandler.post(mDefaultAnimThread);
				} 
				else 
				{
					String path = mPathInfoList.get(mJIndex).getPath();
					LOG.i("path==" + path);
					mPngList = getPngList(path);
					// With several entries, an unplayable one still goes to mAnimThread, which
					// draws only a background until lastTime passes and then moves on.
					if (mPngList == null && mPathInfoList.size() == 1) 
					{//显示默认
						LOG.i("mPathInfoList is not null，but the resource can not play，play defaultAnim");
						mHandler.post(mDefaultAnimThread);
					}
					else 
					{
						//播放
						mStartTime = (int)System.currentTimeMillis();
						mHandler.post(mAnimThread);
					}
				}
        	}
        };
        // Assigned after the handler exists, which is fine because the handler reads it only when
        // doAnim sends a message.
        mPathInfoList = pathInfoList;
        LOG.d("TeleShowAnim-->pathInfoList==" + pathInfoList);
    }
    
    /**
     * 暂停播放 
     * */
    public static void pausePlayAnim() {
    	// mAnimThread checks this only at the start of a frame, so a frame already in progress
    	// finishes first.
    	needPause = true;
    }
    
    /**
     * 继续播放 
     * */
    public static void continuePlayAnim() {
    	// The flag is cleared before notifying so the woken thread's recheck under the lock sees
    	// false and continues.
    	needPause = false;
		synchronized (ALL_ANIM_LOCKER ) {
			ALL_ANIM_LOCKER.notifyAll();
		} 
    }

    public void doAnim() 
    {
    	mIsStop = false;
    	LOG.d("------doAnim-----mIsStop==---" + mIsStop);
    	if (null != mHandlerThread && !mHandlerThread.isAlive()) {
			mHandlerThread.start();
		}
    	// stopAllAnim nulls the thread, and a quit thread cannot be restarted, so a new thread and
    	// handler are built here. mMsgHandler keeps the first handler, whose handleMessage holds
    	// the loading logic, and the new handler forwards to it. That logic uses the mHandler
    	// field, so it clears and posts on the new handler.
    	if (null == mHandlerThread) {
    		mHandlerThread = new HandlerThread("animThread");
    		mHandlerThread.start();
    		if (null == mMsgHandler) {
    			mMsgHandler = mHandler;
    		}
    		mHandler = new Handler(mHandlerThread.getLooper()) {
    			public void handleMessage(Message msg) {
    				mMsgHandler.handleMessage(msg);
    			}
    		};
    	}
    	mJIndex  = 0;//播放从头开始
    	mHasDrawn = false;
    	// The message value is ignored; any message starts playback of entry mJIndex.
    	mHandler.sendEmptyMessage(0);
    }
	
	private ArrayList<String> getPngList(String path) {
		// Reset first, so a failed or unmatched probe leaves OTHER_TYPE.
		mType = OTHER_TYPE;
		ArrayList<String> list = null;
		if (null == path || !(new File(path).exists())) {
			return null;
		}
		if (!path.endsWith("/")) {
			path += "/";
		}
		String telShowXmlPath = path + "telshow/telshow.xml";// 根据文件目录结构判断卡通还是挂历
		String gifXmlPath = path + "gif.xml";
		// A parse exception is only logged and leaves list null, so the caller treats the entry as
		// unplayable.
		if (new File(telShowXmlPath).exists()) {
			try {
				mActionInfo = new AnimXmlParse(path + "telshow/")
						.getCartoonTelData();
				if (null != mActionInfo) {
					mPngList = mActionInfo.getPngList();
					// Builds full frame paths under telshow/ from the parsed png start and end
					// range.
					mPngList = TelShowUtil.getTelPngPathList(path + "telshow/",
							mActionInfo.mPngStart, mActionInfo.mPngEnd,
							mPngList);
					mIsFullScreen = true;
					mType = CARTOON_TYPE;
					list = mPngList;
				}
			} catch (Exception e) {
				LOG.e("getPngList--CartoonAnim-",e);
			}
		} else if (new File(gifXmlPath).exists()) {
			try {
				mActionInfo = new AnimXmlParse(path).getBusinessData();
				if (null != mActionInfo) {
					mPngList = mActionInfo.getPngList();
					mPngList = TelShowUtil.getBusinessPngPathList(path, mPngList);
					mIsFullScreen = true;
					mType = BUSINESS_TYPE;
					list = mPngList;
				}
			} catch (Exception e) {
				LOG.e("getPngList--BusinessAnim-",e);
			}
		} else {
			LOG.d("--getPngList-not-CartoonAnim-or businessAnim-");
			File f = new File(path);
		     if(f.exists()) {
		         BitmapFactory.Options options = new BitmapFactory.Options();
		         //Don't really decode the file, just measure its bounds
		         options.inJustDecodeBounds = true;
		         // Decodes bounds only; an outHeight of -1 means the file could not be read as an
		         // image, and null is returned.
		         BitmapFactory.decodeFile(path, options);
		         if(-1 != options.outHeight){
		              //file is a image
		        	  LOG.d("just a picture");
		              // A single image is not full screen, so mAnimThread scales it to fit and
		              // centers it.
		              mPngList = new ArrayList<String>();
		              mPngList.add(path);
		              mIsFullScreen = false;
		              
		              return mPngList;
		         }
		    }
		     LOG.d("getPngList-->return null");
		     return list;
		}
		return list;
	}
	
	public void stopAllAnim() 
	{
		LOG.d("enter stopAllAnim");
    	// The stop flag is set before the notify so a paused anim thread wakes, sees the stop and
    	// returns instead of drawing.
    	mIsStop = true;
    	synchronized (ALL_ANIM_LOCKER ) {
    		ALL_ANIM_LOCKER.notifyAll();
    	}
        if (null != mHandlerThread && mHandlerThread.isAlive()) 
        {
        	LOG.d("removeall-->stopAllAnim ");
    		mHandler.removeCallbacks(mAnimThread);
    		mHandler.removeCallbacksAndMessages(null);// 清空 
    		// Quitting discards the looper; nulling the field makes the next doAnim build a fresh
    		// thread.
    		mHandlerThread.quit();
			mHandlerThread = null;
    	}    
    }
	
	/**
	 * Draws one frame of the current entry over its background, then reposts itself at a fixed
	 * frame interval until mIsStop or mHasDrawn is set.
	 */
	Runnable mAnimThread = new Runnable() 
	{
		public void run() 
		{
			if (!mHasDrawn && !mIsStop) 
			{
				// needPause is static and shared by all instances, so this blocks the anim thread
				// until continuePlayAnim or stopAllAnim. The flags are re-checked under the lock, so
				// a resume or stop that lands between the loop test and wait() is not missed. The
				// loop also absorbs spurious wakeups.
				while (needPause && !mIsStop) {
					synchronized (ALL_ANIM_LOCKER ) {
						if(needPause && !mIsStop){
							try {
								ALL_ANIM_LOCKER.wait();
							} catch (InterruptedException e) {
							}
						}
					} 
				}
				if (mIsStop) {
					return;
				}
				Canvas canvas = null;
				Bitmap tmpBg = null;
				Bitmap mBitmap = null;
			   try 
			   {
				   int startTime = (int)System.currentTimeMillis();
				   // Guards against an index left past the end of the entry list.
				   if (mJIndex >= mPathInfoList.size()) 
				   {
					   mJIndex = 0;
				   }
				   if (null != mPngList && mPngList.size() != 0) 
				   {
					   // On wrapping the frame list, cartoon sets get an extra 3000 ms pause
					   // before replaying. The scheduling code below uses that delay once and then
					   // clears it.
					   if (mIndex >= mPngList.size()) 
					   {
						   mIndex = 0;
						   if (mType == CARTOON_TYPE) 
						   {
							   mDelayedTime = 3000;
						   }
						   else
						   {
							   mDelayedTime = 0;
						   }
					   }
				   }
				   
				   int lastTime = mPathInfoList.get(mJIndex).getLastTime();
				   
				   if (null != mPngList && mPngList.size() != 0) 
				   {
					   String pngPth = mPngList.get(mIndex);
					   if (CallSurfaceView.isHoner4) 
					   {
						   mBitmap = TelShowUtil.getMatchBitmapTel(pngPth);
					   }
					   else 
					   {
						   mBitmap = TelShowUtil.getMatchBitmap(pngPth);
					   }
				   }
				   canvas = mSurfaceHolder.lockCanvas(null);
				   if (null != canvas) 
				   {
					   // Clears to transparent so the previous frame does not show through.
					   canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					   tmpBg = getBgBitmap(mPathInfoList.get(mJIndex).getPath());
					   if (null == tmpBg) 
					   {
						   // Fallback background when the entry has no bg.lp; it uses RGB_565 when
						   // CallSurfaceView.isHoner4 is set.
						   BitmapFactory.Options options = new BitmapFactory.Options();
						   options.inTempStorage  = new byte[12288];
						   options.inPurgeable = true;
						   options.inDither = false;
						   options.inInputShareable = true;
						   if (CallSurfaceView.isHoner4) 
						   {
							   options.inPreferredConfig = Bitmap.Config.RGB_565;
						   }
						   tmpBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mycallshow_bg, options);
					   }
					   if (null != tmpBg) 
					   {
						   drawBitmap(canvas, tmpBg);
					   }
					   if (null != mBitmap) 
					   {
						   if (mIsFullScreen) 
						   {
							   drawBitmap(canvas, mBitmap);
						   } 
						   else 
						   {
							   //处理单图
							   if(0 == mScreenWidth || 0 == mScreenHeight)
								{//获取屏幕宽高
									WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
									Display d1 = windowManager.getDefaultDisplay();
									mScreenWidth = d1.getWidth();
									mScreenHeight = d1.getHeight();
								}
							    int bitmapW = mBitmap.getWidth();
								int bitmapH = mBitmap.getHeight();
								// Fits the image while keeping its aspect ratio. For example, on a
								// 720x1280 screen (ratio 1.78), a 2000x1500 image (ratio 0.75)
								// becomes 720x540, and a 1000x3000 image (ratio 3) becomes
								// 426x1280, with integer division truncating.
								if(bitmapW > mScreenWidth && bitmapH > mScreenHeight)
								{
									float sh = (float)mScreenHeight / mScreenWidth;
									float si = (float)bitmapH / bitmapW;
									if(si > sh)
									{
										bitmapW = bitmapW * mScreenHeight / bitmapH;
										bitmapH = mScreenHeight;
									}
									else
									{
										bitmapH = bitmapH * mScreenWidth / bitmapW;
										bitmapW = mScreenWidth;
									}
								}
								else
								{
									// Only one dimension is too large here: width is fitted first,
									// then height is fitted if it still exceeds the screen.
									if(bitmapW > mScreenWidth)
									{//宽适配屏幕
										bitmapH = bitmapH * mScreenWidth / bitmapW;
										bitmapW = mScreenWidth;
									}
									if(bitmapH > mScreenHeight)
									{//高适配屏幕
										bitmapW = bitmapW * mScreenHeight / bitmapH;
										bitmapH = mScreenHeight;
									}
								}
								Rect rect = new Rect();
								//居中显示
								rect.top = (mScreenHeight - bitmapH) / 2;
								rect.bottom = (mScreenHeight -bitmapH) / 2 + bitmapH;
								rect.left = (mScreenWidth - bitmapW) / 2;
								rect.right = (mScreenWidth - bitmapW) / 2 + bitmapW;
								canvas.drawBitmap(mBitmap, null, rect, null);
						   }
					   }
					   // A one-frame list in a single-entry path list is drawn once. The next run
					   // sees mHasDrawn and stops.
					   if (null!= mPngList && mPngList.size() == 1 && mPathInfoList.size() == 1) 
			    	   {
			    		   mHasDrawn = true;
			    	   }
				 }
				 if (!mIsStop) 
				 {
					 // Truncating both timestamps to int still gives the right elapsed time for
					 // short spans, because int subtraction wraps the same way.
					 int endTime = (int)System.currentTimeMillis() - startTime;
					 int playTime = (int)System.currentTimeMillis() - mStartTime;
					 // Moves to the next entry after lastTime ms. mIndex is not reset here, so the
					 // wrap check at the top handles an index past the new list's end.
					 if (0!= playTime && playTime > lastTime) 
					 {
						 mJIndex++;
						 // pathInfoList循环取值 在循环的地方开始循环播放 
						 if (mJIndex >= mPathInfoList.size()) 
						 {
							 mJIndex = 0;
						 }
						 String path = mPathInfoList.get(mJIndex).getPath();
						 mPngList = getPngList(path);
						 mStartTime = (int)System.currentTimeMillis();
					 }
					 // Frames start about SPACE_TIME apart: a frame taking endTime ms is followed
					 // after SPACE_TIME - endTime ms, or at once if it ran longer. Any pending
					 // extra delay is added once.
					 if (endTime > TelShowUtil.SPACE_TIME) 
					 {
						 if (mDelayedTime > 0) 
						 {
							 mHandler.postDelayed(mAnimThread, mDelayedTime);
							 mDelayedTime = 0;
						 } 
						 else 
						 {
							 mHandler.post(mAnimThread);
						 }
					 } 
					 else 
					 {
						 if (mDelayedTime > 0) 
						 {
							 mHandler.postDelayed(mAnimThread, TelShowUtil.SPACE_TIME - endTime + mDelayedTime);
							 mDelayedTime = 0;
						 }
						 else
						 {
							 mHandler.postDelayed(mAnimThread, TelShowUtil.SPACE_TIME - endTime);
						 }
					 }
				 }
			 } 
			   catch (Exception e) 
			   {
				   LOG.e("mMainThread Exception", e);
			   }
			   finally 
			   {
				   // The canvas is always posted, and both bitmaps are recycled, because each
				   // frame decodes them anew.
				   if (null != canvas) 
				   {
					   mSurfaceHolder.unlockCanvasAndPost(canvas);
				   }
				   if (null != tmpBg && !tmpBg.isRecycled()) 
				   {
					   tmpBg.recycle();
				   }
				   if (null != mBitmap && !mBitmap.isRecycled()) 
				   {
					   mBitmap.recycle();
				   }
			   }
			   // Runs even after an exception, so a frame that fails is skipped next time.
			   mIndex ++ ;
			}
			else 
			{
				LOG.e("mAnimThread--->stop");
			}
		}
	};
	
	/**
	 * Uses the same layout check as getPngList: cartoon sets keep their background in common/bg.lp
	 * and calendar sets in image/bg.lp. Anything else yields null, and the caller then falls back
	 * to a bundled drawable.
	 */
	private Bitmap getBgBitmap(String filePath) {
         Bitmap b = null;
		 if (null == filePath || !(new File(filePath).exists())) {
			 return null;
		 }
		 if (!filePath.endsWith("/")) {
			 filePath += "/";
		 }
		 String telShowXmlPath = filePath + "telshow/telshow.xml";// 根据文件目录结构判断卡通还是挂历
		 String gifXmlPath = filePath + "gif.xml";
		 if (new File(telShowXmlPath).exists()) {//卡通图片
			 if (CallSurfaceView.isHoner4) {
			    b = TelShowUtil.getBitmapTel(filePath + "common/bg.lp");
			 } else {
				b = TelShowUtil.getBitmap(filePath + "common/bg.lp");
			 }
		 } else if (new File(gifXmlPath).exists()) {//挂历图片
			 if (CallSurfaceView.isHoner4) {
				 b = TelShowUtil.getBitmapTel(filePath + "image/bg.lp");
			 } else {
		     	 b = TelShowUtil.getBitmap(filePath + "image/bg.lp");
			 }
		}
		return b;
    }
	
	/**
	 * Used only by mDefaultAnimThread; mAnimThread declares a local of the same name.
	 */
	Bitmap mBitmap = null;
	Canvas mCanvas = null;
	/**
	 * Cycles through mAnimDrawable every 500 ms; with the single entry, the first successful draw
	 * sets mHasDrawn, and the next posted run only logs and stops.
	 */
	Runnable mDefaultAnimThread = new Runnable() {
		public void run() {	
			if (!mHasDrawn && !mIsStop) {
				 if (mIndex >= mAnimDrawable.length) {
	        		 mIndex = 0;
	        	 } 
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inDither = false;
					options.inInputShareable = true;
					if(CallSurfaceView.isHoner4){
						options.inPreferredConfig = Bitmap.Config.RGB_565;
					}
					mBitmap = BitmapFactory.decodeResource(
							mContext.getResources(), mAnimDrawable[mIndex],options);
					mCanvas = mSurfaceHolder.lockCanvas();
					if (null != mCanvas && null != mBitmap) {
						LOG.i("mBitmap==" + mBitmap);
						mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						drawBitmap(mCanvas, mBitmap);
						if (mAnimDrawable.length == 1) {
						    mHasDrawn = true;
				        }
					}
					if(!mIsStop){
						mHandler.postDelayed(mDefaultAnimThread, 500);
					}
				} catch(OutOfMemoryError e) {
					LOG.e("mMainThread OutOfMemoryError");
				} catch (Exception e) {
					LOG.e("mMainThread Exception", e);
				} finally {
					if (null != mCanvas) {
						mSurfaceHolder.unlockCanvasAndPost(mCanvas);
						mCanvas = null;
					}
					if (null != mBitmap && !mBitmap.isRecycled()) {
						mBitmap.recycle();
						mBitmap = null;
					}		
				}
				mIndex++;
			} else {
				LOG.d("mDefaultAnimThread--->stop");
			}
		}

	};
	
	/**
	 * Set by getPngList; read when the frame list wraps, to choose the replay delay.
	 */
	private int mType = 0;
	/**
	 * One-shot extra delay added to the next post, then reset to 0.
	 */
	private int mDelayedTime = 0;
	private int[] mAnimDrawable = {
		R.drawable.default_anim_0001, 
	};
	/**
	 * False only for a lone image, which is then scaled and centered instead of drawn by
	 * drawBitmap.
	 */
	private boolean mIsFullScreen = true;
	/**
	 * Once true, both runnables stop reposting; doAnim clears it.
	 */
	private boolean mHasDrawn = false;
	private HandlerThread mHandlerThread = new HandlerThread("animThread");
	private Handler mHandler;
	/**
	 * The first handler, kept so a handler rebuilt by doAnim can forward messages to its
	 * handleMessage.
	 */
	private Handler mMsgHandler;
}
