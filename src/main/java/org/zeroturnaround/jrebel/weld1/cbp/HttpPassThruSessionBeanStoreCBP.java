package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes loadFromSession() copy the filtered session attributes into the delegate bean store and clear the store
 * when the session throws an IllegalStateException.
 */
public class HttpPassThruSessionBeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("java.util");

    // The whole body is replaced; an IllegalStateException from the session (such as an
    // invalidated one) empties the delegate store instead of leaving it partly filled.
    ctClass.getDeclaredMethod("loadFromSession").setBody(
      "try {" +
      " for (Iterator iter = this.getFilteredAttributeNames().iterator(); iter.hasNext(); ) {" +
      "   String id = (String) iter.next();" +
      "   delegateBeanStore.put(id, (ContextualInstance) super.getAttribute(id));" +
      " }" +
      "} catch (IllegalStateException e) {" +
      " delegateBeanStore.clear();" +
      "}");
  }
}
