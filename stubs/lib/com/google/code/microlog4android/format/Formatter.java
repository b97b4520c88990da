// Stand-in for microlog4android (not served by any registry): a pattern formatter.
// %d (date, ISO8601), %c (logger name; %c{1} its last part), %P (level), %t (thread), %m (message),
// %T (throwable, carried in the message here) and %% are understood.
package com.google.code.microlog4android.format;

import com.google.code.microlog4android.Level;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatter {

    private String pattern = "%P %c %m";

    public void setProperty(String name, String value) {
        if ("pattern".equals(name)) {
            pattern = value;
        }
    }

    public String format(String loggerName, Level level, String message) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 == pattern.length()) {
                out.append(c);
                continue;
            }
            char key = pattern.charAt(++i);
            String option = null;
            if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '{') {
                int end = pattern.indexOf('}', i);
                option = pattern.substring(i + 2, end);
                i = end;
            }
            switch (key) {
                case 'd':
                    out.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).format(new Date()));
                    break;
                case 'c':
                    out.append("1".equals(option) ? loggerName.substring(loggerName.lastIndexOf('.') + 1) : loggerName);
                    break;
                case 'P':
                    out.append(level);
                    break;
                case 't':
                    out.append(Thread.currentThread().getName());
                    break;
                case 'm':
                    out.append(message);
                    break;
                case 'T':
                    break;
                default:
                    out.append(key);
            }
        }
        return out.toString().trim();
    }
}
