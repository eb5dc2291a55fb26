package com.obtenor.selene.device;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Listens for frames on a TextureView's surface texture and holds the codec input surface given to
 * the constructor from the start.
 */
class DummyTranscodingSurface implements SurfaceTexture.OnFrameAvailableListener {

    private Surface codecInputSurface;
    private SurfaceTexture codecInputSurfaceTexture;
    private boolean frameAvailable;
    private final Object frameSyncObject = new Object();

    DummyTranscodingSurface(Context context, final Surface codecInputSurface) {

        //Setup Surface where frames will be shown...
        TextureView textureView = new TextureView(context);

        // codecInputSurface is stored right away, so getCodecInputSurface() and release() can use
        // it whether or not the TextureView's texture ever becomes available.
        this.codecInputSurface = codecInputSurface;
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                codecInputSurfaceTexture = surface;
                codecInputSurfaceTexture.setOnFrameAvailableListener(DummyTranscodingSurface.this);
                DummyTranscodingSurface.this.codecInputSurface = codecInputSurface;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Ignored, we don't care
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false means the TextureView does not release the texture itself;
                // release() here does that.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Ignored, we don't care.
            }
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {

        // A second frame arriving while the flag is still set throws, so a frame is never
        // overwritten without notice. Threads waiting on frameSyncObject are woken.
        synchronized (frameSyncObject) {
            if (frameAvailable) {
                throw new RuntimeException("frameAvailable already set, frame could be dropped");
            }

            frameAvailable = true;
            frameSyncObject.notifyAll();
        }
    }

    public void release() {

        if (codecInputSurface != null) {
            codecInputSurface.release();
            codecInputSurface = null;
        }

        if (codecInputSurfaceTexture != null) {
            codecInputSurfaceTexture.release();
            codecInputSurfaceTexture = null;
        }
    }

    public Surface getCodecInputSurface() {
        return codecInputSurface;
    }
}
