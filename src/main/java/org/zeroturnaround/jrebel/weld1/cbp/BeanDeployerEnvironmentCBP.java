/*
 * Prepends code to addProducerMethod that asks WeldHelper.getOldBean, given the argument and the
 * beans collection, for a previously registered bean.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.bootstrap.WeldHelper;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Marks bean dirty, so its injections get updated.
 *
 */
public class BeanDeployerEnvironmentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // If one is returned, the fields ProducerMethod declares are copied from the new bean into it
    // and its isDirty field is set reflectively. The original method then still runs with $1.
    ctClass.getDeclaredMethod("addProducerMethod").insertBefore(
      "RIBean old = " + WeldHelper.class.getName()  + ".getOldBean($1, beans);" +
      "if (old != null) {" +
      "  ReflectionUtil.copyDeclaredFields(ProducerMethod.class, $1, old);" +
      "  ReflectionUtil.setFieldValue(old, \"isDirty\", Boolean.TRUE);" +
      "}"
    );
  }
}
