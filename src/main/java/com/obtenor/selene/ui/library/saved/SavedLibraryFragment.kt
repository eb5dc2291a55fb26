/*
 * Shows the saved-media library screen. On creation it injects its presenter through a component
 * extended with SavedLibraryModule. It then builds a thumbnail adapter bound to that presenter and
 * returns both to the base fragment in their generic base types.
 */
package com.obtenor.selene.ui.library.saved

import android.os.Bundle
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.ui.library.BaseLibraryFragment
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.saved.di.SavedLibraryModule
import com.obtenor.selene.ui.library.thumbnail.adapter.BaseLibraryThumbnailAdapter
import com.obtenor.selene.ui.library.thumbnail.adapter.SavedThumbnailAdapter
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder
import javax.inject.Inject

class SavedLibraryFragment : BaseLibraryFragment(R.layout.fragment_library_saved, 0), SavedLibraryView {

    @Inject lateinit var presenter: SavedLibraryPresenter
    private var thumbnailAdapter: SavedThumbnailAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity!!.application as RyloApplication).component
                .plus(SavedLibraryModule())
                .inject(this)

        // Must follow injection, because the adapter is handed the injected presenter; until
        // onCreate runs, getThumbnailAdapter returns null.
        thumbnailAdapter = SavedThumbnailAdapter(presenter, this)
    }

    override fun getPresenter(): BaseLibraryPresenter<LibraryView> {
        // Widens the presenter to the generic type this override must return; generic erasure
        // means the cast is not checked at runtime.
        return presenter as BaseLibraryPresenter<LibraryView>
    }

    override fun getThumbnailAdapter(): BaseLibraryThumbnailAdapter<BaseLibraryThumbnailViewHolder>? {
        return thumbnailAdapter as BaseLibraryThumbnailAdapter<BaseLibraryThumbnailViewHolder>?
    }
}
