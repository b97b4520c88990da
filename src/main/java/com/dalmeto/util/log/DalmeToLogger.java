package com.dalmeto.util.log;

import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

/**
 * Thin wrapper over a microlog4android Logger, with one instance per requesting class.
 */
public class DalmeToLogger {

    private Logger logger = null;

    <T> DalmeToLogger(Class<T> logClass) {
        logger = LoggerFactory.getLogger(logClass);
    }

    /**
     * Add a message.
     * 
     * @param msg
     *            the message
     */
    @Deprecated
    public void v(String msg) {
        // There is no verbose level here, so this writes at debug.
        logger.debug(msg);
    }

    /**
     * Add a message with the DEBUG log level.
     * 
     * @param msg
     *            the message
     */
    public void d(String msg) {
        logger.debug(msg);
    }

    /**
     * Add a message with the DEBUG log level and throwable.
     * 
     * @param msg
     *            the message
     * @param t
     *            the throwable
     */
    public void d(String msg, Throwable t) {
        // The level is checked first so the stack trace string is not built when the message would
        // be dropped.
        if (logger.isDebugEnabled()) {
            logger.debug(msg + getStackTraceString(t));
        }
    }

    /**
     * Add a message with the INFO log level.
     * 
     * @param msg
     *            the message
     */
    public void i(String msg) {
        logger.info(msg);
    }

    /**
     * Add a message with the INFO log level and throwable.
     * 
     * @param msg
     *            the message
     * @param t
     *            the throwable
     */
    public void i(String msg, Throwable t) {
        if (logger.isInfoEnabled()) {
            logger.info(msg + getStackTraceString(t));
        }
    }

    /**
     * Add a message with the WARN log level.
     * 
     * @param msg
     *            the message
     */
    public void w(String msg) {
        logger.warn(msg);
    }

    /**
     * Add a message with the WARN log level and throwable.
     * 
     * @param msg
     *            the message
     * @param t
     *            the throwable
     */
    public void w(String msg, Throwable t) {
        logger.warn(msg + getStackTraceString(t));
    }

    /**
     * Add a message with the ERROR log level.
     * 
     * @param msg
     *            the message
     */
    public void e(String msg) {
        logger.error(msg);
    }

    /**
     * Add a message with the ERROR log level and throwable.
     * 
     * @param msg
     *            the message
     * @param t
     *            the throwable
     */
    public void e(String msg, Throwable t) {
        logger.error(msg + getStackTraceString(t));
    }

    /**
     * Add a message with the FATAL log level.
     * 
     * @param msg
     *            the message
     */
    public void f(String msg) {
        logger.fatal(msg);
    }

    /**
     * Add a message with the FATAL log level and throwable.
     * 
     * @param msg
     *            the message
     * @param t
     *            the throwable
     */
    public void f(String msg, Throwable t) {
        logger.fatal(msg + getStackTraceString(t));
    }

    /**
     * "-->" separates the message from the trace. Log.getStackTraceString returns an empty string
     * for a null throwable.
     */
    private String getStackTraceString(Throwable tr) {
        return "-->" + Log.getStackTraceString(tr);
    }
}
