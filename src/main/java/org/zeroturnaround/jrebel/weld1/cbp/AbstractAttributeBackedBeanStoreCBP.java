/*
 * Adds a public remove(String id) to the processed bean store at load time and marks the class as
 * implementing JrAttributeBeanStore, so callers can drop one stored instance by id. The id is
 * first turned into a storage key through getNamingScheme(), and that key is passed to
 * removeAttribute.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrAttributeBeanStore;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets AbstractAttributeBackedBeanStore remove a single bean instance by its id.
 */
public class AbstractAttributeBackedBeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the short type names in the compiled source strings resolve.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");
   
    ctClass.addInterface(cp.get(JrAttributeBeanStore.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      " public void remove(String id) {" +
      "  String key = getNamingScheme().getKey(id);" +
      "  removeAttribute(key);" +
      "}", ctClass));
  }

}
