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
    static final AtomicInteger nextId = new AtomicInteger(1);
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    private final int id = nextId.getAndIncrement();
    private int type;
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
        this.type = type;
    }

    @Implementation
    protected int getTextureId() {
        return id;
    }

    @Implementation
    protected int getTarget() {
        return type == GLTexture.TEXTURE_TYPE_EXT ? GL_TEXTURE_EXTERNAL_OES : GL_TEXTURE_2D;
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
