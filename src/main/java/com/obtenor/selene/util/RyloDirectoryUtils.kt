package com.obtenor.selene.util

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.obtenor.androidcommons.util.DirectoryUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.usb.helper.UsbDataSourceHelperWithRingBuffer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The app's folders on shared storage. They all sit on one volume, so a finished download can be
 * moved into the library with File.renameTo.
 */
class RyloDirectoryUtils {

    companion object {

        private val logger = Logger(RyloDirectoryUtils::class.java)

        /**
         * A demo download untouched for this long is no longer being written by DownloadManager.
         */
        private val BROKEN_DEMO_DOWNLOAD_AGE_MILLIS = TimeUnit.DAYS.toMillis(1)

        private fun appFolder(): File = File(Environment.getExternalStorageDirectory(), "Selene")

        private fun folder(name: String): File = File(appFolder(), name).apply { mkdirs() }

        fun getRawSavedLibraryLocation(): String = folder("Library").path

        fun tmpFolderFile(): File = folder("tmp")

        fun tmpFolderPath(): String = tmpFolderFile().path

        private fun temporaryDownloadsFolder(): File = folder("Downloads")

        /**
         * The file is not created here; callers create it.
         */
        fun getTemporaryDownloadFile(name: String): File = File(temporaryDownloadsFolder(), name)

        /**
         * DownloadCompleteReceiver recognises learn-more downloads by "DemoDownloads" in their path.
         */
        fun temporaryLearnMoreDownloadsFolder(): String = folder("DemoDownloads").path

        fun getBytesAvailableOnSDCard(): Long = StatFs(Environment.getExternalStorageDirectory().path).availableBytes

        /**
         * A live preview needs room in the cache folder for its whole ring buffer.
         */
        fun hasEnoughSpaceForLivePreviewCache(context: Context): Boolean =
            context.cacheDir.usableSpace >= UsbDataSourceHelperWithRingBuffer.CircularBufferSize.bytes()

        /**
         * Keeps the media scanner out of the folder, so its files stay out of the gallery.
         */
        fun addNoMediaFileToFolder(folderPath: String) {
            val noMedia = File(folderPath, ".nomedia")
            try {
                noMedia.createNewFile()
            } catch (e: IOException) {
                logger.e("Couldn't create $noMedia", e)
            }
        }

        /**
         * Camera downloads are only written while the library screen runs, so anything left over
         * when it starts is an interrupted download.
         */
        fun clearBrokenCameraDownloads() {
            DirectoryUtils.deleteEverythingInFolderRecursive(temporaryDownloadsFolder())
        }

        /**
         * Completed demo downloads are moved out of the folder, so a file left there that has not
         * been written for a day is a failed download.
         */
        fun clearBrokenDemoDownloads() {
            val now = System.currentTimeMillis()
            File(temporaryLearnMoreDownloadsFolder()).listFiles()
                ?.filter { now - it.lastModified() > BROKEN_DEMO_DOWNLOAD_AGE_MILLIS }
                ?.forEach { it.deleteRecursively() }
        }
    }
}
