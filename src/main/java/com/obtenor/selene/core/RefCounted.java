/*
 * Base class for objects whose lifetime is managed by native reference counting. retain, release
 * and getReferenceCount go straight to native methods, and each instance owns a small direct
 * buffer as its handle. Subclasses override dealloc to free resources they hold on the Java side
 * and then call super. The two static print methods log allocation summaries from a map, and both
 * return without logging while that map is null.
 */
package com.obtenor.selene.core;

import com.obtenor.androidcommons.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class RefCounted {

    private static final Logger logger = new Logger(RefCounted.class);

    /**
     * Nothing in this class assigns the map, so it stays null unless set from outside Java code.
     */
    private static Map<Integer, RefCountedSummary> currentlyAllocatedObjects;

    public static void printAllocations() {
        if (currentlyAllocatedObjects == null) {
            return;
        }
        for (RefCountedSummary r: currentlyAllocatedObjects.values()) {
            logger.i(r.classname + " : " + r.refCount, r.exception);
        }
    }

    /**
     * Counts the summaries for each class name; the output order follows HashMap iteration.
     */
    public static void printAllocationNumbersPerType() {
        Map<String, Integer> m = new HashMap<>();
        if (currentlyAllocatedObjects == null) {
            return;
        }
        for (RefCountedSummary r: currentlyAllocatedObjects.values()) {
            Integer count = m.get(r.classname);
            if (count == null) {
                count = 0;
            }
            m.put(r.classname, count + 1);
        }

        for (String s: m.keySet()) {
            logger.i(s +  " : " + m.get(s));
        }
    }

    private ByteBuffer handle;

    public RefCounted() {
        // Six ints, 24 bytes of direct memory outside the Java heap, for each instance.
        handle = ByteBuffer.allocateDirect(6 * Integer.BYTES);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Empty hook; subclasses such as MediaPlayer free their own resources here and then chain to
     * super.
     */
    protected void dealloc() {}

    /**
     * Declared final so subclasses cannot change how retain and release reach native code.
     */
    public final void retain() {
        retainNative();
    }
    private native void retainNative();

    public final void release() {
        releaseNative();
    }
    private native void releaseNative();

    public native int getReferenceCount();

}
