/*
 * Renders one still image through the camera GL pipeline into an offscreen surface of the output
 * size and returns it as a Bitmap. The constructor retains the motion track and makes the surface
 * current. It then uploads the input bitmap to a texture and configures a renderer with optical
 * flow, LUT and the given color adjustments. Either render or renderThreeSixty is then called.
 * Each draws at time zero, then releases the renderer, texture, surface, context and motion track,
 * so nothing is left to render with afterwards.
 */
package com.obtenor.selene.model.helper.export

import android.graphics.Bitmap

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.selene.core.Camera
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.core.ColorAdjustments
import com.obtenor.selene.core.GLContext
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.GLTexture
import com.obtenor.selene.core.MotionTrack
import com.obtenor.selene.core.VideoView
import com.obtenor.selene.util.BitmapUtils

class PhotoExporterSurface(
  private val motionTrack: MotionTrack,
  inputBitmap: Bitmap, outputWidth: Int, outputHeight: Int,
  private val frontbackMode: Int,
  colorAdjustments: ColorAdjustments,
  private val displayRotation: Int,
  private val frontTimeline: CameraTimeline,
  private val backTimeline: CameraTimeline) {

  private val glContext = GLContext()
  private val glSurface = GLSurface(glContext, outputWidth, outputHeight)
  private val glTexture: GLTexture
  private val cameraRenderer: CameraRenderer

  init {
    // Balanced by motionTrack.release() at the end of both render methods.
    motionTrack.retain()

    glSurface.makeCurrent()
    glTexture = GLTexture(inputBitmap)
    // The caller's bitmap is recycled here, so it must not be used after construction.
    inputBitmap.recycle()

    cameraRenderer = CameraRenderer("rgba", motionTrack.camera)
    cameraRenderer.setOpticalFlowEnabled(true)
    cameraRenderer.setLutEnabled(true)
    cameraRenderer.setColorAdjustments(colorAdjustments)
  }

  fun render(): Bitmap {
    glSurface.makeCurrent()
    cameraRenderer.setTexture(glTexture, AVTime.zero())

    val videoView = VideoView(glSurface.frameBuffer)
    videoView.setFrontbackMode(frontbackMode)
    videoView.setOrientation(VideoView.getOrientation(displayRotation))
    videoView.frontCamera = frontTimeline.cameraForTime(AVTime.zero())
    videoView.backCamera = backTimeline.cameraForTime(AVTime.zero())

    videoView.render(cameraRenderer, motionTrack.warpForPts(AVTime.zero()))
    videoView.release()
    cameraRenderer.release()
    glTexture.release()

    // Only this path flips the framebuffer bitmap vertically; renderThreeSixty returns it
    // unflipped.
    val bitmap = BitmapUtils.verticallyFlipBitmap(glSurface.frameBuffer.bitmap)
    glSurface.release()
    glContext.release()
    motionTrack.release()

    return bitmap
  }

  fun renderThreeSixty(): Bitmap {
    glSurface.makeCurrent()
    cameraRenderer.setTexture(glTexture, AVTime.zero())

    // camera type 1 renders the full 360 view
    cameraRenderer.setCamera(Camera(Camera.TYPE_ATLAS))

    // Draws straight to the framebuffer without a VideoView, so the front/back mode, orientation
    // and timelines do not apply here.
    cameraRenderer.renderTo(glSurface.frameBuffer, motionTrack.warpForPts(AVTime.zero()))

    cameraRenderer.release()
    glTexture.release()

    val bitmap = glSurface.frameBuffer.bitmap
    glSurface.release()
    glContext.release()
    motionTrack.release()

    return bitmap
  }
}
