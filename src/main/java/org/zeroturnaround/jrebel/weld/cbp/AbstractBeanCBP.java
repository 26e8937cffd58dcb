/*
 * Rewrites a Weld bean class with Javassist so that its metadata can be rebuilt after a class
 * reload. The bean class gains the JrReinitializableBean and ClassEventListener interfaces and a
 * volatile dirty flag. onClassEvent sets the flag, and checkAndReinitialize clears it and runs
 * reinitBean under a stop watch. reinitBean empties the three injection point sets and reruns the
 * name, scope, type and qualifier initialisers. isWeld11 decides whether those sets are built as
 * ArraySet or HashSet.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrReinitializableBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings name StopWatch, BeanManagerImpl, ArraySet and
    // HashSet without qualifying them.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrReinitializableBean.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));
    // Being volatile, a write made in onClassEvent is visible to a later read in
    // checkAndReinitialize on another thread.
    ctClass.addField(CtField.make("private volatile boolean isDirty = false;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isClassDirty() { " +
        " return isDirty;" +
        "}", ctClass));

    // Weld 1.1 uses ArraySet for the injection point sets, Weld 1.0 uses HashSet
    if (isWeld11(ctClass)) {
      // The new sets are empty and take only the old sizes as their initial capacity, so a bean
      // with 3 injection points gets an empty ArraySet(3), and no old entries are carried over.
      ctClass.addMethod(CtNewMethod.make("public void reinitBean() {" +
          " this.injectionPoints = new ArraySet(injectionPoints.size());" +
          " this.delegateInjectionPoints = new ArraySet(delegateInjectionPoints.size());" +
          " this.newInjectionPoints = new ArraySet(newInjectionPoints.size());" +
          " initName();" +
          " initScope();" +
          " initTypes();" +
          " initQualifiers();" +
          "}", ctClass));

    } else {
      ctClass.addMethod(CtNewMethod.make("public void reinitBean() {" +
          " this.injectionPoints = new HashSet(injectionPoints.size());" +
          " this.delegateInjectionPoints = new HashSet(delegateInjectionPoints.size());" +
          " this.newInjectionPoints = new HashSet(newInjectionPoints.size());" +
          " initName();" +
          " initScope();" +
          " initTypes();" +
          " initQualifiers();" +
          "}", ctClass));
    }

    // The flag is cleared before reinitBean runs, so if reinitBean throws, the bean stays clean
    // until the next reload event; the finally block stops the stop watch on every path.
    ctClass.addMethod(CtNewMethod.make("public void checkAndReinitialize() {" +
        " if (isDirty) {" +
        "   StopWatch swreinit = jrLog.createStopWatch(\"AbstractBean#reinitBean\");" +
        "   try {" +
        "     isDirty = false;" +
        "     jrLog.echo(\"Reconfiguring bean with name '\" + $0.name + \"' [\" + $0.type + \"]\");" +
        "     reinitBean();" +
        "   } finally {" +
        "     swreinit.stop();" +
        "   }" +
        " }" +
        "}", ctClass));

    // Exposes getBeanManager() with BeanManagerImpl as its return type
    ctClass.addMethod(CtNewMethod.make("public BeanManagerImpl getBeanManager() {" +
        " return super.getBeanManager();" +
        "}", ctClass));

    // Having this interface is what lets reload events arrive at onClassEvent; priority always
    // returns 0.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        " return 0;" +
        "}", ctClass));
    // isAssignableFrom is true when the reloaded class is the bean type itself or one of its
    // supertypes or interfaces, so reloading an interface the bean implements also marks the bean
    // dirty.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        " if (eventType == ClassEventListener.EVENT_RELOADED && clazz.isAssignableFrom($0.type)) {" +
        "   isDirty = true;" +
        " }" +
        "}", ctClass));
  }

  /**
   * Only the presence of a declared field named "services" is checked; the NotFoundException is
   * caught, so either way the result is a boolean and it is logged.
   */
  private boolean isWeld11(CtClass ctClass) throws NotFoundException {
    final String fieldName = "services";
    try {
      ctClass.getDeclaredField(fieldName);
      log.info("Field '{}' found, looks like it's Weld 1.1", fieldName);
      return true;
    } catch (NotFoundException e) {
      log.info("Field '{}' not found, looks like it's Weld 1.0: {}", fieldName, e.getMessage());
      return false;
    }

  }
}
