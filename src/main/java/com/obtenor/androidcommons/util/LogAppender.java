/*
 * Defines the sink that Logger forwards to: each of the five levels has three overloads, taking a
 * tag with a message, a throwable, or both, plus two analytics callbacks.
 */
package com.obtenor.androidcommons.util;

import android.support.annotation.NonNull;

public interface LogAppender {
    // General logging
    void v(String tag, String message);
    void v(String tag, Throwable throwable);
    void v(String tag, String message, Throwable throwable);
    void d(String tag, String message);
    void d(String tag, Throwable throwable);
    void d(String tag, String message, Throwable throwable);
    void i(String tag, String message);
    void i(String tag, Throwable throwable);
    void i(String tag, String message, Throwable throwable);
    void w(String tag, String message);
    void w(String tag, Throwable throwable);
    void w(String tag, String message, Throwable throwable);
    void e(String tag, String message);
    void e(String tag, Throwable throwable);
    void e(String tag, String message, Throwable throwable);

    // Analytics logging
    void nonFatalException(Exception e);
    /**
     * Logger.onCrash passes its throwable here on every registered appender.
     */
    void onCrash(@NonNull Throwable throwable);
}
