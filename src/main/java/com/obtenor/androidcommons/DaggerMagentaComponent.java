/*
 * Builds the app-wide MagentaComponent and hands out USB receiver subcomponents from it. Callers
 * use either builder() then build(), or create(). The builder stores no module instances, so every
 * component it builds is the same. plus wraps a non-null UsbReceiverModule in an inner
 * subcomponent, whose inject methods run a members injector that sets no fields.
 */
package com.obtenor.androidcommons;

import com.obtenor.androidcommons.ble.BluetoothLEInteractorModule;
import com.obtenor.androidcommons.receiver.UsbReceiver;
import com.obtenor.androidcommons.receiver.UsbReceiverActivity;
import com.obtenor.androidcommons.receiver.UsbReceiverComponent;
import com.obtenor.androidcommons.receiver.UsbReceiverModule;

import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

public final class DaggerMagentaComponent implements MagentaComponent {
  private DaggerMagentaComponent(Builder builder) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static MagentaComponent create() {
    return builder().build();
  }

  @Override
  public UsbReceiverComponent plus(UsbReceiverModule usbReceiverModule) {
    // Each call builds a fresh subcomponent and nothing is cached, so two calls return distinct
    // objects.
    return new UsbReceiverComponentImpl(usbReceiverModule);
  }

  public static final class Builder {
    private Builder() {}

    public MagentaComponent build() {
      return new DaggerMagentaComponent(this);
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder magentaModule(MagentaModule magentaModule) {
      // A null module still throws NullPointerException here, even though the argument is not
      // kept.
      Preconditions.checkNotNull(magentaModule);
      return this;
    }

    /**
     * @deprecated This module is declared, but an instance is not used in the component. This method is a no-op.
     */
    @Deprecated
    public Builder bluetoothLEInteractorModule(
        BluetoothLEInteractorModule bluetoothLEInteractorModule) {
      Preconditions.checkNotNull(bluetoothLEInteractorModule);
      return this;
    }
  }

  private final class UsbReceiverComponentImpl implements UsbReceiverComponent {
    private final UsbReceiverModule usbReceiverModule;

    private UsbReceiverComponentImpl(UsbReceiverModule usbReceiverModule) {
      // Rejecting null here means plus(null) throws before any subcomponent exists.
      this.usbReceiverModule = Preconditions.checkNotNull(usbReceiverModule);
    }

    @Override
    public void inject(UsbReceiverActivity usbReceiverActivity) {
      MembersInjectors.<UsbReceiverActivity>noOp().injectMembers(usbReceiverActivity);
    }

    @Override
    public void inject(UsbReceiver usbReceiver) {
      MembersInjectors.<UsbReceiver>noOp().injectMembers(usbReceiver);
    }
  }
}
