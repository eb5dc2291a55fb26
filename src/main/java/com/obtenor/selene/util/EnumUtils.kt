/*
 * Turns stored integers back into enum constants through their serializedValue, with a fallback
 * constant for missing or unknown values.
 */
package com.obtenor.selene.util

import android.content.Context

class EnumUtils {
    companion object {
        private inline fun <reified T> read(context: Context, sharedPreferenceName: String, key: String, e: T): T where T : Enum<T>, T : SerializableEnum {
            // The fallback's own serialized value is the getInt default, so a missing key returns
            // the fallback.
            val enumValueAsInt = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE).getInt(key, e.serializedValue)
            return fromSerializedValue(enumValueAsInt, e)
        }

        private inline fun <reified T : Enum<T>> fromSerializedValue(value: Int, fallback: T): T
            where T : SerializableEnum {
                // An int that matches no constant yields the fallback.
                return enumValues<T>().find { it.serializedValue == value } ?: fallback
        }
    }
}
