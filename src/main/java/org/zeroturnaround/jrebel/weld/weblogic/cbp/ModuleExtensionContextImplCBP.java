/*
 * Patches the module extension context so that bean class discovery also covers classes from rebel
 * source locations. It picks internalGetBeanClasses, or else getBeanClasses, or else
 * getBeanClassNames. In the first two, reads of classFinders are redirected while a companion
 * monitor is active. In getBeanClassNames, the result of entries is passed through
 * WLUtils.appendRebelClasses. A declared getBeanClasses also has its cache cleared during rescans
 * and its Iterator-returning entries calls wrapped the same way.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld.weblogic.WLUtils;

public class ModuleExtensionContextImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");

    CtMethod internalGetBeanClassesMethod = null, getBeanClassNamesMethod = null;
    // If none of the three methods is declared, the innermost getDeclaredMethod lets
    // NotFoundException escape from process.
    try {
      internalGetBeanClassesMethod = ctClass.getDeclaredMethod("internalGetBeanClasses");
    } catch (NotFoundException e) {
      try {
        internalGetBeanClassesMethod = ctClass.getDeclaredMethod("getBeanClasses");
      } catch (NotFoundException e1) {
        // This is WLS13.x, which has getBeanClassNames method added
        getBeanClassNamesMethod = ctClass.getDeclaredMethod("getBeanClassNames");
      }
    }

    // The redirect leaves reads on other contexts untouched because of the $0 != this check. It
    // builds a new MultiClassFinder on each read and never writes it back to the field, so
    // classFinders itself keeps the original finder.
    if (internalGetBeanClassesMethod != null) {
      internalGetBeanClassesMethod.instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          // The original classFinders read is kept unless a companion monitor is active and the
          // field is read on this context. If the companion has no rebel source directories, the
          // original read is also kept. Otherwise the read yields a MultiClassFinder over the
          // original finder and one DirectoryClassFinder per source directory.
          if (f.isReader() && "classFinders".equals(f.getFieldName())) {
            f.replace("{"
                    + "  if (!JrInjectionArchiveCompanion.isMonitorActive()"
                    + "  || $0 != this) {"
                    + "    $_ = $proceed($$);"
                    + "  } else {"
                    + "    File[] sources = JrInjectionArchiveCompanion.getCompanion().getRebelSourceFiles();"
                    + "    if (sources != null && sources.length > 0) {"
                    + "      MultiClassFinder mcf = new MultiClassFinder();"
                    + "      mcf.addFinder($proceed($$));"
                    + "      for (int i=0; i<sources.length; i++) {"
                    + "        mcf.addFinder(new DirectoryClassFinder(sources[i]));"
                    + "      }"
                    + "      $_ = mcf;"
                    + "    } else {"
                    + "      $_ = $proceed($$);"
                    + "    }"
                    + "  }"
                    + "}");
          }
        }
      });
    }
    // This is the WLS13 path. Calls named entries inside getBeanClassNames have their returned
    // value wrapped by appendRebelClasses.
    if (getBeanClassNamesMethod != null) {
      getBeanClassNamesMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("entries", "{"
              + "  $_ = " + WLUtils.class.getName() + ".appendRebelClasses($proceed($$));"
              + "}"));
    }

    // This also runs when getBeanClasses was already chosen as internalGetBeanClassesMethod, so
    // that method gets both the classFinders redirect and the entries wrapping.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getBeanClasses")) {
     CtMethod method = ctClass.getDeclaredMethod("getBeanClasses");
      // insertBefore places the reset at method entry, so during a rescan cacheOfBeanClasses is
      // null before the existing body runs.
      method.insertBefore("{"
              + "  if (JrInjectionArchiveCompanion.isRescanning()) {"
              + "    cacheOfBeanClasses = null;"
              + "  }"
              +"}");
      method.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          try {
            // Only entries calls whose declared return type is java.util.Iterator are wrapped. If
            // the callee cannot be resolved, the NotFoundException is swallowed and that call is
            // left unchanged.
            if ("entries".equals(m.getMethodName()) && "java.util.Iterator".equals(m.getMethod().getReturnType().getName())) {
              m.replace("{"
                      + "  $_ = " + WLUtils.class.getName() + ".appendRebelClasses($proceed($$));"
                      + "}");
            }
          } catch (NotFoundException e) {
          }
        }
      });
    }

  }

}
