// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

    /** The first declared method of that name, or null. */
    public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        return null;
    }

    public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
        return getDeclaredMethod(ctClass, name) != null;
    }

    /** paramTypes null matches any parameters. */
    public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name, String[] paramTypes) {
        if (paramTypes == null) {
            return hasDeclaredMethod(ctClass, name);
        }
        try {
            CtClass[] params = new CtClass[paramTypes.length];
            for (int i = 0; i < params.length; i++) {
                params[i] = cp.get(paramTypes[i]);
            }
            ctClass.getDeclaredMethod(name, params);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /** False also when the class is not found. */
    public static boolean hasDeclaredMethod(ClassPool cp, String className, String name, String[] paramTypes) {
        CtClass ctClass = cp.getOrNull(className);
        return ctClass != null && hasDeclaredMethod(cp, ctClass, name, paramTypes);
    }

    public static boolean hasDeclaredField(CtClass ctClass, String name) {
        try {
            ctClass.getDeclaredField(name);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    /** The first of the named fields the class declares, or null. */
    public static CtField getFirstExistingField(CtClass ctClass, String... names) {
        for (String name : names) {
            if (hasDeclaredField(ctClass, name)) {
                try {
                    return ctClass.getDeclaredField(name);
                } catch (NotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** Replaces every call of the named method with src. */
    public static class MethodCallReplaceEditor extends ExprEditor {
        private final String method;
        private final String src;

        public MethodCallReplaceEditor(String method, String src) {
            this.method = method;
            this.src = src;
        }

        public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals(method)) {
                m.replace(src);
            }
        }
    }
}
