/*
 * Holds bytes that start at a known file position and copies out the part of a requested window
 * they cover, indexed from their own start.
 */
package com.obtenor.selene.usb.helper

import com.obtenor.selene.core.MappedCircularBuffer

/**
 * Represents a chunk of Usb bytes from a [location, location + length] range
 */
class RangeData(private var range: MappedCircularBuffer.DataRange, private var bytes: ByteArray) {

    fun subdataWithRange(offset: Long, length: Long): ByteArray {
        // Only the request's start offset is checked; a request that begins before this range
        // yields an empty array.
        if (!range.isInRange(offset)) return byteArrayOf()
        val intersection = MappedCircularBuffer.DataRange.intersection(range, MappedCircularBuffer.DataRange(offset, length))
        // Turns the file position into an index into bytes.
        intersection.position -= range.position
        // Returns empty rather than copying past the end of the stored bytes.
        if (bytes.size < intersection.position + intersection.length) return byteArrayOf()
        return bytes.copyOfRange(intersection.position.toInt(), (intersection.position + intersection.length).toInt())
    }

    override fun toString(): String {
        return "$range and ${bytes.size}"
    }
}
