// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;

/**
 * Records the classes loaded from directories, redefines those whose .class file changed and
 * calls the class listeners with EVENT_RELOADED.
 */
public class HostReloader implements Reloader {
    public static final HostReloader INSTANCE = new HostReloader();

    private static final Logger log = LoggerFactory.getInstance();

    /** A class loaded from a directory, its .class file and the bytes it was last defined from. */
    private static class Record {
        final WeakReference<ClassLoader> loader;
        final String name;
        final File file;
        long modified;
        long length;
        byte[] bytes;

        Record(ClassLoader loader, String name, File file, byte[] bytes) {
            this.loader = new WeakReference<ClassLoader>(loader);
            this.name = name;
            this.file = file;
            this.modified = file.lastModified();
            this.length = file.length();
            this.bytes = bytes;
        }
    }

    /** A listener registered for a class: hierarchy or dependency registration. */
    private static class Registration {
        final WeakReference<Class<?>> klass;
        final List<WeakReference<Class<?>>> dependencies = new ArrayList<WeakReference<Class<?>>>();
        final ClassEventListener listener;

        Registration(Class<?> klass, ClassEventListener listener) {
            this.klass = new WeakReference<Class<?>>(klass);
            this.listener = listener;
        }
    }

    private final Map<ClassLoader, Map<String, Record>> records = new WeakHashMap<ClassLoader, Map<String, Record>>();
    private final List<Object> global = new ArrayList<Object>();
    private final Map<Class<?>, List<ClassEventListener>> perClass = new WeakHashMap<Class<?>, List<ClassEventListener>>();
    private final List<Registration> hierarchy = new ArrayList<Registration>();
    private final List<Registration> dependency = new ArrayList<Registration>();

    public synchronized void addClassReloadListener(ClassEventListener listener) {
        global.add(listener);
    }

    public synchronized void addClassReloadListener(WeakReference listener) {
        global.add(listener);
    }

    public synchronized void addClassReloadListener(Class klass, ClassEventListener listener) {
        List<ClassEventListener> list = perClass.get(klass);
        if (list == null) {
            list = new ArrayList<ClassEventListener>();
            perClass.put(klass, list);
        }
        list.add(listener);
    }

    public synchronized void removeClassReloadListener(ClassEventListener listener) {
        for (Iterator<Object> it = global.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o == listener || (o instanceof WeakReference && ((WeakReference<?>) o).get() == listener)) {
                it.remove();
            }
        }
        for (List<ClassEventListener> list : perClass.values()) {
            list.remove(listener);
        }
        for (List<Registration> regs : Arrays.asList(hierarchy, dependency)) {
            for (Iterator<Registration> it = regs.iterator(); it.hasNext();) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    public synchronized void addHierarchyReloadListener(Class klass, ClassEventListener listener) {
        hierarchy.add(new Registration(klass, listener));
    }

    public synchronized void addDependencyReloadListener(Class klass, Class[] dependencies, ClassEventListener listener) {
        Registration r = new Registration(klass, listener);
        for (Class<?> d : dependencies) {
            if (d != null) {
                r.dependencies.add(new WeakReference<Class<?>>(d));
            }
        }
        dependency.add(r);
    }

    public boolean checkAndReload(Class klass) {
        Record r;
        synchronized (this) {
            Map<String, Record> byName = klass == null ? null : records.get(klass.getClassLoader());
            r = byName == null ? null : byName.get(klass.getName());
        }
        return r != null && reload(Collections.singletonList(r));
    }

    /** Checks every recorded class. */
    public boolean checkAll() {
        List<Record> all = new ArrayList<Record>();
        synchronized (this) {
            for (Map<String, Record> byName : records.values()) {
                all.addAll(byName.values());
            }
        }
        return reload(all);
    }

    /** True for classes loaded from a directory. */
    public boolean isReloadableClass(Class klass) {
        return klass != null && directoryOf(klass.getProtectionDomain(), klass.getName()) != null;
    }

    /** Makes sure the class is initialized. */
    public void reinitClass(Class klass) {
        try {
            Class.forName(klass.getName(), true, klass.getClassLoader());
        } catch (ClassNotFoundException e) {
            log.error(e);
        }
    }

    /** Called by the agent as a class is first loaded. */
    void record(ClassLoader loader, String name, ProtectionDomain domain, byte[] bytes) {
        File dir = directoryOf(domain, name);
        if (dir == null) {
            return;
        }
        File file = new File(dir, name.replace('.', '/') + ".class");
        if (!file.isFile()) {
            return;
        }
        synchronized (this) {
            Map<String, Record> byName = records.get(loader);
            if (byName == null) {
                byName = new HashMap<String, Record>();
                records.put(loader, byName);
            }
            byName.put(name, new Record(loader, name, file, bytes));
        }
    }

    private boolean reload(List<Record> candidates) {
        List<Class<?>> reloaded = new ArrayList<Class<?>>();
        List<Collection<ChangeType>> changes = new ArrayList<Collection<ChangeType>>();
        synchronized (this) {
            for (Record r : candidates) {
                long modified = r.file.lastModified();
                long length = r.file.length();
                if (modified == r.modified && length == r.length) {
                    continue;
                }
                r.modified = modified;
                r.length = length;
                ClassLoader loader = r.loader.get();
                byte[] bytes = read(r.file);
                if (loader == null || bytes == null || Arrays.equals(bytes, r.bytes)) {
                    continue;
                }
                try {
                    Class<?> klass = Class.forName(r.name, false, loader);
                    Collection<ChangeType> change = ClassChanges.compare(r.bytes, bytes);
                    Agent.redefine(klass, bytes);
                    changes.add(change);
                    reloaded.add(klass);
                    r.bytes = bytes;
                    log.info("Reloaded class {}", r.name);
                } catch (Throwable t) {
                    log.error("Could not reload class " + r.name, t);
                }
            }
        }
        for (int i = 0; i < reloaded.size(); i++) {
            fire(reloaded.get(i), changes.get(i));
        }
        return !reloaded.isEmpty();
    }

    /** Calls every listener concerned by the reload of the class, higher priority first. */
    private void fire(Class<?> klass, Collection<ChangeType> changes) {
        List<Call> calls = new ArrayList<Call>();
        synchronized (this) {
            for (Iterator<Object> it = global.iterator(); it.hasNext();) {
                Object o = it.next();
                Object l = o instanceof WeakReference ? ((WeakReference<?>) o).get() : o;
                if (l == null) {
                    it.remove();
                } else {
                    calls.add(new Call((ClassEventListener) l, klass));
                }
            }
            List<ClassEventListener> own = perClass.get(klass);
            if (own != null) {
                for (ClassEventListener l : own) {
                    calls.add(new Call(l, klass));
                }
            }
            for (Iterator<Registration> it = hierarchy.iterator(); it.hasNext();) {
                Registration r = it.next();
                Class<?> registered = r.klass.get();
                if (registered == null) {
                    it.remove();
                } else if (klass.isAssignableFrom(registered)) {
                    calls.add(new Call(r.listener, klass));
                }
            }
            for (Iterator<Registration> it = dependency.iterator(); it.hasNext();) {
                Registration r = it.next();
                Class<?> registered = r.klass.get();
                if (registered == null) {
                    it.remove();
                    continue;
                }
                for (WeakReference<Class<?>> d : r.dependencies) {
                    if (d.get() == klass) {
                        calls.add(new Call(r.listener, registered));
                        break;
                    }
                }
            }
        }
        Collections.sort(calls, new Comparator<Call>() {
            public int compare(Call a, Call b) {
                return Integer.compare(b.priority, a.priority);
            }
        });
        for (Call c : calls) {
            try {
                c.listener.onClassEvent(ClassEventListener.EVENT_RELOADED, c.klass, changes);
            } catch (Throwable t) {
                log.error("Class listener failed on " + klass.getName(), t);
            }
        }
    }

    private static class Call {
        final ClassEventListener listener;
        final Class<?> klass;
        final int priority;

        Call(ClassEventListener listener, Class<?> klass) {
            this.listener = listener;
            this.klass = klass;
            this.priority = listener.priority();
        }
    }

    private static File directoryOf(ProtectionDomain domain, String name) {
        CodeSource cs = domain == null ? null : domain.getCodeSource();
        URL location = cs == null ? null : cs.getLocation();
        if (location == null || !"file".equals(location.getProtocol())) {
            return null;
        }
        try {
            File f = new File(location.toURI());
            // a loader may give a class its own .class file as code source (Tomcat 6): take its root
            String own = File.separator + name.replace('.', File.separatorChar) + ".class";
            if (f.isFile() && f.getPath().endsWith(own)) {
                f = new File(f.getPath().substring(0, f.getPath().length() - own.length()));
            }
            return f.isDirectory() ? f : null;
        } catch (URISyntaxException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
