package com.obtenor.selene.ui.library.thumbnail.adapter

import android.view.View

import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.saved.SavedLibraryPresenter
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import com.obtenor.selene.ui.library.thumbnail.holder.SavedThumbnailViewHolder

/**
 * Thumbnail adapter for the saved library. It creates SavedThumbnailViewHolder instances wired to
 * a SavedLibraryPresenter and a holder listener, and it exposes that presenter both through the
 * base type and through its own type.
 */
class SavedThumbnailAdapter(
        private val presenter: SavedLibraryPresenter,
        private val listener: BaseLibraryThumbnailViewHolder.Listener)
    : BaseLibraryThumbnailAdapter<SavedThumbnailViewHolder>() {

    /**
     * Unchecked cast, so the base adapter can call loadThumbnail and cancelThumbnailGeneration
     * through the common presenter type.
     */
    override fun getPresenter(): BaseLibraryPresenter<LibraryView> {
        return presenter as BaseLibraryPresenter<LibraryView>
    }

    override fun getViewHolder(itemView: View): SavedThumbnailViewHolder {
        return SavedThumbnailViewHolder(itemView, presenter, listener)
    }

    fun getSavedPresenter(): SavedLibraryPresenter {
        return presenter
    }
}
