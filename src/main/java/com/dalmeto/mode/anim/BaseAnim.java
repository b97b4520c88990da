/*
 * Holds the state shared by the animation players: the surface or image view to draw into, the
 * context, the frame index, the stop flag and the parsed frame lists. Subclasses fill these fields
 * and call drawBitmap to paint each frame stretched to the screen size. That size is read once
 * from the default display and then cached.
 */
package com.dalmeto.mode.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalmeto.mode.info.AnimDetailInfo;

import java.util.ArrayList;

/**
 * <p>
 * Title: 动画基类
 * <p>
 * Description: 定义动画的常用变量及画图方法
 * 
 */
public class BaseAnim
{
	/**
	 * 由SurfaceView获取的surfaceHolder
	 */
	protected SurfaceHolder mSurfaceHolder;
	/**
	 * 当前动画显示到的png的下标
	 */
	protected int mIndex = 0;
	/**
	 * 上下文变量
	 */
	protected Context mContext;
	/**
	 * 页面中的图片控件
	 */
	protected ImageView mImageView;
	/**
	 * 是否停止动画
	 */
	protected boolean mIsStop;
	/**
	 * 动画图片路径
	 */
	protected String mPath = "";
	/**
	 * 动画相关信息
	 */
	protected AnimDetailInfo mActionInfo = null;
	/**
	 * 动画图片路径列表
	 */
	protected ArrayList<String> mPngList;
	/**
	 * 画面宽度
	 */
	protected int mScreenWidth = 0;
	/**
	 * 画面高度
	 */
	protected int mScreenHeight = 0;

	/**
	 * 构造函数
	 * 
	 * @param sh
	 *            由SurfaceView view获取
	 * @param context
	 */
	protected BaseAnim(SurfaceHolder sh, Context context)
	{
		mSurfaceHolder = sh;
		mContext = context;
	}

	/**
	 * 构造函数
	 * 
	 * @param iv
	 *            页面图片控件
	 * @param context
	 */
	protected BaseAnim(ImageView iv, Context context)
	{
		mImageView = iv;
		mContext = context;
	}

	/**
	 * 停止画布绘制，并清屏
	 */
	protected void stopAllAnim()
	{
		mIsStop = true;
		clearScreen();
	}

	/**
	 * 清除画布
	 */
	private void clearScreen()
	{
	}

	/**
	 * 绘制Bitmap，按屏幕尺寸缩放
	 * 
	 * @param canvas
	 * @param bitmap
	 */
	protected void drawBitmap(Canvas canvas, Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		// Screen size is looked up only while either cached dimension is still zero, so only the
		// first draw pays for the lookup and later frames reuse it.
		if (mScreenWidth == 0 || mScreenHeight == 0)
		{
			WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// 取得屏幕的宽
			mScreenWidth = display.getWidth();
			// 取得屏幕的高
			mScreenHeight = display.getHeight();
		}
		// Width and height are scaled separately, so the bitmap is stretched to fill the whole
		// screen without keeping its aspect ratio; a 320x480 frame on a 720x1280 display gets
		// scales 2.25 and about 2.667.
		matrix.setScale((float) mScreenWidth / (float) bitmap.getWidth(), (float) mScreenHeight / (float) bitmap.getHeight());
		canvas.drawBitmap(bitmap, matrix, null);
	}
}
