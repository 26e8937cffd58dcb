/*
 * Injects a guard at the start of getSharedObjectCache so that the method returns null while the
 * SKIP_SHARE monitor is active. Otherwise it runs its normal body.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SharedObjectFacadeCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * The monitor name is spliced into the injected guard. Code that activates a monitor with this
   * name makes the cache lookup yield null.
   */
  public static final String KEY = "SKIP_SHARE";

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    
    // SharedObjectFacade.getSharedObjectCache returns null
    // while the KEY monitor is active

    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.getDeclaredMethod("getSharedObjectCache").insertBefore("" //
      + "if (MonitorUtil.isActive(\"" + KEY + "\")) {" //
      + "  return null;" //
      + "}");
  }

}
