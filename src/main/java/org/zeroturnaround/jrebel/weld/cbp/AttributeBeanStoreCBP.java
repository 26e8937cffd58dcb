/*
 * Makes Weld's attribute-backed bean store implement JrAttributeBeanStore by adding remove(String
 * id). The generated method deletes the attribute named namingScheme.prefix(id) only while
 * isAttached() is true, and removes the plain id from beanStore in every case.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrAttributeBeanStore;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AttributeBeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // imports
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");

    // remove is compiled against isAttached, namingScheme, removeAttribute and beanStore of the
    // target class; CtNewMethod.make throws CannotCompileException if any of them is absent.
    ctClass.addInterface(cp.get(JrAttributeBeanStore.class.getName()));

    // Methods
    ctClass.addMethod(CtNewMethod.make("public void remove(String id) {" + 
                                       "  if (isAttached()) {" + 
                                       "    String prefixedId = namingScheme.prefix(id);" + 
                                       "    removeAttribute(prefixedId);" + 
                                       "  }" + 
                                       "  beanStore.remove(id);" + 
                                       "}", ctClass));
  }

}
