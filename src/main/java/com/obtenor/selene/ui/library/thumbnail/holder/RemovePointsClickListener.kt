/*
 * A click builds a confirmation dialog for discarding an asset's stored points. Confirming logs an
 * analytics event, removes the keyframes through the holder's presenter, closes the dialog and
 * re-evaluates which edit rows stay enabled. Declining only closes the dialog.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import android.view.View
import com.obtenor.selene.R
import com.obtenor.selene.core.Project
import com.obtenor.selene.model.Asset
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.util.Analytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal class RemovePointsClickListener(
    private val holder: BaseLibraryThumbnailViewHolder,
    private val asset: Asset,
    private val assetEditInfo: Project.AssetEditInfo,
    private val removeDots: View,
    private val removeAllEdits: View

) : View.OnClickListener  {
    override fun onClick(v: View?) {
        // A new dialog is built on every click.
        val ryloDialog = RyloDialog(holder.context)

        ryloDialog.setHeaderIcon(R.drawable.icon_delete_media, true)
            .setTitle(R.string.reset_points)
            .setSubtitle(R.string.discard_all_points)
            .setFooter(R.string.video_restored)
            .setRedButton(R.string.yes_discard) {
                // The event is built in a GlobalScope coroutine, and Analytics.log receives the
                // Deferred rather than a finished event.
                Analytics.log(GlobalScope.async { createMediaDiscardKeyframesEvent() })
                holder.presenter.removeStoredKeyframes(asset)
                ryloDialog.dismiss()
                // Cleared before the row check so the rows are judged as having no points.
                assetEditInfo.hasPoints = false
                holder.checkIfEditRowsNeedDisabling(assetEditInfo, removeDots, removeAllEdits)
            }
            .setBlackButton(R.string.no_wait) {
                ryloDialog.dismiss()
            }.show()
    }
}
