package com.obtenor.selene.model.learn_more

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import com.google.gson.Gson
import com.obtenor.androidcommons.util.AVTime
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.device.DeviceCompatUtils
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore

/**
 * Data to manage the information needed to download and to show a learn more item.
 */
data class LearnMoreItem(val uuid: String,
                         val list_title: String,
                         val list_thumbnail: String,
                         val stream_url: String,
                         val download_url: String,
                         val download_size: Long,
                         val call_to_action_icon: String,
                         val call_to_action_title: String,
                         val call_to_action_subtitle: String,
                         val media_type: String) {

    val logger = Logger(LearnMoreItem::class.java)

    /**
     * Reads the duration of the locally stored media file of the asset and builds the learn more
     * asset info from it together with this item's media and video type.
     *
     * @param asset whose local media file is read.
     * @param context of the current screen.
     * @return the learn more asset info, or null if the asset has no local media file
     */
    fun getLearnMoreAssetInfoForLocalItem(asset: Asset, context: Context): LearnMoreAssetInfo? {
        val localAssetFile = AssetStore.localMediaFileForAsset(asset)
        if (localAssetFile == null) {
            logger.e("Unable to find LocalItem for ${asset.uuid}")
            return null
        }
        // Photos get a zero duration, as in Asset's migration; the retriever reads no JPEG.
        if (type == LearnMoreItemType.PHOTO) {
            return LearnMoreAssetInfo(AVTime.zero(), getMediaType(), videoType)
        }

        val retriever = MediaMetadataRetriever()

        val durationMilli = try {
            retriever.setDataSource(context, Uri.fromFile(localAssetFile))
            // The duration key yields the length in milliseconds as a decimal string.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            duration.toLong()
        } finally {
            // Released once the duration has been read or reading has failed, since the retriever
            // holds native resources.
            retriever.release()
        }

        return LearnMoreAssetInfo(AVTime.initWithMillis(durationMilli, 1000L),
                getMediaType(),
                videoType)
    }

    val isSupportedOnDevice: Boolean
        get() {
            // Photos need no decoder check. Each video type depends on its own decode capability,
            // and UNKNOWN is never supported.
            return when (type){
                LearnMoreItemType.PHOTO -> true
                LearnMoreItemType.VIDEO_360_58k -> DeviceCompatUtils.deviceCompatibility.canDecode360_58k
                LearnMoreItemType.VIDEO_360 -> DeviceCompatUtils.deviceCompatibility.canDecode360
                LearnMoreItemType.VIDEO_180 -> DeviceCompatUtils.deviceCompatibility.canDecode180
                else -> false
            }
        }

    val fileExtension: String get() {
        // Every video type shares the .MP4 extension. UNKNOWN has none and throws instead.
        return when(type) {
            LearnMoreItemType.VIDEO_360 -> ".MP4"
            LearnMoreItemType.VIDEO_180 -> ".MP4"
            LearnMoreItemType.VIDEO_360_58k -> ".MP4"
            LearnMoreItemType.PHOTO -> ".JPG"
            else -> throw IllegalArgumentException("Can't get file extension for unknown types")
        }
    }

    fun getMediaType(): Asset.MediaType {
        // Every non-photo type, UNKNOWN included, is reported as VIDEO.
        return if (type == LearnMoreItemType.PHOTO) {
            Asset.MediaType.PHOTO
        } else {
            Asset.MediaType.VIDEO
        }
    }

    /**
     * Derived from media_type on every access, so it has no backing field and never appears in the
     * cached JSON.
     */
    private val type: LearnMoreItemType
        get() {
            // Unrecognised media_type strings map to UNKNOWN. Such an item is unsupported, throws
            // from getFileExtension, and reports VIDEO as its media type with no video type.
            return when (media_type) {
                "360-video-5.8k" -> LearnMoreItemType.VIDEO_360_58k
                "360-photo" -> LearnMoreItemType.PHOTO
                "360-video" -> LearnMoreItemType.VIDEO_360
                "180-video" -> LearnMoreItemType.VIDEO_180
                else -> LearnMoreItemType.UNKNOWN
            }
        }
    private val videoType: Asset.VideoType
        get() {
            return when (type) {
                LearnMoreItemType.VIDEO_180 -> Asset.VideoType.VIDEO_180
                LearnMoreItemType.VIDEO_360_58k -> Asset.VideoType.VIDEO_360_5_8K
                LearnMoreItemType.VIDEO_360 -> Asset.VideoType.VIDEO_360_4K
                else -> Asset.VideoType.NONE
            }
        }

    companion object {
        /**
         * Name of the preferences file holding the cache; renaming it leaves existing entries
         * unreachable.
         */
        private const val learnMoreCache = "LearnMoreDataCache"

        /**
         * Used to retrieve a learn more item from the key/value store.
         *
         * @param context to get access to shared preference storage.
         * @param uuid the key of the item in the cache.
         * @return a learn more item entry that matches UUID, or null if none is cached
         */
        fun getLearnMoreItemFromCache(context: Context, uuid: String): LearnMoreItem? {
            val sharedPreferences = context.getSharedPreferences(learnMoreCache, Context.MODE_PRIVATE)

            // A uuid that was never cached yields null.
            val learnMoreItemJson = sharedPreferences.getString(uuid, null)

            return if (learnMoreItemJson != null) {
                Gson().fromJson(learnMoreItemJson, LearnMoreItem::class.java)
            } else {
                null
            }
        }

        /**
         * Used to add a learn more item to key/value store. The uuid is the key while the
         * learn more item is the value.
         *
         * @param context to get access to shared preference storage.
         * @param learnMoreItem to store in cache in JSON format.
         */
        fun addLearnMoreItemToCache(context: Context, learnMoreItem: LearnMoreItem) {
            val sharedPreferences = context.getSharedPreferences(learnMoreCache, Context.MODE_PRIVATE)

            // Writing under an existing uuid replaces the previous entry. apply() persists to disk
            // asynchronously.
            sharedPreferences.edit()
                    .putString(learnMoreItem.uuid, Gson().toJson(learnMoreItem))
                    .apply()
        }
    }
}
