/*
 * Validates email text from the view, saves a valid address to the profile and switches the view
 * between complete and error states.
 */
package com.obtenor.selene.ui.nux.account

import android.content.Context

import com.obtenor.selene.ProfileUtils
import com.obtenor.selene.ui.base.BasePresenter
import com.obtenor.selene.util.StringUtils

class NuxAccountPresenter : BasePresenter<NuxAccountView>() {

    /**
     * Starts true so the first valid address calls setCompleteUiState; later valid edits skip that
     * call, while every invalid edit resends the error state.
     */
    private var hasError = true

    fun setEmailString(context: Context?, emailString: String) {
        if (context == null) {
            return
        }

        if (StringUtils.isEmail(emailString)) {
            ProfileUtils.setEmail(context, emailString)
            if (hasError) {
                hasError = false
                view?.setCompleteUiState()
            }
        } else {
            hasError = true
            view?.setErrorUiState()
        }
    }
}
