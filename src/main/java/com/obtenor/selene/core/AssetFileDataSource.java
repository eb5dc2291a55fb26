/*
 * Reads bytes from an asset through its file descriptor. Offsets given to read are relative to the
 * asset's start offset, and length reports the descriptor's declared length. write always throws,
 * so the source can only be read.
 */
package com.obtenor.selene.core;

import android.content.res.AssetFileDescriptor;

import com.obtenor.androidcommons.util.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AssetFileDataSource extends DataSource {
    private final long assetOffset;
    private final long length;
    private FileInputStream inputStream;

    public AssetFileDataSource(AssetFileDescriptor fileDescriptor) throws IOException {
        length = fileDescriptor.getDeclaredLength();
        assetOffset = fileDescriptor.getStartOffset();
        inputStream = fileDescriptor.createInputStream();
    }

    public long length() {
        return length;
    }

    public synchronized long read(final long offset, final byte[] data) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length);
        // A positional channel read at the asset start plus the offset, which leaves the stream
        // position alone. For example, offset 100 with a start offset of 4096 reads from byte 4196
        // of the underlying file.
        int bytesRead = inputStream.getChannel().read(byteBuffer, offset + assetOffset);
        // At end of stream the channel returns -1. That is clamped to 0, so callers see zero bytes
        // read and nothing is copied.
        System.arraycopy(byteBuffer.array(), 0, data, 0, Math.max(bytesRead, 0));
        return Math.max(bytesRead, 0);
    }

    public synchronized long write(final long offset, final byte[] data) {
        throw new UnsupportedOperationException("");
    }

    /**
     * Closes the asset's stream, and with it the descriptor, once the source is no longer read.
     */
    public void close() {
        IOUtils.close(inputStream);
    }
}
