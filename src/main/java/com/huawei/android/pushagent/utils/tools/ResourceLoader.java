package com.huawei.android.pushagent.utils.tools;

import android.content.Context;

/**
 * Finds the agent's resources by type and name in the package that hosts it; 0 when absent.
 */
public class ResourceLoader {
    public static int loadResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
