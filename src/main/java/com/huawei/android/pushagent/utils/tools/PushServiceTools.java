/*
 * Tells whether a package is installed by asking the PackageManager for its info;
 * NameNotFoundException from the lookup means false.
 */
package com.huawei.android.pushagent.utils.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class PushServiceTools {
    public static boolean isPkgInstall(Context context, String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
