/*
 * TextureView that shows one timeline thumbnail drawn with OpenGL. Callers give it a bitmap and a
 * presentation time through setThumbnail and then call render. render creates the GLSurface on
 * this view's SurfaceTexture if there isn't one yet. It also turns the pending bitmap into a
 * GLTexture, then draws that texture with the camera the timeline gives for that time. The
 * listener is told when the SurfaceTexture becomes available. When the SurfaceTexture is
 * destroyed, the texture and surface are released, and render must create them again.
 */
package com.obtenor.selene.ui.editor.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.CameraRenderer
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.core.GLContext
import com.obtenor.selene.core.GLSurface
import com.obtenor.selene.core.GLTexture

class TimelineCellView : TextureView {

  interface TexAvailableListener {
    fun onSurfaceTextureAvailable(timelineCellView: TimelineCellView)
  }

  private var glSurface: GLSurface? = null
  private var glTexture: GLTexture? = null
  private var hasSetTransform = false
  private var thumbnail: Bitmap? = null
  private var presentationTime: AVTime? = null
  /**
   * Assigned by the constructor, so it is set before any surface callback can fire.
   */
  lateinit var listener: TexAvailableListener

  constructor(context: Context, listener: TexAvailableListener) : super(context) {
    this.listener = listener
  }

  init {
    surfaceTextureListener = object : SurfaceTextureListener {

      override fun onSurfaceTextureAvailable(t: SurfaceTexture?, width: Int, height: Int) {
        listener.onSurfaceTextureAvailable(this@TimelineCellView)
      }

      override fun onSurfaceTextureUpdated(t: SurfaceTexture?) {}

      // The surface is made current before the texture is released, so the texture is deleted in
      // its own GL context. Returning true lets the TextureView release the SurfaceTexture.
      override fun onSurfaceTextureDestroyed(texture: SurfaceTexture?): Boolean {
        logger.v("onSurfaceTextureDestroyed")
        glSurface?.let {
          it.makeCurrent()
          glTexture?.let {
            it.release()
            glTexture = null
          }
          it.release()
          glSurface = null
        }
        thumbnail = null
        return true
      }

      override fun onSurfaceTextureSizeChanged(t: SurfaceTexture?, width: Int, height: Int) {}
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    logger.v("onSizeChanged: new width=$w and new height=$h")
    if (!hasSetTransform) {
      val matrix = Matrix()
      // Flips the image vertically around its middle row to undo GL's bottom-left origin. The flag
      // keeps this to the first size change only.
      matrix.setScale(1f, -1f, 0f, (h / 2).toFloat())
      setTransform(matrix)
      hasSetTransform = true
    }
  }

  fun clearSurfaceView() {
    glSurface?.let {
      it.makeCurrent()
      // Shows a translucent black placeholder. Dropping the texture means nothing more is drawn
      // until a new thumbnail is set.
      it.frameBuffer.fillWithColor(0f, 0f, 0f, 0.6f)
      it.swapBuffers()
      thumbnail = null
      glTexture?.release()
      glTexture = null
    }
  }

  fun setThumbnail(thumb: Bitmap, pts: AVTime) {
    thumbnail = thumb
    presentationTime = pts
  }

  /**
   * Draws nothing until a surface exists, a thumbnail has been uploaded and a presentation time
   * has been set.
   */
  fun render(glContext: GLContext, renderer: CameraRenderer, timeline: CameraTimeline) {
    lazyLoadGl(glContext)
    glSurface?.let {
      glTexture?.let {
        presentationTime?.let { presentationTime ->
          glSurface!!.makeCurrent()
          renderer.setTexture(glTexture!!, presentationTime)
          renderer.setCamera(timeline.cameraForTime(presentationTime))
          renderer.renderTo(glSurface!!.frameBuffer)
          glSurface!!.swapBuffers()
        }
      }
    }
  }

  // Execute delayed tasks when surface becomes ready
  private fun lazyLoadGl(glContext: GLContext) {
    surfaceTexture?.let {
      if (glSurface == null) {
        glSurface = GLSurface(glContext, it)
      }
      thumbnail?.let {
        glSurface!!.makeCurrent()
        if (glTexture == null) {
          glTexture = GLTexture(it)
        } else {
          glTexture!!.loadFromBitmap(thumbnail!!)
        }
        // Clearing the pending bitmap lets later renders reuse the uploaded texture instead of
        // loading it again.
        thumbnail = null
      }
    }
  }

  companion object {
    val logger = Logger(TimelineCellView::class.java)
  }
}
