/*
 * Extends reinitialisation to class beans. reinitBean chains to the superclass, then re-runs type,
 * initializer-method and injectable-field setup. checkAndReinitialize wraps the superclass check
 * and an interceptor rebuild in a stopwatch. The rebuild body is generated from whichever of three
 * declared methods the class has, tested in a fixed order; with none of them, the body is empty.
 * The superclass is first given no-op versions of both methods.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractClassBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass));

    //define inherited reinitBean() and checkAndReinitialize() methods as no-ops
    ctClass.getSuperclass().addMethod(CtMethod.make("public void reinitBean() {}", ctClass.getSuperclass()));
    // These no-ops are added to the superclass's CtClass in this pool, so the super.reinitBean()
    // and super.checkAndReinitialize() calls below have a target to compile against.
    ctClass.getSuperclass().addMethod(CtMethod.make("public void checkAndReinitialize() {}", ctClass.getSuperclass()));

    //reinitBean
    ctClass.addMethod(CtNewMethod.make("public void reinitBean() {" +
      " super.reinitBean();" +
      " initType();" +
      " initInitializerMethods();" +
      " initInjectableFields();" +
      "}", ctClass));

    // This must come before checkAndReinitialize is added, because that method's compiled body
    // calls reinitializeInterceptors.
    implemementReinitializeInterceptors(ctClass);
    
    //checkAndReinitialize
    ctClass.addMethod(CtMethod.make("public void checkAndReinitialize() {" +
      " StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"AbstractClassBean#checkAndReinitialize\");" +
      " try {" +
      "   super.checkAndReinitialize();" +
      "   reinitializeInterceptors();" +
      " } finally {" +
      "   sw.stop();" +
      " }" +
      "}", ctClass));
  }

  private void implemementReinitializeInterceptors(CtClass ctClass) throws CannotCompileException, NotFoundException {
    //new impl of reinitializeInterceptors
    String body = "";
    // First variant: the class builds interceptors in initInterceptorsIfNeeded, and its
    // containsKey calls are gated by a new flag.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "initInterceptorsIfNeeded")) {
      //add volatile field
      ctClass.addField(CtField.make("private volatile boolean processInterceptors = true;", ctClass));
      ctClass.getDeclaredMethod("initInterceptorsIfNeeded").instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if("containsKey".equals(m.getMethodName())) {
              // While processInterceptors is true, the real containsKey runs and the flag is
              // cleared. After that, the call is answered true without running it. Because the
              // flag starts true, the first pass checks normally.
              m.replace("if (processInterceptors) {"
                           + " $_ = $proceed($$);"
                           + " processInterceptors = false;"
                           + "} else {"
                           + " $_ = true;"
                           + "}");
            }
          }
        });

      // Re-arms the flag and removes this type from the interceptor model registry, so the next
      // initInterceptorsIfNeeded performs the real containsKey again.
      body = "processInterceptors = true;" +
          "beanManager.getInterceptorModelRegistry().remove(this.getType());";

    } else if(JavassistUtil.hasDeclaredMethod(ctClass, "initInterceptionModelForType")) {
      // Second variant: drops the registry entry, recomputes target-class interceptors, and
      // rebuilds the interception model only for interception candidates.
      body = "beanManager.getInterceptorModelRegistry().remove(this.getType());" +
          "initTargetClassInterceptors();" +
          "if (this.isInterceptionCandidate()) {" +
          "  initInterceptionModelForType();" +
          "}";
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "initCdiBoundInterceptors")) {
      // Third variant: casts both registries to JrInterceptorRegistry to remove this type, then
      // re-runs CDI-bound and directly defined interceptor setup for candidates.
      body = "((JrInterceptorRegistry) beanManager.getCdiInterceptorsRegistry()).remove(this.getType());" +
          "((JrInterceptorRegistry) beanManager.getClassDeclaredInterceptorsRegistry()).remove(this.getType());" +
          "if (this.isInterceptionCandidate()) {" +
          "  this.initCdiBoundInterceptors();" +
          "  this.initDirectlyDefinedInterceptors();" +
          "}";

    } else {
      // The body stays empty here, so reinitializeInterceptors becomes a no-op and
      // checkAndReinitialize still compiles.
      log.warn("reloading interceptors not supported");
    }

    ctClass.addMethod(CtMethod.make("private void reinitializeInterceptors() { " +
          body +
          " }",
      ctClass));
  }

}
