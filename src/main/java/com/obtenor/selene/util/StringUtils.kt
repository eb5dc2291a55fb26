package com.obtenor.selene.util

import android.util.Patterns

class StringUtils {
    companion object {
        /**
         * Whole-string match against the platform email pattern; surrounding spaces make it fail.
         */
        fun isEmail(text: CharSequence): Boolean = Patterns.EMAIL_ADDRESS.matcher(text).matches()

        /**
         * Two nulls are equal; a null and a non-null are not.
         */
        fun equals(a: String?, b: String?, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)
    }
}
