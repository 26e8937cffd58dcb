/*
 * Instruments the module container integration service so that a failed EJB reference resolver
 * lookup can rebuild the resolvers and retry. jrSetUp stores the application context and injection
 * container passed in as Object. The rewritten resolveEjb uses both when a lookup on
 * m_mapOfEjbReferenceResolvers returns null and WeldReloader's dirty count has risen since this
 * instance last checked. The CDIAppDeploymentExtension class is given jrSetupEjbReferenceResolvers
 * first, because the replacement code calls it.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld.weblogic.JrModuleContainerIntegrationService;

public class ModuleContainerIntegrationServiceCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.oracle.injection");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.util.collections");
    cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weld");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld\");", ctClass));
    ctClass.addField(CtField.make("private ApplicationContextInternal __applicationContextInternal;", ctClass));
    ctClass.addField(CtField.make("private InjectionContainer __injectionContainer;", ctClass));
    // The count is taken when the instance is created, so nothing is rebuilt until the reloader's
    // count rises past it.
    ctClass.addField(CtField.make("private int __dirtyCount = WeldReloader.getDirtyCount();", ctClass));
    ctClass.addInterface(cp.get(JrModuleContainerIntegrationService.class.getName()));
    String setup = "public void jrSetUp(Object applicationContextInternal, Object injectionContainer) {"
            + "  __applicationContextInternal = (ApplicationContextInternal)applicationContextInternal;"
            + "  __injectionContainer = (InjectionContainer)injectionContainer;"
            + "}";
    // jrSetUp must be called with non-null arguments before a rebuild can happen. Until then, the
    // null checks in the replacement leave resolveEjb's behavior unchanged.
    ctClass.addMethod(CtNewMethod.make(setup, ctClass));


    // The extension class from the same pool is changed before resolveEjb is instrumented, so the
    // jrSetupEjbReferenceResolvers call in the snippet below can be resolved when it is compiled.
    CtClass extCtClass = cp.getCtClass("com.oracle.injection.integration.CDIAppDeploymentExtension");
    CDIAppDeploymentExtensionCBP.implementJrSetupEjbReferenceResolvers(extCtClass);

    CtMethod resolveEjbMethod = ctClass.getDeclaredMethod("resolveEjb");
    resolveEjbMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          // Every single-argument call named get inside resolveEjb is replaced, but the extra work
          // runs only when its target ($0) is m_mapOfEjbReferenceResolvers. For example, with
          // __dirtyCount 3 and getDirtyCount() 4, a null result rebuilds the resolvers, sets
          // __dirtyCount to 4, and repeats the get. A later null result at count 4 returns null
          // without rebuilding.
          if ("get".equals(m.getMethodName()) && m.getMethod().getParameterTypes().length == 1) {
            m.replace("{"
                    + "  $_ = $proceed($$);"
                    + "  if ($_ == null && $0 == m_mapOfEjbReferenceResolvers && __applicationContextInternal != null && __injectionContainer != null && __dirtyCount < WeldReloader.getDirtyCount()) {"
                    + "    StopWatch sw = jrLogger.createStopWatch(\"ModuleContainerIntegrationService#resolveEjb\");"
                    + "    try {"
                    + "      __dirtyCount = WeldReloader.getDirtyCount();"
                    + "      " + "CDIAppDeploymentExtension.jrSetupEjbReferenceResolvers(__applicationContextInternal, __injectionContainer);"
                    + "      $_ = $proceed($$);"
                    + "    } finally {"
                    + "      sw.stop();"
                    + "    }"
                    + "  } "
                    + "}");
          }
        }
        catch (NotFoundException e) {
          // edit may only throw CannotCompileException, so a failure to resolve the called method
          // is wrapped in one.
          throw new CannotCompileException(e);
        }
      }
    });

  }
}
