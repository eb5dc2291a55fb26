/*
 * Lets Android media players read a camera file, described by a rylo URI, through a USB helper.
 * The constructor turns the URI into file info, readAt guards each read and forwards it to the
 * helper, and release stops any further reads.
 */
package com.obtenor.selene.usb;

import android.media.MediaDataSource;
import android.net.Uri;

import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.usb.helper.UsbDataSourceHelper;

import java.io.IOException;

public class OnRyloMediaDataSource extends MediaDataSource {

    private static final Logger logger = new Logger(OnRyloMediaDataSource.class);

    /**
     * Volatile so that a release on one thread is seen by readAt on the player's thread.
     */
    private volatile boolean isReleased = false;

    private final RyloMessage.FileInfo fileInfo;
    private final UsbDataSourceHelper usbDataSourceHelper;

    public OnRyloMediaDataSource(Uri uri, UsbDataSourceHelper usbDataSourceHelper) {
        // The URI must use the rylo scheme. Its last path segment becomes the key, and its size
        // and uuid query parameters fill in the rest. Long.parseLong throws if size is absent or
        // not a number.
        AssertUtils.assertTrue(uri.getScheme().equalsIgnoreCase("rylo"));

        RyloMessage.FileInfo.Builder builder = RyloMessage.FileInfo.newBuilder();

        builder.setKey(uri.getLastPathSegment());

        String sizeString = uri.getQueryParameter("size");
        builder.setSize(Long.parseLong(sizeString));

        builder.setUuid(uri.getQueryParameter("uuid"));
        fileInfo = builder.build();
        this.usbDataSourceHelper = usbDataSourceHelper;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        logger.v("called readAt on " + fileInfo.getKey() + " with position=" + position + ", offset=" + offset + " and size=" + size + ". " + fileInfo.getKey() + " has size " + fileInfo.getSize());

        //Once released, no more data is read
        if (isReleased) {
            logger.v("Already released. Returning 0.");
            return 0;
        }

        //If we're at eof, return 0
        if (position >= fileInfo.getSize()) {
            return 0;
        }

        return usbDataSourceHelper.read(position, buffer, offset, size);
    }

    @Override
    public long getSize() throws IOException {
        return fileInfo.getSize();
    }

    @Override
    public void close() throws IOException {

    }

    public void release() {
        isReleased = true;
    }
}
