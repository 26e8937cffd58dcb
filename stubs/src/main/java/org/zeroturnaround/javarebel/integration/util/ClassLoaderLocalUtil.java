// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/** Keeps a listener alive as long as a class loader is. */
public class ClassLoaderLocalUtil {
    private static final Map<ClassLoader, List<ClassEventListener>> BOUND = new WeakHashMap<ClassLoader, List<ClassEventListener>>();

    public static ClassEventListener bind(ClassEventListener listener, ClassLoader loader) {
        synchronized (BOUND) {
            List<ClassEventListener> list = BOUND.get(loader);
            if (list == null) {
                list = new ArrayList<ClassEventListener>();
                BOUND.put(loader, list);
            }
            list.add(listener);
        }
        return listener;
    }
}
