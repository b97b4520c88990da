// Stand-in for microlog4android (not served by any registry): the log levels.
package com.google.code.microlog4android;

public enum Level {
    DEBUG(android.util.Log.DEBUG), INFO(android.util.Log.INFO), WARN(android.util.Log.WARN),
    ERROR(android.util.Log.ERROR), FATAL(android.util.Log.ASSERT);

    final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
