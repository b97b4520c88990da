// Stand-in for microlog4android (not served by any registry): a named logger. Every line goes to
// android.util.Log; the root logger's appenders (set up by PropertyConfigurator) get it too.
package com.google.code.microlog4android;

import com.google.code.microlog4android.appender.Appender;
import com.google.code.microlog4android.factory.DefaultRepositoryFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

    private final String name;
    private final List<Appender> appenders = new CopyOnWriteArrayList<Appender>();
    private Level level = Level.DEBUG;

    public Logger(String name) {
        this.name = name;
    }

    public void debug(Object message) {
        log(Level.DEBUG, message);
    }

    public void info(Object message) {
        log(Level.INFO, message);
    }

    public void warn(Object message) {
        log(Level.WARN, message);
    }

    public void error(Object message) {
        log(Level.ERROR, message);
    }

    public void fatal(Object message) {
        log(Level.FATAL, message);
    }

    public boolean isDebugEnabled() {
        return isEnabled(Level.DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabled(Level.INFO);
    }

    public Appender getAppender(int index) {
        return appenders.get(index);
    }

    public int getNumberOfAppenders() {
        return appenders.size();
    }

    public void addAppender(Appender appender) {
        appenders.add(appender);
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    private Logger root() {
        return DefaultRepositoryFactory.getDefaultLoggerRepository().getRootLogger();
    }

    private boolean isEnabled(Level wanted) {
        return wanted.compareTo(root().level) >= 0;
    }

    private void log(Level at, Object message) {
        if (!isEnabled(at)) {
            return;
        }
        String text = String.valueOf(message);
        String tag = name.substring(name.lastIndexOf('.') + 1);
        android.util.Log.println(at.priority, tag, text);
        for (Appender appender : root().appenders) {
            appender.doLog(name, at, text);
        }
    }
}
