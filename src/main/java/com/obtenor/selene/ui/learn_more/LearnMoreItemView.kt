/*
 * Callbacks through which a presenter drives the learn-more screen's prompts, download display and
 * editor launch.
 */
package com.obtenor.selene.ui.learn_more

import com.obtenor.selene.ui.playground.DownloadCacheInfo

interface LearnMoreItemView {
    fun showMobileDataDialog()
    fun showOutOfStorageForDownload()
    fun onDownloadStateUpdated(status: DownloadCacheInfo?)
    fun launchEditor()
    fun onDownloadStarted()
}
