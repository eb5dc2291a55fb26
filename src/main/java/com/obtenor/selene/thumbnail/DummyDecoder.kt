/*
 * Checks whether a hardware AVC decoder can decode a file, given as an asset descriptor, all the
 * way to end of stream. canDecodeFile opens the file with a MediaExtractor and takes the first
 * track whose MIME type is AVC. It gives the decoder an off-screen output made of a GL texture, a
 * SurfaceTexture and a Surface. It then feeds samples in and releases decoded frames unrendered
 * until an output buffer carries the end-of-stream flag. Every object it creates is released in
 * the finally block, whatever the outcome.
 */
package com.obtenor.selene.thumbnail

import android.content.res.AssetFileDescriptor
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface

import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.GLTexture
import com.obtenor.selene.ui.media.MediaCodecHelpers
import com.obtenor.selene.ui.media.MediaCodecWithType

class DummyDecoder {

    companion object {
        private val logger = Logger(DummyDecoder::class.java)

        /**
         * Returns true only when an output buffer flagged end of stream comes back. Returns false
         * if no AVC track exists, no codec is obtained, or any step throws. The call blocks until
         * one of these happens.
         */
        fun canDecodeFile(assetFileDescriptor: AssetFileDescriptor): Boolean {
            val extractor = MediaExtractor()
            var mediaCodecWithType: MediaCodecWithType? = null
            var texture: GLTexture? = null
            var surfaceTexture: SurfaceTexture? = null
            var surface: Surface? = null
            try {
                extractor.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset,
                        assetFileDescriptor.length)
                // The break below stops the scan at the first AVC track, so any later tracks are
                // never selected.
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)

                    val type = format.getString(MediaFormat.KEY_MIME)
                    if (MediaFormat.MIMETYPE_VIDEO_AVC == type ) {
                        extractor.selectTrack(i)

                        texture = GLTexture(1, 1024, 1024) // Size does not matter, this is just dummy
                        surfaceTexture = SurfaceTexture(texture.textureId)
                        // The decoder needs an output surface, and this chain provides one that is
                        // never displayed.
                        surface = Surface(surfaceTexture)

                        mediaCodecWithType = MediaCodecHelpers.tryGetMediaCodec(
                                MediaCodecHelpers.Type.DECODER_HARDWARE,
                                type,
                                surface!!,
                                format,
                                0)
                        break
                    }
                }
                // Null here means no AVC track matched or no codec came back; the finally block
                // still releases the extractor and surfaces.
                val mediaCodec = mediaCodecWithType?.mediaCodec ?: return false
                mediaCodec.start()

                val info: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
                var sawInputEOS = false
                val inputBuffers = mediaCodec.inputBuffers
                val outputBuffers = mediaCodec.outputBuffers
                while (true) {
                    if (!sawInputEOS) {
                        // The timeout is 100 microseconds; polling input and output once per pass
                        // keeps both sides moving.
                        val inputBufIndex = mediaCodec.dequeueInputBuffer(100)
                        if (inputBufIndex >= 0) {
                            val buf = inputBuffers[inputBufIndex]
                            val sampleSize = extractor.readSampleData(buf, 0)
                            // readSampleData returns a negative size once samples run out. A size
                            // of zero also lands in the else branch, which queues an empty
                            // end-of-stream buffer so the decoder can drain.
                            if (sampleSize > 0) {
                                mediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.sampleTime, 0)
                                extractor.advance()
                            } else {
                                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEOS = true
                            }
                        }
                    }
                    val resId = mediaCodec.dequeueOutputBuffer(info, 100)
                        // The format-changed and try-again cases skip the end-of-stream check via
                        // continue. Decoded frames are released with render set to false, so
                        // nothing is drawn.
                        when (resId) {
                            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> mediaCodec.outputBuffers
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED,
                            MediaCodec.INFO_TRY_AGAIN_LATER -> continue
                            else -> mediaCodec.releaseOutputBuffer(resId, false)
                        }
                    // info holds the flags of the last buffer dequeued, so the last frame's
                    // end-of-stream flag ends the loop.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return true
                    }
                }
            } catch (e: Exception) {
                return false
            } finally {
                // The codec is released before the surface and texture it was writing into.
                mediaCodecWithType?.mediaCodec?.release()
                texture?.release()
                surfaceTexture?.release()
                surface?.release()
                extractor.release()
            }
        }

    }

}
