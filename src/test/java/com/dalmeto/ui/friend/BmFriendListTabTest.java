/*
 * Drives the friends tab activity against the backend, with the device's network chosen through
 * FriendFixture and TestEnv. Tests fill the friends table by a refresh click, by
 * FriendLogic.reqRefreshFriend or by inserting rows directly, then read the list back by rendering
 * each adapter row's name. Background loading and downloads are awaited with waitFor, and handler
 * work by idling the main looper. The backend's request log, read from an index saved before the
 * action, shows which calls the tab made and in what order.
 */
package com.dalmeto.ui.friend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.friend.FriendFixture;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.friend.model.FriendSupporter;
import com.dalmeto.friend.service.ContactsProvider;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.ui.widget.LetterSortView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.Backend;

/** C1: the friends screen, its list from the friends table, refresh, letter index and auto-download. */
@RunWith(RobolectricTestRunner.class)
public class BmFriendListTabTest {

    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = TestEnv.backend();
        // Wi-Fi is the starting network, which the first test needs for downloads; the other tests
        // switch network themselves.
        app = FriendFixture.device(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void refreshFillsTheListAndOnWifiTheMissingShowsDownloadOneAtATime() throws Exception {
        BmFriendListTab tab = open();
        // Before any refresh the table is empty, so the no-data panel shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.bm_friend_nodata_relative).getVisibility());

        int before = backend.requests().size();
        tab.findViewById(R.id.bm_friendtab_refresh).performClick();
        ListView list = tab.findViewById(R.id.bm_friend_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Friend list updated", ShadowToast.getTextOfLatestToast());
        assertEquals("[Ann, Bob]", names(list).toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.bm_friend_relative).getVisibility());
        // The friend list call is the first request after the click.
        assertEquals("POST DSMMessage/getFriendAndFolloweeList.action", backend.requests().get(before));

        String root = SystemStorage.getResourceRootPath();
        // A show counts as downloaded once its unpacked descriptor file exists.
        waitFor(() -> new File(root + "F100/gif.xml").isFile());
        waitFor(() -> new File(root + "F200/cartoon.xml").isFile());
        List<String> calls = new ArrayList<String>();
        // Keeping only trade and package requests shows each trade followed by its package before
        // the next trade starts, F200 first.
        for (String call : backend.requests().subList(before, backend.requests().size())) {
            if (call.contains("packages/") || call.contains("createTrade")) {
                calls.add(call);
            }
        }
        assertEquals("[POST DSMMessage/createTrade.action, GET packages/F200.zip,"
                + " POST DSMMessage/createTrade.action, GET packages/F100.zip]", calls.toString());
    }

    @Test
    public void theListShowsEveryNetFriendPageByPageAndTheLetterIndexJumps() throws Exception {
        // Mobile rather than Wi-Fi for this test.
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        List<Friend> friends = new ArrayList<Friend>();
        // 105 friends, 60 under A then 45 under M, and the adapter has to hold every one of them.
        for (int i = 0; i < 105; i++) {
            Friend f = new Friend();
            f.setName((i < 60 ? "A" : "M") + i);
            f.setFirstLetter(i < 60 ? "A" : "M");
            f.setPhoneNumber("1387100" + (1000 + i));
            f.setIsNetFriend(1);
            friends.add(f);
        }
        // The rows go straight into the table, without the backend.
        new FriendProviderOperation(app).insert(friends);

        BmFriendListTab tab = open();
        ListView list = tab.findViewById(R.id.bm_friend_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 105);

        LetterSortView sort = tab.findViewById(R.id.bm_friend_sort);
        touch(sort, "M");
        shadowOf(Looper.getMainLooper()).idle();
        // The letter overlay is a private field of the first fragment, read by reflection.
        TextView overlay = ReflectionHelpers.getField(tab.getSupportFragmentManager().getFragments().get(0), "mOverLay");
        // Touching M jumps to position 60, the first M friend after the A rows at 0 to 59.
        assertEquals(60, list.getFirstVisiblePosition());
        assertEquals("M", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // a letter no friend starts with leaves the list where it is
        touch(sort, "Z");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, list.getFirstVisiblePosition());
        assertEquals("M", overlay.getText().toString());
    }

    @Test
    public void theFirstListWithFriendsAsksOnceWhetherToSyncContactPhotos() throws Exception {
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        // -1 stands for never asked; after the OK press the setting is 0.
        AppConfig.getInstance().setEnablePhotoAutoUpdate(-1);
        // The static flag outlives a single test, so it is reset to let the dialog show.
        ReflectionHelpers.setStaticField(FriendSupporter.FriendFragment.class, "isCustomDialogShow", false);
        // Friends are fetched before the tab opens so its first list is not empty.
        FriendLogic.reqRefreshFriend(null);
        waitFor(() -> FriendLogic.getFriendByPhoneNum(app, FriendFixture.BOB_PHONE) != null);

        open();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals("Use your friends' shows as their contact photos?",
                ((TextView) question.findViewById(R.id.mydialog_message)).getText().toString());
        question.findViewById(R.id.mydialog_ok).performClick();
        assertEquals(0, AppConfig.getInstance().getEnablePhotoAutoUpdate());

        open();
        // A second open shows no new dialog: the latest is still the first one.
        assertEquals(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRefreshBroadcastRedrawsTheRowOfThatFriend() throws Exception {
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        FriendLogic.reqRefreshFriend(null);
        waitFor(() -> FriendLogic.getFriendByPhoneNum(app, FriendFixture.ANN_PHONE) != null);
        BmFriendListTab tab = open();
        ListView list = tab.findViewById(R.id.bm_friend_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        Friend ann = FriendLogic.getFriendByPhoneNum(app, FriendFixture.ANN_PHONE);
        ann.setRemark("pal");
        // The remark is saved locally and the broadcast names that friend's id; the row is redrawn
        // with the remark in parentheses.
        FriendLogic.updateLocalRemark(app, ann);
        FriendLogic.sendBroadcastForUpdate(FriendFixture.ANN);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Ann(pal), Bob]", names(list).toString());
    }

    @Test
    public void refreshMergesAFriendIntoTheRowOfTheSameNumberFromTheAddressBook() throws Exception {
        TestEnv.network(ConnectivityManager.TYPE_MOBILE);
        // Adds an address-book contact with the second friend's number under another name.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").add("Bobby", FriendFixture.BOB_PHONE, null);

        BmFriendListTab tab = open();
        waitFor(() -> FriendLogic.getFriendByPhoneNum(app, FriendFixture.BOB_PHONE) != null);
        tab.findViewById(R.id.bm_friendtab_refresh).performClick();
        ListView list = tab.findViewById(R.id.bm_friend_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        Friend bob = FriendLogic.getFriendByPhoneNum(app, FriendFixture.BOB_PHONE);
        assertEquals(1, bob.getIsNetFriend());
        assertEquals(FriendFixture.BOB, bob.getUserId());
        // The server's data, the user id and show F100, is merged into the contact's row.
        assertEquals("F100", bob.getPhoneShowURL());
        // the name stays the one of the address book
        assertEquals("[Ann, Bobby]", names(list).toString());
    }

    @Test
    public void refreshWithoutNetworkOnlySaysSo() throws Exception {
        BmFriendListTab tab = open();
        // -1 removes every network after the tab has opened.
        TestEnv.network(-1);
        int before = backend.requests().size();

        tab.findViewById(R.id.bm_friendtab_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The network is not available", ShadowToast.getTextOfLatestToast());
        // The refresh sent nothing to the backend.
        assertEquals(before, backend.requests().size());
    }

    private BmFriendListTab open() {
        BmFriendListTab tab = Robolectric.buildActivity(BmFriendListTab.class).setup().get();
        // The list view is looked up only after the activity's fragment has created it.
        waitFor(() -> tab.findViewById(R.id.bm_friend_listview) != null);
        return tab;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so its name reflects the current data.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.bm_mname)).getText().toString());
        }
        return names;
    }

    private static void touch(LetterSortView sort, String letter) {
        // 27 slots: # first, then A to Z, so A is 1 and M is 13.
        int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
        // Aims at the middle of the letter's slot, taking the view's height as 27 equal bands; for
        // M on a 540-pixel view, y is 13.5 times 20, so 270.
        float y = (index + 0.5f) * sort.getHeight() / 27f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and point, with x fixed at 5.
        sort.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        sort.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }
}
