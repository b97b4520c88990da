/*
 * Wraps one named SharedPreferences file opened in multi-process mode. read copies every entry
 * into a ContentValues and keeps each value's type. write stores a ContentValues back, typed the
 * same way, so values round-trip between the two with their Java types intact. The single-key
 * helpers each commit at once.
 */
package com.huawei.android.pushagent.utils.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A prefs file of the agent, readable by the other processes of the app.
 */
public class PushPreferences {
    private SharedPreferences mPrefs;

    public PushPreferences(Context context, String fileName) {
        // MODE_MULTI_PROCESS is the flag for a prefs file shared by several processes, so values
        // another process of the app commits can be picked up here.
        this.mPrefs = context.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Every value of the file with its stored type (Boolean, Integer, Long, Float or String).
     */
    public ContentValues read() {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, ?> entry : this.mPrefs.getAll().entrySet()) {
            // A stored String set matches none of the four boxed types and falls to the last
            // branch, so it comes back as its String.valueOf text, such as "[a, b]".
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                values.put(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                values.put(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                values.put(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                values.put(entry.getKey(), (Float) value);
            } else if (value != null) {
                values.put(entry.getKey(), String.valueOf(value));
            }
        }
        return values;
    }

    /**
     * Stores the values beside those already in the file.
     */
    public boolean write(ContentValues values) {
        SharedPreferences.Editor editor = this.mPrefs.edit();
        // The editor is never cleared, so keys absent from values keep their stored values, and a
        // null value is skipped rather than removing its key.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.getKey(), (Float) value);
            } else if (value != null) {
                // Any other type is stored as text, so a Double 1.5 becomes the string "1.5" and
                // read returns it as a String.
                editor.putString(entry.getKey(), String.valueOf(value));
            }
        }
        // commit writes synchronously and returns false when the write fails; each saving method
        // here passes that result on.
        return editor.commit();
    }

    public boolean saveString(String key, String value) {
        return this.mPrefs.edit().putString(key, value).commit();
    }

    public boolean saveLong(String key, long value) {
        return this.mPrefs.edit().putLong(key, value).commit();
    }

    public boolean containsKey(String key) {
        return this.mPrefs.contains(key);
    }

    public boolean removeKey(String key) {
        return this.mPrefs.edit().remove(key).commit();
    }
}
