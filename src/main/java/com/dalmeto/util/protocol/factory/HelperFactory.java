package com.dalmeto.util.protocol.factory;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.Helper;
import com.dalmeto.util.protocol.http.helper.HttpHelper;

import java.util.HashMap;

/**
 * Keeps one cached instance per helper class, keyed by class name.
 */
public final class HelperFactory {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(HelperFactory.class);

	private static HashMap<String, Helper> helpers = new HashMap<String, Helper>();

	static {
		helpers.put(HttpHelper.class.getName(), new HttpHelper());
	}

	private HelperFactory() {

	}

	/**
	 * A null class, or one that fails to instantiate, yields the shared HttpHelper. The unchecked
	 * cast then throws ClassCastException at a call site expecting a subtype.
	 */
	public static <T extends Helper> T getHelper(Class<? extends Helper> clazz) {
		Helper helper = null;
		if (clazz == null) {
			LOGGER.e("The input parameter[clazz] is null, so return HttpHelper as default.");
			helper = helpers.get(HttpHelper.class.getName());
		} else {
			helper = helpers.get(clazz.getName());
			if (helper == null) {
				synchronized (helpers) {
					// Re-check under the lock so two threads cannot create and store two
					// instances.
					helper = helpers.get(clazz.getName());
					if (helper == null) {
						try {
							helper = clazz.newInstance();
							helpers.put(clazz.getName(), helper);
							LOGGER.i("Success to create instance:" + clazz.getName());
						} catch (Exception e) {
							LOGGER.e("Fail to create instance:" + clazz.getName(), e);
							helper = helpers.get(HttpHelper.class.getName());
						}
					}
				}
			}
		}

		return (T) helper;
	}

}
