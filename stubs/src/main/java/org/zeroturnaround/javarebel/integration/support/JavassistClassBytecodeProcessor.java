// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/** A processor that patches a class through javassist. */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

    public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

    /** Host side: a class pool over the class's loader (then the system and the processor's loader), the class made from the bytes, patched; on failure the bytes stay as they were. */
    public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
        try {
            ClassPool cp = new ClassPool(false);
            Set<ClassLoader> loaders = new LinkedHashSet<ClassLoader>(
                Arrays.asList(loader, ClassLoader.getSystemClassLoader(), getClass().getClassLoader()));
            loaders.remove(null);
            for (ClassLoader cl : loaders) {
                cp.appendClassPath(new LoaderClassPath(cl));
            }
            CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
            process(cp, loader, ctClass);
            return ctClass.isModified() ? ctClass.toBytecode() : bytecode;
        } catch (Throwable t) {
            LoggerFactory.getInstance().error(getClass().getName() + " failed on " + className + ", class left as it was", t);
            return bytecode;
        }
    }

    /** The same processor, but never twice for the same class of the same loader. */
    public ClassBytecodeProcessor withDuplicatePatchingProtection() {
        final ClassBytecodeProcessor target = this;
        final Map<Object, Set<String>> patched = new WeakHashMap<Object, Set<String>>();
        final Object bootKey = new Object();
        return new ClassBytecodeProcessor() {
            public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
                synchronized (patched) {
                    Object key = loader == null ? bootKey : loader;
                    Set<String> names = patched.get(key);
                    if (names == null) {
                        names = new HashSet<String>();
                        patched.put(key, names);
                    }
                    if (!names.add(className)) {
                        return bytecode;
                    }
                }
                return target.process(loader, className, bytecode);
            }
        };
    }
}
