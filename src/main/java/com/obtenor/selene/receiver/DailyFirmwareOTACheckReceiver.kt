/*
 * Turns the once-a-day firmware alarm broadcast into a background firmware update check, and
 * ignores any other intent that reaches this receiver.
 */
package com.obtenor.selene.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obtenor.androidcommons.util.Logger
import com.obtenor.selene.device.fwupdate.FirmwareOTAManager

/**
 * Receives the daily alarm that FirmwareOTAManager.tryScheduleDailyCheck sets up and starts the
 * background firmware check.
 */
class DailyFirmwareOTACheckReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The receiver can be handed other broadcasts, and only the daily action may start a
        // check.
        if (intent.action != FirmwareOTAManager.ONCE_A_DAY_FW_BROADCAST_ACTION) {
            logger.i("We weren't expecting ${intent.action}")
            return
        }

        FirmwareOTAManager.checkOTAForBackground(context)
    }

    companion object {
        val logger = Logger(DailyFirmwareOTACheckReceiver::class.java)
    }
}
