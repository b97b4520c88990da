package com.dalmeto.account.login.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalmeto.R;
import com.dalmeto.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginStartActivityTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.backend();
        TestEnv.device();
    }

    @Test
    public void withoutTokenTheStartShowsTheRegisterControls() {
        LoginStartActivity start = Robolectric.buildActivity(LoginStartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(View.VISIBLE, start.findViewById(R.id.to_register).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.back_no_token).getVisibility());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }
}
