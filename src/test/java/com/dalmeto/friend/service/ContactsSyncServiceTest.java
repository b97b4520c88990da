package com.dalmeto.friend.service;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.friend.FriendFixture;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.friend.model.FriendSupporter;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.ui.friend.BmFriendListTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.Backend;
import stubs.FriendRoutes;

/**
 * C5: the address book (a contacts provider made for the test) goes into the friends table
 * through ContactsSyncService, to the sync server through SyncManager, and friends' shows go back
 * as contact photos.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncServiceTest {

    /**
     * Stored as Dan's photo and compared byte for byte once it reaches the friends table.
     */
    private static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

    private Backend backend;
    private Application app;
    private FriendRoutes.Account me;
    private ContactsProvider contacts;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        app = TestEnv.device();
        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        // Registered before sign-in, so the service created there already resolves the contacts
        // authority to this provider.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        me = FriendFixture.signIn(backend, app);
        AppConfig.getInstance().setEnablePhotoAutoUpdate(1);
    }

    @Test
    public void theAddressBookAndItsChangesReachTheFriendsTableAndTheSyncServer() throws Exception {
        contacts.add("Cid", "13870000008", null);
        // Cid was added before the tab opened, so his row shows that opening the list imports the
        // existing address book.
        Robolectric.buildActivity(BmFriendListTab.class).setup();
        waitFor(() -> contact("13870000008") != null && me.contacts.contains("13870000008"));

        long dan = contacts.add("Dan", "13870000005", PHOTO);
        // Dashes in the number: the friend is looked up below by its digits only.
        long eve = contacts.add("Eve", "138-7000-0006", null);
        waitFor(() -> contact("13870000006") != null && contact("13870000006").getContactAdded() == 1);
        assertEquals("Dan", contact("13870000005").getName());
        // Dan has no account on the backend, so he is not a net friend, unlike Ann at the end.
        assertEquals(0, contact("13870000005").getIsNetFriend());
        assertArrayEquals(PHOTO, contact("13870000005").getPhotoByte());
        assertTrue(me.contacts.contains("13870000005") && me.contacts.contains("13870000006"));
        // Ann is not in this provider, but sign-in put her number in the account's contacts, so
        // she comes from the server side.
        waitFor(() -> contact(FriendFixture.ANN_PHONE) != null);

        contacts.rename(dan, "Daniel");
        waitFor(() -> "Daniel".equals(contact("13870000005").getName()));
        contacts.remove(eve);
        waitFor(() -> contact("13870000006") == null);
        assertEquals(1, contact(FriendFixture.ANN_PHONE).getIsNetFriend());
    }

    @Test
    public void aChangeMadeOfflineIsSentWhenTheNetworkReturns() throws Exception {
        Robolectric.buildActivity(BmFriendListTab.class).setup();
        // -1 stands for no network type.
        TestEnv.network(-1);

        contacts.add("Fay", "13870000007", null);
        // Offline, the contact still reaches the friends table, but only the needs-sync flag
        // records it for the server.
        waitFor(() -> contact("13870000007") != null && AppConfig.getInstance().getNeedSyncContactToServer());
        assertFalse(me.contacts.contains("13870000007"));

        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast after the network returns is what sends the pending change
        // and clears the flag.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !AppConfig.getInstance().getNeedSyncContactToServer());

        assertTrue(me.contacts.contains("13870000007"));
        assertEquals(1, contact("13870000007").getContactAdded());
    }

    @Test
    public void acceptingThePhotoQuestionWritesFriendsShowsAsTheirContactPhotos() throws Exception {
        long ann = contacts.add("Ann", FriendFixture.ANN_PHONE, null);
        FriendFixture.fillFriends(app);
        // Ann's show still, as her page or her history fetches it
        FriendShapeLogic.downLoadShapeImage("F200", new Handler(Looper.getMainLooper()));
        // The downloaded still of show F200, in the big-image folder, which must be non-empty
        // before the dialog is answered.
        File still = new File(SystemStorage.getBigImagePath() + "F200.lp");
        waitFor(() -> still.length() > 0);
        // With the setting at -1 instead of 1, opening the list shows the dialog that the test
        // waits for.
        AppConfig.getInstance().setEnablePhotoAutoUpdate(-1);
        // The flag is static, so it is reset for this test before the list opens.
        ReflectionHelpers.setStaticField(FriendSupporter.FriendFragment.class, "isCustomDialogShow", false);

        // off Wi-Fi the list starts no downloads of its own
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildActivity(BmFriendListTab.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_ok).performClick();

        waitFor(() -> contacts.photo(ann) != null);
        // The contact photo's first byte must match that of the show still.
        assertEquals((byte) 0x89, contacts.photo(ann)[0]);
    }

    /**
     * Null when the friends table has no row for that number.
     */
    private Friend contact(String phone) {
        return FriendLogic.getFriendByPhoneNum(app, phone);
    }
}
