/*
 * Hands the object graph the Context it was constructed with, under the name appContext, and
 * returns that same instance on every call.
 */
package com.obtenor.selene;

import android.content.Context;

import dagger.Provides;

import javax.inject.Named;

@dagger.Module
public class RyloModule {

  private final Context appContext;

  public RyloModule(Context context) {
    this.appContext = context;
  }

  @Provides
  @Named("appContext")
  public Context providesContext() {
    return appContext;
  }
}
