package org.zeroturnaround.jrebel.weld1.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class TCCLSingletonCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes that declare findParentModuleCl are left unchanged.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "findParentModuleCl")) {
      // leave the class untouched when findParentModuleCl is present
      return;
    }
    // isSet returns false instead of throwing a NullPointerException
    ctClass.getDeclaredMethod("isSet").addCatch("{ return false; }", cp.get("java.lang.NullPointerException"));
  }
}
