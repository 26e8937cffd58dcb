/*
 * Patches Weld's after-bean-discovery event so that addContext does nothing while a Weld reload is
 * in progress, logging the class of the skipped context at trace level.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class AfterBeanDiscoveryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld");

    // The check sits at method entry, so the early return skips the whole original body during a
    // reload; outside a reload addContext runs unchanged.
    ctClass.getDeclaredMethod("addContext").insertBefore(
        "if (" + WeldReloader.class.getName() + ".isReloading()) {" + 
        JR_LOG + ".trace(" +
          "\"Skipped adding context during reload '\" + ((Object) $1).getClass().getName() + \"'.\"" + 
        ");" + 
        "  return;" +        
        "}");

  }

}
