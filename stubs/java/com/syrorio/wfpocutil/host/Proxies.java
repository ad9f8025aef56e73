/*
 * Wraps a Handler in a JDK dynamic proxy, and toString, hashCode and equals are answered here by
 * identity without reaching the handler.
 */
package com.syrorio.wfpocutil.host;

import java.lang.reflect.Proxy;

/**
 * Part of the AEM stand-in host: builds the objects that the stand-ins hand to the bundle for
 * AEM's wide interfaces. Only the methods that a stand-in answers work; any other throws.
 */
final class Proxies {

    interface Handler {
        Object call(String method, Object[] args) throws Exception;
    }

    private Proxies() {
    }

    static <T> T of(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(Proxies.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return type.getSimpleName() + " stand-in";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return handler.call(method.getName(), args == null ? new Object[0] : args);
            }
        }));
    }

    static UnsupportedOperationException unsupported(String method) {
        return new UnsupportedOperationException(method + " is not part of the stand-in");
    }
}
