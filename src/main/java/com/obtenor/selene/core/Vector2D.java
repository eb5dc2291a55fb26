/*
 * Stores a two-dimensional vector as two doubles in a direct native-order buffer, x at byte 0 and
 * y at byte 8, so native normalized can read it. Cross product, dot product and angles are
 * computed in Java from x and y.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

public class Vector2D {

    private final ByteBuffer value;

    public Vector2D() {
        value = ByteBuffer.allocateDirect(2 * Double.BYTES).order(ByteOrder.nativeOrder());
        buffer().put(0, 0.0);
        buffer().put(1, 0.0);
    }

    public Vector2D(double x, double y) {
        value = ByteBuffer.allocateDirect(2 * Double.BYTES).order(ByteOrder.nativeOrder());
        buffer().put(0, x);
        buffer().put(1, y);
    }

    public Vector2D(double[] v) {
        value = ByteBuffer.allocateDirect(2 * Double.BYTES).order(ByteOrder.nativeOrder());
        buffer().put(0, v[0]);
        buffer().put(1, v[1]);
    }

    public DoubleBuffer buffer() {
        return value.asDoubleBuffer();
    }

    public double[] value() {
        // A direct buffer has no backing array, so copy the values out
        double[] result = new double[2];
        buffer().get(result);
        return result;
    }

    public double x() {
        return value.getDouble(0);
    }

    public double y() {
        return value.getDouble(8);
    }

    public native Vector2D normalized();

    /**
     * The z component of the 3D cross product. It is positive when b lies counterclockwise from a:
     * (1,0) and (0,1) give 1.
     */
    public static double cross(Vector2D a, Vector2D b) {
        return a.x() * b.y() - a.y() * b.x();
    }

    /**
     * Returns the signed angle from a to b in the range -π to π. (1,0) to (0,1) gives π/2, and the
     * reverse gives -π/2. Zero vectors give atan2(0, 0), which is 0.
     */
    public static double angle(Vector2D a, Vector2D b) {
        double cross = cross(a, b);
        double dot = a.dot(b);
        return Math.atan2(cross, dot);
    }

    /**
     * The angle from the positive x axis: (0,1) gives π/2 and (-1,0) gives π.
     */
    public double atan() {
        return Math.atan2(y(), x());
    }

    public double dot(Vector2D b) {
        return x() * b.x() + y() * b.y();
    }

    @Override
    public String toString() {
        return "(" + x() + ", " + y() + ")";
    }
}
