/*
 * Singleton () -> Unit; calling it has no effect.
 */
package com.obtenor.selene.ui.editor

internal object CreateNoOpAction : () -> Unit {
    override fun invoke() {
        //no-op
    }
}
