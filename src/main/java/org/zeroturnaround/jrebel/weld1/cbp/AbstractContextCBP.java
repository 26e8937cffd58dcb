/*
 * Makes a Weld context a JrContext whose stored bean instances can be listed, read, removed and
 * cleaned up after a reload. jrScheduleForCleanup records a WeldReloader and the current time. The
 * next get(Contextual, CreationalContext) sees the pending schedule and hands the context to the
 * reloader's cleanUpContext before the normal lookup. All of these go through getBeanStore, so a
 * class without that method is left as loaded, with only a log entry.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.JrAttributeBeanStore;
import org.jboss.weld.JrContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

public class AbstractContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");

    // Returning here, before any field or interface is added, leaves such a class untouched.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getBeanStore")) {
      log.info("Method 'getBeanStore' not found, looks like it's Weld <= 1.0");
      return;
    }

    // _reloader stays null until a schedule call, and get skips cleanup while it is null.
    ctClass.addField(CtField.make("private " + WeldReloader.class.getName() + " _reloader = null;", ctClass));
    ctClass.addField(CtField.make("private long _lastCleanup = 0L;", ctClass));
    // Both timestamps start at 0, so the pending test 0 < 0 is false until the first schedule.
    ctClass.addField(CtField.make("private long _nextCleanup = 0L;", ctClass));

    implementJrContext(cp, ctClass);

    CtClass[] params = cp.get(new String[]{ Contextual.class.getName(),
                                           CreationalContext.class.getName() });
    // Only the two-argument get overload is instrumented. If it is not declared here,
    // NotFoundException ends processing after the JrContext methods were already added.
    CtMethod getMethod = ctClass.getDeclaredMethod("get", params);
    
    //clean up the context on the first access after a cleanup was scheduled
    getMethod.insertBefore(
      "synchronized (this) {" +
      "  if (_reloader != null && (this._lastCleanup < this._nextCleanup)) {" +
      "    this._reloader.cleanUpContext(this);" +
      "    this._lastCleanup = System.currentTimeMillis();" +
      "  }" +
      "}");
  }
  
  private void implementJrContext(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    
    ctClass.addInterface(cp.get(JrContext.class.getName()));
    // Returns the store's own iterator, or an empty one for a null store, so callers get an
    // iterator in both cases.
    ctClass.addMethod(CtNewMethod.make(
      " public Iterator __contextualIdIterator() {" +
      "  BeanStore beanStore = getBeanStore();" +
      "  if (beanStore != null) {" +
      "    return beanStore.iterator();" +
      "  } else {" +
      "    return Collections.EMPTY_LIST.iterator();" +
      "  }" +
      "}", ctClass));
    
    // Removal is chosen by store type. Map-backed stores are tried first, then stores that
    // implement JrAttributeBeanStore, which the bean-store processors in this package add. Any
    // other store only logs a warning naming its class.
    ctClass.addMethod(CtNewMethod.make(
      " public void removeBeanInstance(String id) {" + 
      "  BeanStore beanStore = getBeanStore();" +
      "  if (beanStore instanceof AbstractMapBackedBeanStore) {" +
      "    ((AbstractMapBackedBeanStore)beanStore).remove(id);" +
      "  } " +
      "  else if (beanStore instanceof " + JrAttributeBeanStore.class.getName() +") {" +
      "    ((" + JrAttributeBeanStore.class.getName() + ")beanStore).remove(id);" +
      "  } " +
      "  else {" +
      "    Logger log = LoggerFactory.getLogger(\"Weld\");" +
      "    log.warn(\"Cannot remove bean from bean store {}\", beanStore.getClass().getName());" +
      "  }" +
      "}", ctClass));

    // Unlike the iterator method, this calls get on getBeanStore() directly, so a bean store must
    // be present.
    ctClass.addMethod(CtNewMethod.make(
      " public ContextualInstance __getBeanInstance(String id) {" + 
      "  return getBeanStore().get(id);" +
      "}", ctClass));
    
    // Synchronized on the same monitor as the check in get. Example: cleanup ran at 1000, a
    // schedule at 1500 (or still at 1000) resets _lastCleanup, so 0 < 1500 and the next get cleans
    // up and sets _lastCleanup to at least 1500.
    ctClass.addMethod(CtNewMethod.make(
      " public synchronized void jrScheduleForCleanup(" + WeldReloader.class.getName() + " reloader) {" + 
      "  this._reloader = reloader;" +
      "  this._lastCleanup = 0L;" +
      "  this._nextCleanup = System.currentTimeMillis();" +
      "}", ctClass));
  }

}
