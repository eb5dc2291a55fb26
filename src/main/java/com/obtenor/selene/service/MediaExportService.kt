/*
 * Runs a media export inside an Android started service, driven by three intent actions: start,
 * cancel and status query. saveTimelinesForExport must put the loader, both camera timelines and
 * the output dimensions into companion statics before a start intent arrives, because the exporter
 * is built from them. During an export, one callback object turns exporter events into a
 * foreground notification, a NotificationCenter post keyed by the asset uuid, and a recorded last
 * status. Completion or error posts a final per-asset notification and stops the service. A status
 * query hands that recorded status back through a ResultReceiver.
 */
package com.obtenor.selene.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.os.ResultReceiver
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.R
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.core.Vector2D
import com.obtenor.selene.device.NotificationHelper
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetLoader
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.model.helper.export.MediaExporter
import com.obtenor.selene.ui.MainActivity
import com.obtenor.selene.ui.editor.BaseEditorActivity
import com.obtenor.selene.ui.editor.video.VideoExportDialog
import com.obtenor.selene.util.AppStoreReviewManager
import com.obtenor.selene.util.ViewUtils
import java.io.Serializable

/**
 * Runs one export at a time: each start or split replaces the exporter held in mediaExporter, and
 * a cancel reaches only the newest one.
 */
class MediaExportService : Service() {

    companion object {
        private const val START_ACTION = "com.obtenor.selene.START_MEDIA_EXPORT"
        private const val CANCEL_ACTION = "com.obtenor.selene.CANCEL_MEDIA_EXPORT"
        private const val EXPORT_OPTIONS_KEY = "export_options"
        const val RESUME_EXPORT_DATA_KEY = "resume_export_data"
        const val ASSET_UUID_KEY = "asset_uuid"
        private const val PLAYER_TIMELINE_KEY = "player_timeline"

        private const val STATUS_ACTION = "com.obtenor.selene.MEDIA_EXPORT_STATUS"
        private const val STATUS_RECEIVER_KEY = "receiver"

        /**
         * The division is done in floating point, so this is 0.05, not 0. Progress is compared as
         * a fraction from 0 to 1, so the notification refreshes after more than five percentage
         * points of progress.
         */
        const val NOTIFICATION_PERCENTAGE_INTERVAL = 5 / 100.0

        /**
         * Becomes true when createOrUpdateExportNotification puts the service in the foreground,
         * and false again in stopForegroundService. A status query reads it to decide whether the
         * service may stop itself.
         */
        var isRunning = false
            private set(value) {
                field = value
            }

        // Export state is kept statically and read by the running service
        private var assetLoader: AssetLoader? = null
        private var frontTimeline: CameraTimeline? = null
        private var backTimeline: CameraTimeline? = null
        private var outputDimensions: Vector2D? = null
        private var exportOptions: MediaExporter.Options? = null
        private var assetType: Asset.MediaType? = null
        private var assetUuid: String? = null
        /**
         * Set on every sendToNotificationCenter and cleared after a status query reads it, so the
         * status is reported to only one query.
         */
        private var lastKnownStatus: ExportStatus? = null

        /**
         * Save timelines for export.
         *
         * They are stored in static memory when an export is being kicked off.
         */
        fun saveTimelinesForExport(loader: AssetLoader, front: CameraTimeline, back: CameraTimeline, outputDimensions: Vector2D) {
            // getMediaExporter dereferences these four with !!, so the start intent throws if this
            // was not called earlier in the same process. They are never cleared, so a later
            // export reuses them unless they are saved again.
            this.assetLoader = loader
            this.frontTimeline = front
            this.backTimeline = back
            this.outputDimensions = outputDimensions
        }

        /**
         * The reply arrives on resultReceiver with code -1. Its bundle always holds the asset
         * uuid, which may be null, and holds ResumeExportData only when a status, media type and
         * options are all known.
         */
        fun getLastKnownMediaStatus(context: Context, resultReceiver: ResultReceiver) {
            context.startService(Intent(context, MediaExportService::class.java).apply {
                action = STATUS_ACTION
                putExtra(STATUS_RECEIVER_KEY, resultReceiver)
            })
        }

        /**
         * Only the uuid of the asset is sent, and onStartCommand looks the asset up again in
         * AssetStore. The options travel as a Serializable extra and the timeline as a Parcelable
         * extra.
         */
        fun startMediaExport(
            context: Context,
            asset: Asset,
            timeline: PlayerTimeline,
            options: MediaExporter.Options) {
            context.startService(Intent(context, MediaExportService::class.java).apply {
                action = START_ACTION
                putExtra(ASSET_UUID_KEY, asset.uuidString)
                putExtra(EXPORT_OPTIONS_KEY, options)
                putExtra(PLAYER_TIMELINE_KEY, timeline)
            })
        }

        /**
         * The id is derived from the uuid by NotificationHelper, the same id under which the
         * complete and error notifications are posted, so this clears those.
         */
        fun dismissNotificationForAssetUUID(context: Context, assetUUID: String) {
            NotificationManagerCompat.from(context).apply {
                cancel(NotificationHelper.getNotificationIdForAssetExport(assetUUID))
            }
        }

        /**
         * Resume data is attached only when both a status and options have been recorded;
         * otherwise the editor intent carries null. Using the asset's notification id as the
         * request code keeps one PendingIntent per asset, and FLAG_UPDATE_CURRENT refreshes its
         * extras.
         */
        private fun getResumeEditorIntent(context: Context, asset: Asset): PendingIntent {
            val resumeExportData: ViewUtils.ResumeExportData? = if (lastKnownStatus == null || exportOptions == null) {
                null
            } else {
                ViewUtils.ResumeExportData(
                    asset.mediaType,
                    lastKnownStatus!!,
                    exportOptions!!.hasAudio,
                    exportOptions!!.threeSixty,
                    exportOptions!!.outroOptions
                )
            }

            return PendingIntent.getActivity(
                    context,
                    NotificationHelper.getNotificationIdForAssetExport(asset),
                    ViewUtils.getEditorIntent(context, asset.uuidString, asset.mediaType, resumeExportData),
                    PendingIntent.FLAG_UPDATE_CURRENT)
        }

        private fun getMediaCancelIntent(context: Context): Intent {
            return Intent(context, MediaExportService::class.java).apply {
                action = CANCEL_ACTION
            }
        }

        /**
         * The cancel request goes through startService so that it reaches onStartCommand in the
         * running instance.
         */
        fun cancelMediaExport(context: Context) {
            context.startService(MediaExportService.getMediaCancelIntent(context))
        }
    }

    /**
     * Marker type for the statuses posted to NotificationCenter. The implementations are
     * Serializable so that they can travel inside the status bundle.
     */
    interface ExportStatus
    /**
     * minutesRemaining stays null until the callback has enough elapsed time to make an estimate.
     */
    data class ExportProgress(val current: Long, val max: Long, val minutesRemaining: Int?) : ExportStatus, Serializable
    data class ExportError(val error: MediaExporter.ExportError) : ExportStatus, Serializable
    data class ExportCompleted(val exportedFilePath: String) : ExportStatus, Serializable

    private var mediaExporter: MediaExporter? = null
    /**
     * Holds a fraction from 0 to 1, despite its name; -1 means no progress notification has been
     * shown yet for this export.
     */
    private var lastNotifiedPercent = -1.0
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder = TODO("not implemented")

    /**
     * Any media type other than PHOTO, null included, is treated as video.
     */
    private fun getMimetypeForAsset(asset: Asset): BaseEditorActivity.MediaMimeType = if (asset.mediaType == Asset.MediaType.PHOTO) BaseEditorActivity.MediaMimeType.PHOTO else BaseEditorActivity.MediaMimeType.VIDEO

    /**
     * Photos get only a title and text, while videos also get a determinate progress bar and a
     * cancel action. Each call dismisses the asset's earlier result notification and reposts the
     * foreground notification under one fixed id, so the new one replaces the old.
     */
    private fun createOrUpdateExportNotification(asset: Asset, options: MediaExporter.Options, current: Int, max: Int, minutesRemaining: Int?) {
        // If the asset has no media type, the method returns before posting anything and before
        // the service enters the foreground.
        val title =  when (asset.mediaType ?: return) {
            Asset.MediaType.VIDEO -> getString(R.string.saving_video)
            Asset.MediaType.PHOTO -> getString(R.string.saving_photo)
        }

        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_notification_cancel,
            getText(R.string.cancel),
            PendingIntent.getService(
                this,
                0,
                getMediaCancelIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT)).build()

        val exportText = if (minutesRemaining != null) {
            // The estimate is a whole number of minutes plus one, so an estimate of 40 s becomes 0
            // + 1 = 1, which is shown as less than a minute.
            if (minutesRemaining == 1) {
                getString(R.string.less_than_a_minute)
            } else {
                getString(R.string.minutes_left, minutesRemaining)
            }
        } else {
            ViewUtils.getExportingMediaMessage(
                this,
                options.threeSixty,
                options.hasAudio,
                asset.mediaType,
                options.outroOptions)
        }

        val builder = NotificationHelper.getMediaExportNotificationTemplate(this)
                .setContentTitle(title)
                .setContentText(exportText)
                .setContentIntent(getResumeEditorIntent(this, asset))
        if (asset.mediaType == Asset.MediaType.VIDEO) {
            builder
                .setProgress(max, current, false)
                .addAction(action)
        }

        dismissNotificationForAssetUUID(this, asset.uuidString)
        MediaExportService.isRunning = true
        // The fixed id 3 keeps the foreground notification apart from the per-asset ids, so
        // stopForeground(true) removes only this one and leaves the result notifications.
        startForeground(3, builder.build())
    }

    private fun postExportCompleteNotification(
        asset: Asset,
        options: MediaExporter.Options,
        sharedFilePath: String,
        is360: Boolean
    ) {
        // The result is posted under the asset's own id rather than the foreground id, so it stays
        // visible after the service stops.
        val notificationId = NotificationHelper.getNotificationIdForAssetExport(asset)

        // This notification has two actions, share and open
        val shareAction = NotificationCompat.Action.Builder(
            0,
            getText(R.string.share),
            PendingIntent.getActivity(
                this,
                notificationId,
                ViewUtils.getShareSheetIntent(
                    this,
                    getMimetypeForAsset(asset),
                    sharedFilePath,
                    is360
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        ).build()

        val openAction = NotificationCompat.Action.Builder(
            0,
            getText(R.string.open),
            PendingIntent.getActivity(
                this,
                notificationId,
                ViewUtils.getOpenFileIntent(this, getMimetypeForAsset(asset), sharedFilePath),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        ).build()

        val exportCompleteNotification = NotificationHelper.getMediaExportNotificationTemplate(this)
            .setContentTitle(getString(R.string.saved) + " " + getString(R.string.to_camera_roll))
            .setContentText(
                ViewUtils.getExportingMediaMessage(
                    this,
                    options.threeSixty,
                    options.hasAudio,
                    asset.mediaType,
                    options.outroOptions
                )
            )
            .setContentIntent(getResumeEditorIntent(this, asset))
            .addAction(shareAction)
            .addAction(openAction)

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, exportCompleteNotification.build())
        }
    }

    private fun postExportErrorNotification(error: MediaExporter.ExportError, asset: Asset) {
        // If the asset has no media type, no error notification is posted.
        val mediaType = asset.mediaType ?: return
        val template = NotificationHelper.getMediaExportNotificationTemplate(this)
            .setContentIntent(getResumeEditorIntent(this, asset))

        val exportErrorNotification = when (error) {
            // This branch replaces the editor content intent set on the template, so a tap opens
            // MainActivity instead.
            MediaExporter.ExportError.LIVE_PREVIEW_DISCONNECTED_ERROR -> template
                // If the user clicks on the export error notification and live preview was
                // disconnected during export, navigate to main activity.
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        NotificationHelper.getNotificationIdForAssetExport(asset),
                        Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setContentTitle(getString(R.string.save_failure))
                .setContentText(getString(R.string.transfer_issue))
            // A cancelled export gets a title only, with no body text.
            MediaExporter.ExportError.CANCELED_ERROR -> template
                .setContentIntent(getResumeEditorIntent(this, asset))
                .setContentTitle(
                    when (mediaType) {
                        Asset.MediaType.VIDEO -> getString(R.string.video_export_cancelled)
                        Asset.MediaType.PHOTO -> getString(R.string.photo_export_cancelled)
                    }
                )
            else -> template
                .setContentIntent(getResumeEditorIntent(this, asset))
                .setContentTitle(
                    when (mediaType) {
                        Asset.MediaType.VIDEO -> getString(R.string.error_saving_video)
                        Asset.MediaType.PHOTO -> getString(R.string.error_saving_photo)
                    }
                )
                .setContentText(getString(R.string.please_try_again))
        }

        with(NotificationManagerCompat.from(this)) {
            notify(NotificationHelper.getNotificationIdForAssetExport(asset), exportErrorNotification.build())
        }
    }

    private fun sendToNotificationCenter(assetUuid: String, status: ExportStatus) {
        // The status is recorded before it is posted, so a status query made during or after the
        // post sees this latest value.
        lastKnownStatus = status
        NotificationCenter.defaultCenter.postNotification(assetUuid, null, status);
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.action) {
            START_ACTION -> {
                // The asset is resolved from AssetStore, and its type, uuid and options are kept
                // in the statics that the status query reads.
                val asset = AssetStore.assetWithUUID(intent.getStringExtra(ASSET_UUID_KEY))
                val options = intent.getSerializableExtra(EXPORT_OPTIONS_KEY) as MediaExporter.Options
                val timeline: PlayerTimeline = intent.getParcelableExtra(PLAYER_TIMELINE_KEY)
                assetType = asset.mediaType
                assetUuid = asset.uuidString
                exportOptions = options

                //Ensure that the photo is notified as being in progress. Done only for photos.
                if (asset.mediaType == Asset.MediaType.PHOTO){
                    createOrUpdateExportNotification(asset, options, 0, 0, null)
                }

                // Both values are captured by the callback and persist across progress calls, and
                // across file splits, because the same callback is passed to every exporter.
                var exportStartTime: Time? = null
                var smallestTimeRemainingSeen: Int = Int.MAX_VALUE

                /**
                 * Callback object capable of notifying status of export operation.
                 */
                val callback = object : MediaExporter.MediaExporterCallback {

                    // Moves the start time in options to the last written frame, builds a new
                    // exporter that replaces mediaExporter, and restarts with the same timeline
                    // and callback. After that it asks the media scanner to index the finished
                    // part.
                    override fun onExportNeedsToSplit(
                        lastFrameTimestamp: AVTime,
                        exportedFilePath: String
                    ) {
                        options.setNewStartTimeForFileSplit(lastFrameTimestamp)
                        getMediaExporter(asset, options).exportMedia(
                            this@MediaExportService, timeline, this
                        )
                        //notify that the exported file path should be readable
                        MediaScannerConnection.scanFile(
                            applicationContext, arrayOf(exportedFilePath), null, null
                        )
                    }

                    override fun onExportProgress(current: Long, max: Long) {

                        // Fraction of the export done so far
                        val progress = current.toDouble() / max
                        var minutesRemaining: Int? = null

                        // Don't monitor the export time until some progress have been made
                        if (current > 0) {
                            // The first call with nonzero progress only records the start time, so
                            // the time spent before any progress is left out of the estimate.
                            if (exportStartTime == null) {
                                exportStartTime = Time.now()
                            }
                            else {
                                val timeElapsed = Time.now() - exportStartTime!!

                                // Don't calculate export time during the first 30 seconds of an export
                                if (timeElapsed > Time.initWithSeconds(30.0)) {
                                    val progressPercent = progress * 100
                                    val estimatedTime = timeElapsed.seconds() / progressPercent * (100 - progressPercent)
                                    minutesRemaining = Math.min((estimatedTime / 60).toInt() + 1, smallestTimeRemainingSeen)
                                }
                            }
                        }

                        // The notification refreshes on the first call, after more than five
                        // points of progress, on every call while there is no estimate yet, and
                        // whenever the capped estimate drops below the last one shown.
                        if (lastNotifiedPercent < 0 ||
                            progress > lastNotifiedPercent + NOTIFICATION_PERCENTAGE_INTERVAL ||
                            minutesRemaining == null || minutesRemaining != smallestTimeRemainingSeen) {
                           createOrUpdateExportNotification(asset, options, current.toInt(), max.toInt(), minutesRemaining)
                           lastNotifiedPercent = progress

                           if (minutesRemaining != null) {
                               smallestTimeRemainingSeen = minutesRemaining
                           }

                        }
                        // Status is posted on every progress call; only the system notification is
                        // throttled.
                        sendToNotificationCenter(asset.uuidString, ExportProgress(current, max, minutesRemaining))
                    }

                    // Posts the error notification, records and broadcasts the error, then stops
                    // the service and drops the foreground notification.
                    override fun onExportError(error: MediaExporter.ExportError) {
                        postExportErrorNotification(error, asset)
                        sendToNotificationCenter(asset.uuidString, ExportError(error))
                        stopForegroundService()
                    }

                    override fun onExportComplete(exportedFilePath: String) {
                        // A finished export counts as a significant event for
                        // AppStoreReviewManager, and then the result is shown, broadcast, indexed
                        // by the media scanner and the service stops.
                        AppStoreReviewManager.significantEventHappened(this@MediaExportService)
                        postExportCompleteNotification(asset, options, exportedFilePath, options.threeSixty)
                        sendToNotificationCenter(asset.uuidString, ExportCompleted(exportedFilePath))

                        //notify that the exported file path should be readable
                        MediaScannerConnection.scanFile(
                            applicationContext, arrayOf(exportedFilePath), null, null
                        )
                        stopForegroundService()
                    }
                }

                // Posts a status of zero out of 100 before the exporter starts, so listeners and
                // status queries see the export at once.
                sendToNotificationCenter(asset.uuidString, ExportProgress(0, 100, null))
                createOrUpdateExportNotification(asset, options, 0, 100, null)
                val mediaExporter = getMediaExporter(asset, options)
                mediaExporter.exportMedia(this, timeline, callback)

                // Resets the throttle so that the first progress callback of this export refreshes
                // the notification.
                lastNotifiedPercent = -1.0

                // get rid of any wakelock already currently held
                releaseWakeLock()

                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Rylo:VideoExportWakelock")
                // The timeout frees the lock after one hour even if no stop path runs;
                // stopForegroundService or onDestroy normally release it earlier.
                this.wakeLock?.acquire(Time.oneHour().millis())
            }

            CANCEL_ACTION -> {
                // If no exporter exists, nothing is cancelled, but the service still stops and
                // isRunning becomes false.
                mediaExporter?.cancelExport()
                stopForegroundService()
            }

            STATUS_ACTION -> {
                val resultReceiver = intent.getParcelableExtra<ResultReceiver>(STATUS_RECEIVER_KEY)
                val bundle = Bundle()
                // ResumeExportData is added only when a status, a type and options are all known.
                if (lastKnownStatus != null && assetType != null && exportOptions != null) {
                    bundle.putSerializable(RESUME_EXPORT_DATA_KEY, ViewUtils.ResumeExportData(
                        assetType!!,
                        lastKnownStatus!!,
                        exportOptions!!.hasAudio,
                        exportOptions!!.threeSixty,
                        exportOptions!!.outroOptions
                    ))
                }
                bundle.putString(ASSET_UUID_KEY, assetUuid)
                // Clearing the status after reading it means a second query gets no resume data
                // until a new status is posted.
                lastKnownStatus = null
                resultReceiver.send(-1, bundle)
                // stopSelf(startId) stops the service only if no newer start request has arrived,
                // and only when no export is running, so a query that created the service does not
                // keep it alive.
                if (!isRunning) {
                    stopSelf(startId)
                }
            }
        }
        // After the process is killed the service is not restarted; the exporter and the statics
        // would be gone anyway.
        return START_NOT_STICKY
    }

    private fun releaseWakeLock() {
        // Checks isHeld first, because releasing a wake lock that is no longer held, for example
        // after its timeout, throws.
        if (this.wakeLock?.isHeld == true) {
            this.wakeLock?.release()
        }
        this.wakeLock = null
    }

    private fun stopForegroundService() {
        // The lock is released before the service stops, the foreground notification is removed,
        // and isRunning is then cleared for later status queries.
        releaseWakeLock()
        stopForeground(true)
        stopSelf()
        isRunning = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers a destroy that happens without going through stopForegroundService, so the lock
        // is not left held until its timeout.
        releaseWakeLock()
    }

    private fun getMediaExporter(asset: Asset, options: MediaExporter.Options): MediaExporter {
        // Every call makes a new exporter and replaces the stored one, which is the one
        // cancelExport reaches. The !! calls throw if saveTimelinesForExport did not run in this
        // process.
        this.mediaExporter = MediaExporter(
            asset,
            assetLoader!!,
            frontTimeline!!,
            backTimeline!!,
            outputDimensions!!,
            options)
        return this.mediaExporter!!
    }
}
