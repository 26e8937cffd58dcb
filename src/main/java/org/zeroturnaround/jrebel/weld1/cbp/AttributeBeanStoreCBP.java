/*
 * Gives a Weld attribute-backed bean store a remove(String) method, declared through
 * JrAttributeBeanStore, that deletes one bean entry.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrAttributeBeanStore;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Implements JrAttributeBeanStore by adding a remove(String) method that
 * removes the bean from the bean store and, when attached, also the
 * prefixed attribute.
 */
public class AttributeBeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");

    ctClass.addInterface(cp.get(JrAttributeBeanStore.class.getName()));
    // When the store is attached, the attribute is removed under namingScheme.prefix(id), while
    // beanStore always uses the raw id. A detached store only loses its beanStore entry.
    ctClass.addMethod(CtNewMethod.make(
        "public void remove(String id) {" +
        "  if (isAttached()) {" +
        "    String prefixedId = namingScheme.prefix(id);" +
        "    removeAttribute(prefixedId);" +
        "  }" +
        "  beanStore.remove(id);" +
        "}",
        ctClass
    ));
  }
}
