/*
 * Watches the raw saved library directory for files deleted or moved out of it and posts their
 * names through the default NotificationCenter, so other code can react when media there
 * disappears.
 */
package com.obtenor.selene.util

import android.os.FileObserver
import com.obtenor.androidcommons.util.NotificationCenter

/**
 * The directory path is resolved once, at construction; the mask limits events to DELETE and
 * MOVED_FROM.
 */
class RawMediaDirectoryObserver :
        FileObserver(RyloDirectoryUtils.getRawSavedLibraryLocation(),
                FileObserver.DELETE or FileObserver.MOVED_FROM) {

    override fun onEvent(event: Int, path: String?) {
        // FileObserver can report events without a path; those are ignored.
        if (path == null) {
            return
        }

        // Suffix checks ignore case, so "clip.MP4" and "photo.Jpg" pass while other names are
        // dropped.
        if (path.endsWith("mp4", true) || path.endsWith("demo", true)
                || path.endsWith("jpeg", true) || path.endsWith("jpg", true)) {
            // Both event types post the same notification, with null as the second argument and
            // the path, relative to the watched directory, as the third.
            when (event) {
                FileObserver.MOVED_FROM -> {
                    // FileDeletedFromRawDirectoryNotificationName
                    NotificationCenter.defaultCenter.postNotification(FileDeletedFromRawDirectoryNotificationName, null, path)
                }
                FileObserver.DELETE -> {
                    // FileDeletedFromRawDirectoryNotificationName
                    NotificationCenter.defaultCenter.postNotification(FileDeletedFromRawDirectoryNotificationName, null, path)
                }
            }
        }
    }

    companion object {
        const val FileDeletedFromRawDirectoryNotificationName = "FileDeletedFromRawDirectoryNotificationName"
    }
}
