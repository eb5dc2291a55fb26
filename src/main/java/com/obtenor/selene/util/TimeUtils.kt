/*
 * Small time helpers: seconds to milliseconds, and an AVTime shown as minutes with zero-padded
 * seconds.
 */
package com.obtenor.selene.util

import com.obtenor.androidcommons.util.AVTime
import java.util.Locale

object TimeUtils {
    fun secondsToMillis(seconds: Float): Float = seconds * 1000f

    /**
     * Whole minutes and seconds, truncated: 65.9 s gives "1:05".
     */
    fun getFormattedMinutesSeconds(time: AVTime): String {
        val totalSeconds = time.millis() / 1000
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}
