package com.renvivel.common.reflect;

import com.renvivel.common.concurrent.Threads;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public final class Proxies {
    private Proxies() {
    }

    /**
     * Wraps a caller's callback so that an exception thrown from it goes to the thread's uncaught
     * exception handler instead of into the SDK's own chain.
     */
    @SuppressWarnings("unchecked")
    public static <T> T dispatchUncaughtException(Class<T> type, T callback) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            try {
                return method.invoke(callback, args);
            } catch (InvocationTargetException e) {
                if (method.getDeclaringClass() == Object.class) {
                    throw e.getCause();
                }
                Threads.dispatchUncaughtException(e.getCause());
                return null;
            }
        });
    }
}
