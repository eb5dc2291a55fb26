/*
 * Declares the contract for the editor screen: orientation queries and locks, showing, hiding and
 * animating the tune and crop tool menus and their modified indicators, resizing the media
 * viewport, compass updates, and the export flow from progress dialog to completion, cancellation
 * and error screens. It extends BaseView and holds no state or logic of its own. Every member is
 * abstract, so implementations decide how each call is shown.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.androidcommons.ui.BaseView
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.ui.editor.controller.TuneController
import com.obtenor.selene.ui.editor.video.VideoExportDialog

interface EditorView : BaseView {

    fun getOrientation(): Int
    fun isInNormalLandscape(): Boolean
    fun isInReverseLandscape(): Boolean
    fun lockPortrait()
    fun lockLandscape()
    fun unlockOrientation()
    fun lockOrientation()
    fun closeEditor()
    fun showTuneToolsMenu()
    fun hideTuneToolsMenu()
    fun showCropToolsMenu(cropEdit: MediaEdits.CropEdit)
    fun hideCropToolsMenu()
    fun reduceMediaViewportSize()
    fun restablishMediaViewportSize()
    fun highlightTune(tuneMode: TuneController.TuneMode)
    fun showTuneModifiedIndicator()
    fun hideTuneModifiedIndicator()
    fun showTuneModeModifiedIndicator(tuneMode: TuneController.TuneMode)
    fun hideTuneModeModifiedIndicator(tuneMode: TuneController.TuneMode)
    fun highlightCrop(crop: MediaEdits.CropEdit)
    /**
     * animated defaults to false when callers pass only the ratio.
     */
    fun requestAspectRatio(aspectRatio: Double, animated: Boolean = false)
    fun showCropModifiedIndicator()
    fun hideCropModifiedIndicator()
    fun setTuneProgress(percentageValue: Int)
    fun hideEditToolsBottomMenu()
    fun showEditToolsBottomMenu()
    fun animateBottomMenuBackUp()
    fun animateBottomMenuDown()
    fun showEditToolsMenuMask()
    fun hideEditToolsMenuMask()
    fun animateEditToolsMenuBackDown()
    fun animateEditToolsTopMenuUp()
    fun animateTopMenuBackDown()
    fun animateTopMenuUp()
    fun showDismissEditsPrompt()
    fun updateCompass(viewAngleRads: Float,
                      fov: Double,
                      isTinyPlanet: Boolean)
    fun showExportingMediaDialog(is360: Boolean,
                                 hasAudio: Boolean,
                                 mediaType: Asset.MediaType,
                                 outroOptions: VideoExportDialog.OutroOptions,
                                 completion: () -> Unit)
    /**
     * minutesRemaining may be null, so implementations must cope with no remaining-time value.
     */
    fun updateExportProgress(current: Long, total: Long, minutesRemaining: Int?)
    fun onExportingMediaCancelled(assetUUID: String)
    fun showExportingCompletePreview(sharedFilePath: String, is360: Boolean)
    fun showExportingCompleteInterstitial()
    fun showErrorExportingMedia()
    fun showOutOfStorageExportError()
    fun showCompassThenHide(regionCenterX: Int, frontbackMode: Int)
    fun limitUiTo180Mode()
    fun enableNativeCrop()
    fun dismissSaveModal(assetUUID: String)
    fun onAnimateZoomModeSnapped(zoomLevel: BaseEditorPresenter.ZoomLevel)
    fun onFovChanged()
    fun resetZoomModePinchGesture()
}
