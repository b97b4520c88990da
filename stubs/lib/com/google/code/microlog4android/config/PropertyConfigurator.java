// Stand-in for microlog4android (not served by any registry): reads assets/microlog.properties
// (microlog.level, microlog.appender with FileAppender, microlog.formatter.PatternFormatter.pattern)
// and sets up the root logger. A missing file is only logged, as in the library.
package com.google.code.microlog4android.config;

import android.content.Context;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.factory.DefaultRepositoryFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyConfigurator {

    private final Context context;

    private PropertyConfigurator(Context context) {
        this.context = context;
    }

    public static PropertyConfigurator getConfigurator(Context context) {
        return new PropertyConfigurator(context);
    }

    public void configure() {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("microlog.properties")) {
            properties.load(in);
        } catch (IOException e) {
            android.util.Log.w("PropertyConfigurator", "no microlog.properties: " + e);
            return;
        }
        Logger root = DefaultRepositoryFactory.getDefaultLoggerRepository().getRootLogger();
        String level = properties.getProperty("microlog.level");
        if (level != null) {
            root.setLevel(Level.valueOf(level.trim()));
        }
        String appenders = properties.getProperty("microlog.appender", "");
        if (appenders.contains("FileAppender")) {
            FileAppender file = new FileAppender();
            String pattern = properties.getProperty("microlog.formatter.PatternFormatter.pattern");
            if (pattern != null) {
                file.getFormatter().setProperty("pattern", pattern);
            }
            root.addAppender(file);
        }
    }
}
