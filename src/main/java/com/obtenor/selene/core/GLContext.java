/*
 * Native GL context created with flags; the no-argument form uses 0, and FLAG_RECORDABLE is the
 * one flag defined here.
 */
package com.obtenor.selene.core;

public class GLContext extends RefCounted {

    public static final int FLAG_RECORDABLE = 1;

    public GLContext(){
        this(0);
    }

    public GLContext(int flags){
        init(flags);
    }

    private native void init(int flags);

    public native static void setRequiresCompatibilityMode(boolean isCompatibility);

}
