package com.huawei.android.dsm.notepad.util.NPMonitor.util;

import java.io.File;

public class Util {

    /**
     * Creates the directory that will hold the file at filePath, with its missing parents.
     */
    public static void makeDir(String filePath) {
        File dir = new File(filePath).getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
    }
}
