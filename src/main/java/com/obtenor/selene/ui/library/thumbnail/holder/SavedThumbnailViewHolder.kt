/*
 * Adapts the base library thumbnail holder for the saved tab. It exposes the saved presenter as
 * the base presenter, picks the remove-from-phone text by media type, and keeps the delete dialog
 * open when the camera disconnects. Each time an asset is bound it puts the download views into
 * the not-backed-up state. A thumbnail tap opens the editor.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import android.view.View
import android.widget.ImageSwitcher
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.saved.SavedLibraryPresenter
import com.obtenor.selene.util.setImageResourceWithTag

/**
 * Customizes [BaseLibraryThumbnailViewHolder] for the saved library tab.
 */
class SavedThumbnailViewHolder(itemView: View, val savedPresenter: SavedLibraryPresenter, listener: BaseLibraryThumbnailViewHolder.Listener)
  : BaseLibraryThumbnailViewHolder(itemView, listener) {

  /**
   * The cast only fits the base class's generic signature; the type argument is erased, so it is
   * not checked at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  override val presenter: BaseLibraryPresenter<LibraryView> get() = savedPresenter as BaseLibraryPresenter<LibraryView>

  override fun getDebugString(asset: Asset): String = asset.uuidString

  override fun shouldDismissDeleteDialogOnCameraDisconnect() = false

  /**
   * The `when` must cover every MediaType, so adding a type breaks compilation here until it gets
   * a message.
   */
  override fun getDeleteMessageRes(assetType: Asset.MediaType) = when (assetType) {
    Asset.MediaType.PHOTO -> R.string.remove_photo_from_phone
    Asset.MediaType.VIDEO -> R.string.remove_video_from_phone
  }

  override fun acquireAsset(asset: Asset) {
    super.acquireAsset(asset)
    // Runs after super, so this state is applied last on every bind.
    setNotBackedUpUiState()
  }

  override fun thumbnailContainerClickHelper() {
    // Does nothing while no asset is bound.
    asset?.let { loadEditor(it) }
  }

  private fun setNotBackedUpUiState() {
    // The download views below are hidden, and their duration text is cleared.
    containerView.findViewById<ImageSwitcher>(R.id.thumbnail_download_state).setImageResourceWithTag(R.drawable.qa_backup)
    containerView.findViewById<TextView>(R.id.thumbnail_download_duration).text = ""
    containerView.findViewById<TextView>(R.id.thumbnail_download_duration).visibility = View.GONE
    containerView.findViewById<RelativeLayout>(R.id.thumbnail_download).visibility = View.GONE
  }
}
