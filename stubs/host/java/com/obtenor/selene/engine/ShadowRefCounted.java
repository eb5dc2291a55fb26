// Stand-in for the native engine (libselene): the reference counts behind RefCounted (retain,
// release, dealloc at zero), shared by the shadows of its subclasses.
package com.obtenor.selene.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.obtenor.selene.core.RefCounted", isInAndroidSdk = false)
public class ShadowRefCounted {
    @RealObject protected Object realObject;
    private int referenceCount = 1;

    @Implementation
    protected synchronized void retainNative() {
        referenceCount++;
    }

    @Implementation
    protected void releaseNative() {
        synchronized (this) {
            if (referenceCount <= 0 || --referenceCount > 0) {
                return;
            }
        }
        ReflectionHelpers.callInstanceMethod(realObject, "dealloc");
    }

}
