package com.obtenor.selene.ui.playground

import android.app.DownloadManager
import android.content.Context

import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.ui.learn_more.LearnMoreItemView
import com.obtenor.selene.util.RyloDirectoryUtils

class LearnMoreItemPresenter(
    private val context: Context,
    private val learnMoreItem: LearnMoreItem,
    internal val view: LearnMoreItemView) {

    private val downloadUtils = DownloadUtils()

    internal var lastKnownDownloadStatus: DownloadCacheInfo? = null

    /**
     * Null or failed status starts a download, successful opens the editor, and any other status
     * (pending, running, paused) cancels it.
     */
    fun onDownloadButtonClicked() {
        val img = lastKnownDownloadStatus
        if (img == null || img.downloadStatus == DownloadManager.STATUS_FAILED) {
            startDownloadForItem()
        } else if (img.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            view.launchEditor()
        } else {
            cancelDownloadForItem()
        }
    }

    /**
     * Starts downloading an item.
     * We first check if the user is connected to wifi.
     * If the user is connected to wifi, then the download is forced, which calls
     * [LearnMoreItemView.showOutOfStorageForDownload] if there is not enough space on device.
     * If the user is NOT connected to wifi, we call [LearnMoreItemView.showMobileDataDialog]
     *
     * Call [forceDownloadForItem] to start the download directly without user checks
     * @return the download ID if downloading started, or null otherwise
     */
    private fun startDownloadForItem(): Long? {
        // Without wifi nothing is queued and null is returned. Starting then depends on
        // forceDownloadForItem being called later.
        return if (!DownloadUtils.isWifiOnAndConnected(context)) {
            view.showMobileDataDialog()
            null
        } else {
            forceDownloadForItem()
        }
    }

    /**
     * If the mobile data dialog is dismissed, stop listening to download status.
     */
    fun onDialogDismissed() {
        lastKnownDownloadStatus?.let {
            downloadUtils.stopListeningToDownloadState(it.downloadId)
        }
    }

    /**
     * Starts downloading an item regardless of wifi connection.
     * This will call [LearnMoreItemView.showOutOfStorageForDownload] if there is not enough space on device.
     * @return the download ID if downloading started, or null otherwise
     */
    fun forceDownloadForItem(): Long? {
        // Free SD card bytes are compared with the item's download_size. On a shortfall no
        // download is queued and nothing is polled.
        if (RyloDirectoryUtils.getBytesAvailableOnSDCard() < learnMoreItem.download_size) {
            //don't have enough storage
            view.showOutOfStorageForDownload()
            return null
        }

        val downloadID = LearnMoreDownloadUtils.startLearnMoreDownload(context, learnMoreItem)
        // Polling begins as soon as the download is queued, so lastKnownDownloadStatus follows it
        // from the start.
        queryDownloadStatePeriodically(downloadID)
        view.onDownloadStarted()

        return downloadID
    }

    private fun cancelDownloadForItem() {
        LearnMoreDownloadUtils.cancelDownloadForItem(context, learnMoreItem)
    }

    /**
     * Queries the initial download state for the item.
     * Listens to the download state for items that have a non-null download status, and that
     * are not in a success or failed state.
     *
     * After long periods of being suspended in background, the images that are currently downloading
     * might have started (or completed) downloading. We need to queue those up so that
     * [lastKnownDownloadStatus] has correct info about the image.
     */
    fun queryInitialDownloadStatusForItem(): DownloadCacheInfo? {
        val downloadStateInfo = LearnMoreDownloadUtils.getLearnMoreDownloadProgress(context, learnMoreItem)

        // Successful and failed are final, so only other statuses are polled. A null result starts
        // no polling.
        if (downloadStateInfo != null && downloadStateInfo.downloadStatus != DownloadManager.STATUS_SUCCESSFUL
            && downloadStateInfo.downloadStatus != DownloadManager.STATUS_FAILED) {
            queryDownloadStatePeriodically(downloadStateInfo.downloadId)
        }

        // This is assigned even when null, replacing any earlier status, so the next click starts
        // a fresh download.
        lastKnownDownloadStatus = downloadStateInfo
        return downloadStateInfo
    }

    /**
     * Polls the download manager for the progress of the file.
     * This is called for items that might be in a state of pending, running, paused, etc.
     */
    private fun queryDownloadStatePeriodically(downloadID: Long) {
        downloadUtils.queryDownloadStatePeriodically(context, downloadID) {
            // Both the status write and the view update are posted to the main thread, whatever
            // thread the callback runs on.
            DispatchQueue.onMain(Runnable {
                lastKnownDownloadStatus = it
                view.onDownloadStateUpdated(it)
            })
        }
    }
}
