/*
 * Dagger module that builds a VideoEditorPresenter from two named bindings, a UI-thread Handler
 * and an app Context, which the enclosing graph has to supply.
 */
package com.obtenor.selene.ui.editor.video.di

import android.content.Context
import android.os.Handler
import com.obtenor.selene.ui.editor.video.VideoEditorPresenter
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class VideoEditorModule {

    /**
     * Has no scope annotation, so Dagger builds a new presenter for each request.
     */
    @Provides
    fun providesVideoEditorPresenter(
        @Named ("uiThreadHandler") uiHandler: Handler,
        @Named ("appContext") appContext: Context
    ): VideoEditorPresenter {
        return VideoEditorPresenter(uiHandler, appContext)
    }
}
