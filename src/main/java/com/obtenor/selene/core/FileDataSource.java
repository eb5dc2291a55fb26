/*
 * File-backed byte store built on a RandomAccessFile opened in the given mode. If the file fails
 * to open, it is kept as null instead of throwing. In that case isValid is false, length returns 0
 * and clearFile does nothing, while read and write throw an IOException that names the path.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource extends DataSource {
    private static final Logger logger = new Logger(FileDataSource.class);

    private final RandomAccessFile file;
    private final String fileName;


    public FileDataSource(String filePath, String mode) {
        RandomAccessFile file;
        try {
            file = new RandomAccessFile(filePath, mode);
        } catch (IOException e) {
            // The open failure is swallowed here, so callers must check isValid.
            file = null;
        }
        this.file = file;
        this.fileName = filePath;
    }

    /**
     * Truncates the file to zero bytes; I/O errors are logged, not thrown.
     */
    public void clearFile() {
        try {
            if (file != null) {
                file.setLength(0);
            }
        } catch (IOException e) {
            logger.e(e);
        }
    }

    public long length() throws IOException {
        return file == null ? 0 : file.length();
    }

    public synchronized long read(final long offset, final byte[] data) throws IOException {
        // Seek and read happen under the method's lock, so concurrent calls can't move each
        // other's file position.
        verifyFileValid();
        file.seek(offset);
        // RandomAccessFile.read returns -1 at end of file, which is clamped to 0; reading at an
        // offset equal to the length returns 0. A read can also fill less than the whole array.
        return Math.max(file.read(data), 0);
    }

    public synchronized long write(final long offset, final byte[] data) throws IOException {
        verifyFileValid();
        file.seek(offset);
        file.write(data);
        // Reports the full array length, since RandomAccessFile.write either writes every byte or
        // throws.
        return data.length;
    }

    public boolean isValid() {
        return file != null;
    }

    /**
     * Closes the file once the source is no longer read or written.
     */
    public void close() {
        IOUtils.close(file);
    }

    private void verifyFileValid() throws IOException {
        if (file == null) {
            throw new IOException("File " + fileName + "isn't valid");
        }
    }
}
