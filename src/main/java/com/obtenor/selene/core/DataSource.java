/*
 * Abstract byte store addressed by offset. It reports its length, reads into an array at an
 * offset, and writes an array at an offset, with read and write returning byte counts.
 */
package com.obtenor.selene.core;

import java.io.IOException;

public abstract class DataSource {

    public abstract long length() throws IOException;

    public abstract long read(long offset, byte[] data) throws IOException;

    public abstract long write(long offset, byte[] data) throws IOException;

}
