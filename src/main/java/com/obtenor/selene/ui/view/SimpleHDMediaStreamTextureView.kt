/*
 * TextureView that plays a looping video from a URI with its own MediaPlayer and scales the
 * picture so the video fills the view at its own aspect ratio, cropping what overflows.
 * setMediaUri installs the surface and prepare listeners; once a SurfaceTexture is available a
 * Surface is made and the player is given the source and prepared asynchronously. When prepared,
 * it seeks to the saved position, loops, starts if the view is foregrounded and toggles play and
 * pause on click. onViewBackgrounded saves the position and resets the player, and
 * onViewForegrounded sets it up again if a Surface exists. Status changes go to the
 * PlaybackListener.
 */
package com.obtenor.selene.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.obtenor.androidcommons.util.Logger
import java.io.IOException
import java.util.HashMap

class SimpleHDMediaStreamTextureView : TextureView {
    /**
     * While false, a freshly prepared player is not started.
     */
    internal var isForegrounded = true
    val logger = Logger(SimpleHDMediaStreamTextureView::class.java)

    val player : MediaPlayer = MediaPlayer()
    var playbackListener: PlaybackListener? = null
    var currentSurface: Surface? = null
    var mediaUri: Uri? = null
    /**
     * Position saved by onViewBackgrounded and sought to after every prepare; 0 until the first
     * backgrounding.
     */
    var currentTimeMillis : Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context,
                attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    private fun setupPlayerDataSource() {
        // Does nothing until a URI and a Surface are both set, so it only has an effect once
        // setMediaUri has run and a texture is available.
        val context = context ?: return
        val mediaUri = mediaUri ?: return
        val currentSurface = currentSurface ?: return
        try {
            player.setDataSource(context, mediaUri)
            player.setSurface(currentSurface)
            playbackListener?.onPlaybackStatusChanged(PlaybackStatus.PREPARING)
            // Preparation finishes in the OnPreparedListener installed by setMediaUri.
            player.prepareAsync()
        } catch (e : IOException) {
            logger.e(e)
        }
    }

    fun setMediaUri(uri : Uri, listener: PlaybackListener) {
        mediaUri = uri
        playbackListener = listener

        // The surface listener is installed only here, so no Surface is made for the player before
        // setMediaUri.
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                adjustAspectRatio(uri)
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                // reset puts the player back to idle, so a new data source can be set when a
                // surface returns.
                player.reset()
                currentSurface?.release()
                currentSurface = null
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                surface?.let {
                    currentSurface = Surface(surfaceTexture)
                    setupPlayerDataSource()
                }
            }
        }

        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                playbackListener?.onPlaybackStatusChanged(PlaybackStatus.PREPARED)
                // Resumes where backgrounding left off, or at 0 on the first prepare.
                player.seekTo(currentTimeMillis)
                player.isLooping = true
                if (isForegrounded) {
                    player.start()
                }
                adjustAspectRatio(uri)
                // The click listener is set only once preparation is done, so clicks before that
                // do not toggle playback.
                setOnClickListener {
                    if (player.isPlaying) {
                        player.pause()
                        playbackListener?.onPlaybackStatusChanged(PlaybackStatus.PAUSED)
                    } else {
                        player.start()
                        playbackListener?.onPlaybackStatusChanged(PlaybackStatus.PLAYING)
                    }
                }
            }
        })
    }

    fun onViewForegrounded() {
        isForegrounded = true
        currentSurface?.let {
            setupPlayerDataSource()
        }
    }

    fun onViewBackgrounded() {
        isForegrounded = false
        // The position is read before reset, which would discard it.
        currentTimeMillis = player.currentPosition
        player.reset()
    }

    private fun getActualAspectRatio(url: String): Float? {
        val retriever = MediaMetadataRetriever()
        try {
            // The URI string is opened as a URL with an empty header map.
            retriever.setDataSource(url, HashMap<String, String>())
            val width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            val height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            // Width over height, so 1920x1080 metadata gives about 1.78. Missing metadata makes
            // parseInt throw NumberFormatException, which the IllegalArgumentException catch
            // handles.
            return width.toFloat() / height
        } catch(e : IOException) {
            logger.e(e)
        } catch(e : IllegalArgumentException) {
            logger.e(e)
        } finally {
            // The retriever is released on every path, success or failure.
            retriever.release()
        }
        // null makes adjustAspectRatio leave the current transform unchanged.
        return null
    }

    internal fun adjustAspectRatio(uri : Uri) {
        val matrix = Matrix()

        val actualRatio = getActualAspectRatio(uri.toString()) ?: return
        val viewRatio : Float = width.toFloat() / height

        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        // If the view is wider than the video, scale to the view's width and crop top and bottom;
        // else scale to its height and crop the sides. For a 1080x1920 view (0.56) and a 1.78
        // video: scaledWidth 1920×1.78≈3413, offset≈1167, so the frame spans x from -1167 to 2246
        // and only its centre shows.
        if (viewRatio > actualRatio) {
            val scaledHeight = width / actualRatio
            val offset = (scaledHeight - height) / 2f
            matrix.setRectToRect(viewRect, RectF(0f, -offset, width.toFloat(), scaledHeight - offset), Matrix.ScaleToFit.FILL)
            setTransform(matrix)
        } else {
            val scaledWidth = height * actualRatio
            val offset = (scaledWidth - width) / 2f
            matrix.setRectToRect(viewRect, RectF(-offset, 0f, scaledWidth - offset, height.toFloat()), Matrix.ScaleToFit.FILL)
            setTransform(matrix)
        }
    }

    enum class PlaybackStatus {
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED
    }

    interface PlaybackListener {
        fun onPlaybackStatusChanged(status: PlaybackStatus)
    }
}
