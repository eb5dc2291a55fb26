/*
 * Declares the singleton-scoped root graph built from MagentaModule and
 * BluetoothLEInteractorModule. Its only entry point creates a USB receiver subcomponent.
 */
package com.obtenor.androidcommons;

import com.obtenor.androidcommons.ble.BluetoothLEInteractorModule;
import com.obtenor.androidcommons.receiver.UsbReceiverComponent;
import com.obtenor.androidcommons.receiver.UsbReceiverModule;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules={MagentaModule.class, BluetoothLEInteractorModule.class})
public interface MagentaComponent {

    // Sub-component injection
    UsbReceiverComponent plus(UsbReceiverModule usbReceiverModule);
}
