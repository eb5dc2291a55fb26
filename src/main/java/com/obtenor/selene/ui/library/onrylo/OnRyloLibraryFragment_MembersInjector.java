/*
 * Fills the presenter field of an OnRyloLibraryFragment with a value drawn from the stored
 * provider. The fragment must already exist, because injectMembers only assigns a field. It
 * therefore runs after construction and before the fragment first touches its presenter.
 */
package com.obtenor.selene.ui.library.onrylo;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OnRyloLibraryFragment_MembersInjector implements MembersInjector<OnRyloLibraryFragment> {
  private final Provider<OnRyloLibraryPresenter> presenterProvider;

  public OnRyloLibraryFragment_MembersInjector(Provider<OnRyloLibraryPresenter> presenterProvider) {  
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(OnRyloLibraryFragment instance) {  
    // A null fragment fails fast here, before the provider is ever asked for a presenter.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<OnRyloLibraryFragment> create(Provider<OnRyloLibraryPresenter> presenterProvider) {  
    return new OnRyloLibraryFragment_MembersInjector(presenterProvider);
  }
}
