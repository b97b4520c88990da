/*
 * Walks through LoginHelpActivity's four guide pages by feeding raw touch events to the page
 * container. After each swipe it reads the dot row's colours and expects only the current page's
 * dot to be highlighted. A swipe past the last page must open BusinessPersonalIndexActivity and
 * finish the guide.
 */
package com.dalmeto.account.login.ui;

import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeto.R;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginHelpActivityTest {

    /**
     * This is the opaque colour expected at pixel (0,0) of the current page's dot. Every other dot
     * must show OTHER.
     */
    private static final int SELECTED = 0xFF3366CC;

    private static final int OTHER = 0xFFBBBBBB;

    private LoginHelpActivity guide;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        guide = Robolectric.buildActivity(LoginHelpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn from right to left across the page, then the page settling. */
    private void swipeLeft() {
        // The gesture goes DOWN 5 px in from the right edge, then four MOVEs 20 ms apart, each
        // covering a quarter of the way to x=5, then UP at x=5 at 100 ms. For a width of 480,
        // right is 475 and the moves land at 357.5, 240, 122.5 and 5.
        View pages = guide.findViewById(R.id.ScrollLayoutTest);
        float y = pages.getHeight() / 2f;
        float right = pages.getWidth() - 5;
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 4; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    right - i * (right - 5) / 4, y, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, y, 0));
        // Three seconds of looper time let the page settle before the dots are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The colour of each dot, left to right. */
    private int[] dots() {
        ViewGroup page = guide.findViewById(R.id.relativeLayout01);
        // The dot row is taken to be the last child of the page layout. Adding a view after it
        // would break this lookup.
        ViewGroup row = (ViewGroup) page.getChildAt(page.getChildCount() - 1);
        int[] colours = new int[row.getChildCount()];
        for (int i = 0; i < colours.length; i++) {
            // Each dot's background is cast to BitmapDrawable, so any other drawable type throws
            // ClassCastException here.
            colours[i] = ((BitmapDrawable) row.getChildAt(i).getBackground()).getBitmap().getPixel(0, 0);
        }
        return colours;
    }

    @Test
    public void fourPagesWhoseDotsFollowAndTheLastOpensTheMainScreen() {
        assertEquals(4, ((ViewGroup) guide.findViewById(R.id.ScrollLayoutTest)).getChildCount());
        assertDots(0);

        for (int page = 1; page <= 3; page++) {
            swipeLeft();
            assertDots(page);
        }
        // Three swipes reach the last page without starting anything. Only the fourth swipe leaves
        // the guide.
        assertNull(shadowOf(guide).getNextStartedActivity());

        swipeLeft();
        assertEquals(BusinessPersonalIndexActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    private void assertDots(int selected) {
        int[] dots = dots();
        assertEquals(4, dots.length);
        for (int i = 0; i < dots.length; i++) {
            assertEquals("dot " + i, i == selected ? SELECTED : OTHER, dots[i]);
        }
    }
}
