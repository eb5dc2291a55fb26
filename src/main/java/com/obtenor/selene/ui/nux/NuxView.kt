/*
 * Screen contract for setup views: the base view plus a call that unlocks scrolling.
 */
package com.obtenor.selene.ui.nux

import com.obtenor.androidcommons.ui.BaseView

interface NuxView : BaseView {
    fun unlockScroll()
}
