/*
 * Adds paging, refilling after deletion and an unsupported-video dialog to a library screen whose
 * presenter must be a RemoteLibraryPresenter. Scrolling down to the last item asks the presenter
 * for more items through fillOutLibrary. A deletion that leaves fewer than half a page of items
 * also calls fillOutLibrary. Subclasses supply libraryList and a presenter of that type, or the
 * casts to RemoteLibraryPresenter throw.
 */
package com.obtenor.selene.ui.library.cloud

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.obtenor.selene.R
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.library.BaseLibraryFragment
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.remote.RemoteLibraryPresenter
import com.obtenor.selene.ui.library.remote.RemoteLibraryView
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.util.ViewUtils

abstract class RemoteLibraryFragment(layoutId: Int, index: Int) : BaseLibraryFragment(layoutId, index) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // libraryList is only readable once the view exists, so the listener is attached here
        // rather than earlier.
        libraryList.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                layoutManager?.let {
                    // Only downward scrolls are checked; upward scrolls and pure horizontal
                    // movement never request more items.
                    if(dy > 0) {
                        val childCount = it.childCount
                        val totalItemCount = it.itemCount
                        // For example, 10 children on screen with the first visible at position 40
                        // and 50 items in total gives 50 >= 50, which triggers a load.
                        val pastVisibleItems = it.findFirstVisibleItemPosition()

                        // Load the next page once the end of the list is visible
                        if(childCount + pastVisibleItems >= totalItemCount) {
                            val remotePresenter = getPresenter() as RemoteLibraryPresenter<RemoteLibraryView>
                            remotePresenter.fillOutLibrary()
                        }
                    }
                }
            }
        })
    }

    override fun deleteAsset(asset: Asset) {
        super.deleteAsset(asset)

        val remotePresenter = getPresenter() as RemoteLibraryPresenter<RemoteLibraryView>
        // With a pageSize of 20, a refill starts once fewer than 10 items remain; integer division
        // makes 21 also give 10.
        if(layoutManager!!.itemCount < remotePresenter.pageSize / 2) {
            remotePresenter.fillOutLibrary()
        }
    }

    /**
     * Does nothing when the fragment is not attached, because context is then null.
     */
    protected fun showUnsupportedCompatDialog() {
        context?.run {
            val unsupportedCompatDialog = RyloDialog(this)
            val unsupportedMediaRemoteContent = layoutInflater.inflate(R.layout.unsupported_video_on_remote_dialog, null)

            unsupportedMediaRemoteContent.findViewById<View>(R.id.download_rylo_mac).setOnClickListener {
                ViewUtils.launchWebsiteURL("https://www.vendor.example/apps", this)
            }

            with(unsupportedCompatDialog) {
                setHeaderIcon(R.drawable.unsupported, true)
                setTitle(R.string.unsupported_videos)
                setContent(unsupportedMediaRemoteContent)
                // "Show me anyways" tells the presenter to include unsupported media, then closes
                // the dialog; the red button only closes it.
                setBlackButton(R.string.show_me_anyways) {
                    (getPresenter() as RemoteLibraryPresenter<RemoteLibraryView>).showUnsupportedMedia()
                    unsupportedCompatDialog.dismiss()
                }
                setRedButton(R.string.close) { unsupportedCompatDialog.dismiss() }
                show()
            }
        }
    }

    // Abstract/Interface expects

    protected abstract val libraryList: RecyclerView
}
