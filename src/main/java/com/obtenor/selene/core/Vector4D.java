/*
 * Holds four doubles (x, y, z, w) in a 32-byte direct buffer in native byte order so the storage
 * can be shared with native code; VideoView receives its regions and insets in this form.
 * Components are written through a double view and read back by byte offset.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

public class Vector4D {

    /**
     * Allocated in each constructor; x, y, z and w live at byte offsets 0, 8, 16 and 24, matching
     * indices 0 to 3 of buffer().
     */
    private final ByteBuffer _value;

    public Vector4D() {
        _value = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        DoubleBuffer b = buffer();
        b.put(0, 0);
        b.put(1, 0);
        b.put(2, 0);
        b.put(3, 0);
    }

    public Vector4D(double x, double y, double z, double w) {
        _value = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        DoubleBuffer b = buffer();
        b.put(0, x);
        b.put(1, y);
        b.put(2, z);
        b.put(3, w);
    }

    /**
     * Reads v[0] to v[3]; an array shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public Vector4D(double[] v) {
        _value = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder());
        DoubleBuffer b = buffer();
        b.put(0, v[0]);
        b.put(1, v[1]);
        b.put(2, v[2]);
        b.put(3, v[3]);
    }

    public DoubleBuffer buffer() {
        return _value.asDoubleBuffer();
    }

    /**
     * Copies the four components into a new array, so changing the array does not touch the
     * buffer.
     */
    public double[] value() {
        return new double[] { x(), y(), z(), w() };
    }

    public double x() {
        return _value.getDouble(0);
    }

    public double y() {
        return _value.getDouble(8);
    }

    public double z() {
        return _value.getDouble(16);
    }

    public double w() {
        return _value.getDouble(24);
    }

    @Override
    public String toString() {
        return "(" + x() + ", " + y() + ", " + z() + ", " + w() + ")";
    }
}
