/*
 * Stores a quaternion as four doubles in a direct native-order buffer that native methods read.
 * The buffer holds x, y, z and w at byte offsets 0, 8, 16 and 24, which are indexes 0 to 3 of the
 * buffer view. The four-argument constructor and toString put w first, while the array constructor
 * and value use the stored order. Products, inverse, normalization and factory rotations run
 * natively.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

public class Quaternion {

    public final static Quaternion IDENTITY = new Quaternion(1, 0, 0, 0);

    private final ByteBuffer value;

    public Quaternion() {
        // Indexes 0 to 2 hold x, y and z, so writing 1.0 at index 3 sets w and gives the identity.
        value = ByteBuffer.allocateDirect(4 * Double.BYTES).order(ByteOrder.nativeOrder());

        buffer().put(0, 0.0);
        buffer().put(1, 0.0);
        buffer().put(2, 0.0);
        buffer().put(3, 1.0);
    }

    /**
     * Arguments come w-first but are stored x-first: (1, 0, 0, 0) is stored as [0, 0, 0, 1].
     */
    public Quaternion(double w, double x, double y, double z) {
        value = ByteBuffer.allocateDirect(4 * Double.BYTES).order(ByteOrder.nativeOrder());

        buffer().put(0, x);
        buffer().put(1, y);
        buffer().put(2, z);
        buffer().put(3, w);
    }

    /**
     * Copies v in stored order x, y, z, w, unlike the four-argument constructor; v needs at least
     * four elements.
     */
    public Quaternion(double[] v) {
        value = ByteBuffer.allocateDirect(4 * Double.BYTES).order(ByteOrder.nativeOrder());

        buffer().put(0, v[0]);
        buffer().put(1, v[1]);
        buffer().put(2, v[2]);
        buffer().put(3, v[3]);
    }

    /**
     * Each call makes a new view over the same memory, with the buffer's byte order, so writes
     * through it change this quaternion.
     */
    public DoubleBuffer buffer() {
        return value.asDoubleBuffer();
    }

    public double[] value() {
        // A direct buffer has no backing array, so copy the values out
        double[] result = new double[4];
        buffer().get(result);
        return result;
    }

    public void setX(double val) {
        // Byte offset is the component index times 8: x at 0, y at 8, z at 16, w at 24.
        value.putDouble(0, val);
    }
    public double getX() {
        return value.getDouble(0);
    }

    public void setY(double val) {
        value.putDouble(8, val);
    }
    public double getY() {
        return value.getDouble(8);
    }

    public void setZ(double val) {
        value.putDouble(16, val);
    }
    public double getZ() {
        return value.getDouble(16);
    }

    public void setW(double val) {
        value.putDouble(24, val);
    }
    public double getW() {
        return value.getDouble(24);
    }

    public native Quaternion qmul(Quaternion b);
    public native Vector3D mul(Vector3D b);
    public native Quaternion inverse();
    public native double norm();
    public native Quaternion normalized();
    public native Quaternion conjugate();

    public static native Quaternion lookAt(Vector3D lookAtUnitVector);
    public static native Quaternion RotY(double angle);

    @Override
    public String toString() {
        return "(" + getW() + ", " + getX() + ", " + getY() + ", " + getZ() + ")";
    }
}
