/*
 * Gallery whose flings move exactly one item, by turning each fling into a D-pad key press. Touch
 * events also go straight to onTouchEvent, and horizontal travel is tracked to decide how the
 * finger-up is delivered.
 */
package com.dalmeto.market.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MarketGarllery extends Gallery{

    private float ox;

    private boolean mIsMove=false;

    public MarketGarllery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Compares X: a fling whose finger ends further right than it started counts as left.
     */
    private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) { 
        return e2.getX() > e1.getX();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int kEvent;

        if (isScrollingLeft(e1, e2)) {  //Check if scrolling left
            kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
        }

        // Gallery handles D-pad left and right by moving the selection one item, so a fast fling
        // never skips several items.
        onKeyDown(kEvent, null);
        return true;
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch( ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            {
            ox = ev.getX();
            // ACTION_DOWN falls into the MOVE case; since ox was just set, travel is 0 and no move
            // is flagged.
            onTouchEvent(ev);
            // falls through
            }
        case MotionEvent.ACTION_MOVE:
            // A travel of more than 10 marks a drag: down at 100 and move to 111 gives 11.
            if (Math.abs(ev.getX()-ox) > 10) {
                mIsMove=true;
            }
            onTouchEvent(ev);
            break;

        case MotionEvent.ACTION_UP:
            if (mIsMove) {
                mIsMove=false;
                // After a drag, the up event returns here without reaching the superclass
                // dispatch; otherwise it continues below.
                return  onTouchEvent(ev);
            }
            else {
                mIsMove=false;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
