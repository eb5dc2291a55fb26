/*
 * Tracks system DownloadManager downloads by storing their ids in a named SharedPreferences file
 * under caller-chosen keys, and reads their status back through DownloadManager queries. The
 * companion's static helpers add, remove and look up those ids, and prune keys whose download no
 * longer has a record. Each instance keeps one polling thread per download id. That thread queries
 * the status every 100 ms and delivers each result on the main thread until the download ends,
 * vanishes or is stopped.
 */
package com.obtenor.selene.ui.playground

import android.app.DownloadManager
import android.content.Context
import android.net.wifi.WifiManager

import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.DispatchQueue
import com.obtenor.androidcommons.util.Logger
import com.obtenor.androidcommons.util.Time

class DownloadUtils {
    companion object {
        private val DOWNLOAD_POLL_INTERVAL = Time.initWithMillis(100)

        fun isWifiOnAndConnected(context: Context): Boolean {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            return if (wifiManager.isWifiEnabled) {
                val wifiInfo = wifiManager.connectionInfo
                // A networkId of -1 means Wi-Fi is enabled but not associated with any network.
                wifiInfo.networkId != -1
            } else {
                false
            }
        }

        fun addDownloadIDForKey(context: Context, prefName: String, key: String, downloadID: Long) {
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putLong(key, downloadID).apply()
        }

        fun removeDownloadIDForKey(context: Context, prefName: String, key: String) {
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().remove(key).apply()
        }

        fun getKeyForDownloadId(context: Context, prefName: String, downloadID: Long): String? {
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            // Linear scan over every entry: the first entry whose value equals the id wins, and
            // null comes back when none match.
            val entry = prefs.all.entries.find { it.value == downloadID }
            return entry?.key
        }

        fun getAllInProgressDownloads(context: Context, prefName: String): Map<String, DownloadCacheInfo> {
            val prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            val allEntries = prefs.all
            val inProgressDownloads = LinkedHashMap<String, DownloadCacheInfo>()
            for (entry in allEntries.entries) {
                // Every value in the file is assumed to be a Long id; a value of any other type
                // fails this cast.
                val downloadCacheInfo = maybeGetDownloadStatusForDownloadId(context, entry.value as Long)
                if (downloadCacheInfo == null) {
                    // No record for this download, remove the key.
                    removeDownloadIDForKey(context, prefName, entry.key)
                } else if (downloadCacheInfo.downloadStatus == DownloadManager.STATUS_RUNNING || downloadCacheInfo.downloadStatus == DownloadManager.STATUS_PAUSED || downloadCacheInfo.downloadStatus == DownloadManager.STATUS_PENDING) {
                    inProgressDownloads[entry.key] = downloadCacheInfo
                }
            }

            return inProgressDownloads
        }

        /**
         * Returns null when DownloadManager holds no row for the id; the cursor is closed by use
         * on both paths.
         */
        private fun maybeGetDownloadStatusForDownloadId(context: Context, id: Long): DownloadCacheInfo? {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val query = DownloadManager.Query().setFilterById(id)

            manager.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                    return DownloadCacheInfo(status, bytesDownloaded, totalSize, id)
                } else {
                    // Download has no record
                    return null
                }
            }
        }
    }

    private val downloadListeners: MutableMap<Long, DownloadStateListener> = mutableMapOf()

    fun stopListeningToDownloadState(downloadID: Long) {
        // Only sets the thread's stop flag, and the thread exits at its next poll; removing the
        // entry lets the same id be listened to again.
        downloadListeners[downloadID]?.stopListening()
        downloadListeners.remove(downloadID)
    }

    fun queryDownloadStatePeriodically(context: Context, downloadID: Long, onProgress: (DownloadCacheInfo?) -> Unit) {
        // Allows at most one listener per id, so a second call for an id still in the map fails
        // this assertion.
        AssertUtils.assertTrue(!downloadListeners.containsKey(downloadID))
        val listener = DownloadStateListener(context, downloadID, onProgress)
        listener.start()

        downloadListeners[downloadID] = listener
    }

    class DownloadStateListener(private val context: Context, private val downloadID: Long, private val onProgress: (DownloadCacheInfo?) -> Unit) : Thread() {
        /**
         * Volatile so that a stop requested from another thread is seen by the polling thread.
         */
        @Volatile
        private var shouldStop = false

        private val logger = Logger(DownloadStateListener::class.java)

        fun stopListening() {
            shouldStop = true
            logger.d("Should stop listening to $downloadID")
        }

        private fun queryDownloadState(): Boolean {
            if (shouldStop) {
                return false
            }

            val downloadStateInfo = maybeGetDownloadStatusForDownloadId(context, downloadID)
            // The callback runs on the main thread and also receives the final result, including
            // null once the record is gone.
            DispatchQueue.onMain {
                onProgress(downloadStateInfo)
            }
            // Keeps polling only while a record exists and its status is neither successful nor
            // failed, so running, paused and pending all continue.
            return downloadStateInfo != null && downloadStateInfo.downloadStatus != DownloadManager.STATUS_SUCCESSFUL && downloadStateInfo.downloadStatus != DownloadManager.STATUS_FAILED
        }

        override fun run() {
            while (queryDownloadState()) {
                Thread.sleep(DOWNLOAD_POLL_INTERVAL.millis())
            }
            logger.d("No longer listening to $downloadID")
        }
    }
}
