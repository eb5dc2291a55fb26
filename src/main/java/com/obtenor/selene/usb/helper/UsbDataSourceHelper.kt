/*
 * Serves read requests against a file fetched over USB by filling the destination from up to three
 * sources in turn: the cached tail of the file, a read-ahead hook that subclasses back with a ring
 * buffer, and the last chunk fetched for the same kind of request. Whatever is still missing is
 * requested through RyloAPI in aligned chunks, and the calling thread waits on a latch until the
 * callbacks deliver it. Reads of exactly 20 bytes are treated as gyro reads, with their own cache
 * and a smaller chunk size. The tail is only fetched after setHasRenderedFirstFrame, and release
 * makes later reads return nothing.
 */
package com.obtenor.selene.usb.helper

import android.support.annotation.CallSuper

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.MappedCircularBuffer
import com.obtenor.selene.core.MappedCircularBuffer.DataRange

import java.util.concurrent.CountDownLatch

/**
 * Compile-time switch; when false, every logging call in this class is skipped.
 */
private const val VERBOSE = false

open class UsbDataSourceHelper(protected val fileInfo: RyloMessage.FileInfo) {

    companion object {
        protected val logger = Logger(UsbDataSourceHelper::class.java)
    }

    // current metadata
    protected var _hasRenderedFirstFrame = false
    protected var _enabled = false

    /**
     * Checked only at the start of read, so a read already waiting on USB still runs to completion
     * after release.
     */
    @Volatile
    private var isReleased = false
    /**
     * Written from request callbacks and cleared by each delivered chunk; read treats a non-null
     * value after waiting as a reason to stop and return what it has.
     */
    @Volatile
    internal var lastError: RyloError? = null

    /**
     * Set once and never refreshed; later chunks of the same request are appended to earlier ones.
     */
    private var trailingData: RangeData? = null // last 1MB
    /**
     * Holds only the latest delivered chunk, because each callback replaces it; 20-byte reads use
     * the separate field below so the two kinds of read do not evict each other's data.
     */
    internal var lastRequestData: RangeData? = null // most recent request
    internal var lastRequestGyro: RangeData? = null // most recent request

    // we cache the trailing 1MB at the beginning
    private fun tryToCacheTrailingData() {
        // Once any chunk has arrived, the tail is never fetched again; if the request failed
        // before delivering data, the field stays null and the next call retries.
        if (trailingData != null) return
        // ensure that we have any trailing data cached when we start reading the file
        val trailingOffset: Long = Math.max(0, fileInfo.size - 1024 * 1024)
        val trailingRange = RyloAPI.Range(trailingOffset, 1024 * 1024)
        val countDownLatch = CountDownLatch(1)
        var received = ByteArray(0)
        RyloAPI.getBytesInRange(fileInfo, trailingRange, 1, object : RyloAPI.GetBytesHandler {
            override fun onDataReceived(data: ByteArray, finished: Boolean) {
                lastError = null
                // Every chunk is appended to the bytes received so far, labelled from the range start
                // with the length actually received.
                received += data
                trailingData = RangeData(MappedCircularBuffer.DataRange(trailingRange.location, received.size.toLong()), received)
                if (finished) {
                    countDownLatch.countDown()
                }
            }

            override fun onError(error: RyloError?) {
                lastError = error
                countDownLatch.countDown()
            }
        })
        // Blocks the caller, including setHasRenderedFirstFrame, until the final chunk or an error
        // arrives.
        countDownLatch.await() // blocks until the trailing 1MB is cached or the request fails
    }

    /**
     * The default returns 0, so read goes on to the caches and USB; a positive result must count
     * bytes already written into dst at dstOffset.
     */
    open fun getDataFromRingbuffer(dataSourcePosition: Long, dstOffset: Long, dst: ByteArray, byteSize: Long, peek: Boolean): Long {
        return 0
    }

    /**
     * Called before USB fetches for non-gyro reads, with the read's original position; the default
     * does nothing.
     */
    open fun maybeResetBufferAtOffset(offset: Long) {
        // to be overriden
        return
    }

    /**
     * The monitor is held for the whole read, including the latch wait and the recursive calls, so
     * concurrent reads run one at a time. Returns 0 for an empty request, for a position at or
     * past the file size, or after release.
     */
    @Synchronized fun read(dataSourcePosition: Long, dst: ByteArray, dstOffset: Int, dstSize: Int): Int {
        if (VERBOSE) logger.v("Processing range: [${dstOffset + dataSourcePosition} - ${dstSize + dataSourcePosition}] EOF: ${fileInfo.size}")
        val isEmpty = dstSize == 0
        val eof = dataSourcePosition >= fileInfo.size
        if (isEmpty || eof || isReleased) {
            if (VERBOSE) {
                logger.i("Empty?: $isEmpty")
                logger.i("outOfRange?: $eof")
                logger.i("Released ${isReleased}")
            }
            return 0
        }

        val gyroRequested = dstSize == 20
        // This reduces to dstSize >= 1000; smaller reads are passed to the ring buffer as peeks.
        val standardRequested = !gyroRequested && !(!gyroRequested && dstSize < 1000)

        var bytesRead = 0
        // The recursive call below keeps dstSize but advances dstOffset by bytesRead, so the range
        // length of each recursive call shrinks by that amount.
        val range = DataRange(dataSourcePosition, (dstSize - dstOffset).toLong())

        // we will need data from the trailing 1MB
        val cachedTrailingData: ByteArray? = trailingData?.subdataWithRange(range.position, range.length)
        // The tail cache takes priority; the ring buffer is only consulted when the tail cache
        // returns nothing.
        if (cachedTrailingData != null && cachedTrailingData.isNotEmpty()) {
            System.arraycopy(cachedTrailingData, 0, dst, bytesRead + dstOffset, cachedTrailingData.size)
            bytesRead += cachedTrailingData.size
            if (VERBOSE) logger.v("${cachedTrailingData.size} found in cachedTrailingData")
            range.apply {
                position += cachedTrailingData.size
                length -= cachedTrailingData.size
            }
            if (range.length == 0L) return bytesRead
        } else {
            val bytesReadFromBufferSync = getDataFromRingbuffer(dataSourcePosition, dstOffset.toLong(), dst, dstSize.toLong(), !standardRequested)
            if (bytesReadFromBufferSync > 0) {
                bytesRead += bytesReadFromBufferSync.toInt()
                range.apply {
                    position += bytesReadFromBufferSync
                    length -= bytesReadFromBufferSync
                }
                if (range.length == 0L) return bytesRead
            }
        }

        // Gyro reads never move the ring buffer.
        if (!gyroRequested) {
            maybeResetBufferAtOffset(dataSourcePosition)
        }

        val lastRequest: RangeData? = if (gyroRequested) lastRequestGyro else lastRequestData
        // reading chunks of 4k at a time for gyro
        val chunkSize = if (gyroRequested) ByteSize(4, ByteSize.Unit.KILOBYTES).bytes().toInt() else 1024 * 1024

        // we may have [2, 8] in cached and request is [4, 10] we should get just [8, 10] and buffer that
        val cachedBytes = lastRequest?.subdataWithRange(range.position, range.length)

        // copy the cached part of the request
        if (cachedBytes != null && cachedBytes.isNotEmpty()) {
            System.arraycopy(cachedBytes, 0, dst, bytesRead + dstOffset, cachedBytes.size)
            bytesRead += cachedBytes.size
            if (VERBOSE) logger.v("${cachedBytes.size} found in lastRequest")
            if (cachedBytes.size.toLong() == range.length) {
                return bytesRead
            }
        }

        // The range is not advanced by the copy above; the offset below skips those bytes instead,
        // so the USB load starts right after them and its chunks cannot overlap what was copied.
        var cachedBytesSize = cachedBytes?.size ?: 0

        var length = range.length - cachedBytesSize

        if (VERBOSE) logger.v("Still need $length from USB")

        // we will perform the rest of the work on usb after writing the cached data
        val loadRange = RyloAPI.Range(range.position + cachedBytesSize, length)
        val size = length.toDouble()
        val chunk = chunkSize.toDouble()
        // modify length but always request aligned chunks
        loadRange.length = (Math.ceil(size / chunk) * chunk).toLong()
        if (VERBOSE) logger.v("USB LoadRange: $loadRange")

        val latch = CountDownLatch(1)
        RyloAPI.getBytesInRange(fileInfo, loadRange, 1, object : RyloAPI.GetBytesHandler {
            override fun onDataReceived(data: ByteArray, finished: Boolean) {
                lastError = null
                // update last request
                val _range = DataRange(loadRange.location, data.size.toLong())
                val newData = RangeData(_range, data)
                if (gyroRequested) {
                    lastRequestGyro = newData
                } else {
                    lastRequestData = newData
                }
                loadRange.location += data.size
                loadRange.length -= data.size

                // Only the part of a chunk that falls inside the requested range is copied; the
                // padding from rounding stays in the lastRequest cache for the next read.
                val intersection = DataRange.intersection(range, _range)
                val subData = newData.subdataWithRange(intersection.position, intersection.length)
                if (subData.isNotEmpty()) {
                    length -= subData.size
                    System.arraycopy(subData, 0, dst, dstOffset + bytesRead, subData.size)
                    bytesRead += subData.size
                }
                // Releasing the latch once length reaches zero lets read return before the padded
                // request has delivered every chunk.
                if (finished || length == 0L) {
                    latch.countDown()
                }
            }

            override fun onError(error: RyloError?) {
                lastError = error
                if (VERBOSE) {
                    logger.e("received error $error")
                }
                latch.countDown()
            }
        })
        // blocks until the request finishes or fails
        latch.await()

        if (VERBOSE) logger.e("Read $bytesRead bytes")

        // A recorded error ends the read with the partial count instead of retrying.
        val stillBuffering = lastError != null
        // When the callbacks stop with bytes still missing and no error, read recurses from the
        // next position and adds that call's result.
        return when {
            stillBuffering -> bytesRead
            length == 0L -> bytesRead // no more to read
            else -> bytesRead + read(dataSourcePosition = dataSourcePosition + bytesRead,
                    dst = dst, dstOffset = dstOffset + bytesRead, dstSize = dstSize)
        }
    }

    /**
     * Marks the first frame and fetches the tail synchronously, so the caller blocks until the
     * tail arrives or the request fails.
     */
    fun setHasRenderedFirstFrame() {
        _hasRenderedFirstFrame = true
        tryToCacheTrailingData()
    }

    @CallSuper
    open fun enableRingBuffer(enabled: Boolean) {
        // Repeated calls with the same value change nothing.
        if (_enabled == enabled) return
        _enabled = enabled
    }

    @CallSuper
    open fun release() {
        logger.i("release")
        // This only sets the flag; USB requests already in flight are not cancelled here.
        isReleased = true
    }
}
