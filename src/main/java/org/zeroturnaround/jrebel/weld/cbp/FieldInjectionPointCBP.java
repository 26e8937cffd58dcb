/*
 * Patches the inject method of a Weld field injection point so that injecting the same bean twice
 * into the same target is skipped. Before the original body runs, the inserted code asks the
 * reloader to check the field's class and unwraps a proxied target. It then resolves the bean and
 * builds a key from the declaring type and field name. Each injection is remembered in a static
 * map: target, then field key, then a WeakReference to the bean. If the stored reference still
 * points to the identical bean, the inserted code returns and the original injection is skipped.
 * Otherwise the entry is replaced and injection proceeds.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FieldInjectionPointCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the source strings below against imported packages only, so every simple
    // name they use (Map, WeakReference, Bean, InterceptionUtils, LoggerFactory and others) needs
    // its package imported here first.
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

    // Shared by every instance of the patched class. Each key is an injection target, and its
    // value is a HashMap from field key to WeakReference of the bean last injected there.
    ctClass.addField(CtField.make("private static final Map __jrBeansAtInjectionTime = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));

    // $1 is inject's first argument, the instance being injected. By default the raw instance
    // behind interception proxies is used as the map key, except for delegate injection points.
    String unwrapProxy = "if (!isDelegate()) target = InterceptionUtils.getRawInstance($1);";
    // When DecoratorProxy exists, only a TargetInstanceProxy that is not a DecoratorProxy is
    // unwrapped. A decorator proxy therefore stays the map key itself.
    if (cp.getOrNull("org.jboss.weld.bean.proxy.DecoratorProxy") != null) {
      unwrapProxy = "if (!($1 instanceof DecoratorProxy) && $1 instanceof TargetInstanceProxy)  target = ((TargetInstanceProxy) $1).getTargetInstance();";
    }

    // Selects how the inserted code decides whether the declaring type is a modified one. It calls
    // isModified when WeldClassImpl declares it. Otherwise a JrWeldClassImpl declaring type with a
    // non-null annotated type counts as modified.
    boolean hasIsModifiedMethod =  JavassistUtil.hasDeclaredMethod(cp, "org.jboss.weld.introspector.jlr.WeldClassImpl", "isModified", null);

    // insertBefore places this code at the start of inject, so its return skips the original
    // injection entirely. $0 is this injection point, and $2 is the second argument, used to look
    // up and resolve the bean. The reload check runs before the cacheable test, so it happens on
    // every call. If a cacheable field exists, tracking only happens when it is true; otherwise
    // the braces just scope the locals. Example keys: an unmodified type Foo with field svc gives
    // "Foo#svc"; a modified one gives "Foo(OrigFoo)#svc". A null bean is neither compared nor
    // stored.
    CtMethod m = ctClass.getDeclaredMethod("inject");
    m.insertBefore(new StringBuilder().
            append("  ReloaderFactory.getInstance().checkAndReload(field.getJavaClass());").
            append(JavassistUtil.hasDeclaredField(ctClass, "cacheable") ? "if (this.cacheable) {" : "{").
            append("  Object target = $1;").
            append(unwrapProxy).
            append("  Bean bean = $2.resolve($2.getBeans($0));" +
                    "  Map beansByField = __jrBeansAtInjectionTime.get(target);" +
                    "  String fieldKey = null;" +
                    "  boolean isModified = false;").
            append(hasIsModifiedMethod ? "isModified = delegate().getDeclaringType().isModified();" :
                                         "isModified = field.getDeclaringType() instanceof JrWeldClassImpl && ((JrWeldClassImpl)field.getDeclaringType()).__getAnnotatedType() != null;").

            append("  if (!isModified) {" +
                    "    fieldKey = delegate().getDeclaringType().getName() + \"#\" + delegate().getName();" +
                    "  } else {" +
                    "    String originalClassName = \"\";" +
                    "    if (this.field instanceof WeldFieldImpl) {" +
                    "      originalClassName = ((WeldFieldImpl) this.field).getDelegate().getDeclaringClass().getName();" +
                    "    } else {" +
                    "      LoggerFactory.getLogger(\"" + "Weld" + "\").warn(\"this.field ({}) in not an instance of WeldFieldImpl.\", this.field.getClass());" +
                    "      originalClassName = MiscUtil.identityToString(this.field);" +
                    "    }" +
                    "    fieldKey = delegate().getDeclaringType().getName() + \"(\" + originalClassName  + \")\" + \"#\" + delegate().getName();" +
                    "  }" +
                    "  if (beansByField != null && bean != null) {" +
                    "    WeakReference ref = (WeakReference) beansByField.get(fieldKey);" +
                    "    if (ref != null && bean == ref.get()) {" +
                    "      LoggerFactory" +
                    ".getLogger(\"" +
                    "Weld" +
                    "\").info(\"Not reinjecting {}.{} because the bean hasn't changed\", MiscUtil.identityToString(target), fieldKey);" +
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
                    "}").toString()
    );
  }

}
