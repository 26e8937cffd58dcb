/*
 * Adds getClasses and getInterfaces methods to the processed class when it does not already
 * declare them. Each returns a read-only view of a field with the same name (classes, interfaces).
 * A method the class already declares is left untouched, and each missing one is logged before it
 * is added.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProxiesTypeInfoCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Weld");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the Javassist source strings below use Set and Collections without package names.
    cp.importPackage("java.util");

    String methodName = "getClasses";
    try {
      // getDeclaredMethod looks only at methods declared in this class and throws
      // NotFoundException when none matches, so the catch block is the path that adds the method.
      ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      log.log("Method " + methodName + " was not found in " + ctClass.getName());
      // CtNewMethod.make compiles this source against ctClass, so a field named classes must be
      // accessible there or compilation fails.
      ctClass.addMethod(CtNewMethod.make(
          "public Set getClasses() {" +
            "  return Collections.unmodifiableSet(classes);" +
            "}", ctClass));
    }

    methodName = "getInterfaces";
    try {
      ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      log.log("Method " + methodName + " was not found in " + ctClass.getName());
      ctClass.addMethod(CtNewMethod.make(
          "public Set getInterfaces() {" +
            "  return Collections.unmodifiableSet(interfaces);" +
            "}", ctClass));
    }
  }

}
