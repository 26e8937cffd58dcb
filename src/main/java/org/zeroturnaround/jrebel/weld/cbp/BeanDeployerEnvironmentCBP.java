/*
 * When WeldHelper.getOldBean finds an existing bean in beans for the incoming producer method, the
 * producer's fields declared by ProducerMethod are copied onto that old bean and its isDirty field
 * is set to true before the original addProducerMethod body runs.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.bootstrap.WeldHelper;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanDeployerEnvironmentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.getDeclaredMethod("addProducerMethod").insertBefore(
        "RIBean old = " + WeldHelper.class.getName() + ".getOldBean($1, beans);" + 
        "if (old != null) {" + 
        "  ReflectionUtil.copyDeclaredFields(ProducerMethod.class, $1, old);" + 
        "  ReflectionUtil.setFieldValue(old, \"isDirty\", Boolean.TRUE);" + 
		"}");
  }
 
}
