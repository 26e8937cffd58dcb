/*
 * Makes Weld's intercepted subclass factory react to class events by adding the signatures of the
 * bean's interceptable methods to enhancedMethodSignatures. The listener method is added to both
 * the superclass and this class so the override can chain upward.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InterceptedSubclassFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.util");
    cp.importPackage("org.jboss.weld.introspector");
    cp.importPackage("org.jboss.weld.introspector.jlr");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // This empty method on the superclass gives the override's super.onClassEvent call something
    // to compile against. Adding it changes the superclass CtClass in the pool.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {}", ctClass.getSuperclass()));

    // The private bean field is read reflectively, and only an AbstractClassBean with interceptors
    // is handled. Signatures are only added, never removed. The MonitorUtil enter/exit pair under
    // SharedObjectFacadeCBP.KEY makes getSharedObjectCache return null while the signatures are
    // computed. The finally block releases that mark even when the lookup throws.
    ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class klass) throws Exception {" +
            "  Object bean = ReflectionUtil.getFieldValue(this, \"bean\");" +
            "  if (bean instanceof AbstractClassBean) {" +
            "    AbstractClassBean acb = (AbstractClassBean)bean;" +
            "    MonitorUtil.enter(\"" + SharedObjectFacadeCBP.KEY + "\");" +
            "    try {" +
            "      if (acb.hasInterceptors()) {" +
            "        for (Iterator it = Beans.getInterceptableMethods(acb.getWeldAnnotated()).iterator(); it.hasNext(); ) {" +
            "          enhancedMethodSignatures.add(new MethodSignatureImpl((WeldMethod)it.next()));" +
            "        }" +
            "      }" +
            "    } finally {" +
            "      MonitorUtil.exit(\"" + SharedObjectFacadeCBP.KEY + "\");" +
            "    }" +
            "  }" +
            "  super.onClassEvent(eventType, klass);" +
            "}", ctClass));
  }

}
