/*
 * Shows a full-screen dialog for one learn-more item. The dialog streams the item's sample video
 * and lets the user download the video for editing. The class is the view side of a presenter:
 * button clicks go to the presenter, and the presenter calls back with download status, warning
 * prompts or an editor launch. Playback follows the owner's resume and pause events while the
 * class is registered as a lifecycle observer. Dismissing the dialog unregisters it, backgrounds
 * the stream and notifies the presenter. Call show to seed the download controls with the current
 * status before the dialog appears.
 */
package com.obtenor.selene.ui.learn_more

import android.app.Dialog
import android.app.DownloadManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.R
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.ui.editor.CircularProgressView
import com.obtenor.selene.ui.modal.RyloDialog
import com.obtenor.selene.ui.playground.DownloadCacheInfo
import com.obtenor.selene.ui.playground.LearnMoreItemPresenter
import com.obtenor.selene.ui.view.SimpleHDMediaStreamTextureView
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.ViewUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class LearnMoreItemDialog(
        private val context: Context,
        private val lifecycleOwner: LifecycleOwner,
        private val learnMoreItem: LearnMoreItem
) : LifecycleObserver, LearnMoreItemView, SimpleHDMediaStreamTextureView.PlaybackListener {

    val logger = Logger(LearnMoreItemDialog::class.java)

    /**
     * The presenter receives this object as its view, so its callbacks land in the overrides
     * below. It is declared above the init block, so it already exists when the click listeners
     * there capture it.
     */
    val presenter = LearnMoreItemPresenter(context, learnMoreItem, this)

    val dialog: Dialog
    private val downloadText: TextView
    private val downloadIcon: ImageView
    private val downloadProgress: CircularProgressView
    private val cancelDownloadIcon: ImageView
    private val textureView: SimpleHDMediaStreamTextureView
    private val loading: View
    private val footer: View

    init {
        dialog = Dialog(context, android.R.style.Theme_Light_NoTitleBar)
        // The layout is inflated without a parent because setContentView installs it in the
        // dialog's own window.
        val contentView = LayoutInflater.from(context).inflate(R.layout.learn_more_details,
                null)
        dialog.setContentView(contentView)

        // These lookups must follow setContentView, because before that the dialog has no content
        // to search.
        textureView = dialog.findViewById(R.id.texture_view) as SimpleHDMediaStreamTextureView
        downloadText = dialog.findViewById(R.id.download_text) as TextView
        downloadIcon = dialog.findViewById(R.id.download_icon) as ImageView
        downloadProgress = dialog.findViewById(R.id.progress_bar) as CircularProgressView
        cancelDownloadIcon = dialog.findViewById(R.id.cancel_download) as ImageView
        loading = dialog.findViewById(R.id.loading)
        footer = dialog.findViewById(R.id.footer)

        val close = dialog.findViewById<View>(R.id.close)
        close.setOnClickListener { dialog.dismiss() }

        val downloadVideo = dialog.findViewById<View>(R.id.download_video)
        downloadVideo.setOnClickListener { presenter.onDownloadButtonClicked() }
        val uri = Uri.parse(learnMoreItem.stream_url)
        // Passing this as the listener routes player state changes to onPlaybackStatusChanged.
        textureView.setMediaUri(uri, this)
        // The observer is removed before the stream is backgrounded, so a later ON_RESUME cannot
        // bring the stream back to the foreground.
        dialog.setOnDismissListener({
            lifecycleOwner.lifecycle.removeObserver(this)
            textureView.onViewBackgrounded()
            presenter.onDialogDismissed()
        })

        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun showMobileDataDialog() {
        val alertDialog = RyloDialog(context)
        alertDialog
                .setTitle(R.string.cellular_warning)
                .setSubtitle(R.string.sample_content_size_warning)
                .setFooter(R.string.tap_ok_to_download)
                .setBlackButton(R.string.cancel, { alertDialog.dismiss() })
                .setRedButton(R.string.ok_download, {
                    // The user accepted the cellular warning, so the presenter is told to download
                    // anyway.
                    presenter.forceDownloadForItem()
                    alertDialog.dismiss()
                }).show()
    }

    override fun showOutOfStorageForDownload() {
        val alertDialog = RyloDialog(context)
        alertDialog
                .setHeaderIcon(R.drawable.icon_phone, makeRyloRed = true)
                .setTitle(R.string.phone_storage_low)
                .setSubtitle(R.string.make_room_to_download_videos)
                .setBlackButton(R.string.close, { alertDialog.dismiss() })
                .show()
    }

    override fun onDownloadStateUpdated(status: DownloadCacheInfo?) {
        // Updates pushed by the presenter always count as fresh, so a download finishing while the
        // dialog is open can open the editor.
        onDownloadStateUpdated(status, initialStatus = false)
    }

    /**
     * Maps the status to one of three control states. A null or failed status shows the download
     * prompt, and a successful one shows the play prompt. Any other status, such as pending or
     * running, shows progress and a cancel icon. When initialStatus is true, the editor is not
     * launched.
     */
    private fun onDownloadStateUpdated(status: DownloadCacheInfo?, initialStatus: Boolean) {
        if (status == null || status.downloadStatus == DownloadManager.STATUS_FAILED) {
            logger.d("STATUS_FAILED")
            downloadIcon.visibility = View.VISIBLE
            downloadProgress.visibility = View.GONE
            cancelDownloadIcon.visibility = View.GONE
            downloadIcon.setImageResource(R.drawable.download_sample)
            downloadText.text = context.getText(R.string.download_to_try)
        } else if (status.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            logger.d("STATUS_SUCCESSFUL")
            downloadIcon.visibility = View.VISIBLE
            downloadProgress.visibility = View.GONE
            cancelDownloadIcon.visibility = View.GONE
            downloadIcon.setImageResource(R.drawable.playground_play_downloaded)
            downloadText.text = context.getText(R.string.play_sample_video)
            // Only open the editor for a fresh download while the owner is visible
            if (!initialStatus && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                launchEditor()
            }
        } else {
            downloadIcon.visibility = View.GONE
            downloadProgress.visibility = View.VISIBLE
            cancelDownloadIcon.visibility = View.VISIBLE
            if (status.downloadStatus == DownloadManager.STATUS_PENDING) {
                downloadText.text = context.getText(R.string.playground_pending)
            } else {
                downloadText.text = context.getText(R.string.playground_downloading)
            }
            // Progress is a percentage of the item's declared size. For example, 25,000,000 of
            // 100,000,000 bytes gives 25.0. Converting to Double first keeps the fractional part.
            downloadProgress.progress = (status.bytesDownloaded.toDouble() * 100.0 / learnMoreItem.download_size).toFloat()
        }
    }

    override fun onPlaybackStatusChanged(status: SimpleHDMediaStreamTextureView.PlaybackStatus) {
        logger.d("onPlaybackStatusChanged $status")
        // The footer slides in while the video is preparing or paused and slides out once it is
        // prepared or playing. The loading spinner is visible only between PREPARING and PREPARED.
        when (status) {
            SimpleHDMediaStreamTextureView.PlaybackStatus.PREPARING -> {
                loading.visibility = View.VISIBLE
                ViewUtils.translateUpAndShow(footer)
            }
            SimpleHDMediaStreamTextureView.PlaybackStatus.PREPARED -> {
                loading.visibility = View.GONE
                ViewUtils.translateDownAndHide(footer)
            }
            SimpleHDMediaStreamTextureView.PlaybackStatus.PLAYING -> {
                ViewUtils.translateDownAndHide(footer)
            }
            SimpleHDMediaStreamTextureView.PlaybackStatus.PAUSED -> {
                ViewUtils.translateUpAndShow(footer)
            }
        }
    }

    /**
     * Playback follows the owner's lifecycle while the dialog is open; dismissing the dialog removes
     * this observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        textureView.onViewForegrounded()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        textureView.onViewBackgrounded()
    }

    override fun launchEditor() {
        // The downloaded video is looked up by the item's uuid. The learn-more details are
        // attached to it and saved before the editor opens that same uuid.
        val externalUuid = learnMoreItem.uuid
        val videoAsset = AssetStore.assetWithUUID(externalUuid)
        val assetInfo = learnMoreItem.getLearnMoreAssetInfoForLocalItem(videoAsset, context)

        // Saving requires asset info, so a missing local asset or info is caught here rather than
        // in the store.
        AssertUtils.assertTrue(assetInfo != null)

        AssetStore.saveAssetWithLearnMoreInformation(videoAsset, assetInfo)
        val editorIntent = ViewUtils.getEditorIntent(
                context = context,
                uuid = learnMoreItem.uuid,
                mediaType = learnMoreItem.getMediaType(),
                resumeExportData = null)
        context.startActivity(editorIntent)
    }

    override fun onDownloadStarted() {
        // The event is built inside GlobalScope.async and handed over as a Deferred, not as a
        // finished object.
        Analytics.log(GlobalScope.async {
            Analytics.LearnMoreDownloadStartEvent(learnMoreItem.uuid)
        })
    }

    fun show() {
        Analytics.log(GlobalScope.async {
            Analytics.LearnMoreItemOpenedEvent(learnMoreItem.uuid)
        })
        // Seeds the controls before the dialog appears. initialStatus is true, so an item that is
        // already downloaded shows the play prompt without opening the editor.
        onDownloadStateUpdated(presenter.queryInitialDownloadStatusForItem(), initialStatus = true)
        lifecycleOwner.lifecycle.addObserver(this)
        dialog.show()
    }
}
