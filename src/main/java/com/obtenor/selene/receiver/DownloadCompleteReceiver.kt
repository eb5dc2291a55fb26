/*
 * Handles DownloadManager completion broadcasts. It passes firmware downloads to
 * FirmwareOTAManager and moves successful demo downloads into the saved library. onReceive checks
 * the action, the storage permission and the download ID, then reads the download's status row
 * from DownloadManager. A firmware download is recognized by matching the ID FirmwareOTAManager
 * has stored, and it gets the status whatever it is. Any other download is handled only if it
 * succeeded and its local URI contains "DemoDownloads". That file is moved and turned into a
 * project, which is announced through NotificationCenter.
 */
package com.obtenor.selene.receiver

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.support.v4.content.ContextCompat
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.NotificationCenter
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.util.RyloDirectoryUtils
import java.io.File
import java.io.IOException
import java.util.Date

class DownloadCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        logger.i("Received $action")

        // Broadcasts with any other action are logged and ignored.
        if (action != android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            logger.i("We weren't expecting $action")
            return
        }

        val permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val granted = (permissionCheck == PackageManager.PERMISSION_GRANTED)
        if (!granted) {
            logger.e("We no longer have external permission storage")
            return
        }

        // When the extra is missing, -1 is returned, so -1 marks a broadcast that names no
        // download.
        val downloadID = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1)

        if (downloadID == -1L) {
            logger.i("Invalid downloadID")
            return
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

        val query = android.app.DownloadManager.Query()
        query.setFilterById(downloadID)

        // If no row matches the ID, the cursor is closed here before returning. On every other
        // path it stays open until the end of onReceive.
        val cursor = downloadManager.query(query).let {
            if (!it.moveToFirst()) {
                logger.e("$downloadID wasn't found in the DB")
                // Invalid download ID, we don't have this in our DB! Bail
                it.close()
                return
            }
            it
        }

        val status = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))

        // Firmware downloads skip the success check, because FirmwareOTAManager is handed the raw
        // status and decides for itself.
        val currentDownloadId = FirmwareOTAManager.getCurrentDownloadId(context)
        if (currentDownloadId != null && currentDownloadId == downloadID) {
            FirmwareOTAManager.onDownloadComplete(context, status)
        } else {
            if (status != android.app.DownloadManager.STATUS_SUCCESSFUL) {
                // Download didn't go through, bail
                logger.i("Download wasn't successful, skipping")
                cursor.close()
                return
            }

            val downloadedFilePath = cursor.getString(
                    cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI)
            )

            // The match ignores case. A successful download outside "DemoDownloads" is left as is.
            val matchesLearnMoreDownload = downloadedFilePath.contains("DemoDownloads", true)

            if (matchesLearnMoreDownload) {
                logger.i("Handling complete learn more item")
                try {
                    handleLearnMoreDownloadComplete(cursor)
                } catch (e: IOException) {
                    logger.e("Couldn't import learn more item: ${e.message}")
                }
            }
        }

        // The cursor is closed here on both the firmware path and the demo path.
        cursor.close()
    }

    /**
     * This is called while the cursor is on the download's row. Failures are thrown as
     * IOException, which onReceive catches and logs.
     */
    private fun handleLearnMoreDownloadComplete(cursor: Cursor) {
        val fileUri = Uri.parse(
                cursor.getString(
                        cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI)
                )
        )

        val learnMoreDownloadedFile = File(fileUri.path)
        // The destination keeps the downloaded file's name but places it under the raw saved
        // library directory.
        val importedLibraryItem = File("${RyloDirectoryUtils.getRawSavedLibraryLocation()}${File.separator}${learnMoreDownloadedFile.name}")
        // renameTo signals failure by returning false, so that result is turned into an exception
        // here.
        if (!learnMoreDownloadedFile.renameTo(importedLibraryItem)) {
            throw IOException("Couldn't move file at $learnMoreDownloadedFile to $importedLibraryItem")
        }

        // The project is built from the moved file with the current time. When no project comes
        // back, nothing is announced.
        val project = AssetStore.maybeGetAssetWithNonStandardFilename(importedLibraryItem, null, Date())

        if (project != null) {
            DispatchQueue.onMain(Runnable {
                NotificationCenter.defaultCenter.postNotification("ProjectAddedNotificationName", null, project)
            })
        }
    }

    companion object {
        /**
         * One logger is shared by all receiver instances.
         */
        val logger = Logger(DownloadCompleteReceiver::class.java)
    }

}
