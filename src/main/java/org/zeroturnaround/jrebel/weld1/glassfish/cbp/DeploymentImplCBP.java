/*
 * Forces the boolean argument of getBeanDeploymentArchives(boolean) to false on entry.
 */
package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeploymentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod method = getArchivesMethod(cp, ctClass);
      // $1 is the first parameter; assigning it before the original body runs means the body sees
      // false whatever the caller passed.
      method.insertBefore("$1 = false;");
    } catch (NotFoundException e) {
      // Classes without this overload are left unchanged.
      return;
    }
  }

  /**
   * Only the overload taking a single primitive boolean is matched.
   */
  private CtMethod getArchivesMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    CtClass arg = cp.get("boolean");
    return ctClass.getDeclaredMethod("getBeanDeploymentArchives", new CtClass[] { arg });
  }
}
