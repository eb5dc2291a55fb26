/*
 * Builds the interactor by calling the module's provider method with a context and handler fetched
 * from their providers at each get() call. The factory keeps no interactor of its own, so any
 * reuse of one instance has to happen where get() is called.
 */
package com.obtenor.androidcommons.ble;

import android.content.Context;
import android.os.Handler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothLEInteractorModule_ProvidesBluetoothLEInteractorFactory implements Factory<BluetoothLEInteractor> {
    private final BluetoothLEInteractorModule module;
    private final Provider<Context> contextProvider;
    private final Provider<Handler> handlerProvider;

    public BluetoothLEInteractorModule_ProvidesBluetoothLEInteractorFactory(BluetoothLEInteractorModule module, Provider<Context> contextProvider, Provider<Handler> handlerProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.handlerProvider = handlerProvider;
    }

    /**
     * A null from the provider method is not returned; Preconditions.checkNotNull fails with the
     * given message instead.
     */
    @Override
    public BluetoothLEInteractor get() {
        return Preconditions.checkNotNull(
                module.providesBluetoothLEInteractor(contextProvider.get(), handlerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Static entry point that does the same as the constructor with the same three arguments.
     */
    public static Factory<BluetoothLEInteractor> create(BluetoothLEInteractorModule module, Provider<Context> contextProvider, Provider<Handler> handlerProvider) {
        return new BluetoothLEInteractorModule_ProvidesBluetoothLEInteractorFactory(module, contextProvider, handlerProvider);
    }
}
