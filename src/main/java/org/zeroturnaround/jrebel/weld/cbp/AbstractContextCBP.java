/*
 * Instruments a Weld context class that declares getBeanStore so that it implements JrContext,
 * which lets a reloader list, read and remove the context's bean instances by contextual id.
 * Cleanup is deferred: jrScheduleForCleanup stores the reloader and a timestamp, and the start of
 * get(Contextual, CreationalContext) runs the reloader's cleanUpContext once per schedule. Three
 * added fields carry that state between the two methods, and both methods synchronize on the
 * context instance.
 */
package org.zeroturnaround.jrebel.weld.cbp;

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
import org.zeroturnaround.jrebel.weld.WeldReloader;

public class AbstractContextCBP 
	extends CacheAwareJavassistClassBytecodeProcessor
{
    private static final Logger log = LoggerFactory.getLogger("Weld");
    
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
        throws Exception
    {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.context.api");
        cp.importPackage("org.jboss.weld.context.beanstore");

        // The generated methods call getBeanStore and could not compile without it, so the class
        // is returned untouched, with neither the interface nor the cleanup hook.
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "getBeanStore")) {
            log.info("Method 'getBeanStore' not found, looks like it's Weld <= 1.0");
            return;
        }

        //
        // add member fields
        //
        ctClass.addField(CtField.make(
            "private " + WeldReloader.class.getName() + " _reloader = null;", ctClass));
        // A pending schedule is marked by _lastCleanup being below _nextCleanup. Both start at 0,
        // so no cleanup runs before jrScheduleForCleanup is first called.
        ctClass.addField(CtField.make(
            "private long _lastCleanup = 0L;", ctClass));
        ctClass.addField(CtField.make(
            "private long _nextCleanup = 0L;", ctClass));
            
        //
        // implement JrContext interface
        //
        implementJrContext(cp, ctClass);

        //
        // instrument get method to perform cleanup occasionally
        //
        CtClass[] args = cp.get(new String[] {
                Contextual.class.getName(),
                CreationalContext.class.getName()
        });

        // Picks the two-argument get overload by its parameter types; if the class lacks it,
        // NotFoundException ends processing.
        CtMethod get = ctClass.getDeclaredMethod("get", args);
        // Worked case: a schedule at time 1000 sets _lastCleanup to 0 and _nextCleanup to 1000.
        // The next get sees 0 < 1000, cleans up and stores the current time in _lastCleanup, so
        // later gets skip cleanup while that time is not below _nextCleanup. The check runs ahead
        // of get's own body, so that same call already works on the cleaned context.
        get.insertBefore(
            "synchronized (this) {" + 
            "  if (_reloader != null && (this._lastCleanup < this._nextCleanup)) {" +
            "    this._reloader.cleanUpContext(this);" +
            "    this._lastCleanup = System.currentTimeMillis();" + 
            "  }" +
            "}");
    }

    /**
     * The fields must exist before this runs, because jrScheduleForCleanup is compiled from source
     * that assigns them.
     */
    private void implementJrContext(ClassPool cp, CtClass ctClass)
        throws NotFoundException, CannotCompileException
    {
        ctClass.addInterface(cp.get(JrContext.class.getName()));

        {
            // Gives the bean store's own iterator, or an empty one when there is no bean store, so
            // callers never get null.
            CtMethod m = CtNewMethod.make(
                "public Iterator __contextualIdIterator() {" +
                "  BeanStore beanStore = getBeanStore();" +
                "  if (beanStore != null) {" +
                "    return beanStore.iterator();" +
                "  } else {" +
                "    return Collections.EMPTY_LIST.iterator();" +
                "  }" +
                "}", ctClass);
            ctClass.addMethod(m);
        }

        {
            // Two kinds of store can remove by id: AbstractMapBackedBeanStore, and stores turned
            // into JrAttributeBeanStore by the bean store processors. Any other store only logs a
            // warning, and the instance stays.
            CtMethod m = CtNewMethod.make(
                "public void removeBeanInstance(String id) {" +
                "  BeanStore beanStore = getBeanStore();" +
                "  if (beanStore instanceof AbstractMapBackedBeanStore) {" +
                "    ((AbstractMapBackedBeanStore) beanStore).remove(id);" +
                "  } else if (beanStore instanceof " + JrAttributeBeanStore.class.getName() + ") {" +
                "    ((" + JrAttributeBeanStore.class.getName() + ") beanStore).remove(id);" +
                "  } else {" +
                "    Logger log = LoggerFactory.getLogger(\"Weld\");" +
                "    log.warn(\"Cannot remove bean from bean store {}\", beanStore.getClass().getName());" +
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
            // Scheduling only records the reloader and a timestamp, and resets _lastCleanup so a
            // cleanup in the same millisecond still leaves this one pending. The cleanup itself
            // runs on the next get call.
            CtMethod m = CtNewMethod.make(
                    "public synchronized void jrScheduleForCleanup(" + WeldReloader.class.getName() + " reloader) {" +
                    "  this._reloader = reloader;" +
                    "  this._lastCleanup = 0L;" +
                    "  this._nextCleanup = System.currentTimeMillis();" + 
                    "}", ctClass);
            ctClass.addMethod(m);
        }
    }
}
