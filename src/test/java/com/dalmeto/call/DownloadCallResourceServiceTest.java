/*
 * Runs DownloadCallResourceService after a call against TestEnv's Backend stubs. Each test seeds
 * backend.phones, mapping user ids to numbers, and backend.call.shows. It creates the service with
 * the caller's number in the "phonenumber" extra. It then waits for the background work to show up
 * as files under the resource root, rows in the friends table, an invite status, or requests seen
 * by the backend. setUp logs u1 in through logIn.
 */
package com.dalmeto.call;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalmeto.TestEnv;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.db.InviteStatusOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import stubs.Backend;
import stubs.CallRoutes;

/** After a call: the caller's show is fetched when the caller uses the app, else an invite SMS goes out. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCallResourceServiceTest {

    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        app = Phone.device();
        backend = TestEnv.backend();
        logIn("u1", "13900000001");
    }

    /**
     * The user id goes into both the token_userID preferences and AppContext; the last test
     * switches the user through here.
     */
    private void logIn(String user, String number) {
        app.getSharedPreferences("token_userID", Context.MODE_PRIVATE).edit().putString("userID", user).commit();
        AppContext.getInstance().setLoginUserId(user);
        AppContext.getInstance().setPhoneNumber(number);
    }

    private void afterCallWith(String number) {
        // create and then startCommand with flags 0 and start id 1 delivers the number the way the
        // call overlay's start does.
        Robolectric.buildService(DownloadCallResourceService.class, new Intent().putExtra("phonenumber", number))
                .create().startCommand(0, 1);
    }

    @Test
    public void aContactWhoUsesTheAppGetsTheirShowDownloaded() throws Exception {
        backend.phones.put("u1", "13900000001");
        backend.phones.put("u2", "13800138061");
        CallRoutes.Show show = new CallRoutes.Show();
        show.nickname = "Han Meimei";
        show.signature = "Hi there";
        show.photoUrl = "C1001";
        backend.call.shows.put("u2", show);
        Friend contact = new Friend();
        contact.setPhoneNumber("13800138061");
        contact.setName("Meimei");
        // The caller is stored as a plain contact, not a net friend, so the asserts below show the
        // service filling in net-friend state, show, signature and user id from the server.
        new FriendProviderOperation(app).insert(contact);

        afterCallWith("13800138061");
        File frames = new File(SystemStorage.getResourceRootPath() + "C1001/image/p1.lp");
        // waitFor polls until the picture frame is on disk, since the download runs in the
        // background.
        waitFor(frames::exists);

        assertTrue(frames.exists());
        Friend friend = new FriendProviderOperation(app).query("13800138061");
        assertEquals(1, friend.getIsNetFriend());
        assertEquals("C1001", friend.getPhoneShowURL());
        assertEquals("Hi there", friend.getSignature());
        assertEquals("u2", friend.getUserId());
    }

    @Test
    public void aCallersShowByContentIdIsKeptWhereItsStyleIsReadAndDownloaded() throws Exception {
        backend.phones.put("u1", "13900000001");
        // Type 2 with sub-type 1 is expected as a business-style contact whose show URL is the
        // content id; sub-type 2 as a cartoon holding the id as content code.
        contactWithShow("u3", "13800138063", 2, 1, "C1001");
        contactWithShow("u5", "13800138065", 2, 2, "H2001");

        afterCallWith("13800138063");
        afterCallWith("13800138065");
        File picture = new File(SystemStorage.getResourceRootPath() + "C1001/image/p1.lp");
        File callShow = new File(SystemStorage.getResourceRootPath() + "H2001/telshow/telshow.xml");
        // Both downloads run in the background, so the test waits for the picture of one and the
        // call show XML of the other.
        waitFor(() -> picture.exists() && callShow.exists());

        assertTrue(picture.exists() && callShow.exists());
        Friend business = new FriendProviderOperation(app).query("13800138063");
        assertEquals("C1001", business.getPhoneShowURL());
        assertEquals(1, business.isBusinessStyle());
        Friend cartoon = new FriendProviderOperation(app).query("13800138065");
        assertEquals("H2001", cartoon.getContentCode());
        assertEquals(0, cartoon.isBusinessStyle());
    }

    /** A contact of the address book who uses the app, with a call show given by its content id. */
    private void contactWithShow(String user, String number, int type, int subType, String contentId) throws Exception {
        backend.phones.put(user, number);
        CallRoutes.Show show = new CallRoutes.Show();
        show.nickname = user;
        show.type = type;
        show.subType = subType;
        show.photoContentId = contentId;
        backend.call.shows.put(user, show);
        Friend contact = new Friend();
        contact.setPhoneNumber(number);
        contact.setName(user);
        new FriendProviderOperation(app).insert(contact);
    }

    @Test
    public void aNonUserIsInvitedOnceAndMarkedOnlyWhenTheServerSentIt() throws Exception {
        backend.phones.put("u1", "13900000001");
        // 13800138002 has no user on the backend, so the service has the server send an invite;
        // its status becomes 1 once that send succeeds.
        afterCallWith("13800138002");
        waitFor(() -> new InviteStatusOperation(app).obtainSentStatus("13800138002") == 1);

        assertEquals(1, new InviteStatusOperation(app).obtainSentStatus("13800138002"));
        // Sent messages are keyed by the number with 86 in front.
        List<String> sent = backend.call.messages.get("8613800138002");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("Your friend(13900000001) invites you to Dalmeto"));

        // The request count before the second call lets the test wait until the service has
        // contacted the backend again; the pause gives a send time to land, and one message still
        // shows the invite is not repeated.
        int requests = backend.requests().size();
        afterCallWith("13800138002");
        waitFor(() -> backend.requests().size() > requests);
        Thread.sleep(300);
        assertEquals(1, sent.size());

        // u9 has no number on the backend, so the send request is made but no message is stored
        // and the status stays -1: an invite is marked only when the server sent it.
        logIn("u9", "13900000009");
        afterCallWith("13800138004");
        waitFor(() -> backend.requests().contains("POST DSMMessage/sendMessage.action")
                && backend.requests().lastIndexOf("POST DSMMessage/sendMessage.action") > requests);
        Thread.sleep(300);
        assertEquals(null, backend.call.messages.get("8613800138004"));
        assertEquals(-1, new InviteStatusOperation(app).obtainSentStatus("13800138004"));
    }
}
