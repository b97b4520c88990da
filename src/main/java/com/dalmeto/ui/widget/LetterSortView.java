package com.dalmeto.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical letter index bar ("#" and A to Z, the values PinYinHelper.getFirstLetter gives). A
 * touch or a slide over a letter reports that letter to the listener, once per letter change.
 */
public class LetterSortView extends View {

    private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /**
     * Background shown while the bar is touched, so the user sees the bar is active.
     */
    private static final int TOUCH_BG_COLOR = Color.argb(0x40, 0, 0, 0);

    private OnTouchLetterChangedListener mListener;

    /**
     * Index of the letter under the finger, -1 while the bar is not touched.
     */
    private int mChoose = -1;

    private Paint mPaint = new Paint();

    public LetterSortView(Context context) {
        super(context);
    }

    public LetterSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchLetterChangedListener(OnTouchLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChoose != -1) {
            canvas.drawColor(TOUCH_BG_COLOR);
        }
        int height = getHeight();
        int width = getWidth();
        if (height <= 0) {
            return;
        }
        // Each letter gets an equal slice of the height; the text size follows the slice, so the
        // 27 letters always fit.
        float singleHeight = height / (float) LETTERS.length;
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            if (i == mChoose) {
                mPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
                mPaint.setTypeface(Typeface.DEFAULT);
            }
            float x = (width - mPaint.measureText(LETTERS[i])) / 2;
            float y = singleHeight * i + singleHeight / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight();
        if (height <= 0) {
            return false;
        }
        int index = (int) (event.getY() / height * LETTERS.length);
        // A finger dragged above or below the bar keeps the first or last letter.
        if (index < 0) {
            index = 0;
        } else if (index >= LETTERS.length) {
            index = LETTERS.length - 1;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            if (index != mChoose) {
                mChoose = index;
                if (mListener != null) {
                    mListener.onTouchingLetterChanged(LETTERS[index]);
                }
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mChoose = -1;
            invalidate();
            return true;
        default:
            return true;
        }
    }

    /**
     * Gets the letter under the finger each time it changes.
     */
    public interface OnTouchLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }
}
