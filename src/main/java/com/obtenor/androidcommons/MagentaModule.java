/*
 * Supplies two named bindings. One is the Context given at construction, the same instance on
 * every call. The other is a Handler on the main looper, created anew per call, so work posted to
 * it runs on the UI thread.
 */
package com.obtenor.androidcommons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

/**
 * Contains Dagger metadata and methods to provide dependencies globally.
 */
@Module
public class MagentaModule {

    private final Context magentaContext;

    public MagentaModule(Context context) {
        this.magentaContext = context;
    }

    @Provides
    @Named("magentaContext")
    public Context providesContext() {
        return magentaContext;
    }

    @Provides
    @Named("uiThreadHandler")
    public Handler providesUiThreadHandler() {
        return new Handler(Looper.getMainLooper());
    }

}
