/*
 * Dagger module for the USB receiver subcomponent; it declares no provider methods.
 */
package com.obtenor.androidcommons.receiver;

import dagger.Module;

@Module
public class UsbReceiverModule {

    public UsbReceiverModule() {
    }
}
