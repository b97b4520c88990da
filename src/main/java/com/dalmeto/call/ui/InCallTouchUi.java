package com.dalmeto.call.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmeto.R;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Slide control of the ringing call overlay. The handle (incomingCallWidget) follows the finger
 * sideways; let go after sliding it right by a third of the width to answer, left by a third to
 * decline. A shorter slide puts the handle back and does nothing.
 */
public class InCallTouchUi extends FrameLayout {

	private static final DalmeToLogger logger = DalmeToLoggerFactory
			.getDalmeToLogger(InCallTouchUi.class);

	private View mIncomingCallWidget;

	private CallListener mCallListener;

	private float mDownX;

	public InCallTouchUi(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.incall_touch_ui, this, true);
		mIncomingCallWidget = findViewById(R.id.incomingCallWidget);
	}

	public void setCallListener(CallListener callListener) {
		mCallListener = callListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The whole control takes the slide, so the handle's own views never steal it.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - mDownX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIncomingCallWidget != null) {
				mIncomingCallWidget.setTranslationX(dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIncomingCallWidget != null) {
				mIncomingCallWidget.setTranslationX(0);
			}
			float threshold = getWidth() / 3f;
			if (mCallListener != null && threshold > 0) {
				if (dx >= threshold) {
					logger.d("slide to answer");
					mCallListener.answerRingCall();
				} else if (dx <= -threshold) {
					logger.d("slide to decline");
					mCallListener.callCancle();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIncomingCallWidget != null) {
				mIncomingCallWidget.setTranslationX(0);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * What a completed slide asks for.
	 */
	public interface CallListener {
		/** Slide to the left: decline the ringing call. */
		void callCancle();

		/** Slide to the right: answer the ringing call. */
		void answerRingCall();
	}
}
