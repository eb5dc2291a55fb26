// Stand-in for the native engine (libselene): MappedCircularBuffer, a ring of fixed capacity that
// holds a span of a file by its unwrapped (file) offsets. A write continues the held data and may
// overwrite only bytes already read; a read copies a held range (or, where partial reads are
// allowed, the held part from its start) and moves the read head to its end. The app passes
// writeData(data, length, offset) and getDataAtRange(position, dstOffset, dst, size, allowPartial).
package com.obtenor.selene.engine;

import com.obtenor.selene.core.MappedCircularBuffer.BufferOffsets;
import com.obtenor.selene.core.MappedCircularBuffer.DataRange;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.obtenor.selene.core.MappedCircularBuffer", isInAndroidSdk = false)
public class ShadowMappedCircularBuffer extends ShadowRefCounted {
    private byte[] ring;
    private long start;
    private long end;
    private long head;
    private long averagedHead;

    @Implementation
    protected void init(long capacity) {
        ring = new byte[(int) capacity];
    }

    @Implementation
    protected long writeData(byte[] data, long length, long offset) {
        int n;
        synchronized (this) {
            n = offset == end ? (int) Math.min(length, getBytesAvailableForWrite()) : 0;
            copy(end, data, 0, n, true);
            end += n;
            start = Math.max(start, end - ring.length);
        }
        return n == 0 ? 0 : tell("onWrite", offset, n);
    }

    @Implementation
    protected long getDataAtRange(long position, long dstOffset, byte[] dst, long size, boolean allowPartial) {
        int n;
        synchronized (this) {
            n = position < start || position >= end ? 0 : (int) Math.min(size, end - position);
            if (n < size && !allowPartial) {
                n = 0;
            }
            copy(position, dst, (int) dstOffset, n, false);
            if (n > 0) {
                head = position + n;
                averagedHead = (averagedHead + head) / 2;
            }
        }
        return n == 0 ? 0 : tell("onRead", position, n);
    }

    /** Copies n bytes between the ring, from the unwrapped offset on, and bytes, from the index on. */
    private void copy(long offset, byte[] bytes, int index, int n, boolean in) {
        for (int done = 0, at, k; done < n; done += k) {
            at = (int) ((offset + done) % ring.length);
            k = Math.min(n - done, ring.length - at);
            if (in) {
                System.arraycopy(bytes, index + done, ring, at, k);
            } else {
                System.arraycopy(ring, at, bytes, index + done, k);
            }
        }
    }

    private long tell(String callback, long position, int n) {
        ReflectionHelpers.callInstanceMethod(realObject, callback, ClassParameter.from(DataRange.class, new DataRange(position, n)));
        return n;
    }

    @Implementation
    protected synchronized void resetAtOffset(long unwrappedOffset) {
        start = end = head = averagedHead = unwrappedOffset;
    }

    @Implementation
    protected synchronized long getBytesAvailableForWrite() {
        return ring.length - (end - head);
    }

    @Implementation
    protected synchronized long getReadAheadBytesAvailable() {
        return end - head;
    }

    @Implementation
    protected long getSize() {
        return ring.length;
    }

    @Implementation
    protected boolean isFull() {
        return getBytesAvailableForWrite() == 0;
    }

    @Implementation
    protected synchronized DataRange getTotalRange() {
        return new DataRange(start, ring.length);
    }

    @Implementation
    protected synchronized DataRange getCurrentDataRange() {
        return new DataRange(start, end - start);
    }

    @Implementation
    protected synchronized long getLastReadOffset() {
        return head;
    }

    @Implementation
    protected synchronized BufferOffsets getOffsets() {
        return new BufferOffsets(ring.length, start % ring.length, end % ring.length, averagedHead % ring.length, head % ring.length);
    }
}
