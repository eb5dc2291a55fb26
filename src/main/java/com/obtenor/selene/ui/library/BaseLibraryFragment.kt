/*
 * Abstract fragment that shows a list of asset thumbnails from an adapter and presenter supplied
 * by subclasses, and swaps between that list and an empty-state view as items come and go.
 * onViewCreated wires the layout manager, item animator, scroll broadcasting and thumbnail touch
 * handling, and then registers the fragment with the presenter. Pause, resume and view destruction
 * are passed on to the presenter. LibraryView calls change the adapter and then recheck the empty
 * state. A thumbnail long press locks vertical scrolling and records its holder, so pointer moves
 * update that holder's pick location until the press ends.
 */
package com.obtenor.selene.ui.library

import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.base.BaseFragment
import com.obtenor.selene.ui.library.thumbnail.OnThumbnailTouchListener
import com.obtenor.selene.ui.library.thumbnail.adapter.BaseLibraryThumbnailAdapter
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder

import kotlinx.android.synthetic.main.fragment_library.*

abstract class BaseLibraryFragment(
        layoutId: Int,
        private val index: Int
) : BaseFragment(layoutId), LibraryView, BaseLibraryThumbnailViewHolder.Listener {

    companion object {
        /**
         * Each scroll change is posted under this name, with a Pair of this fragment's index and
         * its first visible asset as payload.
         */
        const val ListScrolledListenerNotification = "ListScrolled"
    }

    // Released and set back to null in onDestroyView.
    private var assetRefreshedHandler: NotificationCenter.ObserverHandle? = null
    protected var layoutManager: LinearLayoutManager? = null
    // Assigned in onViewCreated, so onLongPressStarted must not run before the view exists.
    private lateinit var onThumbnailTouchListener: OnThumbnailTouchListener
    // Non-null only between onLongPressStarted and onLongPressEnded, and isAlreadyThumbnailPicking
    // reports exactly that.
    private var targetViewHolder: BaseLibraryThumbnailViewHolder? = null
    // Read by the custom layout manager; false during a long press so the list holds still while a
    // thumbnail location is picked.
    private var canScrollVertically = true
    // Starts true, so checkEmptyState calls showLibrary as soon as the adapter has any items,
    // while an empty adapter triggers no call.
    var isShowingEmptyState = true
        private set

    //region Lifecycle
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        library_list.setHasFixedSize(true)

        // Anonymous subclass so the canScrollVertically flag can switch vertical scrolling off at
        // runtime.
        layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically() = canScrollVertically
        }
        library_list.itemAnimator = object : DefaultItemAnimator() {
            // Always reuse the same view holder for updates.
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder) = true
        }
        library_list.layoutManager = layoutManager
        library_list.adapter = getThumbnailAdapter()
        // Runs on every scroll change and recomputes the first visible asset each time.
        library_list.setOnScrollChangeListener { _, _, _, _, _ ->
            NotificationCenter.defaultCenter.postNotification(
                    ListScrolledListenerNotification,
                    null,
                    Pair(
                            index,
                            getFirstVisibleAsset()
                    )
            )
        }
        onThumbnailTouchListener = OnThumbnailTouchListener(
                context!!,
                object: OnThumbnailTouchListener.SwipeStartListener {
                    // Closes every visible thumbnail holder whose asset differs from the swiped
                    // one, leaving only that one open. Each child count offset is added to the
                    // first visible position, and positions without a holder give null, which
                    // filterIsInstance drops.
                    override fun onStartedToSwipe(asset: Asset?) {
                        val manager = library_list.layoutManager as LinearLayoutManager?
                        if (manager == null) return

                        (0 until manager.childCount)
                                .map { library_list.findViewHolderForAdapterPosition(it + manager.findFirstVisibleItemPosition()) }
                                .filterIsInstance<BaseLibraryThumbnailViewHolder>()
                                .filter { it.asset != asset }
                                .forEach { it.close() }
                    }

                    // Does nothing unless a long press has set targetViewHolder.
                    override fun onNewLongPressedPointerLocation(x: Float) {
                        targetViewHolder?.maybeUpdateThumbnailPickLocation(x)
                    }
                }
        )
        library_list.addOnItemTouchListener(onThumbnailTouchListener)
        // Returning true consumes every touch on the root layout.
        root_layout.setOnTouchListener { _, _ -> true } // consume all touches
        (0 until library_empty_state.childCount)
                .map { library_empty_state.getChildAt(it) }
                .forEach { it.isEnabled = false }

        // Registration comes last, so presenter callbacks into LibraryView find the list and
        // adapter already set up.
        getPresenter().onTryToAddView(this)
    }

    override fun isAlreadyThumbnailPicking() = targetViewHolder != null

    // Scrolling is locked and the holder stored before the touch listener is told, so pointer
    // updates it sends reach this holder.
    override fun onLongPressStarted(targetViewHolder: BaseLibraryThumbnailViewHolder) {
        canScrollVertically = false
        this.targetViewHolder = targetViewHolder
        onThumbnailTouchListener.onLongPressStarted()
    }

    override fun onLongPressEnded() {
        canScrollVertically = true
        targetViewHolder = null
    }

    override fun onPause() {
        getPresenter().onViewBackgrounded()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        checkEmptyState()
        getPresenter().onViewForegrounded()
    }

    override fun onDestroyView() {
        // The fragment unregisters from the presenter before super tears the views down.
        getPresenter().onTryToRemoveView()
        assetRefreshedHandler?.release()
        assetRefreshedHandler = null
        super.onDestroyView()
    }
    //endregion

    //region Presenter
    protected abstract fun getPresenter(): BaseLibraryPresenter<LibraryView>
    //endregion

    //region LibraryView
    override fun notifyDataSetChanged() {
        // The adapter may be null; in that case nothing is redrawn.
        val thumbnailAdapter = getThumbnailAdapter() ?: return
        thumbnailAdapter.notifyDataSetChanged()
    }

    override fun scrollToTop() {
        // The safe call skips scrolling when the list view lookup yields null.
        library_list?.smoothScrollToPosition(0)
    }

    // Returns null when there is no layout manager, when nothing is visible (NO_POSITION), or when
    // the adapter has no asset at that position.
    fun getFirstVisibleAsset(): Asset? {
        layoutManager?.let { manager ->
            val firstVisibleIndex = manager.findFirstVisibleItemPosition()
            if (firstVisibleIndex == RecyclerView.NO_POSITION) return null

            getThumbnailAdapter()?.getAssetAtPosition(firstVisibleIndex)?.let { asset ->
                return asset
            }
        }
        return null
    }

    override fun addAsset(asset: Asset) {
        // Like the other mutators, this throws if the subclass adapter is null.
        getThumbnailAdapter()!!.add(asset)
        checkEmptyState()
    }

    override fun addAssetToBeginning(asset: Asset) {
        getThumbnailAdapter()!!.addToBeginning(asset)
        checkEmptyState()
    }

    override fun addAllAssets(assets: List<Asset>, atIndex: Int) {
        getThumbnailAdapter()!!.addAll(assets, atIndex)

        checkEmptyState()
    }

    override fun addAllAssetsToEnd(assets: List<Asset>) {
        // Appends by inserting at itemCount; with 5 items the new assets start at index 5.
        addAllAssets(assets, getThumbnailAdapter()!!.itemCount)
    }

    override fun refreshAsset(asset: Asset) {
        getThumbnailAdapter()!!.refresh(asset)
    }

    override fun getViewholderForAsset(asset: Asset): BaseLibraryThumbnailViewHolder? {
        val index = getThumbnailAdapter()!!.getViewholderIndexForAsset(asset)
        // -1 means the asset is not in the adapter; a valid index can still give null when that
        // position has no laid-out holder.
        return if (index == -1) null else library_list.findViewHolderForAdapterPosition(index) as BaseLibraryThumbnailViewHolder?
    }

    override fun deleteAsset(asset: Asset) {
        getThumbnailAdapter()!!.delete(asset)
        checkEmptyState()
    }

    override fun getAssetForFilename(filename: String): Asset? {
        return getThumbnailAdapter()!!.getAssetForFilename(filename)
    }

    override fun deleteAllAssets(fromIndex: Int, toIndex: Int) {
        getThumbnailAdapter()!!.deleteAll(fromIndex, toIndex)
        checkEmptyState()
    }

    // Runs the adapter's recycle handling on each attached thumbnail holder before the data is
    // dropped.
    override fun clearAssets() {
        (0 until library_list.childCount)
                .map { library_list.getChildViewHolder(library_list.getChildAt(it)) }
                .forEach { if (it is BaseLibraryThumbnailViewHolder) getThumbnailAdapter()!!.onViewRecycled(it) }

        getThumbnailAdapter()!!.clear()
        checkEmptyState()
    }

    private fun checkEmptyState() {
        val thumbnailAdapter = getThumbnailAdapter()!!
        // Acts only on transitions. With 3 items while the empty state shows, it calls
        // showLibrary; with 0 items while the list shows, it calls showEmptyState. Otherwise
        // nothing happens, so MainActivity callbacks fire only on a change.
        if (thumbnailAdapter.itemCount > 0 && isShowingEmptyState) {
            showLibrary()
        } else if (thumbnailAdapter.itemCount == 0 && !isShowingEmptyState) {
            showEmptyState()
        }
    }

    // Overrides must call super so the visibilities, isShowingEmptyState and the activity callback
    // stay in step.
    @CallSuper
    protected open fun showEmptyState() {
        library_list.visibility = View.GONE
        library_empty_state.visibility = View.VISIBLE
        isShowingEmptyState = true
        (activity as? MainActivity)?.onShowingEmptyStateForTab(this)
    }

    @CallSuper
    protected open fun showLibrary() {
        library_empty_state.visibility = View.GONE
        library_list.visibility = View.VISIBLE
        isShowingEmptyState = false
        (activity as? MainActivity)?.onShowingLibraryForTab(this)
    }
    //endregion

    //region Showing/Hiding
    @CallSuper
    open fun onFragmentNowCurrent() {
        // Redraws every item when this tab becomes current.
        notifyDataSetChanged()
    }
    //endregion

    protected abstract fun getThumbnailAdapter(): BaseLibraryThumbnailAdapter<BaseLibraryThumbnailViewHolder>?
}
