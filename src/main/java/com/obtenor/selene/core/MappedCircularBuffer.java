/*
 * Native circular byte buffer of fixed capacity, with Java helpers for ranges and offsets. Data is
 * written, reset and read by range through native calls. The private onWrite and onRead forward
 * written and read ranges to at most one callback. DataRange describes the half-open span from
 * position to position plus length, and BufferOffsets is a snapshot of the buffer's offsets.
 */
package com.obtenor.selene.core;

public class MappedCircularBuffer extends RefCounted {

    /**
     * At most one callback; null turns the range notifications off.
     */
    private OnRangeChangeCallback _callback;

    public MappedCircularBuffer(long capacity) {
        super();
        init(capacity);
    }

    public native long writeData(byte[] data, long offset, long length);
    public native void resetAtOffset(long unwrappedOffset);

    public native long getDataAtRange(long start, long end, byte[] data, long offset, boolean allowPartial);

    public interface OnRangeChangeCallback {
        void onWriteCallback(DataRange range);
        void onReadCallback(DataRange range);
    }
    private void onWrite(DataRange range) {
        if (_callback != null) {
            _callback.onWriteCallback(range);
        }
    }
    private void onRead(DataRange range) {
        if (_callback != null) {
            _callback.onReadCallback(range);
        }
    }
    public void setOnRangeCallback(OnRangeChangeCallback callback) {
        _callback = callback;
    }

    public native long getBytesAvailableForRead();
    public native long getBytesAvailableForWrite();
    public native long getReadAheadBytesAvailable();
    public native long getSize();

    public native boolean isFull();
    public native boolean isEmpty();

    public native DataRange getTotalRange();
    public native DataRange getCurrentDataRange();

    public native long getLastReadOffset();

    public native BufferOffsets getOffsets();

    private native void init(long capacity);

    public static class DataRange{
        public long position;
        public long length;

        public DataRange(long position, long length) {
            this.position = position;
            this.length = length;
        }

        public long getLimit() {
            // Exclusive end; position 10 with length 5 gives a limit of 15.
            return position + length;
        }

        public boolean isInRange(long position) {
            // Half-open, so the end itself is outside: position 10 with length 5 holds bytes 10
            // through 14.
            return position >= this.position && position < this.position + length;
        }

        // Detects overlap when an endpoint of s2 lies within s1 or s2 contains the start of s1
        public static DataRange intersection(DataRange s1, DataRange s2) {
            if (s1.isInRange(s2.position) || s1.isInRange(s2.position + s2.length) || s2.isInRange(s1.position)) {
                // With s1 at 10 length 5 and s2 at 12 length 10, 12 falls inside s1, so the result
                // is position 12, end min(15, 22) = 15, length 3.
                long position = Math.max(s1.position, s2.position);
                long endPosition = Math.min(s1.position + s1.length, s2.position + s2.length);
                return new DataRange(position, endPosition - position);
            } else {
                // Disjoint ranges give length 0 at position 0. Ranges that only touch can also
                // give length 0, but at the shared point, so test the length rather than the
                // position.
                return new DataRange(0, 0);
            }
        }


        @Override
        public String toString() {
            return "position: " + position + " length: " + length;
        }
    }

    public static class BufferOffsets {
        public final long size;
        public final long readOffset;
        public final long writeOffset;
        public final long lastReadOffset;
        public final long averagedReadOffset;

        /**
         * The argument order puts averagedReadOffset before lastReadOffset, unlike the field
         * order.
         */
        public BufferOffsets(long size, long readOffset, long writeOffset, long averagedReadOffset, long lastReadOffset){
            this.size = size;
            this.readOffset = readOffset;
            this.writeOffset = writeOffset;
            this.averagedReadOffset = averagedReadOffset;
            this.lastReadOffset = lastReadOffset;
        }
    }
}
