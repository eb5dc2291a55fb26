/*
 * Creates NuxConnectPresenter instances by giving NuxConnectModule's provider method a Context
 * drawn from the stored provider. The constructor and create only hold these two references.
 */
package com.obtenor.selene.ui.nux.connect.di;

import android.content.Context;

import com.obtenor.selene.ui.nux.connect.NuxConnectPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NuxConnectModule_ProvidesNuxConnectPresenterFactory implements Factory<NuxConnectPresenter> {
  private final NuxConnectModule module;
  private final Provider<Context> contextProvider;

  public NuxConnectModule_ProvidesNuxConnectPresenterFactory(NuxConnectModule module, Provider<Context> contextProvider) {  
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public NuxConnectPresenter get() {  
    // Each get fetches the Context afresh and asks the module for a new result; nothing is kept
    // between calls.
    NuxConnectPresenter result = module.providesNuxConnectPresenter(contextProvider.get());
    // If the module returns null, this throws a NullPointerException with the message, so
    // injection fails at once instead of leaving a null presenter behind.
    return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<NuxConnectPresenter> create(NuxConnectModule module, Provider<Context> contextProvider) {  
    return new NuxConnectModule_ProvidesNuxConnectPresenterFactory(module, contextProvider);
  }
}
