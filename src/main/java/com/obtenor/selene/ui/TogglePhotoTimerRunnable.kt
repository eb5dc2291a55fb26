package com.obtenor.selene.ui

import com.obtenor.androidcommons.proto.RyloMessage

internal class TogglePhotoTimerRunnable(private val outer: PhotoTimerResponseHandler,
                                        private val response: RyloMessage.Message?) : Runnable {
    override fun run() {
        // State and view change only after the device confirms. A null or unsuccessful response
        // leaves both as they were.
        if (response?.successResponse != null) {
            // Update state.
            outer.adjustableSettingsState.photoDelay = outer.photoDelay
            if (outer.presenter.view != null) {
                outer.presenter.view!!.setPhotoTimer(outer.photoDelay)
            }
        }
    }
}
