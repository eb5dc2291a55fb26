// Stand-in for the native engine (libselene): Animation, committed animations finish once tic
// has advanced past their duration, then report back through onFinished.
package com.obtenor.selene.engine;

import com.obtenor.selene.core.Animation;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.obtenor.selene.core.Animation", isInAndroidSdk = false)
public class ShadowAnimation {
    private static final List<ShadowAnimation> running = new ArrayList<>();

    @RealObject private Animation realObject;
    private double durationMillis;
    private long startMillis = -1;

    @Resetter
    public static void reset() {
        synchronized (running) {
            running.clear();
        }
    }

    @Implementation
    protected static void tic(long currentTime) {
        List<ShadowAnimation> done = new ArrayList<>();
        synchronized (running) {
            for (ShadowAnimation a : running) {
                if (a.startMillis < 0) {
                    a.startMillis = currentTime;
                }
                if (currentTime - a.startMillis >= a.durationMillis) {
                    done.add(a);
                }
            }
            running.removeAll(done);
        }
        for (ShadowAnimation a : done) {
            ReflectionHelpers.callInstanceMethod(a.realObject, "onFinished",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
    }

    @Implementation
    protected void init(double duration) {
        durationMillis = duration * 1000;
    }

    @Implementation
    protected void commit() {
        synchronized (running) {
            running.add(this);
        }
    }
}
