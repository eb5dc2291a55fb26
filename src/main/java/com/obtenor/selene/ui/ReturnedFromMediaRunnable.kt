/*
 * Posts a notification on the default NotificationCenter when run, using the ID that MainActivity
 * derives from the given uuid.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.util.NotificationCenter

internal class ReturnedFromMediaRunnable(private val uuid: String) : Runnable {
    override fun run() {
        NotificationCenter.defaultCenter.postNotification(MainActivity.getReturnedFromMediaNotificationID(uuid))
    }
}
