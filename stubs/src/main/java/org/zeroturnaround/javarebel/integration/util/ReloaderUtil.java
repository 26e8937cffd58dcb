// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

    /** Checks and reloads each class; true if any was reloaded. */
    public static boolean checkAndReload(Collection<?> classes) {
        boolean reloaded = false;
        for (Object c : new ArrayList<Object>(classes)) {
            if (c instanceof Class && ReloaderFactory.getInstance().checkAndReload((Class<?>) c)) {
                reloaded = true;
            }
        }
        return reloaded;
    }

    /** True if the class, a superclass or an interface it implements is reloadable. */
    public static boolean isReloadableClassHierarchy(Class klass) {
        if (klass == null) {
            return false;
        }
        Reloader reloader = ReloaderFactory.getInstance();
        for (Class<?> c : ClassReflectionUtil.getClassHierarchy(klass)) {
            if (reloader.isReloadableClass(c)) {
                return true;
            }
        }
        return false;
    }

    /** The classes of the collection whose hierarchy is reloadable. */
    public static List<Class<?>> getReloadableClassHierarchies(Collection classes) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        if (classes != null) {
            for (Object c : classes) {
                if (c instanceof Class && isReloadableClassHierarchy((Class<?>) c)) {
                    result.add((Class<?>) c);
                }
            }
        }
        return result;
    }
}
