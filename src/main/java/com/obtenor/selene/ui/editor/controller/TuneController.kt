/*
 * Holds the working color adjustments for a tuning editor and converts a 0–100 slider position to
 * and from the core value of the selected mode. It reports each change to one optional listener.
 * adjustTune writes the active mode's field in place and pushes the whole adjustment set. A saved
 * baseline lets edits be compared, rolled back or committed. The active mode is LIGHT until
 * setMode is called, and it decides which field and which scale adjustTune uses.
 */
package com.obtenor.selene.ui.editor.controller

import android.support.annotation.StringRes
import com.obtenor.selene.R
import com.obtenor.selene.core.ColorAdjustments
import kotlin.math.roundToInt

/**
 * colorAdjustments is changed in place by adjustTune and replaced by reset and confirmCancelEdits;
 * the instance passed to the listener is this working object.
 */
class TuneController(private var colorAdjustments: ColorAdjustments) {

    interface Listener {
        fun tune(colorAdjustments: ColorAdjustments)
        fun onTuneModified(tuneMode: TuneMode, isDefault: Boolean)
        fun onTuneComplete(tune: ColorAdjustments)
        fun onSetTuneUiState(tuneMode: TuneMode, percentageValue: Int)
    }

    private var listener: Listener? = null

    private var currentTuneMode: TuneMode = TuneMode.LIGHT
    /**
     * Baseline that cancelEdits compares against and confirmCancelEdits restores; only submitEdits
     * replaces it.
     */
    private var lastSavedEdits: ColorAdjustments = colorAdjustments.copy()

    companion object {
        val DEFAULT_TUNE = ColorAdjustments()
    }

    /**
     * Registering pushes the default flag of every mode at once, so a new listener starts in step
     * with the current values.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
        notifyTuneModifiedForAllModes()
    }

    val currentTune: ColorAdjustments get() {
        return colorAdjustments
    }

    fun enterTune() {
        setMode(currentTuneMode)
    }

    fun setMode(tuneMode: TuneMode) {
        currentTuneMode = tuneMode
        listener?.onSetTuneUiState(currentTuneMode, getPercentageForMode(currentTuneMode))
    }

    fun adjustTune(percentageValue: Int) {
        val prevAdjustment = getColorAdjustmentForMode(currentTuneMode)

        val coreAdjustmentValue = translateToCoreValue(percentageValue)
        setColorAdjustmentsForMode(coreAdjustmentValue, currentTuneMode)

        listener?.tune(colorAdjustments)

        // onTuneModified fires only when the value crosses between zero and non-zero: outside
        // sharpening, moving from 60 to 50 goes from 0.2f to 0f and reports isDefault true, while
        // moving from 60 to 70 reports nothing.
        if ((prevAdjustment == 0f && coreAdjustmentValue != 0f) || (prevAdjustment != 0f && coreAdjustmentValue == 0f)) {
            listener?.onTuneModified(currentTuneMode, coreAdjustmentValue == 0f)
        }
    }

    /**
     * Returns true when the current values equal the saved baseline.
     */
    fun cancelEdits(): Boolean {
        return colorAdjustments == lastSavedEdits
    }

    /**
     * Any mode may differ from the baseline, so every mode's default flag is refreshed, not just
     * the current one.
     */
    fun confirmCancelEdits() {
        colorAdjustments = lastSavedEdits.copy()
        listener?.tune(colorAdjustments)
        notifyTuneModifiedForAllModes()
    }

    fun submitEdits() {
        lastSavedEdits = colorAdjustments.copy()
        listener?.onTuneComplete(colorAdjustments)
    }

    /**
     * Previews DEFAULT_TUNE without touching colorAdjustments; showActualTune ends the preview.
     */
    fun showOriginalTune() {
        listener?.tune(DEFAULT_TUNE)
    }

    fun showActualTune() {
        listener?.tune(colorAdjustments)
    }

    /**
     * Clears all modes but keeps lastSavedEdits, so cancelEdits still compares against the last
     * submitted state.
     */
    fun reset() {
        colorAdjustments = ColorAdjustments()
        listener?.tune(colorAdjustments)
        listener?.onSetTuneUiState(currentTuneMode, getPercentageForMode(currentTuneMode))
        notifyTuneModifiedForAllModes()
    }

    /**
     * A mode counts as default only when its core value is exactly 0f.
     */
    private fun notifyTuneModifiedForAllModes() {
        enumValues<TuneMode>().forEach { tuneMode ->
            listener?.onTuneModified(tuneMode, getColorAdjustmentForMode(tuneMode) == 0f)
        }
    }

    /**
     * Translates the percentage value between 0 to 100 to a more normal value typically between -1 to 1.
     * @param percentageValue - an int between 0 to 100
     * @return - a float between -1 to 1.
     */
    private fun translateToCoreValue(percentageValue: Int): Float {
        // SHARPENING maps 0..100 to 0..1, so 40 becomes 0.4; other modes are centred on 50, so 25
        // becomes -0.5 and 100 becomes 1.
        return if (currentTuneMode == TuneMode.SHARPENING) {
            percentageValue / 100f
        } else {
            (percentageValue - 50) / 50f
        }
    }

    /**
     * Translates the normal float value typically between -1 to 1 to a percentage value between 0 to 100.
     * @param coreValue - a value between -1 to 1.
     * @return - an int between 0 to 100
     */
    private fun translateToPercentageValue(coreValue: Float): Int {
        // Inverse of translateToCoreValue, rounded, with the scale picked by currentTuneMode:
        // outside sharpening, -0.5 becomes 25.
        return if (currentTuneMode == TuneMode.SHARPENING) {
            (coreValue * 100).roundToInt()
        } else {
            (coreValue * 50 + 50).roundToInt()
        }
    }

    /**
     * @param tuneMode - The tune mode to get the value for
     * @return - an int between 0 to 100
     */
    private fun getPercentageForMode(tuneMode: TuneMode): Int {
        return translateToPercentageValue(getColorAdjustmentForMode(tuneMode))
    }

    /**
     * @param tuneMode - The tune mode to get the value for
     * @return - a float value between -1 to 1
     */
    private fun getColorAdjustmentForMode(tuneMode: TuneMode): Float {
        // VIBRANCE reads saturation and TONE reads temperature; this mapping must match
        // setColorAdjustmentsForMode.
        return when (tuneMode) {
            TuneMode.LIGHT -> colorAdjustments.brightness
            TuneMode.CONTRAST -> colorAdjustments.contrast
            TuneMode.HIGHLIGHTS -> colorAdjustments.highlights
            TuneMode.SHADOWS -> colorAdjustments.shadows
            TuneMode.VIBRANCE -> colorAdjustments.saturation
            TuneMode.TONE -> colorAdjustments.temperature
            TuneMode.SHARPENING -> colorAdjustments.sharpening
        }
    }

    private fun setColorAdjustmentsForMode(coreAdjustmentValue: Float, tuneMode: TuneMode) {
        when (tuneMode) {
            TuneMode.LIGHT -> colorAdjustments.brightness = coreAdjustmentValue
            TuneMode.CONTRAST -> colorAdjustments.contrast = coreAdjustmentValue
            TuneMode.HIGHLIGHTS -> colorAdjustments.highlights = coreAdjustmentValue
            TuneMode.SHADOWS -> colorAdjustments.shadows = coreAdjustmentValue
            TuneMode.VIBRANCE -> colorAdjustments.saturation = coreAdjustmentValue
            TuneMode.TONE -> colorAdjustments.temperature = coreAdjustmentValue
            TuneMode.SHARPENING -> colorAdjustments.sharpening = coreAdjustmentValue
        }
    }


    /**
     * titleRes is the string resource for the mode's label; declaration order is the order in
     * which notifyTuneModifiedForAllModes reports the modes.
     */
    enum class TuneMode(@StringRes val titleRes: Int) {
        LIGHT(R.string.light),
        CONTRAST(R.string.contrast),
        HIGHLIGHTS(R.string.highlights),
        SHADOWS(R.string.shadows),
        VIBRANCE(R.string.vibrance),
        TONE(R.string.tone),
        SHARPENING(R.string.sharpening)
    }

}
