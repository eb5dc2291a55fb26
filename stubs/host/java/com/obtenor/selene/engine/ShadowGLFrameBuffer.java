// Stand-in for the native engine (libselene): GLFrameBuffer, a size and one solid colour, which
// read-backs hand out as the bitmap's pixels.
package com.obtenor.selene.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.obtenor.selene.core.GLSurface;
import com.obtenor.selene.core.GLTexture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "com.obtenor.selene.core.GLFrameBuffer", isInAndroidSdk = false)
public class ShadowGLFrameBuffer extends ShadowRefCounted {
    private int width;
    private int height;
    private int color = Color.BLACK;

    @Implementation
    protected void initWithSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void initWithTexture(GLTexture texture) {
        initWithSize(texture.getWidth(), texture.getHeight());
    }

    @Implementation
    protected void initWithSurface(GLSurface surface) {
        ShadowGLSurface s = Shadow.extract(surface);
        initWithSize(s.width, s.height);
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }


    @Implementation
    protected void updateWithSurface(GLSurface glSurface) {
        initWithSurface(glSurface);
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Implementation
    protected void fillWithColor(float r, float g, float b, float a) {
        color = Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }
}
