/*
 * Builds the photo editor presenter on demand by calling the module's providesPhotoEditorPresenter
 * with a UI Handler and an application Context, each fetched from its own provider on every get
 * call; create and the constructor only store the module and the two providers.
 */
package com.obtenor.selene.ui.editor.photo.di;

import android.content.Context;
import android.os.Handler;

import com.obtenor.selene.ui.editor.photo.PhotoEditorPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PhotoEditorModule_ProvidesPhotoEditorPresenterFactory implements Factory<PhotoEditorPresenter> {
  private final PhotoEditorModule module;

  private final Provider<Handler> uiHandlerProvider;

  private final Provider<Context> appContextProvider;

  public PhotoEditorModule_ProvidesPhotoEditorPresenterFactory(PhotoEditorModule module, Provider<Handler> uiHandlerProvider, Provider<Context> appContextProvider) {  
    this.module = module;
    this.uiHandlerProvider = uiHandlerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public PhotoEditorPresenter get() {  
    // A null result from the module is rejected with a NullPointerException carrying this message
    // instead of being handed to callers.
    return Preconditions.checkNotNull(
        module.providesPhotoEditorPresenter(uiHandlerProvider.get(), appContextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PhotoEditorPresenter> create(PhotoEditorModule module, Provider<Handler> uiHandlerProvider, Provider<Context> appContextProvider) {  
    return new PhotoEditorModule_ProvidesPhotoEditorPresenterFactory(module, uiHandlerProvider, appContextProvider);
  }
}
