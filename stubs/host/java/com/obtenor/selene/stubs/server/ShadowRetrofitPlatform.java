// Stand-in for the Android runtime as Retrofit detects it: Retrofit takes its Android platform
// (Call callbacks delivered on the main thread) only when java.vm.name is "Dalvik", which the host
// JVM is not, so without this the app's enqueue callbacks would run on OkHttp's threads.
package com.obtenor.selene.stubs.server;

import java.lang.reflect.Constructor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws ReflectiveOperationException {
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
