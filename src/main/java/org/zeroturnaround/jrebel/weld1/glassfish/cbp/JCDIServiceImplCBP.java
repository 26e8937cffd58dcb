/*
 * Makes the processed service implement JrGlassFishContextHelper and register each instance with
 * GlassfishJCDIHelper when it is built. jrGetCurrent, jrEnter and jrExit read, push and pop
 * component invocations through the class's invocationManager, so other code can run inside a
 * captured invocation. Each object produced in the three-parameter createManagedObject is also
 * passed to GlassfishJCDIHelper.registerManagedObject.
 */
package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.jboss.weld.bootstrap.GlassfishJCDIHelper;
import org.jboss.weld.bootstrap.JrGlassFishContextHelper;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JCDIServiceImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Implement interfaces
    ctClass.addInterface(cp.get(JrGlassFishContextHelper.class.getName()));

    // Register the context in constructors
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super register the instance. A constructor that delegates with
      // this(...) reaches one that does, so each object is registered once.
      if (ctor.callsSuper()) {
        ctor.insertAfter(GlassfishJCDIHelper.class.getName() + ".setGlassFishContext(this);");
      }
    }
    
    // Implementation
    ctClass.addMethod(CtNewMethod.make(
         "public Object jrGetCurrent() {" +
         "  return invocationManager.getCurrentInvocation();" +
         "}", ctClass));
    
    // ctx must be a ComponentInvocation, usually one returned by jrGetCurrent; any other type
    // fails the cast with ClassCastException.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrEnter(Object ctx) {" +
        "  invocationManager.preInvoke((org.glassfish.api.invocation.ComponentInvocation) ctx);" +
        "}", ctClass));
   
    // Should get the same invocation that was passed to jrEnter.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrExit(Object ctx) {" +
        "  invocationManager.postInvoke((org.glassfish.api.invocation.ComponentInvocation) ctx);" +
        "}", ctClass));
    
    for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
     
      // Only the overload with three parameters is instrumented.
      if ("createManagedObject".equals(ctMethod.getName()) 
          && ctMethod.getParameterTypes().length == 3) {
      
        // register each object produced inside createManagedObject
        ctMethod.instrument(new ExprEditor() {                
          public void edit(MethodCall m) throws CannotCompileException {
            if ("produce".equals(m.getMethodName())) {
              // The original produce call runs first and its result stays in $_, so the caller
              // gets the same value after it is registered with beanManager and managedClass.
              m.replace("$_ = $proceed($$);"
                   + GlassfishJCDIHelper.class.getName() + ".registerManagedObject(beanManager, managedClass, $_);");
            }
          }
        });
      }
    }
    
  }

}
