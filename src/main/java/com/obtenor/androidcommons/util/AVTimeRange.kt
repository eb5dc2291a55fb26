/*
 * Describes a span as a start tick count plus a duration, both at one rate, and gives its end as
 * an AVTime.
 */
package com.obtenor.androidcommons.util

data class AVTimeRange(val start: Long, val duration: Long, val timeScale: Long) {

    /**
     * The duration is taken as the end's tick count minus start, and the end's rate is used for
     * the whole range.
     */
    constructor(start: Long, end: AVTime) : this(start, end.value() - start, end.timeScale())

    fun start() = start

    fun duration() = duration

    fun timeScale() = timeScale

    val end: AVTime
        get() = AVTime(start + duration, timeScale)

    companion object {
        @JvmStatic
        fun init(start: Long, duration: Long, timeScale: Long): AVTimeRange {
            return AVTimeRange(start, duration, timeScale)
        }
    }
}
