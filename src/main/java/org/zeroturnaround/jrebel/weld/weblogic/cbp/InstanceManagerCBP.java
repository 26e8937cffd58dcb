/*
 * Makes the instance manager class implement JrManagedInstance and makes getInjectionTarget and
 * getCreationalContext public.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.weblogic.JrManagedInstance;

public class InstanceManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");

    ctClass.addInterface(cp.get(JrManagedInstance.class.getName()));
    // setModifiers replaces the whole modifier set with PUBLIC, so any other flags these methods
    // had, such as static or final, are cleared too.
    ctClass.getDeclaredMethod("getInjectionTarget").setModifiers(Modifier.PUBLIC);
    ctClass.getDeclaredMethod("getCreationalContext").setModifiers(Modifier.PUBLIC);
  }

}
