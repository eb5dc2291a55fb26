/*
 * Base presenter that pages a media library in and downloads chosen assets one after another. Page
 * requests run on the serial fillOutLibraryQueue, so each request sees the index left by the one
 * before it. Assets the user asks for wait in requestAssetQueue until the subclass's downloadNext
 * takes them. The subclass fetches pages, runs and cancels downloads, and reports the bytes still
 * owed. A deletion observer exists only between onViewAdded and onViewRemoved.
 */
package com.obtenor.selene.ui.library.remote

import android.content.Context
import android.support.annotation.CallSuper
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.thumbnail.holder.RemoteThumbnailViewHolder
import com.obtenor.selene.util.RyloDirectoryUtils
import java.util.LinkedList
import java.util.Queue

abstract class RemoteLibraryPresenter<V : RemoteLibraryView>(val context: Context) : BaseLibraryPresenter<V>() {
    private lateinit var assetDeletedNotificationObserver: NotificationCenter.ObserverHandle

    data class PendingFileListRequest(val itemOffset: Int, val pageSize: Int)
    /**
     * Read from the profile at construction and only ever set back to true by
     * showUnsupportedMedia.
     */
    private var showUnsupportedMedia: Boolean
    /**
     * Volatile because fillOutLibrary reads it on the caller's thread while dispatched blocks
     * write it.
     */
    @Volatile
    protected var currentItemIndex: Int

    protected val requestAssetQueue: Queue<Asset>
    protected val fillOutLibraryQueue: DispatchQueue

    init {
        val queue = LinkedList<Asset>()
        currentItemIndex = 0
        showUnsupportedMedia = ProfileUtils.showUnsupportedMedia(context)
        requestAssetQueue = queue
        fillOutLibraryQueue = DispatchQueue("FillOutLibraryQueue")
    }

    abstract fun isDownloadInProgressForAsset(asset: Asset) : Boolean
    /**
     * Returns how many items the page added, which moves the index forward. It returns -1 to leave
     * the index unchanged, so the same offset can be asked for again.
     */
    protected abstract fun onFillLibraryRequest(fileListRequest: PendingFileListRequest) : Int
    protected abstract fun getFileSizeForRemainingDownloads() : Long

    protected abstract fun downloadNext()
    protected abstract fun cancelCurrentRequest()
    protected abstract fun getAssetForCurrentDownload() : Asset?
    abstract val pageSize: Int

    @CallSuper
    override fun onViewAdded(view: V) {
        super.onViewAdded(view)

        // The handle is lateinit, so onViewRemoved must follow onViewAdded or the release call
        // throws.
        assetDeletedNotificationObserver = NotificationCenter.defaultCenter.addObserver("ProjectDeletedNotificationName", object: NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                // The payload must be an Asset; any other extraData throws ClassCastException.
                val asset = notification.extraData as Asset
                onAssetDeleted(asset)
            }
        })
    }

    @CallSuper
    override fun onViewRemoved() {
        assetDeletedNotificationObserver.release()
        super.onViewRemoved()
    }

    override fun onAssetInfoRetrieved(asset: Asset, thumbnailInfo: ProjectThumbnailGenerator.ThumbnailInfo) {
        // Remove assets without thumbnails before they are shown
        if (thumbnailInfo.thumbnail == null) {
            view?.deleteAsset(asset)
            return
        }

        // Remove unsupported videos only if the feature is not enabled
        if (!isAssetSupported(asset, thumbnailInfo) && !showUnsupportedMedia) {
            view?.deleteAsset(asset)
        }
    }

    override fun onUnsupportedDiscovered() {
        if (!showUnsupportedMedia) {
            view?.showRemoteHasUnsupportedVideos()
        }
    }

    /**
     * Show media that has been filtered out as unsupported by changing the showUnsupportedMedia setting to
     * true and refreshing library.
     */
    fun showUnsupportedMedia() {
        ProfileUtils.setShowUnsupportedMedia(context)
        showUnsupportedMedia = true
        view?.clearAssets()
        fillOutLibraryQueue.dispatchAsync {
            // The reset runs on the queue, so it comes after any page requests already queued. The
            // fillOutLibrary call that follows then builds its request at offset 0.
            currentItemIndex = 0
            fillOutLibrary()
        }
    }

    /**
     * Queues a file list request for the next page and calls into the subclassed device presenter to fill out a library
     */
    fun fillOutLibrary() {
        // The offset is captured now, before the block runs. If two calls both capture offset 0
        // and the first page returns 20, the index becomes 20. The second block then sees 0 < 20
        // and skips.
        val maybeNextRequest = PendingFileListRequest(currentItemIndex, pageSize)
        fillOutLibraryQueue.dispatchAsync {
            // Skip requests that are already behind the current index
            if (maybeNextRequest.itemOffset < currentItemIndex) {
                return@dispatchAsync
            }
            val response = onFillLibraryRequest(maybeNextRequest)
            if (response != -1) {
                currentItemIndex += response
            }
        }
    }

    fun addViewholderForMediaDownload(asset: Asset, viewHolder: RemoteThumbnailViewHolder) {
        // Matches by uuidString, so a holder bound to a queued asset shows 0% progress.
        val assetForThumbnail = requestAssetQueue.firstOrNull { it.uuidString == asset.uuidString }
        if (assetForThumbnail != null) {
            viewHolder.onDownloadProgress(0)
        }
    }

    fun downloadAsset(asset: Asset) : Boolean {
        logger.v("downloadAsset: asset=$asset")
        // Duplicates are rejected by Asset equality and return false.
        if (requestAssetQueue.contains(asset)) {
            return false
        }
        // Free space minus bytes still owed to queued downloads must cover this asset. With 500 MB
        // free and 300 MB owed, a 250 MB asset fails, because 200 is less than 250.
        if (RyloDirectoryUtils.getBytesAvailableOnSDCard() - getFileSizeForRemainingDownloads() < asset.fileSize) {
            view?.showOutOfStorageForDownload()
            return false
        }
        requestAssetQueue.add(asset)
        downloadNext()
        view?.keepScreenOn()
        return true
    }

    fun cancelDownload(asset: Asset) {
        logger.v("cancelDownload: asset=$asset")
        if (getAssetForCurrentDownload() == asset) {
            cancelCurrentRequest()
            (view?.getViewholderForAsset(asset) as RemoteThumbnailViewHolder?)?.onDownloadCancel()
        } else {
            // Removes only the first queued entry equal to the asset.
            val iterator = requestAssetQueue.iterator()
            while (iterator.hasNext()) {
                if (iterator.next() == asset) {
                    iterator.remove()
                    (view?.getViewholderForAsset(asset) as RemoteThumbnailViewHolder?)?.onDownloadCancel()
                    break
                }
            }
        }
        // Runs in both branches, so the queue moves on after a cancel.
        downloadNext()
    }

    private fun onAssetDeleted(asset: Asset) {
        view?.refreshAsset(asset)
    }
}
