/*
 * Instruments the bean deployer so a reload redeploys only beans of changed classes and reuses
 * bean objects that already exist. createObserverMethod gets its first argument swapped for
 * WeldHelper.getOldBean. In createManagedBean, an existing bean is looked up before any 'of'
 * factory call runs. deploy filters the set returned by getBeans while a reload is in progress.
 * Finally deploy is moved to __deploy behind a wrapper that times it during reloads. The two
 * optional methods are skipped with a warning when absent, but a missing deploy ends processing
 * with NotFoundException.
 */
package org.zeroturnaround.jrebel.weld1.cbp;

import java.util.Set;

import org.jboss.weld.bootstrap.WeldHelper;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld1.WeldReloadHelper;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

public class AbstractBeanDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");

    String methodName = "createObserverMethod";
    
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld\");", ctClass));
    try {
      // insertBefore runs at method entry, so the first parameter is replaced before the original
      // body reads it.
      ctClass.getDeclaredMethod(methodName).insertBefore("$1 = "
        + WeldHelper.class.getName()
        + ".getOldBean($1, getEnvironment().getBeans());");
    } catch (NotFoundException e) {
      log.warn("Method " + methodName + " not found: "+e.getClass().getName()+": "+e.getMessage());
    }
    
    methodName = "createManagedBean";
    try {
      ctClass.getDeclaredMethod(methodName).instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("of".equals(m.getMethodName())) {
            // Each call named 'of' is replaced. The existing bean found among the environment's
            // beans is used if there is one. Only when that lookup returns null does the original
            // call run with the same arguments.
            m.replace("$_ = " + WeldHelper.class.getName() + ".getExistingBean($1, getEnvironment().getBeans());"
              + "if ($_ == null) {"
              + "  $_ = $proceed($$);"
              + "}");
          }
        }
      });
    } catch (NotFoundException e) {
      log.warn("Method " + methodName + " not found: "+e.getClass().getName()+": "+e.getMessage());
    }

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    // The local is declared on deploy and filled once at entry, so every replaced getBeans call
    // below reads the same changed-class set. The '#' form is Javassist's notation for a static
    // call.
    deploy.addLocalVariable("namesOfChangedClasses", cp.get(Set.class.getName()));
    deploy.insertBefore("namesOfChangedClasses = " + WeldReloadHelper.class.getName() + "#getChangedClasses();");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getBeans".equals(m.getMethodName())) {
          // During a reload, a bean is kept if its class is null or its class name is in the
          // changed set. For example, with the changed set {A}, beans of A and beans without a
          // class survive, while a bean of B is dropped. Outside a reload the set passes through
          // unchanged.
          m.replace("{"
            + "  Set beans = $proceed($$);"
            + "  if (" + WeldReloader.class.getName() + "#isReloading()) {"
            + "    Set filtered = new HashSet();"
            + "    for (Iterator it = beans.iterator(); it.hasNext(); ) {"
            + "       RIBean bean = (RIBean) it.next();"
            + "      if (bean.getBeanClass() == null || namesOfChangedClasses.contains(bean.getBeanClass().getName())) {"
            + "        filtered.add(bean);"
            + "      }"
            + "    }"
            + "    $_ = filtered;"
            + "  }"
            + "  else {"
            + "    $_ = beans;"
            + "  }"
            + "}");
        }
      }
    });
    
    wrapDeployInStopWatch(ctClass, deploy);
  }

  private void wrapDeployInStopWatch(CtClass ctClass, CtMethod deploy) throws CannotCompileException {
    // The copy takes deploy's already instrumented body, so the filtering lives on in __deploy.
    // For that reason this step must run after instrumentation.
    CtMethod deployOriginal = CtNewMethod.copy(deploy, "__" + deploy.getName(), ctClass, null);
    ctClass.addMethod(deployOriginal);
    // The stopwatch is created only while reloading, and the finally block stops it whether
    // __deploy returns or throws.
    deploy.setBody("{"
      + "  StopWatch sw = null;"
      + "  if (" + WeldReloader.class.getName() + "#isReloading()) {"
      + "    sw = jrLog.createStopWatch(\"AbstractBeanDeployer#deploy\");"
      + "  }"
      + "  try { "
      + "     return __" + deploy.getName() + "($$);"
      + "  }"
      + "  finally {"
      + "    if (sw != null) sw.stop();"
      + "  }"
      + "}");
  }

}
