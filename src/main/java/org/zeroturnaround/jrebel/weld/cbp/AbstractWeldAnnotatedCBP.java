/*
 * Rewrites a Weld annotated-type class with Javassist so that its metadata can be marked stale
 * when its Java class is reloaded, and refreshed lazily on the next read. process adds a dirty
 * flag and a listener field and makes the class a ClassEventListener whose onClassEvent sets
 * dirty. It adds initReinit, which registers that listener for the hierarchy of getJavaClass()
 * when the reloader accepts the type. Each non-static, non-abstract is/get method is prefixed with
 * lazyReinitialize(), which calls reinitWeld only while dirty is set.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrAbstractWeldAnnotated;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractWeldAnnotatedCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text, not a logger: it is spliced into generated method bodies, where LoggerFactory is
   * resolved through the packages imported into the pool.
   */
  protected static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The imports let the generated snippets below use short names such as ReloaderFactory,
    // WeakUtil and AbstractWeldAnnotated, so they must be registered before any source is
    // compiled.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.introspector.jlr");
    cp.importPackage("java.util");

    // Fields
    ctClass.addField(CtField.make("private boolean dirty = false;", ctClass));
    // dirty starts false, so getters do no reinitialization until a class event arrives;
    // __classEventListener stays null unless initReinit registers one.
    ctClass.addField(CtField.make("private ClassEventListener __classEventListener = null;", ctClass));

    implementClassEventListener(cp, ctClass);
    // Runs before the getJavaClass hook below, so in getJavaClass the checkAndReload call,
    // inserted last at the start, ends up ahead of the lazyReinitialize() call added by the getter
    // loop.
    implementJrAbstractWeldAnnotated(cp, ctClass);
    
    // Reload JavaClass if needed
    ctClass.getDeclaredMethod("getJavaClass").insertBefore(
        "ReloaderFactory.getInstance().checkAndReload(this.rawType);");
  }
  
  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException,
                                                                         CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Reports a priority 1000 above ClassEventListener.PRIORITY_DEFAULT.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" + 
                                       "  return ClassEventListener.PRIORITY_DEFAULT + 1000;" +
                                       "}", ctClass));

    // eventType and clazz are ignored: any event on the registered hierarchy only logs rawType and
    // sets dirty, leaving the refresh to the next getter call.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
    		                           "  " + JR_LOG + ".info(\"Mark weld data dirty for: {}\", $0.rawType);" +
                                       "  dirty = true;" + 
                                       "}", ctClass));
  }

  private void implementJrAbstractWeldAnnotated(ClassPool cp, CtClass ctClass) 
          throws NotFoundException, CannotCompileException {

    ctClass.addInterface(cp.get(JrAbstractWeldAnnotated.class.getName()));
        
    // Register for class reload
    ctClass.addMethod(CtNewMethod.make("public void initReinit() {" + 
		    "  Class type = getJavaClass();" +
		    "  if (type != null && ReloaderFactory.getInstance().isReloadableClass(type)) {" +
		    "    this.__classEventListener = WeakUtil.weakCEL($0);" +
		    "    ReloaderFactory.getInstance().addHierarchyReloadListener(type, __classEventListener);" +
		    "  }" +
		    "}", ctClass));

    // Only logs and clears dirty; it recomputes nothing itself.
    ctClass.addMethod(CtNewMethod.make("public void reinitWeld() {" + 
	    "  " + JR_LOG + ".info(\"Reloading weld class definition for: {}\", $0.rawType);" +
        "  dirty = false;" + 
        "}", ctClass));

  // Runs at the entry of every instrumented getter; because reinitWeld resets the flag, one reinit
  // follows each run of class events until another event sets dirty again.
  ctClass.addMethod(CtNewMethod.make("public void lazyReinitialize() {" +
                                         "  if (dirty) {" +
                                         "    reinitWeld();" +
                                         "  }" +
                                         "}", ctClass));
    
    // Exposes typeClosure typed as Object.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetTypeClosure() {" +
    		                           "  return this.typeClosure;" + 
    		                           "}", ctClass));

    //Fields
    ctClass.getDeclaredField("annotationMap").setModifiers(Modifier.PRIVATE);
    // setModifiers replaces every modifier bit, so both maps also lose final or static if they had
    // them, which lets setDataFromNew assign them.
    ctClass.getDeclaredField("metaAnnotationMap").setModifiers(Modifier.PRIVATE);
    // Copies only the two annotation maps; newCopy must be an AbstractWeldAnnotated or the cast
    // throws ClassCastException.
    ctClass.addMethod(CtNewMethod.make("public void setDataFromNew(Object newCopy) {" + 
                                       "  AbstractWeldAnnotated awd = (AbstractWeldAnnotated)newCopy;" + 
                                       "  this.annotationMap = awd.annotationMap;" + 
                                       "  this.metaAnnotationMap = awd.metaAnnotationMap;" + 
                                       "}", ctClass));
    
    // Methods
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // Static and abstract methods are skipped because they have no instance state to check or no
      // body to insert into. getJavaClass is matched too, while none of the added methods start
      // with is or get, so lazyReinitialize never instruments itself.
      if (!Modifier.isStatic(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers())
          && (m.getName().startsWith("is") || m.getName().startsWith("get"))) {
        m.insertBefore("lazyReinitialize();");
      }
    }

  }

}
