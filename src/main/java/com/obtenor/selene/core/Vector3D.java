/*
 * Holds a three-component double vector in a 24-byte direct buffer in native byte order, so native
 * code, which supplies normalized(), can share the same memory. Every accessor reads and writes
 * that buffer in place, so a vector passed to several callers, including the static constants, is
 * changed for all of them by setX, setY, setZ or plus.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

public class Vector3D {

    public static final Vector3D UNIT_Y = new Vector3D(0, 1, 0);
    public static final Vector3D UNIT_Z = new Vector3D(0, 0, 1);
    public static final Vector3D UNIT_Z_NEGATIVE = new Vector3D(0, 0, -1);

    /**
     * Three doubles of 8 bytes each: X, Y and Z sit at byte offsets 0, 8 and 16, which the getters
     * and setters address directly.
     */
    private final ByteBuffer value = ByteBuffer.allocateDirect(3 * 8).order(ByteOrder.nativeOrder());

    public Vector3D() {
        DoubleBuffer buffer = buffer();
        buffer.put(0, 0);
        buffer.put(1, 0);
        buffer.put(2, 0);

    }

    public Vector3D(double x, double y, double z) {
        DoubleBuffer buffer = buffer();
        buffer.put(0, x);
        buffer.put(1, y);
        buffer.put(2, z);
    }

    /**
     * Only v[0] to v[2] are read; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public Vector3D(double[] v) {
        DoubleBuffer buffer = buffer();
        buffer.put(0, v[0]);
        buffer.put(1, v[1]);
        buffer.put(2, v[2]);
    }

    /**
     * Returns a new double view over the same storage, so its indexed puts use component indices 0
     * to 2 rather than byte offsets, and what is written there shows up in getX, getY and getZ.
     */
    public DoubleBuffer buffer() {
        return value.asDoubleBuffer();
    }

    public double[] value() {
        return new double[] { getX(), getY(), getZ() };
    }

    public void setX(double x) {
        value.putDouble(0 * 8, x);
    }

    public double getX() {
        return value.getDouble(0 * 8);
    }

    public void setY(double y) {
        value.putDouble(1 * 8, y);
    }

    public double getY() {
        return value.getDouble(1 * 8);
    }

    public void setZ(double z) {
        value.putDouble(2 * 8, z);
    }

    public double getZ() {
        return value.getDouble(2 * 8);
    }

    /**
     * Builds a 2D vector from Y and Z and returns it normalized; xz does the same with X and Z.
     */
    public Vector2D yz() {
        return new Vector2D(getY(), getZ()).normalized();
    }

    public Vector2D xz() {
        return new Vector2D(getX(), getZ()).normalized();
    }

    // this does not normalize the result
    public void plus(Vector3D rhs) {
        // The sum replaces this vector's components and rhs is only read, so v.plus(v) doubles v.
        setX(getX() + rhs.getX());
        setY(getY() + rhs.getY());
        setZ(getZ() + rhs.getZ());
    }

    public native Vector3D normalized();


@Override
    public String toString() {
        return "(" + getX() + ", " + getY() + ", " + getZ() + ")";
    }
}
