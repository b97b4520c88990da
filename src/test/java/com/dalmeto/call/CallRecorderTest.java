/*
 * Drives CallRecorder through one recording under Robolectric. It first registers the binder of a
 * created StorageVolumeService for the bind intent, so that the recorder's bind reaches a real
 * service instance. It then starts recording and changes the shadow external storage state and
 * free space. After each storage change it advances the main looper two seconds, so checks
 * scheduled on that looper get to run. Finally it reads the states the recorder reported to its
 * listener.
 */
package com.dalmeto.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.dalmeto.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Recording a call, with the storage watched by StorageVolumeService while it records. */
@RunWith(RobolectricTestRunner.class)
public class CallRecorderTest {

    @Test
    public void aCallIsRecordedAndAnUnmountedOrFullCardIsReported() throws Exception {
        Application app = TestEnv.device();
        Intent bind = new Intent("com.dalmeto.call.storagevolumeservcie").setClass(app, StorageVolumeService.class);
        // Robolectric does not create a service on bindService by itself; registering the binder
        // returned by a created StorageVolumeService connects the recorder's bind to that
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, StorageVolumeService.class),
                Robolectric.buildService(StorageVolumeService.class, bind).create().get().onBind(bind));
        List<Integer> states = new ArrayList<Integer>();
        CallRecorder recorder = new CallRecorder(app);
        // Each reported state is appended in order, so index 0 is the first report and the last
        // index the latest.
        recorder.setStateChangedListener(states::add);

        // The name is appended to the external storage directory after a "recording" prefix, so
        // "_13800138040.3gp" becomes ".../recording_13800138040.3gp", as asserted below.
        recorder.startRecording("_13800138040.3gp");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.isRecording());
        // The MediaRecorder is private to CallRecorder, so it is read by reflection to check its
        // audio source and output path on its shadow.
        MediaRecorder media = ReflectionHelpers.getField(recorder, "mRecorder");
        ShadowMediaRecorder shadow = shadowOf(media);
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadow.getAudioSource());
        assertEquals(Environment.getExternalStorageDirectory() + "/recording_13800138040.3gp", shadow.getOutputPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CallRecorder.STATE_STORAGE_UNMOUNTED, (int) states.get(0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1048576 blocks for the storage directory with only one free and one available,
        // so the card is mounted but nearly full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CallRecorder.STATE_SPACE_NOT_ENOUGH, (int) states.get(states.size() - 1));

        // Stopping reports success as the latest state and unbinds the storage service, which the
        // shadow records as one unbound connection.
        recorder.stopRecording();
        assertEquals(CallRecorder.STATE_RECORD_SUCCESS, (int) states.get(states.size() - 1));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
