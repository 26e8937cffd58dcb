/*
 * Inserts a guard at the start of handleArchiveByFile, so it returns without handling the archive
 * while WeldReloader reports a reload in progress.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

public class URLScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The class name comes from WeldReloader.class, so the injected source always names the same
    // class this module links against.
    ctClass.getDeclaredMethod("handleArchiveByFile").insertBefore("" //
      + "{" //
      + "  if (" + WeldReloader.class.getName() + ".isReloading()) {" //
      + "    return;" //
      + "  }" //
      + "}");
  }
}
