/*
 * Loops a built-in drawable animation onto a SurfaceHolder from its own HandlerThread.
 * doDefaultAnim resets the index and stop flag and sends a message whose handler clears the queue
 * and posts mAnimThread. Each run decodes the current drawable, draws it scaled to the screen
 * through drawBitmap and reposts itself every ANIM_BUNINESS_SPACE_TIME milliseconds until
 * stopAllAnim sets mIsStop and quits the thread.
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
import android.view.SurfaceHolder;

import com.dalmeto.R;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * <p>
 * Title: gif动画,初次启动显示的动画
 * <p>
 * Description:
 * 
 */
public class DefaultAnim extends BaseAnim
{
	private static final DalmeToLogger LOG = DalmeToLoggerFactory.getDalmeToLogger(DefaultAnim.class);
	/**
	 * 动画资源文件
	 */
	private int[] mAnimDrawable = { R.drawable.default_anim_0001 };

	private HandlerThread mHandlerThread = new HandlerThread("animThread");

	private Handler mHandler;

	/**
	 * 默认动画构造函数 初始化线程，句柄
	 * 
	 * @param sh
	 *            由SurfaceView view获取
	 * @param context
	 */
	public DefaultAnim(SurfaceHolder sh, Context context)
	{
		super(sh, context);
		if (mHandlerThread != null && !mHandlerThread.isAlive())
		{
			mHandlerThread.start();
		}
		// Built on the started thread's looper, so decoding and drawing run on animThread;
		// clearing the queue first keeps a repeated start from running two loops.
		mHandler = new Handler(mHandlerThread.getLooper())
		{
			public void handleMessage(Message msg)
			{
				mHandler.removeCallbacksAndMessages(null);
				int type = msg.what;
				LOG.d("start do");
				mHandler.post(mAnimThread);
			}
		};
		// 实例mBitmap
		mBitmap = null;
		// 实例mCanvas
		mCanvas = null;
	}

	public void doDefaultAnim()
	{
		LOG.d("doDefaultAnim");
		mIsStop = false;
		mIndex = 0;
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Bitmap
	 */
	Bitmap mBitmap;
	/**
	 * Canvas
	 */
	Canvas mCanvas;
	/**
	 * 初次启动动画
	 */
	Runnable mAnimThread = new Runnable()
	{
		public void run()
		{

			// With a single drawable the index wraps back to 0 on every run, so the same frame is
			// redrawn each interval.
			if (mIndex >= mAnimDrawable.length)
			{
				mIndex = 0;
			}
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 设置图片可以被回收，创建Bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				// 加载（解析）图片
				mBitmap = BitmapFactory.decodeResource(mContext.getResources(), mAnimDrawable[mIndex], options);
				// 锁定画布区域
				mCanvas = mSurfaceHolder.lockCanvas(new Rect(0, 0, 50, 50));
				// The lock asks for the 50x50 top-left region as dirty, while drawBitmap scales
				// the frame to the full screen size.
				if (mCanvas == null)
				{
					// Retries after one frame interval while the surface is not ready. The return
					// skips mIndex++.
					mHandler.postDelayed(mAnimThread, UIHelper.ANIM_BUNINESS_SPACE_TIME);
					return;
				}
				if (mCanvas != null && mBitmap != null) // 判断canvas 和
				// forgroungBitmap是否有效
				{
					// 清屏操作
					mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// 绘制图片
					drawBitmap(mCanvas, mBitmap);
				}
				// The repost happens only while not stopped; if decoding runs out of memory, the
				// catch below ends the loop because the repost is never reached.
				if (!mIsStop)
				{
					mHandler.postDelayed(mAnimThread, UIHelper.ANIM_BUNINESS_SPACE_TIME);
				}
			}
			catch (OutOfMemoryError e)
			{
				LOG.e("mMainThread OutOfMemoryError");
			}
			catch (Exception e)
			{
				LOG.e("mMainThread Exception", e);
			}
			finally
			{
				// Unlocking in finally posts the canvas even when drawing threw.
				if (mCanvas != null)
				{
					// 将画布显示出来
					mSurfaceHolder.unlockCanvasAndPost(mCanvas);
					mCanvas = null;
				}
			}
			mIndex++;
		}
	};

	/**
	 * 停止动画，并退出动画线程
	 */
	public void stopAllAnim()
	{
		LOG.d("stopAllAnim");
		mIsStop = true;
		// Queued runs are removed before the looper quits, and the field is nulled so a repeated
		// stop skips this block.
		if (mHandlerThread != null && mHandlerThread.isAlive())
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandlerThread.quit();
			mHandlerThread = null;
		}
	}
}
