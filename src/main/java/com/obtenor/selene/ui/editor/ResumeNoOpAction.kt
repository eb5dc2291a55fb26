/*
 * Singleton () -> Unit callback; invoking it does nothing.
 */
package com.obtenor.selene.ui.editor

internal object ResumeNoOpAction : () -> Unit {
    override fun invoke() {
        //no-op
    }
}
