/*
 * Supplies NuxAccountPresenter instances by calling NuxAccountModule's provider method, which
 * takes no arguments, so the factory holds only the module.
 */
package com.obtenor.selene.ui.nux.account.di;

import com.obtenor.selene.ui.nux.account.NuxAccountPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NuxAccountModule_ProvidesNuxAccountPresenterFactory implements Factory<NuxAccountPresenter> {
  private final NuxAccountModule module;

  public NuxAccountModule_ProvidesNuxAccountPresenterFactory(NuxAccountModule module) {  
    this.module = module;
  }

  @Override
  public NuxAccountPresenter get() {  
    // The module is asked again on every get, and nothing is cached here.
    NuxAccountPresenter result = module.providesNuxAccountPresenter();
    // A null result throws a NullPointerException with this message.
    return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NuxAccountPresenter> create(NuxAccountModule module) {  
    return new NuxAccountModule_ProvidesNuxAccountPresenterFactory(module);
  }
}
