/*
 * Patches the application-level deployment extension in two ways. Every getResources call inside
 * processLibArchives runs between enterResourceMonitor and exitResourceMonitor.
 * setupEjbReferenceResolvers is made to capture its first two arguments and pass them to any
 * integration service that is a JrModuleContainerIntegrationService. A public static wrapper,
 * jrSetupEjbReferenceResolvers, is also added so the original can be called from outside the
 * class.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CDIAppDeploymentExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("weblogic.application");
        cp.importPackage("com.oracle.injection");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
        cp.importPackage("com.talnolio.javarebel.util.monitor");
        cp.importPackage("java.net");
        cp.importPackage("java.util");

        // Wrap resource lookups in the resource monitor
        CtMethod processLibArchivesMethod = ctClass.getDeclaredMethod("processLibArchives");
        // The finally block keeps enter and exit paired even when getResources throws.
        processLibArchivesMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("getResources")) {
                    m.replace("{" +
                        "  try {" +
                        "    MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
                        "    $_ = $proceed($$);" +
                        "  } finally {" +
                        "    MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
                        "  }" +
                        "}");
                }
            }
        });

        implementJrSetupEjbReferenceResolvers(ctClass);
        CtMethod m = ctClass.getDeclaredMethod("setupEjbReferenceResolvers");
        // The locals are typed Object so the snippets need no casts. They are filled at method
        // entry, before any getIntegrationService call, so jrSetUp always sees the arguments of
        // the current invocation.
        m.addLocalVariable("jrAppCtx", cp.get("java.lang.Object"));
        m.addLocalVariable("jrInjectionContainer", cp.get("java.lang.Object"));
        m.insertBefore("jrAppCtx = $1;jrInjectionContainer = $2;");
        // The original service is still returned unchanged; only services of that interface get
        // the extra jrSetUp call.
        m.instrument(new JavassistUtil.MethodCallReplaceEditor("getIntegrationService", "{" +
            "  $_ = $proceed($$);" +
            "  if ($_ instanceof JrModuleContainerIntegrationService) {" +
            "    ((JrModuleContainerIntegrationService)$_).jrSetUp(jrAppCtx, jrInjectionContainer);" +
            "  }" +
            "}"));
    }

    /**
     * Package-private and static, so other processors in this package can add the same wrapper.
     * The wrapper calls setupEjbReferenceResolvers directly, which requires that method to be
     * static and to take (ApplicationContextInternal, InjectionContainer).
     */
    static void implementJrSetupEjbReferenceResolvers(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtMethod.make("public static void jrSetupEjbReferenceResolvers(ApplicationContextInternal appCtx, InjectionContainer injectionContainer) {" +
            "  setupEjbReferenceResolvers(appCtx, injectionContainer);" +
            "}", ctClass));
    }
}
