/*
 * Renders a camera view of a GL texture into a frame buffer through native code. The constructors
 * default to the "rgba" identifier and an atlas camera. Besides the LUT, optical flow and color
 * settings, the AVTime overload of setTexture remembers the last presentation time so native code
 * learns whether each frame is new.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.AVTime;

import java.nio.ByteBuffer;

public class CameraRenderer extends RefCounted {
    /**
     * Null until the first time-based setTexture, so the first such call always counts as a new
     * frame.
     */
    private AVTime lastPresentationTime = null;

    public CameraRenderer() {
        super();

        init("rgba", new Camera(Camera.TYPE_ATLAS));
    }

    public CameraRenderer(String identifier) {
        super();

        init(identifier, new Camera(Camera.TYPE_ATLAS));
    }

    public CameraRenderer(String identifier, Camera camera) {
        super();

        init(identifier, camera);
    }

    protected native void init(String identifier, Camera camera);

    public native void setCamera(Camera camera);

    public native boolean getLutEnabled();
    public native void setLutEnabled(boolean enabled);

    public native boolean getOpticalFlowEnabled();
    public native void setOpticalFlowEnabled(boolean enabled);

    public native void setColorAdjustments(ColorAdjustments colorAdjustments);
    public native ColorAdjustments getColorAdjustments();

    public native void flush();

    public native void setTexture(GLTexture glTexture, boolean newFrame);
    public void setTexture(GLTexture glTexture, AVTime presentationTime){
        // Passing the same time twice marks the second call as not new: two calls at 1.0s give
        // true and then false.
        setTexture(glTexture, !presentationTime.equals(lastPresentationTime));
        lastPresentationTime = presentationTime;
    }

    public native void renderTo(GLFrameBuffer glFrameBuffer, ByteBuffer cameraByteBuffer);
    public void renderTo(GLFrameBuffer glFrameBuffer){
        // Passes a null camera buffer when the caller gives none.
        renderTo(glFrameBuffer, null);
    }

    public native void setFlipVertical(boolean flipVertical);
}
