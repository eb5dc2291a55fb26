/*
 * Adapts an optional lambda into Animation.OnCompleteAction.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.Animation

internal class AnimationCompleteListener(private val completion: (() -> Unit)?): Animation.OnCompleteAction {
    /**
     * Runs completion whatever finished says; a null completion does nothing.
     */
    override fun onFinished(finished: Boolean) {
        completion?.invoke()
    }
}
