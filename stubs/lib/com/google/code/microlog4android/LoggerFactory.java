// Stand-in for microlog4android (not served by any registry): hands out loggers by class name.
package com.google.code.microlog4android;

import com.google.code.microlog4android.factory.DefaultRepositoryFactory;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return DefaultRepositoryFactory.getDefaultLoggerRepository().getLogger(clazz.getName());
    }
}
