/*
 * Probes the device with bundled sample videos and a trial export, then caches the results as one
 * DeviceCompatibility snapshot that the rest of the class reads. initialize must run first. It
 * counts concurrent hardware decoders for the 5.8K sample, runs a GPU check and a model check,
 * tests decoding of the 360 and 180 samples, runs a blocking trial export, and derives the 5.8K
 * flags from those results. The support queries, the dialog and getCompatStatus read the snapshot,
 * and the thumbnail check reads the decoder count. It also versions a private preferences file
 * that holds the user's low resolution setting.
 */
package com.obtenor.selene.device

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.TextView
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.core.AssetFileDataSource
import com.obtenor.selene.core.Media
import com.obtenor.selene.core.MediaCodec
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.model.Asset
import com.obtenor.selene.thumbnail.DummyDecoder
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.util.GLUtils
import com.obtenor.selene.util.ViewUtils
import java.io.File
import java.util.concurrent.CountDownLatch

class DeviceCompatUtils {

    companion object {

        val logger = Logger(DeviceCompatUtils::class.java)

        private const val VIDEO_SAMPLE_360 = "rylo_360_sample.mp4"
        private const val VIDEO_SAMPLE_360_58 = "rylo_360_58_sample.mp4"
        private const val VIDEO_SAMPLE_180 = "rylo_180_sample.mp4"
        /**
         * Minimum number of concurrent 3K hardware decoders for 5.8K decoding; 4K and 180 timeline
         * thumbnails use the same threshold.
         */
        const val DECODERS_NEEDED_FOR_58K_DECODING = 2
        /**
         * One decoder more than decoding needs, so with the constant at 2 this is 3.
         */
        private const val MIN_DECODERS_NEEDED_FOR_58K_TIMELINE_THUMBNAILS = DECODERS_NEEDED_FOR_58K_DECODING + 1

        /**
         * Fallback encoder size of 3840x2160, used whenever the trial export never reports its
         * maximum dimensions.
         */
        private const val DEFAULT_360_WIDTH = 3840.0
        private const val DEFAULT_360_HEIGHT = 2160.0

        private const val DeviceCompatSharedPreferencesVersion = "DeviceCompatSharedPreferencesVersion"
        private const val DeviceCompatSharedPreferences = "DeviceCompatSharedPreferences"
        private const val LowResolutionModePreference = "LowResolutionEditor"
        /**
         * If the stored version differs from this, initialize wipes the whole preferences file,
         * including the low resolution setting.
         */
        private const val CURRENT_VERSION = 1

        data class DeviceCompatibility(val isDeviceSupported: Boolean,
                                       val maxEncoderDimens: Vector2D,
                                       val canDecode360: Boolean,
                                       val canExport360: Boolean,
                                       val canDecode180: Boolean,
                                       val canDecode360_58k: Boolean,
                                       val canExport360_58k: Boolean)

        data class Export360Info(val canExport360: Boolean,
                                 val maxDimens: Vector2D)

        /**
         * Set only by initialize, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var deviceCompatibility: DeviceCompatibility
            private set

        /**
         * Stays -1 until initialize runs, and at -1 the timeline check forces software thumbnails
         * for every handled type.
         */
        var concurrent3KDecoders: Int = -1
            private set

        fun initialize(context: Context) {
            // try to decode a 5.8K video
            val testFile = context.resources.run {
                AssetFileDataSource(this.assets.openFd(VIDEO_SAMPLE_360_58))
            }
            val media = Media(testFile)

            // The result feeds both the derived 5.8K decode flag below and the timeline thumbnail
            // decision.
            concurrent3KDecoders = MediaCodec.numConcurrentHardwareDecodersForAsset(media, 3)
            // The media is released before the data source it reads from is closed.
            media.release()
            testFile.close()

            val isDeviceSupported = !GLUtils.doesGPUCauseGreenPoles() && !isRazerPhone()
            // use closes the asset descriptor once the probe returns.
            val canDecode360 = context.assets.openFd(VIDEO_SAMPLE_360).use { DummyDecoder.canDecodeFile(it) }
            val canExport360Info = getExport360Info(context)

            // Unlike the 360 probe, a failing 180 probe is caught, logged and counted as not
            // decodable, so initialize keeps going.
            val canDecode180 = try {
                context.assets.openFd(VIDEO_SAMPLE_180).use { DummyDecoder.canDecodeFile(it) }
            } catch (t: Throwable) {
                logger.e(t)
                false
            }

            // 5.8K decoding is inferred, not probed: it needs 180 decoding, a model outside the
            // excluded pair, and at least two concurrent decoders. For example, canDecode180 true,
            // another model and a count of 2 give true, while a count of 1 gives false.
            val canDecode360_58k = canDecode180 && !isPixel3ADevice() && concurrent3KDecoders >= DECODERS_NEEDED_FOR_58K_DECODING
            // 5.8K export also needs at least 2,000,000,000 bytes of total RAM.
            val canExport360_58k = canDecode360_58k && !isLowRamDevice(context)

            deviceCompatibility = DeviceCompatibility(isDeviceSupported,
                canExport360Info.maxDimens, canDecode360, canExport360Info.canExport360,
                canDecode180, canDecode360_58k, canExport360_58k)


            logger.e("Concurrent 3K Decoders? " + concurrent3KDecoders)

            context.getSharedPreferences(DeviceCompatSharedPreferences, Context.MODE_PRIVATE).run {
                // A missing key reads as -1, so a fresh install also takes this branch.
                if (this.getInt(DeviceCompatSharedPreferencesVersion, -1) != CURRENT_VERSION) {
                    // apply updates the in-memory preferences at once, so the version written by
                    // the second edit lands after the clear and survives it.
                    edit().clear().apply()
                    edit().putInt(DeviceCompatSharedPreferencesVersion, CURRENT_VERSION).apply()
                }
            }
        }

        // Runs a sample export to learn whether 360 export works and the encoder's max dimensions
        private fun getExport360Info(context: Context): Export360Info {
            // A single count, released by either the success callback or the error callback.
            val latch = CountDownLatch(1)
            var canExport360 = false
            // Written from the anonymous callback, and it stays null if onMaxTextureEncoderDimens
            // is never called.
            var maxDimens: Vector2D? = null
            val exporter = DummyExporter(context)
            val sample = context.assets.openFd(VIDEO_SAMPLE_360)
            // The output goes into the cache directory under the sample's own file name.
            exporter.exportVideo(sample,
                context.cacheDir.toString() + File.separator + VIDEO_SAMPLE_360,
                object : DummyExporter.MediaExporterCallback {
                    override fun onExportComplete(exportedFilePath: String) {
                        canExport360 = true
                        latch.countDown()
                    }

                    override fun onExportError() {
                        canExport360 = false
                        latch.countDown()
                    }

                    override fun onMaxTextureEncoderDimens(dimens: Vector2D) {
                        maxDimens = dimens
                    }
                }
            )
            try {
                // Blocks the calling thread until one of the two terminal callbacks counts down.
                latch.await()
            } catch (e: InterruptedException) {
                logger.e(e)
                Export360Info(false, Vector2D(DEFAULT_360_WIDTH, DEFAULT_360_HEIGHT))
            }
            sample.close()
            // A missing dimension report overrides a successful export, and the result is then no
            // 360 export at 3840x2160.
            return if (maxDimens == null)
                Export360Info(false, Vector2D(DEFAULT_360_WIDTH, DEFAULT_360_HEIGHT))
            else
                Export360Info(canExport360, maxDimens!!)
        }

        /**
         * Get value of user set setting for whether or not they'd like to edit and export at a low resolution
         */
        fun getIsLowResolutionMode(context: Context): Boolean {
            // Returns false if the value was never set or was cleared by a version wipe.
            return context.getSharedPreferences(DeviceCompatSharedPreferences, Context.MODE_PRIVATE)
                .getBoolean(LowResolutionModePreference, false)
        }

        /**
         * Set value of user set setting for whether or not they'd like to edit and export at a low resolution
         */
        fun setLowResolutionMode(newLowResolution: Boolean, context: Context) {
            context.getSharedPreferences(DeviceCompatSharedPreferences, Context.MODE_PRIVATE)
                .edit().putBoolean(LowResolutionModePreference, newLowResolution).apply()
        }

        /**
         * Single place to check whether a video type is supported for the current device
         */
        fun isVideoSupportedForDevice(videoType: Asset.VideoType): Boolean {
            // The 5.8K case maps to the derived flag rather than to a probe, and any other type
            // throws.
            return when (videoType) {
                Asset.VideoType.VIDEO_180 -> deviceCompatibility.canDecode180
                Asset.VideoType.VIDEO_360_4K -> deviceCompatibility.canDecode360
                Asset.VideoType.VIDEO_360_5_8K -> deviceCompatibility.canDecode360_58k
                else -> throw IllegalArgumentException("Unknown videotype $videoType")
            }
        }

        @SuppressLint("InflateParams")
        fun showCompatibilityDialog(context: Context) {
            // Inflated with no parent because the dialog takes the view through setContent, which
            // is why the lint check is suppressed.
            val view = LayoutInflater.from(context).inflate(R.layout.compatibility_dialog, null)
            val compatTitleTW = view.findViewById<TextView>(R.id.compat_text)
            val compat360Tw = view.findViewById<TextView>(R.id.three_sixty_support_text)
            val compat180Tw = view.findViewById<TextView>(R.id.one_eighty_support_text)
            val compat58Tw = view.findViewById<TextView>(R.id.five_eight_support_text)
            val dialog = RyloDialog(context)

            dialog
                .setCancellable(true)
                .setBlackButton(R.string.more_details) {
                    ViewUtils.launchWebsiteURL("https://support.vendor.example/hc/en-us/articles/115001883654", context)
                }
                .setRedButton(R.string.close, {
                    dialog.dismiss()
                })
                .setContent(view)

            // Only FULL gets the positive header, while PARTIAL and UNSUPPORTED both show the
            // partial support text.
            if (getCompatStatus() == CompatStatus.FULL) {
                dialog
                    .setHeaderIcon(R.drawable.compatible_yes, true)
                    .setTitle(R.string.full_rylo_support)
                compatTitleTW.setText(R.string.full_support_details)
            } else {
                dialog
                    .setHeaderIcon(R.drawable.compatible_maybe, true)
                    .setTitle(R.string.partial_support)
                compatTitleTW.setText(R.string.partial_support_details)
            }

            // Without 360 export, the row reads as HD export only.
            if (deviceCompatibility.canExport360) {
                compat360Tw.setText(R.string.full_support)
            } else {
                compat360Tw.setText(R.string.hd_export_only)
            }

            if (deviceCompatibility.canDecode180) {
                compat180Tw.setText(R.string.full_support)
            } else {
                compat180Tw.setText(R.string.unsupported)
                compat180Tw.setTextColor(context.getColor(R.color.colorDisabled))
                view.findViewById<TextView>(R.id.one_eighty).setTextColor(context.getColor(R.color.colorDisabled))
            }

            // There are three outcomes: decode and export give full support, decode alone gives HD
            // export only, and no decode greys out both the value and its label.
            if (deviceCompatibility.canDecode360_58k && deviceCompatibility.canExport360_58k) {
                compat58Tw.setText(R.string.full_support)
            } else if (deviceCompatibility.canDecode360_58k && !deviceCompatibility.canExport360_58k) {
                compat58Tw.setText(R.string.hd_export_only)
            } else {
                compat58Tw.setText(R.string.unsupported)
                compat58Tw.setTextColor(context.getColor(R.color.colorDisabled))
                view.findViewById<TextView>(R.id.five_eight_k).setTextColor(context.getColor(R.color.colorDisabled))
            }
            dialog.show()
        }

        /**
         * getCompatStatus returns only FULL, PARTIAL or UNSUPPORTED, never UNKNOWN.
         */
        enum class CompatStatus {
            UNKNOWN, FULL, PARTIAL, UNSUPPORTED
        }

        fun getCompatStatus(): CompatStatus {
            return when {
                // Checked first, so a device that fails the 360 decode or the GPU and model checks
                // is UNSUPPORTED even when the other flags are true.
                !deviceCompatibility.canDecode360 ||
                    !deviceCompatibility.isDeviceSupported -> CompatStatus.UNSUPPORTED
                // FULL needs every remaining flag. Because 5.8K export implies 5.8K decode, which
                // in turn implies 180 decode, this reduces to 360 export plus 5.8K export.
                deviceCompatibility.canExport360 &&
                    deviceCompatibility.canDecode180 &&
                    deviceCompatibility.canDecode360_58k &&
                    deviceCompatibility.canExport360_58k -> {
                    CompatStatus.FULL
                }
                else -> CompatStatus.PARTIAL
            }
        }

        // two concurrent 3k decoders are needed for 4K and 180 timeline thumbnails, three for 5.8k
        fun shouldForceSoftwareThumbnailGenerationForEditorTimeline(videoType: Asset.VideoType): Boolean {
            // With concurrent3KDecoders at 2, 180 and 4K give false (2 < 2 fails), while 5.8K
            // gives true (2 < 3), so only 5.8K falls back to software.
            val belowMinDecoders = when (videoType) {
                Asset.VideoType.VIDEO_180, Asset.VideoType.VIDEO_360_4K -> {
                    concurrent3KDecoders < DECODERS_NEEDED_FOR_58K_DECODING
                }
                Asset.VideoType.VIDEO_360_5_8K -> {
                    concurrent3KDecoders < MIN_DECODERS_NEEDED_FOR_58K_TIMELINE_THUMBNAILS
                }
                else -> throw IllegalArgumentException("Unhandled video type: $videoType")
            }

            logger.i("shouldForceSoftwareThumbnailGeneration: $belowMinDecoders")
            return belowMinDecoders
        }

        fun isLowRamDevice(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)

            logger.i("Total Ram: : " + memInfo.totalMem)
            // Compares total RAM in bytes, so 1,900,000,000 counts as low RAM and 3,000,000,000
            // does not.
            return memInfo.totalMem < 2_000_000_000
        }

        fun isPixel3ADevice(): Boolean {
            // A case-insensitive exact match against the two listed model strings, so any longer
            // model name returns false.
            return if (Build.MODEL.equals("Pixel 3a", true) ||
                Build.MODEL.equals("Pixel 3a XL", true)) {
                true
            } else {
                false
            }
        }

        private fun isRazerPhone(): Boolean {
            // The manufacturer and one of the two model names must both match, case-insensitively.
            return if (Build.MANUFACTURER.equals("Razer", true) &&
                (Build.MODEL.equals("Phone", true) || Build.MODEL.equals("Phone 2", true))) {
                true
            } else {
                false
            }
        }
    }
}
