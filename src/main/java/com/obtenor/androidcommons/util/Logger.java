/*
 * Fans log calls out to a process-wide list of LogAppender sinks. A Logger instance only holds a
 * tag taken from the class it was built for, and every level method passes that tag and its
 * arguments to each registered appender in registration order; with no appenders, calls do
 * nothing. Static methods forward crashes and non-fatal exceptions the same way without a tag.
 */
package com.obtenor.androidcommons.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

    public static void addLogAppender(LogAppender appender) {
        // The list is copy-on-write. Adding or removing while a log call iterates it is safe; the
        // iteration sees the list as it was when it began. Adding the same appender twice delivers
        // each message twice; remove drops one occurrence.
        logAppenders.add(appender);
    }

    public static void removeLogAppender(LogAppender appender) {
        logAppenders.remove(appender);
    }

    public static void onCrash(Throwable throwable) {
        for (LogAppender appender : logAppenders) {
            appender.onCrash(throwable);
        }
    }

    /**
     * Returns the full printed stack trace, including any causes, or an empty string for a null
     * throwable.
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        final StringWriter writer = new StringWriter();
        (throwable).printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * A null class falls back to the fixed default tag; otherwise the tag is the simple class
     * name, e.g. Logger for Logger.class.
     */
    public Logger(Class forClass) {
        tag = (forClass != null ? forClass.getSimpleName() : TAG_DEFAULT);
    }

    /**
     * Every level method follows this loop, so an appender that throws stops delivery to the
     * appenders after it.
     */
    public void v(String msg) {
        for (LogAppender appender : logAppenders) {
            appender.v(tag, msg);
        }
    }

    public void v(Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.v(tag, tr);
        }
    }

    public void v(String msg, Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.v(tag, msg, tr);
        }
    }

    public void d(String msg) {
        for (LogAppender appender : logAppenders) {
            appender.d(tag, msg);
        }
    }

    public void d(Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.d(tag, tr);
        }
    }

    public void d(String msg, Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.d(tag, msg, tr);
        }
    }

    public void i(String msg) {
        for (LogAppender appender : logAppenders) {
            appender.i(tag, msg);
        }
    }

    public void i(Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.i(tag, tr);
        }
    }

    public void i(String msg, Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.i(tag, msg, tr);
        }
    }

    public void w(String msg) {
        for (LogAppender appender : logAppenders) {
            appender.w(tag, msg);
        }
    }

    public void w(Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.w(tag, tr);
        }
    }

    public void w(String msg, Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.w(tag, msg, tr);
        }
    }

    public void e(String msg) {
        for (LogAppender appender : logAppenders) {
            appender.e(tag, msg);
        }
    }

    public void e(Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.e(tag, tr);
        }
    }

    public void e(String msg, Throwable tr) {
        for (LogAppender appender : logAppenders) {
            appender.e(tag, msg, tr);
        }
    }

    /**
     * Static like onCrash, so it can be called without a Logger instance.
     */
    public static void logNonFatalException(Exception e) {
        for (LogAppender appender : logAppenders) {
            appender.nonFatalException(e);
        }
    }


    private static final String TAG_DEFAULT = "AppLog";
    /**
     * Shared by all Logger instances, so adding an appender once affects every tag.
     */
    private static final List<LogAppender> logAppenders = new CopyOnWriteArrayList<>();

    private final String tag;
}
