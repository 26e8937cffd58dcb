/*
 * Gives producers a reinitBean() that calls the superclass's reinitBean() and then
 * jrCleanupFromBeanStore().
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds reinitBean() to producers, which cleans them up from the bean store.
 */
public class ProducerMethodCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Empty superclass versions of both methods let super.reinitBean() and the
    // jrCleanupFromBeanStore() call in the method below compile.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void reinitBean() {}", ctClass.getSuperclass()));
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void jrCleanupFromBeanStore() {}", ctClass.getSuperclass()));
    // The superclass step runs first, and the bean store cleanup follows only if it returns
    // normally.
    ctClass.addMethod(CtNewMethod.make("public void reinitBean() {" +
        "  super.reinitBean();" +
        "  jrCleanupFromBeanStore();" +
        "}", ctClass));
  }
}
