/*
 * Makes getSharedObjectCache return null at its entry whenever the monitor named by KEY is active,
 * such as inside the section that InterceptedSubclassFactoryCBP wraps with MonitorUtil.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SharedObjectFacadeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Monitor name shared with InterceptedSubclassFactoryCBP. Both patchers must use the same string
   * for the check to match.
   */
  public static final String KEY = "SKIP_SHARE";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.getDeclaredMethod("getSharedObjectCache").insertBefore("if (MonitorUtil.isActive(\"" + KEY + "\")) {" +
                                                                   "  return null;" +
                                                                   "}");
  }

}
