// Stand-in for the native engine (libselene): GLSurface, its size (an on-screen surface takes the
// display's); presenting always succeeds, nothing is shown.
package com.obtenor.selene.engine;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Surface;
import com.obtenor.selene.core.GLContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obtenor.selene.core.GLSurface", isInAndroidSdk = false)
public class ShadowGLSurface extends ShadowRefCounted {
    int width;
    int height;

    @Implementation
    protected void initWithSurface(GLContext context, Surface surface) {
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        width = display.widthPixels;
        height = display.heightPixels;
    }

    @Implementation
    protected void initWithOffscreen(GLContext context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected boolean setPresentationTime(long presentationTimeUs) {
        return true;
    }

    @Implementation
    protected boolean swapBuffers() {
        return true;
    }
}
