// Stand-in for the native engine (libselene): GLFeatureTracker. It cannot see the picture (frames
// are never drawn), so it follows a still subject: the location stays where it was put, and the
// tracker is valid once it has one.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.CameraRenderer;
import com.obtenor.selene.core.Vector3D;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.GLFeatureTracker", isInAndroidSdk = false)
public class ShadowGLFeatureTracker extends ShadowRefCounted {
    private Vector3D location;

    @Implementation
    protected boolean isValid() {
        return location != null;
    }

    @Implementation
    protected void updateLocation(CameraRenderer cameraRenderer, ByteBuffer cameraByteBuffer) {
    }

    @Implementation
    protected Vector3D getLocation() {
        return location == null ? null : new Vector3D(location.getX(), location.getY(), location.getZ());
    }

    @Implementation
    protected void setLocation(Vector3D location) {
        this.location = new Vector3D(location.getX(), location.getY(), location.getZ());
    }
}
