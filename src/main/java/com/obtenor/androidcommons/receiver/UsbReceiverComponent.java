/*
 * Dagger subcomponent that injects UsbReceiver and UsbReceiverActivity using UsbReceiverModule.
 */
package com.obtenor.androidcommons.receiver;

import dagger.Subcomponent;

@Subcomponent(modules = UsbReceiverModule.class)
public interface UsbReceiverComponent {

    void inject(UsbReceiver receiver);
    void inject(UsbReceiverActivity receiver);
}
