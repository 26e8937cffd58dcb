/*
 * Instruments inject() so that, before the original body runs, it resolves the bean for this
 * injection point and compares it with the bean last recorded for the same target object and
 * field. If they are the same instance, inject() returns early and the field is not written again.
 * Records live in a static synchronized map added to the class, from target object to a HashMap of
 * field key to WeakReference of the bean. The inserted code varies with whether DecoratorProxy
 * exists and whether WeldClassImpl declares isModified().
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Collects the beans that were injected for each injection point and only reinjects a field if its bean has changed.
 */
public class FieldInjectionPointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imported so that the short class names in the field and in the inserted source below
    // compile.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.bean.proxy");
    cp.importPackage("org.jboss.weld.interceptor.util.proxy");
    cp.importPackage("org.jboss.weld.introspector");
    cp.importPackage("org.jboss.weld.introspector.jlr");
    cp.importPackage("org.jboss.interceptor.util");
    cp.importPackage("org.jboss.interceptor.util.proxy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // One map shared by all instances of the processed class. Its values are per-target HashMaps.
    // Only the outer map is wrapped as synchronized.
    ctClass.addField(CtField.make("private static final Map __jrBeansAtInjectionTime = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));

    // By default, unless this point is a delegate, the instance in $1 is unwrapped with
    // InterceptionUtils.getRawInstance(), so a proxy is recorded under its raw instance.
    String unwrapProxy = "if (!isDelegate()) target = InterceptionUtils.getRawInstance($1);";

    if (cp.getOrNull("org.jboss.weld.bean.proxy.DecoratorProxy") != null) {
      // When DecoratorProxy is available, a TargetInstanceProxy that is not a DecoratorProxy is
      // replaced by its target instance. Any other argument is kept as it is.
      unwrapProxy = "if (!($1 instanceof DecoratorProxy) && $1 instanceof TargetInstanceProxy)  target = ((TargetInstanceProxy) $1).getTargetInstance();";
    }

    // Check if the WeldClassImpl supports the isModified functionality.
    // If so we use it, if not we fall back to only treating the declaring type as modified when it is an instance of JrWeldClassImpl and
    // has been overridden (non null annotated type).
    final boolean hasIsModifiedMethod = JavassistUtil.hasDeclaredMethod(cp, "org.jboss.weld.introspector.jlr.WeldClassImpl", "isModified", null);

    // The inserted code first asks the reloader to check the field's Java class. After that, the
    // code runs only when the cacheable field is true, or always if there is no such field. $2 is
    // the argument that getBeans() and resolve() are called on. For an unmodified declaring type
    // the key is Type#field, for example com.a.Foo#bar. For a modified one the original declaring
    // class name goes in parentheses, giving com.a.Foo(com.a.Foo)#bar. A field that is not a
    // WeldFieldImpl uses its identity string there instead.
    CtMethod m = ctClass.getDeclaredMethod("inject");
    // The early return skips the original body only when a record exists, the resolved bean is
    // non-null and the stored WeakReference still points to that same instance. Otherwise a
    // non-null bean is recorded under the key, creating the per-target map on first use, and the
    // original injection proceeds. A null bean is neither compared nor recorded.
    m.insertBefore("" +
      "  ReloaderFactory.getInstance().checkAndReload(field.getJavaClass());" +
      (JavassistUtil.hasDeclaredField(ctClass, "cacheable") ? "if (this.cacheable) {" : "{") +
      "  Object target = $1;" +
      unwrapProxy +
      "  Bean bean = $2.resolve($2.getBeans($0));" +
      "  Map beansByField = __jrBeansAtInjectionTime.get(target);" +
      "  String fieldKey = null;" +
      "  boolean isModified = false;" +
      (hasIsModifiedMethod ? "isModified = delegate().getDeclaringType().isModified();" : "isModified = field.getDeclaringType() instanceof JrWeldClassImpl && ((JrWeldClassImpl)field.getDeclaringType()).__getAnnotatedType() != null;") +
      "  if (!isModified) {" +
      "    fieldKey = delegate().getDeclaringType().getName() + \"#\" + delegate().getName();" +
      "  } else {" +
      "    String originalClassName = \"\";" +
      "    if (this.field instanceof WeldFieldImpl) {" +
      "      originalClassName = ((WeldFieldImpl) this.field).getDelegate().getDeclaringClass().getName();" +
      "    } else {" +
      "      LoggerFactory.getLogger(\"" + "Weld" + "\").warn(\"this.field ({})" +
      " in not an instance of WeldFieldImpl.\", this.field.getClass());" +
      "      originalClassName = MiscUtil.identityToString(this.field);" +
      "    }" +
      "    fieldKey = delegate().getDeclaringType().getName() + \"(\" + originalClassName  + \")\" + \"#\" + delegate().getName();" +
      "  }" +
      "  if (beansByField != null && bean != null) {" +
      "    WeakReference ref = (WeakReference) beansByField.get(fieldKey);" +
      "    if (ref != null && bean == ref.get()) {" +
        "      LoggerFactory.getLogger(\"" + "Weld" + "\").info(\"Not reinjecting {}.{} because the bean hasn't changed\", MiscUtil.identityToString(target), fieldKey);" +
      "      return;" +
      "    }" +
      "  }" +
      "  if (bean != null) {" +
      "    if (beansByField == null) {" +
      "      beansByField = new HashMap();" +
      "      __jrBeansAtInjectionTime.put(target, beansByField);" +
      "    }" +
      "    beansByField.put(fieldKey, new WeakReference(bean));" +
      "  }" +
      "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached output is kept apart by whether DecoratorProxy is present, because that choice
    // decides which unwrapping code was inserted.
    return CachingPolicy.keyOnClasses(cp, new String[]{"org.jboss.weld.bean.proxy.DecoratorProxy"});
  }

}
