/*
 * Reads and writes InternalBooleanSetting flags in one private preferences file, keyed by each
 * constant's keyName.
 */
package com.obtenor.selene.util

import android.content.Context

class InternalSettings {

    companion object {
        private const val internalSettingsPrefs = "RyloIanternalSettings"

        fun setInternalSettingsBoolean(context: Context, setting: InternalBooleanSetting, newValue: Boolean) {
            context.getSharedPreferences(internalSettingsPrefs, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(setting.keyName, newValue)
                    .apply()
        }

        /**
         * Returns the constant's defaultValue until a value has been stored under its key.
         */
        fun getInternalSettingsBoolean(context: Context, setting: InternalBooleanSetting): Boolean {
            return context.getSharedPreferences(internalSettingsPrefs, Context.MODE_PRIVATE).getBoolean(setting.keyName, setting.defaultValue)
        }
    }
}
