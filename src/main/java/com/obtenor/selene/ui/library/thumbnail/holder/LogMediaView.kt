/*
 * Logs a media-view analytics event for one asset, recording its source, type, id, duration and
 * file size.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.util.Analytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal fun logMediaView(asset: Asset) {
    // Any asset that AssetStore does not report as local is counted as USB.
    val source = if (AssetStore.isAssetLocal(asset)) Analytics.MediaSource.LOCAL else Analytics.MediaSource.USB
    Analytics.log(GlobalScope.async {
        // The event is built inside a GlobalScope coroutine, and the raw fileSize is wrapped as a
        // ByteSize in bytes.
        Analytics.MediaViewEvent(
                source,
                asset.analyticsMediaType,
                asset.uuidString,
                asset.duration,
                ByteSize(asset.fileSize, ByteSize.Unit.BYTES))
    })
}
