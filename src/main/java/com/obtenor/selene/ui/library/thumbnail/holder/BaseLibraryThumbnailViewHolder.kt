/*
 * Drives one library cell that shows an asset's thumbnail, badges and swipe actions. acquireAsset
 * binds an asset and sets up its editor-return observer and picker surface callback.
 * onThumbnailInfoFetched then fills in the image, badges, unsupported mask and media-type label
 * once the presenter has info. releaseAsset puts the cell back to its placeholder look. Click,
 * long-press and swipe handlers are set once in init and act only after the presenter holds
 * thumbnail info for the bound asset. A long press starts thumbnail picking through the Listener,
 * maybeUpdateThumbnailPickLocation seeks the picker, and onLongPressFinished commits the chosen
 * position.
 */
package com.obtenor.selene.ui.library.thumbnail.holder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.annotation.CallSuper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Metrics
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.R
import com.obtenor.selene.core.Project
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.ThumbnailPicker
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.ui.library.LibraryView
import com.obtenor.selene.ui.library.thumbnail.view.ThumbnailView
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.TimeUtils
import com.obtenor.selene.util.ViewUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.library_thumbnail_cell.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Subclasses supply the presenter, the tap action, the delete message, the delete-dialog camera
 * rule and debug text, and must call super in the CallSuper methods so the shared cell state stays
 * in step.
 */
abstract class BaseLibraryThumbnailViewHolder(
        override val containerView: View,
        val listener: Listener)
    : RecyclerView.ViewHolder(containerView), LayoutContainer {

    companion object {
        val logger = Logger(BaseLibraryThumbnailViewHolder::class.java)
    }

    /**
     * Null until acquireAsset runs, and releaseAsset does not reset it; every handler reads it
     * first and returns early or declines while it is null.
     */
    var asset: Asset? = null
        private set
    /**
     * Released and replaced on each acquireAsset and released in releaseAsset, so a recycled cell
     * does not react to another asset's editor return.
     */
    private var returnedFromEditorListener: NotificationCenter.ObserverHandle? = null
    /**
     * Set only by onThumbnailInfoFetched when the info carries a bitmap, and set back to null by
     * clearThumbnailBitmap.
     */
    var thumbnailBitmap: Bitmap? = null
        private set
    /**
     * The callback given here raises the picker surface from the alpha 0 that
     * onThumbnailInfoFetched sets to fully opaque.
     */
    val thumbnailPicker = ThumbnailPicker {
        containerView.thumbnail_picker.alpha = 1.0f
    }

    abstract val presenter: BaseLibraryPresenter<LibraryView>

    /**
     * Loaded once per holder and used as the switcher's in-animation only when a thumbnail update
     * is marked animated.
     */
    private val inAnimation = AnimationUtils.loadAnimation(itemView.context, R.anim.fade_in)
    val context: Context

    init {
        context = itemView.context
        containerView.thumbnail_download.setOnClickListener { onThumbnailDownloadCellPressed() }
        containerView.clip_details_button.setOnClickListener { onClipDetailsButtonClick() }
        containerView.delete_clip_button.setOnClickListener { onDeleteClipButtonClick() }
        // Taps are ignored until thumbnail info exists, because the tap handler needs that info to
        // decide whether the asset is supported.
        containerView.thumbnail_container.setOnClickListener {
            if (hasFetchedThumbnailForAsset()) {
                onThumbnailContainerClick()
            }
        }
        // Picking starts only for a local, non-photo asset with fetched info, when the cell is not
        // swiped right (translationX > 0) and the listener reports no picking in progress;
        // returning false leaves the long press unconsumed.
        containerView.thumbnail_container.setOnLongClickListener {
            val asset = this.asset ?: return@setOnLongClickListener false
            if (!hasFetchedThumbnailForAsset()) {
                return@setOnLongClickListener false
            }
            if (!AssetStore.isAssetLocal(asset) || asset.mediaType == Asset.MediaType.PHOTO) {
                return@setOnLongClickListener false
            }
            if (containerView.thumbnail_container.translationX > 0) {
                return@setOnLongClickListener false
            }
            if (listener.isAlreadyThumbnailPicking()) {
                return@setOnLongClickListener false
            }
            containerView.thumbnail_picker.visibility = View.VISIBLE
            containerView.thumbnail_picker_position.visibility = View.VISIBLE
            // thumbnailPosition is a 0..1 fraction of display width, e.g. 0.25 on a 1080 px
            // display puts the marker at 270 px.
            containerView.thumbnail_picker_position.translationX = (asset.thumbnailPosition * Metrics.getDisplayWidth()).toFloat()
            listener.onLongPressStarted(this)
            return@setOnLongClickListener true
        }

        containerView.thumbnail_download_state.inAnimation = AnimationUtils.loadAnimation(context, R.anim.grow)
        containerView.thumbnail_download_state.outAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink)

        // Each button fades from 0.25 alpha at a zero swipe fraction to 1.0 at full, e.g. a left
        // fraction of 0.5 gives the details button 0.625.
        containerView.thumbnail_container.addOnSwipeListener(object : ThumbnailView.OnSwipeListener {
            override fun onSwipe(swipeFractionLeft: Float, swipeFractionRight: Float) {
                logger.v("onSwipe, swipeFractionLeft=$swipeFractionLeft swipeFractionRight=$swipeFractionRight")
                containerView.clip_details_button.alpha =
                        swipeFractionLeft * 0.75f + 0.25f
                containerView.delete_clip_button.alpha =
                        swipeFractionRight * 0.75f + 0.25f
            }
        })
    }

    @SuppressLint("InflateParams")
    private fun onClipDetailsButtonClick() {
        // The dialog layout is inflated through an Activity's layoutInflater, so with any other
        // context nothing is shown.
        if (context !is Activity) {
            return
        }
        // The cell closes before the early returns, so it snaps back even when no details can be
        // shown.
        containerView.thumbnail_container.close()
        val asset = asset ?: return
        val thumbnailInfo = presenter.getThumbnailInfoForAsset(asset) ?: return

        // The event is built in a coroutine and handed to Analytics as a Deferred, so building it
        // does not hold up the click.
        Analytics.log(GlobalScope.async {
            createMediaInfoEvent()
        })

        val view = (context as Activity).layoutInflater.inflate(R.layout.dialog_media_details, null)
        val creationLabel = view.findViewById<TextView>(R.id.details_creation_label)
        val simpleDateFormat = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault())
        creationLabel.text = simpleDateFormat.format(asset.dateCreated)

        val durationGroup: View = view.findViewById(R.id.duration_group)
        val durationGroupSeparator: View = view.findViewById(R.id.duration_group_separator)

        val durationLabel: TextView = view.findViewById(R.id.details_duration_label)
        if(asset.mediaType == Asset.MediaType.VIDEO) {
            durationLabel.text = TimeUtils.getFormattedMinutesSeconds(thumbnailInfo.duration)
        } else {
            durationGroup.visibility = View.GONE
            durationGroupSeparator.visibility = View.GONE
        }

        val sizeLabel = view.findViewById<TextView>(R.id.details_size_label)
        // Sizes use decimal units and truncate to whole megabytes; 1000 MB or more switches to
        // gigabytes, e.g. 2,500,000,000 bytes gives 2500 MB and shows 2.5 GB, while under 1 MB
        // shows 0.
        val quotient: Long = (asset.fileSize / 1000000.0).toLong()
        if(quotient < 1000L) {
            sizeLabel.text = (context as Activity).resources.getString(R.string.megabytes, quotient)
        } else {
            val gigs = (quotient / 1000.0)
            sizeLabel.text = (context as Activity).resources.getString(R.string.gigabytes, gigs)
        }

        val removeDots = view.findViewById<View>(R.id.discard_dots_button)
        val removeDotsSeparator = view.findViewById<View>(R.id.discard_dots_separator)
        val removeAllEdits = view.findViewById<View>(R.id.discard_edits_button)

        // The restored-message string depends on media type and is passed only to the
        // discard-all-edits listener.
        val restoredFooterRes: Int
        restoredFooterRes = when(asset.mediaType) {
            Asset.MediaType.VIDEO -> R.string.video_restored
            else -> R.string.photo_restored
        }

        val assetEditInfo = Project.getAssetEditInfo(asset)

        // The discard-all row gets a listener only when there are points or edits; otherwise it is
        // just dimmed.
        if (assetEditInfo.hasPoints || assetEditInfo.hasEdits) {
            removeAllEdits.setOnClickListener(ClipDetailsClickListener(this, restoredFooterRes, asset, assetEditInfo, removeDots, removeAllEdits))
        } else {
            removeAllEdits.alpha = 0.5f
        }

        // Point removal applies only to videos; photos hide the row and its separator.
        if (asset.mediaType == Asset.MediaType.VIDEO) {
            if (assetEditInfo.hasPoints) {
                removeDots.setOnClickListener(RemovePointsClickListener(this, asset, assetEditInfo, removeDots, removeAllEdits))
            } else {
                removeDots.alpha = 0.5f
            }
        } else {
            removeDots.visibility = View.GONE
            removeDotsSeparator.visibility = View.GONE
        }

        val dialog = RyloDialog(context)
        dialog.setTitle(R.string.details)
                .setContent(view)
                .setBlackButton(R.string.close, ClipDetailsDismissAction(dialog))
                .show()
        // The heart is built in code after show() and placed in the title's right slot; after each
        // toggleFavorite its icon is read again from asset.isFavorite.
        val heartContainer = ImageView(context)
        val hcPx = Metrics.dpToPxRounded(25f)
        val params = FrameLayout.LayoutParams(hcPx, hcPx)
        heartContainer.layoutParams = params
        dialog.setTitleRightView(heartContainer)
        heartContainer.setImageResource(if (asset.isFavorite) R.drawable.details_favo_filled else R.drawable.details_favo_empty)
        heartContainer.setOnClickListener {
            presenter.toggleFavorite(asset)
            heartContainer.setImageResource(if (asset.isFavorite) R.drawable.details_favo_filled else R.drawable.details_favo_empty)
        }
    }

    /**
     * Dims rows whose edits are gone and makes them unclickable: point removal when no points
     * remain, discard-all when neither points nor edits remain. It never re-enables a row.
     */
    fun checkIfEditRowsNeedDisabling(assetEditInfo: Project.AssetEditInfo,
                                     removeDots: View,
                                     removeAllEdits: View) {
        if (!assetEditInfo.hasPoints) {
            removeDots.alpha = 0.5f
            removeDots.isClickable = false
        }
        if (!assetEditInfo.hasPoints && !assetEditInfo.hasEdits) {
            removeAllEdits.alpha = 0.5f
            removeAllEdits.isClickable = false
        }
    }

    fun close() {
        containerView.thumbnail_container.close()
    }

    /**
     * Supported assets go to the subclass's thumbnailContainerClickHelper, and unsupported ones
     * get an explanatory dialog instead.
     */
    private fun onThumbnailContainerClick() {
        val asset = asset ?: return
        val thumbnailInfo = presenter.getThumbnailInfoForAsset(asset) ?: return

        val isSupported = presenter.isAssetSupported(asset, thumbnailInfo)

        if (isSupported) {
            thumbnailContainerClickHelper()
        } else {
            popUpUnsupportedDialog()
        }
    }

    private fun popUpUnsupportedDialog() {
        val dialog = RyloDialog(context)
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.unsupported_video_tapped_dialog, null)
       // The download link opens a fixed website through ViewUtils.
       view.findViewById<View>(R.id.download_rylo_mac).setOnClickListener {
            ViewUtils.launchWebsiteURL("https://www.cameramaker.example/apps", context)
        }
        dialog.setHeaderIcon(R.drawable.unsupported, true)
               .setTitle(R.string.unsupported_video)
               .setContent(view)
               .setRedButton(R.string.close, UnsupportedDialogDismissAction(dialog))
               .show()
    }

    /**
     * Confirming deletes through the presenter and then dismisses; the black button only
     * dismisses.
     */
    private fun onDeleteClipButtonClick() {
        containerView.thumbnail_container.close()
        val asset = asset ?: return

        val dialog = RyloDialog(context)
        dialog.setHeaderIcon(R.drawable.icon_delete_media, true)
                .setTitle(getDeleteTitleRes(asset.mediaType))
                .setSubtitle(getDeleteMessageRes(asset.mediaType))
                .setRedButton(R.string.yes_delete, {
                    presenter.deleteLibraryAsset(asset)
                    dialog.dismiss()
                })
                .setBlackButton(R.string.no_wait, DeleteClipDismissAction(dialog))
                .show()
        // Subclasses decide whether the open dialog depends on the camera connection, and if so a
        // device listener holding the dialog is registered.
        if(shouldDismissDeleteDialogOnCameraDisconnect()) {
            RyloDevice.addListener(DeleteClipDeviceListener(dialog))
        }
    }

    protected abstract fun shouldDismissDeleteDialogOnCameraDisconnect(): Boolean
    protected abstract fun getDeleteMessageRes(assetType: Asset.MediaType): Int
    protected abstract fun thumbnailContainerClickHelper()

    /**
     * Does nothing by default; subclasses with a download control override it.
     */
    protected open fun onThumbnailDownloadCellPressed() {}
    /**
     * True only when an asset is bound and the presenter returns info for it; this gates taps,
     * long presses, moves and snaps.
     */
    fun hasFetchedThumbnailForAsset(): Boolean {
        val asset = asset ?: return false
        return presenter.getThumbnailInfoForAsset(asset) != null
    }

    /**
     * Moves and snaps are ignored before info arrives, so a placeholder cell cannot be swiped
     * open.
     */
    fun moveThumbnail(distanceX: Float) {
        if (!hasFetchedThumbnailForAsset()) {
            return
        }
        containerView.thumbnail_container.move(distanceX)
    }

    /**
     * Hides the marker, resets the image to the placeholder, tells the listener, then reports the
     * position that maybeUpdateThumbnailPickLocation already wrote into asset.thumbnailPosition.
     * An asset must be bound.
     */
    fun onLongPressFinished() {
        containerView.thumbnail_picker_position.visibility = View.GONE
        clearThumbnailBitmap()
        listener.onLongPressEnded()
        presenter.onNewThumbnailPositionSelected(asset!!)
    }

    fun snap() {
        if (!hasFetchedThumbnailForAsset()) {
            return
        }
        containerView.thumbnail_container.snap()
    }

    fun snap(velocityX: Float) {
        if (!hasFetchedThumbnailForAsset()) {
            return
        }
        containerView.thumbnail_container.snap(velocityX)
    }

    /**
     * Kept so handleThumbnailPicker can remove the previous callback first; otherwise a reused
     * holder would stack callbacks that each drive the picker.
     */
    private var thumbnailPickerCallback: SurfaceHolder.Callback? = null

    /**
     * Nothing happens in surfaceCreated. The picker gets the surface and the currently bound asset
     * in surfaceChanged, and surfaceDestroyed hides the view and tells the picker.
     */
    private fun handleThumbnailPicker() {
        thumbnailPickerCallback?.let { containerView.thumbnail_picker.holder.removeCallback(it) }
        val callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
                thumbnailPicker.onSurfaceCreated(surfaceHolder, asset!!)
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                containerView.thumbnail_picker.visibility = View.GONE
                thumbnailPicker.onSurfaceDestroyed()
            }
        }
        thumbnailPickerCallback = callback
        containerView.thumbnail_picker.holder.addCallback(callback)
    }

    /**
     * The touch x becomes a fraction of display width clamped to 0..1, e.g. 540 on a 1080 px
     * display gives 0.5 and -20 gives 0. Only if the picker accepts the seek do the marker move to
     * the raw x and the clamped fraction get stored.
     */
    fun maybeUpdateThumbnailPickLocation(eventLocationX: Float) {
        val percent = eventLocationX / Metrics.getDisplayWidth()
        val positionPercentage = percent.coerceIn(0.0f, 1.0f)
        if (thumbnailPicker.maybeSeekTo(positionPercentage)) {
            containerView.thumbnail_picker_position.translationX = eventLocationX
            asset?.thumbnailPosition = positionPercentage.toDouble()
        }
    }

    @CallSuper
    open fun acquireAsset(asset: Asset) {
        if (asset.isFavorite) {
            containerView.thumbnail_info_favorite.visibility = View.VISIBLE
        } else {
            containerView.thumbnail_info_favorite.visibility = View.GONE
        }
        this.asset = asset
        handleThumbnailPicker()
        returnedFromEditorListener?.release()
        returnedFromEditorListener = null
        returnedFromEditorListener = NotificationCenter.defaultCenter.addObserver(
            MainActivity.getReturnedFromMediaNotificationID(asset.uuidString),
            AcquireAssetObserver(this)
        )
    }

    @CallSuper
    open fun releaseAsset() {
        clearThumbnailBitmap()
        clearInfo()
        containerView.metadata_container.visibility = View.GONE
        returnedFromEditorListener?.release()
        returnedFromEditorListener = null
        containerView.returned_from_media.visibility = View.GONE
    }

    /**
     * The in-animation is removed first, so the placeholder swaps in without the fade.
     */
    private fun clearThumbnailBitmap() {
        thumbnailBitmap = null
        containerView.thumbnail.inAnimation = null
        setScaleTypeForThumbnailImageViews(ImageView.ScaleType.CENTER_INSIDE)
        containerView.thumbnail.setImageResource(R.drawable.wiggle)
        // Called twice so both image views of the switcher show the placeholder.
        containerView.thumbnail.setImageResource(R.drawable.wiggle)
    }

    /**
     * Resets only the swipe offset, with no snap animation.
     */
    fun clearSwipePosition() {
        containerView.thumbnail_container.translationX = 0f
    }

    /**
     * This when is exhaustive over the media types, so adding a type requires a new branch here.
     */
    private fun getDeleteTitleRes(assetType: Asset.MediaType): Int {
        return when (assetType) {
            Asset.MediaType.PHOTO -> R.string.delete_photo
            Asset.MediaType.VIDEO -> R.string.delete_video
        }
    }

    /**
     * Hides every badge and empties the duration text, so a recycled cell does not show the
     * previous asset's info.
     */
    private fun clearInfo() {
        containerView.thumbnail_info_duration.text = ""
        containerView.media_type_container.visibility = View.GONE
        containerView.download_info.visibility = View.GONE
        containerView.thumbnail_info_duration.visibility = View.GONE
        containerView.thumbnail_info_favorite.visibility = View.GONE
        containerView.thumbnail_info.visibility = View.GONE
    }

    /**
     * The long-press handler asks isAlreadyThumbnailPicking and declines if it is true, then
     * reports onLongPressStarted with this holder; onLongPressFinished reports onLongPressEnded.
     */
    interface Listener {
        fun isAlreadyThumbnailPicking(): Boolean
        fun onLongPressStarted(targetViewHolder: BaseLibraryThumbnailViewHolder)
        fun onLongPressEnded()
    }

    abstract fun getDebugString(asset: Asset): String

    @CallSuper
    open fun onThumbnailInfoFetched(thumbnailInfo: ProjectThumbnailGenerator.ThumbnailInfo, animated: Boolean) {
        val asset = asset ?: return
        if (asset.mediaType == Asset.MediaType.VIDEO) {
            // A zero or negative duration counts as missing.
            val duration = thumbnailInfo.duration?.takeIf {
                it.value() > 0
            }
            if(duration != null) {
                containerView.thumbnail_info.visibility = View.VISIBLE
                containerView.thumbnail_info_duration.visibility = View.VISIBLE
                containerView.thumbnail_info_duration.text = TimeUtils.getFormattedMinutesSeconds(duration)
                containerView.media_type_container.setBackgroundResource(R.drawable.thumbnail_duration_background_transparent_start_corners_only)
            } else {
                if (asset.isFavorite) {
                    containerView.thumbnail_info.visibility = View.VISIBLE
                    containerView.thumbnail_info_favorite.visibility = View.VISIBLE
                    containerView.media_type_container.setBackgroundResource(R.drawable.thumbnail_duration_background_transparent_start_corners_only)
                } else {
                    containerView.thumbnail_info.visibility = View.GONE
                    containerView.thumbnail_info_favorite.visibility = View.GONE
                    containerView.media_type_container.setBackgroundResource(R.drawable.thumbnail_duration_background_transparent)
                }
                containerView.thumbnail_info_duration.visibility = View.GONE
            }
        } else {
            if (asset.isFavorite) {
                containerView.thumbnail_info.visibility = View.VISIBLE
                containerView.thumbnail_info_favorite.visibility = View.VISIBLE
                containerView.media_type_container.setBackgroundResource(R.drawable.thumbnail_duration_background_transparent_start_corners_only)
            } else {
                containerView.thumbnail_info.visibility = View.GONE
                containerView.thumbnail_info_favorite.visibility = View.GONE
                if(containerView.thumbnail_download.visibility == View.VISIBLE) {
                    containerView.media_type_container.setBackgroundResource(R.drawable.thumbnail_duration_background_transparent_start_corners_only)
                } else {
                    containerView.media_type_container.setBackgroundResource(R.drawable.thumbnail_duration_background_transparent)
                }
            }
        }

        // A null bitmap falls back to the centered placeholder and leaves thumbnailBitmap
        // unchanged.
        val thumbnail = thumbnailInfo.thumbnail
        if (thumbnail != null) {
            if (animated) {
                containerView.thumbnail.inAnimation = inAnimation
            } else {
                containerView.thumbnail.inAnimation = null
            }
            setScaleTypeForThumbnailImageViews(ImageView.ScaleType.CENTER_CROP)
            containerView.thumbnail.setImageDrawable(
                    BitmapDrawable(containerView.thumbnail.context.resources, thumbnail))
            thumbnailBitmap = thumbnail
        } else {
            setScaleTypeForThumbnailImageViews(ImageView.ScaleType.CENTER_INSIDE)
            containerView.thumbnail.setImageResource(R.drawable.wiggle)
        }

        // Unsupported assets get the mask and lose the download control; this branch never makes
        // the download control visible again.
        if (!presenter.isAssetSupported(asset, thumbnailInfo)) {
            containerView.thumbnail_download.visibility = View.GONE
            containerView.unsupported_mask.visibility = View.VISIBLE
        }  else {
            containerView.unsupported_mask.visibility = View.GONE
        }

        // The picker surface is hidden and made transparent on every update, so an earlier picking
        // session does not show through.
        containerView.thumbnail_picker.visibility = View.GONE
        containerView.thumbnail_picker.alpha = 0.0f
        containerView.metadata_container.visibility = View.VISIBLE
        containerView.media_type_container.visibility = View.VISIBLE
        if (asset.mediaType == Asset.MediaType.PHOTO) {
            containerView.media_type_label.text = context.getText(R.string.photo)
        } else {
            // A video needs a non-null mediaInfoType other than NONE; a null value or NONE throws.
            containerView.media_type_label.text =
                    when (thumbnailInfo.mediaInfoType!!) {
                        Asset.VideoType.NONE -> {
                            throw IllegalArgumentException("This isnt a video!")
                        }
                        Asset.VideoType.VIDEO_360_4K -> {
                            context.getText(R.string.four_k)
                        }
                        Asset.VideoType.VIDEO_360_5_8K -> {
                            context.getText(R.string.five_eight_k)
                        }
                        Asset.VideoType.VIDEO_180 -> {
                            context.getText(R.string.one_eighty_degree)
                        }
                    }
        }
        containerView.media_type_label.visibility = View.VISIBLE
    }

    /**
     * Both child image views get the scale type because the switcher may show either.
     */
    private fun setScaleTypeForThumbnailImageViews(scaleType: ImageView.ScaleType) {
        containerView.thumbnail_one.scaleType = scaleType
        containerView.thumbnail_two.scaleType = scaleType
    }

    /**
     * Returns early while presenter.isLaunchingEditor is set. Otherwise it marks the launch, logs
     * the view, and starts the editor for a result only from an Activity context.
     */
    protected fun loadEditor(asset: Asset) {
        if (presenter.isLaunchingEditor) {
            return
        }
        presenter.onPreLaunchEditor()
        val intent = ViewUtils.getEditorIntent(context, asset.uuidString, asset.mediaType)
        logMediaView()
        val context = context
        if (context is Activity) {
            context.startActivityForResult(intent, MainActivity.LAUNCH_EDITOR_REQUEST_CODE)
        }
    }

    /**
     * The bound asset is captured before the switch to the IO dispatcher, so a later rebind does
     * not change what is logged.
     */
    private fun logMediaView() {
        val asset = asset ?: return
        GlobalScope.launch(Dispatchers.IO) {
            logMediaView(asset)
        }
    }
}
