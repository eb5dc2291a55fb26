/*
 * Drives a library list of assets by fetching thumbnail info for each one, caching up to 32
 * results keyed by asset, and handing each result to its view holder on the main thread.
 * loadThumbnail checks the cache first and otherwise asks ProjectThumbnailGenerator. Results that
 * carry a thumbnail are cached, and a result is delivered only if the holder still shows that
 * asset. An observer registered in onViewAdded and released in onViewRemoved drops cached info
 * when an asset's thumbnail position changes. Subclasses supply deletion and any extra handling of
 * retrieved info.
 */
package com.obtenor.selene.ui.library

import android.arch.lifecycle.LifecycleOwner
import android.support.annotation.CallSuper
import android.util.LruCache
import android.util.Size

import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.mediaedits.EditsHandler
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator.ThumbnailInfo
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseLibraryPresenter<V: LibraryView> : BasePresenter<V>() {
    private var assetThumbnailUpdated: NotificationCenter.ObserverHandle? = null

    /**
     * Set the first time a loaded asset fails isAssetSupported, so onUnsupportedDiscovered is not
     * called again while it stays true.
     */
    protected var hasDiscoveredUnsupported: Boolean = false

    /**
     * Set by onPreLaunchEditor and cleared by onViewForegrounded.
     */
    var isLaunchingEditor: Boolean = false
        private set

    /**
     * Least recently used entries beyond 32 are evicted, so loadThumbnail has to regenerate them
     * on the next request.
     */
    internal val fetchedAssets = LruCache<Asset, ThumbnailInfo>(32)

    private val thumbnailWidth = Metrics.getDisplayWidth()
    /**
     * Thumbnails are requested at the full display width and 150 dp of height.
     */
    private val thumbnailHeight = Metrics.dpToPx(LIBRARY_THUMBNAIL_HEIGHT_DP.toFloat()).toInt()

    @CallSuper
    override fun onViewAdded(view: V) {
        super.onViewAdded(view)

        assetThumbnailUpdated = NotificationCenter.defaultCenter.addObserver(ASSET_THUMBNAIL_UPDATED_NOTIFICATION, object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                // The asset is the extra data posted by onNewThumbnailPositionSelected, and
                // removing it from the cache keeps a later loadThumbnail from returning the old
                // thumbnail.
                val asset = notification.extraData as Asset
                fetchedAssets.remove(asset)
                // The view refresh runs on the main dispatcher whatever thread posted the
                // notification.
                launch(Dispatchers.Main) {
                    view.refreshAsset(asset)
                }
            }
        })
    }

    fun onViewForegrounded() {
        isLaunchingEditor = false
        view?.notifyDataSetChanged()
    }

    /**
     * Throws NullPointerException when no view is attached.
     */
    fun getLifecycleOwner(): LifecycleOwner = view?.let {
        return@let it as LifecycleOwner
    } ?: throw NullPointerException()

    fun onPreLaunchEditor() {
        isLaunchingEditor = true
    }

    fun onViewBackgrounded() {
        // A non-forced cancel of every pending thumbnail request.
        cancelAllThumbnailGeneration(false)
    }

    @CallSuper
    override fun onViewRemoved() {
        super.onViewRemoved()
        // Releasing and clearing the handle lets a later onViewAdded register afresh, and the
        // cache is emptied along with it.
        assetThumbnailUpdated?.release()
        assetThumbnailUpdated = null
        fetchedAssets.evictAll()
    }

    private fun onThumbnailInfoLoaded(asset: Asset, viewHolder: BaseLibraryThumbnailViewHolder, thumbnailInfo: ThumbnailInfo, wasGenerated: Boolean) {
        DispatchQueue.onMainAsync(Runnable {
            // This check runs on the main thread before saving, so the subclass hook fires for the
            // first unsupported asset only.
            if (!isAssetSupported(asset, thumbnailInfo) && !hasDiscoveredUnsupported) {
                hasDiscoveredUnsupported = true
                onUnsupportedDiscovered()
            }

            AssetStore.saveAssetWithThumbnailInfo(asset, thumbnailInfo)
            onAssetInfoRetrieved(asset, thumbnailInfo)

            viewHolder.onThumbnailInfoFetched(thumbnailInfo, wasGenerated)
        })
    }

    fun onNewThumbnailPositionSelected(asset: Asset) {
        AssetStore.saveAsset(asset)
        ProjectThumbnailGenerator.deleteThumbnailForAsset(asset)

        // The sender is null and the asset travels as extra data for the observer added in
        // onViewAdded.
        NotificationCenter.defaultCenter.postNotification(ASSET_THUMBNAIL_UPDATED_NOTIFICATION, null, asset)
    }

    /** Subclasses must implement */
    abstract fun deleteLibraryAsset(asset: Asset)

    /** Override for any other information subclass needs from retrieve thumbnail info */
    protected abstract fun onAssetInfoRetrieved(asset: Asset, thumbnailInfo: ThumbnailInfo)

    /**
     * A cache-only lookup that returns null for a null asset or a cache miss and never starts
     * generation.
     */
    fun getThumbnailInfoForAsset(asset: Asset?): ThumbnailInfo? = asset?.let {
        return@let fetchedAssets.get(asset)
    }

    /** Subclasses can override if there is anything the presenter should do when an unsupported video is discovered */
    protected open fun onUnsupportedDiscovered() {}

    fun loadThumbnail(asset: Asset, viewHolder: BaseLibraryThumbnailViewHolder) {
        // First check cache to avoid recreating bitmap
        fetchedAssets.get(asset)?.let {
            // Cache hits always report wasGenerated as false.
            onThumbnailInfoLoaded(asset, viewHolder, it, false)
            return
        }

        ProjectThumbnailGenerator.generateThumbnailForAsset(asset, Size(thumbnailWidth, thumbnailHeight),
            object : ProjectThumbnailGenerator.Completion {
                override fun onCompletion(thumbnailInfo: ThumbnailInfo) {
                    loadThumbnailInfo(asset, viewHolder, thumbnailInfo)
                }
            }
        )
    }

    private fun loadThumbnailInfo(asset: Asset, viewHolder: BaseLibraryThumbnailViewHolder, thumbnailInfo: ThumbnailInfo) {
        // cache only infos that carry a thumbnail
        thumbnailInfo.thumbnail?.let {
            fetchedAssets.put(asset, thumbnailInfo)
        }

        // Holders may be rebound before generation finishes, so the result is delivered only if
        // the holder still shows this asset.
        if (asset == viewHolder.asset) {
            onThumbnailInfoLoaded(asset, viewHolder, thumbnailInfo, thumbnailInfo.thumbnailSource == ProjectThumbnailGenerator.ThumbnailSource.GENERATED)
        }
    }

    fun cancelAllThumbnailGeneration(force: Boolean) {
        ProjectThumbnailGenerator.cancelAllRequests(force)
    }

    fun cancelThumbnailGeneration(asset: Asset) {
        ProjectThumbnailGenerator.cancelThumbnailRequestForAsset(asset)
    }

    fun removeStoredKeyframes(asset: Asset) {
        EditsHandler.clearAllTrackingPoints(asset)
    }

    fun removeAllStoredEdits(asset: Asset) {
        EditsHandler.clearAllEdits(asset)
    }

    fun toggleFavorite(asset: Asset) {
        asset.isFavorite = !asset.isFavorite
        AssetStore.saveAsset(asset)

        // Updates the UI to reflect new favorited state
        view?.refreshAsset(asset)
    }

    /**
     * Missing info counts as unsupported; non-photos depend on device codec support for
     * mediaInfoType, and photos always pass.
     */
    fun isAssetSupported(asset: Asset, thumbnailInfo: ThumbnailInfo?): Boolean {
        if (thumbnailInfo == null) {
            return false
        }

        // Only check codecs if the asset is a video
        // Also, default to unsupported if we can't read the thumbnail info.
        if (asset.mediaType != Asset.MediaType.PHOTO) {
            return DeviceCompatUtils.isVideoSupportedForDevice(thumbnailInfo.mediaInfoType)
        }

        return true
    }

    private fun jobIdFromUuid(uuid: String): Long {
        // UUID.fromString throws IllegalArgumentException on a malformed string, and only the low
        // 64 bits are kept.
        val jobUUID = UUID.fromString(uuid)
        return jobUUID.leastSignificantBits
    }

    companion object {
        private const val LIBRARY_THUMBNAIL_HEIGHT_DP = 150
        private const val ASSET_THUMBNAIL_UPDATED_NOTIFICATION = "asset_thumbnail_update_notification"
    }
}
