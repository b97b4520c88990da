/*
 * Gives the shadow ActivityManager a process list with the phone process and another app's remote
 * process. It then rings and creates ConflictService from the intent that the ring started. It
 * checks that the other app's package is the last one killed in the background. After hanging up,
 * it advances the looper to show that the service stops itself only after a minute.
 */
package com.dalmeto.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;

/** During a call with the show on, other call-show apps are stopped; a minute after the call the service ends. */
@RunWith(RobolectricTestRunner.class)
public class ConflictServiceTest {

    /**
     * Builds a running process entry with only its process name set.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        return info;
    }

    @Test
    public void otherCallShowsAreStoppedUntilAMinuteAfterTheCall() throws Exception {
        Application app = Phone.device();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                process("com.android.phone"), process("com.huimao.bobo:remote")));
        Phone.ring("13800138030");
        ServiceController<ConflictService> service = Robolectric.buildService(ConflictService.class,
                shadowOf(app).getNextStartedService()).create();
        // A real sleep gives the service's work that is not on the main looper time to finish
        // before the check.
        Thread.sleep(700);
        assertEquals("com.huimao.bobo", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());

        Phone.hangUp();
        Thread.sleep(700);
        // At 30 seconds after hang-up the service still runs; 31 more, 61 in all, pass the minute
        // and it has stopped itself.
        Phone.pass(Duration.ofSeconds(30));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Phone.pass(Duration.ofSeconds(31));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Phone.stopShows();
    }
}
