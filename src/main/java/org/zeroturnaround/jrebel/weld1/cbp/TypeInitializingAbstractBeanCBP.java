/*
 * Turns Weld's AbstractBean into a class-event listener and registers each bean's type for
 * hierarchy reload events once the type is known. addStubsToHierarchy must run first: it gives
 * AbstractBean the listener interface, and the cast in the injected initType code depends on that.
 * The processed class gains a static set that records which types are already registered.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TypeInitializingAbstractBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("java.util");
    
    addStubsToHierarchy(cp);

    // The field is static, so one set is shared by every instance of the processed class. The
    // synchronized wrapper makes add a single atomic step across threads.
    ctClass.addField(CtField
      .make(
        "private static Set _listeners = Collections.synchronizedSet(WeakUtil.createWeakHashSet());",
        ctClass));

    // Runs after initType so the type field is already set; the atomic add on the set means a type
    // shared by many beans is registered only once.
    ctClass.getDeclaredMethod("initType").insertAfter("" // 
      + "Class clazz = $0.type;" //
      + "if(_listeners.add(clazz)){" //
      + "  ReloaderFactory.getInstance().addHierarchyReloadListener(" //
      + "      clazz, ClassEventListenerUtil.bindContextClassLoader((org.zeroturnaround.javarebel.ClassEventListener) $0));" //
      + "}");
  }

  /**
   * This edits AbstractBean itself through the pool, not ctClass, so every bean subclass gains the
   * interface. At this level priority returns 1 and onClassEvent does nothing.
   */
  private void addStubsToHierarchy(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass cls = cp.get("org.jboss.weld.bean.AbstractBean");
    cls.addInterface(cp.get(ClassEventListener.class.getName()));
    cls.addMethod(CtNewMethod.make("public int priority() {return 1;}", cls));
    cls.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {}", cls));
  }
}
