package com.huawei.android.pushagent.model.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.android.pushagent.datatype.CFG_TYPE;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The agent's config items, kept in the prefs file pushConfig under the item name. An item not yet
 * set has its default. This class must not log: Log reads CFG_DEFAULT_ITEM while it is created.
 */
public class SystemConfigMgr {
    public static final String CONFIG_FILE = "pushConfig";
    public static final Map<String, CFG_TYPE> CFG_DEFAULT_ITEM = new LinkedHashMap<String, CFG_TYPE>();
    private static SystemConfigMgr instance;

    static {
        putDefault(new CFG_TYPE("cloudpush_isPushLog", Boolean.class, "false"));
        putDefault(new CFG_TYPE("cloudpush_isSupportCollectSocketInfo", Boolean.class, "true"));
        putDefault(new CFG_TYPE("cloudpush_isSupportUpdate", Boolean.class, "false"));
        // Seconds; empty means the interval adapts.
        putDefault(new CFG_TYPE("cloudpush_fixHeatBeat", String.class, ""));
        // Host[:port] of the TRS server; empty means the built-in one.
        putDefault(new CFG_TYPE("cloudpush_trsIp", String.class, ""));
    }

    private static void putDefault(CFG_TYPE item) {
        CFG_DEFAULT_ITEM.put(item.itemName, item);
    }

    public static synchronized SystemConfigMgr getInstance(Context context) {
        if (instance == null) {
            instance = new SystemConfigMgr();
        }
        return instance;
    }

    /**
     * The current value (Boolean or String) of a known item, else null.
     */
    public static Object getValue(Context context, String itemName) {
        CFG_TYPE config = getConfig(context, itemName);
        return config == null ? null : config.itemValue;
    }

    /**
     * A copy of a known item with its current value, else null.
     */
    public static CFG_TYPE getConfig(Context context, String itemName) {
        CFG_TYPE def = CFG_DEFAULT_ITEM.get(itemName);
        if (def == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Context.MODE_MULTI_PROCESS);
        Object value = prefs.getAll().get(itemName);
        return new CFG_TYPE(itemName, def.itemClass, String.valueOf(value == null ? def.itemValue : value));
    }

    public static void setValue(Context context, CFG_TYPE config) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG_FILE, Context.MODE_MULTI_PROCESS).edit();
        if (config.itemValue instanceof Boolean) {
            editor.putBoolean(config.itemName, ((Boolean) config.itemValue).booleanValue());
        } else {
            editor.putString(config.itemName, String.valueOf(config.itemValue));
        }
        editor.commit();
    }
}
