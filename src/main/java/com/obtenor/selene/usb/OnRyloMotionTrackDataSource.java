/*
 * Exposes a camera file as a read-only DataSource, taking its length from the file info and
 * reading its bytes through the USB helper.
 */
package com.obtenor.selene.usb;

import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.DataSource;
import com.obtenor.selene.usb.helper.UsbDataSourceHelper;

import java.io.IOException;

public class OnRyloMotionTrackDataSource extends DataSource {

    private static final Logger logger = new Logger(OnRyloMotionTrackDataSource.class);

    private static final boolean VERBOSE = false;

    private final UsbDataSourceHelper usbDataSourceHelper;
    private final RyloMessage.FileInfo fileInfo;

    public OnRyloMotionTrackDataSource(RyloMessage.FileInfo fileInfo, UsbDataSourceHelper usbDataSourceHelper) {
        this.fileInfo = fileInfo;
        this.usbDataSourceHelper = usbDataSourceHelper;
    }

    @Override
    public long length() {
        return fileInfo.getSize();
    }

    @Override
    public long read(long offset, byte[] buffer) throws IOException {
        // Each read must fill the whole buffer from the given offset. Any shorter result becomes
        // an IOException, so a read that runs past the end of the file fails.
        int bytesRead = usbDataSourceHelper.read(offset, buffer, 0, buffer.length);

        if (bytesRead != buffer.length) {
            throw new IOException("USB data source error");
        }

        return bytesRead;
    }

    @Override
    public long write(long offset, byte[] buffer) throws IOException {
        // Writing is not supported. It only logs a warning and reports 0 bytes written.
        logger.w("called DataSource write!");

        return 0;
    }

}
