/*
 * Makes the deployment remember the GlassFish component invocation in which
 * getBeanDeploymentArchives was called, and implements GlassfishDeployment so callers can re-enter
 * that invocation. __enter runs preInvoke and __exit runs postInvoke on the saved context, so
 * calls must come in pairs. Both are no-ops until a context has been captured.
 */
package org.zeroturnaround.jrebel.weld1.glassfish.cbp;

import org.jboss.weld.bootstrap.GlassfishDeployment;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * Add support to manual switching between modules.
 */
public class GlassfishDeploymentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Marker field: a duplicate means the class was already processed, so nothing else is added.
      ctClass.addField(CtField.make("private Object __processed;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    // Import classes
    cp.importPackage("org.glassfish.internal.api");
    cp.importPackage("org.glassfish.api.invocation");
    cp.importPackage("org.jvnet.hk2.component");

    // Add field
    ctClass.addField(CtField.make("private ComponentInvocation __context;", ctClass));

    // Initialize
    CtMethod m = ctClass.getDeclaredMethod("getBeanDeploymentArchives");
    // The context is overwritten only when a current invocation exists. A later call with no
    // invocation keeps the earlier one.
    m.insertBefore("Habitat h = Globals.getDefaultHabitat();"
        + "InvocationManager inv = (InvocationManager)h.getByContract(InvocationManager.class);"
        + "ComponentInvocation c = inv.getCurrentInvocation();"
        + "if (c != null) {"
        + "  __context = c;"
        + "}");

    ctClass.addInterface(cp.get(GlassfishDeployment.class.getName()));
    // Pushes the saved invocation onto the invocation manager.
    ctClass.addMethod(CtNewMethod.make(
         "public void __enter() {" +
         "  if (__context == null)" +
         "    return;" +
         "  Habitat h = Globals.getDefaultHabitat();" +
         "  InvocationManager inv = (InvocationManager)h.getByContract(InvocationManager.class);" +
         "  inv.preInvoke(__context);" +
         "}", ctClass));
    
    // Pops the invocation pushed by __enter; it must get the same context object.
    ctClass.addMethod(CtNewMethod.make(
        "public void __exit() {" +
        "   if (__context == null)" + 
        "    return;" +
        "  Habitat h = Globals.getDefaultHabitat();" +
        "  InvocationManager inv = (InvocationManager)h.getByContract(InvocationManager.class);" +
        "  inv.postInvoke(__context);" +
        "}", ctClass));
  }

}
