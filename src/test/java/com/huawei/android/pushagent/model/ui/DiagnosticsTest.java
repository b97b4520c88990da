/*
 * Exercises the push agent's diagnostics screens on a fresh PushHost: the secret-code receiver and
 * its three tabs, the status screen with its socket list, detail and statistics, the config
 * screen, the preference files list and the settings screen. Screens are built with Robolectric
 * from the intents the previous screen started, so each step takes the next started activity from
 * the application. Tests that need a live connection start PushService through the status screen
 * and wait until the push server reports the IMEI connected.
 */
package com.huawei.android.pushagent.model.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.huawei.android.pushagent.PushEventReceiver;
import com.huawei.android.pushagent.PushHost;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.utils.PushIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The agent's diagnostics screens. Robolectric runs no activities inside a TabActivity, so a tab's
 * activity is started from the intent of its tab, as LocalActivityManager would.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends PushHost.Hosted {
    @Test
    public void theSecretCodeOpensTheThreeTabs() {
        // The dialer announces *#*#787424368#*#*; Android resolves the manifest's receiver and hands
        // it the broadcast (Robolectric's own broadcasts leave data filters out, so the test does).
        Intent code = new Intent(PushIntents.ACTION_SECRET_CODE, Uri.parse("android_secret_code://787424368"));
        // Resolution goes through the manifest's data filter, so this code finds the receiver
        // while another code finds none.
        List<ResolveInfo> receivers = host.app.getPackageManager().queryBroadcastReceivers(code, 0);
        assertEquals(PushEventReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertTrue(host.app.getPackageManager().queryBroadcastReceivers(
                new Intent(PushIntents.ACTION_SECRET_CODE, Uri.parse("android_secret_code://12345")), 0).isEmpty());
        // Calling onReceive directly delivers the intent with its data.
        new PushEventReceiver().onReceive(host.app, code);

        Intent opened = shadowOf(host.app).getNextStartedActivity();
        // The started intent builds the tab host; each tab's intent is checked rather than run.
        TabHost tabs = Robolectric.buildActivity(TabPageActivity.class, opened).setup().get().getTabHost();
        String[] labels = {"Status", "Config", "Prefs files"};
        Class<?>[] screens = {PushSettingsPrompt.class, PushConfigActivity.class, PreferenceListActivity.class};
        for (int i = 0; i < 3; i++) {
            tabs.setCurrentTab(i);
            TabHost.TabSpec tab = shadowOf(tabs).getCurrentTabSpec();
            assertEquals(labels[i], shadowOf(tab).getIndicatorLabel());
            assertEquals(screens[i].getName(), shadowOf(tab).getContentAsIntent().getComponent().getClassName());
        }
    }

    @Test
    public void theStatusShowsTheConnectionRefreshesTheChannelAndListsTheSockets() throws Exception {
        ActivityController<PushSettingsPrompt> status = Robolectric.buildActivity(PushSettingsPrompt.class).setup();
        // The screen started PushService, which connects.
        host.waitFor("the connection", () -> host.server.isConnected(PushHost.IMEI));
        status.pause().resume();
        Preference connectInfo = status.get().findPreference("connectInfo");
        assertTrue(connectInfo.getSummary().toString(), connectInfo.getSummary().toString().startsWith("Connected at:"));
        assertEquals("1", status.get().findPreference("versionInfo").getSummary());

        status.get().findPreference("refresh").performClick(status.get().getPreferenceScreen());
        // Refresh leads to a heartbeat at the PushHost Wi-Fi minimum, 120 s, which the server
        // labels 2min.
        host.waitFor("a heartbeat", () -> host.events().contains("heartbeat " + PushHost.IMEI + " next 2min"));

        status.get().findPreference("socketInfo").performClick(status.get().getPreferenceScreen());
        SocketInfoListActivity list = Robolectric.buildActivity(SocketInfoListActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.cloudpush_socketInfoList);
        // One socket is open, so the list has one row, and clicking it opens that socket's detail.
        assertEquals(1, rows.getAdapter().getCount());
        // The detail screen for row 0 shows list id 1.
        shadowOf(rows).performItemClick(0);
        SocketInfoDetailActivity detail = Robolectric.buildActivity(SocketInfoDetailActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        assertEquals("1", ((TextView) detail.findViewById(R.id.cloudpush_socketListIdValue)).getText().toString());
        String socketId = ((TextView) detail.findViewById(R.id.cloudpush_socketIdValue)).getText().toString();
        // The socket id is eight digits, an optional dash and more digits; the creation time has
        // date, time and milliseconds.
        assertTrue(socketId, socketId.matches("\\d{8}-?\\d+"));
        String created = ((TextView) detail.findViewById(R.id.cloudpush_createSocketTimeValue)).getText().toString();
        assertTrue(created, created.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\d{3}"));

        // The statistics count no unexpected quit: the socket is still open.
        shadowOf(list).clickMenuItem(Menu.FIRST);
        // Menu.FIRST on the socket list opens another SocketInfoListActivity, built here from the
        // next started intent.
        SocketInfoListActivity statistics = Robolectric.buildActivity(SocketInfoListActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ListView) statistics.findViewById(R.id.cloudpush_socketInfoList)).getAdapter().getCount());
    }

    @Test
    public void theStatisticsKeepTheirTotalDurationWhenResumed() throws Exception {
        ActivityController<PushSettingsPrompt> status = Robolectric.buildActivity(PushSettingsPrompt.class).setup();
        host.waitFor("the connection", () -> host.server.isConnected(PushHost.IMEI));
        Thread.sleep(1100); // the record counts whole seconds
        TestEnv.wifi(false);
        // Wi-Fi off plus a no-connectivity broadcast makes the agent close the socket and write
        // its record.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.waitFor("the closed socket's record", () -> host.app.getSharedPreferences("socket_info", 0).getAll()
                .values().stream().anyMatch(v -> v.toString().split("\\|", -1)[3].matches("[1-9]\\d*s")));

        status.get().findPreference("socketInfo").performClick(status.get().getPreferenceScreen());
        SocketInfoListActivity list = Robolectric.buildActivity(SocketInfoListActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(Menu.FIRST);
        ActivityController<SocketInfoListActivity> statistics = Robolectric.buildActivity(SocketInfoListActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup();
        TextView total = (TextView) statistics.get().findViewById(R.id.cloudpush_timeIntervalTv);
        String shown = total.getText().toString();
        // The total ends in a nonzero seconds count, and a pause and resume must show the same
        // text.
        assertTrue(shown, shown.matches(".* [1-9]\\d*s"));
        statistics.pause().resume();
        assertEquals(shown, total.getText().toString());
    }

    @Test
    public void theConfigScreenSavesItemsAndSwitchesTheAgent() throws Exception {
        Robolectric.buildActivity(PushSettingsPrompt.class).setup();
        host.waitFor("the connection", () -> host.server.isConnected(PushHost.IMEI));
        PushConfigActivity config = Robolectric.buildActivity(PushConfigActivity.class).setup().get();
        CheckBox log = (CheckBox) config.findViewById(R.id.cloudpush_isPushLog);
        // Push logging starts off and socket collection on; one click stores true for
        // cloudpush_isPushLog.
        assertEquals(false, log.isChecked());
        assertEquals(true, ((CheckBox) config.findViewById(R.id.cloudpush_isSupportCollectSocketInfo)).isChecked());
        log.performClick();
        assertEquals(Boolean.TRUE, SystemConfigMgr.getValue(host.app, "cloudpush_isPushLog"));

        // The TRS by its name: the agent forgets the old route, closes the socket and asks the TRS.
        TextView trs = (TextView) config.findViewById(R.id.cloudpush_trsIp);
        assertEquals(host.server.trsAddress(), trs.getText().toString());
        trs.performClick();
        // Clicking the TRS text opens an edit dialog whose view is the input field.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(edit).getView();
        // The same address and port, with the host written as a name instead of 127.0.0.1.
        String byName = host.server.trsAddress().replace("127.0.0.1", "localhost");
        input.setText(byName);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumping runs the main looper for the dialog's click and any service start it causes.
        host.pump();
        assertEquals(byName, trs.getText().toString());
        // Four events: the first TRS query and registration from the connect, and a second pair
        // after the change.
        host.waitFor("a second TRS query and registration", () -> host.events().stream()
                .filter(e -> e.startsWith("trs ") || e.startsWith("register ")).count() == 4);
        // The new address is kept in the agent's config as typed.
        assertEquals(byName, SystemConfigMgr.getValue(host.app, "cloudpush_trsIp"));
    }

    @Test
    public void thePrefsFilesListOpensAFile() throws Exception {
        PreferenceListActivity files = Robolectric.buildActivity(PreferenceListActivity.class).setup().get();
        // The file name is found by its text anywhere in the window's views.
        TextView pushConfig = findText(files.getWindow().getDecorView(), "pushConfig.xml");
        pushConfig.performClick();
        // The file's screen may start after the click returns, so the test waits for it.
        host.waitFor("the file's screen", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        PreferenceInfoActivity info = Robolectric.buildActivity(PreferenceInfoActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup().get();
        String text = ((TextView) info.findViewById(R.id.cloudpush_info)).getText().toString();
        // The file's text shows the TRS address that PushHost stored in the agent's config.
        assertTrue(text, text.contains("<string name=\"cloudpush_trsIp\">" + host.server.trsAddress() + "</string>"));
    }

    @Test
    public void pushSettingsOpensByItsAction() {
        ResolveInfo settings = host.app.getPackageManager().resolveActivity(new Intent(PushIntents.ACTION_PUSH_SETTING), 0);
        // The action resolves through the manifest to PushSettings, whose first preference is
        // titled Version.
        assertEquals(PushSettings.class.getName(), settings.activityInfo.name);
        PushSettings screen = Robolectric.buildActivity(PushSettings.class).setup().get();
        assertEquals("Version", screen.getPreferenceScreen().getPreference(0).getTitle());
    }

    /**
     * Depth-first search over the view tree for the first TextView with exactly this text; null if
     * none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
