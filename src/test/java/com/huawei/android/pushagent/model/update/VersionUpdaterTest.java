package com.huawei.android.pushagent.model.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.huawei.android.pushagent.PushHost;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.datatype.CFG_TYPE;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.utils.PushConst;
import com.huawei.android.pushagent.utils.PushIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import stubs.PushRoutes;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdaterTest extends PushHost.Hosted {

    @Before
    public void setUp() throws Exception {
        // The device's network names an HTTP proxy: the backend's port, where the update server is.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(java.net.URI.create(host.backend.url()).getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void aNewerAgentIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Updates are on and the last reminder is over three days old.
        SystemConfigMgr.setValue(host.app, new CFG_TYPE("cloudpush_isSupportUpdate", Boolean.class, "true"));
        host.app.getSharedPreferences("update_remind", 0).edit()
                .putLong("last_update_time", System.currentTimeMillis() - PushConst.Update.UPDATE_CYCLE - 60000).commit();
        VersionUpdater.updater = null;

        PushReceiver.getToken(host.app);
        host.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView tip = (TextView) dialog.findViewById(com.dalmeto.R.id.cloudpush_newVersionTip);
        assertEquals("Version 1.2.0 of the push service is available.", tip.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        host.waitFor("the download, its progress done and the install prompt", () -> shadowOf(host.app).peekNextStartedActivity() != null
                && shadowOf(notifications).getNotification(0).icon == android.R.drawable.stat_sys_download_done);
        assertEquals(shadowOf(host.app).peekNextStartedActivity().getData(),
                shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getData());
        Intent install = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "PushService/" + PushRoutes.FILE);
        assertEquals(install.getData().getPath(), apk.getPath());
        assertArrayEquals(host.backend.push.apk(), Files.readAllBytes(apk.toPath()));
        assertEquals("[POST PushService/v2/check.action, POST PushService/v2/full/filelist.xml, POST PushService/v2/full/changelog, GET PushService/v2/full/"
                + PushRoutes.FILE + "]", host.backend.requests().stream().filter(r -> r.contains(" PushService/"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    public void aVersionTheUserSaidNotToRemindOfLeavesLaterChecksFree() throws Exception {
        // Updates are on, the last reminder is over three days old, and the user ticked "don't remind" for 1.2.0.
        SystemConfigMgr.setValue(host.app, new CFG_TYPE("cloudpush_isSupportUpdate", Boolean.class, "true"));
        host.app.getSharedPreferences("update_remind", 0).edit().putString("1.2.0", "")
                .putLong("last_update_time", System.currentTimeMillis() - PushConst.Update.UPDATE_CYCLE - 60000).commit();
        // a freshly started agent: neither singleton is left from an earlier test
        VersionUpdater.updater = null;
        ReflectionHelpers.setStaticField(UpdateManager.class, "mUpdateManager", null);
        int before = host.backend.requests().size();

        PushReceiver.getToken(host.app);
        host.waitFor("the first check to be over", () -> VersionUpdater.updater != null && !VersionUpdater.updater.isUpdating);
        // the update alarm comes round: a new check runs, and again finds 1.2.0 and shows nothing
        host.fireAlarm(PushIntents.ACTION_UPDATE_CYCLE_ARRIVED);
        host.waitFor("a second check", () -> !VersionUpdater.updater.isUpdating);
        String check = "POST PushService/v2/check.action, POST PushService/v2/full/filelist.xml, POST PushService/v2/full/changelog";
        assertEquals("[" + check + ", " + check + "]", host.backend.requests().subList(before, host.backend.requests().size()).stream()
                .filter(r -> r.contains(" PushService/")).collect(Collectors.toList()).toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
