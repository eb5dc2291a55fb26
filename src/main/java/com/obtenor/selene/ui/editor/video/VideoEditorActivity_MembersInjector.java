package com.obtenor.selene.ui.editor.video;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoEditorActivity_MembersInjector implements MembersInjector<VideoEditorActivity> {
  private final Provider<VideoEditorPresenter> presenterProvider;

  public VideoEditorActivity_MembersInjector(Provider<VideoEditorPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<VideoEditorActivity> create(
      Provider<VideoEditorPresenter> presenterProvider) {
    return new VideoEditorActivity_MembersInjector(presenterProvider);
    }

  @Override
  public void injectMembers(VideoEditorActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    
    instance.presenter = presenterProvider.get();
  }
}
