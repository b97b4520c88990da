/*
 * Collects monitoring events into one JSON array held by a lazily created shared instance.
 * addEventInfo turns a status and an event type into a numeric event_id and appends it with a
 * timestamp and a value. getEventInfo hands back the live array. destoryEventInfoObject drops the
 * shared reference, so the next getInstance starts with an empty array. Events are recorded only
 * while MonitorControlor.SWITC_FLAG is true.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor.info;

import android.text.TextUtils;

import com.huawei.android.dsm.notepad.util.NPMonitor.MonitorControlor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorEventInfo {
    /**
     * Created on demand by getInstance and cleared by destoryEventInfoObject.
     */
    private static MonitorEventInfo mEventInfo = null;

    /**
     * Holds every recorded event in insertion order, with no size limit; this class never removes
     * entries from it.
     */
    private JSONArray eventValues = null;

    /**
     * The constructor is public, so instances apart from the shared one can exist, each with its
     * own array.
     */
    public MonitorEventInfo() {
        eventValues = new JSONArray();
    }

    /**
     * Synchronized so that concurrent first calls still create a single shared instance.
     */
    public synchronized static MonitorEventInfo getInstance() {
        if (null == mEventInfo) {
            mEventInfo = new MonitorEventInfo();
        }
        return mEventInfo;
    }

    /**
     * Appends one object with event_id, local_event_ts and event_value. A combination with no
     * mapped id still appends an entry, only without event_id; for example, status 0 with type 1
     * yields just a timestamp and a value.
     */
    public void addEventInfo(int status, int eventType, String value) {
        if (MonitorControlor.SWITC_FLAG) {
            JSONObject eventValue = new JSONObject();
            try {
                // status -1: event id depends on the event type only
                if (status == -1) {
                    switch (eventType) {
                    case 1:
                        eventValue.put("event_id", Long.parseLong("100110010001"));
                        break;
                    case 2:
                        eventValue.put("event_id", Long.parseLong("100110020001"));
                        break;
                    case 27:
                        eventValue.put("event_id", Long.parseLong("100110110001"));
                        break;
                    case 28:
                        eventValue.put("event_id", Long.parseLong("100110120001"));
                        break;
                    }
                } else {
                    // Types 0, 4, 5 and 7 have an id for each status from 0 to 4, while types 1,
                    // 2, 3 and 6 have one only for status 2.
                    switch (eventType) {
                    case 0:
                        switch (status) {
                        case 0:
                            eventValue.put("event_id", Long.parseLong("100110030002"));
                            break;
                        case 1:
                            eventValue.put("event_id", Long.parseLong("100110030003"));
                            break;
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110030001"));
                            break;
                        case 3:
                            eventValue.put("event_id", Long.parseLong("100110030004"));
                            break;
                        case 4:
                            eventValue.put("event_id", Long.parseLong("100110030005"));
                            break;
                        }
                        ;
                        break;
                    case 1:
                        switch (status) {
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110040001"));
                            break;
                        }
                        ;
                        break;
                    case 2:
                        switch (status) {
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110050001"));
                            break;
                        }
                        ;
                        break;
                    case 3:
                        switch (status) {
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110060001"));
                            break;
                        }
                        ;
                        break;
                    case 4:
                        switch (status) {
                        case 0:
                            eventValue.put("event_id", Long.parseLong("100110070002"));
                            break;
                        case 1:
                            eventValue.put("event_id", Long.parseLong("100110070003"));
                            break;
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110070001"));
                            break;
                        case 3:
                            eventValue.put("event_id", Long.parseLong("100110070004"));
                            break;
                        case 4:
                            eventValue.put("event_id", Long.parseLong("100110070005"));
                            break;
                        }
                        ;
                        break;
                    case 5:
                        switch (status) {
                        case 0:
                            eventValue.put("event_id", Long.parseLong("100110080002"));
                            break;
                        case 1:
                            eventValue.put("event_id", Long.parseLong("100110080003"));
                            break;
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110080001"));
                            break;
                        case 3:
                            eventValue.put("event_id", Long.parseLong("100110080004"));
                            break;
                        case 4:
                            eventValue.put("event_id", Long.parseLong("100110080005"));
                            break;
                        }
                        ;
                        break;
                    case 6:
                        switch (status) {
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110090001"));
                            break;
                        }
                        ;
                        break;
                    case 7:
                        switch (status) {
                        case 0:
                            eventValue.put("event_id", Long.parseLong("100110100002"));
                            break;
                        case 1:
                            eventValue.put("event_id", Long.parseLong("100110100003"));
                            break;
                        case 2:
                            eventValue.put("event_id", Long.parseLong("100110100001"));
                            break;
                        case 3:
                            eventValue.put("event_id", Long.parseLong("100110100004"));
                            break;
                        case 4:
                            eventValue.put("event_id", Long.parseLong("100110100005"));
                            break;
                        }
                        ;
                        break;
                    }
                }
                // The timestamp is taken when the event is added, in the getLocalTime format.
                eventValue.put("local_event_ts", MonitorBaseInfo.getLocalTime());
                // A null or empty value is stored as "" so the key is always present.
                eventValue.put("event_value", TextUtils.isEmpty(value) ? "" : value);

                // A JSONException raised earlier skips this append, so only the failing event is
                // lost.
                eventValues.put(eventValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the field itself, so events added later show up through a previously returned array.
     */
    public JSONArray getEventInfo() {
        return eventValues;
    }

    /**
     * Clears only the static reference. Arrays already handed out keep their contents, and the
     * next getInstance builds a fresh, empty instance.
     */
    public void destoryEventInfoObject() {
        if (mEventInfo != null) {
            mEventInfo = null;
        }
    }

}
