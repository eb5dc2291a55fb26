/*
 * Callbacks the presenter uses to switch the email card between states.
 */
package com.obtenor.selene.ui.nux.account

import com.obtenor.selene.ui.nux.NuxView

interface NuxAccountView : NuxView {
    fun setCompleteUiState()
    fun setErrorUiState()
}
