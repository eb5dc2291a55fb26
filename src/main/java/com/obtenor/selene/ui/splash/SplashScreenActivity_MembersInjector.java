/*
 * Sets the presenter field of an existing SplashScreenActivity from the stored provider. The
 * activity is not created here, so injection must happen before the activity first reads its
 * presenter.
 */
package com.obtenor.selene.ui.splash;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashScreenActivity_MembersInjector implements MembersInjector<SplashScreenActivity> {
  private final Provider<SplashScreenPresenter> presenterProvider;

  public SplashScreenActivity_MembersInjector(Provider<SplashScreenPresenter> presenterProvider) {  
    this.presenterProvider = presenterProvider;
  }

  @Override
  public void injectMembers(SplashScreenActivity instance) {  
    // A null activity throws here, before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.presenter = presenterProvider.get();
  }

  public static MembersInjector<SplashScreenActivity> create(Provider<SplashScreenPresenter> presenterProvider) {  
    return new SplashScreenActivity_MembersInjector(presenterProvider);
  }
}
