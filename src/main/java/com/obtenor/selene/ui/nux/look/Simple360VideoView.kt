/*
 * Callbacks the 360 video presenter uses to turn the compass and mark the card complete.
 */
package com.obtenor.selene.ui.nux.look

import com.obtenor.androidcommons.ui.BaseView

interface Simple360VideoView : BaseView {
    fun rotateCompass(rotation: Float)
    fun setComplete()
}
