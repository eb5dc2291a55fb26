/*
 * Binds library cells for assets served by OnRyloLibraryPresenter and fills in the hooks that
 * RemoteThumbnailViewHolder leaves open. A tap opens the editor directly for local assets, and
 * opens it for remote ones only when there is space for the live preview cache, after pausing
 * downloads and thumbnail generation. The same local-or-space test decides whether the
 * not-downloaded mask shows. updateDownloadStatus picks the download badge icon and shows or hides
 * the download panel. All branches read the holder's shared asset and thumbnailBitmap, and do
 * nothing while asset is null.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import android.view.View
import android.widget.ImageSwitcher
import android.widget.RelativeLayout
import com.obtenor.selene.R
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryPresenter
import com.obtenor.selene.util.RyloDirectoryUtils
import com.obtenor.selene.util.setImageResourceWithTag

class OnRyloThumbnailViewHolder(itemView: View, val onRyloPresenter: OnRyloLibraryPresenter, listener: Listener) :
        RemoteThumbnailViewHolder(itemView, listener) {

    /**
     * Hands the same presenter object to base classes under the type they expect; only the raw
     * class is checked at runtime, so the generic argument is never verified.
     */
    @Suppress("UNCHECKED_CAST")
    override val presenter: BaseLibraryPresenter<LibraryView>
        get() = onRyloPresenter as BaseLibraryPresenter<LibraryView>

    /**
     * The when has no else branch, so any new media type must be given a string here before this
     * compiles.
     */
    override fun getDeleteMessageRes(assetType: Asset.MediaType): Int {
        return when (assetType) {
            Asset.MediaType.PHOTO -> R.string.remove_photo_from_rylo
            Asset.MediaType.VIDEO -> R.string.remove_video_from_rylo
        }
    }

    /**
     * With a null asset, or a remote asset and too little space for the live preview cache, a tap
     * does nothing.
     */
    override fun thumbnailContainerClickHelper() {
        asset?.run {
            if (AssetStore.isAssetLocal(this)) {
                // Local files open straight away, with downloads and thumbnail generation left
                // running.
                loadEditor(this)
            } else if (RyloDirectoryUtils.hasEnoughSpaceForLivePreviewCache(context)) {
                // Free the camera connection for the live preview before opening the editor
                onRyloPresenter.pauseDownloads()
                onRyloPresenter.cancelAllThumbnailGeneration(true)
                loadEditor(this)
            }
        }
    }

    override fun shouldDismissDeleteDialogOnCameraDisconnect(): Boolean {
        return true
    }

    override fun checkMask() {
        asset?.run {
            // Only remote assets that can't be previewed without space get the mask, and only over a thumbnail
            if (AssetStore.isAssetLocal(this) || RyloDirectoryUtils.hasEnoughSpaceForLivePreviewCache(context)) {
                containerView.findViewById<View>(R.id.not_downloaded_mask).visibility = View.GONE
            } else {
                // Without a loaded bitmap the mask stays hidden, so it never covers an empty cell.
                if (thumbnailBitmap == null) {
                    containerView.findViewById<View>(R.id.not_downloaded_mask).visibility = View.GONE
                } else {
                    containerView.findViewById<View>(R.id.not_downloaded_mask).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The debug label is just the asset's original file name.
     */
    override fun getDebugString(asset: Asset): String {
        return asset.originalFilename
    }

    /**
     * The badge shows only after the thumbnail is fetched and the presenter reports the asset
     * supported. Local shows save_success, a remote asset mid-download shows close plus the
     * progress panel, and any other remote asset shows save with the panel hidden.
     */
    override fun updateDownloadStatus() {
        asset?.run {
            // Looked up fresh on every call and passed to the support check.
            val thumbnailInfo = onRyloPresenter.getThumbnailInfoForAsset(this)
            if (hasFetchedThumbnailForAsset() && onRyloPresenter.isAssetSupported(this, thumbnailInfo)) {
                if (AssetStore.isAssetLocal(this)) {
                    containerView.findViewById<RelativeLayout>(R.id.thumbnail_download).visibility = View.VISIBLE
                    containerView.findViewById<ImageSwitcher>(R.id.thumbnail_download_state).setImageResourceWithTag(
                                            R.drawable.save_success)
                } else {
                    containerView.findViewById<RelativeLayout>(R.id.thumbnail_download).visibility = View.VISIBLE
                    // The close icon matches the base class's cell press, which cancels a download
                    // already in progress.
                    if (onRyloPresenter.isDownloadInProgressForAsset(this)) {
                        containerView.findViewById<ImageSwitcher>(R.id.thumbnail_download_state).setImageResourceWithTag(
                                                         R.drawable.close)
                        showDownloadInfo()
                    } else {
                        containerView.findViewById<ImageSwitcher>(R.id.thumbnail_download_state).setImageResourceWithTag(
                                                         R.drawable.save)
                        hideDownloadInfo()
                    }
                }
            } else {
                // The progress panel's visibility is left untouched here, only the badge is
                // hidden.
                containerView.findViewById<RelativeLayout>(R.id.thumbnail_download).visibility = View.GONE
            }
        }

    }
}
