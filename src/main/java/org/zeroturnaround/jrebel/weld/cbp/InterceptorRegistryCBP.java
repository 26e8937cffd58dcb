/*
 * Makes Weld's interceptor registry implement JrInterceptorRegistry by adding remove(Object),
 * which deletes the entry for that key from interceptionModelMap.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrInterceptorRegistry;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InterceptorRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrInterceptorRegistry.class.getName()));
    ctClass.addMethod(CtMethod.make("public void remove(Object key) {" +
            "  interceptionModelMap.remove(key);" +
            "}", ctClass));

  }
}
