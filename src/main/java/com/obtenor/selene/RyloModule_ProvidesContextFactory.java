/*
 * Dagger factory that produces the Context by calling RyloModule.providesContext() on every get().
 * A null result throws a NullPointerException with the given message instead of handing null to an
 * injected dependency.
 */
package com.obtenor.selene;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RyloModule_ProvidesContextFactory implements Factory<Context> {
  private final RyloModule module;

  public RyloModule_ProvidesContextFactory(RyloModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(
        module.providesContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point for generated component code; it builds a new factory around the given
   * module.
   */
  public static Factory<Context> create(RyloModule module) {
    return new RyloModule_ProvidesContextFactory(module);
  }
}
