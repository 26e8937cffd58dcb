// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {

    /** The class, its superclasses and every interface they implement. */
    public static Set<Class<?>> getClassHierarchy(Class klass) {
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        add(klass, result);
        return result;
    }

    private static void add(Class<?> c, Set<Class<?>> result) {
        if (c == null || !result.add(c)) {
            return;
        }
        add(c.getSuperclass(), result);
        for (Class<?> i : c.getInterfaces()) {
            add(i, result);
        }
    }
}
