/*
 * Builds an OnRyloLibraryPresenter for the dependency graph by passing a Context from the stored
 * provider into OnRyloLibraryModule's provider method. The constructor and create only keep
 * references, and the module call happens inside get.
 */
package com.obtenor.selene.ui.library.onrylo.di;

import android.content.Context;

import com.obtenor.selene.ui.library.onrylo.OnRyloLibraryPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class OnRyloLibraryModule_ProvidesOnRyloLibraryPresenterFactory implements Factory<OnRyloLibraryPresenter> {
  private final OnRyloLibraryModule module;
  private final Provider<Context> contextProvider;

  public OnRyloLibraryModule_ProvidesOnRyloLibraryPresenterFactory(OnRyloLibraryModule module, Provider<Context> contextProvider) {  
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public OnRyloLibraryPresenter get() {  
    // Both the Context lookup and the module call repeat on every get, and nothing here keeps the
    // result between calls.
    OnRyloLibraryPresenter result = module.providesOnRyloLibraryPresenter(contextProvider.get());
    // checkNotNull turns a null from the module into a NullPointerException with this message, so
    // a missing presenter surfaces at injection time rather than later.
    return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OnRyloLibraryPresenter> create(OnRyloLibraryModule module, Provider<Context> contextProvider) {  
    return new OnRyloLibraryModule_ProvidesOnRyloLibraryPresenterFactory(module, contextProvider);
  }
}
