package com.obtenor.selene.usb.helper

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.core.MappedCircularBuffer
import com.obtenor.selene.core.MappedCircularBuffer.DataRange
import com.obtenor.selene.model.AssetLoader

import kotlin.math.abs

private const val VERBOSE = false

/**
 * Keeps a 64 MB MappedCircularBuffer filled by background USB requests and tells the listener when
 * read-ahead runs low.
 */
class UsbDataSourceHelperWithRingBuffer(fileInfo: RyloMessage.FileInfo, private val listener: AssetLoader.RingBufferListener?): UsbDataSourceHelper(fileInfo), MappedCircularBuffer.OnRangeChangeCallback {

    // CircularBuffer containing the loaded data
    private val mappedCircularBuffer = MappedCircularBuffer(CircularBufferSize.bytes()).apply {
        setOnRangeCallback(this@UsbDataSourceHelperWithRingBuffer)
    }

    // keeping track of the standard request
    // changes to this variable usually means cancel past and queue a new request
    private val bufferHandleLock = Object()
    private var usbBufferRequestHandle: RyloAPI.TaskHandle? = null
    /**
     * At most one request is tracked; replacing or clearing the handle cancels the old one, and
     * passing the same handle does nothing.
     */
    private fun setBufferRequestHandle(newBufferRequestHandle: RyloAPI.TaskHandle?) {
        synchronized(bufferHandleLock) {
            if (newBufferRequestHandle != usbBufferRequestHandle) {
                // cancel the previous request
                usbBufferRequestHandle?.cancelTask()
                usbBufferRequestHandle = newBufferRequestHandle
            }
        }
    }

    fun getBufferRequestHandle(): RyloAPI.TaskHandle? {
        return synchronized(bufferHandleLock) {
            usbBufferRequestHandle
        }
    }

    /**
     * Listener calls
     */

    override fun onReadCallback(range: DataRange?) {
        // tentatively trigger more buffer loading whenever we read more than this
        val bufferReloadThreshold = 1024 * 1024

        // free space left in the buffer
        val bytesAvailableForWrite = mappedCircularBuffer.bytesAvailableForWrite
        // Refills only when no request is outstanding and more than 1 MB is free, loading 4 MB
        // from the end of the loaded data.
        if (getBufferRequestHandle() == null && bytesAvailableForWrite > bufferReloadThreshold) {
            // the buffer has been read but effectively still has room to write
            val loadOffset = mappedCircularBuffer.currentDataRange.limit
            loadBufferDataWithRange(DataRange(loadOffset, 4L * 1024 * 1024))
        }
        notifyChanges()
    }

    override fun onWriteCallback(range: DataRange?) {
        notifyChanges()
    }

    override fun getDataFromRingbuffer(dataSourcePosition: Long, dstOffset: Long, dst: ByteArray, byteSize: Long, peek: Boolean): Long {
        return mappedCircularBuffer.getDataAtRange(dataSourcePosition, dstOffset, dst, byteSize, peek)
    }

    /**
     * Pausing cancels the outstanding request; resuming either resets or continues loading.
     */
    override fun enableRingBuffer(enabled: Boolean) {
        super.enableRingBuffer(enabled)

        if (_enabled) {
            // resume: if less than a third of the buffer is left to read ahead we flush the buffer and load fresh data
            val resumeOffset = mappedCircularBuffer.currentDataRange.limit
            val lastReadOffset = mappedCircularBuffer.lastReadOffset

            // With 64 MB this threshold is about 21.3 MB; less read-ahead than that resets the
            // buffer at the last read offset.
            if (resumeOffset - lastReadOffset < mappedCircularBuffer.size / 3) {
                maybeResetBufferAtOffset(lastReadOffset)
            } else {
                resumeLoading()
            }
        } else {
            // paused
            setBufferRequestHandle(null)
        }
    }

    private fun loadBufferDataWithRange(dataRange: DataRange): Boolean {
        val eofRange = DataRange(0, fileInfo.size)
        // make sure it can still write new frames
        if (!_enabled || dataRange.length <= 0 || !eofRange.isInRange(dataRange.position) || this.mappedCircularBuffer.isFull()) return false

        // chunk size argument for the ring buffer requests
        val ringbufferChunkSize = 4
        // Advances by each chunk's size so every write lands at its file offset.
        var writeOffset = dataRange.position
        var requestHandle: RyloAPI.TaskHandle? = null
        synchronized(bufferHandleLock) {
            val usbRequestHandle = RyloAPI.getBytesInRange(fileInfo, RyloAPI.Range(dataRange.position, dataRange.length),
                    ringbufferChunkSize, object : RyloAPI.GetBytesHandler{
                override fun onDataReceived(data: ByteArray, finished: Boolean) {
                    synchronized(bufferHandleLock) {
                        // Chunks are dropped unless this request is still the current, uncancelled one.
                        val ownHandle = requestHandle
                        if (ownHandle == null || getBufferRequestHandle() !== ownHandle || ownHandle.didCancel()) return
                        val writtenBytes = mappedCircularBuffer.writeData(data, data.size.toLong(), writeOffset)
                        writeOffset += data.size
                        if (mappedCircularBuffer.isFull()) {
                            setBufferRequestHandle(null)
                        }
                        // On completion, or when the buffer accepts nothing, the next load is chained from
                        // the new limit.
                        if (finished || writtenBytes == 0L) {
                            setBufferRequestHandle(null)
                            resumeLoading()
                        }
                    }
                }

                override fun onError(error: RyloError?) {
                    setBufferRequestHandle(null)
                }
            })
            requestHandle = usbRequestHandle
            setBufferRequestHandle(usbRequestHandle)
        }
        return true
    }

    override fun maybeResetBufferAtOffset(offset: Long) {
        if (VERBOSE) logger.v("Trying to reset Buffer at $offset")
        // for now we will not do anything if the first frame has not yet been rendered
        if (!_hasRenderedFirstFrame) return
        val bufferRange = this.mappedCircularBuffer.currentDataRange
        val hasEnoughUnreadData = bufferRange.length > 0

        // check if we can read it directly
        val withinRangeThreshold = this.mappedCircularBuffer.size / 8
        // Past position, the distance is measured from limit, even for offsets inside the loaded
        // range.
        val offsetDistance = if (offset <= bufferRange.position) {
            // check for offset before buffer range
            abs(bufferRange.position - offset)
        } else {
            // check for offset after buffer range
            abs(offset - bufferRange.limit)
        }

        // No reset while loading or holding data if the offset is within size / 8 (8 MB for 64 MB)
        // of the relevant edge.
        if (getBufferRequestHandle() != null || hasEnoughUnreadData) {
            if (offsetDistance < withinRangeThreshold) {
                return
            }
        }
        // allow some room for previous chunks to be in
        val chunkReadSlack = this.mappedCircularBuffer.size / 8

        // Starts 8 MB before the offset, clamped at 0, e.g. offset 20 MB resets at 12 MB.
        val newOffset = maxOf<Long>(0, offset - chunkReadSlack)
        synchronized(bufferHandleLock) {
            setBufferRequestHandle(null)
            this.mappedCircularBuffer.resetAtOffset(newOffset)
        }
        if (VERBOSE) logger.v("Actually reset Buffer at $offset")

        notifyChanges()

        val totalRange = mappedCircularBuffer.totalRange
        loadBufferDataWithRange(totalRange)
    }

    private fun resumeLoading() {
        val currentDataRange = this.mappedCircularBuffer.currentDataRange
        val loadOffset = currentDataRange.limit
        // Asks for a full buffer-size span; loadBufferDataWithRange rejects it if the buffer is
        // full or disabled.
        val dataRangeToLoad = DataRange(loadOffset, mappedCircularBuffer.size)
        loadBufferDataWithRange(dataRangeToLoad)
    }

    override fun release() {
        super.release()
        synchronized(bufferHandleLock) {
            setBufferRequestHandle(null)
            // The request is cleared first, so later chunks fail the current-request check instead of
            // writing into the released buffer.
            mappedCircularBuffer.release()
        }
    }

    // helpers
    private fun isFull(): Boolean {
        val dr = mappedCircularBuffer.currentDataRange
        // the loaded data reaches the last 4MB of the file
        val threshold = fileInfo.size - 4L * 1024 * 1024
        // For files under 4 MB the threshold is negative, so this is always true.
        return mappedCircularBuffer.isFull() || dr.limit >= threshold
    }

    private fun notifyChanges() {
        // should we be doing this on probably a boolean/enum subscription
        val fillLevel = this.mappedCircularBuffer.readAheadBytesAvailable
        val totalRange = this.mappedCircularBuffer.totalRange
        val eofReached = isFull()
        // Buffering is reported while read-ahead is below a third of totalRange.length and the
        // loaded data is not near the end of the file.
        val isLoading = !eofReached && fillLevel < totalRange.length / 3

        if (isLoading) {
            listener?.isBuffering()
        } else {
            listener?.isNoLongerBuffering()
        }
        NotificationCenter.defaultCenter.postNotification(CircularBufferChangedNotificationName, this, mappedCircularBuffer.offsets)
    }

    companion object {
        private val logger = Logger(UsbDataSourceHelperWithRingBuffer::class.java)
        const val CircularBufferChangedNotificationName = "CircularBufferChangedNotificationName"
        val CircularBufferSize: ByteSize = ByteSize(64, ByteSize.Unit.MEGABYTES)

    }

    init {
        // the first chunk
        maybeResetBufferAtOffset(0)
    }
}
