/*
 * Replaces the body of loadFromSession. Each filtered session attribute, read through the
 * superclass, is copied into delegateBeanStore as a ContextualInstance.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HttpPassThruSessionBeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("java.util");

    // If the session throws IllegalStateException partway through the loop, delegateBeanStore is
    // cleared, so a partial load is discarded.
    ctClass.getDeclaredMethod("loadFromSession").setBody(
            "try { " +
            "for (Iterator iter = this.getFilteredAttributeNames().iterator(); iter.hasNext(); ) { " +
            "  String id = (String) iter.next(); " +
            "  delegateBeanStore.put(id, (ContextualInstance) super.getAttribute(id)); " +
            "}} catch (IllegalStateException e) { " +
            "delegateBeanStore.clear();" +
            "}"
    );

  }
}
