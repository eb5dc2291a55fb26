// Stand-in for the phone's GPU driver (OpenGL ES), which Robolectric does not have: the GPU is the
// device, not rebuilt. On top of Robolectric's own GLES20 shadow it answers the two queries the
// app makes (GLUtils) as a plain GPU named "Stand-in GPU" that takes textures up to 8192 pixels a side.
package com.obtenor.selene.engine;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
    static final String RENDERER = "Stand-in GPU";
    static final int MAX_TEXTURE_SIZE = 8192;

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_RENDERER ? RENDERER : null;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
