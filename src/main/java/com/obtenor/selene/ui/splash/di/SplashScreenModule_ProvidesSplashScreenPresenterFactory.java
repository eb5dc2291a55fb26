/*
 * Provides SplashScreenPresenter instances by passing a Context from the stored provider to
 * SplashScreenModule's provider method. Construction and create only store the module and
 * provider; get does the work and repeats it on every call.
 */
package com.obtenor.selene.ui.splash.di;

import android.content.Context;

import com.obtenor.selene.ui.splash.SplashScreenPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SplashScreenModule_ProvidesSplashScreenPresenterFactory implements Factory<SplashScreenPresenter> {
  private final SplashScreenModule module;
  private final Provider<Context> appContextProvider;

  public SplashScreenModule_ProvidesSplashScreenPresenterFactory(SplashScreenModule module, Provider<Context> appContextProvider) {  
    this.module = module;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public SplashScreenPresenter get() {  
    // The Context is resolved on each call at this point, so no Context is held by the factory
    // itself.
    SplashScreenPresenter result = module.providesSplashScreenPresenter(appContextProvider.get());
    // A null from the module is converted into a NullPointerException with this message, so the
    // activity never receives a null presenter through this path.
    return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SplashScreenPresenter> create(SplashScreenModule module, Provider<Context> appContextProvider) {  
    return new SplashScreenModule_ProvidesSplashScreenPresenterFactory(module, appContextProvider);
  }
}
