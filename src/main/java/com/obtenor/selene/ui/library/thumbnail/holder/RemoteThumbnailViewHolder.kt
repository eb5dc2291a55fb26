/*
 * Base for library cells whose assets must be downloaded before use. When it binds an asset, it
 * registers itself with RemoteLibraryPresenter so the presenter can call back with download
 * progress, completion and cancel events. Each such event swaps between the normal info panels and
 * the download panel. It then defers to the subclass's updateDownloadStatus to set the badge.
 * Subclasses supply the presenter, the mask rule and the badge rule. This class calls them after
 * thumbnail info arrives and after every download state change.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import android.support.annotation.CallSuper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.ui.library.remote.RemoteLibraryPresenter
import com.obtenor.selene.ui.library.remote.RemoteLibraryView

abstract class RemoteThumbnailViewHolder(itemView: View,
                                         listener: Listener)
    : BaseLibraryThumbnailViewHolder(itemView, listener) {

    /**
     * Cast on every access; a presenter that is not a RemoteLibraryPresenter throws
     * ClassCastException at first use.
     */
    @Suppress("UNCHECKED_CAST")
    private val remoteLibraryPresenter : RemoteLibraryPresenter<RemoteLibraryView>
        get() = presenter as RemoteLibraryPresenter<RemoteLibraryView>

    override fun acquireAsset(asset: Asset) {
        super.acquireAsset(asset)
        remoteLibraryPresenter.addViewholderForMediaDownload(asset, this)
        // Before the thumbnail is fetched, the status is refreshed later by onThumbnailInfoFetched
        // instead.
        if (hasFetchedThumbnailForAsset()) {
            updateDownloadStatus()
        }
        containerView.findViewById<LinearLayout>(R.id.thumbnail_info).setBackgroundResource(R.drawable.thumbnail_duration_background_transparent_no_corners)
    }

    /**
     * The mask is settled first, then the badge, both using the newly fetched thumbnail state.
     */
    override fun onThumbnailInfoFetched(thumbnailInfo: ProjectThumbnailGenerator.ThumbnailInfo, animated: Boolean) {
        super.onThumbnailInfoFetched(thumbnailInfo, animated)
        checkMask()
        updateDownloadStatus()
    }

    override fun onThumbnailDownloadCellPressed() {
        super.onThumbnailDownloadCellPressed()
        asset?.run {
            // The download cell toggles between cancelling and starting a download
            if (remoteLibraryPresenter.isDownloadInProgressForAsset(this)) {
                cancelDownload(this)
            } else if (!AssetStore.isAssetLocal(this)) {
                download(this)
            }
        }
    }

    protected abstract fun checkMask()

    protected abstract fun updateDownloadStatus()

    @CallSuper
    open fun onDownloadProgress(percent: Int) {
        containerView.findViewById<TextView>(R.id.thumbnail_download_duration).text = if (percent > 0)
            context.resources.getString(R.string.download_percentage, percent)
        else
            context.resources.getString(R.string.queued)
        showDownloadInfo()
    }

    @CallSuper
    open fun onDownloadComplete() {
        hideDownloadInfo()
        updateDownloadStatus()
    }

    /**
     * Same UI reset as completion, but not open for overriding.
     */
    fun onDownloadCancel() {
        hideDownloadInfo()
        updateDownloadStatus()
    }

    private fun download(asset: Asset) {
        // When the presenter refuses the download, the cell is left exactly as it was.
        if (remoteLibraryPresenter.downloadAsset(asset)) {
            updateDownloadStatus()
            containerView.findViewById<TextView>(R.id.thumbnail_download_duration).text = containerView.findViewById<TextView>(R.id.thumbnail_download_duration).context.resources.getString(R.string.queued)
            showDownloadInfo()
        }
    }

    protected fun showDownloadInfo() {
        containerView.findViewById<LinearLayout>(R.id.media_type_container).visibility = View.GONE
        containerView.findViewById<LinearLayout>(R.id.thumbnail_info).visibility = View.GONE
        containerView.findViewById<LinearLayout>(R.id.download_info).visibility = View.VISIBLE
        // Assigning the same layout params back makes the view request a fresh layout.
        containerView.findViewById<LinearLayout>(R.id.download_info).layoutParams = containerView.findViewById<LinearLayout>(R.id.download_info).layoutParams
    }

    protected fun hideDownloadInfo() {
        containerView.findViewById<LinearLayout>(R.id.media_type_container).visibility = View.VISIBLE
        containerView.findViewById<LinearLayout>(R.id.thumbnail_info).visibility = View.VISIBLE
        containerView.findViewById<LinearLayout>(R.id.download_info).visibility = View.GONE
    }

    private fun cancelDownload(asset: Asset) {
        remoteLibraryPresenter.cancelDownload(asset)
        // Rebinding re-registers the holder and refreshes the badge for the cancelled state.
        acquireAsset(asset)
    }
}
