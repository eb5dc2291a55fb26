/*
 * Photo editor screen built on BaseEditorActivity. It supplies the photo surface, mime type,
 * bottom-menu anchor and out-of-storage text that the base class asks for. Its share button opens
 * a dialog where the user picks a 360 or cropped export, and that choice is passed to the
 * presenter's sharePhoto. The first-run overlay runs as a timed coroutine that hides the normal
 * menus and blocks touches until everything has faded in.
 */
package com.obtenor.selene.ui.editor.photo

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obtenor.selene.R
import com.obtenor.selene.RyloApplication
import com.obtenor.selene.model.Asset
import com.obtenor.selene.nux.NuxUtils
import com.obtenor.selene.ui.editor.BaseEditorActivity
import com.obtenor.selene.ui.editor.EditorSurfaceView
import com.obtenor.selene.ui.editor.photo.di.PhotoEditorModule
import com.obtenor.selene.ui.editor.video.VideoExportDialog
import com.obtenor.selene.util.ViewUtils
import android.view.View
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PhotoEditorActivity : BaseEditorActivity(R.layout.activity_editor_photo) {

    @Inject override lateinit var presenter: PhotoEditorPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as RyloApplication).component.plus(PhotoEditorModule()).inject(this)
        super.onCreate(savedInstanceState)

        findViewById<ImageView>(R.id.share_button).setOnClickListener {
            onShareButtonClick()
        }
    }

    override val editorSurfaceView: EditorSurfaceView get() {
        return findViewById<PhotoSurfaceView>(R.id.photo)
    }

    override val mimeType: MediaMimeType get() {
        return MediaMimeType.PHOTO
    }

    override val baseViewForBottomToolMenus: View get() {
        return findViewById<View>(R.id.timeline)
    }

    override val outOfStorageSubtitle: Int get() {
        return R.string.make_room_photo
    }

    @SuppressLint("InflateParams")
    private fun onShareButtonClick() {
        val dialog = immersiveRyloDialog
        val dialogView = layoutInflater.inflate(R.layout.dialog_export_photo, null)
        val photoImage = dialogView.findViewById<ImageView>(R.id.photo_image)
        val photoLabel = dialogView.findViewById<TextView>(R.id.photo_label)
        // The flag is shared by the row's click listener and the Continue lambda. It starts false,
        // so Continue exports a cropped photo unless the row was tapped an odd number of times.
        var is360Export = false
        dialogView.findViewById<View>(R.id.photo_row).setOnClickListener {
            // Each tap flips the flag and swaps the icon and label to match: one tap selects 360,
            // a second tap goes back to cropped.
            is360Export = !is360Export
            if (is360Export) {
                photoImage.setImageResource(R.drawable.icon_crop_360)
                photoLabel.text = getText(R.string.three_sixty_photo)
            } else {
                photoImage.setImageResource(R.drawable.icon_crop_hd)
                photoLabel.text = getText(R.string.cropped_photo)
            }
        }

        dialog.setTitle(R.string.save)
            .setContent(dialogView)
            .setRedButton(R.string.continue_text) {
                // Continue hands the current choice to the presenter and then closes the dialog.
                // Close only dismisses, with no export.
                presenter.sharePhoto(is360Export)
                dialog.dismiss()
            }
            .setBlackButton(R.string.close) {
                dialog.dismiss()
            }
            .show()
    }

    override fun showExportingMediaDialog(
        is360: Boolean,
        hasAudio: Boolean,
        mediaType: Asset.MediaType,
        outroOptions: VideoExportDialog.OutroOptions,
        completion: () -> Unit) {

        // The message is always worded for a photo, whatever mediaType was passed in. The passed
        // mediaType is still forwarded to the dialog builder.
        val message = ViewUtils.getExportingMediaMessage(this, is360, hasAudio, Asset.MediaType.PHOTO, outroOptions)
        val title = resources.getString(R.string.saving_photo)
        createExportingDialogViewIfNecessary(title, message, mediaType, completion)
    }

    override fun showNuxOverlay() {
        // The delays stagger the reveal inside a coroutine: title and subtitle fade in at 600 ms,
        // the top menu at 1800 ms, and its labels at 3000 ms.
        launch {
            // While the reveal plays, this listener swallows every touch, so taps neither reach
            // the editor beneath nor close the overlay early.
            findViewById<RelativeLayout>(R.id.nux_editor_container).setOnTouchListener { _, _ ->
                // Consume all touch events when the overlay is active
                true
            }

            // Hide top menu/bottom bar for NUX
            findViewById<LinearLayout>(R.id.top_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.GONE

            findViewById<RelativeLayout>(R.id.nux_editor_container).visibility = View.VISIBLE

            delay(600)
            ViewUtils.fadeInSlow(findViewById(R.id.nux_editor_photo_title))
            ViewUtils.fadeInSlow(findViewById(R.id.nux_editor_photo_subtitle))

            delay(1200)
            ViewUtils.fadeInSlow(findViewById(R.id.nux_top_menu))

            delay(1200)
            // After this last fade, the swallowing listener is replaced by a dismissing one, so a
            // touch can only close the overlay once everything is shown.
            ViewUtils.fadeInSlow(findViewById(R.id.nux_top_menu_labels))

            // A touch on the overlay dismisses it
            findViewById<RelativeLayout>(R.id.nux_editor_container).setOnTouchListener { _, _ ->
                NuxUtils.incrementCompletionCountEditorNux(this@PhotoEditorActivity)
                ViewUtils.fadeOut(findViewById(R.id.nux_editor_container))

                // Turn touch off and show main menus
                findViewById<RelativeLayout>(R.id.nux_editor_container).setOnTouchListener(null)
                findViewById<LinearLayout>(R.id.top_menu).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.bottom_bar).visibility = View.VISIBLE
                // Returning true consumes the dismissing touch so it is not also handled by the
                // editor underneath.
                true
            }
        }
    }
}
