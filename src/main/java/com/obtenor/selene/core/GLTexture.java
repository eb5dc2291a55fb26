/*
 * Native GL texture of 2D or external type, created at a size or empty and then loaded from a
 * bitmap. getBitmap reads the texture back into a new ARGB_8888 bitmap of the texture's size.
 */
package com.obtenor.selene.core;

import android.graphics.Bitmap;

public class GLTexture extends RefCounted {
    public static final int TEXTURE_TYPE_2D = 0;
    public static final int TEXTURE_TYPE_EXT = 1;

    public GLTexture(){
        // Zero size and type 0, which is TEXTURE_TYPE_2D; the bitmap constructor starts from this
        // state before loading.
        initWithSize(0, 0, 0);
    }

    public GLTexture(int type, int width, int height) {
        // The native argument order is width, height, then type, while this constructor takes type
        // first.
        initWithSize(width, height, type);
    }

    private native void initWithSize(int width, int height, int type);

    public GLTexture(Bitmap bitmap){
        this();

        loadFromBitmap(bitmap);
    }

    public native int getTextureId();
    public native int getTarget();
    public native int getWidth();
    public native int getHeight();

    public native void loadFromBitmap(Bitmap bitmap);

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        return getBitmap(bitmap);
    }

    private native Bitmap getBitmap(Bitmap bitmap);
}
