/*
 * Turns Weld's managed bean into a JrManagedBean that remembers the instances it creates and can
 * re-inject them. create records each returned instance together with its CreationalContext.
 * reinitBean rebuilds the post-construct, constructor and EE injection point data and sets the
 * dirty flag. jrReinject does nothing unless that flag is set. When it is, it reapplies
 * interceptors to each recorded instance, injects it again, and then clears the flag.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrManagedBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ManagedBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("java.lang.reflect");
        cp.importPackage("javax.enterprise.context.spi");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        ctClass.addInterface(cp.get(JrManagedBean.class.getName()));

        // Keys are the instances returned by create, and values are the CreationalContext that
        // create received as its first argument.
        ctClass.addField(CtField.make("private final Map _instances = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
        // volatile so that a flag set by reinitBean on one thread is seen by jrReinject on
        // another.
        ctClass.addField(CtField.make("private volatile boolean _dirty = false;", ctClass));

        // This empty method on the superclass lets the override's super.reinitBean() call compile.
        ctClass.getSuperclass().addMethod(CtNewMethod.make("public void reinitBean() {}", ctClass.getSuperclass()));
        // The superclass reinit runs first, then this bean's data is rebuilt. _dirty is set only
        // after all of that completes, so a failure leaves it unset.
        ctClass.addMethod(CtNewMethod.make("public void reinitBean() {" +
                                           "  super.reinitBean();" +
                                           "  initPostConstruct();" +
                                           "  initConstructor();" +
                                           "  initEEInjectionPoints();" +
                                           "  _dirty = true;" +
                                           "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("public boolean isDirty(){" +
                                           "  return _dirty;" +
                                           "}", ctClass));
        // Iterating a synchronizedMap requires holding its lock, hence the synchronized block. If
        // applyInterceptors returns a different object, the fields declared on the instance's own
        // class (not inherited ones) are copied from it onto the recorded instance. A failure on
        // one instance is logged and the loop moves on, and _dirty is cleared even when some
        // instances failed.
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
                "        LoggerFactory.getLogger(\"Weld\").warn(\"Inject/PostConstruct failed on '\" + $0 + \"' [\" + $0.type + \"]. Maybe wrong context, scope?\", e);" +
                "      }" +
                "    }" +
                "    LoggerFactory.getLogger(\"Weld\").info(\"Reinjected \" + _instances.size() + \" references to '\" + $0 + \"' [\" + $0.type + \"]\");" +
                "  }" +
                "  _dirty = false;" +
                "}", ctClass));

        // insertAfter runs only when create returns normally, so a failed creation is never
        // recorded. $_ is the returned instance and $1 its CreationalContext.
        ctClass.getDeclaredMethod("create").insertAfter("{" +
                "  _instances.put($_, $1);" +
                "}");
    }
}
