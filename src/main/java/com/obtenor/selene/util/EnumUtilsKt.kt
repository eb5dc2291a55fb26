/*
 * Adds enum helpers: cycling to the next constant and saving serializedValue to preferences.
 */
@file:JvmName("EnumUtilsKt")

package com.obtenor.selene.util

import android.content.Context

private inline fun <reified T : Enum<T>> T.next(): T {
    val values = enumValues<T>()
    // The modulo wraps around: with three constants, ordinal 2 returns ordinal 0.
    return values[(ordinal + 1) % values.size]
}

fun SerializableEnum.save(context: Context, sharedPreferenceName: String, key: String) {
    context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE).edit()
            .putInt(key, serializedValue).apply()
}
