// Stand-in for the native engine (libselene): quaternion math of core.Quaternion, also used by
// the other shadows (arrays are {w, x, y, z}).
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Quaternion;
import com.obtenor.selene.core.Vector3D;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.obtenor.selene.core.Quaternion", isInAndroidSdk = false)
public class ShadowQuaternion {
    @RealObject private Quaternion realObject;

    static double[] of(Quaternion q) {
        return new double[] {q.getW(), q.getX(), q.getY(), q.getZ()};
    }

    static Quaternion make(double[] q) {
        return new Quaternion(q[0], q[1], q[2], q[3]);
    }

    static double[] mul(double[] a, double[] b) {
        return new double[] {
                a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
                a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
                a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
                a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]};
    }

    static double[] inverse(double[] q) {
        double n = q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3];
        return new double[] {q[0] / n, -q[1] / n, -q[2] / n, -q[3] / n};
    }

    static double[] rotate(double[] q, double[] v) {
        double[] r = mul(mul(q, new double[] {0, v[0], v[1], v[2]}), inverse(q));
        return new double[] {r[1], r[2], r[3]};
    }

    static double[] axisAngle(double x, double y, double z, double angle) {
        double s = Math.sin(angle / 2);
        return new double[] {Math.cos(angle / 2), x * s, y * s, z * s};
    }

    /** Yaw about Y, then pitch about X, then roll about Z: q = RotY(yaw) RotX(pitch) RotZ(roll). */
    static double[] fromEuler(double pitch, double yaw, double roll) {
        return mul(mul(axisAngle(0, 1, 0, yaw), axisAngle(1, 0, 0, pitch)), axisAngle(0, 0, 1, roll));
    }

    /** Inverse of fromEuler: {pitch, yaw, roll}. */
    static double[] toEuler(double[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        double pitch = Math.asin(Math.max(-1, Math.min(1, -2 * (y * z - w * x))));
        double yaw = Math.atan2(2 * (x * z + w * y), 1 - 2 * (x * x + y * y));
        double roll = Math.atan2(2 * (x * y + w * z), 1 - 2 * (x * x + z * z));
        return new double[] {pitch, yaw, roll};
    }

    /** Rotation taking +Z to the direction v, without roll. */
    static double[] lookAt(double[] v) {
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return fromEuler(Math.asin(-v[1] / n), Math.atan2(v[0], v[2]), 0);
    }

    static double[] slerp(double[] a, double[] b, double t) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        double sign = dot < 0 ? -1 : 1;
        dot = Math.abs(dot);
        double wa = 1 - t, wb = t;
        if (dot < 0.9995) {
            double theta = Math.acos(dot);
            wa = Math.sin((1 - t) * theta) / Math.sin(theta);
            wb = Math.sin(t * theta) / Math.sin(theta);
        }
        double[] r = new double[4];
        for (int i = 0; i < 4; i++) {
            r[i] = wa * a[i] + sign * wb * b[i];
        }
        return normalized(r);
    }

    static double[] normalized(double[] q) {
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        return new double[] {q[0] / n, q[1] / n, q[2] / n, q[3] / n};
    }

    @Implementation
    protected Quaternion qmul(Quaternion b) {
        return make(mul(of(realObject), of(b)));
    }

    @Implementation
    protected Vector3D mul(Vector3D b) {
        return new Vector3D(rotate(of(realObject), new double[] {b.getX(), b.getY(), b.getZ()}));
    }

    @Implementation
    protected Quaternion inverse() {
        return make(inverse(of(realObject)));
    }


    @Implementation
    protected Quaternion normalized() {
        return make(normalized(of(realObject)));
    }


    @Implementation
    protected static Quaternion lookAt(Vector3D lookAtUnitVector) {
        return make(lookAt(new double[] {lookAtUnitVector.getX(), lookAtUnitVector.getY(), lookAtUnitVector.getZ()}));
    }

    @Implementation
    protected static Quaternion RotY(double angle) {
        return make(axisAngle(0, 1, 0, angle));
    }
}
