/*
 * Gives map-based Weld contexts the same JrContext operations and deferred cleanup as the other
 * context processor, without a version check. Contextual ids are listed from a copy of
 * getContextualIds, and instances are read by id. Removal works only through stores that carry
 * JrAttributeBeanStore. A schedule call stores the reloader and time under the context's lock, and
 * the next two-argument get runs cleanUpContext once before its usual work.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.JrAttributeBeanStore;
import org.jboss.weld.JrContext;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

public class AbstractMapContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.context.api");
    cp.importPackage("org.jboss.weld.context.beanstore");

    ctClass.addInterface(cp.get(JrContext.class.getName()));
    // The HashSet copy detaches the iterator from the store, so cleanup can remove ids during the
    // walk. A null store yields an empty iterator.
    ctClass.addMethod(CtNewMethod.make(
      " public Iterator __contextualIdIterator() {" +
      "  BeanStore beanStore = getBeanStore();" +
      "  if (beanStore != null) {" +
      "    Set contextualIds = new HashSet(beanStore.getContextualIds());" +
      "    return contextualIds.iterator();" +
      "  } else {" +
      "    return Collections.EMPTY_LIST.iterator();" +
      "  }" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      " public ContextualInstance __getBeanInstance(String id) {" +
      "  return getBeanStore().get(id);" +
      "}", ctClass));
    
    // There is no map-backed branch here. A store that does not implement JrAttributeBeanStore
    // only logs a warning naming its class.
    ctClass.addMethod(CtNewMethod.make(
      " public void removeBeanInstance(String id) {" + 
      "  BeanStore beanStore = getBeanStore();" +
      "  if (beanStore instanceof " + JrAttributeBeanStore.class.getName() +") {" +
      "    ((" + JrAttributeBeanStore.class.getName() + ")beanStore).remove(id);" +
      "  } " + 
      "  else {" +
      "    Logger log = LoggerFactory.getLogger(\"Weld\");" +
      "    log.warn(\"Cannot remove bean from bean store {}\", beanStore.getClass().getName());" +
      "  }" +
      "}", ctClass));

    // Created without an initializer, so it is null until jrScheduleForCleanup sets it, and get
    // skips cleanup while it is null.
    ctClass.addField(new CtField(cp.get(WeldReloader.class.getName()), "_reloader", ctClass));
    ctClass.addField(CtField.make("private long _lastCleanup = 0L;", ctClass));
    ctClass.addField(CtField.make("private long _nextCleanup = 0L;", ctClass));

    // Synchronized on the context, the same monitor get locks. The pending test is _lastCleanup <
    // _nextCleanup: a schedule resets _lastCleanup, so a schedule after a cleanup, even in the same
    // millisecond, triggers one cleanup on the next get.
    ctClass.addMethod(CtNewMethod.make(
      " public synchronized void jrScheduleForCleanup(" + WeldReloader.class.getName() + " reloader) {" + 
      "  this._reloader = reloader;" +
      "  this._lastCleanup = 0L;" +
      "  this._nextCleanup = System.currentTimeMillis();" +
      "}", ctClass));
        
    CtClass[] params = cp.get(new String[]{ Contextual.class.getName(),
                                           CreationalContext.class.getName() });
    // If get(Contextual, CreationalContext) is not declared here, getDeclaredMethod throws
    // NotFoundException after the other members were already added.
    CtMethod getMethod = ctClass.getDeclaredMethod("get", params);
    
    //clean up the context on the first access after a cleanup was scheduled
    getMethod.insertBefore(
      "synchronized(this) {" +
      "  if (_reloader != null && (this._lastCleanup < this._nextCleanup)) {" +
      "    this._reloader.cleanUpContext(this);" +
      "    this._lastCleanup = System.currentTimeMillis();" +
      "  }" +
      "}");
  }

}
