/*
 * Handles a click by showing a confirmation dialog for discarding every stored edit of one asset.
 * On confirmation it logs an analytics event, clears the edits through the holder's presenter,
 * resets the shared edit-info flags and has the holder refresh the edit rows. Declining only
 * dismisses the dialog.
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

internal class ClipDetailsClickListener(
        private val holder: BaseLibraryThumbnailViewHolder,
        private val footerRes: Int,
        private val asset: Asset,
        private val assetEditInfo: Project.AssetEditInfo,
        private val removeDots: View,
        private val removeAllEdits: View
) : View.OnClickListener {

    override fun onClick(v: View) {
        val dialog = RyloDialog(holder.context)
        dialog.setHeaderIcon(R.drawable.icon_delete_media, true)
                .setTitle(R.string.reset_edits)
                .setSubtitle(R.string.discard_all_edits)
                .setFooter(footerRes)
                .setRedButton(R.string.yes_discard) {
                    // The event is built inside a GlobalScope coroutine, and Analytics.log
                    // receives the Deferred rather than a finished event.
                    Analytics.log(GlobalScope.async {
                        Analytics.MediaDiscardEditsEvent()
                    })
                    holder.presenter.removeAllStoredEdits(asset)
                    // Both flags are cleared before checkIfEditRowsNeedDisabling, which is given
                    // this same info object, so the rows reflect the discarded state.
                    assetEditInfo.hasPoints = false
                    assetEditInfo.hasEdits = false
                    holder.checkIfEditRowsNeedDisabling(assetEditInfo, removeDots, removeAllEdits)
                    dialog.dismiss()
                }
                .setBlackButton(R.string.no_wait) {
                    dialog.dismiss()
                }
                .show()
    }
}
