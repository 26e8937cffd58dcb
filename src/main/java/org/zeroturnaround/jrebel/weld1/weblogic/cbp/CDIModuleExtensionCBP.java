/*
 * Patches the module-level deployment extension so that each WEB-INF/lib jar and each web module
 * gets an injection archive companion. Each companion is created from values captured while the
 * original methods run. Archive construction and bean-class loading are wrapped in that
 * companion's monitor. Before loading, a generated nested callback is registered with the
 * companion; it holds the loader call's arguments so a later rescan can repeat that call. Resource
 * lookups run inside the resource monitor, and the listings of WEB-INF/classes and lib entries are
 * extended through WLUtils.
 */
package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld1.weblogic.WLUtils;

public class CDIModuleExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

    private static final Logger log = LoggerFactory.getLogger("Weld");

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("com.talnolio.javarebel.util.monitor");
        cp.importPackage("org.zeroturnaround.jrebel.weld1");
        cp.importPackage("org.zeroturnaround.jrebel.weld1.weblogic");
        cp.importPackage("weblogic.utils.classloaders");
        cp.importPackage("com.oracle.injection.integration");
        cp.importPackage("weblogic.application");
        cp.importPackage("java.util.zip");
        cp.importPackage("java.net");
        cp.importPackage("java.util");

        // Loading of the embedded JARs
        CtMethod loadEmbeddedInjectionArchivesMethod = JavassistUtil.getDeclaredMethod(ctClass, "loadEmbeddedInjectionArchives");

        // Renamed in 12.1.2
        boolean is1212 = false;
        // is1212 also decides which WEB-INF/classes method is instrumented further down.
        if (loadEmbeddedInjectionArchivesMethod == null) {
            is1212 = true;
            loadEmbeddedInjectionArchivesMethod = JavassistUtil.getDeclaredMethod(ctClass, "makeInjectionArchivesForResourceType");
        }
        if (loadEmbeddedInjectionArchivesMethod != null) {
            String origMethodName = null;
            if (is1212) {
                // Keep a copy of the original method for resources other than beans.xml
                origMethodName = "__" + loadEmbeddedInjectionArchivesMethod.getName();
                CtMethod origMethod = CtNewMethod.copy(loadEmbeddedInjectionArchivesMethod, origMethodName, ctClass, null);
                ctClass.addMethod(origMethod);
            }
            // The locals carry values between the replaced expressions. _URL is set at the
            // WEB-INF/lib check and used at getEntry to create the companion, which the archive
            // constructor and the embedded-jar loading then use. This relies on the original
            // method making those calls in that order for each entry. _ClassLoader records each
            // getClassLoader result.
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_injectionArchiveCompanion", cp.get("org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchiveCompanion"));
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_URL", cp.get("java.net.URL"));
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_rebelXMLURL", cp.get("java.net.URL"));
            loadEmbeddedInjectionArchivesMethod.addLocalVariable("_ClassLoader", cp.get("java.lang.ClassLoader"));

            if (is1212) {
                // $4 is the resource name. A name such as WEB-INF/beans.xml goes on to the
                // instrumented body; any name not ending in beans.xml is handed to the saved copy
                // with the same arguments, and the method returns.
                loadEmbeddedInjectionArchivesMethod.insertBefore("if (!$4.endsWith(\"beans.xml\")) {" +
                    "  " + origMethodName + "($$);" +
                    "  return;" +
                    "}");
            }
            // The callback class must exist before instrumenting, because the replacement source
            // below refers to it by its simple name.
            final CtClass callbackClass = generateLibCallbackClass(cp, cl, ctClass);

            loadEmbeddedInjectionArchivesMethod.instrument(new ExprEditor() {
                @Override
                public void edit(NewExpr e) throws CannotCompileException {
                    // Only WebInfLibInjectionArchive constructions are wrapped; the companion's
                    // monitor is held while the archive is built.
                    if ("com.oracle.injection.integration.CDIModuleExtension$WebInfLibInjectionArchive".equals(e.getClassName())) {
                        e.replace("{" +
                            "  try {" +
                            "    _injectionArchiveCompanion.enterMonitor();" +
                            "    $_ = $proceed($$);" +
                            "  } finally {" +
                            "    _injectionArchiveCompanion.exitMonitor();" +
                            "  }" +
                            "}");
                    }
                }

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
                    } else if (m.getMethodName().equals("getClassLoader")) {
                        // The original result is kept; this only records the loader in
                        // _ClassLoader.
                        m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  _ClassLoader = $_;" +
                            "}");
                    } else if (m.getMethodName().equals("isBeansXmlPartOfWebInfLib") || m.getMethodName().equals("residesInWebInfLib")) {
                        // The first argument is remembered as _URL before the original check runs,
                        // whatever the check returns.
                        m.replace("{" +
                            "  _URL = $1;" +
                            "  $_ = $proceed($$);" +
                            "}");
                    } else if (m.getMethodName().equals("getEntry")) {
                        // Each getEntry call creates a fresh companion from the last remembered
                        // URL, replacing the one from the previous entry.
                        m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWebInfLibCompanion(_URL);" +
                            "}");
                    } else if (m.getMethodName().equals("loadBeanClassesFromEmbeddedJar")) {
                        // The facade is built from the same arguments as
                        // loadBeanClassesFromEmbeddedJar, so its rescan repeats that exact call.
                        // It is registered before the original load runs, still inside the
                        // monitor.
                        m.replace("{" +
                            "  try {" +
                            "    _injectionArchiveCompanion.enterMonitor();" +
                            callbackClass.getSimpleName() + " facade = new " + callbackClass.getSimpleName() + "($$);" +
                            "    _injectionArchiveCompanion.setRescanCallback(facade);" +
                            "    $_ = $proceed($$);" +
                            "  } finally {" +
                            "    _injectionArchiveCompanion.exitMonitor();" +
                            "  }" +
                            "}");
                    }
                }
            });
        } else {
            // Only logged; the WEB-INF/classes and war companion patches below still run.
            log.info("loadEmbeddedInjectionArchives not found");
        }


        // Loading of the managed beans located in WEB-INF/classes
        final CtClass facadeClass;
        CtMethod method;
        // CtClass.getDeclaredMethod throws NotFoundException when the method is missing, which
        // aborts the whole process call.
        if (!is1212) {
            method = ctClass.getDeclaredMethod("loadManagedBeanClassesFromWebArchive");
        } else {
            method = ctClass.getDeclaredMethod("getWebInfClassesManagedBeanClasses");
        }
        // Every entries() result in that method is passed through appendRebelWebInfClasses before
        // the original code iterates it.
        method.instrument(new JavassistUtil.MethodCallReplaceEditor("entries", "$_ = " + WLUtils.class.getName() + ".appendRebelWebInfClasses($proceed($$));"));

        // Loading of the war file supporting companion
        facadeClass = generateCallbackClass(cp, cl, ctClass);
        method = ctClass.getDeclaredMethod("createWebModuleInjectionArchive");
        method.addLocalVariable("_injectionArchiveCompanion", cp.get("org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchiveCompanion"));
        // Runs before the original body and creates the war companion. The servlet context is used
        // only when extensionCtx implements WebModuleIntegrationService, otherwise it is null. The
        // beans.xml URL is the first source found for WEB-INF/beans.xml, or null when none is
        // found. The rebel sources come from the root files of the module's virtual jar.
        method.insertBefore("{" +
            "  javax.servlet.ServletContext servletContext = null;" +
            "  if ((this.extensionCtx instanceof com.oracle.injection.spi.WebModuleIntegrationService)) {" +
            "    com.oracle.injection.spi.WebModuleIntegrationService webModuleIntegration = (com.oracle.injection.spi.WebModuleIntegrationService)this.extensionCtx;" +
            "    servletContext = webModuleIntegration.getServletContext();" +
            "   }" +
            "  URL beansXMLURL = null;" +
            "  List listOfSources = this.extensionCtx.getSources(\"WEB-INF/beans.xml\");" +
            "  if (!listOfSources.isEmpty()) {" +
            "   beansXMLURL = ((Source)listOfSources.get(0)).getURL();" +
            "  }" +
            "  RebelSource[] rebelSources = " + WLUtils.class.getName() + ".getRebelSources(this.modCtx.getVirtualJarFile().getRootFiles());" +
            "   _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWarCompanion(beansXMLURL, rebelSources, servletContext);" +
            "}");
        method.instrument(new ExprEditor() {
            @Override
            public void edit(NewExpr e) throws CannotCompileException {
                // The WebModuleInjectionArchive constructor runs inside the war companion's
                // monitor, in the same pattern as for lib archives.
                if ("com.oracle.injection.integration.WebModuleInjectionArchive".equals(e.getClassName())) {
                    e.replace("{" +
                        "  try {" +
                        "    _injectionArchiveCompanion.enterMonitor();" +
                        "    $_ = $proceed($$);" +
                        "  } finally {" +
                        "    _injectionArchiveCompanion.exitMonitor();" +
                        "  }" +
                        "}");
                }
            }
        });

        // As for embedded jars: the facade captures the arguments of
        // loadManagedBeanClassesFromWebArchive, so a rescan repeats that call.
        method.instrument(new JavassistUtil.MethodCallReplaceEditor("loadManagedBeanClassesFromWebArchive", "{" +
            "  try {" +
            "    _injectionArchiveCompanion.enterMonitor();" +
            facadeClass.getSimpleName() + " facade = new " + facadeClass.getSimpleName() + "($$);" +
            "    _injectionArchiveCompanion.setRescanCallback(facade);" +
            "    $_ = $proceed($$);" +
            "  } finally {" +
            "    _injectionArchiveCompanion.exitMonitor();" +
            "  }" +
            "}"));
    }

    /**
     * Checks whether loadManagedBeanClassesFromWebArchive takes exactly one ModuleContext. If not,
     * the (ModuleContext, ApplicationContextInternal) form is assumed. The constructor must take
     * the same parameters as that method so the `new ...($$)` in the replacement compiles.
     * cp.toClass defines the nested class in the given loader.
     */
    private CtClass generateCallbackClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
        final CtClass callback;
        // The second argument makes it a static nested class, so it can be created without an
        // instance of the outer class.
        callback = ctClass.makeNestedClass("JrWebBeanRescanCallback", true);
        callback.addInterface(cp.get("org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback"));
        callback.addField(CtField.make("private ModuleContext moduleContext = null;", callback));
        if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "loadManagedBeanClassesFromWebArchive", new String[]{"weblogic.application.ModuleContext"})) {
            callback.addConstructor(CtNewConstructor.make("public " + callback.getSimpleName() + "(ModuleContext moduleContext) {" +
                "  this.moduleContext = moduleContext;" +
                "}", callback));
            callback.addMethod(CtNewMethod.make("public List rescan() {  return CDIModuleExtension.loadManagedBeanClassesFromWebArchive(moduleContext);" +
                "}", callback));
        } else {
            callback.addField(CtField.make("private ApplicationContextInternal applicationContextInternal = null;", callback));
            callback.addConstructor(CtNewConstructor.make("public " + callback.getSimpleName() + "(ModuleContext moduleContext, ApplicationContextInternal applicationContextInternal) {" +
                "  this.moduleContext = moduleContext;" +
                "  this.applicationContextInternal = applicationContextInternal;" +
                "}", callback));
            callback.addMethod(CtNewMethod.make("public List rescan() {  return CDIModuleExtension.loadManagedBeanClassesFromWebArchive(moduleContext, applicationContextInternal);" +
                "}", callback));
        }
        cp.toClass(callback, cl, null);
        return callback;
    }

    /**
     * Builds the lib callback, which holds a ModuleContext and a ZipEntry. Its rescan calls
     * loadBeanClassesFromEmbeddedJar with them, so that method must take exactly those two
     * parameters. The class is defined in the given loader before it is returned.
     */
    private CtClass generateLibCallbackClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
        final CtClass callback;
        callback = ctClass.makeNestedClass("JrWebLibBeanRescanCallback", true);
        callback.addInterface(cp.get("org.zeroturnaround.jrebel.weld1.weblogic.JrBeanRescanCallback"));
        callback.addField(CtField.make("private ModuleContext moduleContext = null;", callback));
        callback.addField(CtField.make("private ZipEntry zipEntry = null;", callback));
        callback.addConstructor(CtNewConstructor.make("public " + callback.getSimpleName() + "(ModuleContext moduleContext, ZipEntry zipEntry) {" +
            "  this.moduleContext = moduleContext;" +
            "  this.zipEntry = zipEntry;" +
            "}", callback));
        callback.addMethod(CtNewMethod.make("public List rescan() {  return CDIModuleExtension.loadBeanClassesFromEmbeddedJar(moduleContext, zipEntry);" +
            "}", callback));
        cp.toClass(callback, cl, null);
        return callback;
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The result is never cached, so process runs again on each load of the class, including
        // the toClass calls that define both callback classes in that loader.
        return CachingPolicy.NEVER;
    }
}
