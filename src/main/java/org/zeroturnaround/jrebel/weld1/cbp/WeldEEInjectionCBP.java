/*
 * Makes a Weld EE injection helper follow class reloads and rebuild its injection points before
 * the next inject. createWeldEEInjection keeps the bean argument in a WeakReference and registers
 * the instance's listener on the component class hierarchy. onClassEvent marks the instance dirty
 * when a change is more than a method body. inject then builds a new helper and copies its
 * injectable fields and methods into this one's lists.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeldEEInjectionCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.jboss.as.weld.injection");

    ctClass.addField(CtField.make(
            ""
                    + "private WeakReference source = null;",
            ctClass
    ));

    // The listener that createWeldEEInjection registers; WeakUtil.weakCEL builds it from this
    // instance.
    ctClass.addField(CtField.make(
            ""
                    + "private final ClassEventListener cel = WeakUtil.weakCEL(this);",
            ctClass
    ));


    ctClass.addField(CtField.make(
            ""
                    + "private boolean dirty = false;",
            ctClass
    ));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The priority is eleven above ClassEventListener.PRIORITY_DEFAULT.
    ctClass.addMethod(CtNewMethod.make(
            ""
                    + "public int priority() {"
                    + "  return ClassEventListener.PRIORITY_DEFAULT + 11;"
                    + "}",
            ctClass
    ));

    // Any change set that lacks ONLY_BODY sets dirty, including an empty set; a set containing
    // ONLY_BODY leaves dirty unchanged.
    ctClass.addMethod(CtNewMethod.make(""
            + "public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {"
            + "  if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {"
            + "    dirty = true;"
            + "  }"
            + "}",
            ctClass));

    // dirty is cleared before the rebuild. The temporary helper's listener is removed at once,
    // because the patched factory registered it and only its lists are wanted. The existing lists
    // are cleared and refilled in place rather than replaced.
    ctClass.getDeclaredMethod("inject").insertBefore(
            ""
                    + "if (dirty) {"
                    + "  LoggerFactory.getLogger(\"Weld\").trace(\"Weld injection, based on {} and {}\", componentClass, source.get());"
                    + "  dirty = false;"
                    + "  WeldEEInjection injection = createWeldEEInjection(componentClass, (Bean)source.get(), beanManager);"
                    + "  ReloaderFactory.getInstance().removeClassReloadListener(injection.cel);"
                    + "  injectableFields.clear();"
                    + "  injectableFields.addAll(injection.injectableFields);"
                    + "  injectableMethods.clear();"
                    + "  injectableMethods.addAll(injection.injectableMethods);"
                    + "}"
    );

    // $_ is the newly returned helper and $2 the factory's second argument, so each created helper
    // remembers its bean and listens on its componentClass hierarchy.
    ctClass.getDeclaredMethod("createWeldEEInjection").insertAfter(""
            + "$_.source = new WeakReference($2);"
            + "ReloaderFactory.getInstance().addHierarchyReloadListener($_.componentClass, $_.cel);"
    );
  }
}
