/*
 * Registers Weld beans as reload listeners for their bean class. AbstractBean first gains the
 * ClassEventListener interface and stub methods, so casting any bean to that interface in the
 * inserted code holds. After initType, the bean's type is added to a static set. Only when the
 * class was not yet present is the bean registered, with its context class loader bound. So only
 * the first bean whose type is initialized for a given class becomes its listener.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeInitializingAbstractBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("java.util");

    // Must run before the initType patch is compiled, since the inserted code casts $0 to
    // ClassEventListener.
    addStubsToHierarchy(cp);

    // Static set of classes that already have a listener, shared by all beans. Set.add returning
    // false is what prevents a second registration.
    ctClass.addField(CtField.make("private static Set _listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());", ctClass));
    
    // insertAfter reads $0.type after initType has returned normally.
    ctClass.getDeclaredMethod("initType").insertAfter(
            "Class clazz = $0.type;" +
            "if(_listeners.add(clazz)){" +
            "  ReloaderFactory.getInstance().addClassReloadListener(" +
            "      clazz, ClassEventListenerUtil.bindContextClassLoader((org.zeroturnaround.javarebel.ClassEventListener) $0));" +
            "}");
  }

  /**
   * Adds ClassEventListener to the interfaces of AbstractBean together with stub listener implementations,
   * so that every subclass can be registered as a listener and subclasses overriding the listener methods
   * still have them called.
   */
  private void addStubsToHierarchy(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass cls = cp.get("org.jboss.weld.bean.AbstractBean");
    cls.addInterface(cp.get(ClassEventListener.class.getName()));
    // Default priority of 1 for every bean unless a subclass overrides it.
    cls.addMethod(CtNewMethod.make("public int priority() {return 1;}", cls));
    // Empty default. A subclass that overrides it is called through normal virtual dispatch.
    cls.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {}", cls));
  }

}
