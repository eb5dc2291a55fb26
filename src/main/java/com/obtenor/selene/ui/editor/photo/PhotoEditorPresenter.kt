/*
 * Drives the photo editor. Once the GL surface exists, it loads the asset into a texture. On each
 * choreographer frame it binds that texture at time zero, hands the front and back presentation
 * cameras to the video view, and swaps buffers only when the view reports a draw. Rotation
 * gestures change the roll of whichever camera timeline the touch began in. Sharing builds export
 * options with a zero-to-zero trim, checks free storage against a one-second estimate, then either
 * reports the shortage or starts the export. Rendering and sharing both do nothing until the
 * texture has loaded.
 */
package com.obtenor.selene.ui.editor.photo

import android.content.Context
import android.os.Handler
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.GLTexture
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetLoader
import com.obtenor.selene.model.helper.export.MediaExporter
import com.obtenor.selene.model.mediaedits.MediaEdits
import com.obtenor.selene.ui.editor.BaseEditorPresenter
import com.obtenor.selene.ui.editor.EditorView
import com.obtenor.selene.ui.editor.video.VideoExportDialog
import com.obtenor.selene.util.RyloDirectoryUtils

class PhotoEditorPresenter(uiHandler: Handler, context: Context) : BaseEditorPresenter<EditorView>(uiHandler, context) {

    /**
     * Set by the asynchronous texture-load callback and cleared in releaseGL, so it can be null
     * both before loading finishes and after release.
     */
    private var glTexture: GLTexture? = null

    override fun onSurfaceInitialized(aspectRatio: Double) {
        super.onSurfaceInitialized(aspectRatio)

        // Load the photo in, then set up the main views
        assetLoader.loadGlTexture(glSurface, object: AssetLoader.textureLoadCallback {
            override fun onTextureLoaded(texture: GLTexture?) {
                logger.v("initGl, has texture")
                glTexture = texture

                // When a surface size is still pending, the video view is resized here, now that
                // the texture exists to size against.
                if (pendingSurfaceSize != null) {
                    resizeVideoView(context)
                }
            }
        })
    }

    fun onRotationGesture(initialX: Float, initialY: Float, rotationAngle: Double) {
        videoView?.let { videoView ->
            val insideFrontView = videoView.isInsideFrontView(initialX, initialY)
            logger.v("insideFrontView=$insideFrontView, initialX=$initialX, initialY=$initialY")
            val controller = if (insideFrontView) frontController else backController
            // rotationAngle is the per-move delta from the detector, so adding it builds up the
            // total roll. For example, deltas of 0.1 and -0.03 leave the roll 0.07 radians higher.
            controller.timeline.rollAngle += rotationAngle
            logger.v("rollAngle: ${controller.timeline.rollAngle}")
        }
    }

    override fun onScrollFadeIn() {
        // While an edit tool is open, the top menu stays hidden when scrolling fades back in.
        if (!isEditing()) {
            view?.animateTopMenuBackDown()
        }
    }

    override fun backOutEditToolsHome() {
        super.backOutEditToolsHome()
        view?.animateTopMenuBackDown()
        view?.animateBottomMenuBackUp()
    }

    override fun onChoreographerFrameCallback(renderTimeNanos: Long) {
        glSurface?.let { glSurface ->
            glTexture?.let { glTexture ->
                videoView?.let { videoView ->
                    glSurface.makeCurrent()
                    // A photo is a single frame, so both the texture and the motion-track warp are
                    // taken at time zero.
                    renderer.setTexture(glTexture, AVTime.zero())
                    videoView.setFrontCamera(frontController.presentationCamera)
                    videoView.setBackCamera(backController.presentationCamera)
                    // Buffers are swapped only when render returns true; otherwise the previously
                    // shown frame stays on screen.
                    if (videoView.render(renderer, motionTrack.warpForPts(AVTime.zero()))) {
                        glSurface.swapBuffers()
                    }
                }
            }
        }
    }

    fun sharePhoto(is360: Boolean) {
        videoView?.let { videoView ->
            glTexture?.let { glTexture ->
                val displayRotation = VideoView.getDisplayRotation(videoView.orientation)
                // Uses a zero-to-zero trim and the outro off, together with the current frontback
                // mode, tune and display rotation.
                val options = MediaExporter.Options(
                        is360,
                        false,
                        frontbackController.currentFrontbackMode,
                        MediaEdits.TrimEdit(AVTime.zero(), AVTime.zero()),
                        tuneController.currentTune,
                        VideoExportDialog.OutroOptions.OFF,
                        displayRotation,
                        getExtraExportLoggingInfo()
                )
                val composeView = getExportView(options, Asset.MediaType.PHOTO, glTexture.height)
                val outputSize = composeView.outputSize
                // Free storage is compared with the size estimated for a one-second export at the
                // compose view's output size.
                val expectedVideoLength = AVTime.initWithSeconds(1.0, 300L)
                val estimatedOutputSizeBytes = MediaExporter.getEstimatedOutputSizeBytes(expectedVideoLength, outputSize.x().toInt(), outputSize.y().toInt(), false)
                if (RyloDirectoryUtils.getBytesAvailableOnSDCard() < estimatedOutputSizeBytes) {
                    // On this branch the compose view never reaches exportMedia, so it is released
                    // here.
                    composeView.release()
                    view?.showOutOfStorageExportError()
                } else {
                    view?.showExportingMediaDialog(
                        is360,
                        false,
                        asset.mediaType,
                        options.outroOptions
                    ) {}

                    exportMedia(
                        context,
                        is360,
                        options,
                        composeView
                    )
                }
            }
        }
    }

    override fun releaseGL() {
        // The surface is made current first, so the texture is released in its own GL context even
        // when the texture is already null.
        glSurface?.makeCurrent()
        glTexture?.release()
        glTexture = null
    }

    override fun hasAnyTinyPlanet(): Boolean {
        // True as soon as either camera's FOV reaches the tiny-planet minimum; both controllers
        // are checked against the same threshold.
        return frontController.cameraFOV >= CameraTimelineController.getMinTPCameraFOV()
            || backController.cameraFOV >= CameraTimelineController.getMinTPCameraFOV()
    }
}
