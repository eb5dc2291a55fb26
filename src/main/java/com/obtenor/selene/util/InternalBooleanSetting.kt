/*
 * Each constant pairs a preferences key with the value used when that key was never stored.
 */
package com.obtenor.selene.util

enum class InternalBooleanSetting(val keyName: String, val defaultValue: Boolean) {

    ThumbnailCache("UseThumbnailCache", true),
    LearnMoreStagingServer("LearnMoreStagingServer", false),
    AlwaysDownloadOTA("AlwaysDownloadOTA", false),
    AlwaysPromptFWUpdate("AlwaysPromptFWUpdate", false),
    ShowRingBufferVisualizer("RingBufferVisualizer", false)
}
