/*
 * GL drawing surface bound to a GLContext, built on a Surface, on a SurfaceTexture, or offscreen
 * at a size. Each constructor retains its context and dealloc releases it. The forms without a
 * context create their own and then release the creation reference, which leaves the surface as
 * its only holder. A frame buffer is made on first request and released with the surface, and a
 * Surface built here from a SurfaceTexture is released here as well.
 */
package com.obtenor.selene.core;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.jetbrains.annotations.NotNull;

public class GLSurface extends RefCounted {

    private GLContext context = null;
    private Surface surface = null;
    private GLFrameBuffer frameBuffer = null;

    private boolean surfaceNeedsRelease = false;

    public GLSurface(Surface surface){
        this(new GLContext(), surface);
        // Drops the reference from creating the context; the retain in the delegated constructor
        // keeps the context alive.
        context.release();
    }

    public GLSurface(@NotNull GLContext context, Surface surface){
        super();

        context.retain();
        this.context = context;

        this.surface = surface;
        initWithSurface(context, surface);
    }

    public GLSurface(SurfaceTexture surfaceTexture){
        this(new GLContext(), surfaceTexture);
        context.release();
    }

    public GLSurface(@NotNull GLContext context, SurfaceTexture surfaceTexture){
        super();

        context.retain();
        this.context = context;
        surface = new Surface(surfaceTexture);
        initWithSurface(context, surface);
        // Only a Surface created here is flagged for release; a Surface the caller passes in is
        // left to the caller.
        surfaceNeedsRelease = true;
    }

    public GLSurface(int width, int height){
        this(new GLContext(), width, height);
        context.release();
    }

    public GLSurface(@NotNull GLContext context, int width, int height){
        super();

        context.retain();
        this.context = context;
        initWithOffscreen(context, width, height);
    }

    private native void initWithSurface(GLContext context, Surface surface);

    private native void initWithOffscreen(GLContext context, int width, int height);

    public GLContext getContext() {
        return context;
    }

    public Surface getSurface() {
        return surface;
    }

    public GLFrameBuffer getFrameBuffer() {
        if (frameBuffer == null) {
            // Created on first use and reused after that.
            frameBuffer = new GLFrameBuffer(this);
        }

        return frameBuffer;
    }

    public void updateFrameBuffer() {
        // getFrameBuffer must have been called first, since frameBuffer is null until then.
        frameBuffer.updateWithSurface(this);
    }

    public native void makeCurrent();
    public native boolean setPresentationTime(long presentationTimeUs);
    public native boolean swapBuffers();

    @Override
    protected void dealloc() {
        // Makes this surface current before releasing GL objects, so the frame buffer is released
        // with this surface's context current.
        makeCurrent();

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }

        if (surfaceNeedsRelease) {
            surface.release();
        }
        surface = null;

        // The context is released last, after the objects that use it.
        context.release();
        context = null;

        super.dealloc();
    }
}
