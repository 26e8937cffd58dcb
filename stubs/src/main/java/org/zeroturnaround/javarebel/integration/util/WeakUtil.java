// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.FileEventListener;

/** Listeners that hold their target weakly and do nothing once it is collected. */
public class WeakUtil {

    public static FileEventListener weak(FileEventListener listener) {
        final WeakReference<FileEventListener> ref = new WeakReference<FileEventListener>(listener);
        final boolean recursive = listener.isRecursive();
        return new FileEventListener() {
            public boolean isRecursive() {
                return recursive;
            }

            public void onFileAdd(File file) {
                FileEventListener l = ref.get();
                if (l != null) {
                    l.onFileAdd(file);
                }
            }

            public void onFileChange(File file) {
                FileEventListener l = ref.get();
                if (l != null) {
                    l.onFileChange(file);
                }
            }

            public void onFileRemove(File file) {
                FileEventListener l = ref.get();
                if (l != null) {
                    l.onFileRemove(file);
                }
            }

            public void onFileDirty(File file) {
                FileEventListener l = ref.get();
                if (l != null) {
                    l.onFileDirty(file);
                }
            }
        };
    }

    public static ClassEventListener weakCEL(ClassEventListener listener) {
        final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
        return new ClassEventListener() {
            public void onClassEvent(int eventType, Class<?> klass) {
                onClassEvent(eventType, klass, Collections.<ChangeType>emptySet());
            }

            public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) {
                ClassEventListener l = ref.get();
                if (l != null) {
                    l.onClassEvent(eventType, klass, changeTypes);
                }
            }

            public int priority() {
                ClassEventListener l = ref.get();
                return l == null ? PRIORITY_DEFAULT : l.priority();
            }
        };
    }

    public static Set createWeakHashSet() {
        return Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    }
}
