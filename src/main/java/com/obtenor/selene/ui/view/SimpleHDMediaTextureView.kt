/*
 * Plays one video file on a loop inside this TextureView, scaled to keep the video's proportions
 * and centered. setFilepath installs a surface listener. When the texture becomes available, the
 * player gets the path and a Surface wrapping it, is prepared synchronously, and starts looping,
 * and a tap toggles pause. The prepared flag is set after prepare and cleared when the texture is
 * destroyed, and it decides whether the foreground and background calls touch the player.
 * adjustAspectRatio runs after playback starts and on every size change, reading the dimensions
 * from the file itself.
 */
package com.obtenor.selene.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

import com.obtenor.androidcommons.util.Logger

import java.io.IOException

class SimpleHDMediaTextureView : TextureView {

    val logger = Logger(SimpleHDMediaTextureView::class.java)

    val player = MediaPlayer()

    private var surface: Surface? = null

    /**
     * True only between a successful prepare and the texture's destruction, so onViewForegrounded
     * and onViewBackgrounded do nothing before the first prepare or after teardown.
     */
    private var prepared = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun setFilepath(sharedFilePath: String) {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture?, surfaceWidth: Int, surfaceHeight: Int) {
                adjustAspectRatio(sharedFilePath)
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture?) {
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture?): Boolean {
                // reset returns the player to its idle state so setDataSource can be called again
                // when a new texture arrives; returning true lets the TextureView release its
                // SurfaceTexture.
                player.reset()
                prepared = false
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture?, surfaceWidth: Int, surfaceHeight: Int) {
                if (surfaceTexture != null) {
                    try {
                        player.setDataSource(sharedFilePath)
                        surface = Surface(surfaceTexture)
                        player.setSurface(surface)
                        // If this throws IOException, every later step is skipped, so prepared
                        // stays false and no tap handler is set.
                        player.prepare()
                        prepared = true
                        player.seekTo(0)
                        player.isLooping = true
                        player.start()
                        adjustAspectRatio(sharedFilePath)
                        setOnClickListener {
                            if (player.isPlaying) {
                                player.pause()
                            } else {
                                player.start()
                            }
                        }
                    } catch (e: IOException) {
                        logger.e(e)
                    }

                }
            }
        }
    }

    fun onViewForegrounded() {
        if (prepared) {
            player.start()
        }
    }

    fun onViewBackgrounded() {
        if (prepared) {
            player.pause()
        }
    }

    // scales the texture so the video keeps its aspect ratio, centered in the view
    private fun adjustAspectRatio(sharedFilePath: String) {
        // -1 marks a missing dimension; if either value cannot be read, the transform is left as
        // it is.
        var videoWidth = -1
        var videoHeight = -1
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(sharedFilePath)
            // A null or non-numeric metadata value makes Integer.valueOf throw
            // NumberFormatException, which the IllegalArgumentException branch catches.
            videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        } catch (e: IOException) {
            logger.e(e)
        } catch (e: IllegalArgumentException) {
            logger.e(e)
        } finally {
            retriever.release()
        }

        if (videoWidth != -1 && videoHeight != -1) {
            val viewWidth = width
            val viewHeight = height
            val aspectRatio = videoHeight.toDouble() / videoWidth

            // For a 1080x1920 view and a 1920x1080 video, the ratio is 0.5625; 1920 > 607.5, so
            // the result is (1080, 607) and the offsets are 0 and 656.5.
            val scaled =
                if (viewHeight > (aspectRatio * viewWidth)) {
                    // limited by narrow width; restrict height
                    Pair(viewWidth, (viewWidth * aspectRatio).toInt())
                } else {
                    // limited by short height; restrict width
                    Pair((viewHeight / aspectRatio).toInt(), viewHeight)
                }
            val scaledX = scaled.first
            val scaledY = scaled.second
            val xoff = (viewWidth - scaledX) / 2f
            val yoff = (viewHeight - scaledY) / 2f

            val txform = Matrix() // Might need to take e.g. orientation into account here...
            getTransform(txform)
            // The factors are relative to the view size because the texture is otherwise stretched
            // to fill the view; setScale replaces what getTransform loaded, so the final matrix is
            // this scale followed by the centering translation.
            txform.setScale(scaledX / viewWidth.toFloat(), scaledY / viewHeight.toFloat())
            txform.postTranslate(xoff, yoff)
            setTransform(txform)
        }
    }
}
