/*
 * Patches addContext so that, while WeldReloader reports a reload in progress, the call returns at
 * once with a trace log naming the context's class, and the original body never runs.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

public class AfterBeanDiscoveryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Spliced in as source, so the logger is fetched each time a context is skipped.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws  Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld");

    // skip adding contexts while a reload is in progress
    ctClass.getDeclaredMethod("addContext").insertBefore(
      "if (" + WeldReloader.class.getName() + ".isReloading()) {" +
        JR_LOG + ".trace(\"Skipped adding context during reload '\" + ((Object) $1).getClass().getName() + \"'.\");" +
        " return;" +
      "}"
    );
  }
}
