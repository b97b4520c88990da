/*
 * Covers a friend's detail page against the stub backend with a signed-in account: the profile
 * fields, the history gallery, loading and caching the head picture, and the remark dialog. setUp
 * signs in, turns photo auto-update on and puts the device on the mobile network type. Tests that
 * need downloads switch to Wi-Fi just before building the activity. A saved remark is checked in
 * three places: the page, the backend account and the local friend store. The empty case instead
 * checks that no backend request was made. bobShows prepares Bob's stored row and history so that
 * the picture cases start from known data.
 */
package com.dalmeto.ui.friend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.friend.FriendFixture;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.util.common.ImageGallery;
import com.dalmeto.storage.db.HistoryProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import stubs.Backend;
import stubs.FriendRoutes;
import stubs.PackageRoutes;

/** C3: a friend's detail page: profile, history gallery and remark. */
@RunWith(RobolectricTestRunner.class)
public class FriendDetailActivityTest {

    private Backend backend;
    private Application app;
    private FriendRoutes.Account me;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        app = TestEnv.device();
        // me is the backend's record of this account; later it shows whether a remark reached the
        // server.
        me = FriendFixture.signIn(backend, app);
        // Photo auto-update is set to 1 before any page is built, because the tests below expect
        // head and history pictures to be downloaded.
        AppConfig.getInstance().setEnablePhotoAutoUpdate(1);
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
    }

    @Test
    public void theHeadPictureOpensTheProfileWithTheHistoryOfShowsAndTheRemarkIsSaved() throws Exception {
        Intent tap = FriendFixture.tapHead(app, "Ann");
        // tapHead returns the intent the list would start, so this line checks that the head
        // picture leads to the detail page and not to the show page.
        assertEquals(FriendDetailActivity.class.getName(), tap.getComponent().getClassName());
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        FriendDetailActivity page = Robolectric.buildActivity(FriendDetailActivity.class, tap).setup().get();

        assertEquals("Ann", text(page, R.id.friend_detail_centertx));
        assertEquals("Ann", text(page, R.id.txt_nickname));
        assertEquals(FriendFixture.ANN_PHONE, text(page, R.id.txt_phone));
        assertEquals("Woman", text(page, R.id.txt_sex));
        assertEquals("Hello from Ann", text(page, R.id.txt_sign));
        ImageGallery gallery = page.findViewById(R.id.friend_detail_gallery);
        // The gallery adapter is set asynchronously, so the test polls for two items; the files
        // checked next were written while the items loaded.
        waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        assertTrue(new File(SystemStorage.getBigImagePath() + "F200.lp").isFile());
        assertTrue(new File(SystemStorage.getResourceRootPath() + "F100/image/0001.lp").isFile());
        assertTrue(page.findViewById(R.id.friend_detail_head).getBackground() instanceof BitmapDrawable);

        AlertDialog edit = remark(page, "pal");
        waitFor(() -> "Remark saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pal", text(page, R.id.txt_remark));
        // The remark is checked both on the backend account and in the local store, read by phone
        // number, so both the request and the local update must have happened.
        assertEquals("pal", me.remarks.get(FriendFixture.ANN));
        assertEquals("pal", FriendLogic.getFriendByPhoneNum(app, FriendFixture.ANN_PHONE).getRemark());
    }

    @Test
    public void anEmptyRemarkIsRefusedWithoutAsking() throws Exception {
        FriendFixture.fillFriends(app);
        Intent open = new Intent(app, FriendDetailActivity.class).putExtra("phone_number", FriendFixture.BOB_PHONE);
        FriendDetailActivity page = Robolectric.buildActivity(FriendDetailActivity.class, open).setup().get();
        // The request count is taken before the dialog and must stay the same, which shows that
        // the blank remark never reached the backend.
        int before = backend.requests().size();

        // Three spaces are refused as empty, so the page treats blank text as empty, not only
        // zero-length text.
        remark(page, "   ");

        assertEquals("The remark must not be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(before, backend.requests().size());
        assertEquals("", text(page, R.id.txt_remark));
    }

    @Test
    public void aHeadPictureAtAnAddressIsCachedUnderTheNameTheHeadIsReadFromAndShown() throws Exception {
        String photo = backend.url() + "DSMMessage/UGCPicServlet?fileUrl=B7.lp";
        // put stores the bytes under heads/B7.lp in the stub backend and returns the address the
        // backend serves them from; that address becomes the thumbnail.
        String thumbnail = backend.packages.put("heads/B7.lp", Files.readAllBytes(new File(PackageRoutes.SOURCES, "F100/image/head.lp").toPath()));
        FriendDetailActivity page = Robolectric.buildActivity(FriendDetailActivity.class, bobShows("2", photo, thumbnail)).setup().get();
        View head = page.findViewById(R.id.friend_detail_head);

        // the picture's colour, not the placeholder's 0xFF8FB8E8
        waitFor(() -> ((BitmapDrawable) head.getBackground()).getBitmap().getPixel(0, 0) == 0xFFCC6633);
        // The cache file is named after the photo address's fileUrl parameter, B7.lp.
        assertTrue(new File(SystemStorage.getCachePath() + "B7.lp").isFile());
    }

    @Test
    public void theLoadingWindowOfAnUploadedHeadPictureClosesWhenTheDownloadEnds() throws Exception {
        // The picture is uploaded first, so the photo address is one the backend handed out in
        // callbackImgUrl.
        HttpURLConnection upload = (HttpURLConnection) new URL(backend.url() + "DSMMessage/uploadImg2UGC.action").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("type", "lp");
        upload.getOutputStream().write(Files.readAllBytes(new File(PackageRoutes.SOURCES, "F100/image/head.lp").toPath()));
        String photo = new JSONObject(new String(upload.getInputStream().readAllBytes(), "UTF-8")).getString("callbackImgUrl");
        // Here the type is 0, where the test above uses 2. The thumbnail address is the photo
        // address with UGCPicServlet replaced by SmallUGCPicServlet.
        Robolectric.buildActivity(FriendDetailActivity.class, bobShows("0", photo, photo.replace("UGCPicServlet", "SmallUGCPicServlet"))).setup();

        // The condition passes only once a dialog has been shown and then dismissed; while no
        // dialog exists yet, the test keeps waiting.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Bob as this device keeps him, his show a picture: his head that picture and his history just
     * it (synced now, so it is not fetched again); on Wi-Fi. Returns the intent of his detail page.
     */
    private Intent bobShows(String type, String photo, String thumbnail) throws Exception {
        FriendFixture.fillFriends(app);
        ContentValues head = new ContentValues();
        head.put("phone_show_url", photo);
        // Bob's head address is written straight into his friend row, matched by his phone number.
        app.getContentResolver().update(FriendFixture.FRIENDS, head, "phone_number=?", new String[] { FriendFixture.BOB_PHONE });
        ProfileImg img = new ProfileImg();
        img.setType(type);
        img.setPhotoUrl(photo);
        img.setThumbnailUrl(thumbnail);
        // The history row holds only this picture and is keyed by Bob's id.
        new HistoryProviderOperation(app).insert(img, FriendFixture.BOB);
        ProfileService.getInstance().setHistoryUpdate(FriendFixture.BOB);
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        return new Intent(app, FriendDetailActivity.class).putExtra("phone_number", FriendFixture.BOB_PHONE);
    }

    private static AlertDialog remark(FriendDetailActivity page, String remark) {
        // Tapping the remark text opens an AlertDialog whose view is the EditText filled in next.
        page.findViewById(R.id.txt_remark).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(remark);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the OK click, so the callers can check its toast and requests.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String text(FriendDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
