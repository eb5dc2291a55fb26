/*
 * Finds a codec for a MIME type and a requested kind (encoder or decoder, software or hardware),
 * then creates and configures it. Before configuring, it lowers the format's bitrate to the
 * codec's maximum. Both public entry points pass through one helper, and only the asynchronous one
 * supplies a callback and handler. On success the result carries the codec, its requested type and
 * its largest supported size. A creation or configuration error releases the codec and yields
 * null, and the hardware-encoder guard also yields null, but a MIME type with no matching codec
 * throws.
 */
package com.obtenor.selene.ui.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Handler
import android.view.Surface
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.device.DeviceCompatUtils
import java.io.IOException
import kotlin.math.min

class MediaCodecHelpers {
  enum class Type {
    DECODER_SOFTWARE,
    DECODER_HARDWARE,
    ENCODER_SOFTWARE,
    ENCODER_HARDWARE;

    fun isSoftware(): Boolean {
      return this == DECODER_SOFTWARE || this == ENCODER_SOFTWARE
    }

    fun isEncoder(): Boolean {
      return this == ENCODER_SOFTWARE || this == ENCODER_HARDWARE
    }
  }

  companion object {
    private val logger = Logger(MediaCodecHelpers::class.java)

    /**
     * With a null callback and handler, the helper skips setCallback, so the codec runs in
     * synchronous mode.
     */
    fun tryGetMediaCodec(codecType: Type, mime: String, surface: Surface?, mediaFormat: MediaFormat, flags: Int): MediaCodecWithType? {
      return tryGetMediaCodecHelper(codecType, mime, surface, mediaFormat, flags, null, null)
    }

    fun tryGetAsynchronousMediaCodec(codecType: Type, mime: String, surface: Surface?, mediaFormat: MediaFormat, flags: Int, callback: MediaCodec.Callback, handler: Handler): MediaCodecWithType? {
      return tryGetMediaCodecHelper(codecType, mime, surface, mediaFormat, flags, callback, handler)
    }

    private fun tryGetMediaCodecHelper(codecType: Type, mime: String, surface: Surface?, mediaFormat: MediaFormat, flags: Int, callback: MediaCodec.Callback?, handler: Handler?): MediaCodecWithType? {
      // This call sits outside the try, so the RuntimeException from getCodecName for an unmatched
      // MIME type reaches the caller instead of becoming null.
      val codecName = getCodecName(codecType, mime)
      logger.i("initializing codec: $codecName  for $codecType")

      // no hardware encoder on devices limited to a single concurrent 3K decoder
      if (codecType == Type.ENCODER_HARDWARE && DeviceCompatUtils.concurrent3KDecoders == 1) {
        // No codec exists yet at this point, so nothing needs releasing.
        return null
      }

      // Declared outside the try so the catch blocks can release a codec that was created before
      // the failure.
      var codec: MediaCodec? = null
      try {
        codec = MediaCodec.createByCodecName(codecName)

        // getting max bitrate and dimensions supported by this codec
        val codecInfo = codec.codecInfo
        val capabilities = codecInfo.getCapabilitiesForType(mime)
        val videoCapabilities = capabilities.videoCapabilities
        val bitrateRange = videoCapabilities.bitrateRange
        val maxBitrate = bitrateRange.upper
        // Each axis takes its own upper bound, chosen independently of the other.
        val maxDimensions = Vector2D(videoCapabilities.supportedWidths.upper.toDouble(), videoCapabilities.supportedHeights.upper.toDouble())

        // This changes the caller's format. For example, a requested 20,000,000 with a maximum of
        // 12,000,000 becomes 12,000,000. A format without a bitrate is left as it is.
        if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
          // cap bitrate to maximum supported
          mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,
              min(maxBitrate, mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE)))
        }

        // The callback is attached before configure, and only when both a callback and a handler
        // are given.
        if (callback != null && handler != null) {
          codec.setCallback(callback, handler)
        }

        codec.configure(mediaFormat, surface, null, flags)
        return MediaCodecWithType(codec, codecType, maxDimensions)
      } catch (e: IllegalArgumentException) {
        // Each catch releases the codec if createByCodecName succeeded, then logs and falls
        // through to null.
        codec?.release()
        logger.w("error creating codec $codecType for $mime", e)
      } catch (e: MediaCodec.CodecException) {
        codec?.release()
        logger.w("error creating codec $codecType for $mime", e)
      } catch (e: IOException) {
        codec?.release()
        logger.w("error creating codec $codecType for $mime", e)
      }
      return null
    }

    /**
     * Any name without "google" in it counts as hardware.
     */
    private fun MediaCodecInfo.isSoftware(): Boolean {
      val name = this.name.toLowerCase()
      return name.contains("google")
    }

    private fun getCodecName(codecType: Type, mimeType: String): String {
      val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos

      // Despite its name, this list holds decoders when a decoder type is requested.
      val allEncoders = infos
          .filter { it.isEncoder == codecType.isEncoder() && it.supportedTypes.contains(mimeType) }

      if (allEncoders.isEmpty()) {
        throw RuntimeException("couldn't find encoder for $mimeType")
      }

      val encodersOfType = allEncoders.filter { it.isSoftware() == codecType.isSoftware() }

      // still need to have at least one encoder, so if have no encoders of the requested type, use the complete list
      val bestEncoder = if (encodersOfType.isEmpty()) {
        // This fallback can return a codec of the other kind, while the Type stored in the result
        // still names the requested kind.
        allEncoders.first()
      } else {
        // This takes the first match in MediaCodecList order.
        encodersOfType.first()
      }
      return bestEncoder.name
    }
  }
}
