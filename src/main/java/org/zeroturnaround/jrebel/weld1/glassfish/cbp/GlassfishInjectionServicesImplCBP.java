/*
 * Lets an injection target cache its JNDI name environment across calls to aroundInject. When the
 * target implements JrInjectionTarget, a stored environment is used; otherwise the original lookup
 * runs and its result is stored on the target for later calls. Targets of other types always use
 * the original lookup.
 */
package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.jboss.weld.injection.spi.JrInjectionTarget;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GlassfishInjectionServicesImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // A duplicate marker field means the class was already instrumented, so processing stops.
      ctClass.addField(CtField.make("private Object __processed;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    
    // Used for the cast in the replacement snippet.
    final String envClass = "com.sun.enterprise.deployment.JndiNameEnvironment";
    CtMethod m = ctClass.getDeclaredMethod("aroundInject");
    
    // The local variable must be declared before insertBefore and instrument, so that the entry
    // code can assign it and the replaced calls can read it.
    m.addLocalVariable("__injectionTarget", cp.get(Object.class.getName()));
    m.insertBefore("__injectionTarget = $1.getInjectionTarget();");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getCurrentJndiNameEnvironment".equals(m.getMethodName())) {
          // A null stored environment counts as absent, so the original lookup runs again and its
          // result replaces the stored one.
          m.replace(
              "{" +
              "  com.sun.enterprise.deployment.JndiNameEnvironment env = null;" + 
              "  if (__injectionTarget instanceof " + JrInjectionTarget.class.getName() + ") {" + 
              "    env = (" + envClass +") ((" + JrInjectionTarget.class.getName() + ") __injectionTarget).getEnv();" + 
              "  }" + 

              "  if (env == null) {" + 
              "    env = $proceed($$);" + 
              "    if (__injectionTarget instanceof " + JrInjectionTarget.class.getName() + ") {" + 
              "      ((" + JrInjectionTarget.class.getName() + ") __injectionTarget).rememberEnv(env);" + 
              "    }" + 
              "  }" +
              "  $_ = env;" +
              "}");
        }
      }
      
    });
    
  }

}
