/*
 * Writes a NuxConnectPresenter, obtained from the stored provider, into the presenter field of a
 * NuxConnectFragment that already exists. The injector only sets that one field, so the fragment
 * must be injected before its presenter is read.
 */
package com.obtenor.selene.ui.nux.connect;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NuxConnectFragment_MembersInjector implements MembersInjector<NuxConnectFragment> {
  private final Provider<NuxConnectPresenter> presenterProvider;

  public NuxConnectFragment_MembersInjector(Provider<NuxConnectPresenter> presenterProvider) {  
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(NuxConnectFragment instance) {  
    // This null check runs before the provider, so a null fragment never triggers presenter
    // creation.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<NuxConnectFragment> create(Provider<NuxConnectPresenter> presenterProvider) {  
    return new NuxConnectFragment_MembersInjector(presenterProvider);
  }
}
