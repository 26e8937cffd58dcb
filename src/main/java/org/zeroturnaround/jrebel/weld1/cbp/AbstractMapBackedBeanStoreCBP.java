/*
 * Adapts map-backed bean stores according to the version, detected by a declared remove method.
 * When remove exists, iterator is rewritten to walk a snapshot of the delegate map's keys.
 * Otherwise, JrAttributeBeanStore and a remove(String) that deletes from the delegate map are
 * added, which removeBeanInstance in the context processors relies on.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrAttributeBeanStore;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractMapBackedBeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");

    if (isWeld11(ctClass)) {
      // Copying the keys into a HashSet detaches the iterator from the map, so removing instances
      // by id during a walk does not disturb the iteration.
      CtMethod iteratorMethod = ctClass.getDeclaredMethod("iterator");
      //iterate over a copy of the keys
      iteratorMethod.setBody(
        "{ Set contextualIds = new HashSet(delegate().keySet()); "
          + " return contextualIds.iterator();"
          + "}");
    } else {
      ctClass.addInterface(cp.get(JrAttributeBeanStore.class.getName()));
      ctClass.addMethod(CtNewMethod.make(
        " public void remove(String id) {" +
          "  delegate().remove(id);" +
          "}", ctClass));
    }
  }

  /**
   * A missing method is caught and reported as false, the Weld 1.0 case.
   */
  private boolean isWeld11(CtClass ctClass) throws NotFoundException {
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
