/*
 * Presents the media list of a Rylo device reached over USB and downloads chosen assets from it.
 * File list pages are requested through RyloAPI and their assets pushed to the view, while device
 * callbacks and SD card notifications reset and refill that list. Queued assets download one at a
 * time: downloadNext claims currentRequest, download streams byte ranges into a temporary file,
 * and transferDone or transferFailed release it and start the next. Pausing cancels the transfer
 * but keeps currentRequest so resumeDownloads can restart it.
 */
package com.obtenor.selene.ui.library.onrylo

import android.content.Context
import android.os.SystemClock

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloAccessory
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage.DeviceNotification
import com.obtenor.androidcommons.proto.RyloMessage.Message
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.IOUtils
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetLoader
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.mediaedits.EditsHandler
import com.obtenor.selene.ui.library.remote.RemoteLibraryPresenter
import com.obtenor.selene.ui.library.thumbnail.holder.RemoteThumbnailViewHolder
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.RyloDirectoryUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.async

class OnRyloLibraryPresenter(context: Context) : RemoteLibraryPresenter<OnRyloLibraryView>(context), RyloDevice.Listener {
    companion object {
        const val PAGE_SIZE = 14
    }

    /**
     * Set in onViewAdded; because it is lateinit, calling onViewRemoved before any onViewAdded
     * throws.
     */
    private lateinit var deviceNotificationObserver: NotificationCenter.ObserverHandle
    /**
     * The single download in flight. While non-null, downloadNext starts nothing, and it survives
     * a pause so resumeDownloads can restart it.
     */
    private var currentRequest: DataRequest? = null
    /**
     * When true, transferFailed keeps currentRequest in place instead of moving on to the next
     * asset.
     */
    private var areDownloadsPaused = false
    /**
     * Serial queue that handles file list responses, so a page's assets are added and counted
     * before the waiting thread resumes.
     */
    private val dispatchQueue = DispatchQueue("OnRyloLibraryPresenter")

    override val pageSize: Int get() {
        return PAGE_SIZE
    }

    override fun onViewAdded(view: OnRyloLibraryView) {
        super.onViewAdded(view)
        if (!RyloDevice.isConnected()) {
            view.onNoDeviceConnected()
        }
        RyloDevice.addListener(this)
        // Card formatting and card insertion or removal arrive as notifications rather than as
        // listener callbacks.
        deviceNotificationObserver = NotificationCenter.defaultCenter.addObserver("RyloDevice.EventNotificationName", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                onDeviceNotification(notification)
            }
        })
    }

    override fun onViewRemoved() {
        RyloDevice.removeListener(this)
        deviceNotificationObserver.release()
        super.onViewRemoved()
    }

    private fun onSDInserted() {
        // Queued behind any pending reset, so the first page is asked for at offset 0.
        fillOutLibraryQueue.dispatchAsync { fillOutLibrary() }
    }

    private fun onSDRemoved() {
        // Resets paging, cancels pending page fills and stops every download, so a later insertion
        // starts from an empty library. The reset is queued behind a page request in flight, so
        // that request's count cannot land after it.
        fillOutLibraryQueue.cancelAllScheduledOperations()
        fillOutLibraryQueue.dispatchAsync { currentItemIndex = 0 }
        view?.clearAssets()
        cancelAllDownloads()
    }

    override fun onDeviceConnected(device: RyloDevice) {
        // Only a USB device triggers a library fill; other types just report the change to the
        // view.
        if (device.type == RyloAccessory.AccessoryType.USB) {
            onSDInserted()
        }
        view?.onCurrentDeviceChanged(device.type)
    }

    override fun onDeviceDisconnectedBackground(device: RyloDevice) {
        // Moves to the main thread before touching the view and paging state, and clears the
        // unsupported flag for the next device.
        DispatchQueue.onMain {
            onSDRemoved()
            view?.clearAssets()
            hasDiscoveredUnsupported = false
            view?.onNoDeviceConnected()
        }
    }

    private fun onDeviceNotification(notification: NotificationCenter.Notification) {
        // The cast throws if the notification carries anything other than a DeviceNotification.
        val deviceNotification = notification.extraData as DeviceNotification
        when (deviceNotification.notificationType) {
            DeviceNotification.NotificationType.NOTIFICATION_SD_FORMATTED -> {
                // Treated as removal then insertion; the reset queued by onSDRemoved runs before
                // the fill queued by onSDInserted.
                onSDRemoved()
                onSDInserted()
            }
            DeviceNotification.NotificationType.NOTIFICATION_SD_CARD_STATE_CHANGED -> {
                // Value 1 runs onSDInserted and 2 runs onSDRemoved; any other value is ignored.
                when (deviceNotification.notificationValue) {
                    1 -> onSDInserted()
                    2 -> onSDRemoved()
                }
            }
            else -> {
            }
        }
    }

    override fun deleteLibraryAsset(asset: Asset) {
        val fileInfo = asset.fileInfo()
        // Media and edits are deleted by two independent requests with no order between them. Only
        // a successful media delete removes the asset from the view and is logged to analytics; an
        // edits failure is only written to the log.
        RyloAPI.sendDeleteRequest(fileInfo.key, object : RyloDevice.MessageHandler {
            override fun onMessageResponse(response: Message?, ryloError: RyloError?) {
                if (ryloError == null) {
                    Analytics.logMediaDeleteEvent(asset, Analytics.MediaSource.USB)
                    DispatchQueue.onMain { view?.deleteAsset(asset) }
                }
            }
        })
        RyloAPI.sendDeleteRequest(AssetStore.onRyloEditsKeyForAsset(asset), object : RyloDevice.MessageHandler {
            override fun onMessageResponse(response: Message?, ryloError: RyloError?) {
                if (ryloError != null) {
                    logger.e("Received $ryloError trying to delete edits")
                }
            }
        })
    }

    override fun onFillLibraryRequest(pendingFileListRequest: RemoteLibraryPresenter.PendingFileListRequest): Int {
        // -1 means no page was loaded: either no USB device is current, or the response carried an
        // error.
        if (RyloDevice.getCurrentDeviceType() != RyloAccessory.AccessoryType.USB) {
            return -1
        }
        // Blocks the caller until the response has been handled on dispatchQueue, so numberLoaded
        // is final when it is returned.
        val latch = CountDownLatch(1)

        var numberLoaded = -1

        RyloAPI.sendFileListRequest(pendingFileListRequest.itemOffset, pendingFileListRequest.pageSize, object : RyloDevice.MessageHandler {
            override fun onMessageResponse(response: Message?, error: RyloError?) {
                dispatchQueue.dispatchAsync {
                    if (error == null) {
                        for (fileInfo in response!!.listResponse.filesList) {
                            val asset = AssetStore.assetForFileInfo(fileInfo)
                            if (asset != null) {
                                DispatchQueue.onMain { view?.addAsset(asset) }
                            }
                        }
                        // Counts every file in the response, including those AssetStore maps to no
                        // asset. For example, 14 files with 2 unmapped add 12 assets but return
                        // 14.
                        numberLoaded = response.listResponse.filesList.size
                    }
                    latch.countDown()
                }
            }
        })
        latch.await()
        return numberLoaded
    }

    override fun downloadNext() {
        if (currentRequest != null) {
            return
        }
        // With nothing left to download, the screen may sleep again; otherwise it stays on while
        // the queue drains.
        if (requestAssetQueue.size == 0) {
            view?.doNotKeepScreenOn()
            return
        }
        view?.keepScreenOn()

        val asset = requestAssetQueue.poll()
        val uuid = asset.uuidString

        val file = RyloDirectoryUtils.getTemporaryDownloadFile(uuid)
        try {
            // Failing to create the temporary file is treated as a full disk, so the whole queue
            // is dropped rather than trying the next asset.
            file!!.createNewFile()
        } catch (e: IOException) {
            cancelAllDownloads()
            view?.showOutOfStorageForDownload()
            return
        }

        val dataRequest = DataRequest(asset, file, null, null)
        currentRequest = dataRequest
        download(dataRequest)
    }

    private fun download(request: DataRequest) {
        // The edits file is fetched synchronously and moved to the local edits path. If the move
        // fails, the asset is cancelled in the view and the queue advances without fetching media.
        val maybeLocalFile = EditsHandler.maybeGetEditsFileSynchronouslyFromRylo(request.asset)
        if (maybeLocalFile != null) {
            val fromFile = File(maybeLocalFile)
            val to = File(AssetStore.localEditsPathForUUID(request.asset.uuid))
            if (!fromFile.renameTo(to)) {
                DispatchQueue.onMain {
                    val viewHolder = view?.getViewholderForAsset(request.asset) as RemoteThumbnailViewHolder?
                    viewHolder?.onDownloadCancel()
                }
                transferDone()
                return
            }
        }
        // Append to the temporary file when resuming a partially downloaded asset
        val stream = FileOutputStream(request.file, request.bytesDownloadedSoFar > 0)
        request.stream = stream

        val fileInfo = request.asset.fileInfo()

        val startTime = SystemClock.elapsedRealtime()

        // Asks only for bytes from bytesDownloadedSoFar to the end of the file, so a fresh request
        // covers 0 to size.
        request.taskHandle = RyloAPI.getBytesInRange(fileInfo, RyloAPI.Range(request.bytesDownloadedSoFar, fileInfo.size), object : RyloAPI.GetBytesHandler {
            override fun onDataReceived(data: ByteArray, doneReceiving: Boolean) {
                if (request.taskHandle?.didCancel() == true) {
                    // The download was cancelled or paused
                    transferFailed(request)
                    return
                }
                // Chunks arriving after the stream was closed are dropped.
                if (!stream.channel.isOpen) {
                    return
                }

                try {
                    stream.write(data)
                } catch (e: IOException) {
                    // A write error cancels the remote task and discards the partial file.
                    request.taskHandle?.cancelTask()
                    transferFailed(request)
                    return
                }

                request.bytesDownloadedSoFar += data.size
                DispatchQueue.onMain {
                    if (request.taskHandle != null && !request.taskHandle!!.didCancel()) {
                        // Scaled to 99 so 100 never shows before onDownloadComplete. For example,
                        // 50 of 100 MB gives 49, and the final chunk gives 99.
                        val progress = (request.bytesDownloadedSoFar.toDouble() / fileInfo.size * 99).toInt()
                        val holder = view?.getViewholderForAsset(request.asset) as RemoteThumbnailViewHolder?
                        holder?.onDownloadProgress(progress)
                    }
                }

                if (doneReceiving) {
                    // Closing flushes every byte to disk before AssetStore takes the file.
                    request.closeStream()
                    val duration = (SystemClock.elapsedRealtime() - startTime) / 1000

                    if (AssetStore.saveAsLocalAssetWithMediaFile(request.asset, request.file)) {

                        logMediaDownloaded(request.asset, true)

                        DispatchQueue.onMain {
                            val holder = view?.getViewholderForAsset(request.asset) as RemoteThumbnailViewHolder?
                            holder?.onDownloadComplete()
                            view?.refreshAsset(request.asset)
                        }
                        transferDone()
                        val speed = (request.bytesDownloadedSoFar.toDouble() / 1024 / 1024 / duration)
                        logger.v("Transfer completed: Rx completed with ${request.bytesDownloadedSoFar} bytes read in ${duration}s = ${speed.toInt()} MB/s")
                    } else {
                        DispatchQueue.onMain { view?.showUSBTransferFailedError() }
                        transferFailed(request)
                    }
                }
            }

            override fun onError(error: RyloError?) {
                transferFailed(request)
            }
        })
    }

    /**
     * Clears currentRequest on the main thread before downloadNext, so the next asset can be
     * claimed.
     */
    internal fun transferDone() {
        DispatchQueue.onMain {
            currentRequest = null
            downloadNext()
        }
    }

    /**
     * Deletes the temporary file and zeroes bytesDownloadedSoFar, so any restart of this request
     * begins from byte 0.
     */
    internal fun transferFailed(request: DataRequest) {
        logMediaDownloaded(request.asset, false)
        request.closeStream()
        if (!request.file.delete()) {
            logger.e("Temporary file ${request.file} didn't delete.")
        }
        request.bytesDownloadedSoFar = 0L

        // While paused, currentRequest is kept and the holder is not cancelled, so resumeDownloads
        // restarts the same asset.
        if (!areDownloadsPaused) {
            transferDone()

            DispatchQueue.onMain {
                val holder = view?.getViewholderForAsset(request.asset) as RemoteThumbnailViewHolder?
                holder?.onDownloadCancel()
            }
        }
    }

    internal fun logMediaDownloaded(asset: Asset, success: Boolean) {
        val mediaLoader = AssetLoader(asset)
        // Missing dates fall back to now; when both are missing, the logged interval is about
        // zero.
        val dateAdded = asset.dateAdded ?: Date()
        val dateCreated = asset.dateCreated ?: Date()

        Analytics.log(async {
            Analytics.MediaDownloadEvent(success,
                    asset.analyticsMediaType,
                    asset.duration,
                    mediaLoader.getQuality(),
                    ByteSize(asset.fileSize, ByteSize.Unit.BYTES),
                    Time.initWithMillis(dateAdded.time - dateCreated.time))
        })

        mediaLoader.release()
    }

    override fun getFileSizeForRemainingDownloads(): Long {
        // Counts the full size of the current asset, not only the bytes still to fetch. For
        // example, a 100 MB transfer halfway done plus two queued 50 MB assets gives 200 MB.
        var total = currentRequest?.asset?.fileSize ?: 0L
        requestAssetQueue.forEach { total += it.fileSize }
        return total
    }

    fun pauseDownloads() {
        // Drops the handle but keeps currentRequest, so resumeDownloads can pass the same request
        // to download.
        currentRequest?.taskHandle?.cancelTask()
        currentRequest?.taskHandle = null
        areDownloadsPaused = true
    }

    fun resumeDownloads() {
        // Does nothing unless pauseDownloads ran. The resumed request reads from
        // bytesDownloadedSoFar, which is 0 if transferFailed ran during the pause.
        if (!areDownloadsPaused) {
            return
        }

        areDownloadsPaused = false
        currentRequest?.let {
            download(it)
        }
    }

    override fun cancelCurrentRequest() {
        // Frees currentRequest without calling transferDone, so the queue does not advance from
        // here.
        currentRequest?.let {
            it.taskHandle?.cancelTask()
            currentRequest = null
        }
    }

    private fun cancelAllDownloads() {
        if (currentRequest != null) {
            cancelCurrentRequest()
        }

        requestAssetQueue.clear()

        view?.doNotKeepScreenOn()
    }

    override fun isDownloadInProgressForAsset(asset: Asset): Boolean {
        // True for the asset being transferred (even while paused) and for any asset still queued.
        if (currentRequest?.asset == asset) {
            return true
        }

        return requestAssetQueue.contains(asset)
    }

    override fun getAssetForCurrentDownload(): Asset? {
        return currentRequest?.asset
    }

    /**
     * Mutable state of one transfer. The handle and stream are replaced on each download call, and
     * bytesDownloadedSoFar is declared in the body, so equals and copy ignore it.
     */
    internal data class DataRequest(val asset: Asset,
                                    val file: File,
                                    var taskHandle: RyloAPI.TaskHandle?,
                                    var stream: FileOutputStream?) {
        var bytesDownloadedSoFar = 0L

        /**
         * Nulls the field after closing, so a later call finds no stream to flush.
         */
        fun closeStream() {
            stream?.flush()
            IOUtils.close(stream)
            stream = null
        }
    }
}
