/*
 * Drives the magic market screen, opened the way a friend's page opens it, through two paths.
 * Picking a built-in magic starts the show screen with the sender and receiver filled in. A server
 * tab's package must first be downloaded through a confirm dialog before its magics are listed and
 * can be played. setUp signs in and builds the activity, and each test reaches a pager page
 * through page() and waits for the asynchronous loads before it asserts.
 */
package com.dalmeto.market.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.onWifi;
import static com.dalmeto.market.MarketRun.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.magic.ui.MagicShowActivity;
import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MagicMarketActivityTest {

    /**
     * Built fresh in setUp for each test, so no state carries over between tests.
     */
    private MagicMarketActivity market;

    @Before
    public void setUp() throws Exception {
        // The network and sign-in are set up before the activity is built, so anything it loads at
        // creation already sees user u3001, whom the tests later expect as the magic's sender.
        onWifi();
        signIn("u3001");
        // As a friend's page opens it: the friend's bundle as the extras.
        Friend friend = new Friend();
        friend.setUserId("u3002");
        friend.setNickName("Ann");
        friend.setPhoneNumber("13800003002");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MagicMarketActivity.class);
        // u3002, carried in these extras, becomes the receiver that the built-in test checks on
        // the started intent.
        in.putExtras(SyncContactAndFriendLogic.friendToBundle(friend));
        market = Robolectric.buildActivity(MagicMarketActivity.class, in).setup().get();
    }

    /**
     * Finds a page fragment by the tag "android:switcher:<pager id>:<position>", the tag the
     * support FragmentPagerAdapter gives its fragments. The wait is needed because a page is added
     * only once the pager lays it out; without it, findFragmentByTag could return null and getView
     * would throw.
     */
    private GridView page(int position) {
        waitFor(() -> market.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.magic_pager + ":" + position) != null);
        Fragment page = market.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.magic_pager + ":" + position);
        return page.getView().findViewById(R.id.magic_content);
    }

    @Test
    public void theBuiltInTabOpensAMagicForTheFriend() throws Exception {
        GridView common = page(0);
        // The grid fills asynchronously, so the test waits for its single built-in item before
        // looking up its text.
        waitFor(() -> common.getAdapter().getCount() == 1);
        assertEquals(0, shadowOf(common).findIndexOfItemContainingText("Heart"));

        shadowOf(common).performItemClick(0);
        Intent show = shadowOf(market).getNextStartedActivity();
        assertEquals(MagicShowActivity.class.getName(), show.getComponent().getClassName());
        // The chosen magic travels as a Serializable extra named "info", carrying the code plus
        // the ids of both users.
        MagicInfo info = (MagicInfo) show.getSerializableExtra("info");
        assertEquals("M01", info.getCode());
        assertEquals("u3002", info.getToUid());
        assertEquals("u3001", info.getFromUid());
    }

    @Test
    public void aServerTabDownloadsItsPackageAndThenListsItsMagics() throws Exception {
        GridView titles = market.findViewById(R.id.magic_title);
        // Two titles are expected, the built-in tab and one server tab, and the test waits because
        // the title list also loads asynchronously.
        waitFor(() -> titles.getAdapter().getCount() == 2);
        // populateItems makes the grid create its child views, so position 1 can be read and
        // clicked.
        shadowOf(titles).populateItems();
        assertEquals("St", ((TextView) titles.getAdapter().getView(1, null, titles).findViewById(R.id.magictitle_name)).getText().toString());
        shadowOf(titles).performItemClick(1);
        GridView stars = page(1);
        waitFor(() -> stars.getAdapter().getCount() == 1);
        // Before its package is downloaded, the server tab shows a single placeholder item rather
        // than its magics.
        assertEquals(0, shadowOf(stars).findIndexOfItemContainingText("Tap to download"));

        shadowOf(stars).performItemClick(0);
        // Clicking the placeholder opens a confirm dialog, and its OK button starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_ok).performClick();
        waitFor(() -> "Download finished".equals(ShadowToast.getTextOfLatestToast()));

        // The package is unpacked under the magic path as <content code>/<online code>, so
        // MG1/star holds the playable file.
        assertTrue(new File(SystemStorage.getMagicPath() + "MG1/star/play.lph").isFile());
        assertEquals(0, shadowOf(stars).findIndexOfItemContainingText("Star"));
        shadowOf(stars).performItemClick(0);
        MagicInfo info = (MagicInfo) shadowOf(market).getNextStartedActivity().getSerializableExtra("info");
        // The magic keeps three separate values: its code 99999, its online code "star" and the
        // package's content code MG1.
        assertEquals("99999", info.getCode());
        assertEquals("star", info.getOnLineCode());
        assertEquals("MG1", info.getmContentCode());
    }
}
