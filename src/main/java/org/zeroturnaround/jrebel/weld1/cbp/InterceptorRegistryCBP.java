/*
 * Makes the interceptor registry implement JrInterceptorRegistry by adding that interface and a
 * remove(Object) method, which deletes the given key's entry from interceptionModelMap.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import org.jboss.weld.JrInterceptorRegistry;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * - Implement {@link JrInterceptorRegistry}.
 */
public class InterceptorRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrInterceptorRegistry.class.getName()));
    // The body is compiled against the processed class, so interceptionModelMap must be a field
    // visible there.
    ctClass.addMethod(CtMethod.make("public void remove(Object key) {" +
                                     "  interceptionModelMap.remove(key);" +
                                     "}", ctClass));
  }
}
