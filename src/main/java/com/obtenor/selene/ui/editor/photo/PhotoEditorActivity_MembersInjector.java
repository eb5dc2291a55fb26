/*
 * Assigns the photo editor activity's presenter field from a presenter provider once the activity
 * object already exists; create and the constructor only store the provider, and each
 * injectMembers call does the assignment.
 */
package com.obtenor.selene.ui.editor.photo;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PhotoEditorActivity_MembersInjector implements MembersInjector<PhotoEditorActivity> {
  private final Provider<PhotoEditorPresenter> presenterProvider;

  public PhotoEditorActivity_MembersInjector(Provider<PhotoEditorPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<PhotoEditorActivity> create(
      Provider<PhotoEditorPresenter> presenterProvider) {
    return new PhotoEditorActivity_MembersInjector(presenterProvider);
    }

  @Override
  public void injectMembers(PhotoEditorActivity instance) {
    // A null activity fails here with a NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    
    instance.presenter = presenterProvider.get();
  }
}
