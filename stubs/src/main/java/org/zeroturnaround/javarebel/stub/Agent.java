// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.stub;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;

/**
 * The java agent: -javaagent:host-sdk-stub.jar=plugin.ClassName. Creates the plugin, asks
 * checkDependencies once per class loader, calls preinit the first time that answers true, then
 * runs the registered processors on each class of an enabled loader as it first loads. It also
 * records classes loaded from directories, for reloading.
 */
public class Agent {
    private static Instrumentation instrumentation;
    private static Plugin plugin;
    private static final int PROCESS_TIMEOUT_SECONDS = 30;
    private static boolean preinitDone;
    private static final Map<ClassLoader, Boolean> enabled = new WeakHashMap<ClassLoader, Boolean>();

    public static void premain(String args, Instrumentation inst) throws Exception {
        instrumentation = inst;
        if (args != null && args.trim().length() > 0) {
            Class<?> c = Class.forName(args.trim(), true, ClassLoader.getSystemClassLoader());
            plugin = (Plugin) c.getDeclaredConstructor().newInstance();
        }
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                return Agent.transform(loader, className, redefined, domain, bytes);
            }
        }, true);
    }

    /** Redefines a loaded class with new bytes. */
    public static void redefine(Class<?> klass, byte[] bytes) {
        if (instrumentation == null) {
            throw new IllegalStateException("The host agent is not loaded (-javaagent)");
        }
        try {
            instrumentation.redefineClasses(new ClassDefinition(klass, bytes));
        } catch (Exception e) {
            throw new IllegalStateException("Could not redefine " + klass.getName(), e);
        }
    }

    private static byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || internalName == null || redefined != null) {
            return null;
        }
        try {
            String name = internalName.replace('/', '.');
            HostReloader.INSTANCE.record(loader, name, domain, bytes);
            if (!pluginEnabled(loader)) {
                return null;
            }
            byte[] out = process(loader, name, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            LoggerFactory.getInstance().error("Could not transform " + internalName, t);
            return null;
        }
    }

    /**
     * Runs the processors of the class on a thread of their own and waits for them: the JVM does
     * not transform a class loaded on a thread that is already transforming one, and processors
     * may load classes that have processors too.
     */
    private static byte[] process(final ClassLoader loader, final String name, final byte[] bytes) throws Exception {
        if (!HostIntegration.INSTANCE.hasProcessors(name)) {
            return bytes;
        }
        FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
            public byte[] call() {
                return HostIntegration.INSTANCE.runProcessors(loader, name, bytes);
            }
        });
        Thread thread = new Thread(task, "host processors of " + name);
        thread.setDaemon(true);
        thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
        thread.start();
        try {
            return task.get(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LoggerFactory.getInstance().error("Processors of " + name + " did not finish in " + PROCESS_TIMEOUT_SECONDS + "s, class left as it was");
            return bytes;
        }
    }

    private static boolean pluginEnabled(final ClassLoader loader) {
        if (plugin == null) {
            return false;
        }
        synchronized (enabled) {
            Boolean known = enabled.get(loader);
            if (known != null) {
                return known;
            }
            enabled.put(loader, Boolean.FALSE);
            boolean ok = plugin.checkDependencies(loader, new ClassResourceSource() {
                public Resource getClassResource(String className) {
                    URL url = loader.getResource(className.replace('.', '/') + ".class");
                    return url == null ? null : new UrlResource(url);
                }
            });
            if (ok && !preinitDone) {
                preinitDone = true;
                plugin.preinit();
            }
            enabled.put(loader, ok);
            return ok;
        }
    }
}
