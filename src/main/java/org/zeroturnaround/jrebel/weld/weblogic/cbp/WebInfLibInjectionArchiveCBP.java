/*
 * Gives an injection archive class a JrInjectionArchiveCompanion field, the JrInjectionArchive
 * marker interface and a getCompanion accessor. Unlike the EJB module processor, it never creates
 * a companion. Each constructor adopts the companion returned by
 * JrInjectionArchiveCompanion.getCompanion() if a monitor is active at that moment.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.weblogic.JrInjectionArchive;

public class WebInfLibInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // add field to hold injection archive companion
    ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _injectionArchiveCompanion = null;", ctClass));

    // add method to initialize injection archive companion
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // This is appended after each constructor body, so it runs after the field initializer has
      // set null. An archive built while no monitor is active keeps a null companion, and
      // getCompanion returns null for it.
      constructor.insertAfter(
          "{"
          + "  if (JrInjectionArchiveCompanion.isMonitorActive()) {"
          + "    _injectionArchiveCompanion = JrInjectionArchiveCompanion.getCompanion();"
          + "  }"
          + "}");

    }
    // add marker interface
    ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));

    // add method to get injection archive companion
    ctClass.addMethod(CtMethod.make(
        "public JrInjectionArchiveCompanion getCompanion() {"
            + "  return _injectionArchiveCompanion;"
            + "}", ctClass));
  }

}
