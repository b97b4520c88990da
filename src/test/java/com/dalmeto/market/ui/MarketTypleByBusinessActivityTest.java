/*
 * Tests the business category list screen. It receives parallel arrays of category codes and names
 * plus a starting position, loads the chosen category's contents and switches categories through a
 * drop-down panel. Tapping the title shows the panel, and picking a name reloads the list and
 * hides the panel again. Items open different screens by kind: the business item checked here
 * starts BusinessSetPersonalImgActivity, and the cartoon item starts
 * MarketDetailsByCartoonActivity.
 */
package com.dalmeto.market.ui;

import static com.dalmeto.TestEnv.waitFor;
import static com.dalmeto.market.MarketRun.onWifi;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.personal.ui.BusinessSetPersonalImgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTypleByBusinessActivityTest {

    private MarketTypleByBusinessActivity types;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        onWifi();
        // As the types tab of the market hands them on.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MarketTypleByBusinessActivity.class);
        // position indexes both arrays, so 0 selects code 62001 and the title Office; the two
        // arrays must stay the same length and in the same order.
        in.putExtra("position", 0);
        in.putExtra("contentcodes", new String[] {"62001", "62002", "62009"});
        in.putExtra("contentnames", new String[] {"Office", "Festival", "Cartoon"});
        types = Robolectric.buildActivity(MarketTypleByBusinessActivity.class, in).setup().get();
        list = types.findViewById(R.id.bm_listview);
    }

    @Test
    public void aCategoryListsItsContentsMostDownloadedFirst() {
        // The contents load asynchronously, and the Office category holds six items on the stub
        // backend.
        waitFor(() -> list.getAdapter().getCount() == 6);

        assertEquals("Office", ((TextView) types.findViewById(R.id.bm_title)).getText().toString());
        // Blue card at index 0 and Night shift at index 5 are the two ends of the six-item list,
        // the order the test name describes as most downloaded first.
        assertEquals(0, shadowOf(list).findIndexOfItemContainingText("Blue card"));
        assertEquals(5, shadowOf(list).findIndexOfItemContainingText("Night shift"));
        shadowOf(list).performItemClick(0);
        Intent set = shadowOf(types).getNextStartedActivity();
        assertEquals(BusinessSetPersonalImgActivity.class.getName(), set.getComponent().getClassName());
        // The first item is content M2, passed on as the contentCode extra.
        assertEquals("M2", set.getStringExtra("contentCode"));
    }

    @Test
    public void thePanelSwitchesToAnotherCategory() {
        waitFor(() -> list.getAdapter().getCount() == 6);

        // Tapping the title is what opens the category panel.
        types.findViewById(R.id.bm_title).performClick();
        View panel = types.findViewById(R.id.bmtyplelayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView titles = types.findViewById(R.id.bm_titlelistview);
        // The position is found by text, so the test does not depend on where Cartoon sits in the
        // panel's list.
        shadowOf(titles).performItemClick(shadowOf(titles).findIndexOfItemContainingText("Cartoon"));
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Choosing a category hides the panel as INVISIBLE, not GONE, and puts the chosen name in
        // the title.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("Cartoon", ((TextView) types.findViewById(R.id.bm_title)).getText().toString());
        // Found by text because the reloaded order follows the download counts, not a fixed
        // position.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Brown dog"));
        Intent details = shadowOf(types).getNextStartedActivity();
        assertEquals(MarketDetailsByCartoonActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("M12", details.getStringExtra("contentCode"));
    }
}
