// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/** Keeps the processors by class name; finds rebel.xml sources of class loaders. */
public class HostIntegration implements Integration {
    public static final HostIntegration INSTANCE = new HostIntegration();

    private final Map<String, List<ClassBytecodeProcessor>> processors = new HashMap<String, List<ClassBytecodeProcessor>>();

    public void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor processor) {
        // The loader argument is ignored here, so the processor applies to that class name in
        // every loader, while JRebel's SDK registers it only for classes loaded by the given
        // loader.
        addIntegrationProcessor(className, processor);
    }

    public void addIntegrationProcessor(ClassLoader loader, String[] classNames, ClassBytecodeProcessor processor) {
        for (String name : classNames) {
            addIntegrationProcessor(name, processor);
        }
    }

    public synchronized void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
        List<ClassBytecodeProcessor> list = processors.get(className);
        if (list == null) {
            list = new ArrayList<ClassBytecodeProcessor>();
            processors.put(className, list);
        }
        list.add(processor);
    }

    public synchronized boolean hasProcessors(String className) {
        return processors.containsKey(className);
    }

    /** Runs the processors registered for the binary class name on its bytes, in registration order. */
    public byte[] runProcessors(ClassLoader loader, String className, byte[] bytecode) {
        List<ClassBytecodeProcessor> list;
        synchronized (this) {
            list = processors.get(className);
            if (list == null) {
                return bytecode;
            }
            list = new ArrayList<ClassBytecodeProcessor>(list);
        }
        byte[] bytes = bytecode;
        for (ClassBytecodeProcessor p : list) {
            try {
                byte[] out = p.process(loader, className, bytes);
                if (out != null) {
                    bytes = out;
                }
            } catch (Throwable t) {
                LoggerFactory.getInstance().error(p.getClass().getName() + " failed on " + className, t);
            }
        }
        return bytes;
    }

    /** The loader's own resources of that name. */
    public Enumeration<URL> getTransparentResources(ClassLoader loader, String name) {
        try {
            return loader.getResources(relative(name));
        } catch (IOException e) {
            return Collections.enumeration(Collections.<URL>emptyList());
        }
    }

    /** The class-path rebel.xml sources of the loader's class-path roots. */
    public RebelSource[] getRebelSources(ClassLoader loader) {
        List<RebelSource> result = new ArrayList<RebelSource>();
        for (File root : roots(loader)) {
            RebelSource[] sources = HostRebelXml.INSTANCE.getRebelClassPathSources(root);
            if (sources != null) {
                Collections.addAll(result, sources);
            }
        }
        return result.toArray(new RebelSource[result.size()]);
    }

    /** The files of that name in the directories of the loader's rebel.xml sources. */
    public Enumeration<URL> findRebelResources(ClassLoader loader, String name) {
        String path = relative(name);
        List<URL> result = new ArrayList<URL>();
        for (RebelSource source : getRebelSources(loader)) {
            File f = source.isDir() ? new File(source.getDir(), path) : null;
            if (f != null && f.exists() && source.acceptPath(path)) {
                try {
                    result.add(f.toURI().toURL());
                } catch (MalformedURLException e) {
                    LoggerFactory.getInstance().error(e);
                }
            }
        }
        return Collections.enumeration(result);
    }

    /** Defines the class in the given loader (ClassLoader.defineClass, opened by --add-opens java.base/java.lang). */
    public Class<?> defineReloadableClass(ClassLoader loader, String name, byte[] bytecode, ProtectionDomain domain, boolean flag) {
        try {
            Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            define.setAccessible(true);
            return (Class<?>) define.invoke(loader, name, bytecode, 0, bytecode.length, domain);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not define " + name, e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("Could not define " + name, e);
        }
    }

    public void redefineReloadableClass(Class<?> klass, byte[] bytecode, boolean flag) {
        Agent.redefine(klass, bytecode);
    }

    private static List<File> roots(ClassLoader loader) {
        List<File> roots = new ArrayList<File>();
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) loader).getURLs()) {
                File f = "file".equals(url.getProtocol()) ? ResourceUtils.getFile(url) : null;
                if (f != null) {
                    roots.add(f);
                }
            }
        } else if (loader != null && loader == ClassLoader.getSystemClassLoader()) {
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.length() > 0) {
                    roots.add(new File(entry));
                }
            }
        }
        return roots;
    }

    private static String relative(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
