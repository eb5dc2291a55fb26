/*
 * Holds an ordered list of Asset objects for a RecyclerView of thumbnails and keeps that list and
 * the adapter notifications in step. Subclasses supply the presenter and the concrete view holder.
 * Binding hands the asset to the holder and asks the presenter for its thumbnail. Recycling
 * cancels that generation and resets the holder's swipe position and asset. Items are inflated
 * from list_item_thumbnail for every view type.
 */
package com.obtenor.selene.ui.library.thumbnail.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder

abstract class BaseLibraryThumbnailAdapter<VH : BaseLibraryThumbnailViewHolder> : RecyclerView.Adapter<VH>() {

    companion object {
        private val logger = Logger(BaseLibraryThumbnailAdapter::class.java)
    }

    /**
     * Backing list; each mutator below changes it and then sends the matching notify call so
     * adapter positions stay in step.
     */
    private val assetList = mutableListOf<Asset>()
    protected abstract fun getPresenter(): BaseLibraryPresenter<LibraryView>
    protected abstract fun getViewHolder(itemView: View): VH

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_thumbnail, parent, false)

        return getViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val asset = assetList[position]
        holder.acquireAsset(asset)
        getPresenter().loadThumbnail(asset, holder)
    }

    override fun onViewRecycled(holder: VH) {
        logger.v("onViewRecycled")
        holder.asset?.let {
            getPresenter().cancelThumbnailGeneration(it)
        }
        holder.clearSwipePosition()
        holder.releaseAsset()
    }

    override fun getItemCount(): Int {
        return assetList.size
    }

    fun isEmpty(): Boolean {
        return assetList.isEmpty()
    }

    fun addToBeginning(asset: Asset) {
        AssertUtils.assertTrue(!assetList.contains(asset))
        assetList.add(0, asset)
        notifyItemInserted(0)
    }

    /**
     * Keeps newest first: sorting by dateCreated in descending order places a later-created asset
     * ahead of older ones, and the insert notification uses the position after sorting. An asset
     * already present is only refreshed.
     */
    fun add(asset: Asset) {
        if (assetList.contains(asset)) {
            refresh(asset)
            return
        }
        assetList.add(asset)
        assetList.sortWith(Comparator { a1, a2 -> a2.dateCreated.compareTo(a1.dateCreated) })

        notifyItemInserted(assetList.indexOf(asset))
    }

    /**
     * No sorting or duplicate check here; the caller picks the index.
     */
    fun addAll(addedList: List<Asset>, atIndex: Int) {
        assetList.addAll(atIndex, addedList)
        notifyItemRangeInserted(atIndex, addedList.size)
    }

    fun refresh(refreshed: Asset) {
        notifyItemChanged(assetList.indexOf(refreshed))
    }

    fun getViewholderIndexForAsset(asset: Asset): Int {
        return assetList.indexOf(asset)
    }

    fun refreshAll() {
        notifyItemRangeChanged(0, assetList.size)
    }

    fun delete(asset: Asset) {
        // The index is taken before removal because removing shifts later items; an absent asset
        // produces no notification.
        val assetIndex = assetList.indexOf(asset)

        if (assetList.remove(asset)) {
            notifyItemRemoved(assetIndex)
        }
    }

    fun getAssetAtPosition(position: Int): Asset? {
        // Positions at or past the end give null.
        if (position >= assetList.size) {
            return null
        }
        return assetList[position]
    }

    /**
     * Matches the first asset whose uuidString is a case-insensitive prefix of the filename, such
     * as the uuid followed by an extension.
     */
    fun getAssetForFilename(filename: String): Asset? {
        return assetList.firstOrNull {
            filename.startsWith(it.uuidString, ignoreCase = true)
        }
    }

    /**
     * Removes positions fromIndex up to but not including toIndex; for example, 2 to 5 removes
     * three items starting at position 2.
     */
    fun deleteAll(fromIndex: Int, toIndex: Int) {
        val removedAssets = mutableListOf<Asset>()
        for (i in fromIndex until toIndex) {
            removedAssets.add(assetList[i])
        }
        assetList.removeAll(removedAssets)
        notifyItemRangeRemoved(fromIndex, toIndex - fromIndex)
    }

    fun clear() {
        assetList.clear()
        notifyDataSetChanged()
    }
}
