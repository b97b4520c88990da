/*
 * Follows a friend's new-show message from UpdateFriendLogic.receiveImgupdate through the
 * notification and the download queue rows (read by query and queryDetail). It then goes through
 * UpdateFriendService to the friend's row, read back by phone number. Each test sets the network,
 * receives the update, then starts the service itself with the intent the app passed to
 * startService, because Robolectric only records that intent. Waits poll the friends row because
 * the download finishes off the test thread. The UIHelper counters are reset because that
 * singleton outlives a test.
 */
package com.dalmeto.logic.updatefriend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.friend.FriendFixture;
import com.dalmeto.friend.UIHelper;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.ui.friend.FriendBusinessShapeActivity;
import com.dalmeto.util.NetworkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.FriendRoutes;

/** C4: a friend's new show: notification, download queue, UpdateFriendService, friends row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFriendLogicTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = FriendFixture.device(ConnectivityManager.TYPE_WIFI);
        FriendFixture.fillFriends(app);
        // UIHelper's update ids and count live in a singleton, so values from an earlier test
        // would otherwise carry over.
        UIHelper.getInstance().updUIds = null;
        UIHelper.getInstance().friendUpdCount = 0;
    }

    @Test
    public void aKnownFriendsNewShowIsNotifiedQueuedDownloadedAndWrittenToTheRow() throws Exception {
        // Bob is already stored by fillFriends, so this call alone posts the notification and
        // writes the queue rows checked below, before any service runs.
        UpdateFriendLogic.receiveImgupdate(FriendFixture.BOB, "F101", "1");

        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Bob has a new show", note.tickerText.toString());
        // The intent saved in the notification must resolve to the friend's show screen and carry
        // Bob's phone number.
        Intent page = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(FriendBusinessShapeActivity.class.getName(),
                app.getPackageManager().resolveActivity(page, 0).activityInfo.name);
        assertEquals(FriendFixture.BOB_PHONE, page.getStringExtra("phone_number"));
        assertEquals("F101", UpdateFriendLogic.queryDetail("F101", "url").get(0).getUrl());
        DownloadQueueItem queued = UpdateFriendLogic.query(FriendFixture.BOB);
        assertEquals(FriendFixture.BOB, queued.getUserId());
        assertEquals("F101", queued.getUrl());

        // Runs the service for the intent the logic asked to start. The download then proceeds off
        // the test thread.
        startService(shadowOf(app).getNextStartedService());
        waitFor(() -> "F101".equals(bob().getPhoneShowURL()));
        // Once the show is written, the queue detail row is removed and a refresh broadcast names
        // Bob's uid.
        waitFor(() -> UpdateFriendLogic.queryDetail("F101", "url") == null);
        assertTrue(refreshed(FriendFixture.BOB));
    }

    @Test
    public void anUnknownSenderFromTheAddressBookIsFetchedFirstThenUpdated() throws Exception {
        // The backend keeps accounts between tests, so the show is added only when the account has
        // no history yet.
        FriendRoutes.Account cat = TestEnv.backend().friends.account("U7004", "13870000004");
        cat.nickname = "Cat";
        if (cat.history.isEmpty()) {
            cat.show("2", "2", "F201");
        }
        // An address-book contact with Cat's phone number but no user id, so the sender U7004 is
        // not yet a known friend.
        Friend contact = new Friend();
        contact.setName("Cat");
        contact.setFirstLetter("C");
        contact.setPhoneNumber("13870000004");
        new FriendProviderOperation(app).insert(contact);

        UpdateFriendLogic.receiveImgupdate("U7004", "F201", "2");
        // Here the service start is awaited, because the unknown sender's details are fetched
        // before the update is queued.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        startService(shadowOf(app).getNextStartedService());
        // Polls for content code F201 and a business style of 0 together, since background work
        // fills in the row.
        waitFor(() -> "F201".equals(friend("13870000004").getContentCode())
                && 0 == friend("13870000004").isBusinessStyle());

        // After a getUserInfo request to the backend, the contact row carries the sender's user id
        // and is marked as a net friend.
        assertEquals("U7004", friend("13870000004").getUserId());
        assertEquals(1, friend("13870000004").getIsNetFriend());
        assertTrue(TestEnv.backend().requests().contains("POST DSMMessage/getUserInfo.action"));
    }

    @Test
    public void onTheMobileNetworkTheFirstQuestionAllowsItAndTheQueuedDownloadGoesOn() throws Exception {
        // The flag that keeps the mobile-data question from showing twice is static, so it is
        // cleared for this test.
        ReflectionHelpers.setStaticField(NetworkUtil.class, "isCustomDialogShow", false);
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        UpdateFriendLogic.receiveImgupdate(FriendFixture.BOB, "F101", "1");
        startService(shadowOf(app).getNextStartedService());

        Dialog ask = ShadowDialog.getLatestDialog();
        // The test expects the mydialog_cancel button to grant mobile data (enable flag 1) and let
        // the queued download continue.
        ask.findViewById(R.id.mydialog_cancel).performClick();

        assertEquals(1, AppConfig.getInstance().getEnableMobileNet());
        waitFor(() -> "F101".equals(bob().getPhoneShowURL()));
        assertNull(UpdateFriendLogic.queryDetail("F101", "url"));
    }

    @Test
    public void withoutNetworkTheUpdateWaitsInTheQueueUntilTheNetworkReturns() throws Exception {
        // With no network the service runs, but Bob's show stays at the fixture's F100.
        TestEnv.network(-1);
        UpdateFriendLogic.receiveImgupdate(FriendFixture.BOB, "F101", "1");
        startService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("F100", bob().getPhoneShowURL());

        TestEnv.network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity broadcast makes the app start the service again with a bare intent,
        // without extras, to replay what is queued.
        Intent replay = shadowOf(app).getNextStartedService();
        assertNull(replay.getExtras());
        startService(replay);

        waitFor(() -> "F101".equals(bob().getPhoneShowURL()));
    }

    /** Starts the service as Android does for the intent the app gave startService (by class, or by action in the package). */
    private static void startService(Intent intent) {
        // Fails the test if the intent would not resolve to UpdateFriendService. It then creates
        // the service and calls onStartCommand with flags 0 and start id 1.
        assertEquals(UpdateFriendService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(UpdateFriendService.class, intent).create().startCommand(0, 1);
    }

    private Friend bob() {
        return friend(FriendFixture.BOB_PHONE);
    }

    private Friend friend(String phone) {
        return FriendLogic.getFriendByPhoneNum(app, phone);
    }

    /**
     * Scans every broadcast the app sent for a friend-refresh action that carries the given uid.
     */
    private boolean refreshed(String uid) {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalmeto.friend.refresh".equals(sent.getAction()) && uid.equals(sent.getStringExtra("uid"))) {
                return true;
            }
        }
        return false;
    }
}
