/*
 * Native GL frame buffer created from a size, a texture or a surface. getBitmap allocates an
 * ARGB_8888 bitmap at the buffer's current width and height, has native code fill it, and returns
 * what native code returns.
 */
package com.obtenor.selene.core;

import android.graphics.Bitmap;

public class GLFrameBuffer extends RefCounted {

    public GLFrameBuffer(int width, int height){
        initWithSize(width, height);
    }

    public GLFrameBuffer(GLTexture texture){
        initWithTexture(texture);
    }

    public GLFrameBuffer(GLSurface surface){
        initWithSurface(surface);
    }

    private native void initWithSize(int width, int height);
    private native void initWithTexture(GLTexture texture);
    private native void initWithSurface(GLSurface surface);

    public native int getWidth();
    public native int getHeight();

    public native int getBufferId();

    public native void bind();

    public native void updateWithSurface(GLSurface glSurface);

    public Bitmap getBitmap() {
        // The bitmap's size is read from getWidth and getHeight at call time.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        return getBitmap(bitmap);
    }

    private native Bitmap getBitmap(Bitmap bitmap);

    public native void fillWithColor(float r, float g, float b, float a);
}
