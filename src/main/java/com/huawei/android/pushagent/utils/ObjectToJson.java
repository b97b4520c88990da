/*
 * Turns an object graph into a JSON string by reflection: toJson returns scalars as they are and
 * null as JSON null, and builds an object from the fields of everything else, recursing into each
 * field value.
 */
package com.huawei.android.pushagent.utils;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Writes an object as JSON: each instance field under its own name, nested objects as objects.
 */
public class ObjectToJson {
    public static String pojo2Json(Object obj) throws Exception {
        return String.valueOf(toJson(obj));
    }

    private static Object toJson(Object obj) throws Exception {
        if (obj == null) {
            return JSONObject.NULL;
        }
        if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
                || obj instanceof Character) {
            return obj;
        }
        JSONObject json = new JSONObject();
        for (Field field : obj.getClass().getDeclaredFields()) {
            // Static and synthetic fields are skipped, so constants and generated links such as an
            // inner class's reference to its outer instance stay out of the output.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            // Only fields declared on the object's own class are read; superclass fields are not
            // written.
            json.put(field.getName(), toJson(field.get(obj)));
        }
        return json;
    }
}
