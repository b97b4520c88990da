// Stand-in for microlog4android (not served by any registry): where formatted lines go.
package com.google.code.microlog4android.appender;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

public interface Appender {

    Formatter getFormatter();

    void doLog(String loggerName, Level level, String message);
}
