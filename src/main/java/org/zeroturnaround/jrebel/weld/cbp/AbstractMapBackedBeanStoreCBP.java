/*
 * Adapts the Weld map-backed bean store to one of two layouts, telling them apart by whether the
 * class already declares a method named remove. When remove is present, iterator is rewritten to
 * walk a copy of the delegate map's keys. When it is absent, the class is made a
 * JrAttributeBeanStore and gets a remove(String) that removes the id from the delegate map.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrAttributeBeanStore;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractMapBackedBeanStoreCBP
    extends CacheAwareJavassistClassBytecodeProcessor
{
    private static final Logger log = LoggerFactory.getLogger("Weld");

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
        throws Exception
    {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.context.api");
        cp.importPackage("org.jboss.weld.context.beanstore");

        if (isWeld11(ctClass)) {
            //
            // 1.1: iterate over a copy of the contextual ids
            //
            CtMethod m = ctClass.getDeclaredMethod("iterator");
            // Copying the keys into a new HashSet means that removing entries from the store while
            // a caller walks the ids does not disturb the returned iterator.
            m.setBody("{" +
                    "  Set contextualIds = new HashSet(delegate().keySet());" +
                    "  return contextualIds.iterator();" +
                    "}");
        } else {
            //
            // 1.0: make this bean store a JrAttributeBeanStore
            //
            ctClass.addInterface(cp.get(JrAttributeBeanStore.class.getName()));

            //
            // add method 'remove'
            //
            CtMethod m = CtNewMethod.make(
                "public void remove(String id) {" +
                "  delegate().remove(id);" +
                "}", ctClass);
            ctClass.addMethod(m);
        }
    }

    /**
     * Any declared method named remove counts, whatever its parameters; a NotFoundException from
     * getDeclaredMethod is the false case and is only logged.
     */
    private boolean isWeld11(CtClass ctClass)
        throws NotFoundException
    {
        String methodName = "remove";
        try {
            ctClass.getDeclaredMethod(methodName);
            log.info("Method '" + methodName + "' found, looks like it's Weld 1.1");
            return true;
        } catch (NotFoundException e) {
            log.info("Method '" + methodName + "' not found, looks like it's Weld 1.0: " + e.getMessage());
            return false;
        }
    }

}
