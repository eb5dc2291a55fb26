package com.obtenor.selene.util

/**
 * An enum stored by a fixed number instead of its ordinal, so reordering constants keeps saved
 * values readable.
 */
interface SerializableEnum {
    val serializedValue: Int
}
