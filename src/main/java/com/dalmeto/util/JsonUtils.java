/*
 * Converts between org.json objects and plain Java objects by reflection over public fields. The
 * String entry points parse text into a JSONObject, optionally unwrap one top-level key (the
 * class's simple name or a key the caller gives), and pass the result to toObject(JSONObject,
 * Class). That method creates the instance, fills each field according to its type, and recurses
 * for nested objects and object arrays. The reverse path, toJsonString, runs toJson recursively
 * and wraps its result under one top-level key. Failures during conversion are printed and become
 * null results rather than thrown exceptions.
 */
package com.dalmeto.util;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON转换工具类.
 * 
 */
public final class JsonUtils {
	/**
	 * The class holds only static methods, and the private constructor stops anyone creating an
	 * instance.
	 */
	private JsonUtils() {
	}

	/**
	 * 
	 * 解析JSON字串
	 * 
	 * @param text
	 *            需要转换的String
	 * @param clazz
	 *            要解析成的类
	 * @return 返回处理后的对象.
	 */
	public static <T> T simpleJsonToObject(final String text, Class<?> clazz) {
		T res = null;
		JSONObject json = null;
		try {
			// The whole text is treated as the object, with no wrapper key. The result is cast to
			// T without a check, so a caller expecting another type fails at its own assignment,
			// not here. Malformed text leaves res null.
			json = new JSONObject(text);
			res = (T) toObject(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Expects the object wrapped under the class's simple name, in the form toJsonString(Object)
	 * writes. For a class User, the text must look like {"User":{...}}. getJSONObject throws when
	 * that key is missing or is not an object, and the catch then returns null.
	 */
	public static Object toObject(String jsonString, Class<?> clazz) {
		Object object = null;
		try {
			JSONObject json = new JSONObject(jsonString)
					.getJSONObject(clazz.getSimpleName());
			object = toObject(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Unwraps the value under topString and builds either an array or a single instance, depending
	 * on clazz. Null or empty text returns null without being parsed, and a missing key also ends
	 * in null.
	 */
	public static Object toObject(String jsonString, Class<?> clazz,
			String topString) {
		Object object = null;
		try {
			if (jsonString != null && jsonString.length() != 0) {
				JSONObject json = new JSONObject(jsonString);
				if(clazz.isArray()){
					JSONArray jsonarray = json.optJSONArray(topString);
					// An object array's class name has the form [L<element>; so cutting two
					// leading characters and one trailing character gives the element class. For
					// example, [Lcom.example.Item; becomes com.example.Item. A primitive array
					// such as int[] (name [I) makes substring throw, and the catch turns that into
					// null.
					object = toObjectArray(jsonarray,Class.forName(clazz.getName().substring(2,clazz.getName().length()-1)));
				}else{
					JSONObject jsonObject = json.optJSONObject(topString);
					object = toObject(jsonObject, clazz);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The object must be non-null, because its runtime class supplies the wrapper key. The output
	 * has the shape toObject(String, Class) reads back.
	 */
	public static String toJsonString(Object object) {
		return toJsonString(object, object.getClass().getSimpleName());
	}

	/**
	 * putOpt skips a null value, so when toJson returns null (for a null object or an empty array)
	 * the result is {} rather than null. This method returns null only when putting throws.
	 */
	public static String toJsonString(Object object, String topString) {
		JSONObject json = new JSONObject();
		try {
			json.putOpt(topString, toJson(object));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
	
	/**
	 * Builds a typed innerClass array with one slot per JSON element. Strings, numbers and
	 * booleans are stored as they are; anything else is read as a nested JSON object through
	 * toObject, and a slot whose conversion fails stays null. An empty or absent array returns
	 * null. Any exception also returns null, for example the ArrayStoreException raised when a
	 * scalar does not fit the element type.
	 */
	private static Object[] toObjectArray(JSONArray jsonarray, Class<?> innerClass) {
		try{
			if (jsonarray != null && jsonarray.length() > 0) {
				Object[] objArray = (Object[])Array.newInstance(innerClass, jsonarray.length());
				for(int i=0; i<jsonarray.length(); i++){
					if (jsonarray.get(i) instanceof String || jsonarray.get(i) instanceof Long || jsonarray.get(i) instanceof Integer
							|| jsonarray.get(i) instanceof Double || jsonarray.get(i) instanceof Boolean) {
						objArray[i] = jsonarray.get(i);
					} else {
						if (objArray == null) {
							objArray = new Object [jsonarray.length()]; 
						}
						Object object = toObject(jsonarray.getJSONObject(i), innerClass);
						if (object != null) {
							objArray[i] = object;
						}
					}
				}
				return objArray;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * 将Json对象转换成对应类的实例
	 * 
	 * @param jobj
	 *            Json对象, key：变量名称，value：变量内容
	 * @param clazz
	 *            类.
	 * @return 类的实例.
	 */
	public static Object toObject(JSONObject jobj, Class<?> clazz) {
		Object obj = null;
		if (clazz == null || jobj == null) {
			return null;
		}
		try {
			// The class needs an accessible no-argument constructor; otherwise newInstance throws
			// and the method returns null. getFields lists only public fields, including inherited
			// ones, so non-public fields are never filled.
			obj = clazz.newInstance();
			Field [] fields = clazz.getFields();
			for (Field field : fields) {
				String className = field.getType().getName();
				// Number and boolean fields use the opt* getters, so a missing or unconvertible
				// key still writes a default: 0 for int and long, NaN for double, false for
				// boolean. Boxed types get the same defaults and never null.
				if (className.equals("int") || className.equals(Integer.class.getName())) {
					field.set(obj, jobj.optInt(field.getName()));
				} else if (className.equals("long") || className.equals(Long.class.getName())) {
					field.set(obj, jobj.optLong(field.getName()));
				} else if (className.equals("double") || className.equals(Double.class.getName())) {
					field.set(obj, jobj.optDouble(field.getName()));
				} else if (className.equals("boolean") || className.equals(Boolean.class.getName())) {
					field.set(obj, jobj.optBoolean(field.getName()));
				} else if (className.equals(String.class.getName())) {
					// optString returns an empty string for a missing key. Skipping empty values
					// leaves the field at whatever the constructor set, and toJson likewise leaves
					// empty strings out.
					String value = jobj.optString(field.getName());
					if (!TextUtils.isEmpty(value)) {
						field.set(obj, value);
					}
				} else if (className.startsWith("[L")) {
					JSONArray jsonarray = jobj.optJSONArray(field.getName());
					if (jsonarray != null && jsonarray.length() > 0) {
						Class<?> innerClass = Class.forName(className.substring(2, className.length() - 1));
						Object [] objArray = (Object[])Array.newInstance(innerClass, jsonarray.length());
						for(int i=0; i<jsonarray.length(); i++){
							if (jsonarray.get(i) instanceof String || jsonarray.get(i) instanceof Long || jsonarray.get(i) instanceof Integer
									|| jsonarray.get(i) instanceof Double || jsonarray.get(i) instanceof Boolean) {
								objArray[i] = jsonarray.get(i);
							} else {
								if (objArray == null) {
									objArray = new Object [jsonarray.length()]; 
								}
								Object object = toObject(jsonarray.getJSONObject(i), innerClass);
								if (object != null) {
									objArray[i] = object;
								}
							}
						}
						field.set(obj, objArray);
					}
				} else {
					// Any other field type is treated as a nested object. It is filled only when
					// the key holds a JSON object, by recursing with the field's own class, so a
					// missing key or a failed nested conversion leaves the field unchanged.
					JSONObject inner = jobj.optJSONObject(field.getName());
					if (inner != null) {
						Object object = toObject(inner, Class.forName(field.getType().getName()));
						if (object != null) {
							field.set(obj, object);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return obj;
	}

	/**
	 * Produces a JSONArray for arrays, or otherwise a JSONObject of the object's non-null public
	 * field values, recursing into nested values. Null input and zero-length arrays both give
	 * null.
	 */
	public static Object toJson(Object obj) {
		if (obj == null) {
			return null;
		}
		Object json = null;
		try {
			if (obj.getClass().isArray()) {
				if (Array.getLength(obj) > 0) {
					json = new JSONArray();
					for (int i = 0; i < Array.getLength(obj); i++) {
						// Null elements are skipped rather than written as JSON null, so the
						// output can be shorter than the input: [a, null, b] gives two entries.
						if (Array.get(obj, i) != null) {
							// The branches test the array's own class, not each element's.
							// Primitive and boxed arrays and String[] put each element directly.
							// Any other array is cast to Object[] and each element is converted
							// recursively, so an array of another primitive type, such as float[],
							// fails that cast and the whole result becomes null.
							Class<?> innerClass = obj.getClass();
							if (innerClass == int[].class
									|| innerClass == Integer[].class) {
								((JSONArray) json).put(Array.get(obj, i));
							} else if (innerClass == long[].class
									|| innerClass == Long[].class) {
								((JSONArray) json).put(Array.get(obj, i));
							} else if (innerClass == boolean[].class
									|| innerClass == Boolean[].class) {
								((JSONArray) json).put(Array.get(obj, i));
							} else if (innerClass == double[].class
									|| innerClass == Double[].class) {
								((JSONArray) json).put(Array.get(obj, i));
							} else if (innerClass == String[].class) {
								((JSONArray) json).put(((String [])obj)[i]);
							} else {
								((JSONArray) json).put(toJson(((Object[]) obj)[i]));
							}
						}
					}
				}
			} else {
				json = new JSONObject();
				Field[] fields = obj.getClass().getFields();
				for (Field field : fields) {
					// field.get boxes primitive values, so a primitive field is always written (an
					// int 0 appears as 0), while null references are dropped.
					Object sub = field.get(obj);
					if (sub != null) {
						// Integer, Long, Boolean, Double and non-empty String values are put as
						// they are. Every other non-null value, including Float, arrays and nested
						// beans, goes through toJson again.
						Class<?> classObj = sub.getClass();
						if (classObj == int.class
								|| classObj == Integer.class) {
							((JSONObject) json).putOpt(field.getName(), sub);
						} else if (classObj == long.class
								|| classObj == Long.class) {
							((JSONObject) json).putOpt(field.getName(), sub);
						} else if (classObj == String.class) {
							if (!"".equals(sub)) {
								((JSONObject) json).putOpt(field.getName(), sub);
							}
						} else if (classObj == Boolean.class || classObj == Double.class) {
							((JSONObject) json).putOpt(field.getName(), sub);
						} else {
							((JSONObject) json).putOpt(field.getName(), toJson(sub));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}
}
