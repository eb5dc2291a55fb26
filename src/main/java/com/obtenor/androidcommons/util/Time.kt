package com.obtenor.androidcommons.util

import java.util.concurrent.TimeUnit

/**
 * Immutable span of time (or a moment since the epoch), held in nanoseconds whatever unit it was
 * made with, so times made in different units compare and add exactly.
 */
class Time(value: Long, unit: TimeUnit) : Comparable<Time> {

    private val nanos: Long = unit.toNanos(value)

    val millis: Long
        get() = millis()

    fun millis(): Long {
        return TimeUnit.NANOSECONDS.toMillis(nanos)
    }

    fun micros(): Long {
        return TimeUnit.NANOSECONDS.toMicros(nanos)
    }

    fun nanos(): Long {
        return nanos
    }

    fun seconds(): Double {
        return nanos / 1000000000.0
    }

    operator fun plus(other: Time): Time {
        return Time(nanos + other.nanos, TimeUnit.NANOSECONDS)
    }

    operator fun minus(other: Time): Time {
        return Time(nanos - other.nanos, TimeUnit.NANOSECONDS)
    }

    /**
     * How many times other fits into this, e.g. 70 ms / 33 ms = 2.12.
     */
    operator fun div(other: Time): Double {
        return nanos.toDouble() / other.nanos.toDouble()
    }

    override fun compareTo(other: Time): Int {
        return nanos.compareTo(other.nanos)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as Time

        return nanos == other.nanos
    }

    override fun hashCode(): Int {
        return nanos.hashCode()
    }

    override fun toString(): String {
        return "seconds: " + seconds()
    }

    companion object {

        fun zero(): Time {
            return Time(0, TimeUnit.NANOSECONDS)
        }

        /**
         * Wall-clock time since the epoch, so it can be compared with stored millisecond
         * timestamps and file dates.
         */
        fun now(): Time {
            return Time(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        }

        fun timestamp(): Time {
            return now()
        }

        fun initWithMillis(millis: Long): Time {
            return Time(millis, TimeUnit.MILLISECONDS)
        }

        fun initWithMicros(micros: Long): Time {
            return Time(micros, TimeUnit.MICROSECONDS)
        }

        fun initWithSeconds(seconds: Double): Time {
            return Time((seconds * 1000000000.0).toLong(), TimeUnit.NANOSECONDS)
        }

        fun initWithSeconds(seconds: Int): Time {
            return Time(seconds.toLong(), TimeUnit.SECONDS)
        }

        fun oneHour(): Time {
            return Time(1, TimeUnit.HOURS)
        }

        fun oneDay(): Time {
            return Time(1, TimeUnit.DAYS)
        }

        fun oneWeek(): Time {
            return Time(7, TimeUnit.DAYS)
        }
    }
}
