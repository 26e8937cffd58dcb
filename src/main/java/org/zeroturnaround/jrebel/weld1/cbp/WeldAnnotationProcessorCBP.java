/*
 * Makes Weld's annotation processor drop a class's cached entry when that class is reloaded with
 * annotation changes. If the field named by getCacheFieldName is absent, the class is left alone.
 * Otherwise every constructor from getConstructors registers the instance as a class reload
 * listener, passed inside a WeakReference. The added onClassEvent then calls remove on that field
 * with the changed class. Its priority is 1000 above the listener default.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeldAnnotationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private static final Logger log = LoggerFactory.getLogger("Weld");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    String fieldName = getCacheFieldName();
    try{
      // The lookup serves only as an existence probe. A missing field is logged as Weld 1.1, and
      // processing stops before any change is made.
      ctClass.getDeclaredField(fieldName);
    }catch(NotFoundException e){
      log.info("Field " + fieldName + " not found, looks like it is Weld 1.1");
      return;
    }
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] cs = ctClass.getConstructors(); 
    for (int i=0; i<cs.length; i++) {
      // Passing a WeakReference instead of the instance means the reference handed over does not
      // itself keep the processor reachable.
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }
    
    ctClass.addMethod(CtNewMethod
      .make("" //
        + "public int priority() {" //
        + "  return ClassEventListener.PRIORITY_DEFAULT + 1000;" //
        + "}", ctClass));
    
    // The method returns early for load events and for reloads whose change types lack ANNOTATION.
    // Only reloads with annotation changes call remove, with the Class as the key.
    ctClass.addMethod(CtNewMethod
      .make("" //
        + "public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" //
        + "  if (eventType == ClassEventListener.EVENT_LOADED ||" //
        + "      !changeTypes.contains(ClassEventListener.ChangeType.ANNOTATION)) {" //
        + "    return;" //
        + "  }" //
        + "  " + fieldName + ".remove(clazz);" //
        + "}", ctClass));
  }

  /**
   * The field that caches injection targets by class.
   */
  protected String getCacheFieldName() {
    // Both the existence probe in process and the remove call in onClassEvent use this name, so
    // overriding it changes both.
    return "injectionTargets";
  }
}
