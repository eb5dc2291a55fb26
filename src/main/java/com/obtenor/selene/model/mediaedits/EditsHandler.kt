/*
 * Reads, writes and clears the persisted edits of a media asset, using a local edits file when
 * AssetStore reports the asset as local and the remote device otherwise. Remote reads stream bytes
 * into a temporary file through an asynchronous handler, and the calling thread blocks on a
 * CountDownLatch until that handler signals the end. deserializeEdits fills caller-supplied
 * CameraTimelineControllers and returns a MediaEdits, and serializeEdits writes controllers, a
 * player timeline and edits back through Project. clearAllTrackingPoints chains these two calls,
 * removing keyframes in between, and releases the controllers at the end.
 */
package com.obtenor.selene.model.mediaedits

import com.obtenor.androidcommons.api.RyloAPI
import com.obtenor.androidcommons.api.RyloDevice
import com.obtenor.androidcommons.error.RyloError
import com.obtenor.androidcommons.proto.RyloMessage
import com.obtenor.androidcommons.util.AssertUtils
import com.obtenor.androidcommons.util.ByteSize
import com.obtenor.androidcommons.util.IOUtils
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.core.CameraTimeline
import com.obtenor.selene.core.CameraTimelineController
import com.obtenor.selene.core.ColorAdjustments
import com.obtenor.selene.core.FileDataSource
import com.obtenor.selene.core.PlayerTimeline
import com.obtenor.selene.core.Project
import com.obtenor.selene.model.Asset
import com.obtenor.selene.model.AssetStore
import com.obtenor.selene.usb.OnRyloEditWritingDataSource
import com.obtenor.selene.util.RyloDirectoryUtils
import com.obtenor.selene.util.UUIDUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch

class EditsHandler {
    
    companion object {
        val logger = Logger(EditsHandler::class.java)
    
        /**
         * Blocking download of a remote asset's edits into a temporary file. Returns the file
         * path, or null if the file already exists or cannot be created, if the wait is
         * interrupted, or if any error ended the copy.
         */
        fun maybeGetEditsFileSynchronouslyFromRylo(asset: Asset): String? {
            AssertUtils.assertTrue(!AssetStore.isAssetLocal(asset))
        
            // The 2 GB figure serves both as the declared file size and as the upper bound of the
            // requested byte range.
            val maxSize = ByteSize(2, ByteSize.Unit.GIGABYTES).bytes()
            val fileInfoBuilder = RyloMessage.FileInfo.newBuilder()
            fileInfoBuilder.key = AssetStore.onRyloEditsKeyForAsset(asset)
            fileInfoBuilder.size = maxSize
        
            // The single-element array lets the anonymous handler record an error that the waiting
            // thread reads once the latch opens.
            val lastError = arrayOfNulls<RyloError?>(1)
            val tmpOutgoingFile =
                RyloDirectoryUtils.getTemporaryDownloadFile(asset.uuidString + ".rylo")
        
            try {
                // createNewFile returns false when a file of that name already exists, so a
                // leftover download makes this method return null rather than overwrite it.
                if (!tmpOutgoingFile.createNewFile()) {
                    return null
                }
            } catch (e: IOException) {
                logger.e(e)
                return null
            }
        
            val latch = CountDownLatch(1)
        
            val outStream = FileOutputStream(tmpOutgoingFile)
            // The handler callbacks do all writing and closing of the stream; this thread only
            // waits on the latch below.
            RyloAPI.getBytesInRange(
                fileInfoBuilder.build(), RyloAPI.Range(0, maxSize),
                object : RyloAPI.GetBytesHandler {
                    override fun onDataReceived(data: ByteArray, finished: Boolean) {
                        val fileChannel = outStream.getChannel()
                        // A closed channel means the copy already finished or failed, so any
                        // further data is reported as an error.
                        if (!fileChannel.isOpen) {
                            signalEndOfFileCopy(RyloError.invalidRequestError())
                            return
                        }
                    
                        try {
                            logger.w("Writing" + data.size + " bytes")
                            outStream.write(data)
                        
                            // The stream is flushed and closed before the latch is released, so
                            // the returned path points to a complete file.
                            if (finished) {
                                outStream.flush()
                                IOUtils.close(outStream)
                                signalEndOfFileCopy(null)
                            }
                        } catch (e: IOException) {
                            signalEndOfFileCopy(RyloError.invalidRequestError())
                        }
                    }
                
                    override fun onError(error: RyloError) {
                        // Error code 15 does not end the copy.
                        if (error.errorCode != 15) {
                            signalEndOfFileCopy(error)
                        }
                    }
                
                    // Shared exit for every outcome: an error is recorded, the stream closed and
                    // the partial file deleted, then the latch is counted down. The latch starts
                    // at 1, so extra count-downs have no further effect.
                    private fun signalEndOfFileCopy(maybeError: RyloError?) {
                        if (maybeError != null) {
                            lastError[0] = maybeError
                            IOUtils.close(outStream)
                            tmpOutgoingFile.delete()
                        }
                    
                        latch.countDown()
                    }
                })
        
            try {
                // Latch will be released by the handler passed to RyloAPI.getBytesInRange
                latch.await()
            } catch (e: InterruptedException) {
                logger.e(e)
                return null
            }
        
            // A path is returned only when no handler callback recorded an error.
            return if (lastError[0] == null) tmpOutgoingFile.toString() else null
        }
    
        /**
         * Synchronously removes all keyframes from both camera timelines of the given asset's edits
         * and writes the edits back with a default player timeline.
         * @param asset the asset being referenced
         * @return true if the operation was successful
         */
        fun clearAllTrackingPoints(asset: Asset): Boolean {
            // Two controllers are created, one for each camera timeline, and deserialization fills
            // them in.
            val timelineControllers: Array<CameraTimelineController> =
                arrayOf(CameraTimelineController(), CameraTimelineController())
            // When loading fails, default edits come back and the controllers may hold no loaded
            // keyframes.
            val mediaEdits: MediaEdits = deserializeEdits(asset, timelineControllers)
            
            timelineControllers[0].getTimeline()
                .removeAllKeyframes()
            timelineControllers[1].getTimeline()
                .removeAllKeyframes()
    
            // The player timeline is replaced by the default one for the asset's duration instead
            // of the one loaded into mediaEdits.
            val timeline = PlayerTimeline.defaultTimelineForAssetTime(asset.duration)
            val success: Boolean =
                serializeEdits(asset, timeline, timelineControllers, mediaEdits)
            // The controllers are released whether or not serialization succeeded, so they cannot
            // be reused afterwards.
            for (timelineController in timelineControllers) {
                timelineController.release()
            }
            return success
        }
    
        fun clearAllEdits(asset: Asset) {
            // A local asset's edits file is deleted if present. Otherwise a delete request is sent
            // and this thread waits for the reply.
            if (AssetStore.isAssetLocal(asset)) {
                val localFile = File(AssetStore.localEditsPathForUUID(asset.uuid))
                if (localFile.exists()) {
                    localFile.delete()
                }
            } else {
                val latch = CountDownLatch(1)
                RyloAPI.sendDeleteRequest(
                    AssetStore.onRyloEditsKeyForAsset(asset),
                    object : RyloDevice.MessageHandler {
                        override fun onMessageResponse(
                            message: RyloMessage.Message?,
                            e: RyloError?,
                        ) {
                            // The reply's message and error are not inspected; any response
                            // releases the waiting thread.
                            latch.countDown()
                        }
                    })
            
                try {
                    // Released by the response handler once the delete request has been answered
                    latch.await()
                } catch (ignored: InterruptedException) {
                    logger.e(ignored)
                }
            }
        }
    
        /**
         * Synchronously serializes the given edits and CameraTimelineControllers (for persistent
         * storage) using the existing edits serialization logic
         * @param asset the asset being referenced
         * @param timeline the player timeline to serialize
         * @param timelineControllers an array of CameraTimelineControllers to serialize
         * @param edits the media edits to serialize
         * @return true if the operation was successful
         */
        fun serializeEdits(
            asset: Asset, timeline: PlayerTimeline,
            timelineControllers: Array<CameraTimelineController>, edits: MediaEdits,
        ): Boolean {
            // The crop's aspect ratio must serialize to exactly two values, which Project receives
            // as one array.
            val cropRatio = edits.crop.getAspectRatioForSerialization()
            AssertUtils.assertTrue(cropRatio.size == 2)
    
            var success = false
            if (AssetStore.isAssetLocal(asset)) {
                try {
                    // The data source is opened read-write and cleared first, so serialization
                    // starts from an empty file.
                    val dataSource =
                        FileDataSource(AssetStore.localEditsPathForUUID(asset.uuid), "rw")
                    dataSource.clearFile()
                    success = Project.serializeEdits(
                        dataSource,
                        UUIDUtils.asBytes(asset.uuid),
                        timelineControllers,
                        timeline,
                        edits.tune,
                        asset.duration,
                        edits.trim.trimStart,
                        edits.trim.trimEnd,
                        cropRatio,
                        edits.frontbackMode)
                    dataSource.close()
                    // A failed Project serialization is only logged; the false result reaches the
                    // caller.
                    if (!success) {
                        logger.e("serialize failed")
                    }
                } catch (ignored: FileNotFoundException) {
                    logger.e(ignored)
                }
            } else {
                // Remote assets are written through OnRyloEditWritingDataSource, which is flushed
                // after serialization whatever its result.
                val dataSource = OnRyloEditWritingDataSource(asset)
                success = Project.serializeEdits(
                    dataSource,
                    UUIDUtils.asBytes(asset.uuid),
                    timelineControllers,
                    timeline,
                    edits.tune,
                    asset.duration,
                    edits.trim.trimStart,
                    edits.trim.trimEnd,
                    cropRatio,
                    edits.frontbackMode
                )
                dataSource.flush()
            }
    
            return success
        }
        
        /**
         * Synchronously deserializes the edits and CameraTimelineControllers from persisted storage
         * using the existing edits serialization logic
         * @param asset the asset being referenced
         * @param timelineControllers an array of CameraTimelineControllers to deserialize into
         * @return MediaEdits built from the deserialized values, or the default edits on failure
         */
        fun deserializeEdits(
            asset: Asset,
            timelineControllers: Array<CameraTimelineController>,
        ): MediaEdits {
            try {
                // Local assets read their edits file in place; remote assets first download it to
                // a temporary file.
                var filePath: String? = null
                if (AssetStore.isAssetLocal(asset)) {
                    filePath = AssetStore.localEditsPathForUUID(asset.uuid)
                } else {
                    filePath = maybeGetEditsFileSynchronouslyFromRylo(asset)
                }
        
                // A null path arises only from a failed remote download, and it yields default
                // edits for the asset's duration.
                if (filePath == null) {
                    return MediaEdits.defaultEdits(asset.duration)
                }
        
                val dataSource = FileDataSource(filePath, "rw")
        
                val adjustments: ColorAdjustments = ColorAdjustments()
                // The bundle collects the trim times, crop aspect ratio, front/back mode and
                // player timeline, while color adjustments go into a separate object.
                val deserializeBundle = Project.DeserializeBundle(asset.duration)
        
                val success: Boolean = Project.deserializeEdits(
                    dataSource,
                    UUIDUtils.asBytes(asset.uuid),
                    timelineControllers,
                    asset.duration,
                    adjustments,
                    deserializeBundle
                )
                dataSource.close()
                // Only the temporary download is deleted after reading; a local edits file is
                // kept.
                if (!AssetStore.isAssetLocal(asset)) {
                    File(filePath).delete()
                }
        
                // On failure, default edits are returned even though the controllers may already
                // hold partly loaded data.
                if (!success) {
                    logger.e("deserialize failed")
                    return MediaEdits.defaultEdits(asset.duration)
                }
        
                // The level edit is built from the first controller's timeline only, using its
                // levelRoll and rollAngle.
                val timeline: CameraTimeline =
                    timelineControllers[0].timeline
                val mediaEdits = MediaEdits(
                    MediaEdits.CropEdit.getCropFromDeSerialization(
                        intArrayOf(
                            deserializeBundle.aspectRatioWidth,
                            deserializeBundle.aspectRatioHeight
                        )
                    ),
                    MediaEdits.TrimEdit(deserializeBundle.startTime, deserializeBundle.endTime),
                    deserializeBundle.frontbackMode,
                    true,
                    MediaEdits.LevelEdit.fromRawAngle(timeline.levelRoll, timeline.rollAngle),
                    adjustments,
                    deserializeBundle.playerTimeline
                )
        
                return mediaEdits
            } catch (ignored: FileNotFoundException) {
                logger.e(ignored)
                return MediaEdits.defaultEdits(asset.duration)
            }
        }
    }
}
