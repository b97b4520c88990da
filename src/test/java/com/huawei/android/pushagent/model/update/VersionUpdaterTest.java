package com.huawei.android.pushagent.model.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
}
