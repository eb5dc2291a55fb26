/*
 * Collects the bytes written to it in memory and, on flush, sends them to the camera as one
 * put-data request at the path the asset store derives for the asset's edits. Writes only append,
 * so the buffer grows with each call. Reading and length are not supported and throw.
 */
package com.obtenor.selene.usb;

import com.obtenor.androidcommons.api.RyloAPI;
import com.obtenor.androidcommons.api.RyloDevice;
import com.obtenor.androidcommons.error.RyloError;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.DataSource;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetStore;

public class OnRyloEditWritingDataSource extends DataSource {

    private final Logger logger = new Logger(OnRyloEditWritingDataSource.class);

    private final String filepath;
    /**
     * Holds every byte written since construction. Flush does not clear it, so each flush sends
     * everything written so far, starting at offset 0.
     */
    private byte[] buffer;

    public OnRyloEditWritingDataSource(Asset asset) {
        this.buffer = new byte[0];
        this.filepath = AssetStore.onRyloEditsWritingPathForAsset(asset);
    }

    @Override
    public synchronized long length() {
        throw new IllegalArgumentException("I don't know how to read.");
    }

    @Override
    public synchronized long read(long offset, byte[] data) {
        throw new IllegalArgumentException("I don't know how to read.");
    }

    public synchronized void flush() {
        // The request is asynchronous, and the handler only logs a failure, so callers get no
        // result back.
        RyloAPI.sendPutDataRequest(
                filepath,
                0L,
                buffer,
                buffer.length,
                new RyloDevice.MessageHandler() {
                    @Override
                    public void onMessageResponse(RyloMessage.Message response, RyloError error) {
                        if (error != null) {
                            logger.e("Error writing edits: " + error);
                        }
                    }
                });
    }

    /**
     * The offset argument is ignored and data is always appended. Each call copies the entire old
     * buffer.
     */
    @Override
    public long write(long offset, byte[] data) {
        byte[] oldBuffer = this.buffer;
        // Example: a 3-byte buffer plus 2 new bytes gives a 5-byte array with the new bytes at
        // indices 3 and 4, and 2 is returned.
        byte[] newBuffer = new byte[oldBuffer.length + data.length];
        System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
        System.arraycopy(data, 0, newBuffer, oldBuffer.length, data.length);
        this.buffer = newBuffer;
        return data.length;
    }
}
