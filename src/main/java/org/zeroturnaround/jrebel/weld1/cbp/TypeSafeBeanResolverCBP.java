/*
 * Makes Weld's type-safe resolver register itself as a class reload listener when it is
 * constructed, and call its own clear method on every class event. Each declared constructor gains
 * the registration step at its end. The added onClassEvent ignores both the event type and the
 * class.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeSafeBeanResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("java.util");

    ctClass.addField(CtField
      .make(
        "private static Set _changedClasses = Collections.synchronizedSet(WeakUtil.createWeakHashSet());",
        ctClass));

    // The code runs after each constructor body, so the resolver is fully built before it is
    // handed to the reloader. It is wrapped by bindContextClassLoader first.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.insertAfter("" //
        + "{" //
        + "  ReloaderFactory.getInstance().addClassReloadListener(" //
        + "      ClassEventListenerUtil.bindContextClassLoader((org.zeroturnaround.javarebel.ClassEventListener) this));" //
        + "}");
    }

    // Adding the interface is what makes the cast in the constructor code succeed at run time.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Together with onClassEvent this forms the listener contract, with priority 1. Any event,
    // whether a load or a reload, for any class triggers clear().
    ctClass.addMethod(CtNewMethod.make("public int priority() {return 1;}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz) {" //
        + "  clear();" //
        + "}", ctClass));
  }
}
