/*
 * Adapts MainModule's providesMainPresenter method to Dagger's Factory interface. Each get call
 * resolves a Context from its provider, passes it to the module and returns the presenter the
 * module builds.
 */
package com.obtenor.selene.ui.di;

import android.content.Context;

import com.obtenor.selene.ui.MainPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvidesMainPresenterFactory implements Factory<MainPresenter> {

  private final MainModule module;
  private final Provider<Context> appContextProvider;

  public MainModule_ProvidesMainPresenterFactory(final MainModule module,
                                                 final Provider<Context> appContextProvider) {
    this.module = module;
    this.appContextProvider = appContextProvider;
  }

  /**
   * If the module returns null, checkNotNull throws a NullPointerException with this message
   * instead of handing null to whatever injects the presenter.
   */
  @Override public MainPresenter get() {
    return Preconditions.checkNotNull(
          module.providesMainPresenter(appContextProvider.get()),
          "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MainPresenter> create(final MainModule module,
                                              final Provider<Context> appContextProvider) {
    return new MainModule_ProvidesMainPresenterFactory(module, appContextProvider);
  }
}
