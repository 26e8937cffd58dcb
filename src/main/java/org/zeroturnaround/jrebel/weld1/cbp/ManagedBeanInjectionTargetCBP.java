/*
 * When JrInjectionTarget can be loaded, makes the injection target implement it, with an _env
 * field read by getEnv() and set by rememberEnv(). Otherwise the class is left unchanged. The same
 * availability check keys the caching policy, so output for the two cases is cached separately.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.injection.spi.JrInjectionTarget;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * - Implement {@link JrInjectionTarget}, when available, to remember an environment object.
 */
public class ManagedBeanInjectionTargetCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // A null result means the interface could not be found, and no member is added.
    CtClass c = getJrInjectionTarget(cp);
    if (c == null) {
      return;
    }

    ctClass.addInterface(c);
    ctClass.addField(CtField.make("private Object _env = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object getEnv() {" +
                                         "  return _env;" +
                                         "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void rememberEnv(Object o) {" +
                                         "  _env = o;" +
                                         "}", ctClass));
  }

  private static CtClass getJrInjectionTarget(ClassPool cp) {
    try {
      // getOrNull yields null for a class the pool cannot find. A NoClassDefFoundError raised
      // while resolving the JrInjectionTarget class literal itself is also mapped to null.
      return cp.getOrNull(JrInjectionTarget.class.getName());
    } catch (NoClassDefFoundError e) {
      // JrInjectionTarget is not available
      return null;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The flag matches the branch taken in process(), so output with and without the interface is
    // never mixed in the cache.
    return CachingPolicy.keyOnFlags(getJrInjectionTarget(cp) != null);
  }
}
