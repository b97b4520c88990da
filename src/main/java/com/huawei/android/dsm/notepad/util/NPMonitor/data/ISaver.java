package com.huawei.android.dsm.notepad.util.NPMonitor.data;

/**
 * Something that writes itself to its file.
 */
public interface ISaver {
    void save();
}
