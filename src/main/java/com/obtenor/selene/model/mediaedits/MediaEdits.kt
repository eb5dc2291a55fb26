/*
 * Holds one clip's editing state, builds defaults for it and repairs stored copies. The crop
 * choice, trim range, a front/back mode number, a stabilization flag, level rotation, color tune
 * and an optional timeline make up that state. defaultEdits seeds every field from controller
 * defaults for a given duration. sanitizeEdits accepts a possibly null stored set and fixes bad
 * trim, mode and timeline values. The nested types handle trim arithmetic, splitting an angle into
 * quarter turns and fine tune, and turning crop choices into two-int aspect arrays and back.
 */
package com.obtenor.selene.model.mediaedits

import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.selene.core.ColorAdjustments
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.ui.editor.controller.CropController
import com.obtenor.selene.ui.editor.controller.LevelController
import com.obtenor.selene.ui.editor.controller.TuneController
import com.obtenor.selene.ui.editor.player.VideoPlayer
import java.io.Serializable

data class MediaEdits(
        var crop: CropEdit,
        var trim: TrimEdit,
        var frontbackMode: Int,
        var isStabilized: Boolean,
        var level: LevelEdit,
        var tune: ColorAdjustments,
        var timeline: PlayerTimeline?
) {

    companion object {

        /**
         * The level is copied because LevelEdit is mutable through rotate(), so editing it leaves
         * LevelController.DEFAULT_LEVEL unchanged.
         */
        fun defaultEdits(duration: AVTime): MediaEdits {
            return MediaEdits(
                    crop = CropController.DEFAULT_CROP,
                    trim = MediaEdits.TrimEdit(AVTime.zero(), duration),
                    frontbackMode = 0,
                    isStabilized = true,
                    level = LevelController.DEFAULT_LEVEL.copy(),
                    tune = TuneController.DEFAULT_TUNE.copy(),
                    timeline = PlayerTimeline.defaultTimelineForAssetTime(duration)
            )
        }
        fun sanitizeEdits(storedEdits: MediaEdits?, originalDuration: AVTime): MediaEdits {
            if (storedEdits == null) {
                return defaultEdits(originalDuration)
            } else {
                // A trim whose start is after its end, or that is shorter than 0.99 s, is reset to
                // the full 0..originalDuration range. For example, 5.0–5.5 s gives 0.5 s, so it is
                // reset.
                val trimEdit = if (storedEdits.trim.trimStart > storedEdits.trim.trimEnd
                        || storedEdits.trim.sourceDuration().seconds() < 0.99) {
                    MediaEdits.TrimEdit(AVTime.zero(), originalDuration)
                } else {
                    storedEdits.trim
                }
                // An invalid stored timeline falls back to the default one for the asset
                val sanitizedTimeline = storedEdits.timeline?.let {
                    if (!it.isValid()) {
                        PlayerTimeline.defaultTimelineForAssetTime(originalDuration)
                    } else {
                        it
                    }
                }
                // Crop, stabilization, level and tune are kept as stored. frontbackMode is clamped
                // to 0..4, so 7 becomes 4 and -1 becomes 0. A null timeline stays null.
                return storedEdits.copy(
                        trim = trimEdit,
                        frontbackMode = storedEdits.frontbackMode.coerceIn(0, 4),
                        timeline = sanitizedTimeline
                )
            }
        }
    }

    data class TrimEdit(var trimStart: AVTime, var trimEnd: AVTime) : Serializable {

        fun sourceDuration(): AVTime {
            return trimEnd - trimStart
        }

        /**
         * Each endpoint is mapped to target time separately and then subtracted, so any uneven
         * mapping between them is counted.
         */
        fun targetDuration(player: VideoPlayer): AVTime {
            return player.fromSourceTimeToTargetTime(trimEnd) - player.fromSourceTimeToTargetTime(trimStart)
        }

        /**
         * Both endpoints must differ by less than 33 ms. Ends of 1000 and 1032 ms match, but 1000
         * and 1033 ms do not.
         */
        fun almostEquals(other: TrimEdit): Boolean {
            val tolerance = 33
            return Math.abs(trimEnd.millis() - other.trimEnd.millis()) < tolerance
                    && Math.abs(trimStart.millis() - other.trimStart.millis()) < tolerance
        }
    }

    data class LevelEdit(var isHorizonLevelOn: Boolean, private var rotationAngle: Double, var fineTuneAngle: Double) {
        companion object {

            /**
             * A negative angle goes entirely into fine tune. Otherwise the angle splits into whole
             * quarter turns plus a remainder, so 2.0 rad becomes a rotation of about 1.5708 and a
             * fine tune of about 0.4292.
             */
            fun fromRawAngle(horizonLevel: Boolean, rawAngle: Double): LevelEdit {
                return if (rawAngle < 0) {
                    LevelEdit(horizonLevel, 0.0, rawAngle)
                } else {
                    val fineAngle = rawAngle % (Math.PI / 2)
                    LevelEdit(horizonLevel, rawAngle - fineAngle, fineAngle)
                }
            }
        }

        /**
         * Adds a quarter turn and wraps at 2π while leaving fine tune untouched.
         */
        fun rotate() {
            rotationAngle = (rotationAngle + Math.PI / 2) % (2 * Math.PI)
        }

        fun angle(): Double {
            return rotationAngle + fineTuneAngle
        }

    }

    enum class CropEdit {
        PORTRAIT,
        SQUARE,
        NATIVE,
        WIDE,
        CINEMA;

        /**
         * NATIVE has no fixed ratio and is written as 0,0.
         */
        fun getAspectRatioForSerialization(): IntArray {
            return when (this) {
                PORTRAIT -> intArrayOf(9, 16)
                WIDE -> intArrayOf(16, 9)
                CINEMA -> intArrayOf(21, 9)
                SQUARE -> intArrayOf(1, 1)
                else -> {
                    intArrayOf(0, 0)
                }
            }
        }

        companion object {
            /**
             * Both ints must match exactly, so 18,32 is not read as PORTRAIT. Any unmatched pair,
             * including 0,0, yields NATIVE.
             */
            fun getCropFromDeSerialization(aspectRatio: IntArray): CropEdit {
                AssertUtils.assertTrue(aspectRatio.size == 2)
                CropEdit.values().forEach {
                    if (aspectRatio.contentEquals(it.getAspectRatioForSerialization())) {
                        return it
                    }
                }
                return NATIVE
            }
        }
    }

}
