package com.dalmeto.friend;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.ListView;
import android.net.Uri;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.friend.service.ContactsSyncService;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.friend.BmFriendListTab;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.Backend;
import stubs.FriendRoutes;

/**
 * The signed-in user of the friend tests and its friends on the backend stand-in: Ann (cartoon
 * show F200) and Bob (business show F100), both in the user's address book. The friends table
 * starts empty, as after a fresh install.
 */
public final class FriendFixture {

    public static final String ME = "U7001";
    public static final String ANN = "U7002";
    public static final String BOB = "U7003";
    public static final String ANN_PHONE = "13870000002";
    public static final String BOB_PHONE = "13870000003";

    public static final Uri FRIENDS = Uri.parse("content://com.dalmeto.db.friendprovider/friends");

    private FriendFixture() {
    }

    /**
     * The start of the friend screen tests: TestEnv's device on the network of that type (on the
     * mobile network the list downloads nothing by itself), the user signed in (signIn) and friends'
     * shows set to update by themselves.
     */
    public static Application device(int network) throws Exception {
        Backend backend = TestEnv.backend();
        Application app = TestEnv.device();
        TestEnv.network(network);
        signIn(backend, app);
        AppConfig.getInstance().setEnablePhotoAutoUpdate(1);
        return app;
    }

    public static FriendRoutes.Account signIn(Backend backend, Application app) {
        FriendRoutes.Account me = backend.friends.account(ME, "13870000001");
        FriendRoutes.Account ann = backend.friends.account(ANN, ANN_PHONE);
        if (ann.history.isEmpty()) {
            ann.nickname = "Ann";
            ann.sex = "2";
            ann.signature = "Hello from Ann";
            ann.show("2", "1", "F100");
            ann.show("2", "2", "F200");
            FriendRoutes.Account bob = backend.friends.account(BOB, BOB_PHONE);
            bob.nickname = "Bob";
            bob.sex = "1";
            bob.show("2", "1", "F100");
        }
        me.contacts.add(ANN_PHONE);
        me.contacts.add(BOB_PHONE);
        me.remarks.clear();
        AppContext.getInstance().setLoginUserId(ME);
        app.getContentResolver().delete(FRIENDS, null, null);
        hostContactsService(app);
        return me;
    }

    /**
     * As Android does when the app binds ContactsSyncService: creates the service and hands its
     * binder to the connection. Returns the service.
     */
    public static ContactsSyncService hostContactsService(Application app) {
        Intent intent = new Intent(ContactsSyncService.ACTION).setClass(app, ContactsSyncService.class);
        ServiceController<ContactsSyncService> controller = Robolectric.buildService(ContactsSyncService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ContactsSyncService.class), binder);
        return controller.get();
    }

    /**
     * Fills the friends table as the app does after sign-in (FriendLogic.reqRefreshFriend), opens
     * the friends screen and taps the row of the friend with that name; asserts that the tap
     * starts that screen and returns its intent.
     */
    public static Intent tapFriend(Application app, String name, Class<? extends Activity> screen) throws Exception {
        Intent tap = tap(app, name, false);
        assertEquals(screen.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        return tap;
    }

    /** As tapFriend, but taps the friend's head picture in the row. */
    public static Intent tapHead(Application app, String name) throws Exception {
        return tap(app, name, true);
    }

    private static Intent tap(Application app, String name, boolean head) throws Exception {
        fillFriends(app);
        ActivityController<BmFriendListTab> controller = Robolectric.buildActivity(BmFriendListTab.class).setup();
        BmFriendListTab tab = controller.get();
        waitFor(() -> {
            ListView list = tab.findViewById(R.id.bm_friend_listview);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        ListView list = tab.findViewById(R.id.bm_friend_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Friend) list.getAdapter().getItem(i)).getName())) {
                if (head) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.bm_friendImage).performClick();
                } else {
                    shadowOf(list).performItemClick(i);
                }
            }
        }
        // the started screen covers the list
        controller.pause().stop();
        return shadowOf(tab).getNextStartedActivity();
    }

    /** Fills the friends table as the app does after sign-in (FriendLogic.reqRefreshFriend). */
    public static void fillFriends(Application app) {
        FriendLogic.reqRefreshFriend(null);
        waitFor(() -> FriendLogic.getFriendByPhoneNum(app, BOB_PHONE) != null);
    }
}
