// Stand-in for the phone's window compositor as a SurfaceView sees it: a SurfaceView shown in a
// window gets a valid Surface of the display's size, announced to its holder's callbacks (created,
// then changed) on the main thread after it is attached, as the system does; when its activity
// stops (its window is hidden) or the view leaves the window the surface is destroyed and released,
// and an activity started again gives the surfaces it hid new ones.
package com.obtenor.selene.phone;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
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
            android.content.Context context = realView.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) {
                ((Activity) context).registerActivityLifecycleCallbacks(new WindowShown());
            }
        }
        new Handler(Looper.getMainLooper()).post(this::createSurface);
    }

    /** The activity's window is shown from its start to its stop. */
    private class WindowShown implements Application.ActivityLifecycleCallbacks {
        private boolean hidden;

        @Override
        public void onActivityStarted(Activity activity) {
            if (hidden) {
                hidden = false;
                new Handler(Looper.getMainLooper()).post(ShadowDisplaySurfaceView.this::createSurface);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            hidden = holder.surface != null;
            destroySurface();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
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
