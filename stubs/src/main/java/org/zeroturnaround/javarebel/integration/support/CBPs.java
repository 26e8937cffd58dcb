// Stand-in for the host's SDK: a plain stand-in written for this build, not the real host.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

/** Helpers for class bytecode processors. */
public class CBPs {

    public static ClassProcessing process(ClassPool cp, CtClass ctClass) {
        return new ClassProcessing(ctClass);
    }

    public static class ClassProcessing {
        private final CtClass ctClass;

        ClassProcessing(CtClass ctClass) {
            this.ctClass = ctClass;
        }

        /** Inserts src at the end of every constructor that does not delegate to this(...). */
        public void insertAfterLeafCtors(String src) throws CannotCompileException {
            for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
                if (ctor.callsSuper()) {
                    ctor.insertAfter(src);
                }
            }
        }
    }
}
