/*
 * Converts between the monitor XML store and JSON. saveMonitorData hands an object to XmlStorage.
 * getMonitorJsonObject parses the store with SAX and a MonitorHandler, which passes the monitor
 * element's attributes to one of five builders chosen by key: -1 and 0 give flat records, while 1,
 * 2 and 3 wrap fields under DEVICE_ACTIVE_INFO, USR_LOGIN_INFO or USR_LOGOUT_INFO and turn some
 * into numbers. getMonitorData turns a projection into bytes for upload. Parse and I/O errors are
 * printed and give null.
 */
package com.huawei.android.dsm.notepad.util.NPMonitor.data;

import android.text.TextUtils;
import android.util.Xml;

import com.huawei.android.dsm.notepad.util.NPMonitor.info.MonitorEventInfo;
import com.huawei.android.dsm.notepad.util.NPMonitor.info.NPMonitorConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MonitorDataOpenHelper {

    public static void saveMonitorData(JSONObject jObjNew) {
        XmlStorage.writeXmlLocal(jObjNew);
    }

    /**
     * Uses the platform default charset; null whenever the store cannot yield the projection.
     */
    public static byte[] getMonitorData(int key) {
        JSONObject json = getMonitorJsonObject(key);
        return json == null ? null : String.valueOf(json).getBytes();
    }

    /**
     * Flat device record for key -1. A missing attribute gives null from getValue, and put with a
     * null value leaves that key out. area_info always comes from the constant, not from the file.
     */
    public static JSONObject getMonitorActiveInfo(Attributes attrs) {
        JSONObject json = new JSONObject();

        String packageId = attrs.getValue("package_id");
        String deviceId = attrs.getValue("device_id");
        String deviceType = attrs.getValue("device_type");
        String osVersion = attrs.getValue("os_version");
        String areaInfo = NPMonitorConstant.AREA_INFO;

        String connectType = attrs.getValue("connect_type");
        String netProvider = attrs.getValue("net_provider");
        String deviceBrand = attrs.getValue("device_brand");
        String screenResolution = attrs.getValue("screen_resolution");
        String localActiveTime = attrs.getValue("local_active_time");
        String language = attrs.getValue("language");
        try {
            json.put("package_id", packageId);
            json.put("device_id", deviceId);
            json.put("device_type", deviceType);
            json.put("os_version", osVersion);
            json.put("area_info", areaInfo);
            json.put("connect_type", connectType);
            json.put("net_provider", netProvider);
            json.put("device_brand", deviceBrand);
            json.put("screen_resolution", screenResolution);
            json.put("local_active_time", localActiveTime);
            json.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Flat record for key 0: every field of the -1 record plus local_login_ts, local_logout_ts and
     * duration. MonitorControlor merges new data into this record before saving.
     */
    public static JSONObject getAllMonitorInfo(Attributes attrs) {
        JSONObject json = new JSONObject();
        String packageId = null;
        String deviceId = null;
        String loginTime = null;
        String logoutTime = null;
        String duration = null;
        String deviceType = null;
        String osVersion = null;
        String areaInfo = null;
        String connectType = null;
        String netProvider = null;
        String deviceBrand = null;
        String screenResolution = null;
        String localActiveTime = null;
        String language = null;
        try {
        	packageId = attrs.getValue("package_id");
        	deviceId = attrs.getValue("device_id");
        	loginTime = attrs.getValue("local_login_ts");
        	logoutTime = attrs.getValue("local_logout_ts");
        	duration = attrs.getValue("duration");
        	
        	deviceType = attrs.getValue("device_type");
        	osVersion = attrs.getValue("os_version");
        	areaInfo = NPMonitorConstant.AREA_INFO;

        	connectType = attrs.getValue("connect_type");
        	netProvider = attrs.getValue("net_provider");
        	deviceBrand = attrs.getValue("device_brand");
        	screenResolution = attrs.getValue("screen_resolution");
        	localActiveTime = attrs.getValue("local_active_time");
        	language = attrs.getValue("language");

            json.put("package_id", packageId);
            json.put("device_id", deviceId);
            json.put("local_login_ts", loginTime);
            json.put("local_logout_ts", logoutTime);
            // A missing or empty duration becomes "1"; here it stays a string, unlike in
            // getUsrLogoutInfo.
            duration = TextUtils.isEmpty(duration) ? String.valueOf(1) : duration;
            json.put("duration", duration);
            
            json.put("device_type", deviceType);
            json.put("os_version", osVersion);
            json.put("area_info", areaInfo);
            json.put("connect_type", connectType);
            json.put("net_provider", netProvider);
            json.put("device_brand", deviceBrand);
            json.put("screen_resolution", screenResolution);
            json.put("local_active_time", localActiveTime);
            json.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Payload for key 3. duration gets the same "1" default and is then parsed to a long, so it is
     * sent as a JSON number: an empty attribute becomes 1.
     */
    public static JSONObject getUsrLogoutInfo(Attributes attrs) {
        JSONObject json = new JSONObject();
        String packageId = null;
        String deviceId = null;
        String loginTime = null;
        String logoutTime = null;
        String duration = null;
        try {
        	packageId = attrs.getValue("package_id");
        	deviceId = attrs.getValue("device_id");
        	loginTime = attrs.getValue("local_login_ts");
        	logoutTime = attrs.getValue("local_logout_ts");
        	duration = attrs.getValue("duration");
        	duration = TextUtils.isEmpty(duration) ? String.valueOf(1) : duration;
        	
            JSONObject logoutinfo = new JSONObject();
            logoutinfo.put("package_id", packageId);
            logoutinfo.put("device_id", deviceId);
            logoutinfo.put("local_login_ts", loginTime);
            logoutinfo.put("local_logout_ts", logoutTime);
            logoutinfo.put("duration", Long.parseLong(duration));
            json.put("USR_LOGOUT_INFO", logoutinfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Payload for key 2. connect_type falls back to NPMonitorConstant.CONNECT_TYPE when it is
     * missing or empty and is sent as an int.
     */
    public static JSONObject getUsrLoginInfo(Attributes attrs) {
        JSONObject json = new JSONObject();
        String packageId = null;
        String deviceId = null;
        String loginTime = null;
        String deviceType = null;
        String osVersion = null;
        String areaInfo = null;
        String connectType = null;
        String netProvider = null;

        try {
        	packageId = attrs.getValue("package_id");
        	deviceId = attrs.getValue("device_id");
        	loginTime = attrs.getValue("local_login_ts");

        	deviceType = attrs.getValue("device_type");
        	osVersion = attrs.getValue("os_version");
        	areaInfo = NPMonitorConstant.AREA_INFO;

        	connectType = attrs.getValue("connect_type");
        	connectType = TextUtils.isEmpty(connectType) ? NPMonitorConstant.CONNECT_TYPE : connectType;
        	netProvider = attrs.getValue("net_provider");

            JSONObject loginInfo = new JSONObject();
            loginInfo.put("package_id", packageId);
            loginInfo.put("device_id", deviceId);
            loginInfo.put("local_login_ts", loginTime);

            loginInfo.put("device_type", deviceType);
            loginInfo.put("os_version", osVersion);
            loginInfo.put("area_info", areaInfo);
            loginInfo.put("connect_type", Integer.parseInt(connectType));
            loginInfo.put("net_provider", netProvider);

            json.put("USR_LOGIN_INFO", loginInfo);
            
            // Event info is added only when the array exists and has at least one entry, so an
            // empty array leaves SELFDEF_EVENT_INFO out.
            JSONArray eventInfo = MonitorEventInfo.getInstance().getEventInfo();
            if(eventInfo != null && eventInfo.length() > 0){
                json.put("SELFDEF_EVENT_INFO", eventInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Payload for key 1, the one request type 1 uploads. It holds the device fields without login
     * or logout times, and connect_type is defaulted and parsed as in getUsrLoginInfo.
     */
    public static JSONObject getDeviceActiveInfo(Attributes attrs) {
        JSONObject json = new JSONObject();
        String packageId = null;
        String deviceId = null;
        String deviceType = null;
        String osVersion = null;
        String deviceBrand = null;
        String screenResolution = null;
        String netProvider = null;
        String localActiveTime = null;
        String areaInfo = null;
        String connectType = null;
        String language = null;

        try {
        	packageId = attrs.getValue("package_id");
        	deviceId = attrs.getValue("device_id");

        	deviceType = attrs.getValue("device_type");
        	osVersion = attrs.getValue("os_version");
        	deviceBrand = attrs.getValue("device_brand");
        	screenResolution = attrs.getValue("screen_resolution");
        	netProvider = attrs.getValue("net_provider");
        	localActiveTime = attrs.getValue("local_active_time");
        	areaInfo = NPMonitorConstant.AREA_INFO;

        	connectType = attrs.getValue("connect_type");
        	connectType = TextUtils.isEmpty(connectType) ? NPMonitorConstant.CONNECT_TYPE : connectType;
        	language = attrs.getValue("language");

            JSONObject activeinfo = new JSONObject();
            activeinfo.put("package_id", packageId);
            activeinfo.put("device_id", deviceId);

            activeinfo.put("device_type", deviceType);
            activeinfo.put("os_version", osVersion);
            activeinfo.put("device_brand", deviceBrand);
            activeinfo.put("screen_resolution", screenResolution);
            activeinfo.put("net_provider", netProvider);
            activeinfo.put("local_active_time", localActiveTime);
            activeinfo.put("area_info", areaInfo);
            activeinfo.put("connect_type", Integer.parseInt(connectType));
            activeinfo.put("language", language);

            json.put("DEVICE_ACTIVE_INFO", activeinfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Parses the whole store on each call, so every projection reads the latest saved file.
     * Returns null when the file does not exist (FileNotFoundException is an IOException), when
     * parsing fails, when no monitor element is found, or when key is outside -1 to 3.
     */
    public static JSONObject getMonitorJsonObject(int key) {
        JSONObject json = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(NPMonitorConstant.MONITOR_XML_STORE_ADDRESS));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader XReader = sp.getXMLReader();
            // do not resolve external entities
            try {
                XReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                XReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // feature not supported by this parser
            }
            MonitorHandler handler = new MonitorHandler(key);
            XReader.setContentHandler(handler);
            // Decoded as UTF-8, the encoding BaseSaver writes.
            XReader.parse(new InputSource(new InputStreamReader(fis, "UTF-8")));
            // If the file has several monitor elements, the handler keeps the last one.
            json = handler.getMonitorJSONObject();
        } catch (ParserConfigurationException pcx) {
            pcx.printStackTrace();
        } catch (SAXException saxx) {
            saxx.printStackTrace();
        } catch (UnsupportedEncodingException uex) {
            uex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing here also covers the paths where parsing failed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }
}
