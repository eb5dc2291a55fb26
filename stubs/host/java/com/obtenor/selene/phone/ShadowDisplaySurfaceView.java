// Stand-in for the phone's window compositor as a SurfaceView sees it: a SurfaceView shown in a
// window gets a valid Surface of the display's size, announced to its holder's callbacks (created,
// then changed) on the main thread after it is attached, as the system does; when the view leaves
// the window the surface is destroyed and released.
package com.obtenor.selene.phone;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplaySurfaceHolder holder = new DisplaySurfaceHolder();
    private boolean watchingDetach;

    private static class DisplaySurfaceHolder extends FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        if (!watchingDetach) {
            watchingDetach = true;
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    destroySurface();
                }
            });
        }
        new Handler(Looper.getMainLooper()).post(this::createSurface);
    }

    private void createSurface() {
        if (holder.surface != null || !realView.isAttachedToWindow() || !realView.isShown()) {
            return;
        }
        holder.surface = new Surface(new SurfaceTexture(0));
        DisplayMetrics display = realView.getResources().getDisplayMetrics();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, display.widthPixels, display.heightPixels);
        }
    }

    private void destroySurface() {
        Surface surface = holder.surface;
        if (surface == null) {
            return;
        }
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
        holder.surface = null;
        surface.release();
    }
}
