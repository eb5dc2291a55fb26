/*
 * Assigns a SavedLibraryPresenter from the stored provider to the presenter field of an already
 * built SavedLibraryFragment. Because the field is written directly from this class, it cannot be
 * private in the fragment.
 */
package com.obtenor.selene.ui.library.saved;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SavedLibraryFragment_MembersInjector implements MembersInjector<SavedLibraryFragment> {
  private final Provider<SavedLibraryPresenter> presenterProvider;

  public SavedLibraryFragment_MembersInjector(Provider<SavedLibraryPresenter> presenterProvider) {  
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(SavedLibraryFragment instance) {  
    // Passing null throws at once, and the provider is not called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<SavedLibraryFragment> create(Provider<SavedLibraryPresenter> presenterProvider) {  
    return new SavedLibraryFragment_MembersInjector(presenterProvider);
  }
}
