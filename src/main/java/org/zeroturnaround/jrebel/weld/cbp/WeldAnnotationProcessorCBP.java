/*
 * Turns the processed class into a JRebel class-event listener, but only when it declares an
 * injectionTargets field; without that field it only logs and returns. Each new instance registers
 * itself as a reload listener. On each reload event the reloaded Class is removed from
 * injectionTargets.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WeldAnnotationProcessorCBP extends JavassistClassBytecodeProcessor {
  
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Weld");
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    String fieldName = "injectionTargets";
    try {
      // A missing field stops processing before any interface, constructor code or method is
      // added.
      ctClass.getDeclaredField(fieldName);
    } catch (NotFoundException e) {
      LOG.log("Field " + fieldName + " not found, looks like it is Weld 1.1");
      return;
    }
    
    // Implementing ClassEventListener is what allows instances to be passed to
    // addClassReloadListener; priority and onClassEvent below supply its methods.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // The code runs at the end of every constructor, where $0 is the new instance, and registers
      // it through a WeakReference.
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }
    
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT + 1000;" +
        "}", ctClass));
    
    // Events other than EVENT_RELOADED are ignored.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  if (eventType != ClassEventListener.EVENT_RELOADED) return; " +
        "  injectionTargets.remove(clazz);" +
        "}", ctClass));
    
  }
}
