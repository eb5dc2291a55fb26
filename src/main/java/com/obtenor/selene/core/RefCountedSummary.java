package com.obtenor.selene.core;

/**
 * A record of one allocation: its class name, a mutable reference count, and an exception that
 * printAllocations logs with it.
 */
public class RefCountedSummary {
    public final String classname;
    public int refCount;
    public final java.lang.Exception exception;

    RefCountedSummary(String classname, int refCount, java.lang.Exception exception) {
        this.classname = classname;
        this.refCount = refCount;
        this.exception = exception;
    }
}
