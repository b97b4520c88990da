/*
 * Writes a JSON object through a new MonitorXmlSaver; the class-wide lock lets only one save run
 * at a time.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor.data;

import org.json.JSONObject;

public class XmlStorage {

    public synchronized static void writeXmlLocal(JSONObject jsonObject) {
        MonitorXmlSaver xmlSaver = new MonitorXmlSaver(jsonObject);
        xmlSaver.save();
    }
}
