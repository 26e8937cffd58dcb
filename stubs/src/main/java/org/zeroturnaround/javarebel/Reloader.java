// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;

public interface Reloader {
    void addClassReloadListener(ClassEventListener listener);

    void addClassReloadListener(WeakReference listener);

    void addClassReloadListener(Class klass, ClassEventListener listener);

    void removeClassReloadListener(ClassEventListener listener);

    void addHierarchyReloadListener(Class klass, ClassEventListener listener);

    void addDependencyReloadListener(Class klass, Class[] dependencies, ClassEventListener listener);

    boolean checkAndReload(Class klass);

    boolean isReloadableClass(Class klass);

    void reinitClass(Class klass);
}
