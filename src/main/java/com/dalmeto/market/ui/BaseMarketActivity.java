/*
 * Gives market screens a helper that opens another activity, passing an optional content code as
 * the "contentCode" extra.
 */
package com.dalmeto.market.ui;

import android.content.Context;
import android.content.Intent;

import com.dalmeto.ui.BaseActivity;

public class BaseMarketActivity extends BaseActivity{

    protected void startActivity(Context from, Class<?> to, String contentCode) {
        Intent in = new Intent(from, to);
        // A null code adds no extra, so the target's getStringExtra returns null.
        if (contentCode != null) {
            in.putExtra("contentCode", contentCode);
        }
        from.startActivity(in);
    }
}
