/*
 * Builds a three-tab screen. The tabs host the push status page, the configuration page and a
 * preference list page. Each tab runs its activity from an explicit Intent, and any failure during
 * setup is logged.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.huawei.android.pushagent.utils.tools.ResourceLoader;

public class TabPageActivity extends TabActivity {

    private static final String TAG = "PushLogS2306";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // super.onCreate must run before getTabHost, which reads the tab host from the content
            // it sets up.
            super.onCreate(savedInstanceState);
            TabHost tabhost = this.getTabHost();
            // Each tab has its own tag, so a tab can be selected by tag or by index.
            TabHost.TabSpec tabspec1 =
                tabhost.newTabSpec("tab_logInfo").setIndicator(getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_logInfo")))
                    .setContent(new Intent(this, PushSettingsPrompt.class));
            // Tabs appear in the order they are added, so the status page is the first one shown.
            tabhost.addTab(tabspec1);

            TabHost.TabSpec tabspec2 =
                tabhost.newTabSpec("tab_config").setIndicator(getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_confing")))
                    .setContent(new Intent(this, PushConfigActivity.class));

            tabhost.addTab(tabspec2);

            TabHost.TabSpec tabspec3 =
                tabhost.newTabSpec("tab_showlog").setIndicator(getText(ResourceLoader.loadResourceId(this, "string", "cloudpush_showlog")))
                    .setContent(new Intent(this, PreferenceListActivity.class));
            tabhost.addTab(tabspec3);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }
}
