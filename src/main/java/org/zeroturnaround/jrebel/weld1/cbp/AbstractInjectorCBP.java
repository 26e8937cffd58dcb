package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Drops the cached injection target of a class whose annotations changed, so the next inject
 * builds it anew. Weld 1.1 counterpart of WeldAnnotationProcessorCBP.
 */
public class AbstractInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] cs = ctClass.getConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    ctClass.addMethod(CtNewMethod
      .make("" //
        + "public int priority() {" //
        + "  return ClassEventListener.PRIORITY_DEFAULT + 1000;" //
        + "}", ctClass));

    ctClass.addMethod(CtNewMethod
      .make("" //
        + "public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" //
        + "  if (eventType == ClassEventListener.EVENT_LOADED ||" //
        + "      !changeTypes.contains(ClassEventListener.ChangeType.ANNOTATION)) {" //
        + "    return;" //
        + "  }" //
        + "  cache.remove(clazz);" //
        + "}", ctClass));
  }
}
