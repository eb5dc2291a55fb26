/*
 * When invoked, asks the presenter to animate over 0.25 seconds using a ShowFovHalo1 that refers
 * back to this instance.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.androidcommons.util.Time

internal class ShowFovHalo(val presenter: BaseEditorPresenter<*>) : Function0<Unit> {
    override operator fun invoke() {
        presenter.animate(Time.initWithSeconds(0.25), ShowFovHalo1(this))
    }
}
