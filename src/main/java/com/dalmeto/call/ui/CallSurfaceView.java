/*
 * Draws the caller-show animation on a transparent surface. init builds a TeleShowAnim from a list
 * of Info paths, startAnimation runs it and stopAnimation stops and drops it. The animation is
 * held in a static field, so all instances share one: init stops any earlier one before replacing
 * it, and destroying any surface stops it.
 */
package com.dalmeto.call.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalmeto.mode.anim.TeleShowAnim;
import com.dalmeto.mode.info.Info;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

public class CallSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback {
	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(CallSurfaceView.class);

    private SurfaceHolder holder;
    private Context context;

    public static boolean isHoner4 = false;
    
    /**
     * Shared across instances; null means no animation is prepared.
     */
    private static TeleShowAnim mTeleShowAnim = null;
    
    public CallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        holder = getHolder();
        // A transparent surface lets views behind it show through wherever the animation draws
        // nothing.
        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.addCallback(this);
    }

    public void init(ArrayList<Info> pathInfoList) {
        logger.d("pathInfoList= "+pathInfoList);
        if (pathInfoList != null && pathInfoList.size() > 0) {
        	for (int i = 0; i < pathInfoList.size(); i++) {
				logger.d("pathInfoList("+i+")= "+pathInfoList.get(i));
			}
		}

        if (null != mTeleShowAnim) {
            mTeleShowAnim.stopAllAnim();
        }
        mTeleShowAnim = new TeleShowAnim(holder, context, pathInfoList);
    }

    /**
     * Returns false when init has not been called or the animation was already stopped.
     */
    public boolean startAnimation() {
        logger.d("startAnimation ==");

        if (null != mTeleShowAnim) {

            logger.d("startAnimation-->null!=mTeleShowAnim");

            mTeleShowAnim.doAnim();
            return true;

        }

        return false;
    }

    public void stopAnimation() {
        if (null != mTeleShowAnim) {
            logger.d("stopAnimation-->mTeleShowAnim != null");
            mTeleShowAnim.stopAllAnim();
            mTeleShowAnim = null;
        }
        logger.d("stopAnimation ================");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping here keeps the animation from drawing to a surface that no longer exists.
        stopAnimation();
    }
}
