/*
 * Holds a time as a whole count of ticks at a given number of ticks per second. It converts, adds,
 * scales and compares such times. Times with different rates are moved to the larger rate, or
 * compared as seconds, and fractions are truncated toward zero. Equality and hashing both use the
 * fraction reduced by its greatest common divisor, so 15 ticks at 30 and 1 tick at 2 are equal and
 * hash alike.
 */
package com.obtenor.androidcommons.util

import java.io.Serializable

/**
 * Immutable object representing a moment in time in seconds
 * (value / timeScale) = seconds
 */
class AVTime(private val value: Long, private val timeScale: Long) : Comparable<AVTime>, Serializable {

    fun value(): Long {
        return value
    }

    fun timeScale(): Long {
        return timeScale
    }

    fun seconds(): Double {
        return value.toDouble() / timeScale.toDouble()
    }

    fun millis(): Long {
        // The result is truncated toward zero, so 1 tick at 3 per second gives 333 ms.
        return (value * (1000.0 / timeScale)).toLong()
    }

    fun micros(): Long {
        return (value * (1000000.0 / timeScale)).toLong()
    }

    fun nanos(): Long {
        return (value * (1000000000.0 / timeScale)).toLong()
    }

    /**
     * Rescales the tick count to another rate, so 15 ticks at 30 becomes 300 ticks at 600, with
     * any fraction dropped.
     */
    fun valueForTimeScale(timeScale: Long): Long {

        if (timeScale == this.timeScale) {
            return value

        } else if (value == 0L) {
            return 0

        } else {
            return (value * (timeScale.toDouble() / this.timeScale.toDouble())).toLong()
        }
    }

    /**
     * Times with different rates are first converted to the larger rate, so 1 tick at 10 plus 3
     * ticks at 100 gives 13 ticks at 100.
     */
    operator fun plus(other: AVTime): AVTime {
        if (timeScale == other.timeScale) {
            return AVTime(value + other.value, timeScale)
        } else {
            val maxTimeScale = Math.max(timeScale, other.timeScale)
            val val1 = valueForTimeScale(maxTimeScale)
            val val2 = other.valueForTimeScale(maxTimeScale)
            return AVTime(val1 + val2, maxTimeScale)
        }
    }

    operator fun minus(other: AVTime): AVTime {

        // When the subtracted time is zero, this object is returned unchanged and keeps its own
        // rate rather than moving to the larger one.
        if (other.value == 0L) {
            return this
        }

        if (timeScale == other.timeScale) {
            return AVTime(value - other.value, timeScale)

        } else {
            val maxTimeScale = Math.max(timeScale, other.timeScale)
            val val1 = valueForTimeScale(maxTimeScale)
            val val2 = other.valueForTimeScale(maxTimeScale)
            return AVTime(val1 - val2, maxTimeScale)
        }
    }

    private fun gcd(a: Long, b: Long): Long {
        return if (b == 0L) a else gcd(b, a % b)
    }

    /**
     * Scales the tick count but keeps the rate, and truncates the product toward zero.
     */
    operator fun times(other: Double): AVTime {
        return AVTime((value * other).toLong(), timeScale)
    }

    operator fun div(other: Double): AVTime {
        return AVTime((value / other).toLong(), timeScale)
    }

    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as AVTime

        // A zero time equals every other zero time, whatever their rates.
        if (value == 0L && other.value == 0L) {
            return true

        } else if (timeScale == other.timeScale) {
            return value == other.value

        } else {

            // When the rates differ, both sides are compared in lowest terms, so 15/30 matches
            // 1/2.
            val lhs = reduced()
            val rhs = other.reduced()

            return lhs.timeScale == rhs.timeScale && lhs.value == rhs.value
        }
    }

    private fun reduced(): AVTime {
        val g = gcd(value, timeScale)
        return AVTime(value / g, timeScale / g)
    }

    override fun compareTo(other: AVTime): Int {
        return if (timeScale == other.timeScale) {
            when {
                (value == other.value) -> 0
                (value < other.value) -> -1
                else -> 1
            }
        } else {
            // When the rates differ, the times are compared as floating-point seconds.
            val lhs = seconds()
            val rhs = other.seconds()

            lhs.compareTo(rhs)
        }
    }

    override fun toString(): String {
        return "value: " + value + " timescale: " +
                timeScale + " nanos: " + nanos()
    }

    override fun hashCode(): Int {
        // Hashes the reduced fraction so that equal times with different rates give the same hash,
        // and every zero value reduces to 0/1.
        val g = gcd(value, timeScale)
        var result = (value / g).hashCode()
        result = 31 * result + (timeScale / g).hashCode()
        return result
    }

    companion object {

        // Roughly one frame at 30 fps
        const val FUDGE_MILLIS = 33L

        fun zero(): AVTime {
            return AVTime(0, 1)
        }

        @JvmStatic
        fun init(value: Long, timeScale: Long): AVTime {
            return AVTime(value, timeScale)
        }

        fun initWithSeconds(seconds: Double, timeScale: Long): AVTime {
            // For example, 1.5 seconds at 600 per second gives 900 ticks, and any fraction of a
            // tick is dropped.
            return AVTime((seconds * timeScale).toLong(), timeScale)
        }

        @JvmStatic
        fun initWithNanos(nanos: Long, timeScale: Long): AVTime {
            // For example, 1,000,000,000 ns at rate 30 gives 30 ticks, truncated.
            val newValue = (nanos * (timeScale / 1000000000.0)).toLong()
            return AVTime(newValue, timeScale)
        }

        fun initWithMicros(micros: Long, timeScale: Long): AVTime {
            return AVTime((micros * (timeScale / 1000000.0)).toLong(), timeScale)
        }

        fun initWithMillis(millis: Long, timeScale: Long): AVTime {
            return AVTime((millis * (timeScale / 1000.0)).toLong(), timeScale)
        }

        /**
         * Converts one to the rate of two and returns one only if it is strictly larger, so a tie
         * returns two. If either argument has a zero rate, the other argument is returned.
         */
        fun max(one: AVTime, two: AVTime): AVTime {
            if (one.timeScale() == 0L) {
                return two
            }
            if (two.timeScale() == 0L) {
                return one
            }

            val timebase = two.timeScale

            return if (one.valueForTimeScale(timebase) > two.value) one else two
        }

        /**
         * Uses the same conversion, and a tie again returns two. Here, an argument with a zero
         * rate is itself returned.
         */
        fun min(one: AVTime, two: AVTime): AVTime {
            if (one.timeScale() == 0L) {
                return one
            }
            if (two.timeScale() == 0L) {
                return two
            }

            val timebase = two.timeScale

            return if (one.valueForTimeScale(timebase) < two.value) one else two
        }

        /**
         * The minimum is checked first, so when min is greater than max, a value below min returns
         * min.
         */
        fun clamp(value: AVTime, min: AVTime, max: AVTime): AVTime {

            if (value < min) {
                return min
            }

            if (value > max) {
                return max
            }

            return value
        }
    }
}
