/*
 * Produces a SavedLibraryPresenter for the dependency graph by calling SavedLibraryModule's
 * provider method with a Context supplied by the stored provider. Nothing runs at construction or
 * in create; each get call repeats the lookup and the module call.
 */
package com.obtenor.selene.ui.library.saved.di;

import android.content.Context;

import com.obtenor.selene.ui.library.saved.SavedLibraryPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SavedLibraryModule_ProvidesSavedLibraryPresenterFactory implements Factory<SavedLibraryPresenter> {
  private final SavedLibraryModule module;
  private final Provider<Context> appContextProvider;

  public SavedLibraryModule_ProvidesSavedLibraryPresenterFactory(SavedLibraryModule module, Provider<Context> appContextProvider) {  
    this.module = module;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public SavedLibraryPresenter get() {  
    // The Context is resolved at this point on each request, so the presenter is built from
    // whatever Context that provider supplies at the time.
    SavedLibraryPresenter result = module.providesSavedLibraryPresenter(appContextProvider.get());
    // A null from the module is rejected here with a NullPointerException carrying this message,
    // rather than being handed on to the fragment.
    return Preconditions.checkNotNull(result, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SavedLibraryPresenter> create(SavedLibraryModule module, Provider<Context> appContextProvider) {  
    return new SavedLibraryModule_ProvidesSavedLibraryPresenterFactory(module, appContextProvider);
  }
}
