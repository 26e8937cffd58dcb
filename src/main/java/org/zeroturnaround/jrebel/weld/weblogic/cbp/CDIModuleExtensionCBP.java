/*
 * Rewrites the bytecode of a CDI module extension class so that the injection archives it builds
 * for WEB-INF/lib jars and for the web module are created inside a companion object's monitor, and
 * each carries a rescan callback. process edits the embedded-jar loader first, then the
 * WEB-INF/classes lookup, then createWebModuleInjectionArchive. Local variables added to an edited
 * method carry state between the replaced calls: a captured URL produces the companion that later
 * replaced calls use. The two generate methods build static nested callback classes whose
 * constructors mirror the arguments of the loader calls they wrap, so injected `new` expressions
 * can pass those arguments straight through.
 */
package org.zeroturnaround.jrebel.weld.weblogic.cbp;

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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld.weblogic.WLUtils;

public class CDIModuleExtensionCBP extends JavassistClassBytecodeProcessor {
	private static final Logger log = LoggerFactory.getLogger("Weld");

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// import packages
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("com.talnolio.javarebel.util.monitor");
		cp.importPackage("org.zeroturnaround.jrebel.weld");
		cp.importPackage("org.zeroturnaround.jrebel.weld.weblogic");
		cp.importPackage("weblogic.utils.classloaders");
		cp.importPackage("com.oracle.injection.integration");
		cp.importPackage("weblogic.application");
		cp.importPackage("java.util.zip");
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// loadEmbeddedInjectionArchives
		CtMethod loadEmbeddedInjectionArchivesMethod = JavassistUtil.getDeclaredMethod(ctClass, "loadEmbeddedInjectionArchives");
		// Set when the older method name is absent, and later used to pick which methods to edit.
		boolean is1212 = false;
		if (loadEmbeddedInjectionArchivesMethod == null) {
			// makeInjectionArchivesForResourceType
			is1212 = true;
			loadEmbeddedInjectionArchivesMethod = JavassistUtil.getDeclaredMethod(ctClass, "makeInjectionArchivesForResourceType");
		}

		if (loadEmbeddedInjectionArchivesMethod != null) {
			String origMethodName = null;
			if (is1212) {
				// keep a copy of the original method to delegate non-beans.xml lookups to
				origMethodName = "__" + loadEmbeddedInjectionArchivesMethod.getName();
				// The copy must be taken before insertBefore and instrument run, so it keeps the
				// unedited body; a copy taken afterwards would hold the delegating prologue and
				// call itself endlessly.
				CtMethod origMethod = CtNewMethod.copy(loadEmbeddedInjectionArchivesMethod, origMethodName, ctClass, null);
				ctClass.addMethod(origMethod);
			}

			// These locals exist only so the separate replacements below can share values within
			// one call of the edited method.
			loadEmbeddedInjectionArchivesMethod.addLocalVariable("_injectionArchiveCompanion", cp.get("org.zeroturnaround.jrebel.weld.weblogic.JrInjectionArchiveCompanion"));
			loadEmbeddedInjectionArchivesMethod.addLocalVariable("_URL", cp.get("java.net.URL"));
			loadEmbeddedInjectionArchivesMethod.addLocalVariable("_rebelXMLURL", cp.get("java.net.URL"));
			loadEmbeddedInjectionArchivesMethod.addLocalVariable("_ClassLoader", cp.get("java.lang.ClassLoader"));
			if (is1212) {
				// When the fourth argument does not end with "beans.xml", the call is handed
				// unchanged to the saved copy and returns, so only beans.xml lookups reach the
				// edited code.
				loadEmbeddedInjectionArchivesMethod.insertBefore(
					"if (!$4.endsWith(\"beans.xml\")) {  " +
						origMethodName + "($$);" +
						"  return;" +
					"}");
			}

			// The callback class is generated and defined before instrumenting, because the
			// loadBeanClassesFromEmbeddedJar replacement refers to it by name and must compile
			// against it.
			final CtClass callbackClass = generateLibCallbackClass(cp, cl, ctClass);

			loadEmbeddedInjectionArchivesMethod.instrument(new ExprEditor() {
				public void edit(NewExpr e) throws CannotCompileException {
					// Wrapping the constructor in enter/exit ties the new archive to the
					// companion; the finally block releases the monitor even when the constructor
					// throws.
					if ("com.oracle.injection.integration.CDIModuleExtension$WebInfLibInjectionArchive".equals(e.getClassName())) {
						e.replace(
							"{" +
							"  try {" +
							"    _injectionArchiveCompanion.enterMonitor();" +
							"    $_ = $proceed($$);" +
							"  } finally {" +
							"    _injectionArchiveCompanion.exitMonitor();" +
							"  }" +
							"}");
					}
				}

				public void edit(MethodCall m) throws CannotCompileException {
					// Resource lookups made by the loader run inside the resource monitor, which
					// is released in finally.
					if (m.getMethodName().equals("getResources")) {
						m.replace(
							"{" +
							"  try {" +
							"    MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
							"    $_ = $proceed($$);" +
							"  } finally {" +
							"    MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
							"  }" +
							"}");
					} else if (m.getMethodName().equals("getClassLoader")) {
						m.replace(
							"{" +
							"  $_ = $proceed($$);" +
							"  _ClassLoader = $_;" +
							"}");
					} else if (m.getMethodName().equals("isBeansXmlPartOfWebInfLib") || m.getMethodName().equals("residesInWebInfLib")) {
						// Saves the URL argument so the later getEntry replacement can build the
						// companion from it; this depends on these calls coming before getEntry in
						// the edited method.
						m.replace(
							"{" +
							"  _URL = $1;" +
							"  $_ = $proceed($$);" +
							"}");
					} else if (m.getMethodName().equals("getEntry")) {
						// The companion is created here, after the original call returns, so every
						// later replaced call in this method that uses it expects getEntry to have
						// run first.
						m.replace(
							"{" +
							"  $_ = $proceed($$);" +
							"  _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWebInfLibCompanion(_URL);" +
							"}");
					} else if (m.getMethodName().equals("loadBeanClassesFromEmbeddedJar")) {
						// `$$` passes the call's own arguments to the callback constructor, which
						// therefore must take the same parameter types, ModuleContext and
						// ZipEntry, as the wrapped loader call.
						m.replace(
							"{" +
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
			// Processing continues after this message; the later getDeclaredMethod calls still
			// throw NotFoundException if their methods are missing.
			log.info("loadEmbeddedInjectionArchives not found");
		}



		// add support for Classes
		CtMethod method;
		// Both names point to the method that lists WEB-INF/classes entries for managed beans.
		if (!is1212) {
			method = ctClass.getDeclaredMethod("loadManagedBeanClassesFromWebArchive");
		} else {
			method = ctClass.getDeclaredMethod("getWebInfClassesManagedBeanClasses");
		}
		// Each call to entries has its result passed through appendRebelWebInfClasses, so the list
		// returned from it includes the extra WEB-INF classes.
		method.instrument(new JavassistUtil.MethodCallReplaceEditor("entries", 
			"$_ = " + WLUtils.class.getName() + ".appendRebelWebInfClasses($proceed($$));"));

		// web beans (classes)
		final CtClass facadeClass = generateCallbackClass(cp, cl, ctClass);

		// createWebModuleInjectionArchive
		method = ctClass.getDeclaredMethod("createWebModuleInjectionArchive");

		method.addLocalVariable("_injectionArchiveCompanion", cp.get("org.zeroturnaround.jrebel.weld.weblogic.JrInjectionArchiveCompanion"));

		// Runs at method entry, so the companion exists before the archive constructor and the
		// loader call below. servletContext stays null unless extensionCtx is a
		// WebModuleIntegrationService, and beansXMLURL stays null when no WEB-INF/beans.xml source
		// is found; otherwise the first source is used.
		method.insertBefore(
			"{" +
			"  javax.servlet.ServletContext servletContext = null;" +
			"  if ((this.extensionCtx instanceof com.oracle.injection.spi.WebModuleIntegrationService)) {" +
			"    com.oracle.injection.spi.WebModuleIntegrationService webModuleIntegration = (com.oracle.injection.spi.WebModuleIntegrationService)this.extensionCtx;" +
			"    servletContext = webModuleIntegration.getServletContext(); " + 
			"   }" + 
			"  URL beansXMLURL = null;" + 
			"  List listOfSources = this.extensionCtx.getSources(\"WEB-INF/beans.xml\");" + 
			"  if (!listOfSources.isEmpty()) {" + 
			"   beansXMLURL = ((Source)listOfSources.get(0)).getURL();" + 
			"  }" +
			"  RebelSource[] rebelSources = " + WLUtils.class.getName() + ".getRebelSources(this.modCtx.getVirtualJarFile().getRootFiles()); " +
			"  _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWarCompanion(beansXMLURL, rebelSources, servletContext);" +
			"}");

		method.instrument(new ExprEditor() {
			public void edit(NewExpr e) throws CannotCompileException {
				if ("com.oracle.injection.integration.WebModuleInjectionArchive".equals(e.getClassName())) {
					e.replace(
						"{" +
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

		// As with the jar case, the callback receives the loader's own arguments and is stored on
		// the companion before the original loader runs under the monitor.
		method.instrument(new JavassistUtil.MethodCallReplaceEditor("loadManagedBeanClassesFromWebArchive",
			"{" + 
			"  try {" +
			"    _injectionArchiveCompanion.enterMonitor();" +
			facadeClass.getSimpleName() + " facade = new " + facadeClass.getSimpleName()+ "($$);" +
			"    _injectionArchiveCompanion.setRescanCallback(facade);" +
			"    $_ = $proceed($$);" +
			"  } finally {" +
			"    _injectionArchiveCompanion.exitMonitor();" +
			"  }" +
			"}"));
	}

	/**
	 * Builds the rescan callback for WEB-INF/classes; the overload found on the target class
	 * decides whether it holds one context or two.
	 */
	private CtClass generateCallbackClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
		// static nested class JrWebBeanRescanCallback implements JrBeanRescanCallback
		CtClass callback = ctClass.makeNestedClass("JrWebBeanRescanCallback", true);
		callback.addInterface(cp.get("org.zeroturnaround.jrebel.weld.weblogic.JrBeanRescanCallback"));
		// private ModuleContext moduleContext = null;
		callback.addField(CtField.make("private ModuleContext moduleContext = null;", callback));
		// The one-argument form is chosen only when
		// loadManagedBeanClassesFromWebArchive(ModuleContext) exists; otherwise the two-argument
		// form (ModuleContext, ApplicationContextInternal) is assumed, and the constructor must
		// match it for `new ...($$)` to compile.
		if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "loadManagedBeanClassesFromWebArchive", new String[] { "weblogic.application.ModuleContext" })) {
			// public JrWebBeanRescanCallback(ModuleContext moduleContext)
			callback.addConstructor(CtNewConstructor.make(
				"public " + callback.getSimpleName() + "(ModuleContext moduleContext) {" +
				"  this.moduleContext = moduleContext;" +
				"}", callback));
			// public List rescan()
			callback.addMethod(CtNewMethod.make(
				"public List rescan() {" +
				"  return CDIModuleExtension.loadManagedBeanClassesFromWebArchive(moduleContext);" +
				"}", callback));
		} else {
			// private ApplicationContextInternal applicationContextInternal = null;
			callback.addField(CtField.make("private ApplicationContextInternal applicationContextInternal = null;", callback));
			// public JrWebBeanRescanCallback(ModuleContext moduleContext, ApplicationContextInternal applicationContextInternal)
			callback.addConstructor(CtNewConstructor.make(
				"public " + callback.getSimpleName() + "(ModuleContext moduleContext, ApplicationContextInternal applicationContextInternal) {" +
				"  this.moduleContext = moduleContext;" +
				"  this.applicationContextInternal = applicationContextInternal;" +
				"}", callback));
			// public List rescan()
			callback.addMethod(CtNewMethod.make(
				"public List rescan() {" +
				"  return CDIModuleExtension.loadManagedBeanClassesFromWebArchive(moduleContext, applicationContextInternal);" +
				"}", callback));
		}

		// register class
		cp.toClass(callback, cl, null);

		return callback;
	}

	/**
	 * Builds the rescan callback for an embedded jar. rescan repeats the
	 * loadBeanClassesFromEmbeddedJar call using the stored module context and zip entry.
	 */
	private CtClass generateLibCallbackClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
		// static nested class JrWebLibBeanRescanCallback implements JrBeanRescanCallback
		CtClass callback = ctClass.makeNestedClass("JrWebLibBeanRescanCallback", true);
		// Being a static nested class, it needs no outer instance, which suits the static loader
		// methods it calls.
		callback.addInterface(cp.get("org.zeroturnaround.jrebel.weld.weblogic.JrBeanRescanCallback"));
		// private ModuleContext moduleContext = null;
		callback.addField(CtField.make("private ModuleContext moduleContext = null;", callback));
		// private ZipEntry zipEntry
		callback.addField(CtField.make("private ZipEntry zipEntry = null;", callback));
		// public JrWebLibBeanRescanCallback(ModuleContext moduleContext, ZipEntry zipEntry)
		callback.addConstructor(CtNewConstructor.make(
			"public " + callback.getSimpleName() + "(ModuleContext moduleContext, ZipEntry zipEntry) {" +
			"  this.moduleContext = moduleContext;" +
			"  this.zipEntry = zipEntry;" +
			"}", callback));
		// public List rescan()
		callback.addMethod(CtNewMethod.make(
			"public List rescan() {" +
			"  return CDIModuleExtension.loadBeanClassesFromEmbeddedJar(moduleContext, zipEntry);" +
			"}", callback));

		// register class
		cp.toClass(callback, cl, null);

		// Returned so the jar replacement can use its generated name in the snippet.
		return callback;
	}
}
