/*
 * Holds what a TRS query returned: a server address and port, a validity window, heartbeat bounds
 * per network type and reconnect intervals. Fields start at fixed defaults and are filled either
 * by parsing a JSON response in the String constructor or by loadValues from ContentValues.
 * getContentValues writes them back under the same keys, so a saved record can be restored. A
 * failed or unsuccessful parse broadcasts a TRS_QUERY_FAILED intent through PushService with a
 * reason text, and the object keeps whatever was read before the failure. isValid then decides
 * usability from result, serverIp and serverPort.
 */
package com.huawei.android.pushagent.datatype;

import android.content.ContentValues;
import android.content.Intent;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TRSRetInfo {
    /**
     * These key names are shared by the JSON response, getContentValues and loadValues, so
     * renaming one changes both the parsed format and the stored format.
     */
    private static final String BELONG_ID = "belongId";
    private static final String G3_HEARAT_BEAT_MAX = "g3MaxHeartbeat";
    private static final String G3_HEARAT_BEAT_MIN = "g3MinHeartbeat";
    private static final String RESULT = "result";
    private static final String SERVER_IP = "serverIp";
    private static final String SERVER_PORT = "serverPort";
    private static final String SERVER_REC1_MIN = "serverRec1_min";
    private static final String SERVER_REC2_MAX = "serverRec2_max";
    private static final String SERVER_REC2_MIN = "serverRec2_min";
    private static final String SERVER_REC3_MIN = "serverRec3_min";
    private static final String TRS_VALID_MAX = "trsValid_max";
    private static final String TRS_VALID_MIN = "trsValid_min";
    private static final String WIFI_HEART_BEAT_MAX = "wifiMaxHeartbeat";
    private static final String WIFI_HEART_BEAT_MIN = "wifiMinHeartbeat";
    private final String TAG = "PushLogS2306";
    /**
     * Each field keeps this initial value unless a parse or load supplies its key. The numbers
     * equal the DefaultValues constants but are separate literals, so a changed default must be
     * edited in both places.
     */
    public String belongId = "-1";
    public long g3MaxHeartbeat = 540;
    public long g3MinHeartbeat = 300;
    public int result = -1;
    /**
     * An empty serverIp or a serverPort of -1 means unset, and isValid rejects either one.
     */
    public String serverIp = "";
    public int serverPort = -1;
    public long serverRec1_min = 15;
    public long serverRec2_max = 15;
    public long serverRec2_min = 15;
    public long serverRec3_min = 15;
    public long trsValid_max = -1702967;
    public long trsValid_min = 1800;
    public long wifiMaxHeartbeat = 300;
    public long wifiMinHeartbeat = 120;

    /**
     * Holds constants only. Because they are compile-time constants, they can be read without an
     * enclosing TRSRetInfo instance even though the class is not static.
     */
    public class DefaultValues {
        public static final long TRS_3G_MAX_HEART_BEAT = 540;
        public static final long TRS_3G_MIN_HEART_BEAT = 300;
        public static final long TRS_MAX_TIME = -1702967;
        public static final long TRS_MIN_TIME = 1800;
        public static final long TRS_SERVER_REC1_MIN_TIME = 15;
        public static final long TRS_SERVER_REC2_MAX_TIME = 15;
        public static final long TRS_SERVER_REC2_MIN_TIME = 15;
        public static final long TRS_SERVER_REC3_MIN_TIME = 15;
        public static final long TRS_WIFI_MAX_HEART_BEAT = 300;
        public static final long TRS_WIFI_MIN_HEART_BEAT = 120;
    }

    /**
     * Possible values of result. Only TRS_RES_OK, which is 0, is tested in this class, and any
     * other code counts as failure.
     */
    public class ResultCode {
        public static final int TRS_RES_BELONGID_INVALID = 15;
        public static final int TRS_RES_BELONGID_LONG = 17;
        public static final int TRS_RES_BELONGID_SHORT = 16;
        public static final int TRS_RES_BELONGID__INVALID_CHAR = 18;
        public static final int TRS_RES_IMEI_INVALID = 2;
        public static final int TRS_RES_IMEI_INVALID_CHAR = 5;
        public static final int TRS_RES_IMEI_LONG = 4;
        public static final int TRS_RES_IMEI_SHORT = 3;
        public static final int TRS_RES_MCCMNC_INVALID = 9;
        public static final int TRS_RES_MCCMNC_INVALID_CHAR = 12;
        public static final int TRS_RES_MCCMNC_LONG = 11;
        public static final int TRS_RES_MCCMNC_SHORT = 10;
        public static final int TRS_RES_OK = 0;
        public static final int TRS_RES_REACH_MAXTPS = 102;
        public static final int TRS_RES_SYSTEM_ERROR = 1;
        public static final int TRS_RES_TOO_FREQUENT = 101;
        public static final int TRS_RES_URL_INVALID = 100;
    }

    public TRSRetInfo() {
    }

    /**
     * The object is built even when parsing fails, and the failure is only logged, so isValid is
     * what tells the outcome.
     */
    public TRSRetInfo(String responseResultStr) {
        if (!parseResponseResult(responseResultStr)) {
            Log.e("PushLogS2306", "call parseResponseResult return false");
        }
    }

    public String toString() {
        char endChar = ' ';
        char splitChar = ':';
        // Every field, including the last, is followed by a space, e.g. "result:0 serverIp:
        // serverPort:-1 ... serverRec3_min:15 ".
        return new StringBuffer().append("result").append(splitChar).append(this.result).append(endChar).append("serverIp").append(splitChar).append(this.serverIp).append(endChar).append("serverPort").append(splitChar).append(this.serverPort).append(endChar).append("trsValid_min").append(splitChar).append(this.trsValid_min).append(endChar).append("trsValid_max").append(splitChar).append(this.trsValid_max).append(endChar).append("belongId").append(splitChar).append(this.belongId).append(endChar).append("wifiMinHeartbeat").append(splitChar).append(this.wifiMinHeartbeat).append(endChar).append("wifiMaxHeartbeat").append(splitChar).append(this.wifiMaxHeartbeat).append(endChar).append("g3MinHeartbeat").append(splitChar).append(this.g3MinHeartbeat).append(endChar).append("g3MaxHeartbeat").append(splitChar).append(this.g3MaxHeartbeat).append(endChar).append("serverRec1_min").append(splitChar).append(this.serverRec1_min).append(endChar).append("serverRec2_min").append(splitChar).append(this.serverRec2_min).append(endChar).append("serverRec2_max").append(splitChar).append(this.serverRec2_max).append(endChar).append("serverRec3_min").append(splitChar).append(this.serverRec3_min).append(endChar).toString();
    }

    /**
     * Int fields go in as Integer and the others as Long, under the same keys loadValues reads.
     */
    public ContentValues getContentValues() {
        ContentValues content = new ContentValues();
        content.put(RESULT, Integer.valueOf(this.result));
        content.put(SERVER_IP, this.serverIp);
        content.put(SERVER_PORT, Integer.valueOf(this.serverPort));
        content.put(TRS_VALID_MIN, Long.valueOf(this.trsValid_min));
        content.put(TRS_VALID_MAX, Long.valueOf(this.trsValid_max));
        content.put(BELONG_ID, this.belongId);
        content.put(WIFI_HEART_BEAT_MIN, Long.valueOf(this.wifiMinHeartbeat));
        content.put(WIFI_HEART_BEAT_MAX, Long.valueOf(this.wifiMaxHeartbeat));
        content.put(G3_HEARAT_BEAT_MIN, Long.valueOf(this.g3MinHeartbeat));
        content.put(G3_HEARAT_BEAT_MAX, Long.valueOf(this.g3MaxHeartbeat));
        content.put(SERVER_REC1_MIN, Long.valueOf(this.serverRec1_min));
        content.put(SERVER_REC2_MIN, Long.valueOf(this.serverRec2_min));
        content.put(SERVER_REC2_MAX, Long.valueOf(this.serverRec2_max));
        content.put(SERVER_REC3_MIN, Long.valueOf(this.serverRec3_min));
        return content;
    }

    /**
     * A null input returns null instead of this, so chained callers must check the result. Keys
     * absent from values leave the current field untouched, which lets a partial record overlay
     * the defaults. The min heartbeat and reconnect values are read as Integer and widened to
     * long, while the max heartbeat and validity values are read as Long.
     */
    public TRSRetInfo loadValues(ContentValues values) {
        if (values == null) {
            return null;
        }
        if (values.containsKey(RESULT)) {
            this.result = ((Integer) values.getAsInteger(RESULT)).intValue();
        }
        if (values.containsKey(SERVER_IP)) {
            this.serverIp = values.getAsString(SERVER_IP);
        }
        if (values.containsKey(SERVER_PORT)) {
            this.serverPort = ((Integer) values.getAsInteger(SERVER_PORT)).intValue();
        }
        if (values.containsKey(TRS_VALID_MIN)) {
            this.trsValid_min = values.getAsLong(TRS_VALID_MIN).longValue();
        }
        if (values.containsKey(TRS_VALID_MAX)) {
            this.trsValid_max = values.getAsLong(TRS_VALID_MAX).longValue();
        }
        if (values.containsKey(BELONG_ID)) {
            this.belongId = values.getAsString(BELONG_ID);
        }
        if (values.containsKey(WIFI_HEART_BEAT_MIN)) {
            this.wifiMinHeartbeat = (long) ((Integer) values.getAsInteger(WIFI_HEART_BEAT_MIN)).intValue();
        }
        if (values.containsKey(WIFI_HEART_BEAT_MAX)) {
            this.wifiMaxHeartbeat = values.getAsLong(WIFI_HEART_BEAT_MAX).longValue();
        }
        if (values.containsKey(G3_HEARAT_BEAT_MIN)) {
            this.g3MinHeartbeat = (long) ((Integer) values.getAsInteger(G3_HEARAT_BEAT_MIN)).intValue();
        }
        if (values.containsKey(G3_HEARAT_BEAT_MAX)) {
            this.g3MaxHeartbeat = values.getAsLong(G3_HEARAT_BEAT_MAX).longValue();
        }
        if (values.containsKey(SERVER_REC1_MIN)) {
            this.serverRec1_min = (long) ((Integer) values.getAsInteger(SERVER_REC1_MIN)).intValue();
        }
        if (values.containsKey(SERVER_REC2_MIN)) {
            this.serverRec2_min = (long) ((Integer) values.getAsInteger(SERVER_REC2_MIN)).intValue();
        }
        if (values.containsKey(SERVER_REC2_MAX)) {
            this.serverRec2_max = (long) ((Integer) values.getAsInteger(SERVER_REC2_MAX)).intValue();
        }
        if (values.containsKey(SERVER_REC3_MIN)) {
            this.serverRec3_min = (long) ((Integer) values.getAsInteger(SERVER_REC3_MIN)).intValue();
        }
        return this;
    }

    /**
     * Returns true only when the JSON has a result of 0; the other fields are read only in that
     * case, and each only if present. Fields are assigned one by one, so an exception partway
     * keeps the earlier ones. For {"result":0,"serverIp":"h","serverPort":"x"}, result becomes 0
     * and serverIp becomes "h", then getInt throws on "x", serverPort stays -1 and isValid returns
     * false.
     */
    private boolean parseResponseResult(String strResponseResult) {
        try {
            JSONObject jo = new JSONObject(strResponseResult);
            if (jo.has(RESULT)) {
                this.result = jo.getInt(RESULT);
                // result is stored before this test, so on a failure code the object keeps that
                // code, e.g. 101.
                if (this.result == 0) {
                    if (jo.has(SERVER_IP)) {
                        this.serverIp = jo.getString(SERVER_IP);
                    }
                    if (jo.has(SERVER_PORT)) {
                        this.serverPort = jo.getInt(SERVER_PORT);
                    }
                    if (jo.has(TRS_VALID_MIN)) {
                        this.trsValid_min = jo.getLong(TRS_VALID_MIN);
                    }
                    if (jo.has(TRS_VALID_MAX)) {
                        this.trsValid_max = jo.getLong(TRS_VALID_MAX);
                    }
                    if (jo.has(BELONG_ID)) {
                        this.belongId = jo.getString(BELONG_ID);
                    }
                    if (jo.has(WIFI_HEART_BEAT_MIN)) {
                        this.wifiMinHeartbeat = (long) jo.getInt(WIFI_HEART_BEAT_MIN);
                    }
                    if (jo.has(WIFI_HEART_BEAT_MAX)) {
                        this.wifiMaxHeartbeat = jo.getLong(WIFI_HEART_BEAT_MAX);
                    }
                    if (jo.has(G3_HEARAT_BEAT_MIN)) {
                        this.g3MinHeartbeat = (long) jo.getInt(G3_HEARAT_BEAT_MIN);
                    }
                    if (jo.has(G3_HEARAT_BEAT_MAX)) {
                        this.g3MaxHeartbeat = jo.getLong(G3_HEARAT_BEAT_MAX);
                    }
                    if (jo.has(SERVER_REC1_MIN)) {
                        this.serverRec1_min = (long) jo.getInt(SERVER_REC1_MIN);
                    }
                    if (jo.has(SERVER_REC2_MIN)) {
                        this.serverRec2_min = (long) jo.getInt(SERVER_REC2_MIN);
                    }
                    if (jo.has(SERVER_REC2_MAX)) {
                        this.serverRec2_max = (long) jo.getInt(SERVER_REC2_MAX);
                    }
                    if (jo.has(SERVER_REC3_MIN)) {
                        this.serverRec3_min = (long) jo.getInt(SERVER_REC3_MIN);
                    }
                    return true;
                }
                // For example, a result of 101 logs and broadcasts "return unsuccess result:101",
                // then falls through to return false.
                Log.d("PushLogS2306", "query TRS failed, error code: " + this.result);
                PushService.broadcast(new Intent("com.huawei.android.push.intent.TRS_QUERY_FAILED").putExtra("trs_result", "return unsuccess result:" + this.result));
            } else {
                // With no result key, result stays -1 and no other field is read.
                PushService.broadcast(new Intent("com.huawei.android.push.intent.TRS_QUERY_FAILED").putExtra("trs_result", "return unknow format, haven't result item"));
            }
        } catch (JSONException e) {
            // A malformed string, or a key whose value has the wrong type, lands here.
            e.printStackTrace();
            PushService.broadcast(new Intent("com.huawei.android.push.intent.TRS_QUERY_FAILED").putExtra("trs_result", "return JSONException: " + e.toString()));
            Log.e("PushLogS2306", "JSONException,e=" + e.toString());
        } catch (RuntimeException e1) {
            PushService.broadcast(new Intent("com.huawei.android.push.intent.TRS_QUERY_FAILED").putExtra("trs_result", "return RuntimeException: " + e1.toString()));
            Log.e("PushLogS2306", "RuntimeException,e1=" + e1.toString());
        } catch (Exception e2) {
            PushService.broadcast(new Intent("com.huawei.android.push.intent.TRS_QUERY_FAILED").putExtra("trs_result", "return Exception: " + e2.toString()));
            Log.e("PushLogS2306", "RuntimeException,e2=" + e2.toString());
        }
        // Reached on every path that did not return true above.
        return false;
    }

    public boolean isValid() {
        // All three conditions must hold: result 0, a non-empty serverIp and a port other than -1.
        // A successful result with no serverPort key therefore still gives false.
        if ("".equals(this.serverIp) || -1 == this.serverPort || this.result != 0) {
            return false;
        }
        return true;
    }
}
