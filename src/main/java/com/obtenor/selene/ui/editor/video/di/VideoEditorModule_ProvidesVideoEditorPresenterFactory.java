package com.obtenor.selene.ui.editor.video.di;

import android.content.Context;
import android.os.Handler;

import com.obtenor.selene.ui.editor.video.VideoEditorPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VideoEditorModule_ProvidesVideoEditorPresenterFactory implements Factory<VideoEditorPresenter> {
  private final VideoEditorModule module;

  private final Provider<Handler> uiHandlerProvider;

  private final Provider<Context> appContextProvider;

  public VideoEditorModule_ProvidesVideoEditorPresenterFactory(VideoEditorModule module, Provider<Handler> uiHandlerProvider, Provider<Context> appContextProvider) {  
    this.module = module;
    this.uiHandlerProvider = uiHandlerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public VideoEditorPresenter get() {  
    return Preconditions.checkNotNull(
        module.providesVideoEditorPresenter(uiHandlerProvider.get(), appContextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VideoEditorPresenter> create(VideoEditorModule module, Provider<Handler> uiHandlerProvider, Provider<Context> appContextProvider) {  
    return new VideoEditorModule_ProvidesVideoEditorPresenterFactory(module, uiHandlerProvider, appContextProvider);
  }
}
