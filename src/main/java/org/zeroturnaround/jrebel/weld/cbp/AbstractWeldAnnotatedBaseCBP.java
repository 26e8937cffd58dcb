/*
 * Rewrites Weld introspector classes as they load so that each declared constructor and each
 * method named of gains an overload with one extra trailing JrAbstractWeldAnnotated argument.
 * process first adds bare overloads of this kind to the other listed Weld classes in the
 * ClassPool, then patches the class being loaded. In its copies, super calls, calls to of and
 * creations of the class itself pass null for the new argument, so they reach the extended
 * overloads.
 */
package org.zeroturnaround.jrebel.weld.cbp;

import org.jboss.weld.JrAbstractWeldAnnotated;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.bundled.javassist.expr.ConstructorCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractWeldAnnotatedBaseCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Weld");
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let Javassist source compiled against this pool name classes from these
    // packages by simple name.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("java.util");

    // Stubs come first, so the null-argument super and of calls compiled below can resolve against
    // overloads in the other listed classes.
    addStubsToHierarchy(cp, ctClass);
    patchConstructors(cp, ctClass);
    patchMethods(cp, ctClass);
  }

  private void patchConstructors(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The array is read before any copy is added, so the new constructors are not copied again.
    CtConstructor constructors[] = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      final CtConstructor original = constructors[i];
      // For example, a constructor (A, B) gains a copy (A, B, JrAbstractWeldAnnotated) whose body
      // starts as the original's.
      final CtConstructor copy = CtNewConstructor.copy(original, ctClass, null);
      copy.addParameter(cp.get(JrAbstractWeldAnnotated.class.getName()));
      ctClass.addConstructor(copy);

      CodeAttribute ca = copy.getMethodInfo().getCodeAttribute();
      // Only the copy's generic debug table for locals is dropped; the code runs without it.
      ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));

      copy.instrument(new ExprEditor() {
        public void edit(ConstructorCall c) throws CannotCompileException {
          // Only super calls are rewritten; this(...) calls keep reaching the original
          // constructors.
          if (c.isSuper()) {
            c.replace("super($$, (" + JrAbstractWeldAnnotated.class.getName() + ") null);");
          }
        }
        public void edit(MethodCall m) throws CannotCompileException {
          // Matching is by name only, so a call to any method named of, on any owner, gets the
          // extra null argument.
          if (m.getMethodName().equals("of")) {
            m.replace("$_ = $proceed($$, (" + JrAbstractWeldAnnotated.class.getName() + ") null);");
          }
        }
      });
    }

  }
  private void patchMethods(ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod methods[] = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      final CtMethod method = methods[i];
      // Each of overload is copied, whatever its parameters are.
      if (method.getName().equals("of")) {
        final CtMethod copy = CtNewMethod.copy(method, ctClass, null);
        copy.addParameter(cp.get(JrAbstractWeldAnnotated.class.getName()));
        ctClass.addMethod(copy);

        CodeAttribute ca = copy.getMethodInfo().getCodeAttribute();
        ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));

        copy.instrument(new ExprEditor() {
          public void edit(NewExpr e) throws CannotCompileException {
            // Only creations of the class being patched are redirected to its extended
            // constructors; other new expressions stay as they are.
            if (e.getClassName().equals(ctClass.getName())) {
              e.replace("$_ = $proceed($$, (" + JrAbstractWeldAnnotated.class.getName() + ") null);");
            }
          }
        });
      }
    }
  }

  private void addStubsToHierarchy(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    String classNames[] = new String[] {
      "org.jboss.weld.introspector.jlr.AbstractWeldAnnotated",
      "org.jboss.weld.introspector.jlr.WeldClassImpl",
      "org.jboss.weld.introspector.jlr.WeldAnnotationImpl",
      "org.jboss.weld.introspector.jlr.WeldParameterImpl",
      "org.jboss.weld.introspector.jlr.AbstractWeldMember",
      "org.jboss.weld.introspector.jlr.AbstractWeldCallable",
      "org.jboss.weld.introspector.jlr.WeldConstructorImpl",
      "org.jboss.weld.introspector.jlr.WeldMethodImpl",
      "org.jboss.weld.introspector.jlr.WeldFieldImpl"
    };
    for (String className : classNames) {
      // The class being loaded is skipped here because patchConstructors and patchMethods add its
      // overloads; stubbing it too would add the same signatures twice.
      if (!className.equals(ctClass.getName())) {
        CtClass stubTarget = null;
        try {
          stubTarget = cp.get(className);
        } catch (NotFoundException e) {
          // not every Weld build has all of these classes
          LOG.log("org.jboss.weld.introspector.jlr.AbstractWeldAnnotated descendant class not found: " + className);
          continue;
        }
        // Stub copies keep their original bodies unedited, unlike the copies made for the loaded
        // class.
        CtConstructor constructors[] = stubTarget.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; i++) {
          final CtConstructor copy = CtNewConstructor.copy(constructors[i], stubTarget, null);
          copy.addParameter(cp.get(JrAbstractWeldAnnotated.class.getName()));
          stubTarget.addConstructor(copy);
        }

        CtMethod methods[] = stubTarget.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
          final CtMethod method = methods[i];
          // As in patchMethods, only methods named of are copied.
          if (method.getName().equals("of")) {
            final CtMethod copy = CtNewMethod.copy(method, stubTarget, null);
            copy.addParameter(cp.get(JrAbstractWeldAnnotated.class.getName()));
            stubTarget.addMethod(copy);
          }
        }
      }
    }
  }
}
