/*
 * Adds onClassEvent() to the subclass factory. When the factory's bean field holds an
 * AbstractClassBean with interceptors, the method adds a MethodSignatureImpl to
 * enhancedMethodSignatures for each interceptable method of the bean's annotated type, then passes
 * the event to the superclass's onClassEvent().
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * On class events, updates the enhanced method signatures from the interceptable methods of the bean.
 */
public class InterceptedSubclassFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.util");
    cp.importPackage("org.jboss.weld.introspector");
    cp.importPackage("org.jboss.weld.introspector.jlr");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // An empty onClassEvent() is added to the superclass first, so that the super.onClassEvent()
    // call in the method below compiles.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {}", ctClass.getSuperclass()));
    // The bean is read reflectively by the field name "bean", and nothing happens to the
    // signatures unless it is an AbstractClassBean. The additions run between MonitorUtil.enter
    // and exit on SharedObjectFacadeCBP.KEY, with exit in finally so it runs even when iteration
    // throws. Existing signatures are never removed here, so the set only grows.
    // super.onClassEvent() is called for every event, whatever the bean is.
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
        "}"
    , ctClass));
  }
}
