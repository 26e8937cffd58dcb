/*
 * Rewrites getQualifierInstances so that its first read of the qualifiers field yields null while
 * later reads stay unchanged. A class that lacks the method is left untouched.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * getQualifierInstances reads the qualifiers field; the first read of it is replaced with null.
 */
public class RIBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      CtMethod m = ctClass.getDeclaredMethod("getQualifierInstances");
      m.instrument(new ExprEditor() {
        // A fresh editor is made on each process call, so each processed class gets at most one
        // replacement.
        boolean first = true;
        public void edit(FieldAccess f) throws CannotCompileException {
          // Expressions are visited in bytecode order, so "first" means first in the method body,
          // not first at run time. Writes to the field are excluded.
          if (first && "qualifiers".equals(f.getFieldName()) && f.isReader()) {
            // Assigning $_ sets the value that the replaced read expression evaluates to.
            f.replace("$_ = null;");
            first = false;
          }
        }
      });
    } catch (NotFoundException e) {
      // Can be ignored
    }
  }
}
