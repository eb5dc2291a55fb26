/*
 * Tracks which crop preset (native, wide, portrait, cinema, square) is active in the editor and
 * turns preset choices and screen rotations into Listener calls. One handler object per preset and
 * orientation pair forms a state machine: onSetCrop picks the next handler for a chosen preset,
 * and onOrientationChange picks one after a rotation. handleCurrentCrop must run first, because it
 * derives the native ratios, builds the native handlers and chooses the starting handler; until
 * then setCrop and onOrientationChange do nothing and currentCrop throws. When a preset needs the
 * other orientation, setCrop asks the listener to rotate, and the following onOrientationChange
 * only redraws. lastSavedEdits holds the committed preset for cancel and submit.
 */
package com.obtenor.selene.ui.editor.controller

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.model.mediaedits.MediaEdits.CropEdit
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class CropController(cropEdit: CropEdit) {
    companion object {

        val DEFAULT_CROP: CropEdit = CropEdit.NATIVE
        private val logger = Logger(CropController::class.java)

        /**
         * After the latest setCrop, onUnlockOrientation fires once this delay passes; each new
         * setCrop restarts the wait.
         */
        private val UNLOCK_ORIENTATION_TIMEOUT = Time(5, TimeUnit.SECONDS)

        /**
         * Ratios are passed unchanged to onRequestAspectRatio; the portrait value is the
         * reciprocal of the wide one.
         */
        private const val PORTRAIT_ASPECT_RATIO = 9.0 / 16.0
        private const val SQUARE_ASPECT_RATIO = 1.0
        private const val WIDE_ASPECT_RATIO = 16.0 / 9.0
        const val CINEMA_ASPECT_RATIO = 21.0 / 9.0
    }

    interface Listener {
        fun onSetUiState(crop: CropEdit)
        fun onRequestAspectRatio(aspectRatio: Double, animated: Boolean = false)
        fun onRequestOrientationChange(orientation: Int)
        fun onUnlockOrientation()
        fun onCropInitialized(hasSpecialNativeAspectRatio: Boolean)
    }

    /**
     * Both stay 0.0 until handleCurrentCrop; the landscape value is then at least 1 and the
     * portrait value at most 1.
     */
    var nativeLandscapeAspectRatio: Double = 0.0
        private set
    var nativePortraitAspectRatio: Double = 0.0
        private set

    private var lastSavedEdits: CropEdit
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks in setCrop can cancel the pending unlock before a
     * new one is posted.
     */
    private val unlockOrientation = Runnable { listener?.onUnlockOrientation() }

    private var listener: Listener? = null

    /**
     * lateinit because each of these captures nativePortraitAspectRatio or
     * nativeLandscapeAspectRatio as a val when constructed, so they can only be built after
     * handleCurrentCrop sets the ratios; the fixed-ratio handlers below are built eagerly.
     */
    private lateinit var nativePortraitCropHandler: NativePortraitCropHandler
    private lateinit var nativeLandscapeCropHandler: NativeLandscapeCropHandler
    private lateinit var nativeFromCinemaCropHandler: NativeFromCinemaCropHandler
    private val portraitCropHandler = PortraitCropHandler()
    private val squarePortraitCropHandler = SquarePortraitCropHandler()
    private val squareLandscapeCropHandler = SquareLandscapeCropHandler()
    private val wideCropHandler = WideCropHandler()
    private val cinemaCropHandler = CinemaCropHandler()
    private var currentCropHandler: CropHandler? = null

    /**
     * True between a rotation that setCrop requested and the orientation change it causes, so that
     * change is not remapped as a user rotation.
     */
    private var hasRequestedOrientationChange = false

    val currentCrop: CropEdit
        get() = currentCropHandler!!.crop

    /**
     * Exact double comparison against 16/9; it is also true before handleCurrentCrop, while the
     * ratio is still 0.0.
     */
    fun hasSpecialNativeAspectRatio(): Boolean {
        return nativeLandscapeAspectRatio != WIDE_ASPECT_RATIO
    }

    init {
        lastSavedEdits = cropEdit
    }

    /**
     * Takes the native ratio in either orientation; for 0.5625, max gives about 1.778 for
     * landscape and min gives 0.5625 for portrait. The saved preset is then mapped to a handler
     * that fits the current orientation: in portrait, a saved WIDE becomes portraitCropHandler and
     * CINEMA becomes nativeFromCinemaCropHandler; in landscape, PORTRAIT becomes wideCropHandler.
     * The result is drawn without animation.
     */
    fun handleCurrentCrop(initialOrientation: Int, nativeLandscapeToPortraitAspectRatio: Double) {
        nativeLandscapeAspectRatio = max(nativeLandscapeToPortraitAspectRatio, 1 / nativeLandscapeToPortraitAspectRatio)
        nativePortraitAspectRatio = min(nativeLandscapeToPortraitAspectRatio, 1 / nativeLandscapeToPortraitAspectRatio)
        nativeLandscapeCropHandler = NativeLandscapeCropHandler()
        nativePortraitCropHandler = NativePortraitCropHandler()
        nativeFromCinemaCropHandler = NativeFromCinemaCropHandler()
        currentCropHandler = if (initialOrientation == Configuration.ORIENTATION_PORTRAIT) {
            when (lastSavedEdits) {
                CropEdit.NATIVE -> nativePortraitCropHandler
                CropEdit.WIDE -> portraitCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.CINEMA -> nativeFromCinemaCropHandler
                CropEdit.SQUARE -> squarePortraitCropHandler
            }
        } else {
            when (lastSavedEdits) {
                CropEdit.NATIVE -> nativeLandscapeCropHandler
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> wideCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> squareLandscapeCropHandler
            }
        }
        currentCropHandler!!.handleCrop(false)
    }

    /**
     * Reports hasSpecialNativeAspectRatio once, immediately; if this runs before
     * handleCurrentCrop, it reports true. Passing null silences all later listener calls.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
        listener?.onCropInitialized(hasSpecialNativeAspectRatio())
    }

    /**
     * Asks the current handler for the next handler. If the orientations differ, only a rotation
     * is requested, and UI state and ratio are applied by the onOrientationChange that follows.
     * Example: from portraitCropHandler, choosing WIDE yields wideCropHandler in landscape, so
     * onRequestOrientationChange is sent instead of handleCrop.
     */
    fun setCrop(crop: CropEdit) {
        currentCropHandler?.let {
            handler.removeCallbacks(unlockOrientation)
            val oldOrientation = it.orientation
            val newCropHandler = it.onSetCrop(crop)

            if (newCropHandler.orientation != oldOrientation) {
                hasRequestedOrientationChange = true
                newCropHandler.handleOrientation()
            } else {
                hasRequestedOrientationChange = false
                newCropHandler.handleCrop()
            }
            currentCropHandler = newCropHandler
            // Restarts the unlock timer on the main looper on every call, including calls where
            // the crop does not change.
            handler.postDelayed(unlockOrientation, UNLOCK_ORIENTATION_TIMEOUT.millis())
        }
    }

    /**
     * A rotation the controller did not request is mapped through the current handler; for
     * example, wideCropHandler turned to portrait becomes portraitCropHandler with ratio 0.5625.
     * Either way the crop is redrawn without animation and the request flag is cleared.
     */
    fun onOrientationChanged(newOrientation: Int) {
        if (!hasRequestedOrientationChange) {
            currentCropHandler = currentCropHandler?.onOrientationChange(newOrientation)
        }
        currentCropHandler?.let {
            it.handleCrop(false)
            hasRequestedOrientationChange = false
        }
    }

    /**
     * Returns true when the current crop equals the saved one.
     */
    fun cancelEdits(): Boolean {
        return currentCrop == lastSavedEdits
    }

    /**
     * Goes through setCrop, so restoring the saved preset can request a rotation.
     */
    fun confirmCancelEdits() {
        setCrop(lastSavedEdits)
    }

    fun submitEdits() {
        lastSavedEdits = currentCrop
    }

    /**
     * Each instance fixes one preset, ratio and orientation; as inner classes they reach the outer
     * listener and the sibling handlers. Handlers test only for ORIENTATION_PORTRAIT, so any other
     * orientation value is treated as landscape.
     */
    abstract inner class CropHandler constructor(val crop: CropEdit, val aspectRatio: Double, val orientation: Int) {

        fun handleCrop(animated: Boolean = true) {
            // When the native ratio is exactly 16/9, native matches the wide or portrait preset,
            // so the UI shows that preset as selected instead of NATIVE.
            if (crop == CropEdit.NATIVE && !hasSpecialNativeAspectRatio()) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    listener?.onSetUiState(CropEdit.WIDE)
                } else {
                    listener?.onSetUiState(CropEdit.PORTRAIT)
                }
            } else {
                listener?.onSetUiState(crop)
            }

            // The ratio is always requested after the UI state, even when the state did not
            // change.
            listener?.onRequestAspectRatio(aspectRatio, animated)
        }

        fun handleOrientation() {
            listener?.onRequestOrientationChange(orientation)
        }

        abstract fun onOrientationChange(newOrientation: Int): CropHandler
        abstract fun onSetCrop(crop: CropEdit): CropHandler
    }

    /**
     * Choosing CINEMA from here moves to the landscape cinema handler, which makes setCrop request
     * a rotation.
     */
    inner class PortraitCropHandler : CropHandler(CropEdit.PORTRAIT, PORTRAIT_ASPECT_RATIO, Configuration.ORIENTATION_PORTRAIT) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) this else wideCropHandler
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.NATIVE -> nativePortraitCropHandler
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> this
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> squarePortraitCropHandler
            }
        }
    }

    /**
     * WIDE and CINEMA map to landscape handlers, so choosing them from here makes setCrop request
     * a rotation.
     */
    inner class SquarePortraitCropHandler : CropHandler(CropEdit.SQUARE, SQUARE_ASPECT_RATIO, Configuration.ORIENTATION_PORTRAIT) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) this else squareLandscapeCropHandler
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.NATIVE -> nativePortraitCropHandler
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> this
            }
        }
    }

    inner class SquareLandscapeCropHandler : CropHandler(CropEdit.SQUARE, SQUARE_ASPECT_RATIO, Configuration.ORIENTATION_LANDSCAPE) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) squarePortraitCropHandler else this
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.NATIVE -> nativeLandscapeCropHandler
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> this
            }
        }
    }

    /**
     * The ratio is read when handleCurrentCrop builds this handler, so a later handleCurrentCrop
     * call builds a new instance.
     */
    inner class NativePortraitCropHandler : CropHandler(CropEdit.NATIVE, nativePortraitAspectRatio, Configuration.ORIENTATION_PORTRAIT) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) this else nativeLandscapeCropHandler
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.NATIVE -> this
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> squarePortraitCropHandler
            }
        }
    }

    inner class NativeLandscapeCropHandler : CropHandler(CropEdit.NATIVE, nativeLandscapeAspectRatio, Configuration.ORIENTATION_LANDSCAPE) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) nativePortraitCropHandler else this
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.NATIVE -> this
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> squareLandscapeCropHandler
            }
        }
    }

    inner class WideCropHandler : CropHandler(CropEdit.WIDE, WIDE_ASPECT_RATIO, Configuration.ORIENTATION_LANDSCAPE) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) portraitCropHandler else this
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.WIDE -> this
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.NATIVE -> nativeLandscapeCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> squareLandscapeCropHandler
            }
        }
    }

    /**
     * No portrait cinema handler exists, so rotating to portrait moves to
     * nativeFromCinemaCropHandler.
     */
    inner class CinemaCropHandler : CropHandler(CropEdit.CINEMA, CINEMA_ASPECT_RATIO, Configuration.ORIENTATION_LANDSCAPE) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) nativeFromCinemaCropHandler else this
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.NATIVE -> nativeLandscapeCropHandler
                CropEdit.CINEMA -> this
                CropEdit.SQUARE -> squareLandscapeCropHandler
            }
        }
    }

    /**
     * Shows as NATIVE at the native portrait ratio but returns to cinemaCropHandler when the
     * screen turns to landscape. Choosing NATIVE explicitly switches to nativePortraitCropHandler,
     * after which a rotation to landscape leads to native landscape instead of cinema.
     */
    inner class NativeFromCinemaCropHandler : CropHandler(CropEdit.NATIVE, nativePortraitAspectRatio, Configuration.ORIENTATION_PORTRAIT) {

        override fun onOrientationChange(newOrientation: Int): CropHandler {
            return if (newOrientation == Configuration.ORIENTATION_PORTRAIT) this else cinemaCropHandler
        }

        override fun onSetCrop(crop: CropEdit): CropHandler {
            return when (crop) {
                CropEdit.WIDE -> wideCropHandler
                CropEdit.PORTRAIT -> portraitCropHandler
                CropEdit.NATIVE -> nativePortraitCropHandler
                CropEdit.CINEMA -> cinemaCropHandler
                CropEdit.SQUARE -> squarePortraitCropHandler
            }
        }
    }
}
