/*
 * Supplies the pieces for media-export notifications: a stable id per asset, a quiet builder
 * template bound to one channel ID, and creation of that low-importance channel on API 26+. On API
 * 26+ setupMediaChannelIfNecessary should run before posting a notification built from the
 * template, because a notification on a channel that doesn't exist is not shown.
 */
package com.obtenor.selene.device

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.obtenor.selene.R
import com.obtenor.selene.model.Asset

class NotificationHelper {

    companion object {
        const val MEDIA_EXPORT_SERVICE_ID = 3

        fun getNotificationIdForAssetExport(asset: Asset): Int {
            return getNotificationIdForAssetExport(asset.uuidString)
        }

        fun getNotificationIdForAssetExport(assetUUID: String): Int {
            // The same UUID always yields the same id, so a later notify replaces the earlier
            // notification; distinct UUIDs can still collide.
            return assetUUID.hashCode()
        }

        private const val mediaChannelID = "RYLO_MEDIA_EXPORT"

        fun getMediaExportNotificationTemplate(context: Context): NotificationCompat.Builder {
            // setOnlyAlertOnce and a vibration pattern of a single zero keep repeated updates from
            // alerting again.
            val builder = NotificationCompat.Builder(context, mediaChannelID)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setVibrate(longArrayOf(0))
                    .setColor(context.getColor(R.color.colorAccent))

            // Releases before N get the white variant of the save icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                builder.setSmallIcon(R.drawable.white_save_notif)
            } else {
                builder.setSmallIcon(R.drawable.save_notif)
            }

            return builder
        }

        @TargetApi(26)
        fun setupMediaChannelIfNecessary(context: Context) {
            if (Build.VERSION.SDK_INT < 26) return // NotificationChannels only exist on API 26+

            val name = context.getString(R.string.export_notification_name)
            val description = context.getString(R.string.export_notification_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(mediaChannelID, name, importance)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mChannel.description = description
            mChannel.enableVibration(false)
            mChannel.enableLights(false)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists only updates its name and description, so
            // repeated calls are harmless.
            notificationManager.createNotificationChannel(mChannel)
        }
    }
}
