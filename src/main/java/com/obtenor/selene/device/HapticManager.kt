/*
 * Vibrates the device once for a given duration, dropping any request that arrives within 100 ms
 * of the last accepted one.
 */
package com.obtenor.selene.device

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import com.obtenor.androidcommons.util.Time

object HapticManager {

    private val VibrationDowntime: Time = Time.initWithMillis(100)
    private var lastTime: Time = Time.zero()

    fun vibrate(context: Context, durationMillis: Long) {
        val timestamp = Time.timestamp()
        // lastTime starts at zero, so the first call always passes.
        if (timestamp - lastTime < VibrationDowntime) {
            return
        }

        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (v.hasVibrator()) {
            // VibrationEffect exists only on API 26+; older releases use the duration-only
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                v.vibrate(durationMillis)
            }
        }

        // Updated even when there is no vibrator.
        lastTime = timestamp
    }

}
