/*
 * Fills the saved library view with locally stored assets when a view attaches, and then keeps it
 * current. Assets sent with the project-added notification are added to the view. Files reported
 * removed from the raw media folder are matched to assets, which are then deleted on the main
 * thread. Each attach also logs a library-loaded analytics event from an IO coroutine. onViewAdded
 * must come before onViewRemoved, which stops the directory watcher and releases both notification
 * handles.
 */
package com.obtenor.selene.ui.library.saved

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.androidcommons.util.Time
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator
import com.obtenor.selene.ui.library.BaseLibraryPresenter
import com.obtenor.selene.util.Analytics
import com.obtenor.selene.util.RawMediaDirectoryObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class SavedLibraryPresenter(private val context: Context) : BaseLibraryPresenter<SavedLibraryView>() {

    private val directoryObserver = RawMediaDirectoryObserver()

    private lateinit var assetAddedNotification: NotificationCenter.ObserverHandle
    private lateinit var fileRemovedFromRawMediaFolderNotification: NotificationCenter.ObserverHandle

    override fun onViewAdded(view: SavedLibraryView) {
        super.onViewAdded(view)

        val start = SystemClock.elapsedRealtime()

        // Loads on the calling thread; the elapsed time around this call only feeds the verbose
        // log.
        val projects = AssetStore.allLocalAssets(context)

        logger.v("loaded ${projects.size} assets in ${SystemClock.elapsedRealtime() - start} ms")
        view.addAllAssets(projects, 0)
        logAppLaunched(projects)

        directoryObserver.startWatching()
        assetAddedNotification = NotificationCenter.defaultCenter.addObserver("ProjectAddedNotificationName", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                // Expects extraData to be an Asset; any other payload throws ClassCastException.
                onAssetAdded(notification.extraData as Asset)
            }
        })
        fileRemovedFromRawMediaFolderNotification =NotificationCenter.defaultCenter.addObserver("FileDeletedFromRawDirectoryNotificationName", object : NotificationCenter.Observer {
            override fun onNotification(notification: NotificationCenter.Notification) {
                val filename = notification.extraData as String
                logger.d("New file removed: $filename")
                // The filename lookup runs wherever the notification is delivered. Only the view
                // deletion is posted to the main thread, and filenames with no matching asset are
                // ignored.
                val asset = view.getAssetForFilename(filename)
                if (asset != null) {
                    DispatchQueue.onMain { view.deleteAsset(asset) }
                }
            }
        })
    }

    private fun logAppLaunched(allLocalAssets: List<Asset>) {
        launch(Dispatchers.IO) {
            val stats: StatFs = StatFs(Environment.getExternalStorageDirectory().toString())

            var totalByteSize = 0L
            var newest: Int? = null

            // With no assets, size stays 0 and newest stays null; reduce on an empty sequence
            // would throw.
            if (allLocalAssets.isNotEmpty()) {
                totalByteSize = allLocalAssets.asSequence()
                        .map { it.fileSize }
                        .reduce { total, item -> total + item }

                val now = Time.timestamp()
                // Newest age is the smallest asset age in whole seconds; assets created 90.4 s and
                // 3600 s ago give 90.
                newest = allLocalAssets
                        .map { now - Time.initWithMillis(it.dateCreated.time) }
                        .map { it.seconds().roundToInt() }
                        .min()
            }

            // StatFs figures cover the whole external storage volume, while usedSize is only the
            // sum of the assets' fileSize; each is sent rounded to whole megabytes.
            val totalSize = ByteSize(stats.totalBytes, ByteSize.Unit.BYTES)
            val freeSize = ByteSize(stats.availableBytes, ByteSize.Unit.BYTES)
            val usedSize = ByteSize(totalByteSize, ByteSize.Unit.BYTES)

            // The event is built in an async child of this IO coroutine, and the resulting
            // Deferred is what Analytics.log receives.
            Analytics.log(async { Analytics.LibraryLoadedEvent(
                    diskSize = totalSize.toMegabytes().roundToInt(),
                    diskUnusedSize = freeSize.toMegabytes().roundToInt(),
                    mediaSize = usedSize.toMegabytes().roundToInt(),
                    mediaCount = allLocalAssets.size,
                    newestMediaAge = newest
            ) })
        }
    }

    override fun onViewRemoved() {
        // The handles are lateinit, so calling this without an earlier onViewAdded throws
        // UninitializedPropertyAccessException.
        directoryObserver.stopWatching()
        assetAddedNotification.release()
        fileRemovedFromRawMediaFolderNotification.release()
        super.onViewRemoved()
    }

    override fun deleteLibraryAsset(asset: Asset) {
        // The delete is logged and the view updated only when the store reports success.
        if(AssetStore.deleteAsset(asset)) {
            Analytics.logMediaDeleteEvent(asset, Analytics.MediaSource.LOCAL)
            DispatchQueue.onMain { view?.deleteAsset(asset) }
        }
    }

    override fun onAssetInfoRetrieved(asset: Asset, thumbnailInfo: ProjectThumbnailGenerator.ThumbnailInfo) {
        // An asset without a thumbnail is removed from the view directly, without posting to the
        // main thread.
        if (thumbnailInfo.thumbnail == null) {
            view?.deleteAsset(asset)
        }
    }

    private fun onAssetAdded(asset: Asset) {
        view?.addAsset(asset)
    }

}
