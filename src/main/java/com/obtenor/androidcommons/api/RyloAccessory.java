/*
 * Base type for a camera connection: subclasses provide the transport, and this class holds the
 * data handler and the time the connection was created. setDataHandler stores the handler before
 * it calls start, so a subclass's reader can use the field as soon as it runs.
 */
package com.obtenor.androidcommons.api;

import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.Time;

import io.reactivex.annotations.Nullable;

import java.nio.ByteBuffer;

public abstract class RyloAccessory {

    /**
     * Captured once, when the subclass instance is built.
     */
    private final Time creationTime = Time.Companion.timestamp();
    protected DataHandler dataHandler;

    abstract protected void writeData(byte[] bytes);

    abstract protected boolean isConnected();

    abstract protected void close();

    abstract protected void start(final DataHandler dataHandler);

    public final Time getCreationTime() {
        return creationTime;
    }

    abstract protected String serialNumber();

    abstract protected AccessoryType getDeviceType();

    final protected void setDataHandler(DataHandler dataHandler) {
        this.dataHandler = dataHandler;
        start(dataHandler);
    }

    public enum AccessoryType {
        UNKNOWN(0),
        BLE(1),
        USB(2);

        public final int value;

        /**
         * value is an explicit number kept with each type, separate from the enum's ordinal.
         */
        AccessoryType(int value) {
            this.value = value;
        }
    }

    interface DataHandler {
        void onMessageReceived(final RyloMessage.Message msg);

        void onDataReceived(final DataHandlerBufferWrapper wrapper);
    }

    public static class DataHandlerBufferWrapper {
        @Nullable
        public final DataHandlerBufferWrapper.Listener listener;
        public final ByteBuffer buffer;

        public DataHandlerBufferWrapper(final ByteBuffer buffer, @Nullable final Listener listener) {
            this.buffer = buffer;
            this.listener = listener;
        }

        interface Listener {
            void onDataHandlerComplete(final DataHandlerBufferWrapper wrapper);
        }
    }
}
