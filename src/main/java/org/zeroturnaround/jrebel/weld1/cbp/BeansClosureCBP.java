/*
 * Rewrites getClosure() in the processed class so that its containsKey() test on closureMap
 * becomes a single get() whose result is stored into closure. The test then becomes whether that
 * result is non-null.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes getClosure() fetch the closure with a single get() from the closure map instead of a containsKey() check
 * followed by a separate lookup.
 */
public class BeansClosureCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the short name BeansClosure in the replacement source compile. The names closure,
    // closureMap and beanManager must also resolve inside getClosure().
    cp.importPackage("org.jboss.weld.util");

    // A class without getClosure() makes getDeclaredMethod throw NotFoundException, which leaves
    // the class unchanged.
    try {
      CtMethod method = ctClass.getDeclaredMethod("getClosure");

      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("containsKey")) {
            // $_ takes the boolean that the containsKey() call would have produced, so the
            // surrounding branch still works. A key mapped to null now counts as absent, because
            // get() returns null for it.
            m.replace("$_ = ((closure = (BeansClosure) closureMap.get(beanManager)) != null);");
          }
        }
      });
    } catch (NotFoundException e) {/* catch silently */}
  }
}
