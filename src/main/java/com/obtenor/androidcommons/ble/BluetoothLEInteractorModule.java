/*
 * Dagger module that provides one BluetoothLEInteractor per component, built from the Context and
 * Handler bound under the named qualifiers shown.
 */
package com.obtenor.androidcommons.ble;

import android.content.Context;
import android.os.Handler;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
public class BluetoothLEInteractorModule {
    @Provides
    @Singleton
    public BluetoothLEInteractor providesBluetoothLEInteractor(@Named("magentaContext") Context context, @Named("uiThreadHandler")Handler handler) {
        return new BluetoothLEInteractor(context, handler);
    }
}
