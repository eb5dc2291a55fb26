package com.obtenor.selene.ui.editor

import android.view.View

/**
 * Setting this as a click listener makes the view clickable, so taps stop there.
 */
internal object ExportCompleteClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        //intentionally does nothing, the click is consumed
    }
}
