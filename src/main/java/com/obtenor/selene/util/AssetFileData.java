/*
 * Loads a byte range of an asset into memory. The bytes come from the local media file when the
 * asset store says the asset is local, and from the camera otherwise. The camera path starts an
 * asynchronous transfer and blocks the calling thread on a monitor until a callback signals end of
 * data or an error.
 */
package com.obtenor.selene.util;

import android.support.annotation.NonNull;

import com.obtenor.androidcommons.api.RyloAPI;
import com.obtenor.androidcommons.error.RyloError;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.model.Asset;
import com.obtenor.selene.model.AssetStore;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class AssetFileData {

    private static final Logger logger = new Logger(AssetFileData.class);

    /**
     * Reads the bytes of range. This blocks until a remote transfer reports end of data or an
     * error. It throws IOException if the transfer reports an error, and returns null if the wait
     * is interrupted.
     */
    public static byte[] dataContentsOfAsset(Asset asset, RyloAPI.Range range) throws IOException {
        byte[] retval = null;

        Object monitor;
        if (AssetStore.isAssetLocal(asset)) {
            RandomAccessFile file = new RandomAccessFile(AssetStore.localMediaFileForAsset(asset), "r");

            try {
                monitor = file;
                // The range length is cast to int, so the range must fit in a Java array.
                // readFully throws EOFException if the file ends before the range does.
                retval = new byte[(int) range.length];
                file.seek(range.location);
                file.readFully(retval, 0, (int) range.length);
            } finally {
                IOUtils.close(file);
            }
        } else {
            monitor = new Object();
            RyloMessage.FileInfo fileInfo = asset.fileInfo();
            // The array is sized to the range. Any bytes not received stay
            // zero.
            final ByteBuffer buffer = ByteBuffer.allocate((int) range.length);
            // A one-element array lets the callback, which can only use effectively final locals,
            // report a failure back to this thread.
            final boolean[] failed = new boolean[1];

            // The monitor is held from before the request until wait() releases it, so a callback
            // on another thread cannot notify before this thread is waiting.
            synchronized (monitor) {
                try {
                    final Object lock = monitor;
                    RyloAPI.getBytesInRange(fileInfo, range, new RyloAPI.GetBytesHandler() {
                        @Override
                        public void onDataReceived(@NonNull byte[] data, boolean isEof) {
                            synchronized (lock) {
                                // Chunks are appended in arrival order at the buffer's current
                                // position.
                                buffer.put(data);
                                if (isEof) {
                                    lock.notifyAll();
                                }
                            }
                        }

                        @Override
                        public void onError(RyloError error) {
                            synchronized (lock) {
                                failed[0] = true;
                                logger.v("onMediaDownloaded error on " + fileInfo.getKey() + ": " + error);
                                lock.notifyAll();
                            }
                        }
                    });

                    // This returns after end of data or onError.
                    monitor.wait();

                    if (failed[0]) {
                        throw new IOException("reading " + fileInfo.getKey() + " from the camera failed");
                    }
                    retval = buffer.array();
                } catch (InterruptedException e) {
                    logger.e(e);
                }
            }
        }

        return retval;
    }

    public static byte[] dataContentsOfAsset(Asset asset) throws IOException {
        // Reads the whole file, from offset 0 through the asset's full file size.
        return dataContentsOfAsset(asset, new RyloAPI.Range(0L, asset.getFileSize()));
    }

}
