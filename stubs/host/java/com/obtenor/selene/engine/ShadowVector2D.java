// Stand-in for the native engine (libselene): Vector2D.normalized.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Vector2D;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.obtenor.selene.core.Vector2D", isInAndroidSdk = false)
public class ShadowVector2D {
    @RealObject private Vector2D realObject;

    @Implementation
    protected Vector2D normalized() {
        double n = Math.hypot(realObject.x(), realObject.y());
        return n == 0 ? new Vector2D() : new Vector2D(realObject.x() / n, realObject.y() / n);
    }
}
