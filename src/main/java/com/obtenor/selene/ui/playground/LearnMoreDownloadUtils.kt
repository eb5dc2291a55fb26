/*
 * Starts, reports and cancels DownloadManager downloads of learn-more items. Each download id is
 * keyed by the item's uuid in the LearnMoreDownloadCache preferences file through DownloadUtils.
 * Progress is answered first from disk: a file named uuid plus extension in the saved library
 * location counts as finished. Otherwise the item's entry among in-progress downloads is returned.
 * Starting writes the id to the preferences, and cancelling removes the download from
 * DownloadManager and deletes that entry.
 */
package com.obtenor.selene.ui.playground

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.model.learn_more.LearnMoreItem
import com.obtenor.selene.util.RyloDirectoryUtils

import java.io.File

class LearnMoreDownloadUtils {
    companion object {
        private val logger = Logger(LearnMoreDownloadUtils::class.java)

        private val LearnMoreDownloadCacheSharedPref = "LearnMoreDownloadCache"

        private fun isLearnMoreItemDownloaded(learnMoreItem: LearnMoreItem): Boolean {
            val existingFileOnDisk = RyloDirectoryUtils.getRawSavedLibraryLocation() + File.separator + learnMoreItem.uuid + learnMoreItem.fileExtension
            return File(existingFileOnDisk).exists()
        }

        fun getLearnMoreDownloadProgress(context: Context, learnMoreItem: LearnMoreItem): DownloadCacheInfo? {
            // Is the item already downloaded?
            if (isLearnMoreItemDownloaded(learnMoreItem)) {
                // Synthetic finished record: both byte counts equal download_size and the id is
                // -1, since no DownloadManager download backs it.
                return DownloadCacheInfo(DownloadManager.STATUS_SUCCESSFUL, learnMoreItem.download_size, learnMoreItem.download_size, -1)
            } else {
                // Is the item currently downloading?
                val learnMoreDownloadCache = DownloadUtils.getAllInProgressDownloads(context, LearnMoreDownloadCacheSharedPref)
                // getAllInProgressDownloads also deletes keys whose downloads have no record, so
                // this lookup prunes stale entries as a side effect.
                val learnMoreDownloadID = learnMoreDownloadCache[learnMoreItem.uuid]
                // Null here covers an unknown uuid, and also a download that has succeeded or
                // failed while no file sits in the saved library location.
                if (learnMoreDownloadID == null) {
                    // Not downloaded or in progress, return null
                    return null
                } else {
                    return learnMoreDownloadID
                }
            }
        }

        fun startLearnMoreDownload(context: Context, learnMoreItem: LearnMoreItem): Long {
            val request = DownloadManager.Request(Uri.parse(learnMoreItem.download_url))

            // Wi-Fi and mobile data are both allowed, but not while roaming. The download is
            // hidden from the Downloads app yet shows a notification while it runs.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(false)
            request.setTitle(learnMoreItem.list_title)
            request.setVisibleInDownloadsUi(false)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            val destinationFilePath = RyloDirectoryUtils.temporaryLearnMoreDownloadsFolder() + File.separator + learnMoreItem.uuid + learnMoreItem.fileExtension
            logger.i("Downloading ${learnMoreItem.list_title} to $destinationFilePath")
            request.setDestinationUri(Uri.fromFile(File(destinationFilePath)))

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = downloadManager.enqueue(request)

            // Recording the id under the uuid is what lets getLearnMoreDownloadProgress and
            // cancelDownloadForItem find this download later.
            DownloadUtils.addDownloadIDForKey(context, LearnMoreDownloadCacheSharedPref, learnMoreItem.uuid, id)

            return id
        }

        fun cancelDownloadForItem(context: Context, learnMoreItem: LearnMoreItem) {
            val sharedPref = context.getSharedPreferences(LearnMoreDownloadCacheSharedPref, Context.MODE_PRIVATE)
            // -1 is the default returned when no id is stored for the uuid.
            val downloadId = sharedPref.getLong(learnMoreItem.uuid, -1)
            if (downloadId == -1L) {
                // Not in progress
            } else {
                // Cancel the download through download manager first, then forget its ID.
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.remove(downloadId)

                DownloadUtils.removeDownloadIDForKey(context, LearnMoreDownloadCacheSharedPref, learnMoreItem.uuid)
            }
        }
    }
}
