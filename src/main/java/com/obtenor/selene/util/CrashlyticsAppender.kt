/*
 * Forwards warning and error log calls to Crashlytics as text lines, and non-fatal exceptions as
 * recorded exceptions. Verbose, debug and info calls are dropped.
 */
package com.obtenor.selene.util

import com.crashlytics.android.Crashlytics
import com.obtenor.androidcommons.util.LogAppender

class CrashlyticsAppender : LogAppender {
    override fun v(tag: String?, message: String?) {}

    override fun v(tag: String?, message: String?, throwable: Throwable?) {}

    override fun v(tag: String?, throwable: Throwable?) {}

    override fun d(tag: String?, message: String?) {}

    override fun d(tag: String?, message: String?, throwable: Throwable?) {}

    override fun d(tag: String?, throwable: Throwable?) {}

    override fun i(tag: String?, message: String?) {}

    override fun i(tag: String?, message: String?, throwable: Throwable?) {}

    override fun i(tag: String?, throwable: Throwable?) {}

    /**
     * Example: tag "Net" and message "slow" log "W/Net: slow".
     */
    override fun w(tag: String?, message: String?) {
        Crashlytics.log(WARN_PREFIX + tag + ": " + message)
    }

    override fun w(tag: String?, throwable: Throwable?) {
        Crashlytics.log(WARN_PREFIX + tag + ": " + throwable)
    }

    override fun w(tag: String?, message: String?, throwable: Throwable?) {
        // The throwable is appended on its own line through its toString.
        Crashlytics.log(WARN_PREFIX + tag + ": " + message + "\n" + throwable)
    }

    override fun e(tag: String?, message: String?) {
        Crashlytics.log(ERROR_PREFIX + tag + ": " + message)
    }

    override fun e(tag: String?, throwable: Throwable?) {
        Crashlytics.log(ERROR_PREFIX + tag + ": " + throwable)
    }

    override fun e(tag: String?, message: String?, throwable: Throwable?) {
        Crashlytics.log(ERROR_PREFIX + tag + ": " + message + "\n" + throwable)
    }

    override fun nonFatalException(exception: Exception) {
        // Recorded as a non-fatal exception, not as a log line.
        Crashlytics.logException(exception)
    }

    /**
     * Crashes add nothing here.
     */
    override fun onCrash(throwable: Throwable) {

    }

    companion object {

        private var ERROR_PREFIX = "E/"
        private var WARN_PREFIX = "W/"
    }
}
