/*
 * Defines what a library screen provides to its presenter: adding, deleting and refreshing asset
 * rows, range and bulk operations, scrolling, and lookups. Extending LifecycleOwner lets
 * getLifecycleOwner cast the attached view.
 */
package com.obtenor.selene.ui.library

import android.arch.lifecycle.LifecycleOwner

import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.library.thumbnail.holder.BaseLibraryThumbnailViewHolder

interface LibraryView : BaseView, LifecycleOwner {
    fun refreshAsset(asset: Asset)
    fun deleteAsset(asset: Asset)
    fun deleteAllAssets(fromIndex: Int, toIndex: Int)
    fun addAsset(asset: Asset)
    fun addAssetToBeginning(asset: Asset)
    fun addAllAssets(assets: List<Asset>, atIndex: Int)
    fun addAllAssetsToEnd(assets: List<Asset>)
    fun scrollToTop()
    fun clearAssets()
    fun notifyDataSetChanged()
    /**
     * Returns null when no shown asset matches.
     */
    fun getAssetForFilename(filename: String): Asset?
    fun getViewholderForAsset(asset: Asset): BaseLibraryThumbnailViewHolder?
}
