/*
 * Adapts MagentaModule's UI-thread Handler provider to the Factory interface. Each get calls the
 * module again, and a null result is rejected with NullPointerException carrying a fixed message.
 * create is a static shorthand for the constructor.
 */
package com.obtenor.androidcommons;

import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MagentaModule_ProvidesUiThreadHandlerFactory implements Factory<Handler> {
  private final MagentaModule module;

  public MagentaModule_ProvidesUiThreadHandlerFactory(MagentaModule module) {
    this.module = module;
  }

  @Override
  public Handler get() {
    return Preconditions.checkNotNull(
        module.providesUiThreadHandler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Handler> create(MagentaModule module) {
    return new MagentaModule_ProvidesUiThreadHandlerFactory(module);
  }
}
