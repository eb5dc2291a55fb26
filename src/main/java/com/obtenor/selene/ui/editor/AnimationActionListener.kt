/*
 * Wraps a Kotlin lambda as an Animation.OnAnimationAction, running it whenever onPerform fires.
 */
package com.obtenor.selene.ui.editor

import com.obtenor.selene.core.Animation

internal class AnimationActionListener(private val action: () -> Unit) : Animation.OnAnimationAction {
    override fun onPerform() {
        action()
    }
}
