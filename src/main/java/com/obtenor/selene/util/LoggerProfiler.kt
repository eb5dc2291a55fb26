/*
 * Stores a caller-supplied tag and the System.nanoTime() reading taken when the instance is
 * created.
 */
package com.obtenor.selene.util

import com.obtenor.androidcommons.util.Logger

class LoggerProfiler(val tag: String) {

    private val timestamp: Long = System.nanoTime()

    fun logTime() {
    }

    companion object {
        private val logger = Logger(LoggerProfiler::class.java)
    }
}
