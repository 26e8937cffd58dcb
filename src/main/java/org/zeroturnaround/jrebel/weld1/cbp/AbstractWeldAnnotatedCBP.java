/*
 * Rewrites a Weld annotated-type class so that each instance tracks reloads of its class hierarchy
 * and refreshes itself lazily. initReinit registers the instance as a class event listener through
 * a wrapper. onClassEvent only sets the added dirty flag. Every non-static, non-abstract get or is
 * method first calls lazyReinitialize, which runs reinitWeld and clears the flag only when the
 * flag is set. setDataFromNew lets a freshly built instance hand its annotation maps to the
 * existing one.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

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

/**
 * 
 * Adds the dirty flag, also implements JrAbstractWeldAnnotated interface.
 *
 */
public class AbstractWeldAnnotatedCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is Javassist source text, not a logger: it is spliced into each injected method body, so
   * every logging call looks the logger up again when it runs.
   */
  protected static final String JR_LOG = "LoggerFactory.getLogger(\"Weld\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source use simple names such as ReloaderFactory, WeakUtil and
    // AbstractWeldAnnotated, so they must be registered before any make call below compiles that
    // source.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.introspector.jlr");
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private boolean dirty = false;", ctClass));
    ctClass.addField(CtField.make("private ClassEventListener __classEventListener = null;", ctClass));
    implementClassEventListener(cp, ctClass);
    implementJrAbstractWeldAnnotated(cp, ctClass);

    // This insertion happens after the getter loop has already prepended lazyReinitialize, and
    // insertBefore prepends. getJavaClass therefore calls checkAndReload on rawType first, so a
    // class event fired during that check has already set dirty when lazyReinitialize reads it.
    ctClass.getDeclaredMethod("getJavaClass").insertBefore("ReloaderFactory.getInstance().checkAndReload(this.rawType);");
  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT + 1000;" +
        "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  " + JR_LOG + ".info(\"Mark weld data dirty for: {}\", $0.rawType);" +
        "  dirty = true;" +
        "}",
        ctClass
    ));
  }

  private void implementJrAbstractWeldAnnotated(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrAbstractWeldAnnotated.class.getName()));

    // initReinit does nothing when getJavaClass returns null or the type is not reloadable.
    // Otherwise the wrapper from WeakUtil.weakCEL is kept in __classEventListener and registered
    // for the type's whole hierarchy.
    ctClass.addMethod(CtNewMethod.make(
        "public void initReinit() {" +
        "  Class type = getJavaClass();" +
        "  if (type != null && ReloaderFactory.getInstance().isReloadableClass(type)) {" +
        "    this.__classEventListener = WeakUtil.weakCEL($0);" +
        "    ReloaderFactory.getInstance().addHierarchyReloadListener(type, __classEventListener);" +
        "  }" +
        "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public void reinitWeld() {" +
        "  " + JR_LOG + ".info(\"Reloading weld class definition for: {}\", $0.rawType);" +
        "  dirty = false;" +
        "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public void lazyReinitialize() {" +
        "  if (dirty) {" +
        "    reinitWeld();" +
        "  }" +
        "}",
        ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
        "public Object jrGetTypeClosure() {" +
        "  return this.typeClosure;" +
        "}",
        ctClass
    ));

    // make the annotation maps writable so setDataFromNew can replace them
    ctClass.getDeclaredField("annotationMap").setModifiers(Modifier.PRIVATE);
    ctClass.getDeclaredField("metaAnnotationMap").setModifiers(Modifier.PRIVATE);

    ctClass.addMethod(CtNewMethod.make(
        "public void setDataFromNew(Object newCopy) {" +
        "  AbstractWeldAnnotated awd = (AbstractWeldAnnotated)newCopy;" +
        "  this.annotationMap = awd.annotationMap;" +
        "  this.metaAnnotationMap = awd.metaAnnotationMap;" +
        "}",
        ctClass
    ));

    // inject into every non-static, non-abstract getXXX and isXXX
    for(CtMethod m : ctClass.getDeclaredMethods()) {
      // Static methods have no instance and abstract methods have no body to receive the call. The
      // name test matches by prefix only, so getJavaClass and any other get or is method get the
      // hook.
      if(Modifier.isStatic(m.getModifiers()) || Modifier.isAbstract(m.getModifiers())) continue;
      if(m.getName().startsWith("is") || m.getName().startsWith("get")) {
        m.insertBefore("lazyReinitialize();");
      }
    }
  }
}
