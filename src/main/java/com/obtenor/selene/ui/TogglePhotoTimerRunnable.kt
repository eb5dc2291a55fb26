/*
 * Runs after a photo-timer change request. A success response copies the handler's photoDelay into
 * the shared settings state and into the view. A null or non-success response changes nothing.
 */
package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage

internal class TogglePhotoTimerRunnable(private val handler: PhotoTimerResponseHandler,
                                        private val response: RyloMessage.Message?) : Runnable {
    override fun run() {
        if (response?.successResponse != null) {
            // Update state.
            handler.adjustableSettingsState.photoDelay = handler.photoDelay
            if (handler.presenter.view != null) {
                handler.presenter.view!!.setPhotoTimer(handler.photoDelay)
            }
        }
    }
}
