/*
 * Library view with two extra prompts: low storage for a download, and hidden unsupported videos.
 */
package com.obtenor.selene.ui.library.remote

import com.obtenor.selene.ui.library.LibraryView

interface RemoteLibraryView : LibraryView {
    fun showOutOfStorageForDownload()
    fun showRemoteHasUnsupportedVideos()

}
