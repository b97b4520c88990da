/*
 * Checks the caller lookup and the choice of show for a call. getCallerBaseInfo returns a Friend
 * even for an unknown number, carrying the number, a style of -1 and the unknown-area text.
 * getCallerShow picks, in that order, the company's show for a company number, the friend's show
 * when it is installed, or else a default type built from the user's own contentId, with no
 * content code once cartoon style is on.
 */
package com.dalmeto.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.dalmeto.R;
import com.dalmeto.call.Phone;
import com.dalmeto.call.compy.CompyResInfo;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.storage.db.CompyDetailProviderOperation;
import com.dalmeto.system.context.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caller lookup by number and the choice of the show a call displays. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Phone.device();
    }

    @Test
    public void theCallerIsLookedUpByNumberWithTheArea() throws Exception {
        // The third argument is what isBusinessStyle reads back, and the last argument is the
        // friend's show.
        Phone.friend("13800138010", "Li Lei", 1, "C1001");

        Friend friend = CallService.getCallerBaseInfo("13800138010");
        assertEquals("Li Lei", friend.getName());
        assertEquals(1, friend.isBusinessStyle());
        // The area comes from the number itself; the friend row carries none.
        assertEquals("北京移动", friend.getmPhoneArea());

        Friend stranger = CallService.getCallerBaseInfo("15000000000");
        assertEquals("15000000000", stranger.getPhoneNumber());
        // An unknown caller gets -1 as style and the unknown-area string, not null.
        assertEquals(-1, stranger.isBusinessStyle());
        assertEquals(app.getString(R.string.unkown_num_area), stranger.getmPhoneArea());
    }

    @Test
    public void theShowIsTheCompanysTheFriendsOrElseTheUsersOwn() throws Exception {
        Phone.installShow("C1001");
        // C2001 is installed only under its _tel name, which is enough for the cartoon friend
        // below.
        Phone.installShow("C2001_tel");
        CompyResInfo company = new CompyResInfo();
        company.phone = company.fullPhone = "95588";
        company.content = "C1001";
        // The company row is written straight to the table, with phone and fullPhone both 95588.
        new CompyDetailProviderOperation().insert(company);
        Friend stranger = CallService.getCallerBaseInfo("95588");
        assertEquals("C1001", CallService.getCallerShow(1, "95588", stranger).contentCode);

        Friend cartoon = Phone.friend("13800138011", "Xiao Ming", 0, "C2001");
        assertEquals(CallService.ShowInfo.SHOW_INFO_TYPE_CODE, CallService.getCallerShow(0, "13800138011", cartoon).showType);
        assertEquals("C2001", CallService.getCallerShow(0, "13800138011", cartoon).contentCode);

        Friend missing = Phone.friend("13800138012", "Han Meimei", 1, "C1009");
        // C1009 was never installed, so the friend's own show is skipped for the default.
        assertEquals(CallService.ShowInfo.SHOW_INFO_TYPE_DEFAULT, CallService.getCallerShow(1, "13800138012", missing).showType);
        app.getSharedPreferences("user.xml", Context.MODE_PRIVATE).edit().putString("contentId", "C1001").commit();
        assertEquals("C1001", CallService.getCallerShow(1, "13800138012", missing).contentCode);
        AppConfig.getInstance().setEnableCartoonStyle(true);
        // The same call now gives no content code because cartoon style is enabled.
        assertNull(CallService.getCallerShow(1, "13800138012", missing).contentCode);
    }
}
