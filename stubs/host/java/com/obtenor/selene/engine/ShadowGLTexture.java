// Stand-in for the native engine (libselene): GLTexture, a texture id, target and size; no pixels.
package com.obtenor.selene.engine;

import android.graphics.Bitmap;
import com.obtenor.selene.core.GLTexture;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "com.obtenor.selene.core.GLTexture", isInAndroidSdk = false)
public class ShadowGLTexture extends ShadowRefCounted {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int id = nextId.getAndIncrement();
    int width;
    int height;

    static ShadowGLTexture of(GLTexture texture) {
        return Shadow.extract(texture);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void initWithSize(int width, int height, int type) {
        setSize(width, height);
    }

    @Implementation
    protected int getTextureId() {
        return id;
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
    protected void loadFromBitmap(Bitmap bitmap) {
        setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        return bitmap;
    }
}
