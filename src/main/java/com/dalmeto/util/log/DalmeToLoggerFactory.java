/*
 * Configures the microlog4android backend once and hands out DalmeToLogger wrappers. init loads
 * the property configuration, sets the file name of the root logger's first appender when it is a
 * FileAppender, and sets the line pattern. getDalmeToLogger builds a new wrapper on each call.
 */
package com.dalmeto.util.log;

import android.content.Context;

import com.google.code.microlog4android.appender.Appender;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.google.code.microlog4android.factory.DefaultRepositoryFactory;

/**
 * 
 * 获取DDShowLogger的工厂类
 */
public final class DalmeToLoggerFactory {

    private static boolean hasInitialized = false;

    private DalmeToLoggerFactory() {

    }

    /**
     * Synchronized together with the flag, so repeated or concurrent calls configure only once.
     */
    public static synchronized void init(Context context) {
        if (!hasInitialized) {
            PropertyConfigurator.getConfigurator(context).configure();
            // 获取文件appender，设置日志文件名
            Appender appender = DefaultRepositoryFactory.getDefaultLoggerRepository().getRootLogger().getAppender(0);
            if (appender instanceof FileAppender) {
                ((FileAppender) appender).setFileName("dalmeto.log");
            }
            appender.getFormatter().setProperty("pattern", "%d{ISO8601} %c{1} [%P] [%t] %m %T");
            hasInitialized = true;
        }
    }

    /**
     * 
     * 获取DDShowLogger实例
     * 
     * @return DalmeToLogger实例
     */
    public static <T> DalmeToLogger getDalmeToLogger(Class<T> logClass) {

        return new DalmeToLogger(logClass);
    }

}
