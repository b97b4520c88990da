/*
 * Tests how the app receives an image shared from another app. setUp registers Gallery under the
 * "media" authority so the shared content URI resolves to a file path. shared builds the
 * ACTION_SEND intent and confirms through the package manager that the manifest sends it to
 * ShareActivity. When a user is logged in, the activity forwards the path to
 * BusinessSetPersonalImgActivity and finishes. When no one is logged in, it shows a toast, starts
 * nothing and still finishes.
 */
package com.dalmeto.personal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.system.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * This is the content URI the share carries; Gallery returns a row for this URI and no other.
     */
    private static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");

    private Application app;
    private File file;

    @Before
    public void setUp() throws Exception {
        TestEnv.backend();
        app = TestEnv.device();
        // The file is never created; only its path travels through the provider to the started
        // screen.
        file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_7.jpg");
        // Gallery reads its path from a static field, so the field is set before the provider is
        // registered.
        Gallery.path = file.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @Test
    public void aSharedPictureOpensTheSetImageScreenWhenLoggedIn() {
        // Any login id set here makes ShareActivity treat the user as logged in.
        AppContext.getInstance().setLoginUserId("share-user");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shared()).setup().get();
        Intent next = shadowOf(share).getNextStartedActivity();
        assertEquals(BusinessSetPersonalImgActivity.class.getName(), next.getComponent().getClassName());
        // The path extra must equal the DATA value Gallery returned for PICTURE.
        assertEquals(file.getPath(), next.getStringExtra("path"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void withoutLoginItAsksToLogInFirst() {
        // An empty login id is the logged-out case.
        AppContext.getInstance().setLoginUserId("");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shared()).setup().get();
        assertEquals(app.getString(R.string.no_login_tips), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());
        assertTrue(share.isFinishing());
    }

    /** The image/* share a gallery sends, resolved to this app's screen through the manifest. */
    private Intent shared() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, PICTURE);
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
        // The test fails early if the manifest stops routing image/jpeg sends to ShareActivity,
        // instead of passing only because the class is named directly.
        assertEquals(ShareActivity.class.getName(), targets.get(0).activityInfo.name);
        return send.setClassName(app, targets.get(0).activityInfo.name);
    }

    /** The device's media store: one picture and the file it is kept in. */
    public static class Gallery extends Home.Images {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has one column, DATA, which holds the file path of the image.
            MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            // A query for any other URI gets an empty cursor.
            if (PICTURE.equals(uri)) {
                rows.addRow(new Object[] { path });
            }
            return rows;
        }
    }
}
