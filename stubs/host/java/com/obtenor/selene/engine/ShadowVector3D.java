// Stand-in for the native engine (libselene): Vector3D.normalized.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Vector3D;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.obtenor.selene.core.Vector3D", isInAndroidSdk = false)
public class ShadowVector3D {
    @RealObject private Vector3D realObject;

    @Implementation
    protected Vector3D normalized() {
        Vector3D v = realObject;
        double n = Math.sqrt(v.getX() * v.getX() + v.getY() * v.getY() + v.getZ() * v.getZ());
        return n == 0 ? new Vector3D() : new Vector3D(v.getX() / n, v.getY() / n, v.getZ() / n);
    }
}
