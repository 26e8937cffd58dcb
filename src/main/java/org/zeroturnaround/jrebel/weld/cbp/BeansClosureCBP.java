/*
 * Patches getClosure so that its containsKey check also loads the cached BeansClosure into
 * closure. If getClosure does not exist, the class is left unchanged.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeansClosureCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.jboss.weld.util");
    
    try {
      CtMethod method = ctClass.getDeclaredMethod("getClosure");
      
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Every containsKey call in getClosure is replaced, whatever its receiver. The result is
          // true only when closureMap.get(beanManager) is non-null, so a key mapped to null counts
          // as absent, and closure already holds the value when the check passes.
          if (m.getMethodName().equals("containsKey")) {
            // Fetch the cached closure instead of only checking for its key
            m.replace("$_ = ((closure = (BeansClosure) closureMap.get(beanManager)) != null);");
          }
        }
      });
    }
    catch (NotFoundException e) {
      // getClosure is not present in this version, nothing to patch
    }
  }

}
