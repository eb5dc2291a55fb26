// Stand-in for the native engine (libselene): GLFeatureTracker. It cannot see the picture, so the
// location stays where it was put and the tracker reports itself lost once asked to follow a frame.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.CameraRenderer;
import com.obtenor.selene.core.Vector3D;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.GLFeatureTracker", isInAndroidSdk = false)
public class ShadowGLFeatureTracker extends ShadowRefCounted {
    private Vector3D location;
    private boolean lost;

    @Implementation
    protected boolean isValid() {
        return location != null && !lost;
    }

    @Implementation
    protected void updateLocation(CameraRenderer cameraRenderer, ByteBuffer cameraByteBuffer) {
        lost = true;
    }

    @Implementation
    protected Vector3D getLocation() {
        return location == null ? null : new Vector3D(location.getX(), location.getY(), location.getZ());
    }

    @Implementation
    protected void setLocation(Vector3D location) {
        this.location = new Vector3D(location.getX(), location.getY(), location.getZ());
        lost = false;
    }
}
