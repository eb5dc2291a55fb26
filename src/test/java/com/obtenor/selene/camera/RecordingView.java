/*
 * Implements a view interface through a dynamic proxy that records each call's method name in
 * order and keeps the latest arguments per name, so tests can poll what a presenter did from other
 * threads. Object's equals, hashCode and toString are answered by identity and never recorded.
 * Every other call returns zero, false or null by its return type.
 */
package com.obtenor.selene.camera;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A presenter's view interface, implemented by recording each call (name and arguments). */
final class RecordingView implements InvocationHandler {
    final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> lastArguments = new ConcurrentHashMap<>();

    static <T> T of(Class<T> type, RecordingView recorder) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, recorder));
    }

    boolean saw(String method) {
        return calls.contains(method);
    }

    Object[] arguments(String method) {
        return lastArguments.get(method);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "RecordingView";
            default:
                break;
        }
        calls.add(method.getName());
        // A call without arguments passes null, stored as an empty array, since ConcurrentHashMap
        // rejects null values.
        lastArguments.put(method.getName(), args == null ? new Object[0] : args);
        final Class<?> type = method.getReturnType();
        // Primitive return types need a value, since the proxy throws when null is returned for
        // them.
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        }
        return null;
    }
}
