/*
 * Gives a floored modulo, so -1 modulo 5 returns 4.
 */
package com.obtenor.androidcommons.util

infix fun Int.modulo(other: Int) = (this % other).let {
    if (it >= 0) it else it + other
}
