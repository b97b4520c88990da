package com.huawei.android.dsm.notepad.util.NPMonitor.data;

import com.huawei.android.dsm.notepad.util.NPMonitor.info.NPMonitorConstant;

import org.json.JSONObject;

/**
 * Writes the store: one monitor element whose attributes are the values of the JSONObject. A null
 * object writes no element, so the store then reads as empty.
 */
public class MonitorXmlSaver extends BaseSaver {

    private JSONObject mJsonObject;

    public MonitorXmlSaver(JSONObject jsonObject) {
        mJsonObject = jsonObject;
        mXmlFilePath = NPMonitorConstant.MONITOR_XML_STORE_ADDRESS;
    }

    @Override
    protected void writeObj() {
        try {
            if (mJsonObject != null) {
                mXmlSerializer.startTag(null, "monitor");
                writeAttrs(mJsonObject);
                mXmlSerializer.endTag(null, "monitor");
            }
            mXmlSerializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
