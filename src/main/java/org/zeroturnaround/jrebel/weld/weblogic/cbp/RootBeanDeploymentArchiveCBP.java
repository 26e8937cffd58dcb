/*
 * Makes the root bean deployment archive class implement JrBeanDeploymentArchive with methods that
 * do nothing. __processed, __rescan and jrRepopulateEJBDescriptors have empty bodies, and
 * needsRescan and jrRepopulateDuringEarlyReload always return false. Calls made through that
 * interface therefore never start a rescan or repopulation for this archive.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RootBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // add marker interface
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    // add empty implementations to satisfy semantics of the interface
    ctClass.addMethod(CtNewMethod.make(
        "public void __processed() {}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void __rescan() {}", ctClass));
    // A constant false means a caller that checks needsRescan before calling __rescan never
    // reaches the empty __rescan.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean needsRescan() {"
        + "  return false;"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public void jrRepopulateEJBDescriptors(){}", ctClass));
    // Together, the five added methods fulfil the interface without adding any fields or state to
    // the class.
    ctClass.addMethod(CtNewMethod.make(
            "public boolean jrRepopulateDuringEarlyReload(){"
                    + "  return false;"
                    + "}", ctClass));
  }

}
