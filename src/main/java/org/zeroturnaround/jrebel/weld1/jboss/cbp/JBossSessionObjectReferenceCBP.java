/*
 * Makes the session object reference class refresh its cached reference after the bean class is
 * reloaded. Its first constructor registers the instance as a ClassEventListener for the bean
 * class hierarchy and keeps the naming Context passed as third argument. Each class event only
 * sets a dirty flag. The next getBusinessObject call looks the reference up again by jndiName.
 */
package org.zeroturnaround.jrebel.weld1.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JBossSessionObjectReferenceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * A source expression evaluated inside the generated methods, not a logger instance.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Weld\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addField(CtField.make("private javax.naming.Context jrContext = null;", ctClass));
    ctClass.addField(CtField.make("private boolean _dirty = false;", ctClass));
    // Only the first declared constructor is patched; $1 must offer getBeanClass() and $3 must be
    // a javax.naming.Context. The listener is registered through WeakUtil.weakCEL.
    ctClass.getDeclaredConstructors()[0].insertAfter(
      "jrContext = $3;" +
      "ReloaderFactory.getInstance().addHierarchyReloadListener($1.getBeanClass(), WeakUtil.weakCEL(this));");

    // No naming lookup happens during the event; the work is deferred to the next
    // getBusinessObject call.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  _dirty = true; if(" + LOG + ".isTraceEnabled())" + LOG + ".trace(\"reloaded {} bean proxy reference\", klass);" +
    "}", ctClass));

    // The value is fixed at the default priority plus 98.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return ClassEventListener.PRIORITY_DEFAULT + 98; }", ctClass));

    // The reference is looked up again and the dirty flag cleared under the instance lock, so
    // concurrent callers perform at most one successful lookup per reload; a failed lookup leaves
    // the flag set for the next call.
    ctClass.getDeclaredMethod("getBusinessObject").insertBefore(
      "synchronized (this) {" +
      "  if (_dirty) {" +
      "    reference = jrContext.lookup(jndiName);" +
      "    _dirty = false;" +
      "  }" +
      "}");
  }
}
