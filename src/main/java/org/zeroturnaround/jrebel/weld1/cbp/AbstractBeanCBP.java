/*
 * Rewrites the processed bean class so it can be re-initialised after a reload. It adds a volatile
 * dirty flag, which the added onClassEvent listener sets. Callers use checkAndReinitialize, which
 * clears the flag and runs reinitBean when it is set. reinitBean replaces the three
 * injection-point sets with new ones built from the old sizes, then re-runs the name, scope, type
 * and qualifier init methods. The set class chosen depends on whether a 'services' field is
 * declared.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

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

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrReinitializableBean.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));
    // The flag is volatile so a value set by the class-event thread is seen by the thread calling
    // checkAndReinitialize. It starts false, so nothing is re-initialised until an event arrives.
    // checkAndReinitialize clears the flag before reinitBean runs, so an event arriving mid-reinit
    // sets it again and causes another pass on the next check.
    ctClass.addField(CtField.make("private volatile boolean isDirty = false;", ctClass));

    //isClassDirty
    ctClass.addMethod(CtNewMethod.make("public boolean isClassDirty() { " +
      " return isDirty;" +
      "}"
      , ctClass));
    //reinitBean
    if (isWeld11(ctClass)) {
      // The Weld 1.1 branch, taken when a 'services' field is declared, rebuilds the
      // injection-point sets as ArraySet. The init calls then recompute metadata from the possibly
      // reloaded class.
      ctClass.addMethod(CtNewMethod.make("public void reinitBean() { " +
        " this.injectionPoints = new ArraySet(injectionPoints.size());" +
        " this.delegateInjectionPoints = new ArraySet(delegateInjectionPoints.size());" +
        " this.newInjectionPoints = new ArraySet(newInjectionPoints.size());" +
        " initName();" +
        " initScope();" +
        " initTypes();" +
        " initQualifiers();" +
      "}"
      , ctClass));

    } else {
      // HashSet(int) creates an empty set with that initial capacity, so previously collected
      // injection points are discarded.
      ctClass.addMethod(CtNewMethod.make("public void reinitBean() { " +
        " this.injectionPoints = new HashSet(injectionPoints.size());" +
        " this.delegateInjectionPoints = new HashSet(delegateInjectionPoints.size());" +
        " this.newInjectionPoints = new HashSet(newInjectionPoints.size());" +
        " initName();" +
        " initScope();" +
        " initTypes();" +
        " initQualifiers();" +
      "}"
      , ctClass));

    }
    //checkAndReinitialize
    ctClass.addMethod(CtNewMethod.make("public void checkAndReinitialize() {" +
        " if (isDirty) {" +
        "  StopWatch swreinit = jrLog.createStopWatch(\"AbstractBean#reinitBean\");" +
        "  try {" +
        "    isDirty = false;" +
        "    jrLog.info(\"Reconfiguring bean with name '\" + $0.name + \"' [\" + $0.type + \"]\");" +
        "    reinitBean();" +
        "  } finally {" +
        "    swreinit.stop();" +
        "  }" +
        " }"
        + "}"
      , ctClass));

    //getBeanManager
    ctClass.addMethod(CtNewMethod.make("public BeanManagerImpl getBeanManager() {" +
      " return super.getBeanManager();" +
      "}"
      , ctClass));

    //implement ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // priority and onClassEvent complete ClassEventListener. onClassEvent marks the bean dirty for
    // any non-load event whose class is the bean type or a supertype of it. For example, an event
    // for an interface the bean implements sets the flag.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      " return 0;" +
      "}"
      , ctClass));
    //onClassEvent
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
      " if (eventType != ClassEventListener.EVENT_LOADED && clazz.isAssignableFrom($0.type)) {" +
      "   isDirty = true;" +
      " }" +
      "}"
      , ctClass));
   
  }
  
  /**
   * Detects the version by looking up a declared 'services' field. The NotFoundException for an
   * absent field is caught and reported as false, the Weld 1.0 case.
   */
  private boolean isWeld11(CtClass ctClass) throws NotFoundException {
    String fieldName = "services";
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
