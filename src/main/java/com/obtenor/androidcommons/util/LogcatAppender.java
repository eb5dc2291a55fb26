/*
 * Sends each LogAppender call straight to android.util.Log at the level of the method's name, with
 * the tag passed through unchanged. Where only a Throwable is given, its stack trace is turned
 * into text by Logger.stackTraceToString and logged as the message. The warning variant is the
 * exception and hands the Throwable to Log.w itself. The two crash hooks log under fixed tags.
 */
package com.obtenor.androidcommons.util;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Writes every Logger call to Logcat at the matching level.
 */
public class LogcatAppender implements LogAppender {
    @Override
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * With no message, the stack trace text itself becomes the Logcat message.
     */
    @Override
    public void v(String tag, Throwable throwable) {
        Log.v(tag, Logger.stackTraceToString(throwable));
    }

    @Override
    public void v(String tag, String message, Throwable throwable) {
        Log.v(tag, message, throwable);
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void d(String tag, Throwable throwable) {
        Log.d(tag, Logger.stackTraceToString(throwable));
    }

    @Override
    public void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void i(String tag, Throwable throwable) {
        Log.i(tag, Logger.stackTraceToString(throwable));
    }

    @Override
    public void i(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Unlike the other levels, Log.w has a (tag, Throwable) overload, so the Throwable is passed
     * as it is.
     */
    @Override
    public void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

    @Override
    public void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, Throwable throwable) {
        Log.e(tag, Logger.stackTraceToString(throwable));
    }

    @Override
    public void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Non-fatal exceptions are logged at warning level under one fixed tag, so they can be
     * filtered apart from ordinary warnings.
     */
    @Override
    public void nonFatalException(Exception e) {
        Log.w("NonFatalException", e);
    }

    /**
     * A crash is written at error level under its own tag, with the stack trace as the message.
     */
    @Override
    public void onCrash(@NonNull Throwable throwable) {
        Log.e("Crash", Logger.stackTraceToString(throwable));
    }
}
