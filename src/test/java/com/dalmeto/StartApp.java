package com.dalmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeto.account.login.ui.LoginStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start command (see README): Robolectric is the Android host. It starts the stand-ins,
 * sets the device state, launches the launcher activity through the Application named in the manifest, idles the main
 * looper, prints the screen that shows (activity and visible texts) and writes it to
 * target/start-screen.png; it fails unless that is the manifest's launcher screen, open, with text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // These run before buildActivity, so the Application and the activity find the backend,
        // XMPP and device state already in place when they are created.
        TestEnv.backend();
        TestEnv.xmpp();
        TestEnv.device();
        // setup() drives the activity through create, start, post-create and resume and makes it
        // visible.
        ActivityController<LoginStartActivity> controller =
                Robolectric.buildActivity(LoginStartActivity.class).setup();
        // The paused main looper runs every task due within two seconds of simulated time, so
        // delayed work has run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity shown = controller.get();
        System.out.println("Application: " + shown.getApplication().getClass().getName());
        System.out.println("Screen: " + shown.getClass().getName());
        List<String> texts = visibleTexts(shown.getWindow().getDecorView());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("PNG: " + writePng(shown.getWindow().getDecorView(), "start-screen.png"));
        // The package manager's launch intent names the manifest's launcher activity, and the
        // activity on screen must be that class.
        assertEquals(shown.getPackageManager().getLaunchIntentForPackage(shown.getPackageName()).getComponent().getClassName(),
                shown.getClass().getName());
        assertFalse("the launcher screen shows no text or closed", texts.isEmpty() || shown.isFinishing());
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // isShown is false when this view or any ancestor is not visible, so a whole hidden
        // subtree contributes nothing.
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each entry is the view's simple class name and its text, for example "TextView:
            // Welcome".
            texts.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static File writePng(View root, String name) throws Exception {
        // A view that was never laid out has width or height 0, which createBitmap rejects, so
        // 480x800 is used in that case.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if no target
        // folder exists there.
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
