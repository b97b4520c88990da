/*
 * SAX handler that builds JSON from the attributes of each element named monitor, using the
 * MonitorDataOpenHelper builder that matches monitorType. A later match replaces an earlier one,
 * and the result is read through getMonitorJSONObject after parsing. Other elements and unknown
 * types leave the result unchanged, so it can stay null.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor.data;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MonitorHandler extends DefaultHandler {
    public int monitorType = -1;
    private JSONObject jsonObject;

    public synchronized JSONObject getMonitorJSONObject() {
        return jsonObject;
    }

    public MonitorHandler(int monitorType) {
        this.monitorType = monitorType;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Matched on the qualified name, case-sensitive.
        if (qName.equals("monitor")) {
            switch (monitorType) {
            case -1:
                jsonObject = MonitorDataOpenHelper.getMonitorActiveInfo(attributes);
                break;
            case 0:
                jsonObject = MonitorDataOpenHelper.getAllMonitorInfo(attributes);
                break;
            case 1:
                jsonObject = MonitorDataOpenHelper.getDeviceActiveInfo(attributes);
                break;
            case 2:
                jsonObject = MonitorDataOpenHelper.getUsrLoginInfo(attributes);
                break;
            case 3:
                jsonObject = MonitorDataOpenHelper.getUsrLogoutInfo(attributes);
                break;
            default:
                break;
            }
        }
        super.startElement(uri, localName, qName, attributes);
    }
}
