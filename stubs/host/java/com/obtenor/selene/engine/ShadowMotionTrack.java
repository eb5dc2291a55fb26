// Stand-in for the native engine (libselene): MotionTrack. A clip's track is valid when the clip
// carries a uuid (see ShadowMedia); it holds no gyro samples, so orientations are the identity.
// A photo's track is valid when the bytes start a JPEG.
package com.obtenor.selene.engine;

import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.selene.core.Camera;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.Quaternion;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.MotionTrack", isInAndroidSdk = false)
public class ShadowMotionTrack extends ShadowRefCounted {
    private byte[] uuid;
    private boolean valid;

    @Implementation
    protected void initWithMedia(Media media) {
        uuid = ShadowMedia.of(media).uuid;
        valid = uuid != null;
    }

    @Implementation
    protected void initWithJpegData(byte[] bytes) {
        valid = bytes != null && bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    @Implementation
    protected byte[] getUUID() {
        return uuid == null ? null : uuid.clone();
    }

    @Implementation
    protected boolean isValid() {
        return valid;
    }

    @Implementation
    protected Quaternion orientationForPts(double ts) {
        return new Quaternion();
    }

    @Implementation
    protected Quaternion orientationForPts(double ts, double startTime) {
        return new Quaternion();
    }

    /** The warp for a frame: its orientation, {x, y, z, w} in native order. */
    @Implementation
    protected ByteBuffer warpForPts(AVTime pts) {
        ByteBuffer warp = ByteBuffer.allocateDirect(4 * Double.BYTES).order(ByteOrder.nativeOrder());
        for (double d : orientationForPts(pts.seconds()).value()) {
            warp.putDouble(d);
        }
        warp.rewind();
        return warp;
    }

    @Implementation
    protected Camera getThumbnailCamera(double aspectRatio) {
        Camera camera = new Camera(Camera.TYPE_NORMAL);
        return aspectRatio > 1 ? camera.cameraWithZoom(1 / aspectRatio) : camera;
    }
}
