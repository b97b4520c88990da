package insight.android.impl;

/**
 * SYS_INFO names the public static no-arg String methods of TrackingUtil that TrackingImpl calls by
 * reflection. Each name is also the URL parameter name. Bit i of the config option selects entry i.
 */
public interface Constant {

	String[] SYS_INFO = { "osVersion", "model", "manufacturer", "resolution",
			"language", "network", "operator", "appVersion" };

}
