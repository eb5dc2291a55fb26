/*
 * Dagger module that builds the photo editor presenter from the named UI-thread Handler and
 * application Context bindings.
 */
package com.obtenor.selene.ui.editor.photo.di

import android.content.Context
import android.os.Handler
import com.obtenor.selene.ui.editor.photo.PhotoEditorPresenter
import dagger.Module
import dagger.Provides
import javax.inject.Named

@Module
class PhotoEditorModule {

  /**
   * With no scope annotation, this runs again for each injection that needs the presenter.
   */
  @Provides
  fun providesPhotoEditorPresenter(
      @Named("uiThreadHandler") uiHandler: Handler,
      @Named("appContext") appContext: Context)
      : PhotoEditorPresenter {
    return PhotoEditorPresenter(uiHandler, appContext)
  }
}
