/*
 * Throws a RuntimeException on every click; nothing here catches it, so it leaves the click
 * callback.
 */
package com.obtenor.selene.util

import android.view.View

object CrashButtonListener : View.OnClickListener {
    override fun onClick(view: View) {
        throw RuntimeException("You pressed the crash button")
    }
}
