// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {

    /** The listener, called with the context class loader current at bind time. */
    public static RequestListener bindContextClassLoader(final RequestListener listener) {
        final ClassLoader bound = Thread.currentThread().getContextClassLoader();
        return new RequestListener() {
            public boolean rawRequest(Object context, Object request, Object response) {
                ClassLoader old = enter();
                try {
                    return listener.rawRequest(context, request, response);
                } finally {
                    Thread.currentThread().setContextClassLoader(old);
                }
            }

            public void beforeRequest() {
                ClassLoader old = enter();
                try {
                    listener.beforeRequest();
                } finally {
                    Thread.currentThread().setContextClassLoader(old);
                }
            }

            public void requestFinally() {
                ClassLoader old = enter();
                try {
                    listener.requestFinally();
                } finally {
                    Thread.currentThread().setContextClassLoader(old);
                }
            }

            public int priority() {
                return listener.priority();
            }

            private ClassLoader enter() {
                ClassLoader old = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(bound);
                return old;
            }
        };
    }
}
