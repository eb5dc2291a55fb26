/*
 * Injects a NuxAccountPresenter into an existing NuxAccountFragment by writing its presenter field
 * from the stored provider. It does not create the fragment, so it must be called on a live
 * instance before the presenter is used.
 */
package com.obtenor.selene.ui.nux.account;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NuxAccountFragment_MembersInjector implements MembersInjector<NuxAccountFragment> {
  private final Provider<NuxAccountPresenter> presenterProvider;

  public NuxAccountFragment_MembersInjector(Provider<NuxAccountPresenter> presenterProvider) {  
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(NuxAccountFragment instance) {  
    // A null target is rejected here before any presenter is requested.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<NuxAccountFragment> create(Provider<NuxAccountPresenter> presenterProvider) {  
    return new NuxAccountFragment_MembersInjector(presenterProvider);
  }
}
