// Stand-in for the phone's OpenGL ES driver, for the two queries the app makes (GLUtils) while a
// stand-in GLSurface of the engine (libselene) is current: it names itself as the renderer, and as
// it keeps no pixels it takes textures up to 16384 a side. Robolectric's own GLES20 shadow
// supplies the rest.
package com.obtenor.selene.engine;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 extends org.robolectric.shadows.ShadowGLES20 {
    static final String RENDERER = "Robolectric stand-in (no GPU)";
    private static final int MAX_TEXTURE_SIZE = 16384;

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
