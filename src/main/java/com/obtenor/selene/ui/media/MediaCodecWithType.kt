/*
 * Pairs a configured codec with its requested kind and maximum supported width and height.
 */
package com.obtenor.selene.ui.media

import android.media.MediaCodec
import com.obtenor.selene.core.Vector2D

data class MediaCodecWithType(val mediaCodec: MediaCodec,
                              val codecType: MediaCodecHelpers.Type,
                              val maxDimensions: Vector2D)
