/*
 * Native feature tracker tied to a camera. updateLocation runs on a CameraRenderer, with the
 * one-argument form passing a null camera buffer, and the tracked location can be read or set as a
 * 3D vector.
 */
package com.obtenor.selene.core;

import java.nio.ByteBuffer;

public class GLFeatureTracker extends RefCounted {

    public GLFeatureTracker(Camera camera){
        init(camera);
    }

    public void updateLocation(CameraRenderer cameraRenderer) {
        updateLocation(cameraRenderer, null);
    }

    private native void init(Camera camera);

    public native boolean isValid();

    public native void updateLocation(CameraRenderer cameraRenderer, ByteBuffer cameraByteBuffer);

    public native Vector3D getLocation();

    public native void setLocation(Vector3D location);
}
