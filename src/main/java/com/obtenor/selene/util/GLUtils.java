/*
 * Queries the GL driver for the maximum texture size and the renderer name, caching each in a
 * static field after the first call. The renderer name is then matched against known names to
 * decide on device-specific workarounds. Each query makes a tiny offscreen surface current just
 * long enough to read the value, because GL queries need a current context.
 */
package com.obtenor.selene.util;

import android.opengl.GLES30;
import android.util.Size;

import com.obtenor.androidcommons.util.Logger;
import com.obtenor.selene.core.GLSurface;

public class GLUtils {

    public static final String ASUS_ZENPAD_3S_10_RENDERER = "PowerVR Rogue GX6250";
    private static final String ADRENO_330_RENDERER = "Adreno (TM) 330";
    private static final String ADRENO_506_RENDERER = "Adreno (TM) 506";
    private static final String ADRENO_508_RENDERER = "Adreno (TM) 508";

    private static Logger logger = new Logger(GLUtils.class);

    private static String renderer = null;
    private static Size maxTextureSize = null;

    public static synchronized Size getmaxTextureSize() {
        if (maxTextureSize == null) {
            int[] maxTextureSizeArray = new int[1];
            // A 4x4 surface is enough, because it exists only to supply a current context and is
            // released right after the read.
            GLSurface surface = new GLSurface(4, 4);
            surface.makeCurrent();
            GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
            surface.release();
            // The driver reports the limit as one number, so it is returned as a square size.
            maxTextureSize = new Size(maxTextureSizeArray[0], maxTextureSizeArray[0]);
        }

        return maxTextureSize;
    }

    public static synchronized String getRenderer() {
        if (renderer == null) {
            GLSurface surface = new GLSurface(4, 4);
            surface.makeCurrent();
            renderer = GLES30.glGetString(GLES30.GL_RENDERER);
            logger.d("GLRenderer: " + renderer);
            surface.release();
        }

        return renderer;
    }

    public static synchronized boolean requiresCompatibilityMode() {
        String renderer = getRenderer();
        // The match ignores case, but the whole string must be equal.
        return renderer.equalsIgnoreCase(ADRENO_330_RENDERER);
    }

    public static synchronized boolean doesGPUCauseGreenPoles() {
        String renderer = getRenderer();
        return (renderer.equalsIgnoreCase(ADRENO_506_RENDERER) || renderer.equalsIgnoreCase(ADRENO_508_RENDERER));
    }

}
