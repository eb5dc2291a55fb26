/*
 * Holds a data amount as a whole number of bytes and converts it to binary megabytes or megabits.
 */
package com.obtenor.androidcommons.util

/**
 * Immutable amount of data. Units are binary: a kilobyte is 1024 bytes.
 */
class ByteSize(value: Long, unit: Unit) {

    enum class Unit(val factor: Long) {
        BYTES(1L),
        KILOBYTES(1024L),
        MEGABYTES(1024L * 1024L),
        GIGABYTES(1024L * 1024L * 1024L)
    }

    private val bytes: Long = value * unit.factor

    fun bytes(): Long {
        return bytes
    }

    fun toMegabytes(): Double {
        return bytes.toDouble() / Unit.MEGABYTES.factor
    }

    /**
     * Eight bits per byte, so ByteSize(3, MEGABYTES) gives 3 × 1048576 × 8 / 1048576 = 24.0
     * megabits.
     */
    fun toMegabits(): Double {
        return bytes * 8.0 / Unit.MEGABYTES.factor
    }
}
