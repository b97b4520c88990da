/*
 * Tests how a picture or a package becomes the user's call show. From the home screen's
 * change-image popup, the camera or the gallery supplies a photo, whose path is passed in a "path"
 * extra to the set screen. The set screen writes an upright copy to BITMAP_TEMP_FILE and uploads
 * it. It stores the returned servlet address as contentId and as the profile's current show, and
 * tells presence. A "contentCode" extra from the market downloads and plays a package instead.
 * Media is registered for every test under the media store authority and maps content URIs to
 * files, so the camera's output URI and the gallery's result resolve to real paths.
 */
package com.dalmeto.personal.ui;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dalmeto.R;
import com.dalmeto.market.ui.BusinessMarketMainActivity;
import com.dalmeto.storage.fs.StorageConst;
import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Backend;
import stubs.ProfileRoutes;

@RunWith(RobolectricTestRunner.class)
public class BusinessSetPersonalImgActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Home.signedIn();
        // Registered under MediaStore.AUTHORITY, so the app's resolver calls for media URIs reach
        // Media instead of the platform store.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @Test
    public void aPhotoFromTheCameraIsPreviewedUprightUploadedAndSetAsTheCallShow() throws Exception {
        ActivityController<BusinessPersonalIndexActivity> index = home();
        Intent camera = forResult(index.get(), R.id.choiceCameraBut);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output URI must be one that Media handed out, because it is turned back into a file
        // through Media's list.
        File photo = Media.file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 40×20 image tagged as rotated 90°, which upright should be 20 wide and 40 high, as
        // checked below.
        jpeg(photo, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // The result carries no data; the photo is read from the output file the camera was given.
        shadowOf(index.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent set = shadowOf(index.get()).getNextStartedActivity();
        assertEquals(photo.getPath(), set.getStringExtra("path"));
        index.pause().stop().destroy();

        ActivityController<BusinessSetPersonalImgActivity> controller =
                Robolectric.buildActivity(BusinessSetPersonalImgActivity.class, set).setup();
        BusinessSetPersonalImgActivity screen = controller.get();
        Bitmap upright = BitmapFactory.decodeFile(StorageConst.BITMAP_TEMP_FILE);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertNotNull(((ImageView) screen.findViewById(R.id.showImgLayout)).getDrawable());
        // Choosing "my icon" saves the show with type "0" and subType "1", as checked further
        // down.
        screen.findViewById(R.id.checkMyIcon).performClick();
        screen.findViewById(R.id.setAsImgBut).performClick();

        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(BusinessPersonalIndexActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        String url = Home.user().getString("contentId", "");
        assertTrue(url, url.startsWith("DSMMessage/UGCPicServlet?fileUrl="));
        byte[] sent = Files.readAllBytes(new File(StorageConst.BITMAP_TEMP_FILE).toPath());
        assertArrayEquals(sent, backend.profiles.picture(url));
        // The local copy is named by the part after '=', so
        // "DSMMessage/UGCPicServlet?fileUrl=U77.lp" is stored as U77.lp under the tele show
        // folder.
        assertArrayEquals(sent, Files.readAllBytes(new File(SystemStorage.getTeleShowPath(),
                url.substring(url.indexOf('=') + 1)).toPath()));
        ProfileRoutes.Show show = backend.profiles.profile(Home.UID).current();
        assertEquals(url, show.photo);
        assertEquals("0", show.type);
        assertEquals("1", show.subType);
        // The notice carries type "1" and the uploaded picture's address.
        waitFor(() -> backend.presence.notices.contains(Home.UID + " 1 " + url));
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void theGalleryHandsItsPictureOnAndTheOnlineChoiceOpensTheMarket() throws Exception {
        ActivityController<BusinessPersonalIndexActivity> index = home();
        choose(index.get(), R.id.choiceOnlineBut);
        assertEquals(BusinessMarketMainActivity.class.getName(),
                shadowOf(index.get()).getNextStartedActivity().getComponent().getClassName());

        Intent gallery = forResult(index.get(), R.id.choiceLocalBut);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        File picture = new File(SystemStorage.getPhotoDirPath(), "beach.jpg");
        jpeg(picture, 30, 30, ExifInterface.ORIENTATION_NORMAL);
        // The gallery hands back a Media URI. Media's query maps it back to the file's path in its
        // DATA column.
        shadowOf(index.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Media.scan(picture)));
        Intent set = shadowOf(index.get()).getNextStartedActivity();
        assertEquals(BusinessSetPersonalImgActivity.class.getName(), set.getComponent().getClassName());
        assertEquals(picture.getPath(), set.getStringExtra("path"));
        // The home screen finishes once it has handed the picture on.
        assertTrue(index.get().isFinishing());
        index.pause().stop().destroy();
    }

    @Test
    public void aPackageCodeFromTheMarketDownloadsPlaysAndIsSetAsTheCallShow() {
        Intent market = new Intent(Home.app(), BusinessSetPersonalImgActivity.class).putExtra("contentCode", "H1001");
        ActivityController<BusinessSetPersonalImgActivity> controller =
                Robolectric.buildActivity(BusinessSetPersonalImgActivity.class, market).setup();
        BusinessSetPersonalImgActivity screen = controller.get();
        waitFor(() -> Home.get(screen, "mBusinessAnim") != null);
        assertTrue(Home.requests().contains("GET packages/H1001.zip"));
        // The set button is enabled only after the package has loaded.
        assertTrue(screen.findViewById(R.id.setAsImgBut).isEnabled());

        // The incoming-call choice saves the show as type "2", subType "1".
        screen.findViewById(R.id.checkIncomingCall).performClick();
        screen.findViewById(R.id.setAsImgBut).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(BusinessPersonalIndexActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("H1001", Home.user().getString("contentId", ""));
        ProfileRoutes.Show show = backend.profiles.profile(Home.UID).current();
        assertEquals("H1001", show.photo);
        assertEquals("2", show.type);
        assertEquals("1", show.subType);
        controller.pause().stop().destroy();
    }

    @Test
    public void aFileThatIsNoPictureIsRefused() {
        // A path that is not a picture gets the file-type toast, sends the user back to the home
        // screen and closes this screen.
        Intent share = new Intent(Home.app(), BusinessSetPersonalImgActivity.class).putExtra("path", "/sdcard/notes.txt");
        ActivityController<BusinessSetPersonalImgActivity> controller =
                Robolectric.buildActivity(BusinessSetPersonalImgActivity.class, share).setup();

        assertEquals(controller.get().getString(R.string.file_style_error), ShadowToast.getTextOfLatestToast());
        assertEquals(BusinessPersonalIndexActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aPictureThatCannotBeReadFailsToUploadAndTheScreenStays() throws Exception {
        File broken = new File(SystemStorage.getPhotoDirPath(), "broken.jpg");
        broken.getParentFile().mkdirs();
        // Three bytes that no image decoder can read.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        Intent set = new Intent(Home.app(), BusinessSetPersonalImgActivity.class).putExtra("path", broken.getPath());
        ActivityController<BusinessSetPersonalImgActivity> controller =
                Robolectric.buildActivity(BusinessSetPersonalImgActivity.class, set).setup();
        BusinessSetPersonalImgActivity screen = controller.get();
        screen.findViewById(R.id.checkMyIcon).performClick();
        screen.findViewById(R.id.setAsImgBut).performClick();

        waitFor(() -> screen.getString(R.string.upload_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failure stops before the caller show update is posted, so contentId stays empty.
        assertFalse(Home.requests().contains("POST DSMMessage/updateCallerShow.action"));
        assertFalse(screen.isFinishing());
        assertEquals("", Home.user().getString("contentId", ""));
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutThePictureBeautifierItsInstallIsOffered() throws Exception {
        File picture = new File(SystemStorage.getPhotoDirPath(), "beach.jpg");
        jpeg(picture, 30, 30, ExifInterface.ORIENTATION_NORMAL);
        Intent set = new Intent(Home.app(), BusinessSetPersonalImgActivity.class).putExtra("path", picture.getPath());
        ActivityController<BusinessSetPersonalImgActivity> controller =
                Robolectric.buildActivity(BusinessSetPersonalImgActivity.class, set).setup();
        // No beautifier app is set up on the test device, so the button offers a dialog to install
        // it; cancel dismisses the dialog.
        controller.get().findViewById(R.id.beautyEnterBut).performClick();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.cancelBut).performClick();
        assertFalse(offer.isShowing());
        controller.pause().stop().destroy();
    }

    /** The business home screen, playing the user's package H1001. */
    private static ActivityController<BusinessPersonalIndexActivity> home() throws Exception {
        Home.installed("H1001");
        Home.user().edit().putString("contentId", "H1001").commit();
        return Robolectric.buildActivity(BusinessPersonalIndexActivity.class).setup();
    }

    /** Opens the change-image popup of the home screen and picks one of its choices. */
    private static void choose(BusinessPersonalIndexActivity index, int choice) {
        index.findViewById(R.id.changeImgBut).performClick();
        // The popup is found through the screen's field, since it is not part of the activity's
        // view tree.
        PopupWindow popup = Home.get(index, "mChangeImgWindow");
        popup.getContentView().findViewById(choice).performClick();
    }

    /** The intent of a choice that asks another app for a picture (it is taken off both started lists). */
    private static Intent forResult(BusinessPersonalIndexActivity index, int choice) {
        choose(index, choice);
        // Starting for result also records the intent on the plain started list; taking it off
        // here lets later getNextStartedActivity calls see only what the screen starts after the
        // result.
        shadowOf(index).getNextStartedActivity();
        return shadowOf(index).getNextStartedActivityForResult().intent;
    }

    /** The device's media store: file paths by content URI, as the camera and the gallery use it. */
    public static class Media extends Home.Images {

        /**
         * One static list shared by the provider and the test threads, so every access holds its
         * lock. A URI's id is the file's position in the list plus one.
         */
        private static final List<String> FILES = new ArrayList<String>();

        static Uri scan(File file) {
            synchronized (FILES) {
                FILES.add(file.getAbsolutePath());
                // The id is the list size after the add, so the first file scanned gets id 1, the
                // second id 2, and so on.
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FILES.size());
            }
        }

        static File file(Uri uri) {
            synchronized (FILES) {
                // Undoes the numbering of scan: id 1 reads index 0. An id that scan never gave out
                // throws IndexOutOfBoundsException.
                return new File(FILES.get((int) ContentUris.parseId(uri) - 1));
            }
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Only the "scan_file" method registers its argument as a path and returns the new URI
            // under EXTRA_STREAM. Any other method gets a bundle that holds null under that key.
            out.putParcelable(Intent.EXTRA_STREAM, "scan_file".equals(method) ? scan(new File(arg)) : null);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and order are ignored; every query answers with one row
            // holding the URI's file path in the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }
    }

    /** A JPEG as a camera leaves it, with its EXIF orientation. */
    private static void jpeg(File file, int width, int height, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bitmap.compress writes no orientation, so the tag is added afterwards through
            // ExifInterface.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }
}
