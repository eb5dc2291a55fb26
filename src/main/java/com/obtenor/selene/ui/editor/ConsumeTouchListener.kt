/*
 * Touch listener that marks every touch as handled, so touches on its view go no further.
 */
package com.obtenor.selene.ui.editor

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
