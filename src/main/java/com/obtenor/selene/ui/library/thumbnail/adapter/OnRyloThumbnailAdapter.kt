/*
 * Thumbnail adapter for the OnRylo library. It creates OnRyloThumbnailViewHolder instances wired
 * to an OnRyloLibraryPresenter and a holder listener, and it exposes that presenter both through
 * the base type and through its own type.
 */
package com.obtenor.selene.ui.library.thumbnail.adapter

import android.view.View

import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryPresenter
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import com.obtenor.selene.ui.library.thumbnail.holder.OnRyloThumbnailViewHolder

class OnRyloThumbnailAdapter(
        private val presenter: OnRyloLibraryPresenter,
        private val listener: BaseLibraryThumbnailViewHolder.Listener)
    : BaseLibraryThumbnailAdapter<OnRyloThumbnailViewHolder>() {

    /**
     * Unchecked cast, so the base adapter can call loadThumbnail and cancelThumbnailGeneration
     * through the common presenter type.
     */
    override fun getPresenter(): BaseLibraryPresenter<LibraryView> {
        return presenter as BaseLibraryPresenter<LibraryView>
    }

    override fun getViewHolder(itemView: View): OnRyloThumbnailViewHolder {
        return OnRyloThumbnailViewHolder(itemView, presenter, listener)
    }

    fun getRyloPresenter(): OnRyloLibraryPresenter {
        return presenter
    }
}
