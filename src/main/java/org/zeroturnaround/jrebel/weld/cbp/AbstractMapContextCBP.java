/*
 * Makes a map-based Weld context implement JrContext and adds a deferred cleanup scheme, without
 * first checking for getBeanStore. Its contextual id iterator walks a copy of getContextualIds,
 * and removal works only on JrAttributeBeanStore stores. jrScheduleForCleanup records the reloader
 * and a timestamp under the instance lock. Under the same lock, the start of get(Contextual,
 * CreationalContext) runs the reloader's cleanUpContext once per schedule.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.JrAttributeBeanStore;
import org.jboss.weld.JrContext;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class AbstractMapContextCBP 
	extends JavassistClassBytecodeProcessor
{
    
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
        throws Exception
    {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.context.api");
        cp.importPackage("org.jboss.weld.context.beanstore");

        //
        // implement JrContext interface
        //
        ctClass.addInterface(cp.get(JrContext.class.getName()));

        {
            // The ids are copied into a new HashSet, so the returned iterator is unaffected when a
            // caller removes instances while iterating. A null bean store gives an empty iterator.
            CtMethod m = CtNewMethod.make(
                "public Iterator __contextualIdIterator() {" +
                "  BeanStore beanStore = getBeanStore();" +
                "  if (beanStore != null) {" +
                "    Set contextualIds = new HashSet(beanStore.getContextualIds());" +
                "    return contextualIds.iterator();" +
                "  } else {" +
                "    return Collections.EMPTY_LIST.iterator();" +
                "  }" +
                "}", ctClass);
            ctClass.addMethod(m);
        }

        {
            CtMethod m = CtNewMethod.make(
                "public ContextualInstance __getBeanInstance(String id) {" +
                "  return getBeanStore().get(id);" +
                "}", ctClass);
            ctClass.addMethod(m);
        }

        {
            // Only a store that implements JrAttributeBeanStore can drop an instance by id; any
            // other store just logs a warning with its class name.
            CtMethod m = CtNewMethod.make(
                "public void removeBeanInstance(String id) {" +
                "  BeanStore beanStore = getBeanStore();" +
                "  if (beanStore instanceof " + JrAttributeBeanStore.class.getName() + ") {" +
                "    ((" + JrAttributeBeanStore.class.getName() + ") beanStore).remove(id);" +
                "  } else {" +
                "    Logger log = LoggerFactory.getLogger(\"Weld\");" +
                "    log.warn(\"Cannot remove bean from bean store {}\", beanStore.getClass().getName());" +
                "  }" +
                "}", ctClass);
            ctClass.addMethod(m);
        }

        // The three fields are added before jrScheduleForCleanup and the get code are compiled,
        // since both reference them. _reloader starts as null, which the check in get relies on
        // before any schedule.
        ctClass.addField(new CtField(cp.get(WeldReloader.class.getName()), "_reloader", ctClass));
        ctClass.addField(CtField.make(
            "private long _lastCleanup = 0L;", ctClass));
        ctClass.addField(CtField.make(
            "private long _nextCleanup = 0L;", ctClass));

        // Synchronized on the instance, the same lock get takes, so the reloader and timestamp are
        // seen together. _lastCleanup is reset so a cleanup in the same millisecond still leaves
        // this schedule pending.
        CtMethod m = CtNewMethod.make(
                "public synchronized void jrScheduleForCleanup(" + WeldReloader.class.getName() + " reloader) {" +
                "  this._reloader = reloader;" +
                "  this._lastCleanup = 0L;" +
                "  this._nextCleanup = System.currentTimeMillis();" + 
                "}", ctClass);  
        ctClass.addMethod(m);

        CtClass[] args = cp.get(new String[] {
                Contextual.class.getName(), 
                CreationalContext.class.getName() 
        });
        CtMethod get = ctClass.getDeclaredMethod("get", args);
        // With a schedule at time 500, _lastCleanup is 0 and _nextCleanup is 500, so the first get
        // after it cleans up and sets _lastCleanup to the current time. Further gets find it no
        // longer below _nextCleanup and skip cleanup until the next schedule.
        get.insertBefore(
                "synchronized(this) {" +
                "  if (_reloader != null && (this._lastCleanup < this._nextCleanup)) {" +
                "    this._reloader.cleanUpContext(this);" +
                "    this._lastCleanup = System.currentTimeMillis();" +
                "  }" + 
                "}");
    }
    
}
