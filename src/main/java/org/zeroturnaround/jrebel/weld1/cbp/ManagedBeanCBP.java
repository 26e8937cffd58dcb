/*
 * Adds reload support to managed beans. The calls must come in order: create() records each
 * returned instance with its creational context, reinitBean() re-initialises the bean and sets
 * _dirty, and jrReinject() then reinjects every recorded instance and clears _dirty. A
 * jrReinject() call while _dirty is false returns at once, so a second call without another
 * reinitBean() does nothing. Empty reinitBean() and jrCleanupFromBeanStore() are placed on the
 * superclass so the added code can call them.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrManagedBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldUtil;

/**
 * - Implement JrManagedBean.
 * - Track all created instances needing reinjection.
 * - reinitBean() updates qualifiers, post construct, constructor and EE injection points.
 * - jrReinject() reinjects the tracked instances.
 */
public class ManagedBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("javax.enterprise.context.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrManagedBean.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass));
    // Maps each created instance to its CreationalContext. jrReinject() also locks this map while
    // iterating, as a synchronized map's iterator requires.
    ctClass.addField(CtField.make("private final Map _instances = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
    // Volatile, so a flag set by reinitBean() on one thread is seen by jrReinject() on another.
    ctClass.addField(CtField.make("private volatile boolean _dirty = false;", ctClass));

    // These empty bodies let super.reinitBean() and the jrCleanupFromBeanStore() call in the
    // method below compile.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void reinitBean() {}", ctClass.getSuperclass()));
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void jrCleanupFromBeanStore() {}", ctClass.getSuperclass()));

    // Qualifiers are captured before super.reinitBean() so that a change can be detected. The
    // constructor is compared by its toString() before and after initConstructor(), so any change
    // in that text triggers jrCleanupFromBeanStore(). _dirty is set only after all
    // re-initialisation steps have returned, so jrReinject() skips its work when any step throws.
    ctClass.addMethod(CtNewMethod.make(
        "public void reinitBean() {" +
        "  Set oldQualifiers = getQualifiers();" +
        "  super.reinitBean();" +

        // Qualifiers have changed, so the injection points are marked dirty
        "  if (!oldQualifiers.equals(getQualifiers())) {" +
        "    jrLogger.info(\"Qualifiers changed of {} from {}\", this, oldQualifiers);" +
        "    " + WeldUtil.class.getName() + ".markInjectionPointDirty(this, oldQualifiers);" +
        "  }" +
        "  initPostConstruct();" +

        // If the constructor has changed, the bean is cleaned up from the bean store
        "  String constructorOld = getConstructor().toString();" +
        "  initConstructor();" +
        "  String constructorNew = getConstructor().toString();" +
        "  if (!constructorOld.equals(constructorNew)) {" +
        "    jrCleanupFromBeanStore();" +
        "  }" +
        "  initEEInjectionPoints();" +
        "  _dirty = true;" +
        "}", ctClass));

    // Reports whether reinitBean() has run since the last jrReinject().
    ctClass.addMethod(CtNewMethod.make("public boolean isDirty(){" +
                                         "  return _dirty;" +
                                         "}", ctClass));

    // For each recorded instance of a bean with interceptors, applyInterceptors() is called first.
    // If it returns a different object, each field declared directly on the instance's class is
    // copied from that object into the recorded one, and the injection target then reinjects the
    // recorded instance. A failure is logged per instance and the loop goes on. _dirty is cleared
    // after the loop even when some instances failed.
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
        "  if (!_dirty)" +
        "    return;" +
        "  synchronized(_instances) {" +
        "    for (Iterator i = _instances.entrySet().iterator(); i.hasNext(); ) {" +
        "      Map$Entry me = (Map$Entry) i.next();" +
        "      Object o = me.getKey();" +
        "      CreationalContext cc = (CreationalContext) me.getValue();" +
        "      try {" +
        "        if (hasInterceptors()) {" +
        "          Object n = applyInterceptors(o, cc);" +
        "          if (n != o) {" +
        "            Field[] fs = o.getClass().getDeclaredFields();" +
        "            for (int j = 0; j < fs.length; j++) {" +
        "              ReflectionUtil.setFieldValue(o, fs[j].getName(), ReflectionUtil.getFieldValue(n, fs[j].getName()));" +
        "            }" +
        "          }" +
        "        }" +
        "        getInjectionTarget().inject(o, cc);" +
        "      } catch (Exception e) {" +
        "        jrLogger.warn(\"Inject/PostConstruct failed on '\" + $0 + \"' [\" + $0.type + \"]. Maybe wrong context, scope?\", e);" +
        "      }" +
        "    }" +
        "    jrLogger.info(\"Reinjected \" + _instances.size() + \" references to '\" + $0 + \"' [\" + $0.type + \"]\");" +
        "  }" +
        "  _dirty = false;" +
        "}", ctClass));
    // $_ is the instance create() returns and $1 its creational context. insertAfter code runs
    // only on a normal return, so a creation that throws records nothing.
    ctClass.getDeclaredMethod("create").insertAfter("{" +
                                                      "  _instances.put($_, $1);" +
                                                      "}");
  }
}
