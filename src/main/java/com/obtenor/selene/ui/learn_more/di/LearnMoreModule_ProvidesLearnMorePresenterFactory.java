/*
 * Supplies LearnMoreListPresenter instances to the dependency graph by handing a Context, taken
 * from the stored provider, to LearnMoreModule's provider method. The constructor and create only
 * keep the module and provider; the real work waits until get is called, and it runs again on
 * every call.
 */
package com.obtenor.selene.ui.learn_more.di;

import android.content.Context;

import com.obtenor.selene.ui.playground.LearnMoreListPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LearnMoreModule_ProvidesLearnMorePresenterFactory implements Factory<LearnMoreListPresenter> {
  private final LearnMoreModule module;
  private final Provider<Context> appContextProvider;

  public LearnMoreModule_ProvidesLearnMorePresenterFactory(LearnMoreModule module, Provider<Context> appContextProvider) {  
    this.module = module;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public LearnMoreListPresenter get() {  
    // The Context is pulled from its provider on each call rather than cached, so every get sees
    // what that provider returns at the time.
    LearnMoreListPresenter result = module.providesLearnMorePresenter(appContextProvider.get());
    // A null from the module becomes a NullPointerException with this message, so callers never
    // receive a null presenter.
    return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LearnMoreListPresenter> create(LearnMoreModule module, Provider<Context> appContextProvider) {  
    return new LearnMoreModule_ProvidesLearnMorePresenterFactory(module, appContextProvider);
  }
}
