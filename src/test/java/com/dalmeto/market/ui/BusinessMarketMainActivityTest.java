/*
 * Opens BusinessMarketMainActivity against the stub backend and counts categoryAjax requests to
 * tell network loads from cache reads. The recommended tab's first page shows eight rows plus a
 * loading footer. Scrolling to the end and reporting an idle scroll loads the next page, and the
 * footer goes away once the tenth and last row arrives. Tests rewrite the BusinessMarketOperation
 * cache directly, either to leave a partial page or to age a tab past three minutes, then open a
 * new activity to see how the cache is used.
 */
package com.dalmeto.market.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.count;
import static com.dalmeto.market.MarketRun.onWifi;
import static com.dalmeto.market.MarketRun.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.market.db.BusinessMarketOperation;
import com.dalmeto.market.model.CategoryInfoBean;
import com.dalmeto.personal.ui.BusinessSetPersonalImgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class BusinessMarketMainActivityTest {

    /**
     * Path the activity requests for a tab's list. Counting it separates fetches from cache hits.
     */
    private static final String CAT_LIST = "DSMMessage/categoryAjax.action";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = onWifi();
    }

    private static ListView open() {
        BusinessMarketMainActivity market = Robolectric.buildActivity(BusinessMarketMainActivity.class).setup().get();
        return market.findViewById(R.id.bmmain_listview);
    }

    @Test
    public void recommendedTabShowsItsFirstPageAndAnItemOpensItsScreen() {
        long asked = count(backend, CAT_LIST);
        ListView list = open();
        BusinessMarketMainActivity market = (BusinessMarketMainActivity) list.getContext();
        // The ListView's adapter also counts the footer, so 8 + 1 means eight rows and the footer.
        waitFor(() -> list.getAdapter().getCount() == 8 + 1);

        // Opening the screen costs exactly one list request.
        assertEquals(asked + 1, count(backend, CAT_LIST));
        assertEquals("Recommended", ((TextView) market.findViewById(R.id.bmmain_title)).getText().toString());
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Orange cat"));
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Downloads: 310"));
        // Different rows open different screens. The first row (M11) goes to the cartoon details,
        // and the Red card row (M1) goes to the personal image screen.
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(market).getNextStartedActivity();
        assertEquals(MarketDetailsByCartoonActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("M11", details.getStringExtra("contentCode"));
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Red card"));
        Intent set = shadowOf(market).getNextStartedActivity();
        assertEquals(BusinessSetPersonalImgActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("M1", set.getStringExtra("contentCode"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndDropsTheFooterAtTheLast() {
        ListView list = open();
        waitFor(() -> list.getAdapter().getCount() == 8 + 1);

        // Row 8 is the footer, and reaching it loads page 2.
        scrollTo(list, 8);
        waitFor(() -> list.getAdapter().getCount() == 10);

        assertEquals(9, shadowOf(list).findIndexOfItemContainingText("Snow day"));
        // Ten rows and no footer: the second page held the last two rows, which ends the list.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aCachedPartialPageIsNotRepeatedWhenTheNextPageLoads() {
        ListView first = open();
        waitFor(() -> first.getAdapter().getCount() == 8 + 1);
        scrollTo(first, 8);
        waitFor(() -> first.getAdapter().getCount() == 10);
        // The cache holds page 1 and the first row of page 2 ("Yellow memo") of the 10.
        BusinessMarketOperation db = new BusinessMarketOperation(RuntimeEnvironment.getApplication());
        // Writes the first nine rows back as the tab's cache, so a new screen starts from a page
        // and a half.
        db.addCategoryAndFodders(db.getCategoryInfo("6000003217"), "6000003217",
                db.getAllCategoryData("6000003217", true).subList(0, 9), true);

        ListView cached = open();
        // Nine cached rows plus the footer.
        waitFor(() -> cached.getAdapter().getCount() == 9 + 1);
        scrollTo(cached, 9);
        waitFor(() -> cached.getFooterViewsCount() == 0);

        // Still ten rows with Snow day last, so the cached Yellow memo row was not added twice.
        assertEquals(10, cached.getAdapter().getCount());
        assertEquals(9, shadowOf(cached).findIndexOfItemContainingText("Snow day"));
    }

    /** Scrolls the list to a row and lets it come to rest there, as a fling to the end does. */
    private static void scrollTo(ListView list, int row) {
        // setSelection alone sends no scroll-state change, so after a short settle the listener is
        // told the list went idle.
        list.setSelection(row);
        settle(100);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void aLoadedTabIsCachedAndAskedAgainOnlyWhenOlderThanThreeMinutes() {
        ListView first = open();
        waitFor(() -> first.getAdapter().getCount() == 8 + 1);
        long asked = count(backend, CAT_LIST);

        ListView cached = open();
        // The second open reads the fresh cache: no new request after 300 ms, yet the first row is
        // shown.
        settle(300);
        assertEquals(asked, count(backend, CAT_LIST));
        assertEquals(0, shadowOf(cached).findIndexOfItemContainingText("Orange cat"));

        BusinessMarketOperation db = new BusinessMarketOperation(RuntimeEnvironment.getApplication());
        CategoryInfoBean old = db.getCategoryInfo("6000003217");
        // 181000 ms is three minutes and one second before now, just past the three-minute limit.
        old.setmTimeout(System.currentTimeMillis() - 181000L);
        db.addCategoryAndFodders(old, "6000003217", db.getAllCategoryData("6000003217", true), true);
        ListView aged = open();
        // The aged cache triggers exactly one new request, and the cached rows are still shown.
        waitFor(() -> count(backend, CAT_LIST) == asked + 1);
        assertEquals(0, shadowOf(aged).findIndexOfItemContainingText("Orange cat"));
    }

    @Test
    public void typesTabListsTheCategoriesAndOneOpensItsList() {
        ListView list = open();
        BusinessMarketMainActivity market = (BusinessMarketMainActivity) list.getContext();
        waitFor(() -> list.getAdapter().getCount() == 8 + 1);

        // The types tab replaces the list with three category rows.
        market.findViewById(R.id.bm_bottom_typlel4).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Office"));
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Items: 6"));
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Cartoon"));

        Intent types = shadowOf(market).getNextStartedActivity();
        assertEquals(MarketTypleByBusinessActivity.class.getName(), types.getComponent().getClassName());
        // Cartoon is the third category, hence position 2, and the full code and name arrays are
        // passed along in order.
        assertEquals(2, types.getIntExtra("position", -1));
        assertArrayEquals(new String[] {"62001", "62002", "62009"}, types.getStringArrayExtra("contentcodes"));
        assertArrayEquals(new String[] {"Office", "Festival", "Cartoon"}, types.getStringArrayExtra("contentnames"));
    }

    @Test
    public void withoutNetworkTheMarketSaysSoAndAsksNothing() {
        // With Wi-Fi off, the market shows the no-network toast and sends no list request.
        TestEnv.wifi(false);
        long asked = count(backend, CAT_LIST);
        open();
        settle(200);

        assertEquals("The network is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, count(backend, CAT_LIST));
    }
}
