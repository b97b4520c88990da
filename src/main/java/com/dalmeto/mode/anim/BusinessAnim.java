/*
 * Plays a frame animation read from a resource directory onto a SurfaceHolder and turns screen
 * touches into actions. isAnimPlay checks that the directory, its gif.xml and its image folder
 * exist and that the parsed frame list is non-empty. doBusinessAnim then sends a message to a
 * handler on its own HandlerThread, which parses the data again, resets the frame index and posts
 * mAnimThread. Each run of mAnimThread draws one frame, optionally over a background and with a
 * centred tip overlay, then reposts itself after the frame's duration until stopped. doTouchAction
 * uses the trigger type and touch entries from the last parse to open an advertisement page or the
 * dialer.
 */
package com.dalmeto.mode.anim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dalmeto.R;
import com.dalmeto.mode.info.BusinessTouchInfo;
import com.dalmeto.personal.ui.AdvertisementActivity;
import com.dalmeto.util.AnimXmlParse;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>
 * Title: gif动画,主动画
 * <p>
 * Description:
 * 
 */
public class BusinessAnim extends BaseAnim
{
	private static final DalmeToLogger LOG = DalmeToLoggerFactory.getDalmeToLogger(BusinessAnim.class);

	/**
	 * Trigger values compared with the parsed data: the full-screen type acts on any touch using
	 * the first touch entry and also draws the tip overlay, while the rect type tests each entry's
	 * rectangle.
	 */
	private final static String FULL_SCREEN_TRIGGER_TYPE = "1";

	private final static String TOUCH_RECT_TRIGGER_TYPE = "3";

	/**
	 * 动画入口时间的间隔
	 */
	protected ArrayList<String> mDurList;

	/**
	 * Set to 1 once message 20 has been sent to mHandler; doBusinessAnim does not reset it, so the
	 * message goes out at most once per instance.
	 */
	private int mHasSend = 0;

	private Handler mHandler = null;

	private String mTriggerType = null;

	/**
	 * Set once a single-frame animation has been drawn, after which mAnimThread returns at once;
	 * doBusinessAnim clears it so the frame is drawn again.
	 */
	private boolean mHasDrawn = false;

	private HandlerThread mHandlerThread = new HandlerThread("animThread");

	private Handler mBusinessHandler;

	/**
	 * 是否绘制背景
	 */
	private boolean mDrawBg;

	public Handler getHandler()
	{
		return mHandler;
	}

	public void setHandler(Handler handler)
	{
		this.mHandler = handler;
	}

	/**
	 * 构造函数，不绘制背景
	 * 
	 * @param sh
	 *            由SurfaceView view获取
	 * @param context
	 *            上下文变量
	 * @param path
	 *            动画资源目录名
	 */
	public BusinessAnim(SurfaceHolder sh, Context context, String path)
	{
		this(sh, context, path, false);
	}

	/**
	 * 构造函数
	 * 
	 * @param sh
	 *            由SurfaceView view获取
	 * @param context
	 *            上下文变量
	 * @param path
	 *            动画资源目录名
	 * @param drawBg
	 *            是否绘制背景
	 */
	public BusinessAnim(SurfaceHolder sh, Context context, String path, boolean drawBg)
	{
		// 获取surfaceHolder
		super(sh, context);
		if (mHandlerThread != null && !mHandlerThread.isAlive())
		{
			mHandlerThread.start();
		}

		// getLooper waits until the started thread has prepared its looper, so parsing, drawing
		// and frame scheduling all run on animThread instead of the caller's thread.
		mBusinessHandler = new Handler(mHandlerThread.getLooper())
		{
			public void handleMessage(Message msg)
			{
				// Dropping pending callbacks first stops a frame loop that is already running, so
				// a second start begins again at frame 0 instead of running two loops.
				mBusinessHandler.removeCallbacksAndMessages(null);
				mIndex = 0;
				int type = msg.what;
				// The data is parsed again on every start, and this is the only place mTriggerType
				// is set, so touches do nothing until a start message has been handled.
				businessAnim();
				mBusinessHandler.post(mAnimThread);
			};
		};

		mBitmap = null;
		// 声明mCanvas
		canvas = null;

		// 读取备份背景
		tmpBg = null;
		// 读取按钮点击
		mTriggerBitmap = null;
		// 动画地址
		mPath = UIHelper.RESOURCE_PATH + path + "/";
		// 是否绘制背景
		mDrawBg = drawBg;

		mHasSend = 0;
	}

	/**
	 * 开始动画
	 */
	public void doBusinessAnim()
	{
		mIsStop = false;
		if (mHandlerThread != null && !mHandlerThread.isAlive())
		{
			mHandlerThread.start();
		}
		// Cleared so that a single-frame animation already drawn is drawn again; the message value
		// itself is not read by the handler.
		mHasDrawn = false;
		mBusinessHandler.sendEmptyMessage(0);
	}

	/**
	 * 新动画是否有动画
	 * 
	 * @return boolean 新动画是否有动画
	 */
	public boolean isAnimPlay()
	{
		boolean flag = true;
		boolean result = false;
		LOG.d("isAnimPlay s");

		// flag stays true unless the directory, gif.xml and the image folder all exist; the XML is
		// parsed either way, but a true result needs both the files and parsed data.
		if ((new File(mPath).exists()) && (new File(mPath + "gif.xml").exists()) && (new File(mPath + "image").exists()))
		{
			flag = false;
		}
		AnimXmlParse animXmlParse = new AnimXmlParse(mPath);

		mActionInfo = animXmlParse.getBusinessData();
		if (flag || (mActionInfo == null))
		{
			LOG.e("file or data not exists");
		}
		else
		{
			mPngList = mActionInfo.getPngList();
			mPngList = UIHelper.getBusinessPngPathList(mPath, mPngList);
			mDurList = mActionInfo.getDurList();
			// True only when the resolved path list has at least one entry; unlike businessAnim,
			// the trigger type is not read here.
			if ((mPngList != null) && (mPngList.size() != 0))
			{
				LOG.d("isAnimPlay e");
				result = true;
			}
			else
			{
				LOG.e("the pngList not exists");
			}
		}
		return result;
	}

	/**
	 * 停止动画,并退出动画线程
	 */
	public void stopAllAnim()
	{
		LOG.d("stopAllAnim");
		mIsStop = true;
		// Queued frames are removed before the looper quits, and mIsStop makes a frame already
		// running skip its repost.
		if (mHandlerThread != null && mHandlerThread.isAlive())
		{
			mBusinessHandler.removeCallbacksAndMessages(null);
			mHandlerThread.quit();
			mHandlerThread = null;
		}
	}

	/**
	 * A parse that throws is logged and swallowed, and a null result is ignored; in both cases the
	 * fields keep the values from the previous parse.
	 */
	private void businessAnim()
	{
		try
		{
			AnimXmlParse animXmlParse = new AnimXmlParse(mPath);

			mActionInfo = animXmlParse.getBusinessData();
			if (mActionInfo != null)
			{
				mPngList = mActionInfo.getPngList();
				mPngList = UIHelper.getBusinessPngPathList(mPath, mPngList);
				mDurList = mActionInfo.getDurList();
				mTriggerType = mActionInfo.getTriggerType();
			}
		}
		catch (Exception e)
		{
			LOG.e("incomingAnim()-", e);
		}
	}

	/**
	 * 执行点击事件
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 */
	public void doTouchAction(int x, int y)
	{
		touchAnim(x, y);
	}

	/**
	 * 点击事件
	 * 
	 * @param x
	 *            X坐标
	 * @param y
	 *            Y坐标
	 */
	private void touchAnim(int x, int y)
	{
		// Both values come from businessAnim, so touches are ignored until a start has been
		// handled or when the parsed type is missing.
		if (mActionInfo == null || mTriggerType == null)
		{
			return;
		}
		LOG.d("mTriggerType===" + mTriggerType);
		ArrayList<BusinessTouchInfo> touchInfoList = mActionInfo.getTouchInfoList();
		if (touchInfoList == null || touchInfoList.size() <= 0)
		{
			return;
		}
		// Full-screen mode ignores the coordinates and acts on the first touch entry only, and
		// only for the url type.
		if (FULL_SCREEN_TRIGGER_TYPE.equals(mTriggerType))
		{
			BusinessTouchInfo businessTouchInfo = touchInfoList.get(0);
			String type = businessTouchInfo.getTouchType();
			LOG.d("type==" + type);
			if ("url".equals(type))
			{
				if (mContext == null)
				{
					return;
				}
				String url = businessTouchInfo.getTouchInfo();
				// 广告处理
				Intent intent = new Intent(mContext, AdvertisementActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ad_url", url);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		}
		else if (TOUCH_RECT_TRIGGER_TYPE.equals(mTriggerType))
		{

			// Each entry is tested on its own, so a touch inside several overlapping rectangles
			// triggers every matching action in list order.
			for (int i = 0; i < touchInfoList.size(); i++)
			{
				BusinessTouchInfo psBusinessTouchInfo = touchInfoList.get(i);
				if (psBusinessTouchInfo == null)
				{
					continue;
				}
				// 目标Rect，按320x480基准缩放到屏幕尺寸
				Rect tempRect = psBusinessTouchInfo.getTouchRect();
				Rect mbRect = new Rect(tempRect);
				DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
				int screen_width = dm.widthPixels;
				int screen_height = dm.heightPixels;
				final float FLT_EPSILON = 1.19209289550781250000E-7F;
				// Rectangles are given for a 320x480 layout and scaled to the real pixel size: on
				// 720x1280, RW is 2.25 and RH about 2.667, so (10,20,100,200) becomes left 22, top
				// 53, right 225, bottom 534, with left and top truncated and right and bottom
				// rounded up.
				float RW = screen_width / 320.0F;
				float RH = screen_height / 480.0F;
				// The epsilon test skips scaling on an axis whose ratio is zero, as when the
				// reported screen size is 0, leaving the given value as it is.
				if ((RW < -FLT_EPSILON) || (RW > FLT_EPSILON))
				{
					mbRect.left = (int) (mbRect.left * RW);
					mbRect.right = (int) Math.ceil(mbRect.right * RW * 1.0D);
				}
				if ((RH < -FLT_EPSILON) || (RH > FLT_EPSILON))
				{
					mbRect.top = (int) (mbRect.top * RH);
					mbRect.bottom = (int) Math.ceil(mbRect.bottom * RH * 1.0D);
				}
				// Rect.contains counts the left and top edges as inside and the right and bottom
				// edges as outside.
				boolean result = mbRect.contains(x, y);

				try
				{
					if (result)
					{
						String type = psBusinessTouchInfo.getTouchType();
						LOG.d("type==" + type);
						if ("url".equals(type))
						{
							if (mContext == null)
							{
								continue;
							}
							String url = psBusinessTouchInfo.getTouchInfo();
							// 执行广告页面处理
							Intent intent = new Intent(mContext, AdvertisementActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("ad_url", url);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
						else if ("call".equals(type))
						{
							String phoneNumber = psBusinessTouchInfo.getTouchInfo();
							// The number must parse as a long, so spaces, dashes or letters fail,
							// and the failure returns from the whole method, so later rectangles
							// are not checked.
							try
							{
								// 校验号码为数字
								Long.parseLong(phoneNumber);
							}
							catch (NumberFormatException e)
							{
								return;
							}
							// ACTION_DIAL opens the dialer with the number filled in; it does not
							// place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
							if (mContext != null)
							{
								mContext.startActivity(intent);
							}
						}
						else
						{
							if ("download".equals(type))
							{
							}
						}
					}
				}
				catch (Exception e)
				{
					// An exception from one entry, such as no activity to handle the intent, is
					// logged and the loop moves on to the next entry.
					LOG.e("startActivity", e);
				}

			}
		}
	}

	/**
	 * 解码参数
	 */
	BitmapFactory.Options options;

	Bitmap mBitmap = null;
	/**
	 * 声明mCanvas
	 */
	Canvas canvas = null;
	/**
	 * 当前画的图片路径
	 */
	String mCurrentPng;
	/**
	 * 读取备份背景
	 */
	Bitmap tmpBg = null;
	/**
	 * 读取按钮点击
	 */
	Bitmap mTriggerBitmap = null;

	/**
	 * 动画线程
	 */
	Runnable mAnimThread = new Runnable()
	{
		public void run()
		{
			// Each run draws one frame and reposts itself; a stop or a finished single-frame
			// animation ends the chain because nothing is reposted.
			if (mHasDrawn || mIsStop)
			{
				LOG.e("mAnimThread--->stop");
				return;
			}
			if (mPngList == null || mPngList.size() == 0)
			{
				return;
			}
			int startTime = 0;
			int endTime = 0;
			startTime = (int) System.currentTimeMillis();
			// Wraps back to the first frame after the last, so the animation loops.
			if (mIndex >= mPngList.size())
			{
				mIndex = 0;
			}
			try
			{
				mCurrentPng = mPngList.get(mIndex);
				// The duration list is read with the frame index; each parsed duration is written
				// into the static ANIM_BUNINESS_SPACE_TIME and stays there, so an unparseable
				// entry reuses the last value: durations 100 then x give both frames 100 ms.
				if (mDurList != null && mDurList.size() > 0)
				{
					int animTime = UIHelper.ANIM_BUNINESS_SPACE_TIME;
					try
					{
						animTime = Integer.parseInt(mDurList.get(mIndex));
					}
					catch (NumberFormatException e)
					{
						animTime = UIHelper.ANIM_BUNINESS_SPACE_TIME;
						LOG.e("NumberFormatException", e);
					}
					UIHelper.ANIM_BUNINESS_SPACE_TIME = animTime;
				}
				// 取得当前帧图片
				mBitmap = UIHelper.getMatchBitmap(mCurrentPng);

				// 锁定画布
				canvas = mSurfaceHolder.lockCanvas(null);
				// If the surface or the decoded frame is missing, nothing is drawn and message 20
				// is not sent, but the next frame is still scheduled below.
				if (canvas != null && mBitmap != null) // 判断canvas 和
				// forgroungBitmap是否有效
				{
					// 清屏操作
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// 绘制背景图
					if (mDrawBg)
					{
						// The background is decoded from disk on every frame and recycled again in
						// finally.
						tmpBg = getBg(mPath + "image/bg.lp");
						if (tmpBg != null)
						{
							drawBitmap(canvas, tmpBg);
						}
					}
					drawBitmap(canvas, mBitmap);

					if (FULL_SCREEN_TRIGGER_TYPE.equals(mTriggerType))
					{

						options = new BitmapFactory.Options();
						// inTempStorage gives the decoder a 12 KB scratch buffer; the tip bitmap
						// is decoded again from resources on every frame.
						options.inTempStorage = new byte[12 * 1024];
						// 设置图片可以被回收，创建Bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收
						options.inPurgeable = true;
						options.inDither = false;
						options.inInputShareable = true;
						// 加载（解析）图片
						mTriggerBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.business_tips, options);
						if (mScreenWidth == 0 || mScreenHeight == 0)
						{
							// 获取当前窗口的管理
							WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
							Display display = windowManager.getDefaultDisplay();
							// 取得屏幕的宽
							mScreenWidth = display.getWidth();
							// 取得屏幕的高
							mScreenHeight = display.getHeight();
						}

						int bitmapWidth = mTriggerBitmap.getWidth();
						int bitmapHeight = mTriggerBitmap.getHeight();
						Rect rect = new Rect();
						// Centres the tip bitmap without scaling: a 200x100 tip on 720x1280 gives
						// top 590, bottom 690, left 260, right 460.
						rect.top = (mScreenHeight - bitmapHeight) / 2;
						rect.bottom = (mScreenHeight - bitmapHeight) / 2 + bitmapHeight;
						rect.left = (mScreenWidth - bitmapWidth) / 2;
						rect.right = (mScreenWidth - bitmapWidth) / 2 + bitmapWidth;

						canvas.drawBitmap(mTriggerBitmap, null, rect, null);

						String clickHereTxt = mContext.getResources().getString(R.string.click_here);
						Paint isReadyPaint = new Paint();
						isReadyPaint.setColor(Color.WHITE);
						isReadyPaint.setTextSize(20);
						Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
						isReadyPaint.setTypeface(typeface);
						// The text positions are fixed pixel offsets from the centre at text size
						// 20, not derived from the measured text width.
						canvas.drawText(clickHereTxt, mScreenWidth / 2 - 40, mScreenHeight / 2 + 30, isReadyPaint);

						String businessActionTxt = mContext.getResources().getString(R.string.business_action);
						Paint isReadyPaintss = new Paint();
						isReadyPaintss.setColor(Color.WHITE);
						isReadyPaintss.setTextSize(20);
						isReadyPaintss.setTypeface(typeface);
						canvas.drawText(businessActionTxt, mScreenWidth / 2 - 65, mScreenHeight / 2 + 60, isReadyPaintss);
					}
					if (mPngList != null && mPngList.size() == 1)
					{
						mHasDrawn = true;
					}

					// Message 20 goes to the handler set through setHandler, 10 ms after the first
					// frame actually drawn; if no handler is set yet, nothing is sent and the flag
					// stays 0, so a later frame can still send it.
					if (mHasSend == 0 && mHandler != null)
					{
						Message msg = Message.obtain();
						msg.what = 20;
						mHandler.sendMessageDelayed(msg, 10);
						mHasSend = 1;
					}
				}
				if (!mIsStop)
				{
					// Both times are truncated to int, but the wraparound cancels in the
					// subtraction for short spans. A frame that took longer than the interval is
					// reposted at once; otherwise the rest is waited, so a 100 ms interval with 30
					// ms spent gives a 70 ms delay.
					endTime = (int) (System.currentTimeMillis()) - startTime;
					if (endTime > UIHelper.ANIM_BUNINESS_SPACE_TIME)
					{
						mBusinessHandler.post(mAnimThread);
					}
					else
					{
						mBusinessHandler.postDelayed(mAnimThread, UIHelper.ANIM_BUNINESS_SPACE_TIME - endTime);
					}

				}
			}
			catch (Exception e)
			{
				LOG.e("mMainThread Exception", e);
			}
			finally
			{
				// 将画布显示出来
				if (canvas != null)
				{
					// Unlocking in finally posts the canvas even when drawing threw, so the
					// surface is never kept locked past this run.
					mSurfaceHolder.unlockCanvasAndPost(canvas);
					canvas = null;

				}
				// Bitmaps are recycled only after the canvas has been posted, once drawing is done
				// with them; each frame decodes its images afresh.
				if (tmpBg != null && !tmpBg.isRecycled())
				{
					tmpBg.recycle();
					tmpBg = null;
				}
				if (mBitmap != null && !mBitmap.isRecycled())
				{
					mBitmap.recycle();
					mBitmap = null;
				}
				if (mTriggerBitmap != null && !mTriggerBitmap.isRecycled())
				{
					mTriggerBitmap.recycle();
					mTriggerBitmap = null;
				}
			}
			// The repost above is queued on this same thread, so the next run cannot start before
			// this increment; the index advances even when the frame threw.
			mIndex++;
		}
	};

	/**
	 * 获取背景图
	 * 
	 * @param url
	 *            图片地址
	 * @return 背景图
	 */
	private Bitmap getBg(String url)
	{
		Bitmap bg = null;
		// Returns null for an empty path or a missing file; decodeFile can also give null, and the
		// caller then draws without a background.
		if (url == null || "".equals(url))
		{
			LOG.e("==the picture path is null==");
			return null;
		}
		File file = new File(url);
		if (file.exists())
		{
			bg = BitmapFactory.decodeFile(url);
		}
		return bg;
	}
}
