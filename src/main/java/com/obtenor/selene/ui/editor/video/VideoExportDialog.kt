/*
 * Builds and shows the save dialog for a video. Its rows toggle audio, toggle between HD and 360
 * export, and cycle the ending ("outro") option. Continue dismisses the dialog and passes those
 * three choices to presenter.shareVideo. The outro choice is stored in the "ExportPrefs" shared
 * preferences through the companion functions, so it survives between dialogs. Turning 360 on dims
 * the outro row and reports OFF, but leaves the stored choice alone, so switching back to HD
 * restores it.
 */
package com.obtenor.selene.ui.editor.video

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obtenor.selene.R
import com.obtenor.selene.ui.base.BaseActivity
import com.obtenor.selene.util.SerializableEnum
import com.obtenor.selene.util.save

/**
 * The onDismissListener is handed straight to the dialog, so it runs on the dialog's dismiss path,
 * whichever button closed it.
 */
class VideoExportDialog(
        private val baseActivity: BaseActivity,
        presenter: VideoEditorPresenter,
        onDismissListener: () -> Unit
)
{
    private val ryloDialog = baseActivity.immersiveRyloDialog
    private val alertDialogBody = baseActivity.layoutInflater.inflate(R.layout.dialog_export_video, null)

    /**
     * Read once from preferences when the dialog is built; after that, only taps on the enabled
     * outro row change it.
     */
    private var currentOutroOption: OutroOptions = getCurrentCachedOutroOption(baseActivity)
    /**
     * Starts true; each tap on the audio row flips it and swaps the icon and the on/off label to
     * match.
     */
    private var audioEnabled = true
    /**
     * Starts false, meaning HD. It can only change in the branch where the device is dual-lens and
     * the asset supports 360 export.
     */
    private var is360Export = false

    init
    {
        val audioSettings = alertDialogBody.findViewById<View>(R.id.audio_settings)
        val audioImage = alertDialogBody.findViewById<ImageView>(R.id.audio)
        val audioText = alertDialogBody.findViewById<TextView>(R.id.audio_label)
        audioSettings.setOnClickListener {
            audioEnabled = !audioEnabled
            if (audioEnabled)
            {
                audioImage.setImageResource(R.drawable.icon_audio_on)
                audioText.text = baseActivity.getText(R.string.on)
            }
            else
            {
                audioImage.setImageResource(R.drawable.icon_audio_off)
                audioText.text = baseActivity.getText(R.string.off)
            }
        }

        val videoSelectorIcon = alertDialogBody.findViewById<View>(R.id.video_selector_icon)
        val videoImage = alertDialogBody.findViewById<ImageView>(R.id.video_image)
        val videoLabel = alertDialogBody.findViewById<TextView>(R.id.video_label)

        // There are three cases. Not dual-lens: the selector icon is hidden and the row gets no
        // listener, so export stays HD. Dual-lens but 360 unsupported for this asset: the icon is
        // hidden and a tap shows a toast. Otherwise: each tap toggles 360 and updates the outro
        // row.
        if (!presenter.isDualLens())
        {
            videoSelectorIcon.visibility = View.GONE
        }
        else if (!presenter.is360ExportSupportedForAsset())
        {
            videoSelectorIcon.visibility = View.GONE
            alertDialogBody.findViewById<View>(R.id.video_row).setOnClickListener {
                baseActivity.ryloToast.show(R.drawable.icon_crop_360_white, R.string.three_sixty_video_export_not_supported)
            }
        }
        else
        {
            alertDialogBody.findViewById<View>(R.id.video_row).setOnClickListener {
                is360Export = !is360Export
                if (is360Export)
                {
                    disableOutroExportOption()
                    videoLabel.text = baseActivity.getText(R.string.three_sixty_video)
                    videoImage.setImageResource(R.drawable.icon_crop_360)
                }
                else
                {
                    enableOutroExportOption()
                    videoLabel.text = baseActivity.getText(R.string.hd_video)
                    videoImage.setImageResource(R.drawable.icon_crop_hd)
                }
            }
        }

        // Always runs, so the outro label, alpha and click listener are in place from the start;
        // this matches is360Export starting false.
        enableOutroExportOption()

        ryloDialog
                .setTitle(R.string.save)
                .setContent(alertDialogBody)
                .setRedButton(R.string.continue_text) {
                    ryloDialog.dismiss()
                    // getCurrentOutroOption, not the field, is passed, so a 360 export always
                    // sends OFF.
                    presenter.shareVideo(is360Export, audioEnabled, getCurrentOutroOption())
                }
                .setBlackButton(R.string.close) { ryloDialog.dismiss() }
                .setOnDismissListener(onDismissListener)
    }

    fun show()
    {
        ryloDialog.show()
    }

    /**
     * Example: the cached option is LIGHT and 360 is on, so OFF is returned while
     * currentOutroOption stays LIGHT.
     */
    private fun getCurrentOutroOption(): OutroOptions = if (is360Export) OutroOptions.OFF else currentOutroOption

    /**
     * Dims the row, shows the OFF label and replaces the cycling listener with a toast. It changes
     * neither currentOutroOption nor the stored preference.
     */
    private fun disableOutroExportOption()
    {
        alertDialogBody.findViewById<View>(R.id.outro_label).alpha = 0.5f
        alertDialogBody.findViewById<View>(R.id.outro_text).alpha = 0.5f
        alertDialogBody.findViewById<View>(R.id.outro_selector_icon).visibility = View.GONE
        (alertDialogBody.findViewById<View>(R.id.outro_label) as TextView).text = baseActivity.getString(OutroOptions.OFF.stringValue)

        alertDialogBody.findViewById<View>(R.id.outro_row).setOnClickListener {
            baseActivity.ryloToast.show(R.drawable.icon_ending_white, R.string.no_ending_three_sixty)
        }
    }

    /**
     * Restores full opacity, the label of the kept option and the cycling listener. It runs at
     * build time and each time 360 is turned off.
     */
    private fun enableOutroExportOption()
    {
        alertDialogBody.findViewById<View>(R.id.outro_label).alpha = 1f
        alertDialogBody.findViewById<View>(R.id.outro_text).alpha = 1f
        alertDialogBody.findViewById<View>(R.id.outro_selector_icon).visibility = View.VISIBLE
        (alertDialogBody.findViewById<View>(R.id.outro_label) as TextView).text = baseActivity.getString(currentOutroOption.stringValue)

        alertDialogBody.findViewById<View>(R.id.outro_row).setOnClickListener {
            val options = OutroOptions.values()
            // Cycles by ordinal: OFF→DARK→LIGHT→OFF. For example, LIGHT has ordinal 2, and (2 + 1)
            // % 3 = 0 gives OFF. The new choice is saved on every tap, even if the dialog is then
            // closed without Continue.
            currentOutroOption = options[(currentOutroOption.ordinal + 1) % options.size]
            setCurrentCachedOutroOption(baseActivity, currentOutroOption)
            (alertDialogBody.findViewById<View>(R.id.outro_label) as TextView).text = baseActivity.getString(currentOutroOption.stringValue)
        }
    }

    /**
     * stringValue is the label resource; serializedValue is the stored int. Because the stored
     * value is not the ordinal, reordering the entries changes the cycle order but not what is
     * stored.
     */
    enum class OutroOptions(val stringValue: Int, override val serializedValue: Int) : SerializableEnum
    {
        OFF(R.string.off, 1),
        DARK(R.string.dark_fade, 2),
        LIGHT(R.string.light_fade, 3)
    }

    companion object
    {
        private const val ExportPrefsName = "ExportPrefs"
        private const val CurrentOutroKey = "CurrentOutro"


        fun getCurrentCachedOutroOption(context: Context): OutroOptions
        {
            // If nothing has been stored yet, the default read is DARK's serialized value, so the
            // loop returns DARK.
            val serialized = context.getSharedPreferences(ExportPrefsName, Context.MODE_PRIVATE).getInt(CurrentOutroKey, OutroOptions.DARK.serializedValue)
            // Falls back to DARK when the stored value matches no option
            for (option in OutroOptions.values())
            {
                if (option.serializedValue == serialized)
                {
                    return option
                }
            }
            return OutroOptions.DARK
        }

        fun setCurrentCachedOutroOption(context: Context, outroOption: OutroOptions)
        {
            // Writes under the same preferences file and key that getCurrentCachedOutroOption
            // reads.
            outroOption.save(context, ExportPrefsName, CurrentOutroKey)
        }
    }
}
