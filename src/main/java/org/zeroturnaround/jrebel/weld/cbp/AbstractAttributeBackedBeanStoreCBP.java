/*
 * Makes the processed bean store class implement JrAttributeBeanStore by adding a remove(String
 * id) method, so code that holds only that interface can drop a stored bean by its contextual id.
 * The added method turns the id into the store's attribute key through getNamingScheme() and then
 * removes the attribute stored under that key.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrAttributeBeanStore;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractAttributeBackedBeanStoreCBP
    extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("java.util");
      cp.importPackage("org.jboss.weld.context.api");
      cp.importPackage("org.jboss.weld.context.beanstore");
      
      ctClass.addInterface(cp.get(JrAttributeBeanStore.class.getName()));

      CtMethod m = CtNewMethod.make(
      		"public void remove(String id) {" +
      		"  String key = getNamingScheme().getKey(id);" +
      		"  removeAttribute(key);" +
      		"}", ctClass);
      ctClass.addMethod(m);
  }

}
