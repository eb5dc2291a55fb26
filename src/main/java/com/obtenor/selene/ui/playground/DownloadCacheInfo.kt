/*
 * Snapshot of one download's status code, byte progress and DownloadManager id.
 */
package com.obtenor.selene.ui.playground

data class DownloadCacheInfo(val downloadStatus: Int, val bytesDownloaded: Long, val totalBytes: Long, val downloadId: Long) {
}
