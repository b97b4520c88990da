// Stand-in for microlog4android (not served by any registry): the one logger repository.
package com.google.code.microlog4android.factory;

import com.google.code.microlog4android.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefaultRepositoryFactory {

    private static final LoggerRepository REPOSITORY = new LoggerRepository();

    private DefaultRepositoryFactory() {
    }

    public static LoggerRepository getDefaultLoggerRepository() {
        return REPOSITORY;
    }

    public static final class LoggerRepository {
        private final Logger root = new Logger("root");
        private final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

        public Logger getRootLogger() {
            return root;
        }

        public Logger getLogger(String name) {
            Logger logger = loggers.get(name);
            if (logger == null) {
                logger = new Logger(name);
                loggers.put(name, logger);
            }
            return logger;
        }
    }
}
