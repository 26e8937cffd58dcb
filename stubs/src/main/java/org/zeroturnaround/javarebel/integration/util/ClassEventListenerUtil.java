// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.Collections;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;

public class ClassEventListenerUtil {

    /** The listener, called with the context class loader current at bind time. */
    public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
        final ClassLoader bound = Thread.currentThread().getContextClassLoader();
        return new ClassEventListener() {
            public void onClassEvent(int eventType, Class<?> klass) {
                onClassEvent(eventType, klass, Collections.<ChangeType>emptySet());
            }

            public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) {
                Thread t = Thread.currentThread();
                ClassLoader old = t.getContextClassLoader();
                t.setContextClassLoader(bound);
                try {
                    listener.onClassEvent(eventType, klass, changeTypes);
                } finally {
                    t.setContextClassLoader(old);
                }
            }

            public int priority() {
                return listener.priority();
            }
        };
    }
}
